/*
 * Runs a screen that takes an email address and asks a server to start password recovery for it.
 * onCreate sizes eleven rows of the layout as fractions of the screen height. It also wires two
 * submit paths, a tap on tv_login and the Enter key. Each path checks the address and then shows a
 * progress dialog and starts Connection. Connection first checks that an online URL returns
 * "ONLINE", then posts the address and parses the reply. It leaves the reply text in respPart1 and
 * respPart2 for onPostExecute to read. The result is shown either as a dialog or as a status
 * banner built by net_error, which slides in and out through showSetting and hideSetting;
 * show_status records whether the banner is up.
 */
package cy.brirovex.gloriajeanscoffeesnc.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import tr.brirovex.views.MySendMessageDialog;

public class PasswordRecovery2 extends Activity {

	/**
	 * Holds this activity so the listeners and Connection can pass it as a Context, since inside
	 * them `this` refers to another object.
	 */
	private Activity m_activity;

	LinearLayout top_left;
	MyTextView tv_login;

	MyTextView tv_error;

	private Animation shake;

	String logEmail;
	EditText et_user;

	private TransparentProgressDialog pd;

	LinearLayout lay1, lay2, lay3, lay4, lay5, lay6, lay7, lay8, lay9, lay10, lay11,
	lay_status;

	/**
	 * Decoded "part1" of the last parsed row: "OK" counts as success, "FAIL" as a server refusal,
	 * and any other value as a failure.
	 */
	private String respPart1;

	/**
	 * Decoded "part2" of the last parsed row; it is the text shown in the success dialog or the
	 * warning banner.
	 */
	private String respPart2;
	/**
	 * Pixel heights for lay1 to lay11, computed once in onCreate.
	 */
	private int height1;

	private int height2;

	private int height3;

	private int height4;

	private int height5;

	private int height6;

	private int height7;

	private int height8;

	private int height9;

	private int height10;
	private int height11;
	private TextView tv_status_baslik;
	private TextView tv_status_message;
	ImageView img_status;

	private int height;
	boolean checkMail = false;
	boolean checkValid = false;

	/**
	 * True while the status banner is visible; hideSetting does nothing unless it is set.
	 */
	boolean show_status = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Hides any banner left from an earlier result, with no animation, each time the screen
		// comes back; the null check covers the case where lay_status has not been looked up.
		if (lay_status != null) {
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_activity = this;

		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

		Display display = getWindowManager().getDefaultDisplay();
		android.graphics.Point size = new android.graphics.Point();
		display.getSize(size);
		// Takes 97% of the display height, truncated to whole pixels: a 1920 px display gives
		// 1862.
		float screenHeight = (int) (size.y * 0.97F);

		// The fractions add up to 1.00, so the rows fill screenHeight apart from truncation. For
		// 1862: 0.07 gives 130, 0.10 gives 186, 0.05 gives 93, 0.14 gives 260 and 0.02 gives 37,
		// and the eleven rows total 1858.
		height1 = (int) (screenHeight * 0.07F);
		height2 = (int) (screenHeight * 0.10F);
		height3 = height1;
		height4 = (int) (screenHeight * 0.05F);
		height5 = (int) (screenHeight * 0.14F);
		height6 = height5;
		height7 = height5;
		height8 = height2;
		height9 = height2;
		height10 = height1;
		height11 = (int) (screenHeight * 0.02F);

		// Must come before the findViewById calls below, which return views from this layout.
		setContentView(R.layout.z_pass_recovery2);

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

		// Replaces each row's layout params with full width and the fixed height computed above.
		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height1);
		lay1.setLayoutParams(p1);

		LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height2);
		lay2.setLayoutParams(p2);

		LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height3);
		lay3.setLayoutParams(p3);

		LinearLayout.LayoutParams p4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height4);
		lay4.setLayoutParams(p4);

		LinearLayout.LayoutParams p5 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height5);
		lay5.setLayoutParams(p5);

		LinearLayout.LayoutParams p6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height6);
		lay6.setLayoutParams(p6);

		LinearLayout.LayoutParams p7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height7);
		lay7.setLayoutParams(p7);

		LinearLayout.LayoutParams p8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height8);
		lay8.setLayoutParams(p8);

		LinearLayout.LayoutParams p9 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height9);
		lay9.setLayoutParams(p9);

		LinearLayout.LayoutParams p10 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height10);
		lay10.setLayoutParams(p10);

		LinearLayout.LayoutParams p11 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height11);
		lay11.setLayoutParams(p11);

		top_left = (LinearLayout) findViewById(R.id.top_left);
		// Tapping the top-left area closes the screen.
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_login = (MyTextView) findViewById(R.id.tv_login);
		// Submit by tap. An empty field shows the s_eposta_gir error, and an address rejected by
		// APP.isValidEmail shows s_gecerli_mail. Otherwise the progress dialog opens and
		// Connection runs.
		tv_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkMail = false;
				checkValid = false;

				// et_user is assigned further down in onCreate, but a click can only arrive after
				// onCreate returns, so it is set by then.
				hideKeyboard(et_user);

				logEmail = et_user.getText().toString();
				if (logEmail.length() > 0) {
					if (APP.isValidEmail(logEmail)) {
						pd.show();
						new Connection().execute("");
					} else {
						String error = getResources().getString(R.string.s_gecerli_mail);
						error(error);
					}
				} else {
					String error = getResources().getString(R.string.s_eposta_gir);
					error(error);
				}
			}
		});

		et_user = (EditText) findViewById(R.id.et_user);
		// Same checks as the tap path but without hiding the keyboard. Returning true consumes
		// only the Enter key-down, so every other key still reaches the field.
		et_user.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					checkMail = false;
					checkValid = false;

					logEmail = et_user.getText().toString();
					if (logEmail.length() > 0) {
						if (APP.isValidEmail(logEmail)) {
							pd.show();
							new Connection().execute("");
						} else {
							String error = getResources().getString(R.string.s_gecerli_mail);
							error(error);
						}
					} else {
						String error = getResources().getString(R.string.s_eposta_gir);
						error(error);
					}

					return true;
				}
				return false;
			}
		});

		shake = AnimationUtils.loadAnimation(this, R.anim.shake);

		tv_error = (MyTextView) findViewById(R.id.tv_error);

		tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
		tv_status_message = (TextView) findViewById(R.id.tv_status_message);
		lay_status = (LinearLayout) findViewById(R.id.lay_status);
		img_status = (ImageView) findViewById(R.id.img_status);

	}

	/**
	 * Shows the message and starts the shake 150 ms later, after the text is on screen.
	 */
	protected void error(String mgs) {
		tv_error.setVisibility(View.VISIBLE);
		tv_error.setText(mgs);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				tv_error.startAnimation(shake);
			}
		}, 150);
	}

	/**
	 * Closes the soft keyboard using the window token of the given field.
	 */
	private void hideKeyboard(EditText et) {
		InputMethodManager inputManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(et
				.getWindowToken(), 0);
	}

	protected void hideSetting() {
		// if the status view is visible then hide it
		if (show_status) {
			// Animation for hiding the status view
			Animation slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);

			slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Blocks taps while the banner slides out, so a tap cannot start a second
					// hide.
					lay_status.setEnabled(false);
					lay_status.setClickable(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Only at the end of the animation is the banner marked hidden and removed
					// from layout.
					show_status = false;
					lay_status.setVisibility(View.GONE);

					lay_status.setEnabled(true);
					lay_status.setClickable(true);
				}
			});

			lay_status.startAnimation(slideUpAnimation);
		}
	}

	protected void showSetting() {
		// Animation for showing the status view
		Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);

		slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The banner becomes visible when the slide starts, so the animation can be seen;
				// taps stay blocked until it ends.
				lay_status.setVisibility(View.VISIBLE);
				show_status = true;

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

		lay_status.startAnimation(slideDownAnimation);
	}

	/**
	 * type 0 styles the banner as success, type 1 as error, and any other value as warning. A tap
	 * or a 3000 ms timer either hides the banner or, for success, finishes the activity. If both
	 * fire, the later hideSetting returns early because show_status is already false.
	 */
	@SuppressWarnings("deprecation")
	public void net_error(final int type, String message) {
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

		lay_status.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type != 0) {
					hideSetting();
				} else {
					finish();
				}
			}
		});
		tv_status_message.setText(message);
		showSetting();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (type != 0) {
					hideSetting();
				} else {
					finish();
				}
			}
		}, 3000);

	}

	/**
	 * Returns "true" when the server answers OK, "error" when it answers FAIL, and "false" in
	 * every other case.
	 */
	private class Connection extends AsyncTask<String, Void, String> {

		@Override
		@SuppressWarnings("null")
		protected String doInBackground(String... args) {
			// Stays "false" on any exception, on a reply other than "ONLINE", or when the post
			// returns null or "fail".
			String get_response = "false";
			HttpURLConnection conn = null;
			try {
				URL url = new URL(APP.online);
				conn = (HttpURLConnection) url.openConnection();
				// Read timeout of 10 s and connect timeout of 15 s, both in milliseconds.
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();

				BufferedReader reader = new BufferedReader(new InputStreamReader(
						is, "UTF-8"));
				StringBuilder builder = new StringBuilder();

				String line = null;
				// readLine drops line breaks, so a reply of "ONLINE" followed by a newline still
				// compares equal.
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				String response = builder.toString();

				if (response.contentEquals("ONLINE")) {
					XMLParser parser = null;
					parser = new XMLParser();

					NodeList nl = null;
					Element e;

					String xml = "";

					Document doc = null;

					List<NameValuePair> nameValuePairs1 = new ArrayList<NameValuePair>();
					// Every parameter is Base64-encoded: the typed address, the fixed value "A"
					// and the language id.
					nameValuePairs1.add(new BasicNameValuePair("param1", APP.base64Encode(logEmail)));
					nameValuePairs1.add(new BasicNameValuePair("param2", APP.base64Encode("A")));
					nameValuePairs1.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));

					xml = APP.post2(nameValuePairs1, APP.path + "/account_panel/password_recovery.php");

					if (xml == null || xml.contentEquals("fail")) {
						return get_response;
					}
					// Drops everything up to and including the first '>', so a reply that starts
					// with an XML declaration is parsed without it.
					xml = xml.substring(xml.indexOf(">") + 1);
					doc = parser.getDomElement(xml);
					if (doc != null) {
						nl = doc.getElementsByTagName("row");
					}

					// Reset before the loop so that values from an earlier request cannot leak in.
					// With several rows the last one wins; with none, both stay empty and the
					// result is "false".
					respPart1 = "";
					respPart2 = "";
					for (int i = 0; i < nl.getLength(); i++) {
						e = (Element) nl.item(i);

						respPart1 = APP.base64Decode(parser.getValue(e, "part1"));
						respPart2 = APP.base64Decode(parser.getValue(e, "part2"));
					}

					// Only the exact strings "OK" and "FAIL" change the result.
					if (respPart1.contentEquals("OK")) {
						get_response = "true";
					} else if (respPart1.contentEquals("FAIL")) {
						get_response = "error";
					}
				}

			} catch (Exception e1) {
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
			return get_response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null) {
				// The progress dialog is closed before any outcome is shown.
				pd.dismiss();
			}
			if (result.contentEquals("true")) {
				// Success dialog showing the server text. Dismissing it in any way finishes the
				// activity, and the positive button only dismisses it.
				final MySendMessageDialog alert = new MySendMessageDialog(
						m_activity, R.drawable.ic_pass_recovery, "",
						respPart2, getString(R.string.s_tamam), "", true);

				alert.setCustomDismissListener(new android.content.DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						finish();
					}
				});
				alert.setPositiveClicl(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
					}
				});
				alert.setNegativeButtonVisibility(false);
				alert.show();

			} else if (result.contentEquals("error")) {
				// A server refusal shows a warning banner with the server's message; any other
				// failure shows an error banner asking to retry.
				net_error(2, respPart2);
			} else {
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
			}

		}
	}
}
