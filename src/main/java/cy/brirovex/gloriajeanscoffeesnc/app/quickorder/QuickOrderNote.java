/*
 * Collects a free-text note for a quick order, asks the user to confirm, then runs a background
 * task that checks whether the server reports itself online and posts the order fields and note as
 * base64-encoded parameters. The server's XML reply is parsed into sendPart1 and sendPart2;
 * onPostExecute reads them on the UI thread to open a blurred message screen or show a sliding
 * status banner. The order fields come from the launching intent, and the note is copied into
 * s_message before the task starts. When the message screen returns, the Main activity is brought
 * to the front.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.quickorder;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.ActionEditText;
import tr.brirovex.extras.MyAlertDialog;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class QuickOrderNote extends FragmentActivity{
	
	Activity m_activity;
	LinearLayout top_left;
	
	ActionEditText et_message;
	public MyTextView tv_done; 
	
	/**
	 * Copied from the text box at tap time and read later by the background thread.
	 */
	String s_message = "";
	
	/**
	 * Fields split from the "coming_infos" extra; the task reads indices 0 to 3 and index 4 only
	 * if present.
	 */
	String[] coming_infos;
	
	/**
	 * Request code checked in onActivityResult to know the blurred message screen has closed.
	 */
	final int REQUEST_MESSAGE				= 1;
	// net error
	ImageView img_status;
	LinearLayout lay_status;
	/**
	 * True from the start of the slide-in until the slide-out ends; hideSetting does nothing while
	 * it is false.
	 */
	boolean show_status = false;
	private TextView tv_status_baslik, tv_status_message;
	
	// progress dialog
    private TransparentProgressDialog pd;
	
    // network response
    public String sendPart1;
    /**
     * Both are overwritten by the last "row" element of the reply; part2 holds the text shown to
     * the user.
     */
    public String sendPart2;
    
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;

		// The regex escapes the brackets, so "a[#]b[#]c[#]d" yields four fields; with fewer than
		// four, the task throws, which is caught and returns "false".
		coming_infos	= getIntent().getExtras().getString("coming_infos").split("\\[#\\]");
		
		// Created once, shown when the user confirms, and dismissed in onPostExecute.
		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		
		setContentView(R.layout.z_quick_order_note);
		
		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {finish();}});
		
		et_message = (ActionEditText) findViewById(R.id.et_message);
		
		
		tv_done = (MyTextView) findViewById(R.id.tv_done);
		tv_done.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
			// Read before the dialog opens, so the note sent is what was typed when Done was
			// tapped.
			s_message = et_message.getText().toString();
			
			final MyAlertDialog alert = new MyAlertDialog(m_activity, R.drawable.ic_row_select, getString(R.string.s_hizli_siparis_talebi),  getString(R.string.s_siparis_talebiniz_gonderilecektir), getString(R.string.s_gonder), getString(R.string.s_vazgec), true);

			alert.setNegativeClicl(new View.OnClickListener() {public void onClick(View v) {alert.dismiss();}});

			// The string passed to execute is ignored by doInBackground.
			alert.setPositiveClicl(new View.OnClickListener() {public void onClick(View v) {alert.dismiss();
			pd.show();
			new Connection2().execute("");
			}});

			alert.show();

		}});
		
		
		
		// net error
		tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
		tv_status_message = (TextView) findViewById(R.id.tv_status_message);
		lay_status = (LinearLayout) findViewById(R.id.lay_status);
		// Tapping the banner hides it before the 3-second timer does.
		lay_status.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {hideSetting();}});
		img_status = (ImageView) findViewById(R.id.img_status);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hides the banner without animation when the screen comes back, so a stale message is not
		// left showing.
		if (lay_status != null) {
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
	}

	protected void hideSetting() {
		if (show_status) {
			Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
			slideUp.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {
					// Disabled while sliding out so further taps don't restart the animation.
					lay_status.setEnabled(false);
					lay_status.setClickable(false);
				}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					show_status = false;
					lay_status.setVisibility(View.GONE);
					lay_status.setEnabled(true);
					lay_status.setClickable(true);
				}
			});
			lay_status.startAnimation(slideUp);
		}
	}
	
	protected void showSetting() {
		Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
		slideDown.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// The layout must be visible for the slide-in to be seen; setting the flag here
				// lets a hide requested mid-animation still run.
				lay_status.setVisibility(View.VISIBLE);
				show_status = true;
				lay_status.setClickable(false);
				lay_status.setEnabled(false);
				
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				lay_status.setEnabled(true);
				lay_status.setClickable(true);
			}
		});
		lay_status.startAnimation(slideDown);
	}

	/**
	 * Status 0 shows the success style, 1 the error style, and any other value the warning style;
	 * the banner then hides itself after 3000 ms.
	 */
	public void net_error(int status, String message) {
		if (status == 0) {
			img_status.setImageResource(R.drawable.s_success);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		} else if (status == 1) {
			img_status.setImageResource(R.drawable.s_error);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
			tv_status_baslik.setText(getString(R.string.s_hata));
		} else {
			img_status.setImageResource(R.drawable.s_warning);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
			tv_status_baslik.setText(getString(R.string.s_uyari));
		}
		tv_status_message.setText(message);
		showSetting();
		new Handler().postDelayed(new Runnable() {public void run() {hideSetting();}}, 3000);
	}
	
	 private class Connection2 extends AsyncTask<String, Void, String> {
	     @Override
	     protected String doInBackground(String... params) {
	         try {
	                 // The first GET must return a body equal to exactly "ONLINE"; lines are
	                 // joined without newlines, so "ONLINE\n" still matches, and any other body
	                 // gives "bos".
	                 URL url = new URL(APP.online);
	                 HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	                 BufferedReader r = null;
	                 String str, resp = "";
	                 try {
	                 urlConnection.setReadTimeout(10000);
	                 urlConnection.setConnectTimeout(15000);
	                 urlConnection.setRequestMethod("GET");
	                 urlConnection.setDoInput(true);
	                 urlConnection.connect();
	                 InputStream is = urlConnection.getInputStream();
	                 r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
	                 while ((str = r.readLine()) != null) {resp += str;}
	                 } finally {
	                 	// Runs even when the read fails; the exception then reaches the outer
	                 	// catch and the result is "false".
	                 	if (r != null) {r.close();}
	                 	urlConnection.disconnect();
	                 }
	                 
	                 if (resp.contentEquals("ONLINE")){
		                 XMLParser parser = new XMLParser();
		                 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		                 
		                 // kullanici
		                 nameValuePairs.add(new BasicNameValuePair("param1",  APP.base64Encode((APP.main_user != null ? APP.main_user.id : "0"))));
		                 // data
		                 nameValuePairs.add(new BasicNameValuePair("param2",  APP.base64Encode(coming_infos[0])));
		                 nameValuePairs.add(new BasicNameValuePair("param3",  APP.base64Encode(coming_infos[1])));
		                 nameValuePairs.add(new BasicNameValuePair("param4",  APP.base64Encode(coming_infos[2])));
		                 nameValuePairs.add(new BasicNameValuePair("param5",  APP.base64Encode(coming_infos[3])));
		                 // The fifth field is optional; an empty string is encoded when it is
		                 // missing.
		                 nameValuePairs.add(new BasicNameValuePair("param6",  APP.base64Encode((coming_infos.length > 4 ? coming_infos[4] : ""))));
		                 nameValuePairs.add(new BasicNameValuePair("param7",  APP.base64Encode(s_message)));
		                 // dil
		                 nameValuePairs.add(new BasicNameValuePair("param8",  APP.base64Encode(APP.language_id)));
		                 nameValuePairs.add(new BasicNameValuePair("param9",  APP.base64Encode("A")));

		                 // order
		                 String responseText = APP.post2(nameValuePairs, APP.path + "/cart_controls/send_quick_order_request.php");
			                 
		                 // A null reply or the literal "fail" gives "hata".
		                 if (responseText == null || responseText.contentEquals("fail")){return "hata";}
			                 
		                 // Drops everything up to and including the first '>', so "<?xml
		                 // ...?><rows>..." becomes "<rows>..."; with no '>', indexOf gives -1 and
		                 // the whole string is kept.
		                 Document doc = parser.getDomElement(responseText.substring(responseText.indexOf(">") + 1));
		 
		                 NodeList nl = doc.getElementsByTagName("row");
		                
		                 if (nl != null) {
		                
		                 // Every row overwrites both fields, so only the last row decides the
		                 // result.
		                 for (int i = 0; i < nl.getLength(); i++) {
		                         Element e = (Element) nl.item(i);
		                         sendPart1 = APP.base64Decode(parser.getValue(e, "part1"));
		                         sendPart2 = APP.base64Decode(parser.getValue(e, "part2"));
		                 }
		                
						// "OK" maps to "true" and "FAIL" to "error"; any other value falls through
						// to the final "hata".
						if (sendPart1.contentEquals("OK")){
						// basarili olursa
							return "true";}
						// basarisiz olursa
						else if (sendPart1.contentEquals("FAIL")){
							return "error";}
		                }  
		                // nl == null
		                else{return "hata";}
		                
	                 // gelen cevap ONLINE degilse = connection error
	                 }else{return "bos";}
	                
	        } catch (Exception e) {
	                // Any exception, including timeouts and parse errors, maps to "false", which
	                // onPostExecute handles with the generic retry message.
	                return "false";
	        }
	        // unknown response
			return "hata";
	     }
	
	     @Override
	     protected void onPostExecute(String result) {
			 if (pd != null){pd.dismiss();}
	         // "true" opens the message screen, "error" shows the server's part2 text in the error
	         // banner, and "hata", "bos" and "false" all show the generic retry text.
	         if (result.contentEquals("true")){
		     	try {
		     		BlurBehind.getInstance().execute(m_activity, new OnBlurCompleteListener() {public void onBlurComplete() {
		         	Intent bluredActivity = new Intent(m_activity, BluredMessageMenu2.class);
		 			bluredActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		 			bluredActivity.putExtra("item", sendPart2);
		 			// Started for a result so onActivityResult runs when the message screen
		 			// closes.
		 			startActivityForResult(bluredActivity, REQUEST_MESSAGE);
		     	}});	
	         	} catch (Exception e) {}
				 
	         }
	         else if (result.contentEquals("error")){
	         		// net error
	         		net_error(1, sendPart2);
	         }else{net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));}
	     }
	}
	
	 @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Runs for any result code once the message screen returns.
		 if (requestCode == REQUEST_MESSAGE) {
			 Intent intent = new Intent(m_activity, Main.class);
            // With CLEAR_TOP, if Main is already in the task, every activity above it, including
            // this one, is closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            startActivity(intent);
		}
	 }
	
  
	
}
