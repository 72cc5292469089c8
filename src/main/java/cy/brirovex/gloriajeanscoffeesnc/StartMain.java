/*
 * Runs the app's startup checks and chooses the first screen. After a location and storage
 * permission request, MainStart reads device ids and the app version from the package manager and
 * runs Connection. Connection checks that the server reports itself online, then asks it for a
 * maintenance message and the required version, and routes to Repair, UpdateApp, Welcome, the
 * login flow, or a retry dialog. When a user with a stored mobile and password exists, Connection2
 * logs them in again and leads to Main on success or to the login flow otherwise. The progress
 * dialog, the response fields and the static pInfo and version are shared between these steps.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.thebrownarrow.permissionhelper.ActivityManagePermission;
import com.thebrownarrow.permissionhelper.PermissionResult;

import cy.brirovex.gloriajeanscoffeesnc.app.Main;
import cy.brirovex.gloriajeanscoffeesnc.app.NewLogin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.drakeet.materialdialog.MaterialDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class StartMain extends ActivityManagePermission
{
	/**
	 * Static so that UpdateApp can still read the package name from it after this activity has
	 * finished.
	 */
	public static PackageInfo pInfo = null;
	/**
	 * Holds the installed versionName, which Connection compares with the server's part2.
	 */
	public static String version = null;
	
	/**
	 * Shown in MainStart and left showing through Connection into Connection2, which dismisses it.
	 */
	public TransparentProgressDialog pd;
	private Activity m_activity;
	
	private double lat,lon;
	/**
	 * Start empty and are sent as param5 and param6 in the re-login request.
	 */
	private String city="", sub_city="";
	private GPSTracker gps;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_activity = this;
		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		
		// Startup continues whatever the permission outcome
		askCompactPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE }, new PermissionResult() {
			@Override
			public void permissionGranted() {
				MainStart();				
			}

			@Override
			public void permissionDenied() {
				MainStart();				
			}

			@Override
			public void permissionForeverDenied() {
				MainStart();				
			}
        });
	}
	
	/**
	 * Reads the version before starting Connection, because Connection's comparison needs it.
	 */
	private void MainStart() {
		APP.android_id = APP.getDeviceId(m_activity);
		// Falls back to an empty string when no "regId" has been stored.
		APP.device_id = APP.myPrefs.getString("regId", "");
		
		pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version = pInfo.versionName;
		
		// Defaults to "yes", so a first start without a stored user goes to the Welcome screen.
		APP.welcome = APP.myPrefs.getString("welcome", "yes");
		
		pd.show();
		new Connection().execute("IMAGE_IDS");
	}
	
	/**
	 * Main is started before NewLogin, so NewLogin sits above Main on the back stack and this
	 * screen is finished.
	 */
	public void start() {
		if (pd != null) {
			pd.dismiss();
		}
		startActivity(new Intent(m_activity, Main.class));
		startActivity(new Intent(m_activity, NewLogin.class));
		finish();
	}
	
	/**
	 * Used after a successful re-login, skipping the login screen.
	 */
	public void StartMenu() {
		startActivity(new Intent(m_activity,Main.class));
		finish();
	}
	
	/**
	 * Written on the background thread and read afterwards; if there are several "row" elements,
	 * the last one wins.
	 */
	public String respPart1, respPart2;
	// Logs the stored user in again and refreshes the saved user data
	private class Connection2 extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... pParamsi) {
			// The result is "true" after an OK login, "error" when the server rejects it, and
			// stays "false" when the server is offline, the post fails, or an exception is
			// swallowed; onPostExecute treats everything but "true" alike.
			String lastData = "false";
			APP.device_id = APP.myPrefs.getString("regId", "");
			try {
				boolean isConnect = false;
				URL url = new URL(APP.online);
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				String allData = "";
				try {

				urlConnection.setReadTimeout(10000/* milliseconds */);
				urlConnection.setConnectTimeout(15000/* milliseconds */);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();

				InputStream is = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				String data = "";
				while ((data = reader.readLine()) != null) {
					// readLine drops line endings, so a body of "ONLINE\n" still matches the check
					// below exactly.
					allData = allData + data;
				}
				reader.close();
				} finally {
					urlConnection.disconnect();
				}
				if (allData.contentEquals("ONLINE")) {
					isConnect = true;
				}
				if (isConnect) {
					XMLParser parser = new XMLParser();
					String UserAgent = "";
					String AndroidVersion = "";
					Document doc;
					try {
						UserAgent = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
						AndroidVersion = android.os.Build.VERSION.RELEASE;
					} catch (Exception e5) {
						e5.printStackTrace();
					}
					
					// Every value is base64 encoded; param3 and param4 are a fixed 0.0, param11 is
					// not sent, and param9 and param13 both carry android_id.
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user.mobile)));
					params.add(new BasicNameValuePair("param2", APP.base64Encode(APP.main_user.pass)));
					params.add(new BasicNameValuePair("param3", APP.base64Encode("" + 0.0)));
					params.add(new BasicNameValuePair("param4", APP.base64Encode("" + 0.0)));
					params.add(new BasicNameValuePair("param5", APP.base64Encode(city)));
					params.add(new BasicNameValuePair("param6", APP.base64Encode(sub_city)));
					params.add(new BasicNameValuePair("param7", APP.base64Encode(APP.device_id)));
					params.add(new BasicNameValuePair("param8", APP.base64Encode("A")));
					params.add(new BasicNameValuePair("param9", APP.base64Encode(APP.android_id)));
					params.add(new BasicNameValuePair("param10", APP.base64Encode(UserAgent)));
					params.add(new BasicNameValuePair("param12", APP.base64Encode(AndroidVersion)));
					params.add(new BasicNameValuePair("param13", APP.base64Encode(APP.android_id)));
					params.add(new BasicNameValuePair("param14", APP.base64Encode(version != null ? version : "")));
					params.add(new BasicNameValuePair("param15", APP.base64Encode(APP.language_id)));
					String feedContent12 = APP.post2(params, APP.path + "/account_panel/login_in.php");
					if (feedContent12 != null && !feedContent12.contentEquals("fail")) {
						// Drops everything up to and including the first '>', so "<?xml
						// version="1.0"?><rows>..." becomes "<rows>..." before parsing.
						String xml3 = feedContent12.substring(feedContent12.indexOf(">") + 1);
						doc = parser.getDomElement(xml3);
						NodeList nl4 = null;
						if (doc != null) {
							nl4 = doc.getElementsByTagName("row");
						}
						for (int i12 = 0; i12 < nl4.getLength(); i12++) {
							Element e12 = (Element) nl4.item(i12);
							respPart1 = APP.base64Decode(parser.getValue(e12, "part1"));
							respPart2 = APP.base64Decode(parser.getValue(e12,"part2"));
						}
						if (respPart1.contentEquals("OK")) {
							// \Q[#]\E makes "[#]" a literal separator, so "7[#]Ann" gives
							// ["7","Ann"]; the missing fields become "" and the stored password is
							// kept.
							String[] userData = respPart2.split("\\Q[#]\\E");
							
							USER search = new USER(
								(userData.length > 0 ? userData[0] : ""), (userData.length > 1 ? userData[1] : ""),
								(userData.length > 2 ? userData[2] : ""), (userData.length > 3 ? userData[3] : ""),
								(userData.length > 4 ? userData[4] : ""), (userData.length > 5 ? userData[5] : ""),
								(userData.length > 6 ? userData[6] : ""), (userData.length > 7 ? userData[7] : ""),
								APP.main_user.pass
							);
							// Stored as Gson JSON under "USER"; commit writes synchronously, which
							// is acceptable on this background thread.
							String user = new Gson().toJson(search);
							APP.e.putString("USER", user);
							APP.e.commit();
							lastData = "true";
						} else {
							// When the server answers anything but OK, the stored user is cleared.
							APP.e.putString("USER", null);
							APP.e.commit();
							lastData = "error";
						}
					}
				}
			} catch (Exception e) {
			}
			return lastData;
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null) {
				pd.dismiss();
			}
			if (result.contentEquals("true")) {
				StartMenu();
			} else {
				start();
			}
		}
	}
	
	public String part1, part2;
	// Checks server state: part1 carries a maintenance message, part2 the required app version
	private class Connection extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... pParamsi) {
			// The result is "true" (no message and matching version), "version", "repair", "bos"
			// (null or "fail" from the post), "hata" (offline or no rows), or "false" after any
			// exception, such as a parse failure.
			String lastData = "false";
			try {
				boolean isConnect = false;
				URL url = new URL(APP.online);
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				String allData = "";
				try {

				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(15000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();

				InputStream is = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String data = "";
				while ((data = reader.readLine()) != null) {
					allData = allData + data;
				}
				reader.close();
				} finally {
					urlConnection.disconnect();
				}
				if (allData.contentEquals("ONLINE")) {
					isConnect = true;
				}
				if (isConnect) {
					XMLParser parser = new XMLParser();
					Document doc;
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("param1", APP.base64Encode(APP.language_id)));
					// Only the language id is sent; the reply's part1 holds a maintenance message
					// and part2 the required version.
					String feedContent = APP.post2(params, APP.path + "/start.php");
					if (feedContent != null && !feedContent.contentEquals("fail")) {
						String xml = feedContent.substring(feedContent.indexOf(">") + 1);
						doc = parser.getDomElement(xml);
						NodeList nl = doc.getElementsByTagName("row");
						if (nl != null) {
							for (int i = 0; i < nl.getLength(); i++) {
								Element e = (Element) nl.item(i);
								part1 = APP.base64Decode(parser.getValue(e, "part1"));
								part2 = APP.base64Decode(parser.getValue(e,"part2"));
							}
							// For example, with part1 "", part2 "2.1" and version "2.0", the
							// result is "version"; any non-empty part1 gives "repair" whatever the
							// version.
							if (part1.contentEquals("")) {
								if (part2.contentEquals(version)) {
									lastData = "true";
								} else {
									lastData = "version";
								}
							} else if (!part1.contentEquals("")) {
								lastData = "repair";
							} else {
								lastData = "hata";
							}
						} else {
							lastData = "hata";
						}
					} else {
						lastData = "bos";
					}
				} else {
					lastData = "hata";
				}
			} catch (Exception e) {
				lastData = "false";
			}
			return lastData;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.contentEquals("true")) {
				// With no stored user id, the user goes to Welcome once, while "welcome" is still
				// "yes", and otherwise straight to the login flow.
				if(APP.main_user==null || APP.main_user.id==null || APP.main_user.id.contentEquals("")){
					if (APP.welcome.contentEquals("yes")) {
						if (pd != null) {
							pd.dismiss();
						}
						startActivity(new Intent(m_activity, Welcome.class));
						finish();
					} else {
						if (pd != null) {
							pd.dismiss();
						}
						start();
					}
				} else {
					// Only a stored mobile and password together trigger Connection2, and the
					// progress dialog stays up until it finishes.
					if (APP.main_user.mobile != null && APP.main_user.mobile.length() > 0) {
						if (APP.main_user.pass != null && APP.main_user.pass.length() > 0) {
							new Connection2().execute("IMAGE_IDS");
						} else {
							start();
						}
					} else {
						start();
					}
				}
			} else if (result.contentEquals("version")) {
				if (pd != null) {
					pd.dismiss();
				}

				// UpdateApp reads StartMain.pInfo for the store link.
				Intent i = new Intent(m_activity,UpdateApp.class);
				startActivity(i);
				finish();
			} else if (result.contentEquals("repair")) {
				if (pd != null) {
					pd.dismiss();
				}

				Intent i = new Intent(m_activity,Repair.class);
				// The server's maintenance text is passed to Repair as the "message" extra.
				i.putExtra("message", part1);
				startActivity(i);
				finish();
			} else {
				if (pd != null) {
					pd.dismiss();
				}
				// Every other result ("hata", "bos", "false") lands here; Retry runs Connection
				// again and Cancel closes the app's start screen.
				final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
				mMaterialDialog
					.setTitle(getResources().getString(R.string.s_baglanti_hatasi))
					.setMessage(getResources().getString(R.string.s_tekrar_deneyiniz))
					.setPositiveButton(getResources().getString(R.string.s_yenile), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mMaterialDialog.dismiss();
							// Shown again because it was dismissed above before the dialog
							// appeared.
							pd.show();
							new Connection().execute("IMAGE_IDS");
						}
					}).setNegativeButton(getResources().getString(R.string.s_vazgec), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mMaterialDialog.dismiss();
							finish();
						}
					}).show();
			}
		}
	}
}
