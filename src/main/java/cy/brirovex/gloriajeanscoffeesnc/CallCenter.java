/*
 * Loads one contact name and phone number and hands the number to the dialer. onCreate shows a
 * progress dialog and starts Connection, which first requires APP.online to answer ONLINE, then
 * posts the user id, platform and language and splits the reply into part1. onPostExecute fills
 * the text views from part1 on success, or offers a retry that starts a new Connection or closes
 * the screen. part1 is written on the background thread and read afterwards on the UI thread.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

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

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * The call centre: loads the contact information (get_contact_information.php, read as
 * BranchesHead reads it: part1 fields split by [#], the name first and the phone fifth) and calls
 * the number through the dialer.
 */
public class CallCenter extends Activity {

	private Activity m_activity;
	private TransparentProgressDialog pd;
	MyTextView tv_name, tv_phone, tv_call;
	/**
	 * Null until a reply row has been read; set even when the reply is too short to use.
	 */
	String[] part1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		setContentView(R.layout.z_call_center);

		LinearLayout top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_name = (MyTextView) findViewById(R.id.tv_name);
		tv_phone = (MyTextView) findViewById(R.id.tv_phone);
		tv_call = (MyTextView) findViewById(R.id.tv_call);
		tv_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens until part1 has at least five fields with a non-empty phone at
				// index 4; ACTION_DIAL opens the dialer with the number filled in but places no
				// call.
				if (part1 != null && part1.length > 4 && !part1[4].contentEquals("")) {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + part1[4])));
				}
			}
		});

		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		pd.show();
		new Connection().execute("");
	}

	private class Connection extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			HttpURLConnection con = null;
			BufferedReader reader = null;
			try {
				con = (HttpURLConnection) new URL(APP.online).openConnection();
				con.setReadTimeout(10000);
				con.setConnectTimeout(15000);
				con.setRequestMethod("GET");
				con.setDoInput(true);
				con.connect();
				InputStream in = con.getInputStream();
				reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line, msg = "";
				while ((line = reader.readLine()) != null) msg += line;
				if (!msg.contentEquals("ONLINE")) return "false";

				XMLParser parser = new XMLParser();
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				// Values are Base64-encoded; without a signed-in user id 0 is sent.
				list.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
				list.add(new BasicNameValuePair("param2", APP.base64Encode("A")));
				list.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
				String result = APP.post2(list, APP.path + "/get_contact_information.php");
				if (result == null || result.contentEquals("fail")) return "false";
				// Text up to the first > is cut off before parsing; with no > indexOf gives -1 and
				// the whole reply is parsed.
				Document doc = parser.getDomElement(result.substring(result.indexOf(">") + 1));
				NodeList nl = doc.getElementsByTagName("row");
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					// Each row overwrites part1, so only the last row counts.
					part1 = parser.getValue(e, "part1").split("\\[#\\]");
				}
				// Fewer than five fields gives error, which onPostExecute treats like a connection
				// failure.
				return part1 != null && part1.length > 4 ? "true" : "error";
			} catch (Exception e) {
				return "false";
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (Exception ignored) {
					}
				}
				if (con != null) con.disconnect();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null) pd.dismiss();
			if (result.contentEquals("true")) {
				tv_name.setText(part1[0]);
				tv_phone.setText(part1[4]);
			} else {
				final MaterialDialog mMaterialDialog = new MaterialDialog(m_activity);
				mMaterialDialog.setTitle(getString(R.string.s_baglanti_hatasi)).setMessage(getString(R.string.s_tekrar_deneyiniz))
						.setPositiveButton(getString(R.string.s_yenile), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mMaterialDialog.dismiss();
								// Retry reuses the progress dialog with a fresh task, as an
								// AsyncTask runs only once.
								pd.show();
								new Connection().execute("");
							}
						})
						.setNegativeButton(getString(R.string.s_vazgec), new View.OnClickListener() {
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
