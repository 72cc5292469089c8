/*
 * Fetches a list of help topics from the remote service and shows their titles; tapping a title
 * opens its HTML detail in a full-screen dialog. onCreate builds the screen, shows a progress
 * dialog and starts Connection. That task checks the status URL, posts base64 parameters to the
 * help endpoint and fills results from the XML reply. onPostExecute binds results to the lazy
 * adapter or shows the error banner. Each row's click listener writes its position to selected_pos
 * and then calls show(), which reads results at that index.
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
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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

import tr.brirovex.classes.HelpItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class Help extends Activity {
	LinearLayout top_left;
	MyTextView tv_baslik;
	String baslik = "";
	private ListView list;
	public lazy adapter;
	Activity m_activity;
	ArrayList<HelpItem> results;
	public String[] part1;
	private TransparentProgressDialog pd;

	LinearLayout lay_status;
	private TextView tv_status_baslik;
	private TextView tv_status_message;
	ImageView img_status;
	boolean show_status = false;

	@Override
	protected void onResume() {
		super.onResume();
		if (lay_status != null) {
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;

		// Needs extras on the launching intent; the "title" value fills the header.
		baslik = getIntent().getExtras().getString("title");

		pd = new TransparentProgressDialog(m_activity,
				getString(R.string.s_bekleyiniz), true);

		setContentView(R.layout.z_yardim);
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
		// Shown while no adapter is bound or the list is empty.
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

		// The progress dialog stays up until onPostExecute dismisses it, whatever the outcome.
		pd.show();
		new Connection().execute("");
	}

	/**
	 * Index into results for the topic to display; the row click sets it just before calling
	 * show().
	 */
	protected int selected_pos;

	/**
	 * Builds a new dialog on each call. Back, a tap outside or the close label dismisses it.
	 */
	public void show() {
		final Dialog welcomeDialog = new Dialog(m_activity,
				android.R.style.Theme_Black_NoTitleBar);
		welcomeDialog.getWindow().getAttributes().windowAnimations = R.style.Exit_exit;
		// A zero colour is fully transparent, so the window behind shows through around the
		// layout.
		welcomeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		welcomeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		welcomeDialog.setContentView(R.layout.z_yardim_single);
		welcomeDialog.setCancelable(true);
		welcomeDialog.setCanceledOnTouchOutside(true);

		MyTextView close = (MyTextView) welcomeDialog.findViewById(R.id.close);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				welcomeDialog.dismiss();
			}
		});

		WebView myWebView;
		myWebView = (WebView) welcomeDialog.findViewById(R.id.webView1);
		// A transparent WebView lets the dialog's own background show behind the HTML.
		myWebView.setBackgroundColor(0x00000000);
		// Together these two settings scale the page out until its content width fits the screen.
		myWebView.getSettings().setUseWideViewPort(true);
		myWebView.getSettings().setLoadWithOverviewMode(true);
		// The detail string is loaded as UTF-8 HTML with an empty base URL.
		myWebView.loadDataWithBaseURL("", results.get(selected_pos).getDetail(),
				"text/html", "UTF-8", "");

		MyTextView title = (MyTextView) welcomeDialog.findViewById(R.id.title);
		title.setText(results.get(selected_pos).getTitle());

		welcomeDialog.show();
	}

	protected void hideSetting() {

		// Does nothing once the banner is hidden, so the tap and the 3000 ms timer cannot both
		// animate it.
		if (show_status) {
			Animation a_in = AnimationUtils.loadAnimation(Help.this, R.anim.grow_from_top);
			a_in.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Blocks taps while the banner slides away.
					lay_status.setEnabled(false);
					lay_status.setClickable(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					show_status = false;
					lay_status.setVisibility(View.GONE);
					lay_status.setEnabled(true);
					lay_status.setClickable(true);
				}
			});
			lay_status.startAnimation(a_in);
		}
	}

	protected void showSetting() {
		Animation a_in = AnimationUtils.loadAnimation(Help.this, R.anim.grow_from_bottom);
		a_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Made visible at the start so the slide-in is drawn; show_status is set here so a
				// hide during the slide-in still works.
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
		lay_status.startAnimation(a_in);
	}

	/**
	 * 0 gives the success style, 1 the error style, and anything else the warning style; the
	 * banner hides itself 3000 ms after showing.
	 */
	public void net_error(int type, String message) {
		if (type == 0) {
			img_status.setImageResource(R.drawable.s_success);
			lay_status.setBackgroundColor(getResources().getColor(
					R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		} else if (type == 1) {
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
		tv_status_message.setText(message);

		showSetting();

		Handler delayedTaskHandler = new Handler();
		delayedTaskHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideSetting();
			}
		}, 3000);
	}

	private class Connection extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {
			// Becomes "true" only after the list is built; exceptions are swallowed and leave
			// "false".
			String sonuc = "false";

			try {
				// SERVIS DURUMU
				URL url_cek = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) url_cek
						.openConnection();
				// Declared outside the try blocks so the body can still be read after they finish.
				String line, fullResponse = "";
				try {
					conn.setReadTimeout(10000 /* milliseconds */);
					conn.setConnectTimeout(15000 /* milliseconds */);
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					conn.connect();

					InputStream stream = conn.getInputStream();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(stream, "UTF-8"));
					// The inner finally closes the reader, and the outer one disconnects even if
					// connecting or getInputStream throws.
					try {
						while ((line = reader.readLine()) != null) {
							fullResponse += line;
						}
					} finally {
						reader.close();
					}
				} finally {
					conn.disconnect();
				}

				// Only an exact, case-sensitive "ONLINE" body goes on to the help request.
				if (fullResponse.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					NodeList nl = null;

					// SERVIS SUNUCUSUNDAN YARDIM LISTESINI AL
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// User id, or "0" with no logged-in user, base64-encoded like every other
					// value.
					nameValuePairs.add(new BasicNameValuePair("param1", APP
							.base64Encode((APP.main_user != null) ? APP.main_user.id
									: "0")));
					nameValuePairs.add(new BasicNameValuePair("param3", APP
							.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param2", APP
							.base64Encode("A")));

					String response = APP.post2(nameValuePairs,APP.path
							+ "/get_help_list.php");
					if (response != null && !response.contentEquals("fail")) {
						// Parses from just after the first '>'. If there is none, indexOf gives -1
						// and the full response is parsed.
						Document result = parser.getDomElement(response
								.substring(response.indexOf(">") + 1));

						results = new ArrayList<HelpItem>();
						if (result != null) {
							nl = result.getElementsByTagName("row");
						}

						// Each row's part1 is decoded and split on "[##]"; part1 keeps the last
						// row's records.
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							part1 = APP.base64Decode(
									parser.getValue(e, "part1")).split(
									"\\[##\\]");
						}

						// A decoded empty value yields [""], which is treated as no topics.
						if (part1 != null && !part1[0].contentEquals("")) {
							for (int i = 0; i < part1.length; i++) {
								String[] part2 = part1[i].split("\\[#\\]");

								// The first two "[#]"-separated fields feed HelpItem, and a
								// missing field becomes "".
								HelpItem miisFriendRequest = new HelpItem(
										(part2.length > 0) ? part2[0] : "",
										(part2.length > 1) ? part2[1] : "");

								results.add(miisFriendRequest);
							}
						}
					} else {
						return sonuc;
					}
				} else {
					return sonuc;
				}
				sonuc = "true";
			} catch (Exception e) {

			}
			return sonuc;
		}

		protected void onPostExecute(String result) {

			if (pd != null) {
				pd.dismiss();
			}

			// The result is always "true" or "false".
			if (result.contentEquals("true")) {
				adapter = new lazy(results);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				net_error(1, getResources().getString(
						R.string.s_tekrar_deneyiniz));
			}

		}

	}

	public class lazy extends BaseAdapter {
		private LayoutInflater inflater = null;
		private ArrayList<HelpItem> data;

		public lazy(ArrayList<HelpItem> d) {
			data = d;
			inflater = (LayoutInflater) LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return data.size();
		}

		public HelpItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			HelpItem e = data.get(position);

			View vi = convertView;
			ViewHolder holder;

			// Inflates and caches the title lookup only for fresh rows; recycled rows reuse the
			// holder from their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				vi = inflater.inflate(R.layout.z_yardim_row, null);

				holder.title = (TextView) vi.findViewById(R.id.title);

				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			
			holder.title.setText(e.getTitle());

			// Set on every getView call rather than only at inflation, because a recycled row must
			// capture its current position, not the one it was first built for.
			vi.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selected_pos = position;
					show();
				}
			});

			return vi;
		}

		public class ViewHolder {
			TextView title;
		}
	}
}
