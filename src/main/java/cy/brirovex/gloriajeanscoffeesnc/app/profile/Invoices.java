/*
 * Loads the signed-in user's invoices from the server and shows them in a list, with a slide-in
 * status banner for errors. Each time the screen resumes, Connection first fetches APP.online and
 * must get back exactly "ONLINE". Only then does it post base64-encoded parameters to the invoices
 * endpoint. It parses the XML reply and splits the decoded "part1" text into records and fields,
 * then builds the rows as InvoicesItem objects. Tapping a row opens a full-screen dialog whose
 * WebView renders that item's HTML. Connection2 downloads a file and shows it in the bundled
 * pdf.js viewer inside that same dialog.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.profile;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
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

import tr.brirovex.classes.InvoicesItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Invoices extends Activity {

	/**
	 * This activity, used as the context for the progress dialog, the detail dialog and the
	 * adapter's inflater.
	 */
	Activity m_activity;

	LinearLayout top_left;
	MyTextView tv_baslik;
	private Dialog code_dialog;
	
	private String baslik;
	private ListView list;
	/**
	 * Rebuilt from results after each successful load.
	 */
	public lazy adapter;
	
	private TransparentProgressDialog pd;

	/**
	 * Filled by Connection on its background thread and read in onPostExecute on the UI thread.
	 */
	ArrayList<InvoicesItem> results;

	/**
	 * Records from the response's "part1" element, split on "[##]"; each record is later split on
	 * "[#]" into fields.
	 */
	public String[] part1;

	LinearLayout lay_status;

	/**
	 * True while the banner is showing; hideSetting does nothing when it is false.
	 */
	boolean show_status = false;
	private TextView tv_status_baslik;
	private TextView tv_status_message;
	ImageView img_status;
	private WebView webview;
	private File file;
	

	/**
	 * Runs on every return to the foreground, so the list is reloaded each time; pd already exists
	 * because onCreate runs first.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (lay_status != null) {
			// Hides any leftover banner at once, without animating it.
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
		
		pd.show();
		Connection task = new Connection();
		task.execute("");
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_activity = this;

		// The launching intent must carry extras with a "title" string.
		baslik = getIntent().getExtras().getString("title");
		
		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz),
                true);
		
		setContentView(R.layout.z_invoices);

		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(baslik);

		list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.empty_list_view));

		tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
		tv_status_message = (TextView) findViewById(R.id.tv_status_message);

		lay_status = (LinearLayout) findViewById(R.id.lay_status);
		lay_status.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSetting();
			}
		});

		img_status = (ImageView) findViewById(R.id.img_status);
		
	}
	
	/**
	 * Clicks on the banner are disabled while the exit animation runs, so a second tap cannot
	 * restart it; the view is set to GONE only at the end so it stays visible during the
	 * animation.
	 */
	protected void hideSetting() {

		if (show_status) {
			Animation animation = AnimationUtils.loadAnimation(this,
					R.anim.grow_from_top);
			animation.setAnimationListener(new AnimationListener() {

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
			lay_status.startAnimation(animation);
		}

	}

	/**
	 * The banner becomes visible as the entry animation starts. Clicks are enabled only when it
	 * ends, so a tap during the slide-in is ignored and a later tap calls hideSetting.
	 */
	protected void showSetting() {

		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
		animation.setAnimationListener(new AnimationListener() {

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
		lay_status.startAnimation(animation);

	}

	/**
	 * i picks the style: 0 is success, 1 is error, any other value is a warning. For example,
	 * net_error(1, msg) shows the error icon and colour with msg. The banner hides itself after
	 * 3000 ms. If a tap already finished hiding it, show_status is false and the delayed call does
	 * nothing.
	 */
	public void net_error(int i, String string) {
		if (i == 0) {
			img_status.setImageResource(R.drawable.s_success);
			lay_status.setBackgroundColor(getResources().getColor(
					R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		} else if (i == 1) {
			img_status.setImageResource(R.drawable.s_error);
			lay_status.setBackgroundColor(getResources().getColor(
					R.color.a_error11));
			tv_status_baslik.setText(getString(R.string.s_hata));
		} else {
			img_status.setImageResource(R.drawable.s_warning);
			lay_status.setBackgroundColor(getResources().getColor(
					R.color.a_warning11));
			tv_status_baslik.setText(getString(R.string.s_uyari));
		}
		tv_status_message.setText(string);
		showSetting();
		new Handler().postDelayed(new Runnable() {
			public void run() {
				hideSetting();
			}
		}, 3000);		
	}
	
	/**
	 * The string is passed to loadDataWithBaseURL as the page content, so item.getUrl() is
	 * rendered as HTML markup rather than fetched. Each call builds a new dialog and replaces the
	 * webview field that Connection2 also uses.
	 */
	protected void showDetail(String url) {
		
		code_dialog = new Dialog(m_activity,
				android.R.style.Theme_Black_NoTitleBar);
		// A fully transparent background, so only the dialog layout shows.
		code_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		code_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		code_dialog.setContentView(R.layout.z_yardim_single);
		code_dialog.setCancelable(true);
		code_dialog.setCanceledOnTouchOutside(true);

		MyTextView close = (MyTextView) code_dialog.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				code_dialog.dismiss();
			}
		});

		webview = (WebView) code_dialog.findViewById(R.id.webView1);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		
		webview.loadDataWithBaseURL("", url,
				"text/html", "UTF-8", "");

		
		code_dialog.show();
	}
	
	/**
	 * Adapter over the list of InvoicesItem; it keeps the list it is given and reuses recycled row
	 * views.
	 */
	public class lazy extends BaseAdapter {
		private ArrayList<InvoicesItem> data;
		private LayoutInflater inflater = null;

		public lazy(ArrayList<InvoicesItem> products) {
			this.data = products;
			inflater = (LayoutInflater) LayoutInflater.from(
					m_activity);
		}

		public int getCount() {
			return data.size();
		}

		public InvoicesItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			final InvoicesItem item = data.get(position);
			View vi = convertView;
			if (convertView == null) {
				vi = inflater.inflate(R.layout.z_row_invoices, null);
				// The tag is set only when a row is inflated, so a recycled row keeps the position
				// it was first created for.
				vi.setTag("" + position);
			}

			MyTextView products = (MyTextView) vi.findViewById(R.id.products);
			products.setTypeface(APP.type2);
			MyTextView date = (MyTextView) vi.findViewById(R.id.date);
			MyTextView button = (MyTextView) vi.findViewById(R.id.button);

			MyTextView total = (MyTextView) vi.findViewById(R.id.total);
			MyTextView price = (MyTextView) vi.findViewById(R.id.price);
			
			products.setText(item.getProducts());
			date.setText(item.getDate());
			total.setText(item.getTotal());
			price.setText(item.getAmount());
			button.setText(item.getButton());
			
			// The listener is rebound on every bind, so a recycled row opens the detail of its
			// current item.
			vi.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDetail(item.getUrl());
				}
			});
			return vi;
		}
	}

	/**
	 * Two-step load: a status GET that must return "ONLINE", then the invoices post; any exception
	 * along the way ends in "false".
	 */
	private class Connection extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			// onPostExecute reads the string "true" or "false" that this method returns.
			String result = "false";

			InputStream is = null;
			HttpURLConnection conn = null;
			try {
				String link = APP.online;
				URL url = new URL(link);
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				is = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(is, "UTF-8"));
				String response = "";
				String line = "";
				// Lines are joined without separators, so a body of "ONLINE\n" still equals
				// "ONLINE".
				while ((line = reader.readLine()) != null) {
					response = response + line;
				}

				if (response.contentEquals("ONLINE")) {
					Document doc;
					NodeList nodes;

					XMLParser parser = new XMLParser();

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// The user id is sent as "0" when no user is signed in.
					nameValuePairs.add(new BasicNameValuePair("param1", APP
							.base64Encode(APP.main_user == null ? "0"
									: APP.main_user.id)));// UserID
					nameValuePairs.add(new BasicNameValuePair("param2",
							APP.base64Encode(APP.language_id)));// LanguageID
					nameValuePairs.add(new BasicNameValuePair("param3",
							APP.base64Encode("A")));
					result = APP.post2(
							nameValuePairs, APP.path + "/cart_controls/get_invoices_data_list.php");

					// post2 returning null or "fail" counts as a failed load.
					if (result != null && !result.contentEquals("fail")) {

						// Everything up to and including the first '>' is dropped before parsing,
						// so a leading "<?xml ...?>" declaration is removed.
						doc = parser.getDomElement(result.substring(result.indexOf(">") + 1));
						results = new ArrayList<InvoicesItem>();
						nodes = null;

						if (doc != null)
							nodes = doc.getElementsByTagName("row");

						for (int n = 0; n < nodes.getLength(); n++) {
							Element e = (Element) nodes.item(n);

							part1 = APP.base64Decode(
									parser.getValue(e, "part1")).split("\\[##\\]");
						}

						// A lone empty record, which is what splitting an empty string gives,
						// means there are no invoices. results stays empty but the load still
						// counts as "true", so the empty view shows.
						if (part1 != null && !part1[0].contentEquals("")) {
							for (int k = 0; k < part1.length; k++) {

								// split drops trailing empty fields, which is why each index is
								// checked. For example, "a[#]b" gives a and b, and the other five
								// fields become "".
								String[] part1b = part1[k].split("\\[#\\]");

								InvoicesItem item = new InvoicesItem(
										part1b.length > 0 ? part1b[0] : "",
										part1b.length > 1 ? part1b[1] : "",
										part1b.length > 2 ? part1b[2] : "",
										part1b.length > 3 ? part1b[3] : "",
										part1b.length > 4 ? part1b[4] : "",
										part1b.length > 5 ? part1b[5] : "",
										part1b.length > 6 ? part1b[6] : "");
								results.add(item);
							}
						}

						result = "true";
					} else {
						result = "false";
					}

				} else {
					result = "false";
				}
			} catch (Exception e) {
				result = "false";
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ignored) {
					}
				}
				if (conn != null)
					conn.disconnect();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final String result) {
			
			if (pd != null)
				pd.dismiss();

			// On success a fresh adapter replaces the old one. Otherwise the error banner asks the
			// user to try again.
			if (result.contentEquals("true")) {

				adapter = new lazy(results);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				
			} else {
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
			}

		}

	}

	/**
	 * Downloads fileurl[0] into file in 1024-byte chunks. It relies on file having been set and on
	 * showDetail having created code_dialog and webview.
	 */
	private class Connection2 extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... fileurl) {
			// download the url into the file
			try {
				FileOutputStream f = new FileOutputStream(file);
				URL u = new URL(fileurl[0]);
				HttpURLConnection c = (HttpURLConnection) u.openConnection();
				c.setRequestMethod("GET");
				c.setDoOutput(true);
				c.connect();

				InputStream in = c.getInputStream();
				byte[] buffer = new byte[1024];
				int len1 = 0;
				while ((len1 = in.read(buffer)) > 0) {
					f.write(buffer, 0, len1);
				}
				f.close();
			} catch (Exception e) {
				e.printStackTrace();
				return "false";
			}
			
			return "true";
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null)
				pd.dismiss();
			
			if (result.contentEquals("true")) {
				// The local file path goes to the bundled pdf.js viewer as its "file" query
				// parameter, and the dialog is shown again with the result.
				webview.loadUrl("file:///android_asset/pdfjs/web/viewer.html?file="
						+ file.getAbsolutePath());
				code_dialog.show();				
			} else {
				net_error(1,getString(R.string.s_tekrar_deneyiniz));
			}
		}
	}
}
