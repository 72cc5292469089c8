/*
 * The activity loads a promotion's sticker progress from a server and lets the user scan a QR code
 * to claim progress. Except just after a scan result, each onResume shows the progress dialog and
 * runs Connection, which fills part1..part10 from the server's rows; fillComponents then copies
 * these into the views and the progress circle. A scan started from lay_scan comes back through
 * onActivityResult, and Connection3 posts the code, then reloads through Connection on success.
 * Outcomes appear in a sliding status banner that net_error shows and hides after three seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.prom;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.jackandphantom.circularprogressbar.CircleProgressbar;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;
import tr.brirovex.views.MyInfoDialog;

public class PromotionOld extends Activity {
	
	/**
	 * Written by Connection3 from the last returned row; qrPart1 equal to "OK" marks success, and
	 * qrPart2 is the banner message for both success and the "error" outcome.
	 */
	public String qrPart1,qrPart2; //PROM QR
	/**
	 * Filled by Connection from the last returned row and read by fillComponents: part2 becomes
	 * the progress value, part5 and part6 control the closing dialog, and the others become texts.
	 */
	public String part1,part2,part3,part4,part5,part6,part7,part8,part9,part10;
	Activity m_activity;
	LinearLayout top_left;
	MyTextView tv_baslik;
	TransparentProgressDialog pd;
	private String baslik;
	
	RelativeLayout lay_scan;
	RelativeLayout lay_gift;
	CircleProgressbar crpv;
	TextView tv_desc,tv_title,tv_title_bottom,tv_bottom_remaining,tv_remaining;
	MyTextView tv_count;
	private TextView tv_status_baslik;
	private TextView tv_status_message;
	LinearLayout lay_status;
	ImageView img_status;
    Message msg;
    Handler handler;
    Bitmap map,fast;
    /**
     * True while the banner is shown or being hidden; hideSetting does nothing while it is false.
     */
    boolean show_status=false;
    protected final int CHECK_REQUEST_CODE = 150;
    private String returnCode;
    /**
     * Set by onActivityResult, which Android runs before onResume when the scanner returns, so the
     * next onResume can skip its own load.
     */
    private boolean from_activity_result=false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The starting intent must carry extras, because getExtras() returns null without them and
		// this line would then throw.
		baslik=this.getIntent().getExtras().getString("title");
		
		m_activity=this;

		
		m_activity.setContentView(R.layout.z_prom);
		// Created once here. onResume and onActivityResult show it, and each onPostExecute
		// dismisses it, except Connection3's success path, which leaves it up for the reload.
		pd = new TransparentProgressDialog(m_activity,getString(R.string.s_bekleyiniz), true);			
		
        //TEXTVIEWS
		tv_baslik= (MyTextView) m_activity.findViewById(R.id.tv_baslik);
		tv_baslik.setText(baslik);
		tv_count= (MyTextView) m_activity.findViewById(R.id.tv_count);
		tv_desc= (TextView) m_activity.findViewById(R.id.tv_desc);
		tv_title= (TextView) m_activity.findViewById(R.id.tv_title);
		tv_title_bottom= (TextView) m_activity.findViewById(R.id.tv_title_bottom);
		tv_bottom_remaining= (TextView) m_activity.findViewById(R.id.tv_bottom_remaining);
		tv_remaining= (TextView) m_activity.findViewById(R.id.tv_remaining);

		top_left = (LinearLayout) m_activity.findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				m_activity.finish();
				
			}
		});
		
		lay_gift= (RelativeLayout) m_activity.findViewById(R.id.lay_gift);
		lay_gift.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				Intent i = new Intent(m_activity, PromotionMyProms.class);
				startActivity(i);
				
			}
		});
		
		lay_scan= (RelativeLayout) m_activity.findViewById(R.id.lay_scan);
		lay_scan.setOnClickListener(new View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				// The scanner is expected to return RESULT_OK with the scanned text in the
				// "result" extra, which onActivityResult reads.
				Intent i = new Intent(m_activity, DecoderActivity.class);
				startActivityForResult(i, CHECK_REQUEST_CODE);
				
			}
		});
		
		crpv = (CircleProgressbar) m_activity.findViewById(R.id.crpv);
		
		 // Shimmer settings are 0.7 base alpha, a 4000 ms sweep played back and forth, and a 1000
		 // ms pause between repeats.
		 ShimmerFrameLayout container =
		            (ShimmerFrameLayout) m_activity.findViewById(R.id.shimmerlayout);
		    container.setBaseAlpha(0.7f);
		    container.setDropoff(0.1f);
		    container.setIntensity(0.1f);
		    container.setRepeatDelay(1000);
		    container.setRepeatMode(ValueAnimator.REVERSE);
		    container.setDuration(4000);
		    container.startShimmerAnimation();
		    
		    tv_status_baslik = (TextView) m_activity.findViewById(R.id.tv_status_baslik);
			tv_status_message = (TextView) m_activity.findViewById(R.id.tv_status_message);			
			
			lay_status = (LinearLayout) m_activity.findViewById(R.id.lay_status);
			// A tap hides the banner early; the delayed hide posted by net_error then finds
			// show_status false and does nothing.
			lay_status.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					hideSetting();					
				}
			});
			
			img_status = (ImageView) m_activity.findViewById(R.id.img_status);	
	
	}
	
	@Override 
	  protected void onResume() {
	    super.onResume();
	    
	    // Each resume starts with the banner hidden at once, with no animation, and show_status
	    // cleared to match.
	    if(lay_status!=null){
	    	show_status=false;
	    	lay_status.setVisibility(View.GONE);
	    }
	    
	    // After a successful scan the flag skips this load once and is then cleared. A cancelled
	    // scan never sets it, so the promotion reloads as usual.
	    if(!from_activity_result) {
	    	pd.show();
		    new Connection().execute("");
	    }else{
	    	from_activity_result=false;
	    }
	    
	}
	
	/**
	 * Runs on the UI thread only when Connection returns "true", which guarantees non-null part2
	 * and part5. part2 must parse as a float, or parseFloat throws; for example, "3" animates the
	 * circle to 3.0 over 1500 ms.
	 */
	public void fillComponents(){
	
		tv_title.setText(part3);
		tv_desc.setText(part4);
		tv_count.setText(part7);
		tv_title_bottom.setText(part9);
		tv_bottom_remaining.setText(part8);
		tv_remaining.setText(part10);
		
		crpv.setVisibility(View.VISIBLE);
		crpv.setProgressWithAnimation(Float.parseFloat(part2),1500);
		
		// The match is exact and case-sensitive: only "YES" opens a dialog with part6, and
		// dismissing that dialog closes the whole activity.
		if(part5.contentEquals("YES")){
		
			MyInfoDialog dialog=new MyInfoDialog(m_activity, part6);
			dialog.setCustomDismiss(new DialogInterface.OnDismissListener() {			
				@Override
				public void onDismiss(DialogInterface dialog) {
					m_activity.finish();
					
				}
			});
			dialog.show();
		}
		
	}


	
	/**
	 * Plays grow_from_top and keeps the banner unclickable while it runs. Only at the end does it
	 * clear show_status, hide the banner and re-enable it.
	 */
	protected void hideSetting() {
		
		if(show_status){
	    	
		    Animation anim = AnimationUtils.loadAnimation(m_activity, R.anim.grow_from_top);
		    
		    anim.setAnimationListener(new Animation.AnimationListener() {					
					@Override
					public void onAnimationStart(Animation animation) {

						lay_status.setEnabled(false);
						lay_status.setClickable(false);
						
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						
						show_status=false;
						lay_status.setVisibility(View.GONE);
						lay_status.setEnabled(true);
						lay_status.setClickable(true);
						
					}
				});
		    
		   	lay_status.startAnimation(anim);	    	
		    
		}
		
	}
	
	/**
	 * Makes the banner visible and sets show_status when the animation starts, and keeps taps off
	 * until the animation ends. It does not check show_status, so a second call replays the
	 * animation.
	 */
	protected void showSetting() {
    	
    	
	    Animation anim = AnimationUtils.loadAnimation(m_activity, R.anim.grow_from_bottom);
	    
	    anim.setAnimationListener(new Animation.AnimationListener() {					
				@Override
				public void onAnimationStart(Animation animation) {
					
					lay_status.setVisibility(View.VISIBLE);
					show_status=true;
					lay_status.setClickable(false);
					lay_status.setEnabled(false);
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					
					lay_status.setEnabled(true);
					lay_status.setClickable(true);	
					
				}
			});
	    
	   	lay_status.startAnimation(anim);
	    	    
	}
	
	/**
	 * button_type picks the look: 0 gives the success icon, colour and heading, 1 gives the error
	 * set, and any other value gives the warning set. For example, Connection3 passes 2 for its
	 * "error" outcome.
	 */
	public void net_error(int button_type,String info) {
		
		if(button_type==0){
		  
		  	img_status.setImageResource(R.drawable.s_success);
		  	lay_status.setBackgroundColor(m_activity.getResources().getColor(R.color.a_success11)); 
		  	tv_status_baslik.setText(getString(R.string.s_basarili));
		  	
		}
		else if(button_type==1){
			
		  	img_status.setImageResource(R.drawable.s_error);
		  	lay_status.setBackgroundColor(m_activity.getResources().getColor(R.color.a_error11));
		  	tv_status_baslik.setText(getString(R.string.s_hata));
		  	
		}
		else{
			
		  	img_status.setImageResource(R.drawable.s_warning);
		  	lay_status.setBackgroundColor(m_activity.getResources().getColor(R.color.a_warning11));
		  	tv_status_baslik.setText(getString(R.string.s_uyari));
		  	
		}
	
	  	tv_status_message.setText(info);	  	
	  	showSetting();		  	
	  	
		// Created on first use on the calling thread, which is the UI thread because every caller
		// runs in onPostExecute. Clearing pending callbacks first means each new banner gets a
		// full 3000 ms from its latest show.
		if(handler==null)
			handler = new Handler();
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
            @Override
            public void run() {	
            	hideSetting();
            }
        }, 3000);
			    
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == CHECK_REQUEST_CODE) {
	        if (resultCode == RESULT_OK) {

	        	// Set before returnCode is checked, so even an empty or missing code stops
	        	// onResume from reloading, and then nothing is requested.
	        	from_activity_result=true;
	        	returnCode = data.getStringExtra("result");
	        	
				if(returnCode!=null && !returnCode.contentEquals("")){
					pd.show();
					new Connection3().execute("IMAGE_IDS");
				}
	        } 
	    }
	}
	
	/**
	 * Returns "true", "error", "hata", "bos" or "false". onPostExecute maps "true" to a success
	 * banner plus a reload, "error" to a warning with the server's text, and every other value to
	 * a generic retry error.
	 */
	private class Connection3 extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... params) {

	    	String return_code = "false";
	    	
	        try {
	        	
	        	// Reachability check: a GET with a 15 s connect timeout and a 10 s read timeout.
	        	// The body's lines are joined without their terminators, so "ONLINE\n" still
	        	// compares equal to "ONLINE".
	        	String targetURL = APP.online;	
	        	URL url = new URL(targetURL);
	        	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	        	urlConnection.setReadTimeout(10000);
	        	urlConnection.setConnectTimeout(15000);
	        	urlConnection.setRequestMethod("GET");		            
	        	urlConnection.setDoInput(true);		            
	        	urlConnection.connect();		            
	        	InputStream is = urlConnection.getInputStream();
	        	
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	                
	            String line, baglanti = "";
            	while ((line = reader.readLine()) != null)
            	   baglanti += line;
            	reader.close();
            	urlConnection.disconnect();
            	
	            if(baglanti.contentEquals("ONLINE")){
	            		
	                XMLParser parser = new XMLParser();
	                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();				                
	                // With no logged-in user, the user id sent is "0".
	                nameValuePairs.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user!=null?APP.main_user.id:"0"))); //USER ID
	                nameValuePairs.add(new BasicNameValuePair("param2",APP.base64Encode(returnCode))); //QR CODE-HASH
	                nameValuePairs.add(new BasicNameValuePair("param3",APP.base64Encode(APP.android_id)));
	                nameValuePairs.add(new BasicNameValuePair("param4",APP.base64Encode(APP.android_id))); //MACHINE ID
	                nameValuePairs.add(new BasicNameValuePair("param5",APP.base64Encode(APP.android_id)));	//MACHINE ID
	                nameValuePairs.add(new BasicNameValuePair("param6",APP.base64Encode("A")));				                
	                nameValuePairs.add(new BasicNameValuePair("param7",APP.base64Encode(APP.language_id)));
	                
	                // A null reply or the literal "fail" both lead to "hata".
	                String response = APP.post2(nameValuePairs, APP.path+"/promotions/check_scanned_qrcode.php");

	                if(response!=null && !response.contentEquals("fail")){

	                	// Parsing starts after the first '>', which drops a leading tag such as an
	                	// XML declaration. With no '>', indexOf gives -1, and substring(0) keeps
	                	// the whole reply.
	                	Document doc = parser.getDomElement(response.substring(response.indexOf(">")+1)); 

	        	        // If parsing yields no document, the list stays null and getLength in the
	        	        // loop throws, which the catch turns into "false".
	        	        NodeList nl_prm_list = null;
	        	        if(doc!=null)
	        	        nl_prm_list = doc.getElementsByTagName("row");
		                 
	                    // Cleared before the loop, so a reply with no rows ends as "error". With
	                    // several rows, the last one wins.
	                    qrPart1 = null;
	                    qrPart2 = null;
	                    for(int i=0; i<nl_prm_list.getLength(); i++){
	                        	
	                        Element e = (Element) nl_prm_list.item(i);
	                        
	                        qrPart1 = APP.base64Decode(parser.getValue(e,"part1")); 				                        
	                        qrPart2 = APP.base64Decode(parser.getValue(e,"part2")); //QR CODE - SCANNING RESULT	
	                     	                       	
	                    }
	                    
	                    if(qrPart1!=null && qrPart1.contentEquals("OK")){
	                 	
	                    	return_code = "true";
	                    	
	                    }	    				                   	    				               	
	                    else{
	                    	
	                    	return_code = "error";
	                    	
	                    }		
	               
	                }else{
	                	
                		return_code = "hata";
	                	
	                }
		          	   		            		
        		}else{
        			
        			return_code = "bos";
            
            }
	               
	        	return return_code;
		                  
	       }catch (Exception e) {
	              
	    	   return "false";
	           
	       }                
	    }     
	    
	   @Override
	    protected void onPostExecute(String result) {
		    
		    // On success the progress dialog stays up, because the Connection started here
		    // dismisses it when the reload finishes.
		    if(result.contentEquals("true")){
		    	
				//BASARI
		    	net_error(0, qrPart2);
		    	
				new Connection().execute("");

			}else if(result.contentEquals("error")){
					
				if(pd!=null)
				pd.dismiss();
				
				net_error(2, qrPart2);						
				
			}
			else{
				
				if(pd!=null)
				pd.dismiss();
				
				//HATA
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
				
			}			
		}
		
	}
	
	/**
	 * Returns only "true" or "false". onPostExecute either fills the views or shows the error
	 * banner, and in both cases dismisses the dialog first.
	 */
	private class Connection extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... params) {
	        
	    	String return_code = "false";
	    	
	        try {
	        	
	        	// Same reachability check as Connection3: the reply must read exactly "ONLINE" or
	        	// the result stays "false".
	        	String targetURL = APP.online;	
	        	URL url = new URL(targetURL);
	        	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	        	urlConnection.setReadTimeout(10000);
	        	urlConnection.setConnectTimeout(15000);
	        	urlConnection.setRequestMethod("GET");		            
	        	urlConnection.setDoInput(true);		            
	        	urlConnection.connect();		            
	        	InputStream is = urlConnection.getInputStream();
	        	
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	                
	            String line, baglanti = "";
            	while ((line = reader.readLine()) != null)
            	   baglanti += line;
            	reader.close();
            	urlConnection.disconnect();
            	
	            if(baglanti.contentEquals("ONLINE")){
	            		
	                XMLParser parser = new XMLParser();
	                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();				                
	                // Unlike Connection3, this reads APP.main_user.id directly. A null main_user
	                // throws here, and the catch returns "false".
	                nameValuePairs.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user.id))); //USER ID
	                nameValuePairs.add(new BasicNameValuePair("param2",APP.base64Encode(APP.android_id)));
	                nameValuePairs.add(new BasicNameValuePair("param3",APP.base64Encode(APP.android_id))); //MACHINE ID
	                nameValuePairs.add(new BasicNameValuePair("param4",APP.base64Encode(APP.language_id)));
	                nameValuePairs.add(new BasicNameValuePair("param5",APP.base64Encode("A")));				                
	                
	                String response = APP.post2(nameValuePairs, APP.path+"/promotions/get_stickers_count.php");

	                if(response!=null && !response.contentEquals("fail")){

	                	// Same parsing as Connection3: the text after the first '>' is parsed, and
	                	// a null document makes the loop throw into the catch.
	                	Document doc = parser.getDomElement(response.substring(response.indexOf(">")+1)); 

	        	        NodeList nl_prm_list = null;
	        	        
	        	        if(doc!=null)
	        	        nl_prm_list = doc.getElementsByTagName("row");
		                 
	                    // Each row overwrites all ten fields, so only the last row's values
	                    // survive.
	                    for(int i=0; i<nl_prm_list.getLength(); i++){
	                        	
	                        Element e = (Element) nl_prm_list.item(i);
	                        
	                        part1 = APP.base64Decode(parser.getValue(e,"part1")); 				                        
	                        part2 = APP.base64Decode(parser.getValue(e,"part2"));
	                        part3 = APP.base64Decode(parser.getValue(e,"part3"));
	                        part4 = APP.base64Decode(parser.getValue(e,"part4"));
	                        part5 = APP.base64Decode(parser.getValue(e,"part5"));
	                        part6 = APP.base64Decode(parser.getValue(e,"part6"));
	                        part7 = APP.base64Decode(parser.getValue(e,"part7"));
	                        part8 = APP.base64Decode(parser.getValue(e,"part8"));
	                        part9 = APP.base64Decode(parser.getValue(e,"part9"));
	                        part10 = APP.base64Decode(parser.getValue(e,"part10"));
	                     	                       	
	                    }
	                    
	                    // Set when there were rows, or when no rows came but an earlier load
	                    // already filled part1..part10, which then keep their earlier values.
	                    if(part2!=null && part5!=null)
	                    return_code = "true";	    				                   	    				               	
	               
	                }
	          
        		}
	               
	        	return return_code;
		                  
	       }catch (Exception e) {
	              
	    	   // return_code is set to "true" only by the last statement before the normal return,
	    	   // so this path always returns "false".
	    	   return return_code;
	           
	       }                
	    }     
	    
	   @Override
	    protected void onPostExecute(String result) {
		   
		    if(pd!=null)
		    pd.dismiss();
		    
		    if(result.contentEquals("true")){
				
				fillComponents();

			}
			else{
				
				// On failure the views keep whatever the previous successful load put in them, and
				// only the error banner changes.
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
				
			}			
		}
		
	}

}
