/*
 * Loads the signed-in user's notifications from a server, lists them, and lets the user delete
 * single entries while edit mode is on. Each time the screen resumes, ConnectionMail runs. It
 * first checks that APP.online returns "ONLINE", then reads the USER JSON from preferences and
 * posts base64-encoded parameters to the notifications endpoint. It parses the XML reply into
 * arraylist, which componenets then binds through a new lazy adapter. A row's delete area stores
 * selected_pos and selected_item and starts ConnectionRemove, which reuses main_user as
 * ConnectionMail last loaded it. The shared progress dialog pd is shown before each task and
 * dismissed in its onPostExecute, and net_error reports failures in an animated banner.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.BildirimlerItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Bildirimler extends Activity {
     
    MyTextView tv_baslik;
    private LinearLayout top_left;
    private TextView tv_status_baslik, tv_status_message;
    private MyTextView tv_edit;
    /**
     * Rebuilt from arraylist after every load and every successful removal, so it may still be
     * null when edit mode is toggled before the first load finishes.
     */
    private lazy adapter;
    
    ImageView img_status;
    LinearLayout lay_status;
    private TransparentProgressDialog pd;

    /**
     * True while the status banner is shown or appearing; hideSetting does nothing unless this is
     * set.
     */
    boolean show_status = false;
    /**
     * Replaced with a new list on ConnectionMail's background thread, then bound on the UI thread;
     * ConnectionRemove's onPostExecute removes entries from this same list.
     */
    ArrayList<BildirimlerItem> arraylist;
    /**
     * Stays null until ConnectionMail finds a "USER" entry in preferences and deserializes it.
     */
    private USER main_user = null;
    String user_id;
    /**
     * Decides in getView whether each row's lay_reddet delete area is visible.
     */
    boolean edit = false;
    private ListView list;
    /**
     * Decoded reply of the last removal request; delPart2 starts as the retry message and is shown
     * as a warning when delPart1 is not "OK".
     */
    public String delPart1,delPart2; 
    BildirimlerItem selected_item;
    int selected_pos;
    /**
     * Read from the "call_type" intent extra; when it is "1", leaving the screen also opens
     * StartMain. A missing extra gives null, which "1".equals treats as no match.
     */
    private String call_type = "0";
    
    public SharedPreferences myPrefs;
    public SharedPreferences.Editor e;
    private Activity m_activity;
    public String respPart1; 
    /**
     * Sent as param3 on both requests: "1" for a Turkish default locale and "2" for any other.
     */
    public String language_id = "1";
    public String path = APP.path;
    
     
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The constant-first comparison avoids a null check when the activity was started without
        // the extra.
        if("1".equals(call_type))
        {
        	Intent myIntent = new Intent(m_activity, StartMain.class);
        	myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(myIntent);
        }
    }
    
    @Override
    public void onResume() {
        // Runs after onCreate and on every return to the foreground, so the list is fetched again
        // each time.
        super.onResume();
        
        // The dialog is created once and reused by both background tasks.
        if(pd == null)
        {
            pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
        }
        
        // Hides any banner from an earlier visit at once, without animation, before the reload.
        if(lay_status!= null)
	        {
	            show_status = false;
	            lay_status.setVisibility(View.GONE);
	        }
	        
	        pd.show();
        	new ConnectionMail().execute("");
        }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         
         myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
         // This assignment replaces the first one, so myPrefs and the editor e refer to the file
         // "myPrefs" in mode 0, which is where ConnectionMail reads "USER".
         myPrefs = getSharedPreferences("myPrefs", 0);
         
         Intent i = getIntent();
 		call_type =  i.getStringExtra("call_type");
         m_activity = this;
         
         e = myPrefs.edit();
         setContentView(R.layout.z_bildirimler2);
         
         if(Locale.getDefault().getLanguage().equals(new Locale("tr").getLanguage()))
		{
			language_id = "1";
		}
		else
		{
			language_id = "2";
		}
         
         
         tv_baslik = (MyTextView)findViewById(R.id.tv_baslik);
         tv_baslik.setText(getString(R.string.s_bildirim));


			top_left = (LinearLayout)findViewById(R.id.top_left);
			// Mirrors onBackPressed: it closes this screen and, for call_type "1", brings
			// StartMain forward with CLEAR_TOP.
			top_left.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
					if("1".equals(call_type))
					{
						Intent myIntent = new Intent(m_activity, StartMain.class);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(myIntent);
					}
				}
			});

         
         tv_edit = (MyTextView)findViewById(R.id.tv_edit);
         // Flips edit mode and its label, then redraws the visible rows so getView shows or hides
         // each delete area.
         tv_edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(edit)
				{
					edit = false;
					tv_edit.setText(getString(R.string.s_duzenle));
					
				}
				else
				{
					edit = true;
					tv_edit.setText(getString(R.string.s_vazgec));
					
				}
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		});
         
         list = (ListView)findViewById(R.id.list);
         // The empty view appears whenever the adapter reports zero items, for example after a
         // "bos" load.
         list.setEmptyView(findViewById(R.id.empty_list_view));
         
         
         tv_status_baslik = (TextView)findViewById(R.id.tv_status_baslik);
         tv_status_message = (TextView)findViewById(R.id.tv_status_message);
         
         lay_status = (LinearLayout)findViewById(R.id.lay_status);
         
         // Tapping the banner hides it before the 3-second timer does.
         lay_status.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				hideSetting();
			}
		});
         
         img_status = (ImageView)findViewById(R.id.img_status);
         
     }
     
     /**
      * Called for both "true" and "bos" results; with "bos", arraylist is the empty list made
      * before parsing, so the empty view shows.
      */
     private void componenets() {
        
         adapter=new lazy(m_activity, arraylist);
         list.setAdapter(adapter);
         adapter.notifyDataSetChanged();
    }
     
     /**
      * Decodes base64 and reads the bytes as UTF-8. It returns "fail" only if UTF-8 is
      * unsupported. Malformed base64 makes Base64.decode throw IllegalArgumentException, which
      * inside the tasks ends in their catch block.
      */
     public String base64Decode(String base_str)
 	{
 		byte[] data = Base64.decode(base_str, Base64.DEFAULT);
 		String text = "fail";
 		try {
 			text = new String(data, "UTF-8");
 		} catch (UnsupportedEncodingException e1) {
 			e1.printStackTrace();
 		}
 		
         return text;
 	}
 	
 	/**
 	 * Base64.DEFAULT appends a line break, so "1" encodes as "MQ==" plus a newline; getQuery later
 	 * turns this into "MQ%3D%3D%0A".
 	 */
 	public String base64Encode(String base_str)
 	{
 		byte[] data = null;
 		try {
 			data = base_str.getBytes("UTF-8");
 		} catch (UnsupportedEncodingException e) {
 			e.printStackTrace();
 		}
 		
         String base64 = Base64.encodeToString(data, Base64.DEFAULT);
         return base64;
 	}
     
   
     /**
      * Reads count and rows straight from the list passed in, which is the activity's arraylist,
      * so removals from that list show up here; the inner arraylist is a separate copy taken once
      * in the constructor.
      */
     public class lazy extends BaseAdapter{
    	 Context mContext;
         private LayoutInflater inflater = null;
         private List<BildirimlerItem> worldpopulationlist = null;
         private ArrayList<BildirimlerItem> arraylist;
       
         private Activity activity;
        
         
         
         public lazy(Context context, List<BildirimlerItem> worldpopulationlist) {
             mContext = context;
             this.worldpopulationlist = worldpopulationlist;
             inflater = LayoutInflater.from(mContext);
             this.arraylist = new ArrayList<BildirimlerItem>();
             this.arraylist.addAll(worldpopulationlist);
             
             
         }
        
         @Override
		public int getCount() {
			return worldpopulationlist.size();
		}
     
		@Override
		public BildirimlerItem getItem(int position) {
			return worldpopulationlist.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			// Ids are plain positions, so they shift after a removal.
			return position;
		}
     
         @Override
         public View getView(final int position, View convertView, ViewGroup parent) {
        	 final ViewHolder holder;
             if (convertView == null) {
                 holder = new ViewHolder();
                 convertView = inflater.inflate(R.layout.z_bildirimler_row, null);
                 holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
                 holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                 holder.tv_notification = (TextView) convertView.findViewById(R.id.tv_notification);
                 holder.lay_reddet = (LinearLayout) convertView.findViewById(R.id.lay_reddet);
                 holder.iv_letter = (ImageView) convertView.findViewById(R.id.iv_letter);
                 
                 convertView.setTag(holder);
             } else {
                 holder = (ViewHolder) convertView.getTag();
             }
            
            
              
             // Every bind sets all three texts, so a recycled row never keeps text from the item
             // it showed before.
             holder.tv_name.setText(worldpopulationlist.get(position).getTitle());
             holder.tv_notification.setText(worldpopulationlist.get(position).getText());
             holder.tv_date.setText(worldpopulationlist.get(position).getDate());

             // A new listener is set on each bind so that it captures this row's current position
             // and not a recycled one.
             holder.lay_reddet.setOnClickListener(new View.OnClickListener() {
                 
                 @Override
                 public void onClick(View arg0) {
                     selected_pos = position;
                     // These are read later by ConnectionRemove on its background thread and in
                     // its onPostExecute.
                     selected_item = worldpopulationlist.get(position);
                     
                     // Dismissed in ConnectionRemove.onPostExecute whatever the result.
                     pd.show();
                     new ConnectionRemove().execute("");
                 }
             });
             
             
             holder.iv_letter.setVisibility(View.VISIBLE);
             // The delete area must be set in both branches because recycled rows keep their
             // previous visibility.
             if(edit)
             {
                 holder.lay_reddet.setVisibility(View.VISIBLE);
             }
             else
             {
                 holder.lay_reddet.setVisibility(View.GONE);
             }
             
             return convertView;
         }   
       

         /**
          * Caches the child views of one row layout so getView can skip findViewById on reuse.
          */
         public class ViewHolder {
             TextView tv_name;
             ImageView iv_letter;
             TextView tv_date;
             TextView tv_notification;
             LinearLayout lay_reddet;
         }
        
     }
     
   
     /**
      * Disables the banner while it animates out so repeated taps cannot restart the animation;
      * only at the end does it become GONE and clear show_status.
      */
     protected void hideSetting() {
         
         if(show_status)
         {
             Animation hide_out = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
             hide_out.setAnimationListener(new Animation.AnimationListener(){
             
                 public void onAnimationEnd(Animation arg0) {
                     show_status = false;
                     lay_status.setVisibility(View.GONE);
                     lay_status.setEnabled(true);
                     lay_status.setClickable(true);
                 }
         
                 
                 public void onAnimationRepeat(Animation arg0) {
                 }
                 
                 
                 public void onAnimationStart(Animation arg0) {
                     lay_status.setEnabled(false);
                     lay_status.setClickable(false);
                 }
                 
             });
             lay_status.startAnimation(hide_out);
         }
     }
 
 
     /**
      * The banner becomes visible and show_status is set when the animation starts, and it accepts
      * taps only after the animation ends.
      */
     protected void showSetting() {
         
         Animation hide_out = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
         hide_out.setAnimationListener(new Animation.AnimationListener(){
		
		
		    public void onAnimationEnd(Animation arg0) {
		    	lay_status.setEnabled(true);
		    	lay_status.setClickable(true);
		    }
		
			
			public void onAnimationRepeat(Animation arg0) {
			}
			
			
			public void onAnimationStart(Animation arg0) {
				lay_status.setVisibility(View.VISIBLE);
				show_status = true;
				lay_status.setClickable(false);
				lay_status.setEnabled(false);
			}
			
		});
         lay_status.startAnimation(hide_out);
     }
     
     /**
      * For example, net_error(2, text) takes the last branch and shows the warning icon, colour
      * and title with text. Any value other than 0 or 1 also gives a warning.
      */
     public void net_error(int dur,String message)
     {
         /*
         0 success
         1 error
         2 warning
         */
         if(dur == 0)
         {
             img_status.setImageResource(R.drawable.s_success);
             lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
             tv_status_baslik.setText(getString(R.string.s_basarili));
         }
         else if(dur == 1)
         {
             img_status.setImageResource(R.drawable.s_error);
             lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
             tv_status_baslik.setText(getString(R.string.s_hata));
         }
         else 
         {
             img_status.setImageResource(R.drawable.s_warning);
             lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
             tv_status_baslik.setText(getString(R.string.s_uyari));
         }
         
         tv_status_message.setText(message);
         
         showSetting();
         // The handler is created on the calling thread, which is the UI thread when called from
         // onPostExecute. If the banner was already dismissed by a tap, the delayed hideSetting
         // finds show_status false and does nothing.
         Handler handler = new Handler();
         handler.postDelayed(new Runnable() {
           public void run() {
             hideSetting();
           }
         }, 3000); // 3000 is the delayed time in milliseconds.
     }
     
     /**
      * Builds a URL-encoded form body in list order; for example, pairs (a, "x y") and (b, "1")
      * give "a=x+y&b=1".
      */
     public String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
 	{
 	    StringBuilder result = new StringBuilder();
 	    boolean first = true;
 	    
 	    for (NameValuePair pair : params)
 	    {
 	            if (first)
 	            first = false;
 	        else
 	            result.append("&");
 	
 	        result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
 	        result.append("=");
 	        result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
 	    }
 	    
 	    return result.toString();
 	}
 	
 	
 	/**
 	 * Posts params as a form body and returns the reply lines joined with no separators. Any
 	 * MalformedURLException, ProtocolException or IOException yields the string "fail", which
 	 * callers test for.
 	 */
 	public String post2(List<NameValuePair> params, String url_addr)
 	{
 		HttpURLConnection conn = null;
 		String response = "";
 		try {
 			URL url = new URL(url_addr);
 			conn = (HttpURLConnection) url.openConnection();
 			conn.setReadTimeout(10000);
 			conn.setConnectTimeout(15000);
 			conn.setRequestMethod("POST");
 			conn.setDoInput(true);
 			conn.setDoOutput(true);
 			
 			// getOutputStream opens the connection itself, so the body is sent before the explicit
 			// connect call, which then has no further effect.
 			OutputStream os = conn.getOutputStream();
 	        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
 	        writer.write(getQuery(params));
 	        writer.flush();
 	        writer.close();
 	        os.close();
 			conn.connect();
 			
 			InputStream in = conn.getInputStream();
 			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
             String cvp = "";
             while((cvp = r.readLine()) != null)
             {
             	response = response+cvp;
             }
             r.close();
 			
 		} catch (MalformedURLException e) {
 			e.printStackTrace();
 			return "fail";
 		} catch (ProtocolException e) {
 			e.printStackTrace();
 			return "fail";
 		} catch (IOException e) {
 			e.printStackTrace();
 			return "fail";
 		} finally {
 			if (conn != null)
 				conn.disconnect();
 		}
 		
 		return response;
 	}
     
    /**
     * Reports its outcome as a string for onPostExecute: "true" when the reply's part1 decodes to
     * "OK", "bos" for any other parsed reply, "hata" when the post fails, and "false" when the
     * status check is not exactly "ONLINE" or any exception is thrown.
     */
    private class ConnectionRemove extends AsyncTask<String,Void,String> {
        
        @Override
        protected  String doInBackground(String... aurl) {              
        	
        	URL url;
        	String link = APP.online;
        	HttpURLConnection conn = null;
			
			try {
				url = new URL(link);
	    		
				conn = (HttpURLConnection) url.openConnection();
	    		conn.setReadTimeout(10000);
	    		conn.setConnectTimeout(15000);
	    		conn.setRequestMethod("GET");
	    		conn.setDoInput(true);
	    		conn.connect();
	    		
	    		InputStream in = conn.getInputStream();
	    		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	    		 String cvp = "";
	             String total_one = "";
	             while((cvp = r.readLine()) != null)
	            {
	            	total_one = total_one + cvp;
	            }
	            
	            // The whole status body, with line breaks removed, must equal "ONLINE"; any other
	            // text stops the request.
	            if(total_one.contentEquals("ONLINE"))
		        {
	        		XMLParser parser = new XMLParser();
	        		
	        		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	        		
	                
	        		// main_user.id is dereferenced directly, so this relies on ConnectionMail
	        		// having loaded a user first.
	        		postParams.add(new BasicNameValuePair("param1",base64Encode(main_user.id)));
	                postParams.add(new BasicNameValuePair("param2",base64Encode(selected_item.getId())));
	                postParams.add(new BasicNameValuePair("param4",base64Encode("A")));
	                postParams.add(new BasicNameValuePair("param3",base64Encode(language_id)));
	                
	                String resp = post2(postParams,path+"/notifications/send_remove_notification_request.php");
	                
	                if(resp!= null && !resp.contentEquals("fail"))
	                {
	                	// Drops everything up to the first '>', so a reply such as "<?xml
	                	// ...?><root>..." is parsed from "<root>". If there is no '>', indexOf
	                	// gives -1 and the whole reply is kept.
	                	Document doc = parser.getDomElement(resp.substring(resp.indexOf(">")+1));
	               		NodeList nl = null;
	               		if(doc != null)
	                   		nl = doc.getElementsByTagName("row");
	               		
	               		
	               		delPart1 = "";
	               		delPart2 = getResources().getString(R.string.s_tekrar_deneyiniz);
	               		// With several rows, the values of the last row win; with none, delPart2
	               		// keeps the retry message.
	               		for (int i = 0; i < nl.getLength(); i++) {
	                       Element e = (Element) nl.item(i);
	                       delPart1 = base64Decode(parser.getValue(e, "part1"));
	                       delPart2 = base64Decode(parser.getValue(e, "part2"));
	               		}
	               		
	               		if(delPart1.contentEquals("OK"))
	               		{
	               			return "true";
	               		}
	               		else
	               		{
	               			return "bos";
	               		}
	                	
	                }
	                else
	                	return "hata";
	            }
	            else
            	{
            		return "false";
            	}
			} 
			catch (Exception e) {
				return "false";
			}
			finally {
				if (conn != null)
					conn.disconnect();
			}
        }

        @Override
        protected void onPostExecute(String response) {
        	if (pd!=null) {
                pd.dismiss();
	        }
        	if(response.contentEquals("true"))
        	{
        		// Removes by the position captured at tap time, then builds a new adapter over the
        		// shortened list.
        		arraylist.remove(selected_pos);
        		adapter=new lazy(m_activity, arraylist);
        		list.setAdapter(adapter);
        		adapter.notifyDataSetChanged();
        	}
        	else if(response.contentEquals("bos"))
        	{
        		// The warning text is the server's decoded part2, or the default retry message if
        		// no row was found.
        		net_error(2, delPart2);	
        	}
        	else
        	{
        		 net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
        	}
        }
	        
	}
    
    /**
     * Returns "true" with arraylist filled, "bos" when part1 is empty, "hata" when the post fails,
     * and "false" for a failed status check or any exception.
     */
    private class ConnectionMail extends AsyncTask<String,Void,String> {
        
        @Override
        protected  String doInBackground(String... aurl) {              
        	
        	URL url;
        	String link = APP.online;
        	HttpURLConnection conn = null;
			
			try {
				url = new URL(link);
	    		
				conn = (HttpURLConnection) url.openConnection();
	    		conn.setReadTimeout(10000);
	    		conn.setConnectTimeout(15000);
	    		conn.setRequestMethod("GET");
	    		conn.setDoInput(true);
	    		conn.connect();
	    		
	    		InputStream in = conn.getInputStream();
	    		BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
	    		 String cvp = "";
	             String total_one = "";
	             while((cvp = r.readLine()) != null)
	            {
	            	total_one = total_one + cvp;
	            }
	            
	            if(total_one.contentEquals("ONLINE"))
		        {
	        		XMLParser parser = new XMLParser();

					Gson gson = new Gson();

					// With no saved "USER", main_user keeps its earlier value, and "0" is sent as
					// param1 if it is still null.
					String json = myPrefs.getString("USER", null);
	                if (json != null) {
	                    main_user = gson.fromJson(json, USER.class);
	                }

	        		
	        		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
	        		
	                
	        		postParams.add(new BasicNameValuePair("param1",base64Encode(main_user!=null?main_user.id:"0")));
	                postParams.add(new BasicNameValuePair("param2",base64Encode("A")));
	                postParams.add(new BasicNameValuePair("param3",base64Encode(language_id)));
	                
	                String resp = post2(postParams,path+"/notifications/get_notifications.php");
	                
	                if(resp!= null && !resp.contentEquals("fail"))
	                {
	                	// The list is replaced before parsing, so a "bos" result leaves it empty
	                	// and not null.
	                	arraylist = new ArrayList<BildirimlerItem>();
	                
	                	Document doc = parser.getDomElement(resp.substring(resp.indexOf(">")+1));
	               		NodeList nl = null;
	               		if(doc != null)
	                   		nl = doc.getElementsByTagName("row");
	               		
	               		
	               		respPart1 = "";
	               		// Only the last row's part1 is kept, so the whole list must arrive in one
	               		// field.
	               		for (int i = 0; i < nl.getLength(); i++) {
	                       Element e = (Element) nl.item(i);
	                       respPart1 = base64Decode(parser.getValue(e, "part1"));
	               		}
	               		// An empty part1 means there is nothing to show; this is not an error.
	               		if(respPart1 == null || respPart1.contentEquals(""))
	               		{
	               			return "bos";
	               		}
	               		else
			       		{
			       			String[] items = null;
				       		// Records are separated by "[##]" and fields by "[#]". For example,
				       		// "a[#]b[##]c" gives records "a[#]b" and "c", which become items with
				       		// fields (a, b, "", "", "") and (c, "", "", "", ""). The brackets are
				       		// escaped because split takes a regex.
				       		items = respPart1.split("\\[##\\]");
				       		   
				       		for(int j = 0;j<items.length;j++)
				       		{	
				       			String item[] = items[j].split("\\[#\\]");
				       		    // Missing trailing fields become empty strings, so short records
				       		    // still build an item; fields after the fifth are dropped.
				       		    BildirimlerItem item_value = new BildirimlerItem(item.length > 0 ? item[0] : "",item.length > 1 ? item[1] : "",item.length > 2 ? item[2] : "",item.length > 3 ? item[3] : "",item.length > 4 ? item[4] : "");
				       			arraylist.add(item_value);
				       		}
				       		return "true";
			       		}	
	                }
	                else
	                	return "hata";
	            }
	            else
            	{
            		return "false";
            	}
			} 
			catch (Exception e) {
				return "false";
			}
			finally {
				if (conn != null)
					conn.disconnect();
			}
        }

        @Override
        protected void onPostExecute(String response) {
        	if (pd!=null) {
                pd.dismiss();
	        }
        	// Both outcomes bind the list; "bos" produces an empty list, and the empty view shows
        	// instead of an error.
        	if(response.contentEquals("true") || response.contentEquals("bos"))
        	{
        		componenets();
        	}
        	else 
        	{
        		 // Any status, post or parse failure shows the same retry message as an error
        		 // banner.
        		 net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
        	}
        }
	        
	}
}
