/*
 * Shows the signed-in user's favourite products in a grid. Each resume shows the progress dialog
 * and starts a Connection task. The task posts the user id, the language id and a constant to
 * get_favorites_data_list.php and decodes the reply into ProductItem records off the main thread.
 * In onPostExecute it swaps those records into results and sets a new lazy adapter over them, so
 * the adapter and the item click only ever index a finished list.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.ProductItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * The signed-in user's favourite products, the ones MenuSubSub keeps through
 * favorites/add_remove_favorite.php. A tap opens the product in MenuSubSub; the list is read again
 * on every resume, so a product taken out of the favourites there is gone on return.
 */
public class Favorites extends Activity {
	Activity m_activity;
	private TransparentProgressDialog pd;
	private GridView list;
	/**
	 * Replaced as a whole on the main thread after each successful fetch; the adapter and the
	 * click handler both index into it by grid position.
	 */
	ArrayList<ProductItem> results;
	/**
	 * Decoded record list; each row of the reply overwrites it, so only the final row's part1 is
	 * turned into products.
	 */
	public String[] part1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		// Created once and reused: onResume shows it and onPostExecute dismisses it.
		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		setContentView(R.layout.z_favorites);

		((MyTextView) findViewById(R.id.tv_baslik)).setText(getString(R.string.menu_favorites));
		((LinearLayout) findViewById(R.id.top_left)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		list = (GridView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				// Grid position i indexes results directly, matching getItemId, and the chosen
				// product is handed over whole as extra "item".
				startActivity(new Intent(m_activity, MenuSubSub.class).putExtra("item", results.get(i)));
			}
		});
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

		public ProductItem getItem(int position) {
			return results.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Reusing convertView is fine because title, description and image are set for every
			// position, so nothing of a recycled row's previous product stays visible.
			View vi = convertView != null ? convertView : inflater.inflate(R.layout.z_menu_sub_row2, null);
			ProductItem item = results.get(position);
			((TextView) vi.findViewById(R.id.title)).setText(item.getTitle());
			((TextView) vi.findViewById(R.id.desc)).setText(item.getDesc());
			((SimpleDraweeView) vi.findViewById(R.id.img)).setImageURI(item.getImage());
			return vi;
		}
	}

	private class Connection extends AsyncTask<String, Void, String> {
		/**
		 * Built in the background and handed to results only on success, so a failed fetch leaves
		 * the previous list on screen.
		 */
		private ArrayList<ProductItem> fresh;

		protected String doInBackground(String... params) {
			try {
				List<NameValuePair> p0 = new ArrayList<NameValuePair>();
				// With nobody signed in the id sent is "0"; every parameter value is
				// Base64-encoded before posting.
				p0.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
				p0.add(new BasicNameValuePair("param2", APP.base64Encode(APP.language_id)));
				p0.add(new BasicNameValuePair("param3", APP.base64Encode("A")));
				String response = APP.post2(p0, APP.path + "/favorites/get_favorites_data_list.php");
				// A null reply or the literal "fail" ends the task as a failure, which
				// onPostExecute reports with a retry message.
				if (response == null || response.contentEquals("fail"))
					return "false";
				XMLParser parser = new XMLParser();
				// Drops everything up to and including the first '>', such as an XML declaration;
				// with no '>' indexOf gives -1 and the whole reply is parsed.
				Document doc = parser.getDomElement(response.substring(response.indexOf(">") + 1));
				NodeList nl = doc.getElementsByTagName("row");
				for (int i = 0; i < nl.getLength(); i++)
					part1 = APP.base64Decode(parser.getValue((Element) nl.item(i), "part1")).split("\\[##\\]");
				fresh = new ArrayList<ProductItem>();
				// The records are the product records of get_products_data_list.php.
				if (!part1[0].contentEquals(""))
					for (String record : part1) {
						// The -1 limit keeps trailing empty fields: "7[#]Latte[#][#]" gives four
						// fields, not two.
						String[] f = record.split("\\[#\\]", -1);
						String[] v = new String[11];
						for (int k = 0; k < 11; k++)
							v[k] = k < f.length ? f[k] : "";
						fresh.add(new ProductItem(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10]));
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
