/*
 * Loads a server-defined list of address fields, builds one editable row per field, checks the
 * required ones and submits the joined values, then returns the outcome to the calling activity.
 * Connection fills results and fillComponents builds the rows in the same order, so row i in
 * lay_main belongs to results.get(i). The done handler builds new_values, and Connection2 posts
 * it. Each network task first fetches APP.online and continues only when the body is exactly
 * "ONLINE". Errors and warnings appear in a banner that slides in through net_error and hides
 * itself after three seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.ceptenal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.AddressItem;
import tr.brirovex.extras.MyAlertDialog;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Address extends Activity {
	/**
	 * The activity itself, kept so that inner listeners, dialogs and adapters can use it as their
	 * Context.
	 */
	Activity m_activity;
	private Intent returnIntent;
	private TransparentProgressDialog pd;
	private MyTextView tv_cancel, tv_done;
	/**
	 * Null until Connection succeeds, and the done handler checks for that. Index i matches child
	 * i of lay_main, because fillComponents adds the rows in list order.
	 */
	public ArrayList<AddressItem> results;
	/**
	 * Records from the last "row" element of the load response, split on "[##]".
	 */
	public String[] part1;
	/**
	 * Decoded part1 and part2 from the submit response: part1 is compared with "OK" and "FAIL",
	 * and part2 is the message shown on FAIL.
	 */
	public String delPart1, delPart2;
	private TextView tv_status_baslik, tv_status_message;
	ImageView img_status;
	LinearLayout lay_main, lay_status;
	/**
	 * True from the start of the show animation until the end of the hide animation, and
	 * hideSetting does nothing while it is false.
	 */
	boolean show_status=false;
	/**
	 * Written by the done handler and read later on the Connection2 worker thread and in its
	 * onPostExecute.
	 */
	String new_values="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity=this;
		
		// Preset a cancelled result with empty extras, so leaving through cancel, back or the
		// discard dialog reports RESULT_CANCELED; only a successful submit replaces it.
		returnIntent = new Intent();
		returnIntent.putExtra("result","");
		returnIntent.putExtra("mes","");
		setResult(RESULT_CANCELED, returnIntent);
		
		// One dialog is shared by both tasks; it is shown before each execute and dismissed in
		// each onPostExecute.
		pd=new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		setContentView(R.layout.z_address);
		
			tv_cancel=(MyTextView) findViewById(R.id.tv_cancel);
			tv_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Compares each row's EditText text with the value it was loaded with and
					// stops at the first difference; the dialog is asked for only when something
					// changed.
					boolean changes=false;
					for(int i=0; results!=null && i<results.size(); i++){
						EditText info=(EditText) lay_main.getChildAt(i).findViewById(R.id.info);
						if(!info.getText().toString().contentEquals(results.get(i).getValue())){
							changes=true;
							break;
						}
					}
					if(changes){
						final MyAlertDialog alert = new MyAlertDialog(m_activity, R.drawable.icon_info1, getString(R.string.s_uyari), getString(R.string.s_degisiklikler_kaydedilmeyecek), getString(R.string.s_evet), getString(R.string.s_hayir), true);
						alert.setNegativeClicl(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								alert.dismiss();
							}
						});
						alert.setPositiveClicl(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
										finish();
								}
						});
						alert.show();
					}else
						finish();
				}
			});
			
			tv_done=(MyTextView) findViewById(R.id.tv_done);
			tv_done.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cleared on every tap, so values from an earlier failed attempt are not added
					// again.
					new_values="";
					// results is null when loading failed or has not finished, so there is nothing
					// to submit.
					if(results==null){
						net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
						return;
					}
					boolean success=true;
					String error="";
					for(int i=0; i<results.size(); i++){
						View view=lay_main.getChildAt(i);
						EditText info=(EditText) view.findViewById(R.id.info);
						TextView tv_info=(TextView) view.findViewById(R.id.tv_info);
						String new_value="";
						// Type "12" rows keep their value in tv_info, which the city popup sets;
						// all other rows read the EditText.
						if(results.get(i).getType().contentEquals("12"))
							new_value=tv_info.getText().toString();
						else
							new_value=info.getText().toString();
						
						// When the required flag is "1", a blank or whitespace-only value stops
						// validation at that row, and its title goes into the warning.
						if(results.get(i).getReqıired().contentEquals("1")){
							if(new_value.trim().length()<1){
								success=false;
								error=results.get(i).getTitle();
								break;
							}
						}
						
						// Values are joined in row order with "[#]", and empty ones keep their
						// place: "A", "", "C" gives "A[#][#]C".
						if(i==0)
							new_values=new_value;
						else
							new_values+="[#]"+new_value;
					}
					if(success){
						pd.show();
						new Connection2().execute("");
					}else
						net_error(2, error+" "+getString(R.string.s_gerekli));
				}
			});
			
			lay_main=(LinearLayout) findViewById(R.id.lay_main);
			tv_status_baslik=(TextView) findViewById(R.id.tv_status_baslik);
			tv_status_message=(TextView) findViewById(R.id.tv_status_message);
			lay_status=(LinearLayout) findViewById(R.id.lay_status);
			// A tap on the banner hides it before the three-second timer does.
			lay_status.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSetting();
				}
			});
			img_status=(ImageView) findViewById(R.id.img_status);
		// The dialog stays up until Connection.onPostExecute dismisses it.
		pd.show();
		new Connection().execute("");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Each time the activity comes back to the foreground, the banner is reset to hidden and
		// the flag is cleared, so no old message stays on screen.
		if(lay_status!=null){
			show_status=false;
			lay_status.setVisibility(View.GONE);
		}
	}
	
	protected void hideSetting() {
		if(show_status){
			// Taps are disabled when the animation starts; the view is set to GONE and made
			// tappable again only when it ends.
			final Animation animSlideUp = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
			animSlideUp.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					lay_status.setEnabled(false);
					lay_status.setClickable(false);
				}
				public void onAnimationRepeat(Animation animation) {
				}
				public void onAnimationEnd(Animation animation) {
					show_status=false;
					lay_status.setVisibility(View.GONE);
					lay_status.setEnabled(true);
					lay_status.setClickable(true);
				}
			});
			lay_status.startAnimation(animSlideUp);
		}
	}
	
	protected void showSetting() {
		// The banner becomes visible and flagged at animation start, but stays untappable until
		// the slide-in ends.
		final Animation animSlideUp = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
		animSlideUp.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				lay_status.setVisibility(View.VISIBLE);
				show_status=true;
				lay_status.setClickable(false);
				lay_status.setEnabled(false);
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				lay_status.setEnabled(true);
				lay_status.setClickable(true);
			}
		});
		lay_status.startAnimation(animSlideUp);
	}
	/**
	 * type 0 gives success styling, 1 gives error, and any other value gives warning. The banner
	 * text is set, the banner shown, and a hide scheduled 3000 ms later.
	 */
	public void net_error(int type, String mes){
		if(type==0){
			img_status.setImageResource(R.drawable.s_success);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		}else if (type==1){
			img_status.setImageResource(R.drawable.s_error);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
			tv_status_baslik.setText(getString(R.string.s_hata));
		}else {
			img_status.setImageResource(R.drawable.s_warning);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
			tv_status_baslik.setText(getString(R.string.s_uyari));
		}
		tv_status_message.setText(mes);
		showSetting();
		// This Handler runs on the looper of the calling thread; the calls shown come from click
		// handlers and onPostExecute, which run on the main thread.
		Handler handler1 = new Handler();
	    handler1.postDelayed(new Runnable(){
	      @Override
	      public void run(){
	    	hideSetting(); 
	      }
	    }, 3000);
	}
	public void fillComponents(){
		// Old rows are cleared first so that the child indices line up again with the positions in
		// results.
		lay_main.removeAllViews();
		for(int i=0; i<results.size(); i++){
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view=inflater.inflate(R.layout.z_row_address, null);
			view.setTag(i);
			
			MyTextView title=(MyTextView) view.findViewById(R.id.title);
			EditText info=(EditText) view.findViewById(R.id.info);
			TextView tv_info=(TextView) view.findViewById(R.id.tv_info);
			LinearLayout lay_info=(LinearLayout) view.findViewById(R.id.lay_info);
			
			// Type "4" capitalises words, "6" allows at most five digits, "7" allows any number of
			// digits, and "12" hides the EditText and turns the whole row into a city picker.
			// Other types keep the layout's default input.
			if(results.get(i).getType().contentEquals("4"))
				info.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
			else if(results.get(i).getType().contentEquals("6")){
				info.setInputType(InputType.TYPE_CLASS_NUMBER);
				info.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
				info.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			}else if(results.get(i).getType().contentEquals("7")){
				info.setInputType(InputType.TYPE_CLASS_NUMBER);
				info.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
			}else if(results.get(i).getType().contentEquals("12")){
				info.setVisibility(View.GONE);
				lay_info.setVisibility(View.VISIBLE);
				
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The popup is anchored to the tapped row; picking position p writes
						// Main.part_cities[p] into tv_info and closes the popup.
						final ListPopupWindow popup=new ListPopupWindow(m_activity);
						popup.setAnchorView(view);
						popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
						popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								tv_info.setText(Main.part_cities[position]);
								popup.dismiss();
							}
						});
						popup.setAdapter(new lazy_city());
						popup.show();
					}
				});
			}
			
			title.setText(results.get(i).getTitle());
			// Both widgets get the loaded value, so whichever one the row type shows starts
			// filled.
			info.setText(results.get(i).getValue());
			tv_info.setText(results.get(i).getValue());
			lay_main.addView(view);
		}
	}
	
	/**
	 * Submits new_values. doInBackground returns "true" for OK, "error" for FAIL, "hata" for any
	 * other reply, "bos" when the status is not "ONLINE", and "false" on any exception.
	 */
	private class Connection2 extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			try{
				URL url = new URL(APP.online);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				String status = "";
				try{
				// Timeouts are 10 s for reading and 15 s for connecting; when one expires, the
				// exception leads to "false".
				urlConnection.setReadTimeout(10000 /* milliseconds */);
				urlConnection.setConnectTimeout(15000 /* milliseconds */);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();
				
		    	InputStream is = null;
		    	is = urlConnection.getInputStream();
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8")); 
		    	String line;
		    	while ((line = reader.readLine()) != null) {
		    		// Lines are joined with no separator, so a body of "ONLINE" followed by a
		    		// newline still matches.
		    		status += line;
		    	}
		    	reader.close();
				} finally {
					urlConnection.disconnect();
				}
		    	if(status.contentEquals("ONLINE")){
		    		XMLParser parser = new XMLParser();
		    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    		// Every parameter is Base64-encoded, and the user id is "0" when no user is
		    		// signed in.
		    		nameValuePairs.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user!=null?APP.main_user.id:"0")));
		    		nameValuePairs.add(new BasicNameValuePair("param2",APP.base64Encode(new_values)));
		    		nameValuePairs.add(new BasicNameValuePair("param3",APP.base64Encode(APP.language_id)));
		    		nameValuePairs.add(new BasicNameValuePair("param4",APP.base64Encode("A")));
		    		String response = APP.post2(nameValuePairs, APP.path+"/cart_controls/add_address_request.php");
		    		if(response!=null && !response.contentEquals("fail")){
		    			// Keeps the text after the first '>', so "<?xml version=\"1.0\"?><root>…"
		    			// becomes "<root>…"; with no '>' at all, indexOf gives -1 and the whole
		    			// string is kept.
		    			response = response.substring(response.indexOf(">")+1);
		    			Element doc = parser.getDomElement(response).getDocumentElement();
			    		NodeList nl = doc.getElementsByTagName("row");
			    		if(nl!=null){
			    			// Each row overwrites delPart1 and delPart2, so the last row decides
			    			// the result.
			    			for (int j = 0; j < nl.getLength(); j++) {
			    				Element e = (Element) nl.item(j);
			    				delPart1=APP.base64Decode(parser.getValue(e, "part1"));
			    				delPart2=APP.base64Decode(parser.getValue(e, "part2"));
			    		    }
			    			if(delPart1.contentEquals("OK"))
			    				return "true";
			    			else if(delPart1.contentEquals("FAIL"))
				    			return "error";
			    		}
		    		}
		    		return "hata";
		    	} else{
		    		return "bos";
		    	}
			} catch (Exception e) {
				return "false";
			} 
		}
		@Override
		protected void onPostExecute(String result) {
			if(pd!=null)
				pd.dismiss();
			if (result.contentEquals("true")){
				returnIntent = new Intent();
				returnIntent.putExtra("result","OK");
				// The caller gets the values with " | " between them: "Main St[#]5" becomes "Main
				// St | 5".
				returnIntent.putExtra("mes",new_values.replaceAll("\\[#\\]", " | "));
				setResult(RESULT_OK, returnIntent);
				finish();
			}else if (result.contentEquals("error"))
				net_error(1, delPart2);
			else
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
		}
	}
	
	
	/**
	 * Lists the static Main.part_cities array and uses the position as the item id. Rows are
	 * reused through convertView, with the title view cached in a ViewHolder tag.
	 */
	public class lazy_city extends BaseAdapter {
		private LayoutInflater inflater=null;
		public lazy_city() {
			inflater = LayoutInflater.from(m_activity);
		}
		public int getCount() {
			return Main.part_cities.length;
		}
		public Object getItem(int position) {
			return Main.part_cities[position];
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View vi=convertView;
			if(convertView==null){
				holder=new ViewHolder();
				vi = inflater.inflate(R.layout.z_friend_filter_row2, null);
				holder.title = (MyTextView)vi.findViewById(R.id.title);
				vi.setTag(holder);
			}else
				holder=(ViewHolder)vi.getTag();
			
			holder.title.setText(Main.part_cities[position]);
			return vi;
		}
		public class ViewHolder{
			MyTextView title;
		}
	}
	/**
	 * Loads the field list into results and returns the same status codes as Connection2, with no
	 * "error" case.
	 */
	private class Connection extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			try{
				URL url = new URL(APP.online);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				String status = "";
				try{
				urlConnection.setReadTimeout(10000 /* milliseconds */);
				urlConnection.setConnectTimeout(15000 /* milliseconds */);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();
				
		    	InputStream is = null;
		    	is = urlConnection.getInputStream();
		    	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8")); 
		    	String line;
		    	while ((line = reader.readLine()) != null) {
		    		status += line;
		    	}
		    	reader.close();
				} finally {
					urlConnection.disconnect();
				}
		    	if(status.contentEquals("ONLINE")){
		    		XMLParser parser = new XMLParser();
		    		// A fresh list is assigned before the request, so results is non-null from
		    		// this point even if the load later fails.
		    		results=new ArrayList<AddressItem>();
		    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    		nameValuePairs.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user!=null?APP.main_user.id:"0")));
		    		nameValuePairs.add(new BasicNameValuePair("param2",APP.base64Encode(APP.language_id)));
		    		nameValuePairs.add(new BasicNameValuePair("param3",APP.base64Encode("A")));
		    		String response = APP.post2(nameValuePairs, APP.path+"/cart_controls/get_address_list.php");
		    		if(response!=null && !response.contentEquals("fail")){
		    			response = response.substring(response.indexOf(">")+1);
		    			Element doc = parser.getDomElement(response).getDocumentElement();
			    		NodeList nl = doc.getElementsByTagName("row");
			    		if(nl!=null){
			    			for (int j = 0; j < nl.getLength(); j++) {
			    				Element e = (Element) nl.item(j);
			    				// Records are split on "[##]" and fields on "[#]"; up to five
			    				// fields go to AddressItem, and any missing ones become "". For
			    				// example, "a[#]b" gives ("a","b","","","").
			    				part1=APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
			    		    }
			    			// When the first record is empty there are no fields, yet the task
			    			// still reports "true" and fillComponents builds an empty form.
			    			if(!part1[0].contentEquals("")){
				    			for(int k=0; k<part1.length; k++){
				    				String[] parts=part1[k].split("\\[#\\]");
				    				AddressItem addressItem = new AddressItem(parts.length>0?parts[0]:"", 
				    						parts.length>1?parts[1]:"", parts.length>2?parts[2]:"", 
				    						parts.length>3?parts[3]:"", parts.length>4?parts[4]:"");
				    				results.add(addressItem);
				    			}
			    			}
			    			return "true";
			    		}
		    		}
		    		return "hata";
		    	} else{
		    		return "bos";
		    	}
			} catch (Exception e) {
				return "false";
			} 
		}
		@Override
		protected void onPostExecute(String result) {
			if(pd!=null)
				pd.dismiss();
			// Rows are built only for "true"; every other code shows the retry error banner.
			if (result.contentEquals("true"))
				fillComponents();
			else
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
		}
	}
}
