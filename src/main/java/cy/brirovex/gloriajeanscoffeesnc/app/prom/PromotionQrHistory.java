/*
 * Shows the signed-in user's sticker history as a list. Every resume shows the progress dialog and
 * runs a Connection task that posts the user id, the language id and a constant to
 * get_stickers_history.php. The task parses the records into StickerHistoryItem objects in the
 * background and, on success, stores them in results and attaches a new lazy adapter. When no
 * records come back, the list's empty view shows instead.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.prom;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.StickerHistoryItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * The signed-in user's sticker history, opened from a sticker row of Promotion2: one row per
 * sticker with its date, what it was for and the QR code it was scanned from. The list is read
 * from the server on every resume.
 */
public class PromotionQrHistory extends Activity {
	Activity m_activity;
	private TransparentProgressDialog pd;
	private ListView list;
	ArrayList<StickerHistoryItem> results;
	/**
	 * Each row of the reply overwrites it, so only the last row's part1 is turned into history
	 * entries.
	 */
	public String[] part1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		setContentView(R.layout.z_prom_qr_history);

		((MyTextView) findViewById(R.id.tv_baslik)).setText(getString(R.string.s_qr_history));
		((LinearLayout) findViewById(R.id.top_left)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		list = (ListView) findViewById(R.id.list);
		// The ListView shows this view whenever the adapter has no rows, as after a reply with no
		// records.
		list.setEmptyView(findViewById(R.id.empty_list_view));
	}

	@Override
	protected void onResume() {
		super.onResume();
		pd.show();
		new Connection().execute("");
	}

	public class lazy extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(m_activity);

		public int getCount() {
			return results.size();
		}

		public StickerHistoryItem getItem(int position) {
			return results.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycling convertView is fine because all three text views are set for every
			// position.
			View vi = convertView != null ? convertView : inflater.inflate(R.layout.z_prom_qr_history_row, null);
			StickerHistoryItem item = results.get(position);
			((TextView) vi.findViewById(R.id.date)).setText(item.getDate());
			((TextView) vi.findViewById(R.id.detail)).setText(item.getDesc());
			((TextView) vi.findViewById(R.id.title)).setText(item.getQr());
			return vi;
		}
	}

	private class Connection extends AsyncTask<String, Void, String> {
		/**
		 * Only copied into results on success, so a failed reload keeps the old entries on screen.
		 */
		private ArrayList<StickerHistoryItem> fresh;

		protected String doInBackground(String... params) {
			try {
				List<NameValuePair> p0 = new ArrayList<NameValuePair>();
				p0.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
				p0.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));
				p0.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
				String response = APP.post2(p0, APP.path + "/promotions/get_stickers_history.php");
				// A null reply or the literal "fail" is a failure and ends in the retry message.
				if (response == null || response.contentEquals("fail"))
					return "false";
				XMLParser parser = new XMLParser();
				// Skips everything through the first '>'; with no '>' the whole reply is parsed.
				Document doc = parser.getDomElement(response.substring(response.indexOf(">") + 1));
				NodeList nl = doc.getElementsByTagName("row");
				for (int i = 0; i < nl.getLength(); i++)
					part1 = APP.base64Decode(parser.getValue((Element) nl.item(i), "part1")).split("\\[##\\]");
				fresh = new ArrayList<StickerHistoryItem>();
				// Records are id[#]date[#]description[#]QR code, newest first.
				if (part1 != null && !part1[0].contentEquals(""))
					for (String record : part1) {
						// split always returns at least one element, so f[0] exists; the -1 limit
						// keeps trailing blanks, so "9[#]" gives ["9", ""].
						String[] f = record.split("\\[#\\]", -1);
						fresh.add(new StickerHistoryItem(f[0], f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "", f.length > 3 ? f[3] : ""));
					}
				return "true";
			} catch (Exception e) {
				return "false";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null)
				pd.dismiss();
			if (result.contentEquals("true")) {
				results = fresh;
				list.setAdapter(new lazy());
			} else
				APP.show_status(m_activity, 1, getString(R.string.s_tekrar_deneyiniz));
		}
	}
}
