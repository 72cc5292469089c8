/*
 * Lets the user held in APP.main_user change their password. A tap on tv_login, or Enter in the
 * new-password field, checks both inputs locally, shows the progress dialog and starts a
 * Connection task. Connection first probes APP.online for the exact reply ONLINE, then posts the
 * base64-encoded user id and old and new passwords to the change_password script and parses its
 * XML reply. The task's result string goes to net_error, which fills the status banner and slides
 * it in with showSetting; hideSetting slides it out again. The show_status flag, shared by these
 * methods and onResume, records whether the banner is on screen.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.USER;

import java.io.BufferedReader;
import java.io.IOException;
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

public class PasswordChange extends Activity {

	
	private Activity m_activity;
	LinearLayout lay_status,top_left,lay1,lay2,lay3,lay4,lay5,lay6,lay7,lay8,lay9,lay10,lay11;
	MyTextView tv_login,tv_error;
	EditText et_old,et_new;
	private TextView tv_status_baslik;
	private TextView tv_status_message;
	private TransparentProgressDialog pd;
	
	ImageView img_status;
	/**
	 * Filled from the server's XML reply: part1 equal to OK means the change was accepted, and
	 * part2 holds the message shown in the banner.
	 */
	private String respPart1,respPart2;	
	private Animation shake;
	/**
	 * Pixel heights for the eleven layout rows, set once in onCreate from the screen height.
	 */
	private int height1,height2,height3,height4,height5,height6,height7,height8,height9,height10,height11,height;

	String old_pass,new_pass;
	boolean c_old=false,c_new=false,pass_old=false,pass_new=false;
	/**
	 * True from the start of the banner's show animation until the end of its hide animation;
	 * hideSetting does nothing while it is false.
	 */
	boolean show_status=false;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hides any banner left over from before the pause, so that returning to the screen shows
		// the plain form.
		if(lay_status!=null){
			show_status=false;
			lay_status.setVisibility(LinearLayout.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		m_activity=this;
		pd=new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize(point);
		// Uses 97% of the display height, truncated to an int; for example, a height of 2000 px
		// gives 1940.
		float screenHeight=(int)(point.y*0.97F);
		
		// The eleven fractions add up to exactly 1.00, so the rows fill screenHeight. With 1940,
		// the rows get 135, 194, 135, 97, 271, 271, 271, 194, 194, 135 and 38 px.
		height1=(int)(screenHeight*0.07F);
		height2=(int)(screenHeight*0.10F);
		height3=(int)(screenHeight*0.07F);
		height4=(int)(screenHeight*0.05F);
		height5=(int)(screenHeight*0.14F);
		height6=(int)(screenHeight*0.14F);
		height7=(int)(screenHeight*0.14F);
		height8=(int)(screenHeight*0.10F);
		height9=(int)(screenHeight*0.10F);
		height10=(int)(screenHeight*0.07F);
		height11=(int)(screenHeight*0.02F);
		
		// The layout must be inflated before any findViewById call below; the heights above depend
		// only on the display.
		setContentView(R.layout.z_pass_change);
		
		lay1=(LinearLayout)findViewById(R.id.lay1);
		lay2=(LinearLayout)findViewById(R.id.lay2);
		lay3=(LinearLayout)findViewById(R.id.lay3);
		lay4=(LinearLayout)findViewById(R.id.lay4);
		lay5=(LinearLayout)findViewById(R.id.lay5);
		lay6=(LinearLayout)findViewById(R.id.lay6);
		lay7=(LinearLayout)findViewById(R.id.lay7);
		lay8=(LinearLayout)findViewById(R.id.lay8);
		lay9=(LinearLayout)findViewById(R.id.lay9);
		lay10=(LinearLayout)findViewById(R.id.lay10);
		lay11=(LinearLayout)findViewById(R.id.lay11);
		
		// Each row gets a fixed pixel height and the full parent width, replacing whatever size
		// the layout file gave it.
		LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
			      LinearLayout.LayoutParams.MATCH_PARENT,height1);
		lay1.setLayoutParams(layoutParams1);
		
		LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
			      LinearLayout.LayoutParams.MATCH_PARENT,height2);
		lay2.setLayoutParams(layoutParams2);
		
		LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
			      LinearLayout.LayoutParams.MATCH_PARENT,height3);
		lay3.setLayoutParams(layoutParams3);
		
		LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(
			      LinearLayout.LayoutParams.MATCH_PARENT,height4);
		lay4.setLayoutParams(layoutParams4);
		
		LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(
			      LinearLayout.LayoutParams.MATCH_PARENT,height5);
		lay5.setLayoutParams(layoutParams5);
		
		LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(
			      LinearLayout.LayoutParams.MATCH_PARENT,height6);
		lay6.setLayoutParams(layoutParams6);
		
		LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(
			      LinearLayout.LayoutParams.MATCH_PARENT,height7);
		lay7.setLayoutParams(layoutParams7);
		
		LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(
			      LinearLayout.LayoutParams.MATCH_PARENT,height8);
		lay8.setLayoutParams(layoutParams8);
		
		LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(
			      LinearLayout.LayoutParams.MATCH_PARENT,height9);
		lay9.setLayoutParams(layoutParams9);
		
		LinearLayout.LayoutParams layoutParams10 = new LinearLayout.LayoutParams(
			      LinearLayout.LayoutParams.MATCH_PARENT,height10);
		lay10.setLayoutParams(layoutParams10);
		
		LinearLayout.LayoutParams layoutParams11 = new LinearLayout.LayoutParams(
			      LinearLayout.LayoutParams.MATCH_PARENT,height11);
		lay11.setLayoutParams(layoutParams11);
		
		top_left=(LinearLayout)findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {	
			
			@Override
			public void onClick(View v) {
				// The back area closes the screen without sending anything.
				finish();	
			}
		});
		
		
		tv_login=(MyTextView)findViewById(R.id.tv_login);
		tv_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same check-and-submit steps as the Enter handler on et_new; the two must be kept
				// in step.
				c_old=false;
				c_new=false;
				hideKeyboard(et_old);	
				old_pass=et_old.getText().toString();
				new_pass=et_new.getText().toString();
				// An empty old password is rejected before the new one is checked.
				if(old_pass.length() > 0){
					// Accepts a new password of 6 to 20 characters; "abc12" (5 characters) shows
					// the length hint instead.
					if(new_pass.length()>5 && new_pass.length()<21){
						// The dialog stays up until Connection.onPostExecute dismisses it.
						pd.show();	
						new Connection().execute("");
					}
					else
						error(getResources().getString(R.string.s_sifre_gir_aciklama));
				}
				else
					error(getResources().getString(R.string.s_eski_sifre_gir));	

			}
		});
		
		et_old = (EditText)findViewById(R.id.et_old);
		
		
		et_new = (EditText)findViewById(R.id.et_new); 
		// Lets the keyboard's Enter key submit the form in the same way the tv_login button does.
		et_new.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						c_old=false;
						c_new=false;
						hideKeyboard(et_old);	
						old_pass=et_old.getText().toString();
						new_pass=et_new.getText().toString();
						if(old_pass.length() > 0){
							if(new_pass.length()>5 && new_pass.length()<21){
								pd.show();	
								new Connection().execute("");
							}
							else
								error(getResources().getString(R.string.s_sifre_gir_aciklama));
						}
						else
							error(getResources().getString(R.string.s_eski_sifre_gir));
						// Consuming the Enter key-down stops the field from also handling the key
						// itself.
						return true;
						}
					}
				// Every other key, and every key-up, falls through, so normal typing still reaches
				// the field.
				return false;
			}
		});

		
		
		shake=AnimationUtils.loadAnimation(this, R.anim.shake);
		tv_error=(MyTextView)findViewById(R.id.tv_error);
		
		
		tv_status_baslik=(TextView)findViewById(R.id.tv_status_baslik);
		tv_status_message=(TextView)findViewById(R.id.tv_status_message);
		lay_status = (LinearLayout)findViewById(R.id.lay_status);
		img_status = (ImageView)findViewById(R.id.img_status);
	}
	
	
	/**
	 * Shows a validation message under the form.
	 */
	protected void error(String text) {
		tv_error.setVisibility(LinearLayout.VISIBLE);
		tv_error.setText(text);
		// The shake starts 150 ms after the text becomes visible.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				tv_error.startAnimation(shake);
			}
		}, 150);
	}
	
	private void hideKeyboard(EditText editText) {
	    InputMethodManager imm = (InputMethodManager)getSystemService(
	    Context.INPUT_METHOD_SERVICE);
	    // The token of et_old's window serves for either field, because both share the activity
	    // window.
	    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	protected void hideSetting() {
		// Skipped when the banner is not showing, so a second call from the auto-dismiss timer
		// after a tap does nothing.
		if(show_status){
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The banner ignores taps while it animates, so a tap cannot start another
					// hide mid-animation.
					lay_status.setEnabled(false);
					lay_status.setClickable(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Visibility and the flag change only once the slide-out has finished.
					show_status=false;
					lay_status.setVisibility(LinearLayout.GONE);
					lay_status.setEnabled(true);
					lay_status.setClickable(true);
				}
			});
			lay_status.startAnimation(anim);
		}
	}
	
	protected void showSetting() {
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					lay_status.setVisibility(LinearLayout.VISIBLE);
					// The flag is set at the start, not the end, so hideSetting works even if it
					// is called during the slide-in.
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
	 * Status 0 shows success, 1 shows error and any other value shows a warning. Only after a
	 * success do a tap or the timeout close the activity; otherwise they just hide the banner.
	 */
	public void  net_error(final int status,String message) {
		if(status==0){
			img_status.setImageResource(R.drawable.s_success);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		}else if(status==1){
			img_status.setImageResource(R.drawable.s_error);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
			tv_status_baslik.setText(getString(R.string.s_hata));
		}else{
			img_status.setImageResource(R.drawable.s_warning);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
			tv_status_baslik.setText(getString(R.string.s_uyari));
		}
		lay_status.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(status!=0)
					hideSetting();
				else
					finish();				
			}
		});
		tv_status_message.setText(message);
		showSetting();
		// Dismisses the banner by itself after 3 seconds, following the same rule as a tap.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(status!=0)
					hideSetting();
				else
					finish();
			}
		}, 3000);
	}
	

	/**
	 * Runs the network exchange off the main thread. Its result is one of three strings: true,
	 * error or false.
	 */
	private class Connection extends AsyncTask<String, Void, String>
	{
		
        @Override
        protected String doInBackground(String... params) {
        	// Stays false when the probe reply is not ONLINE, when the post fails, or when an
        	// exception is thrown.
        	String response="false";
        	HttpURLConnection connection = null;
        	BufferedReader in = null;
        	
        	try {
        		String ip=APP.online;
        		connection = (HttpURLConnection) new URL(
        				ip).openConnection();
        		// See if we're online.
        		connection.setReadTimeout(10000);
        		// Waits up to 15 s to connect and 10 s between reads.
        		connection.setConnectTimeout(15000);
        		connection.setRequestMethod("GET");
        		connection.setDoInput(true);
        		
        		// Issue the query.
        		connection.connect();

        		InputStream inputStream = connection.getInputStream();

        		in = new BufferedReader(new InputStreamReader(
        				inputStream, "UTF-8"));

        		String inputLine = "";
        		String res = "";
        		// Lines are joined with no separator, so a reply of ONLINE followed by a newline
        		// still matches below.
        		while ((inputLine = in.readLine()) != null) {
        			res += inputLine;
        		}

        		// The reply must match exactly, including case; anything else skips the password
        		// post.
        		if (res.contentEquals("ONLINE")) {
        			String xml = "";
        			XMLParser parser = new XMLParser();
        			Document doc = null;
        			NodeList nl=null;
                    
        			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();

        			// Every value is base64-encoded before sending; old_pass and new_pass were
        			// captured on the main thread before execute.
        			nameValuePair.add(new BasicNameValuePair("param1",APP.base64Encode(APP.main_user.id)));
        			nameValuePair.add(new BasicNameValuePair("param2",APP.base64Encode(old_pass)));
        			nameValuePair.add(new BasicNameValuePair("param3",APP.base64Encode(new_pass)));
        			nameValuePair.add(new BasicNameValuePair("param4",APP.base64Encode("A")));
        			nameValuePair.add(new BasicNameValuePair("param5",APP.base64Encode(APP.language_id)));
        			
        			xml = APP.post2(nameValuePair, APP.path+"/account_panel/change_password.php");
        			// A null reply or the literal string fail counts as a failed request.
        			if (xml!=null){
        				if(!xml.contentEquals("fail")){
        					// Drops everything up to and including the first '>', such as an XML
        					// declaration. With no '>' at all, indexOf returns -1 and the whole
        					// string is parsed.
        					doc = parser.getDomElement(xml.substring(xml.indexOf(">")+1)); // getting DOM element
        					
            				if (doc != null) {			
            					nl = doc.getElementsByTagName("row");
            				}
            				
        					// If there are several row elements, the last one's parts win.
        					for (int i = 0; i < nl.getLength(); i++) {
        						Element e = (Element) nl.item(i);
        						respPart1=APP.base64Decode(parser.getValue(e, "part1"));
        						respPart2=APP.base64Decode(parser.getValue(e, "part2"));
        					}
        	        		// The server's part1 decides between true and error; in both cases
        	        		// part2 becomes the banner text.
        	        		if(respPart1.contentEquals("OK")){
        	        			new USER();
        	        			// The stored user is updated with the new password and saved as
        	        			// JSON under the key USER, so later reads see the new password.
        	        			APP.main_user.setPass(new_pass);
            				    Gson gson = new Gson();
            					String json = gson.toJson(APP.main_user);
            				    APP.e.putString("USER", json);
            				    APP.e.commit();
        	        			response="true";
        					}
        	        		else
        	        			response="error";
						}
        				else{
        					response="false";
        				}
        			}
        			else{
        				response="false";
        			}
        		}
               
        		
        	}
        	catch (Exception e) {
        		// Logs the failure; response keeps its last value, normally false.
        		Log.e("PasswordChange", "Password change request failed", e);
			}
        	finally {
        		// Closing the reader and disconnecting run on every path, including after an
        		// exception.
        		if (in != null) {
        			try {
        				in.close();
        			} catch (IOException ignored) {
        			}
        		}
        		if (connection != null) {
        			connection.disconnect();
        		}
        	}
    		return response;
        }
        @Override
        protected void onPostExecute(String result) {
        	// Runs on the main thread after doInBackground; AsyncTask makes the respPart fields
        	// written in the background visible here.
        	if (pd!=null) {
        		pd.dismiss();
        	}
        	
        	// On success or a server-side refusal the server's own message is shown; any other
        	// result shows the generic retry text.
        	if(result.contentEquals("true")){
        		net_error(0,respPart2);
        	}else if(result.contentEquals("error")){	
        		net_error(2,respPart2);
        	}else{
        		net_error(1,getResources().getString(R.string.s_tekrar_deneyiniz));
        	}
        }

	}
	
}
