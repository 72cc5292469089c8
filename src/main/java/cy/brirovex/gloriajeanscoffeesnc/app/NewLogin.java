/*
 * Runs a two-step sign-in screen. The first tap sends the entered phone number to a check
 * endpoint, and the reply either reveals the password row or opens an SMS code dialog. A later
 * tap, or Enter on the password field, posts the credentials to a login endpoint. Both steps are
 * AsyncTasks that first fetch APP.online, continue only if the body is "ONLINE", then post
 * base64-encoded pairs through APP.post2 and read part fields from "row" elements of the XML
 * reply. The field first decides which task a tap starts and which secret the login sends, and
 * failures show in a status banner that hides itself after three seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.CallCenter;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.StartMain;
import cy.brirovex.gloriajeanscoffeesnc.USER;
import cy.brirovex.gloriajeanscoffeesnc.Welcome;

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

import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;
import tr.brirovex.views.MySmsVerificationDialog;

public class NewLogin extends AppCompatActivity {
	/**
	 * Holds this activity for the anonymous listeners and inner tasks, where a bare this would
	 * refer to the inner object.
	 */
	private AppCompatActivity m_activity;
	LinearLayout top_left;
	MyTextView tv_baslik, tv_desc, tv_login, tv_error, tv_forget;
	private View tv_new;
	/**
	 * Copied from the two fields on every attempt, before a task starts, and read later by the
	 * background tasks.
	 */
	String logEmail, LogPass;
	private TransparentProgressDialog pd;
	EditText et_user, et_pass;
	GPSTracker gps;
	/**
	 * Set from the part1 and part2 elements of the login reply; on success respPart2 carries the
	 * user fields, otherwise the text shown in the warning banner.
	 */
	private String respPart1;
	private String respPart2;
	private LinearLayout lay_call_center;

	// true until the account check has run; then the password field is shown
	 boolean first = true;
	/**
	 * Sent as text in param3 and param4 of the login request; with these initial values the server
	 * receives "0.0".
	 */
	double lat = 0.0;
	double lon = 0.0;


	@Override
	protected void onResume() {
		// Refills both fields from APP.main_user when a user is held in memory, and hides the
		// status banner at once, without animation, so it is not left showing on return.
		super.onResume();

		if(et_user!=null && et_pass!=null) {
			if(APP.main_user!=null) {
				et_user.setText(APP.main_user.mobile);
				et_pass.setText(APP.main_user.pass);
			}
		}

		if (lay_status != null) {
			// Clearing the flag keeps a pending hideSetting call from animating a banner that is
			// already gone.
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
	}

	LinearLayout lay1, lay2, lay3, lay4, lay5, lay6, lay7, lay8, lay9, lay10, lay11, lay_status;
	/**
	 * Pixel heights for the fixed rows, each a fraction of 95% of the display height.
	 */
	private int height, height1, height3, height4, height5, height6, height7, height8, height9, height2, height10, height11;
	private TextView tv_status_baslik, tv_status_message;
	ImageView img_status;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The default result is RESULT_CANCELED with an empty "result" extra; a caller only
		// receives RESULT_OK after a successful login with call_type "1".
		returnIntent = new Intent();
		returnIntent.putExtra("result","");
		setResult(RESULT_CANCELED, returnIntent);

		m_activity = this;
		pd = new TransparentProgressDialog(m_activity, m_activity.getString(R.string.s_bekleyiniz), true);

		// Without the extra, call_type stays "0" and a successful login opens Main instead of
		// returning a result.
		if(getIntent().hasExtra("call_type")) call_type = getIntent().getStringExtra("call_type");

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Example: on a display 2000 px tall, height is 1900, so height1 is 133 and height8 is
		// 190.
		height = (int) (size.y * 0.95f);
		height1 = (int) (0.07F * height);
		height3 = (int) (0.08F * height);
		height4 = (int) (0.03F * height);
		height5 = (int) (0.12F * height);
		height6 = (int) (0.12F * height);
		height7 = (int) (0.12F * height);
		height8 = (int) (0.10F * height);
		height9 = (int) (0.10F * height);
		height10 = (int) (0.07F * height);
		height2 = (int) (0.10F * height);
		height11 = (int) (0.07F * height);

		// The layout must be set before any findViewById call below, or every lookup returns null.
		setContentView(R.layout.z_new_login);

		lay1 = (LinearLayout) findViewById(R.id.lay1);
		lay2 = (LinearLayout) findViewById(R.id.lay2);
		lay3 = (LinearLayout) findViewById(R.id.lay3);
		lay4 = (LinearLayout) findViewById(R.id.lay4);
		lay5 = (LinearLayout) findViewById(R.id.lay5);
		lay6 = (LinearLayout) findViewById(R.id.lay6);
		lay7 = (LinearLayout) findViewById(R.id.lay7);
		lay8 = (LinearLayout) findViewById(R.id.lay8);
		lay9 = (LinearLayout) findViewById(R.id.lay9);
		lay10 = (LinearLayout) findViewById(R.id.lay10);
		lay11 = (LinearLayout) findViewById(R.id.lay11);

		// Each row gets a fixed height computed above, so the rows scale with the screen instead
		// of following the heights in the layout file.
		LinearLayout.LayoutParams params_top1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height1);
		lay1.setLayoutParams(params_top1);

		LinearLayout.LayoutParams params_top2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height2);
		lay2.setLayoutParams(params_top2);

		LinearLayout.LayoutParams params_top3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height3);
		lay3.setLayoutParams(params_top3);

		LinearLayout.LayoutParams params_top4 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height4);
		lay4.setLayoutParams(params_top4);

		LinearLayout.LayoutParams params_top5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height5);
		lay5.setLayoutParams(params_top5);

		LinearLayout.LayoutParams params_top6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height6);
		lay6.setLayoutParams(params_top6);

		LinearLayout.LayoutParams params_top7 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height7);
		lay7.setLayoutParams(params_top7);

		LinearLayout.LayoutParams params_top8 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height8);
		lay8.setLayoutParams(params_top8);

		LinearLayout.LayoutParams params_top9 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height9);
		lay9.setLayoutParams(params_top9);

		LinearLayout.LayoutParams params_top10 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height10);
		lay10.setLayoutParams(params_top10);

		LinearLayout.LayoutParams params_top11 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height11);
		lay11.setLayoutParams(params_top11);

		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_login = (MyTextView) findViewById(R.id.tv_login);
		tv_login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				checkMail = false;
				checkPass = false;
				checkValid = false;

				// The keyboard is hidden before reading the fields, so it does not cover the
				// progress dialog or the status banner.
				hideKeyboard(et_user);
				logEmail = et_user.getText().toString();
				LogPass = et_pass.getText().toString();
				// An empty phone number shows an error and starts nothing. While first is true, a
				// tap runs the account check. After that a tap runs the login, and only if a
				// password was entered.
				if (logEmail.length() > 0) {
					if(first) {
						pd.show();
						new Connection2().execute("");
					}
					else {
						if (LogPass.length() > 0) {
							pd.show();
							new Connection().execute("");
						}
						else {
							error(getResources().getString(R.string.s_sifre_gir));
						}
					}
				}
				else {
					error(getResources().getString(R.string.s_telefon_gir));
				}
			}
		});

		et_user = (EditText) findViewById(R.id.et_user);
		et_pass = (EditText) findViewById(R.id.et_pass);
		et_pass.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Unlike the login button, Enter always starts the login task and never the
				// account check. Returning true consumes the Enter key, and any other key falls
				// through to default handling.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					checkMail = false;
					checkPass = false;
					checkValid = false;

					logEmail = et_user.getText().toString();
					LogPass = et_pass.getText().toString();
					if (logEmail.length() > 0) {
						if (LogPass.length() > 0) {
							pd.show();
							new Connection().execute("");
						} else {
							error(getResources().getString(R.string.s_sifre_gir));
						}
					} else {
						// An empty phone number here shows a different message than the login
						// button does.
						error(getResources().getString(R.string.s_gecerli_mail));
					}
					return true;
				}

				return false;
			}
		});


		 lay_call_center=(LinearLayout)findViewById(R.id.lay_call_center);
		lay_call_center.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(m_activity,CallCenter.class));
			}
		});

		tv_desc = (MyTextView) findViewById(R.id.tv_desc);

		tv_forget = (MyTextView) findViewById(R.id.tv_forget);
		tv_forget.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(m_activity, PasswordRecovery2.class));
			}
		});

		// The current screen is finished after opening Welcome, so Back does not return here.
		tv_new = (MyTextView) findViewById(R.id.tv_new);
		tv_new.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(m_activity, Welcome.class));
				finish();
			}
		});

		shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		tv_error = (MyTextView) findViewById(R.id.tv_error);
		tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
		tv_status_message = (TextView) findViewById(R.id.tv_status_message);
		lay_status = (LinearLayout) findViewById(R.id.lay_status);
		lay_status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSetting();
			}
		});
		img_status = (ImageView) findViewById(R.id.img_status);

		// Runs last, because lay9 is only looked up earlier in this method.
		if (call_type.contentEquals("1")) {
			lay9.setVisibility(View.INVISIBLE);
		}
	}

	String call_type = "0";

	private Animation shake;

	/**
	 * Shows the text in the error line and starts the shake animation 150 ms later.
	 */
	protected void error(String text) {
		tv_error.setVisibility(View.VISIBLE);
		tv_error.setText(text);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				tv_error.startAnimation(shake);
			}
		}, 150);
	}

	/**
	 * Replaces the description text with the server's message, then shakes it and moves focus to
	 * the password field once the delay has passed.
	 */
	protected void error_desc(String text) {
		tv_desc.setText(text);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				tv_desc.startAnimation(shake);
				et_pass.requestFocus();
			}
		}, 150);
	}

	boolean checkMail = false, checkValid = false, checkPass = false;
	private String city = "";
	private String sub_city = "";

	/**
	 * Login request. doInBackground returns "true" when the server accepts the user, "error" when
	 * it answers with anything other than "OK", and "false" for offline, failed or unreadable
	 * replies or any exception.
	 */
	private class Connection extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Loads the stored "regId" value, or an empty string, into APP.device_id before it is
			// sent as param7.
			APP.device_id = APP.myPrefs.getString("regId", "");
			HttpURLConnection urlc = null;
			try {
				URL url = new URL(APP.online);
				urlc = (HttpURLConnection) url.openConnection();
				urlc.setReadTimeout(10000);
				urlc.setConnectTimeout(15000);
				urlc.setRequestMethod("GET");
				urlc.setDoInput(true);
				urlc.connect();
				InputStream is = urlc.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line, sonuc = "";
				while ((line = rd.readLine()) != null) {
					sonuc += line;
				}

				// Lines are joined without separators, so a body of "ONLINE" followed by a newline
				// still matches exactly.
				if (sonuc.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					Document doc = null;

					String model = "";
					String release = "";
					try {
						model = Build.MANUFACTURER + " " + Build.MODEL;
						release = Build.VERSION.RELEASE;
					} catch (Exception e) {
						e.printStackTrace();
					}

					List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
					nameValuePairs2.add(new BasicNameValuePair("param1", APP.base64Encode(logEmail)));
					// param2 carries the SMS code while first is true and the typed password
					// otherwise; param16 sends "1" or "0" to tell the server which one it got.
					nameValuePairs2.add(new BasicNameValuePair("param2", APP.base64Encode(first ? sms_code : LogPass)));
					nameValuePairs2.add(new BasicNameValuePair("param3", APP.base64Encode(lat + "")));
					nameValuePairs2.add(new BasicNameValuePair("param4", APP.base64Encode(lon + "")));
					nameValuePairs2.add(new BasicNameValuePair("param5", APP.base64Encode(city)));
					nameValuePairs2.add(new BasicNameValuePair("param6", APP.base64Encode(sub_city)));
					nameValuePairs2.add(new BasicNameValuePair("param7", APP.base64Encode(APP.device_id)));
					nameValuePairs2.add(new BasicNameValuePair("param8", APP.base64Encode("A")));
					nameValuePairs2.add(new BasicNameValuePair("param9", APP.base64Encode(APP.android_id)));
					nameValuePairs2.add(new BasicNameValuePair("param10", APP.base64Encode(model)));
					nameValuePairs2.add(new BasicNameValuePair("param12", APP.base64Encode(release)));
					nameValuePairs2.add(new BasicNameValuePair("param13", APP.base64Encode(APP.android_id)));
					nameValuePairs2.add(new BasicNameValuePair("param14", APP.base64Encode(StartMain.version != null ? StartMain.version : "")));
					nameValuePairs2.add(new BasicNameValuePair("param15", APP.base64Encode(APP.language_id)));
					nameValuePairs2.add(new BasicNameValuePair("param16", APP.base64Encode(first ? "1" : "0")));
					String response2 = APP.post2(nameValuePairs2, APP.path + "/account_panel/login_in.php");
					if (response2 != null && !response2.contentEquals("fail")) {
						// Drops everything up to and including the first '>', for example an XML
						// declaration before the root element; if there is no '>', indexOf gives
						// -1 and the whole string is kept.
						response2 = response2.substring(response2.indexOf(">") + 1);
						doc = parser.getDomElement(response2);
						NodeList nl_version = null;
						if (doc != null) nl_version = doc.getElementsByTagName("row");
						// If the reply has several rows, the values from the last row win.
						for (int i = 0; i < nl_version.getLength(); i++) {
							Element e = (Element) nl_version.item(i);
							respPart1 = APP.base64Decode(parser.getValue(e, "part1"));
							respPart2 = APP.base64Decode(parser.getValue(e, "part2"));
						}
						if(respPart1.contentEquals("OK")) {
							// user fields come separated by "[#]"
							String[] parts = respPart2.split("\\[#\\]");
							// Missing fields become empty strings and fields after the eighth are
							// ignored; for example "a[#]b" fills the first two fields and leaves
							// six empty. The last argument is the same secret that was sent as
							// param2.
							USER currentUser = new USER(
									parts.length > 0 ? parts[0] : "",
									parts.length > 1 ? parts[1] : "",
									parts.length > 2 ? parts[2] : "",
									parts.length > 3 ? parts[3] : "",
									parts.length > 4 ? parts[4] : "",
									parts.length > 5 ? parts[5] : "",
									parts.length > 6 ? parts[6] : "",
									parts.length > 7 ? parts[7] : "",
									first ? sms_code : LogPass);

							APP.main_user = currentUser;
							Gson gson = new Gson();
							String json = gson.toJson(APP.main_user);
							// The user is saved as JSON under "USER", and commit writes it
							// synchronously before the task returns.
							APP.e.putString("USER", json);
							APP.e.putString("welcome","no");
							APP.e.commit();

							return "true";
						}
						else {
							// A rejected login also clears the stored user, so an earlier session
							// is not restored from preferences.
							APP.main_user = null;
							APP.e.putString("USER", null);
							APP.e.commit();
							return "error";
						}
					}
				}
				// Reached when the status body is not "ONLINE" or when post2 returns null or
				// "fail".
				return "false";
			} catch (Exception e) {
				return "false";
			} finally {
				// The status connection is closed whether the request succeeded, failed or threw.
				if (urlc != null) urlc.disconnect();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, so it can dismiss the dialog and change views directly.
			if (pd != null) pd.dismiss();
			if (result.contentEquals("true")) {
				if(call_type.contentEquals("1")) {
					returnIntent = new Intent();
					returnIntent.putExtra("result","OK");
					setResult(RESULT_OK, returnIntent);
					finish();
				}
				else {
					startActivity(new Intent(m_activity, Main.class));
				}
				finish();
			} else if (result.contentEquals("error")) {
				// A server rejection shows a warning banner with the server's own message; every
				// other failure shows an error banner with a generic retry text.
				net_error(2, respPart2);
			} else {
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}

	}
	/**
	 * Filled from the account check: part1 is the status, part2 a message for the user, and part3
	 * the SMS code to expect, empty when a password is required instead.
	 */
	private String checkPart1;
	private String checkPart2;
	private String checkPart3;
	String sms_code = "";
	/**
	 * Account check for the entered phone number. It returns "true" for "OK", "error" for any
	 * other status, and "false" for offline, failed or unreadable replies or exceptions.
	 */
	private class Connection2 extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection urlc = null;
			try {
				URL url = new URL(APP.online);
				urlc = (HttpURLConnection) url.openConnection();
				urlc.setReadTimeout(10000);
				urlc.setConnectTimeout(15000);
				urlc.setRequestMethod("GET");
				urlc.setDoInput(true);
				urlc.connect();
				InputStream is = urlc.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line, sonuc = "";
				while ((line = rd.readLine()) != null) {
					sonuc += line;
				}

				if (sonuc.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					Document doc = null;

					List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>();
					nameValuePairs2.add(new BasicNameValuePair("param1", APP.base64Encode(logEmail)));
					nameValuePairs2.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));
					nameValuePairs2.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
					String response2 = APP.post2(nameValuePairs2, APP.path + "/account_panel/login_check.php");
					if (response2 != null && !response2.contentEquals("fail")) {
						response2 = response2.substring(response2.indexOf(">") + 1);
						doc = parser.getDomElement(response2);
						NodeList nl_version = null;
						if (doc != null) nl_version = doc.getElementsByTagName("row");
						for (int i = 0; i < nl_version.getLength(); i++) {
							Element e = (Element) nl_version.item(i);
							checkPart1 = APP.base64Decode(parser.getValue(e, "part1"));
							checkPart2 = APP.base64Decode(parser.getValue(e, "part2"));
							checkPart3 = APP.base64Decode(parser.getValue(e, "part3"));
						}

						// "FAIL" and any other unexpected status both map to "error", so the user
						// sees the server's part2 message in either case.
						if(checkPart1.contentEquals("OK")) {
							return "true";
						}
						else if(checkPart1.contentEquals("FAIL")) {
							return "error";
						}
						else {
							return "error";
						}
					}
				}
				return "false";
			} catch (Exception e) {
				return "false";
			} finally {
				if (urlc != null) urlc.disconnect();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null) pd.dismiss();
			if (result.contentEquals("true")) {
				// no sms code sent: ask for the password instead
				if(checkPart3.contentEquals("")) {
					// After this, the next tap runs the login with the typed password, because
					// first is now false.
					first = false;
					lay6.setVisibility(View.VISIBLE);
					lay10.setVisibility(View.VISIBLE);

					error_desc(checkPart2);
					tv_login.setText(getString(R.string.s_giris));
				}
				else {
					// Asks for the SMS code. When the dialog closes, an empty return_code starts
					// nothing. A code equal to checkPart3 starts the login with the code as the
					// secret, since first is still true. Any other code shows a warning.
					MySmsVerificationDialog alert = new MySmsVerificationDialog(m_activity, "90000");
					alert.setDesc(checkPart2);
					alert.setCustomDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							sms_code = alert.return_code;
							if (!sms_code.contentEquals("")) {
								if (sms_code.contentEquals(checkPart3)) {
									pd.show();
									new Connection().execute();
								} else {
									APP.show_status(NewLogin.this, 2, NewLogin.this.getString(R.string.s_entered_verification_code_is_wrong));
								}
							}
						}
					});
					alert.show();
				}
			} else if (result.contentEquals("error")) {
				net_error(2, checkPart2);
			} else {
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}

	}

	/**
	 * Hides the soft keyboard that belongs to the window of the given field.
	 */
	private void hideKeyboard(EditText u) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(u.getWindowToken(), 0);
	}

	/**
	 * Result handed back to the caller; it is set as cancelled in onCreate and replaced only by a
	 * successful login when call_type is "1".
	 */
	Intent returnIntent;

	/**
	 * True from the start of the show animation until the hide animation ends; hideSetting does
	 * nothing while it is false.
	 */
	boolean show_status = false;

	/**
	 * Touches on the banner are blocked while it animates away, so it cannot be hidden twice, and
	 * they are turned back on once it is gone.
	 */
	protected void hideSetting() {
		if (show_status) {
			Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);

			myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation arg0) {
					lay_status.setEnabled(false);
					lay_status.setClickable(false);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					show_status = false;
					lay_status.setVisibility(View.GONE);
					lay_status.setEnabled(true);
					lay_status.setClickable(true);
				}
			});
			lay_status.startAnimation(myFadeInAnimation);
		}
	}

	/**
	 * The banner becomes visible as the animation starts and accepts taps only after it has
	 * finished sliding in.
	 */
	protected void showSetting() {
		Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);

		myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
				lay_status.setVisibility(View.VISIBLE);
				show_status = true;
				lay_status.setClickable(false);
				lay_status.setEnabled(false);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				lay_status.setEnabled(true);
				lay_status.setClickable(true);
			}
		});
		lay_status.startAnimation(myFadeInAnimation);
	}

	/**
	 * Type 0 shows a success banner, 1 an error banner, and any other value a warning. The delayed
	 * hide after 3000 ms does nothing if a tap has already closed the banner, since show_status is
	 * then false.
	 */
	public void net_error(int type, String message) {
		if (type == 0) {
			img_status.setImageResource(R.drawable.s_success);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		} else if (type == 1) {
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
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideSetting();
			}
		}, 3000);
	}
}
