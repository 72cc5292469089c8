/*
 * Lists the child categories of one menu category. onCreate reads the parent id from the intent
 * and starts a single Connection task. The task posts the user id, that parent id, the language id
 * and a constant to get_sub_categories_data_list.php and fills results with MenuItem records in
 * the background. onPostExecute then attaches a lazy adapter, whose rows load images with Ion and
 * open the next screen for the tapped category.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.koushikdutta.ion.Ion;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.MenuItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * The categories under the one in extra "main_id", titled by extra "title". A category with sub
 * "1" opens another Menu, any other its products in MenuSub (type "1", as Main opens them).
 */
public class Menu extends Activity {
	Activity m_activity;
	private TransparentProgressDialog pd;
	private ListView list;
	/**
	 * Category whose children are fetched; it is sent as param2.
	 */
	private String main_id;
	/**
	 * Filled by the background task; an adapter over it is only created after a successful fetch.
	 */
	ArrayList<MenuItem> results;
	public String[] part1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;
		// The starting intent supplies main_id and title, and a tapped row passes both on in the
		// same way to the next level.
		main_id = getIntent().getExtras().getString("main_id");
		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		setContentView(R.layout.z_menu_categories);

		((MyTextView) findViewById(R.id.tv_baslik)).setText(getIntent().getExtras().getString("title"));
		((LinearLayout) findViewById(R.id.top_left)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		list = (ListView) findViewById(R.id.list);

		// Loaded once here rather than in onResume, so coming back from a child screen keeps the
		// list as it was.
		pd.show();
		new Connection().execute("");
	}

	public class lazy extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(m_activity);

		public int getCount() {
			return results.size();
		}

		public MenuItem getItem(int position) {
			return results.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			// Every call inflates a fresh row and ignores convertView, so a row never carries the
			// prom image or click target of another category.
			View vi = inflater.inflate(R.layout.z_menu_row, null);
			final MenuItem item = results.get(position);
			MyTextView title = (MyTextView) vi.findViewById(R.id.title);
			title.setTypeface(APP.type2);
			title.setText(item.getTitle());
			// The logo shows while the image loads and stays when loading fails.
			Ion.with((ImageView) vi.findViewById(R.id.img)).placeholder(R.drawable.logo).error(R.drawable.logo).load(item.getImage());
			// The prom image is loaded only when the category has one; otherwise the freshly
			// inflated view keeps the layout's default.
			if (!item.getProm().contentEquals(""))
				Ion.with((ImageView) vi.findViewById(R.id.prom)).load(item.getProm());
			vi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A sub value of "1" opens this same screen one level deeper, with the tapped
					// item's id becoming the new main_id.
					Intent i = new Intent(m_activity, item.getSub().contentEquals("1") ? Menu.class : MenuSub.class);
					i.putExtra("title", item.getTitle());
					i.putExtra("main_id", item.getId());
					if (!item.getSub().contentEquals("1"))
						i.putExtra("type", "1");
					startActivity(i);
				}
			});
			return vi;
		}
	}

	private class Connection extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			try {
				List<NameValuePair> p0 = new ArrayList<NameValuePair>();
				p0.add(new BasicNameValuePair("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
				p0.add(new BasicNameValuePair("param2", APP.base64Encode(main_id)));
				p0.add(new BasicNameValuePair("param3", APP.base64Encode(APP.language_id)));
				p0.add(new BasicNameValuePair("param4", APP.base64Encode("A")));
				String response = APP.post2(p0, APP.path + "/get_sub_categories_data_list.php");
				// A null reply or the literal "fail" counts as failure and leaves any current
				// adapter untouched.
				if (response == null || response.contentEquals("fail"))
					return "false";
				XMLParser parser = new XMLParser();
				// Skips everything through the first '>'; if there is none, indexOf gives -1 and
				// the whole reply is parsed.
				Document doc = parser.getDomElement(response.substring(response.indexOf(">") + 1));
				NodeList nl = doc.getElementsByTagName("row");
				for (int i = 0; i < nl.getLength(); i++)
					part1 = APP.base64Decode(parser.getValue((Element) nl.item(i), "part1")).split("\\[##\\]");
				results = new ArrayList<MenuItem>();
				// An empty payload splits into one empty string, which this check turns into an
				// empty list.
				if (!part1[0].contentEquals(""))
					for (String record : part1) {
						// Without a limit, split drops trailing empty fields, so "4[#]Teas" gives
						// two fields and the checks below pass "" for the other four arguments.
						String[] f = record.split("\\[#\\]");
						results.add(new MenuItem(f.length > 0 ? f[0] : "", f.length > 1 ? f[1] : "", f.length > 2 ? f[2] : "",
								f.length > 3 ? f[3] : "", f.length > 4 ? f[4] : "", f.length > 5 ? f[5] : ""));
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
			if (result.contentEquals("true"))
				list.setAdapter(new lazy());
			else
				APP.show_status(m_activity, 1, getString(R.string.s_tekrar_deneyiniz));
		}
	}
}
