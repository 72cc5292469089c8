/*
 * Loads the option groups for one quick order from the server, lets the user pick one value per
 * group, and passes the picks on to the note screen. onCreate splits the incoming coming_infos
 * extra, shows a progress dialog and starts Connection. Connection checks that the server reports
 * ONLINE, posts the first three parts of the extra and fills results, and its onPostExecute binds
 * the lazy adapter. Tapping a row's selection area sets selected_row and calls show, whose dialog
 * writes the chosen value back into results. The done button requires every group to be chosen and
 * starts QuickOrderNote with the original extra plus the comma-joined picks, while net_error shows
 * a status bar that slides in and hides itself after three seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.quickorder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.BluredMessageMenu2;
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

import tr.brirovex.classes.QuickOrderOptionItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class QuickOrderOptions extends FragmentActivity{
	//notification_type
	//0-basari
	//1-hata
	//other-uyari
	
	private TransparentProgressDialog pd;
	/**
	 * Reference to this activity, used as the Context inside anonymous listeners and the inner
	 * task and adapter classes.
	 */
	Activity m_activity;
	private ListView list;
	/**
	 * Created only after a successful load in Connection.onPostExecute; the dialog built by show
	 * calls notifyDataSetChanged on it after each pick.
	 */
	private lazy adapter;
	public MyTextView title,tv_done;
	
   	/**
   	 * True from the start of the show animation until the end of the hide animation; hideSetting
   	 * does nothing while it is false.
   	 */
   	boolean show_status = false;
   	/**
   	 * The coming_infos extra split on the literal "[#]", e.g. "a[#]b[#]c" becomes {"a","b","c"};
   	 * indexes 0 to 2 are sent as param2 to param4.
   	 */
   	String[] coming_infos;
   	/**
   	 * Kept unsplit so it can be forwarded with the option picks appended.
   	 */
   	String coming_infos_orj;
   	
	
	private TextView tv_status_baslik,tv_status_message;
    LinearLayout lay_status,top_left;
    ImageView img_status;
    
    /**
     * One entry per option group, each with an empty selection until the user picks; the done
     * button treats an empty selection as not chosen.
     */
    public ArrayList<QuickOrderOptionItem> results;
    /**
     * The decoded part1 of the last parsed row, split on "[##]" so each piece describes one option
     * group.
     */
    public String[] part1;
    /**
     * part2 holds the decoded part2 of the last parsed row and becomes the screen title; an empty
     * value makes the load report an error.
     */
    public String sendPart1,sendPart2,part2;
    
  	/**
  	 * Request code for the message screen; onActivityResult reacts only to this code.
  	 */
  	final int REQUEST_MESSAGE = 1;
    
    /**
     * Index of the row whose selection area was last tapped; show reads and writes results at this
     * index, so it must be set before show is called.
     */
    protected int selected_row;
  	/**
  	 * Set to the selection area of row 0 each time the adapter renders that row.
  	 */
  	public View first_target;
  	/**
  	 * Rebuilt on every tap of the done button as the picks joined by commas in row order.
  	 */
  	public String option_selections;
  	
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		m_activity = this;
		
		
		// The launching intent must carry a coming_infos string, since split is called on it
		// directly.
		Bundle extras = getIntent().getExtras();
		coming_infos_orj = extras.getString("coming_infos");
		// The split argument is a regular expression, so the brackets are escaped to match "[#]"
		// literally.
		coming_infos = coming_infos_orj.split("\\[#\\]");
		
		// Created before the layout so it can be shown before the load starts;
		// Connection.onPostExecute dismisses it.
		pd = new TransparentProgressDialog(m_activity,m_activity.getString(R.string.s_bekleyiniz),true);

		
		setContentView(R.layout.z_quick_order_options);
		
		
		/******************************************************************************************************************/
		// SET LISTENERS   
		/******************************************************************************************************************/
		title = (MyTextView)findViewById(R.id.title);
		
		top_left = (LinearLayout)findViewById(R.id.top_left);
		// The top-left area acts as a back button and closes this screen.
		top_left.setOnClickListener(new OnClickListener(){
			@Override
            public void onClick(View v){
				finish();
      		}
        });
		
		list=(ListView)findViewById(R.id.list);
		
		tv_done = (MyTextView)findViewById(R.id.tv_done);
		tv_done.setOnClickListener(new OnClickListener(){
			@Override
            public void onClick(View v){
				// Reset on each tap so a partial string from an earlier tap is not reused.
				option_selections = "";
				boolean hepsiSecilmis = true;
				// results is still null while the load is running or if it failed before building
				// the list, so nothing can be validated yet and an error-style bar is shown.
				if(results==null){net_error(1,getString(R.string.s_tekrar_deneyiniz));return;}
				
				// Stops at the first group with no pick; otherwise joins picks in order, e.g.
				// "Large" and "Oat" become "Large,Oat".
				for(int i=0;i< results.size();i++){
					if(results.get(i).getSelection().contentEquals("")){
						hepsiSecilmis = false;
						break;
					}
					
					if(i==0)option_selections = results.get(i).getSelection();
					else option_selections += "," + results.get(i).getSelection();
				}
				
				
				// Type 2 falls into the warning branch of net_error.
				if(!hepsiSecilmis)net_error(2,getString(R.string.s_lutfen_tum_secimleri_yapiniz));
				else{
					// Appends with the same "[#]" separator as the incoming extra, e.g.
					// "a[#]b[#]c" plus picks gives "a[#]b[#]c[#]Large,Oat", so the next screen can
					// split it the same way.
					startActivity(new Intent(m_activity,QuickOrderNote.class).putExtra("coming_infos",coming_infos_orj + "[#]" + option_selections));
				}
      		}
        });
		
		
		/******************************************************************************************************************/
		// NET ERROR REPORT ALANI
		/******************************************************************************************************************/
		tv_status_baslik = (TextView)findViewById(R.id.tv_status_baslik);
        tv_status_message = (TextView)findViewById(R.id.tv_status_message);
        
        
        lay_status = (LinearLayout)findViewById(R.id.lay_status);
        // Tapping the status bar hides it before its three-second timer runs out.
        lay_status.setOnClickListener(new OnClickListener(){
			@Override
            public void onClick(View v){
				hideSetting();
      		}
        });
        
        img_status = (ImageView)findViewById(R.id.img_status);
        
        
        // Shown before the task starts so it covers the whole network round trip.
        pd.show();
		Connection conn = new Connection();
		conn.execute("");
	}

	@Override
	protected void onResume() {
		super.onResume();

	    // Hides any status bar left visible when the user left the screen, such as after returning
	    // from QuickOrderNote, without running the hide animation.
	    if(lay_status != null){
	    	show_status = false;
	        lay_status.setVisibility(View.GONE);
	    }
	}
	
	
	
	/******************************************************************************************************************/
	// DEFINE FUNCTIONS   
	/******************************************************************************************************************/
	
	// NET ERROR VE HIDE - SHOW SETTING
	protected void hideSetting(){
		// Skips the animation when the bar is already hidden, e.g. when the three-second timer
		// fires after a tap has already hidden it.
		if(show_status){
	        Animation animation2 = AnimationUtils.loadAnimation(m_activity, R.anim.grow_from_top);
	        animation2.setAnimationListener(new Animation.AnimationListener(){
	                @Override
	                public void onAnimationStart(Animation animation){
	                	// The bar stays unclickable while it animates out, so taps cannot start
	                	// another hide partway through.
	                	lay_status.setEnabled(false);
	                	lay_status.setClickable(false);
	                }
	                @Override
	                public void onAnimationRepeat(Animation animation) {
	                }
	                @Override
	                public void onAnimationEnd(Animation animation) {
	                	// The flag is cleared only once the bar is actually gone, so a hide
	                	// requested during the animation still sees it as shown.
	                	show_status = false;
	                	lay_status.setVisibility(View.GONE);
	                    lay_status.setEnabled(true);
	                    lay_status.setClickable(true);
	                }
	      	});
	        lay_status.startAnimation(animation2);
	        }
	}
	
	protected void showSetting(){
		Animation animation2 = AnimationUtils.loadAnimation(m_activity, R.anim.grow_from_bottom);
	    animation2.setAnimationListener(new Animation.AnimationListener(){
				@Override
				public void onAnimationStart(Animation animation){
					// Made visible when the animation starts so the slide-in can be seen, and
					// flagged as shown so hideSetting will act on it.
					lay_status.setVisibility(View.VISIBLE);
					show_status = true;
					lay_status.setClickable(false);
					lay_status.setEnabled(false);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// Taps are enabled again only after the slide-in ends, so a tap cannot hide a
					// bar that is still appearing.
					lay_status.setEnabled(true);
					lay_status.setClickable(true);
				}
		});
	    lay_status.startAnimation(animation2);
	}
	
	
	/**
	 * Chooses the icon, background colour and heading from type, sets the message, slides the bar
	 * in and posts a hide after 3000 ms. Callers here run on the UI thread, which the Handler and
	 * the view updates depend on.
	 */
	public void net_error(int type,String message){
		if(type==0){
	    	img_status.setImageResource(R.drawable.s_success);
	    	lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
	    	tv_status_baslik.setText(getString(R.string.s_basarili));
	    }
	    else if(type==1){
	    	img_status.setImageResource(R.drawable.s_error);
	    	lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
	    	tv_status_baslik.setText(getString(R.string.s_hata));
	    }
	    else{
	    	img_status.setImageResource(R.drawable.s_warning);
	    	lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
	    	tv_status_baslik.setText(getString(R.string.s_uyari));
	    }
		tv_status_message.setText(message);
		
		showSetting();
		Handler handler2=new Handler(); 
	    handler2.postDelayed(new Runnable(){
			public void run(){
				hideSetting();
			}
		}, 3000); 
	}
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Reacts only to REQUEST_MESSAGE, whatever the result code, and returns to Main;
		// FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing Main instance.
		switch(requestCode){
	      	case(REQUEST_MESSAGE):{
		        Intent intent = new Intent(m_activity,Main.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				startActivity(intent);
				break;
	      	}
	    }
	}
	
	
	/********************************************************************************************************
	 * ADAPTOR - OPTION SELECTION
	 ********************************************************************************************************/
	public void show(){
		// A full-screen dialog theme is used with a transparent window background, so the layout's
		// outer area covers the whole screen and can catch taps.
		final Dialog dialog = new Dialog(m_activity, android.R.style.Theme_Black_NoTitleBar); 

		dialog.getWindow().getAttributes().windowAnimations = R.style.Exit_exit;
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		dialog.setContentView(R.layout.z_dialog_list_selection);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
	
		// The tapped group's options split on the literal "[-]", e.g. "Small[-]Large" gives
		// {"Small","Large"}; the array is final so the click listener can index it.
		final String[] items = results.get(selected_row).getOptions().split("\\[-\\]");
		
		
		((LinearLayout)dialog.findViewById(R.id.main)).setOnClickListener(new OnClickListener(){
			@Override
            public void onClick(View v){
				dialog.dismiss();
      		}
    	});
				
		((MyTextView)dialog.findViewById(R.id.title)).setText(results.get(selected_row).getTitle());
		
		ListView list=(ListView) dialog.findViewById(R.id.list);
	    list.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent,View view,int position,long id){
				dialog.dismiss();
				
				// position indexes the same array that backs the ArrayAdapter, so the stored value
				// is the text the user tapped; notifyDataSetChanged then redraws the row to show
				// it.
				QuickOrderOptionItem item = results.get(selected_row);
				item.setSelection(items[position]);
				results.set(selected_row, item);
				adapter.notifyDataSetChanged();
	        }
	    });
	    
	    ArrayAdapter<String> agAdapter = new ArrayAdapter<String>(this,R.layout.z_dialog_list_selection_row_trans_back_black_text,items);
		list.setAdapter(agAdapter);
		
		dialog.show();
	}
	
	
	
	/********************************************************************************************************
	 * CONNECTION WHILE WORKING
	 ********************************************************************************************************/
		
	private class Connection extends AsyncTask<String, Void, String>{
	@Override
	protected String doInBackground(String...params){
			String srt = "";
			
			try{
				URL url = new URL(APP.online);
		        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		        String server_status = "";
		        // The inner try makes sure the connection is disconnected even if reading the
		        // status fails.
		        try{
		        urlConnection.setReadTimeout(10000);
		        urlConnection.setConnectTimeout(15000);
		        urlConnection.setRequestMethod("GET");
		        urlConnection.setDoInput(true);
		        urlConnection.connect();
		        InputStream inputStream = urlConnection.getInputStream();
		        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
		        
		        String stringBuilder = "";
		        // readLine drops line endings, so the lines are joined with no separator before
		        // the reply is compared with "ONLINE".
		        while ((server_status = bufferedreader.readLine()) != null) {
		        	stringBuilder+=server_status;
		        }
		        bufferedreader.close();

		        server_status = stringBuilder;
		        }
		        finally{
		        	urlConnection.disconnect();
		        }
		        
		        if(server_status.contentEquals("ONLINE")){
	        		XMLParser parser = new XMLParser();
	        		// A fresh list is assigned before the request, so each load starts from empty.
	        		results = new ArrayList<QuickOrderOptionItem>();
	        		
	        		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
	      	    	// Every parameter is base64-encoded through APP; param1 is the user id, or "0"
	      	    	// when no user is set.
	      	    	httpParams.add(new BasicNameValuePair("param1",APP.base64Encode( ((APP.main_user!=null)?APP.main_user.id:"0"))));
	      	    	httpParams.add(new BasicNameValuePair("param2",APP.base64Encode(coming_infos[0])));
	      	    	httpParams.add(new BasicNameValuePair("param3",APP.base64Encode(coming_infos[1])));
	      	    	httpParams.add(new BasicNameValuePair("param4",APP.base64Encode(coming_infos[2])));
	      	    	httpParams.add(new BasicNameValuePair("param5",APP.base64Encode(APP.language_id)));
	      	    	httpParams.add(new BasicNameValuePair("param6",APP.base64Encode("A")));
	      	    	      	    	
	      	    	
	        		String xml = APP.post2(httpParams,APP.path+"/cart_controls/"+"get_quick_ordered_option_data_list.php");
	        		
	        		 if(xml!=null && !xml.contentEquals("fail")){
	        			// Drops everything up to and including the first '>', such as an XML
	        			// declaration; if there is no '>', indexOf returns -1 and the whole string
	        			// is kept.
	        			xml = xml.substring(xml.indexOf(">")+1);
	        			NodeList nl = parser.getDomElement(xml).getElementsByTagName("row");
	        			
	        			if (nl!=null){
	        				// Each row overwrites part1 and part2, so only the last row counts.
	        				// With zero rows part2 keeps its earlier value, null on the first
	        				// load, and the check below throws, which the catch turns into
	        				// "false".
	        				for (int i = 0; i < nl.getLength(); i++) {
				            	Element e = (Element) nl.item(i); 
				            	
				            	part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
				            	part2 = APP.base64Decode(parser.getValue(e, "part2"));
	        				}

	        				if(!part2.contentEquals("")){
			            		// Splitting an empty string gives {""}, so this check finds an
			            		// empty group list; results then stays empty but the load still
			            		// reports "true".
			            		if(!part1[0].contentEquals("")){
				            		for(int i = 0; i< part1.length;i++){
					            		String[] comp = part1[i].split("\\[#\\]");
					            		// The first three "[#]"-separated fields go to the
					            		// constructor in order, with missing ones as empty
					            		// strings, e.g. "A[#]B" gives ("A","B","").
					            		QuickOrderOptionItem item = new QuickOrderOptionItem(((comp.length>0)? comp[0]:""),((comp.length>1)? comp[1]:""),((comp.length>2)? comp[2]:""));
					            		results.add(item);
									}
			            		}
			            		
			            		srt = "true";
		        			}
	        				else srt = "error";
	        			}
	        			else srt = "hata";
	        		}
	        		else srt = "hata";
		        }
		        else srt = "bos";
	        }
			catch(Exception e){
				// Covers URL, network and parsing failures alike.
				srt="false";
	        }
			return srt;
		}
		
		@Override
		protected void onPostExecute(String result){
			// The progress dialog is dismissed whatever the outcome.
			if(pd!=null)pd.dismiss();
			
			if(result.contentEquals("true")){
				// onPostExecute runs on the UI thread, so the title and list can be updated here.
				title.setText(part2);
				adapter=new lazy();
				list.setAdapter(adapter);
	    		adapter.notifyDataSetChanged();
			}
			else net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
		}
	}
	
	private class Connection2 extends AsyncTask<String, Void, String>{
	@Override
	protected String doInBackground(String...params){
			String srt = "";
			
			try{
				URL url = new URL(APP.online);
		        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		        urlConnection.setReadTimeout(10000);
		        urlConnection.setConnectTimeout(15000);
		        urlConnection.setRequestMethod("GET");
		        urlConnection.setDoInput(true);
		        urlConnection.connect();
		        InputStream inputStream = urlConnection.getInputStream();
		        BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
		        String server_status = "";
		        
		        String stringBuilder = "";
		        while ((server_status = bufferedreader.readLine()) != null) {
		        	stringBuilder+=server_status;
		        }
		        bufferedreader.close();
		        urlConnection.disconnect();

		        server_status = stringBuilder;
		        
		        if(server_status.contentEquals("ONLINE")){
	        		XMLParser parser = new XMLParser();
	        		
	        		List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
	      	    	httpParams.add(new BasicNameValuePair("param1",APP.base64Encode( ((APP.main_user!=null)?APP.main_user.id:"0"))));
	      	    	httpParams.add(new BasicNameValuePair("param2",APP.base64Encode(coming_infos[0])));
	      	    	httpParams.add(new BasicNameValuePair("param3",APP.base64Encode(coming_infos[1])));
	      	    	httpParams.add(new BasicNameValuePair("param4",APP.base64Encode(coming_infos[2])));
	      	    	httpParams.add(new BasicNameValuePair("param5",APP.base64Encode(coming_infos[3])));
	      	    	httpParams.add(new BasicNameValuePair("param6",APP.base64Encode(option_selections)));
	      	    	httpParams.add(new BasicNameValuePair("param7",APP.base64Encode(APP.language_id)));
	      	    	httpParams.add(new BasicNameValuePair("param8",APP.base64Encode("A")));
	      	    	      	    	
	      	    	
	        		String xml = APP.post2(httpParams,APP.path+"/cart_controls/"+"send_quick_order_request.php");
	        		
	        		 if(xml!=null && !xml.contentEquals("fail")){
	        			xml = xml.substring(xml.indexOf(">")+1);
	        			NodeList nl = parser.getDomElement(xml).getElementsByTagName("row");
	        			
	        			if (nl!=null){
	        				for (int i = 0; i < nl.getLength(); i++) {
				            	Element e = (Element) nl.item(i); 
				            	
				            	sendPart1 = APP.base64Decode(parser.getValue(e, "part1"));
				            	sendPart2 = APP.base64Decode(parser.getValue(e, "part2"));
				            	
				            }

			            	if(sendPart1.contentEquals("OK")) srt = "true";
			            	else if(sendPart1.contentEquals("FAIL")) srt = "error";
			            	else srt = "hata";
	        			}
	        			else srt = "hata";
	        		}
	        		else srt = "hata";
		        }
		        else srt = "bos";
	        }
			catch(Exception e){
				srt="false";
	        }
			return srt;
		}
		
		@Override
		protected void onPostExecute(String result){
			if(pd!=null)pd.dismiss();
			
			if(result.contentEquals("true")){
				

		        try {

		        BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {
		          @Override
		          public void onBlurComplete() {
		      		Intent myIntent = new Intent(m_activity,BluredMessageMenu2.class);
		    		myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					myIntent.putExtra("item",sendPart2);
		    		startActivityForResult(myIntent,REQUEST_MESSAGE);
		          }
		        });

		        }
		        catch(Exception err) {}

			}
			else if(result.contentEquals("error"))net_error(1,sendPart2);
			else net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
		}
	}
	
	
	
	/******************************************************************************************************************/
	// ADAPTOR
	/******************************************************************************************************************/
    public class lazy extends BaseAdapter{
        private LayoutInflater inflater=null;

        public lazy(){
            inflater = (LayoutInflater)m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount(){
            return results.size();
        }

        @Override
        public QuickOrderOptionItem getItem(int position){
            return results.get(position);
        }

        @Override
        public long getItemId(int position){
            return position;
        }
        
        @Override
        public View getView(final int position,View convertView,ViewGroup parent_){
            // A new row is inflated on every call, with no view reuse, so each row's listener
            // keeps its own position.
            View vi = inflater.inflate(R.layout.z_row_quick_order_options,null);

            MyTextView tv_name = (MyTextView)vi.findViewById(R.id.name);
            MyTextView tv_title = (MyTextView)vi.findViewById(R.id.title);
            MyTextView tv_selection = (MyTextView)vi.findViewById(R.id.selection);
            LinearLayout lay_selection = (LinearLayout)vi.findViewById(R.id.lay_selection);
            
            
            tv_name.setText(results.get(position).getName());
            tv_title.setText(results.get(position).getTitle());
            tv_selection.setText(results.get(position).getSelection());
                        
            
            lay_selection.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
            	// Records which group is being edited before show reads results at that index.
            	selected_row = position;
  				show();
  				
  			}
            });
            
            // Updated whenever row 0 is rendered, so it points to the current view for the first
            // group.
            if(position==0)first_target = (View)lay_selection;
            return vi;
        }
    }
	
	
}
