/*
 * Loads a single guide entry from the server and either shows its HTML in a WebView or hands a
 * link to another app. onCreate wires the views and starts Connection once; unlike OrderHistory,
 * onResume does not reload. The background step makes the same "ONLINE" check, posts four Base64
 * parameters, and decodes each row's part1 to part4 into fields. onPostExecute puts part1 in the
 * header, then either opens part4 as an external link when part2 is "2" or renders part3 as HTML.
 * A failed load slides in the error banner through net_error.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.profile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class UserGuide extends Activity {

	
	 WebView webView1;
	  
	LinearLayout top_left;
	 MyTextView tv_baslik;
 	private TransparentProgressDialog pd;
	Activity m_activity;
	
	/**
	 * Replaced by the "title" extra in onCreate and later by part1 after a successful load.
	 */
	String baslik="";
	/**
	 * part1 to part4 are filled on the background thread and read in onPostExecute after the load.
	 */
	public String part1;
	public String part2;
    public String part3;
    
    public String part4;
 
	  private TextView tv_status_baslik,tv_status_message;
	  ImageView img_status;
	  LinearLayout lay_status;
	  boolean show_status=false;
	  
      @Override
      protected void onResume() {
       	super.onResume();
       	 
       	 // Only clears a leftover banner; the guide is not fetched again on resume.
       	 if(lay_status!=null){ show_status=false;lay_status.setVisibility(View.GONE);  }
       	  
 		
       
      }
      
       @Override 
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      m_activity=this;
   	Bundle extras = getIntent().getExtras();
    baslik= extras.getString("title");
 	
   	pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
   	 
   	 setContentView(R.layout.z_order_history);
      
   	  top_left = (LinearLayout) findViewById(R.id.top_left);
   	 top_left.setOnClickListener(new OnClickListener() {
 			public void onClick(View v) {
 			 finish();
 			}
 		});
   	 tv_baslik=((MyTextView)findViewById(R.id.tv_baslik));
   	 tv_baslik.setText(baslik);
   	 
  	 webView1=(WebView)findViewById(R.id.webView1);
   	 
   
   	 tv_status_baslik=(TextView)findViewById(R.id.tv_status_baslik);
       tv_status_message=(TextView)findViewById(R.id.tv_status_message);
       
  		lay_status=(LinearLayout)findViewById(R.id.lay_status);
  		lay_status.setOnClickListener(new OnClickListener() {
  			
  			public void onClick(View v) {
  			   hideSetting();
  			}
  		});	
  		img_status=(ImageView)findViewById(R.id.img_status);
   	 
   	// The only place the load starts, so the guide is fetched once per creation of the activity.
   	pd.show();
    	  
   	new Connection().execute("");
   
 
     
   
      
    }
  	
  	

      /**
       * Same banner hide logic as in OrderHistory: clicks stay off while grow_from_top plays, and
       * show_status is cleared only when the animation ends.
       */
      protected void hideSetting() {
  		if (show_status)
  		{
  	    Animation a = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
  	    a.setAnimationListener(new AnimationListener() {
  			
  			 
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
  		lay_status.startAnimation(a);
  		}
  	
  	}



  	
  	/**
  	 * Makes the banner visible and sets show_status as grow_from_bottom starts; clicks come back
  	 * when it ends.
  	 */
  	protected void showSetting() {
  	    Animation a = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
  	    a.setAnimationListener(new AnimationListener() {
  			
  			 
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
  		lay_status.startAnimation(a);
  	}
  	
  	/**
  	 * islem 0 gives the success style, 1 the error style, and anything else the warning style; the
  	 * banner hides itself after 3000 ms.
  	 */
  	public void net_error(int islem,String message)
  	{
  		if(islem==0)
  		{
  			img_status.setImageResource(R.drawable.s_success);
  		   lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
  			tv_status_baslik.setText(getString(R.string.s_basarili));
  		}
  		else if(islem==1)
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
  		Handler handler = new Handler();
  		handler.postDelayed(new Runnable() {
  			public void run() {
  		         hideSetting();
  			}
  		}, 3000);
  	}

  
	
	   private class Connection extends AsyncTask<String, Void, String>{
		 
	 	 
	       @Override
	       protected String doInBackground(String... params) {

	       	HttpURLConnection urlConnection = null;
				// Any path that does not reach the "true" assignment, including a caught
				// exception, returns "false".
				String response="false";
				 	      
				try {
					// the server must answer "ONLINE" before the guide is requested
	 	                URL url = new URL(APP.online);
		 		        urlConnection = (HttpURLConnection) url.openConnection();
		 				urlConnection.setReadTimeout(10000 /* milliseconds */);
		 				urlConnection.setConnectTimeout(15000 /* milliseconds */);
		 				urlConnection.setRequestMethod("GET");
		 			   	urlConnection.setDoInput(true);
		 			    urlConnection.connect();
		 				InputStream in = urlConnection.getInputStream();
			              BufferedReader r = new BufferedReader(new InputStreamReader(in,"UTF-8"));
		
		 					StringBuilder total = new StringBuilder();
		 					String line;
		 					while ((line = r.readLine()) != null) {
		 					    total.append(line);
		 					}
		 					r.close();
		 					
		 			String deger=total.toString();  
		 		    	 if (deger.contentEquals("ONLINE")) {
		 		    		 XMLParser parser=new XMLParser();
			     	   	     Document doc=null;
							 NodeList nl=null;
							 List<NameValuePair> params2 = new ArrayList<NameValuePair>();
							 	
							  
							 if(APP.main_user!=null)
									{
									params2.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user.id)));
									}
								else
								{
									params2.add(new BasicNameValuePair("param1",APP.base64Encode("0")));	
								}
							     

								 // The parameter order differs from the order-history request:
								 // here param2 is a fixed "1", the language moves to param3, and
								 // "A" is sent as param4.
								 params2.add(new BasicNameValuePair("param2",APP.base64Encode("1")));
								 params2.add(new BasicNameValuePair("param3",APP.base64Encode(APP.language_id)));
								 params2.add(new BasicNameValuePair("param4",APP.base64Encode("A")));

							 response = APP.post2(params2, APP.path + "/get_user_guide_data_list.php");
							 if(response!=null)
							 {
							 	if(!response.contentEquals("fail"))
							 	{
							 	   // Strips up to and including the first '>'; if none is found,
							 	   // the whole reply is kept.
							 	   response=response.substring(response.indexOf(">")+1);
								 	 
								  doc = parser.getDomElement(response);
								 
								  if(doc!=null)
								      nl = doc.getElementsByTagName("row");
					              for (int i = 0; i <nl.getLength(); i++) {
					            	  Element e = (Element) nl.item(i);
                                      // Each row overwrites the four fields, so the values from
                                      // the last row are the ones kept.
                                      part1 = APP.base64Decode(parser.getValue(e,"part1"));
					            	  part2 = APP.base64Decode(parser.getValue(e,"part2"));
					            	  part3 = APP.base64Decode(parser.getValue(e,"part3"));
					            	  part4 = APP.base64Decode(parser.getValue(e,"part4"));
					            	  
 
						     	}
					              
					              if(!part1.contentEquals("")){
 
 					              }
					            response="true";
							   }else{
							 	response="false"; 
							   }
							 
							 }else{
							 	response="false"; 
							 }		

		 		    
		 		      }else{
		 		    	 response="false";  
		 		      }
	
		 		    	}
			 				     catch(Exception e )
					{response="false";
					}
					finally {
						if (urlConnection != null)
							urlConnection.disconnect();
					}

				return response;
			}
	 
	 
	 
	 
	     @Override
	     protected void onPostExecute(String result) // on result method
		    {
		 
	    	if(pd!=null)
	    		pd.dismiss();
				if(result.contentEquals("true"))
				{
					// The header text switches from the launch title to the guide's own title.
					tv_baslik.setText(part1);
					
				 	 WebSettings webSettings = webView1.getSettings();
                     // JavaScript is enabled for the loaded HTML, and the background is made fully
                     // transparent so the layout behind the WebView shows through.
                     webSettings.setJavaScriptEnabled(true);
                     webView1.setBackgroundColor(0x00000000);
                     // part2 equal to "2" means the entry is a link: part4 is parsed as a URI for
                     // ACTION_VIEW, and the activity finishes so Back skips this empty screen.
                     if(part2.contentEquals("2")){
 
					     Intent i = new Intent(Intent.ACTION_VIEW);
					     i.setData(Uri.parse(part4));
					     startActivity(i);
			 
					     finish();
  
                     }else{
                    	 // part3 is rendered as UTF-8 HTML with an empty base URL and no history
                    	 // URL.
                    	 webView1.loadDataWithBaseURL("", part3, "text/html", "UTF-8", "");   
                     }
					
				}
				else
				{
					// Shown for any failed load, with the same retry message as the order history
					// screen.
					net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
				}

		    }
	 
	} 
}
