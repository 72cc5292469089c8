/*
 * Shows a two-tab list of friend requests and lets the user answer or withdraw them, doing all
 * network work in background AsyncTasks. Each task first does a GET on APP.online and only
 * continues if the body is exactly "ONLINE". It then posts base64-encoded parameters through
 * APP.post2 and parses the XML reply. Connection fills the shared results list, and fillComponents
 * then binds it. Connection3 sends an answer and Connection2 a removal for selected_item; on
 * success each shows the status banner and starts Connection again to reload. Row click handlers
 * must set selected_item and answer before starting the task, because the task reads them on its
 * background thread.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.friend;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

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

import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.FriendRequestItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TouchImageView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class FriendRequests extends Activity {

	/**
	 * Reference to this activity, used as the Context inside anonymous listeners and the inner
	 * adapter.
	 */
	Activity m_activity;
	/**
	 * Created once in onCreate and shown before every task starts. It is dismissed in
	 * onPostExecute, except after a successful answer or removal, where it stays up until the
	 * reload started by that task dismisses it.
	 */
	private TransparentProgressDialog pd;

	LinearLayout top_left;
	LinearLayout radio1;
	LinearLayout radio2;
	MyTextView tv_radio1;
	MyTextView tv_radio2;

	/**
	 * Replaced by a new list at the start of each Connection run, then filled on the background
	 * thread; the adapter built by fillComponents holds this same list.
	 */
	ArrayList<FriendRequestItem> results;
	private lazy adapter;
	/**
	 * Holds the records of the last parsed row, split on the literal "[##]".
	 */
	public String[] part1;
	public String[] part2;
	ListView list;

	/**
	 * Tab index, 1 or 2: sent as param2 by Connection, and it decides which buttons a row shows
	 * and what lay1 does. onResume resets it to 1.
	 */
	int selection = 1;
	/**
	 * Read from the launching Intent; the value "0" makes the back area open Main instead of just
	 * finishing.
	 */
	private String call_type = "1";

	LinearLayout lay_status;
	ImageView img_status;
	private TextView tv_status_baslik;
	private TextView tv_status_message;

	/**
	 * Set by a row's button just before Connection2 or Connection3 starts; the task reads its id
	 * and user in doInBackground.
	 */
	public FriendRequestItem selected_item;
	/**
	 * Filled by Connection3 from the reply: answerPart1 is the status compared with "OK" and
	 * "FAIL", and answerPart2 is the message shown in the banner.
	 */
	public String answerPart1;
	public String answerPart2;
	/**
	 * Sent as param2 by Connection3: lay1 on tab 1 sets "2" and lay2 sets "1".
	 */
	private String answer = "0";

	/**
	 * Same roles as answerPart1 and answerPart2, but filled by Connection2.
	 */
	public String removePart1;
	public String removePart2;
	
	/**
	 * True while the banner is shown; hideSetting only animates when it is set, so a second hide
	 * request does nothing.
	 */
	boolean show_status = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching Intent must carry extras with a "call_type" string, since the back handler
		// calls contentEquals on it.
		call_type = getIntent().getExtras().getString("call_type");

		m_activity = this;
		setContentView(R.layout.z_friend_request);

		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		
		radio1 = (LinearLayout)findViewById(R.id.radio1);
		// Switching tabs bolds the chosen label, shows the progress dialog and reloads the list
		// with the new selection.
		radio1.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				selection = 1;
				
				tv_radio1.setTypeface(null, Typeface.BOLD);
				tv_radio2.setTypeface(null, Typeface.NORMAL);
				
				pd.show();
				new Connection().execute("");
			}
		});
		
		radio2 = (LinearLayout)findViewById(R.id.radio2);
		radio2.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				selection = 2;
				
				tv_radio2.setTypeface(null, Typeface.BOLD);
				tv_radio1.setTypeface(null, Typeface.NORMAL);
				
				pd.show();
				new Connection().execute("");
			}
		});
		
		top_left = (LinearLayout)findViewById(R.id.top_left);
		top_left.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// For "0", Main is started with CLEAR_TOP and BROUGHT_TO_FRONT, so an existing
				// Main comes forward and activities above it are cleared before this one finishes.
				if(!call_type.contentEquals("0")){
					finish();
				}
				else{
					Intent intent = new Intent(m_activity,Main.class);
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	    			startActivity(intent);
	    			finish();
				}
			}
		});
		
		list = (ListView)findViewById(R.id.list);
		// The empty view appears whenever the adapter count is 0, for example when the server
		// returns an empty record string.
		list.setEmptyView(findViewById(R.id.empty_list_view));
		
		// These labels are looked up after the tab listeners are set; that is enough because the
		// listeners only run on later clicks.
		tv_radio1 = (MyTextView)findViewById(R.id.tv_radio1);
		tv_radio2 = (MyTextView)findViewById(R.id.tv_radio2);
		
		tv_status_baslik = (TextView)findViewById(R.id.tv_status_baslik);
		tv_status_message = (TextView)findViewById(R.id.tv_status_message);
		
		lay_status = (LinearLayout)findViewById(R.id.lay_status);
		// Tapping the banner hides it before the three-second timer runs out.
		lay_status.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				hideSetting();
			}
		});
		img_status = (ImageView)findViewById(R.id.img_status);
		
		
	}
	
	@Override
	protected void onResume()
	{
		// The first load happens here, not in onCreate, so every return to this screen hides the
		// banner without animation, goes back to tab 1 and reloads.
		super.onResume();
		
		if (lay_status != null) {
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
		
		selection = 1;
		
		tv_radio1.setTypeface(null, Typeface.BOLD);
		tv_radio2.setTypeface(null, Typeface.NORMAL);
		
		pd.show();
		new Connection().execute("");
	}

	/**
	 * Called on the UI thread from Connection.onPostExecute. It marks the selected tab and builds
	 * a new adapter over the current results instead of reusing the old one.
	 */
	public void fillComponents() {

		adapter = null;

		if (selection == 1) {
			radio1.setSelected(true);
			radio2.setSelected(false);
		}
		else {
			radio1.setSelected(false);
			radio2.setSelected(true);
		}


		adapter = new lazy(results);
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	/**
	 * List adapter over friend request items; each item id is simply its position.
	 */
	public class lazy extends BaseAdapter {
		private ArrayList<FriendRequestItem> data;
		private LayoutInflater inflater = null;

		public lazy(ArrayList<FriendRequestItem> d) {
			data = d;
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return data.size();
		}

		public FriendRequestItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView through a ViewHolder. Listeners are attached again on every bind
		 * because a recycled row may now show another item, and each closure must capture the
		 * current one.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			View vi=convertView;

			ViewHolder holder;
			if(convertView==null) {
				holder = new ViewHolder();

				vi = inflater.inflate(R.layout.z_friend_request_row, null);

				holder.name = (MyTextView)vi.findViewById(R.id.name);
				holder.text1 = (MyTextView)vi.findViewById(R.id.text1);
				holder.text2 = (MyTextView)vi.findViewById(R.id.text2);
				holder.message = (MyTextView)vi.findViewById(R.id.message);
				holder.img = (SimpleDraweeView)vi.findViewById(R.id.img);
				holder.lay1 = (LinearLayout)vi.findViewById(R.id.lay1);
				holder.lay2 = (LinearLayout)vi.findViewById(R.id.lay2);
				vi.setTag(holder);
			}
			else holder=(ViewHolder)vi.getTag();

			final FriendRequestItem item = data.get(position);
			holder.name.setText(item.getName());
			holder.message.setText(item.getMessage());
			holder.img.setImageURI(item.getImage());

			// On tab 1 this button sends answer "2" through Connection3; on tab 2 it sends a
			// removal through Connection2 instead.
			holder.lay1.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					selected_item = item;

					if(selection == 1){
						answer = "2";

						pd.show();
						new Connection3().execute("");
					} else {
						pd.show();
						new Connection2().execute("");
					}
				}
			});
			
			// Always sends answer "1". It can only be clicked on tab 1, because tab 2 hides lay2.
			holder.lay2.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View arg0) {
					selected_item = item;
					
					answer = "1";

					pd.show();
					new Connection3().execute("");
				}
			});

			// On tab 2 only text1 gets a new label; text2 keeps its old text but stays hidden with
			// lay2.
			if(selection == 1){
				holder.lay2.setVisibility(View.VISIBLE);
				holder.text2.setText(getString(R.string.s_arkadaslik_kabult));
				holder.text1.setText(getString(R.string.s_arkadaslik_reddet));
			} else {
				holder.lay2.setVisibility(View.GONE);
				holder.text1.setText(getString(R.string.s_vazgec));
			}

			// Tapping anywhere else on the row opens the enlarged picture for that item.
			vi.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View vi) {
					zoom(item);
				}
			});

			return vi;
		}

		public class ViewHolder {
			MyTextView name;
			MyTextView text1;
			MyTextView text2;
			MyTextView message;
			SimpleDraweeView img;
			LinearLayout lay1;
			LinearLayout lay2;
		}

	} // lazy

	/**
	 * Opens a full-screen dialog with a transparent background and shows it at once. Ion loads the
	 * item image as a bitmap in the background, and the callback fills the view later, using the
	 * placeholder when no bitmap arrives.
	 */
	private void zoom(FriendRequestItem item) {
		final Dialog code_dialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar);
		code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code_dialog.setContentView(R.layout.z_activity_single_touchimageview2);
		code_dialog.setCancelable(true);
		code_dialog.setCanceledOnTouchOutside(true);

		final TouchImageView image = (TouchImageView) code_dialog.findViewById(R.id.img);

		Ion.with(m_activity)
		.load(item.getImage())
		.withBitmap()
		.asBitmap()
		.setCallback(new FutureCallback<Bitmap>() {
			@Override
			public void onCompleted(Exception e, Bitmap result) {
				if(result != null){
					image.setImageBitmap(result);
				}
				else{
					image.setImageResource(R.mipmap.ic_placeholder_profile);
				}
			}
		});

		LinearLayout lyt_close = (LinearLayout) code_dialog.findViewById(R.id.lyt_close);
		lyt_close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				code_dialog.dismiss();
			}
		});

		final MyTextView name = (MyTextView) code_dialog.findViewById(R.id.name);
		name.setText(item.getName());

		image.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
			@Override
			public void onMove() {
				PointF point = image.getScrollPosition();
				RectF rect = image.getZoomedRect();
				float currentZoom = image.getCurrentZoom();
				boolean isZoomed = image.isZoomed();
			}
		});
		code_dialog.show();
	}
	
	/**
	 * Only runs while the banner is shown. The banner is disabled during the animation so taps
	 * cannot start it again, and it is set to GONE and marked hidden only when the animation ends.
	 */
	protected void hideSetting() {
		   if(show_status)
		   {   
		       Animation anim = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
		       anim.setAnimationListener(new AnimationListener()
		       {   
		           @Override
		           public void onAnimationStart(Animation arg0) {
		               lay_status.setEnabled(false);
		               lay_status.setClickable(false);
		           }
		           
		           @Override
		           public void onAnimationRepeat(Animation animation) {
		           }
		           
		           @Override
		           public void onAnimationEnd(Animation arg0) {
		               show_status = false;
		               lay_status.setVisibility(View.GONE);
		               lay_status.setEnabled(true);
		               lay_status.setClickable(true);
		           }
		       });
		       lay_status.startAnimation(anim);
		   }
	}
	
	/**
	 * Has no guard: the banner becomes visible and show_status turns true as soon as the animation
	 * starts, so a hide requested during the animation still runs. Taps stay disabled until the
	 * animation ends.
	 */
	protected void showSetting() {
		   Animation anim = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
		   anim.setAnimationListener(new AnimationListener() {
		
		       @Override
		       public void onAnimationStart(Animation arg0) {
		           lay_status.setVisibility(View.VISIBLE);
		           show_status = true;
		           lay_status.setClickable(false);
		           lay_status.setEnabled(false);
		       }
		       
		       @Override
		       public void onAnimationRepeat(Animation animation) {
		       }
		       @Override
		       public void onAnimationEnd(Animation arg0) {
		           lay_status.setEnabled(true);
		           lay_status.setClickable(true);
		       }
		   });
		   lay_status.startAnimation(anim);
	}
	
	/**
	 * Code 0 gives the success style, 1 the error style, and any other value the warning style.
	 * The message is shown and a hide is scheduled 3000 ms later. If the banner was already hidden
	 * by a tap, the scheduled hide sees show_status false and does nothing. A timer left from an
	 * earlier call can hide a newer banner early.
	 */
	public void net_error(int success, String message){
		if(success == 0){
			//success
			img_status.setImageResource(R.drawable.s_success);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
			
			tv_status_baslik.setText(getString(R.string.s_basarili));	
		}
		else if(success == 1){
			//error
			img_status.setImageResource(R.drawable.s_error);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
			
			tv_status_baslik.setText(getString(R.string.s_hata));	
		}
		else{
			//warning
			img_status.setImageResource(R.drawable.s_warning);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
			
			tv_status_baslik.setText(getString(R.string.s_uyari));
		} 
		
		tv_status_message.setText(message);
		showSetting();
		
		new Handler().postDelayed(new Runnable() {
			 @Override
			 public void run() {
			 	hideSetting();
			 }
		}, 3000);
		
	}

	/**
	 * Loads the request list for the current tab into results on a background thread.
	 */
	private class Connection extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg) {
			String result = "false";
			try {

				String urlServer = APP.online;
				URL url = new URL(urlServer);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Read timeout is 10 s and connect timeout is 15 s; a timeout throws into the
				// catch below, so the task returns "false".
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream in = conn.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line = "", sonuc = "";
				try {
					// readLine strips line endings and the lines are joined with nothing between
					// them, so a body of "ONLINE" followed by a newline still equals "ONLINE".
					while ((line = r.readLine()) != null) {
						sonuc += line;
					}
				} finally {
					r.close();
					conn.disconnect();
				}
				// Any other probe body skips the request, and the task returns "false", which
				// shows the retry error.
				if (sonuc.contentEquals("ONLINE")) {
					
					XMLParser parser = new XMLParser();
					results = new ArrayList<FriendRequestItem>();
					Document doc = null;
					NodeList nl = null;
					
					// Each value goes through APP.base64Encode. The names are fixed, but they are
					// added in the order param1, param2, param4, param3.
					List postParameterArray = new ArrayList();

					postParameterArray.add(new BasicNameValuePair("param1",
							APP.base64Encode(APP.main_user.id)));
					
					postParameterArray.add(new BasicNameValuePair("param2",
							APP.base64Encode(selection + "")));
					
					postParameterArray.add(new BasicNameValuePair("param4",
							APP.base64Encode("A")));

					postParameterArray.add(new BasicNameValuePair("param3",
							APP.base64Encode(APP.language_id)));
					
					// A null reply or the text "fail" counts as failure.
					String STR_data = APP.post2(postParameterArray,
							APP.path+"/friendship_services/get_friend_request.php");

					if (STR_data != null) {
						if (!STR_data.contentEquals("fail")) {
							
							// Cuts everything up to and including the first '>', so a leading
							// "<?xml ...?>" header is dropped. With no '>' at all, the index is -1
							// + 1 = 0 and the whole string is kept.
							STR_data = STR_data.substring(STR_data.indexOf(">") + 1);
							doc = parser.getDomElement(STR_data);
							if (doc != null)
								nl = doc.getElementsByTagName("row");
							// Each row overwrites part1, so only the records of the last row are
							// used.
							for (int i = 0; i < nl.getLength(); i++) {
								Element e = (Element) nl.item(i);
								// split takes a regex, so the brackets are escaped to match the
								// literal "[##]".
								part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
							}

							// Splitting an empty string gives [""], so an empty reply leaves
							// results empty while the task still reports success.
							if(part1[0].contentEquals("")){

							} else {
								FriendRequestItem item;
								for(int t=0; t<part1.length; t++){
									// Each record splits on "[#]" into at most five constructor
									// fields. Missing fields become "" and extra ones are ignored,
									// so "a[#]b" gives "a", "b", "", "", "".
									String[] temp_strings= part1[t].split("\\[#\\]");

									item = new FriendRequestItem(
											temp_strings.length>0?temp_strings[0]:"",
													temp_strings.length>1?temp_strings[1]:"",
															temp_strings.length>2?temp_strings[2]:"",
																	temp_strings.length>3?temp_strings[3]:"",
																			temp_strings.length>4?temp_strings[4]:""
									);

									results.add(item);
								}
							}

							result = "true";
							return result;
						} else {
							result = "false";
							return result;
						}
					}
				}

			} catch (Exception e) {
				result = "false";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null)
				pd.dismiss();
			if (result.contentEquals("true")) {
				fillComponents();
			} else {
				net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}
	}
	
	/**
	 * Sends a removal for selected_item, with the item's user as param1 and the current user as
	 * param2, followed by the language id and the constant "A".
	 */
	private class Connection2 extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg) {
			String result = "false";
			try {

				String urlServer = APP.online;
				URL url = new URL(urlServer);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream in = conn.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line = "", sonuc = "";
				try {
					while ((line = r.readLine()) != null) {
						sonuc += line;
					}
				} finally {
					r.close();
					conn.disconnect();
				}
				if (sonuc.contentEquals("ONLINE")) {
					
					XMLParser parser = new XMLParser();
					Document doc = null;
					NodeList nl = null;
					
					List postParameterArray = new ArrayList();

					postParameterArray.add(new BasicNameValuePair("param1",
							APP.base64Encode(selected_item.getUser())));
					
					postParameterArray.add(new BasicNameValuePair("param2",
							APP.base64Encode(APP.main_user.id)));
					
					postParameterArray.add(new BasicNameValuePair("param3",
							APP.base64Encode(APP.language_id)));
					
					postParameterArray.add(new BasicNameValuePair("param4",
							APP.base64Encode("A")));

					String STR_data = APP.post2(postParameterArray,
							APP.path+"/friendship_services/remove_friend_request.php");

					if (STR_data != null) {
						if (!STR_data.contentEquals("fail")) {
							
							STR_data = STR_data.substring(STR_data.indexOf(">") + 1);
							doc = parser.getDomElement(STR_data);
							if (doc != null)
								nl = doc.getElementsByTagName("row");
							// Reset before parsing so that a value from an earlier run is not
							// reused; the last row wins.
							removePart1 = null;
							for (int i = 0; i < nl.getLength(); i++) {
								Element e = (Element) nl.item(i);
								removePart1 = APP.base64Decode(parser.getValue(e, "part1"));
								removePart2 = APP.base64Decode(parser.getValue(e, "part2"));
							}

							// "OK" maps to "true", "FAIL" to "error", which shows the server
							// message as a warning, and anything else to "false".
							if(removePart1.contentEquals("OK")){
								result = "true";
								return result;
							} else if(removePart1.contentEquals("FAIL")){
								result = "error";
								return result;
							}else{
								result = "false";
								return result;
							}
						} else {
							result = "false";
							return result;
						}
					}
				}

			} catch (Exception e) {
				result = "false";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			// On success the progress dialog stays up while Connection reloads, and the banner
			// shows the server message in the success style.
			if (result.contentEquals("true")) {
				net_error(0, removePart2);
				new Connection().execute("");
			} else if(result.contentEquals("error")){
				if (pd != null)
					pd.dismiss();
				net_error(2, removePart2);
			} else {
				if (pd != null)
					pd.dismiss();
				net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}
	}
	
	/**
	 * Sends the chosen answer for selected_item: the item id, the answer, the current user, the
	 * item's user, the language id and the constant "A".
	 */
	private class Connection3 extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... arg) {
			String result = "false";
			try {

				String urlServer = APP.online;
				URL url = new URL(urlServer);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream in = conn.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line = "", sonuc = "";
				try {
					while ((line = r.readLine()) != null) {
						sonuc += line;
					}
				} finally {
					r.close();
					conn.disconnect();
				}
				if (sonuc.contentEquals("ONLINE")) {
					
					XMLParser parser = new XMLParser();
					Document doc = null;
					NodeList nl = null;
					
					List postParameterArray = new ArrayList();

					postParameterArray.add(new BasicNameValuePair("param1",
							APP.base64Encode(selected_item.getId())));
					
					postParameterArray.add(new BasicNameValuePair("param2",
							APP.base64Encode(answer)));
					
					postParameterArray.add(new BasicNameValuePair("param3",
							APP.base64Encode(APP.main_user.id)));
					
					postParameterArray.add(new BasicNameValuePair("param4",
							APP.base64Encode(selected_item.getUser())));
					
					postParameterArray.add(new BasicNameValuePair("param5",
							APP.base64Encode(APP.language_id)));
					
					postParameterArray.add(new BasicNameValuePair("param6",
							APP.base64Encode("A")));

					String STR_data = APP.post2(postParameterArray,
							APP.path+"/friendship_services/send_accept_reject_friend_request.php");

					if (STR_data != null) {
						if (!STR_data.contentEquals("fail")) {
							
							STR_data = STR_data.substring(STR_data.indexOf(">") + 1);
							doc = parser.getDomElement(STR_data);
							if (doc != null)
								nl = doc.getElementsByTagName("row");
							// Reset before parsing so that a value from an earlier run is not
							// reused; if there are several rows, the last one wins.
							answerPart1 = null;
							for (int i = 0; i < nl.getLength(); i++) {
								Element e = (Element) nl.item(i);
								answerPart1 = APP.base64Decode(parser.getValue(e, "part1"));
								answerPart2 = APP.base64Decode(parser.getValue(e, "part2"));
							}

							// Same mapping as in Connection2: "OK" gives "true", "FAIL" gives
							// "error", and anything else gives "false".
							if(answerPart1.contentEquals("OK")){
								result = "true";
								return result;
							} else if(answerPart1.contentEquals("FAIL")){
								result = "error";
								return result;
							}else{
								result = "false";
								return result;
							}
						} else {
							result = "false";
							return result;
						}
					}
				}

			} catch (Exception e) {
				result = "false";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			
			// A successful answer shows the success banner and reloads the list. The progress
			// dialog is left for Connection to dismiss.
			if (result.contentEquals("true")) {
				net_error(0, answerPart2);
				new Connection().execute("");
			} else if(result.contentEquals("error")){
				if (pd != null)
					pd.dismiss();
				net_error(2, answerPart2);
			} else {
				if (pd != null)
					pd.dismiss();
				net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}
	}

}
