/*
 * Shows one friend-search result over a blurred backdrop and sends a friend request for it when
 * the send area is tapped. onCreate first stores a cancelled result with empty "result" and "mes"
 * extras, so closing through the ok label, the outer layout or the back key reports a cancel. A
 * send tap stores the item's id and starts Connection2. Connection2 checks that the APP.online
 * endpoint answers exactly ONLINE, posts four base64-encoded fields to send_friend_request.php and
 * reads part1 and part2 from the reply rows. onPostExecute turns the outcome into a RESULT_OK
 * intent whose "result" is OK or FAIL, then finishes.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.friend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.faradaj.blurbehind.BlurBehind;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.FriendSearchItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class FriendFindSub extends Activity {
	private Intent returnIntent;
	Activity m_activity;
	private TransparentProgressDialog pd;
	LinearLayout main;

	FriendSearchItem item;
	ShapedImageView img;
	MyTextView name;
	MyTextView ok;
	MyTextView city;

	LinearLayout send;

	/**
	 * Written on the UI thread when send is tapped and read by Connection2 on its worker thread.
	 */
	protected String selected_id;
	/**
	 * Filled from the reply's last row; part1 decides success and part2 travels back to the caller
	 * as the "mes" extra.
	 */
	public String sendPart1;
	public String sendPart2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		returnIntent = new Intent();
		returnIntent.putExtra("result", "");
		returnIntent.putExtra("mes", "");
		setResult(Activity.RESULT_CANCELED, returnIntent);

		m_activity = this;
		setContentView(R.layout.z_friend_find_list_sub);

		pd = new TransparentProgressDialog(m_activity,
				getString(R.string.s_bekleyiniz), true);

		BlurBehind.getInstance().withAlpha(100)
				.withFilterColor(Color.parseColor("#ffffff")).setBackground(this);

		// The caller must put a serializable FriendSearchItem under the "item" extra; its image,
		// name, city and id feed the views and the request.
		item = (FriendSearchItem) getIntent().getExtras().getSerializable("item");

		img = (ShapedImageView) findViewById(R.id.img);
		Main.imageLoadeCircler.DisplayImage(item.getImage(), img);

		name = (MyTextView) findViewById(R.id.name);
		name.setText(item.getName());

		city = (MyTextView) findViewById(R.id.city);
		city.setText(item.getCity());

		ok = (MyTextView) findViewById(R.id.ok);
		View.OnClickListener listener_ok = new View.OnClickListener() {
			public void onClick(View v) {
				FriendFindSub.this.finish();
			}
		};
		ok.setOnClickListener(listener_ok);

		send = (LinearLayout) findViewById(R.id.send);
		View.OnClickListener listener_send = new View.OnClickListener() {
			public void onClick(View v) {
				selected_id = item.getId();
				// The dialog stays up until onPostExecute dismisses it.
				pd.show();
				new Connection2().execute("");
			}
		};
		send.setOnClickListener(listener_send);

		main = (LinearLayout) findViewById(R.id.main);
		main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendFindSub.this.finish();
			}
		});
	}

	private class Connection2 extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... urls) {

			// Three outcomes: "false" when the server is not ONLINE, no usable reply arrives or
			// anything throws; "true" when part1 is OK; "error" for any other part1.
			String calis = "false";
			HttpURLConnection urlConnection = null;

			try {
				URL url = new URL(APP.online);

				String str = "";
				urlConnection = (HttpURLConnection) url
						.openConnection();
				// Read timeout is 10 s and connect timeout is 15 s; a timeout throws, is swallowed
				// below and leaves calis as "false".
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(15000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();
				InputStream inputStream = urlConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						inputStream, "UTF-8"));
				String line = "";
				// Lines are joined without separators, so a body of ONLINE followed by a newline
				// still matches exactly.
				while ((line = reader.readLine()) != null) {
					str += line;
				}

				// the request is only sent when the server reports itself online
				if (str.contentEquals("ONLINE")) {

					XMLParser parser = new XMLParser();

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// Sends "0" as the user id when no user is signed in.
					params.add(new BasicNameValuePair("param1", APP
							.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
					params.add(new BasicNameValuePair("param2", APP
							.base64Encode(selected_id)));
					params.add(new BasicNameValuePair("param3", APP
							.base64Encode(APP.language_id)));
					params.add(new BasicNameValuePair("param4", APP
							.base64Encode("A")));

					String xml_ok = APP.post2(
							params,
							APP.path + "/friendship_services/send_friend_request.php");

					if (xml_ok != null && !xml_ok.contentEquals("fail")) {
						// Drops everything up to and including the first '>', e.g. <?xml
						// version="1.0"?><rows>… becomes <rows>…; with no '>' indexOf gives -1, so
						// the whole string is kept.
						xml_ok = xml_ok.substring(xml_ok.indexOf(">") + 1);
						String xml = xml_ok;
						Document doc_xml = parser.getDomElement(xml);
						NodeList nList_id = null;
						if (doc_xml != null) {
							nList_id = doc_xml.getElementsByTagName("row");
						}
						Element e = null;
						// When several row elements arrive, the last one's values are kept.
						for (int temp = 0; temp < nList_id.getLength(); temp++) {
							Node nNode = nList_id.item(temp);
							e = (Element) nNode;
							sendPart1 = APP.base64Decode(parser.getValue(e, "part1"));
							sendPart2 = APP.base64Decode(parser.getValue(e, "part2"));
						}

						if (sendPart1.contentEquals("OK")) {
							calis = "true";
						} else {
							calis = "error";
						}
					}
				}

			} catch (Exception e) {
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			return calis;
		}

		protected void onPostExecute(String result) {
			if (pd != null)
				pd.dismiss();

			// Every branch reports RESULT_OK, so the caller tells success from failure by the
			// "result" extra; "mes" is the server's part2 or, when calis stayed "false", the
			// localized retry text.
			if (result.contentEquals("true")) {
				returnIntent = new Intent();
				returnIntent.putExtra("result", "OK");
				returnIntent.putExtra("mes", sendPart2);
				setResult(Activity.RESULT_OK, returnIntent);
				FriendFindSub.this.finish();
			} else if (result.contentEquals("error")) {
				returnIntent = new Intent();
				returnIntent.putExtra("result", "FAIL");
				returnIntent.putExtra("mes", sendPart2);
				setResult(Activity.RESULT_OK, returnIntent);
				FriendFindSub.this.finish();
			} else {
				returnIntent = new Intent();
				returnIntent.putExtra("result", "FAIL");
				returnIntent.putExtra("mes", getResources().getString(R.string.s_tekrar_deneyiniz));
				setResult(Activity.RESULT_OK, returnIntent);
				FriendFindSub.this.finish();
			}
		}
	}

}
