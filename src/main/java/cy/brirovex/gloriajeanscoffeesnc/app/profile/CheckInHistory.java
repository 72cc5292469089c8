/*
 * Loads the current user's check-in history from a remote service and lists it. onCreate builds
 * the screen, shows a progress dialog and starts the Connection task. Its background step first
 * fetches a status URL, and only when the body reads exactly "ONLINE" does it post base64-encoded
 * parameters, parse the XML reply and fill the shared results list. onPostExecute runs on the UI
 * thread: it dismisses the dialog, then either binds results to the lazy adapter or raises an
 * error banner through net_error. The banner lay_status slides in and out via showSetting and
 * hideSetting, and show_status records whether it is on screen.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.profile;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

import tr.brirovex.classes.CheckInHistoryItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class CheckInHistory extends Activity {
	LinearLayout top_left;
	MyTextView tv_baslik;
	String baslik = "";
	private ListView list;
	public lazy adapter;
	Activity m_activity;
	/**
	 * Written by Connection on the background thread and read in onPostExecute on the UI thread;
	 * each successful run replaces it with a new list.
	 */
	ArrayList<CheckInHistoryItem> results;
	/**
	 * After parsing, holds the records from the last "row" element, split on "[##]".
	 */
	public String[] part1;
	private TransparentProgressDialog pd;

	LinearLayout lay_status;
	private TextView tv_status_baslik;
	private TextView tv_status_message;
	ImageView img_status;
	/**
	 * True from the start of the show animation until the hide animation ends; hideSetting does
	 * nothing while it is false.
	 */
	boolean show_status = false;

	@Override
	protected void onResume() {
		super.onResume();
		// Drops the banner at once, with no animation, so it is not still showing when the
		// activity comes back to the foreground.
		if (lay_status != null) {
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;

		// The launching intent must carry extras; their "title" string becomes the header text.
		baslik = getIntent().getExtras().getString("title");

		pd = new TransparentProgressDialog(m_activity,
				getString(R.string.s_bekleyiniz), true);

		setContentView(R.layout.z_menu);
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
		// The empty view shows until an adapter with at least one row is set, which includes the
		// failure case.
		list.setEmptyView(findViewById(R.id.empty_list_view));

		tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);

		tv_status_message = (TextView) findViewById(R.id.tv_status_message);

		lay_status = (LinearLayout) findViewById(R.id.lay_status);
		lay_status.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap dismisses the banner before its 3000 ms timer would.
				hideSetting();
			}
		});

		img_status = (ImageView) findViewById(R.id.img_status);

		// The dialog is dismissed in onPostExecute on both success and failure.
		pd.show();
		new Connection().execute("");
	}

	protected void hideSetting() {

		// Skips the animation when the banner is already hidden, for example when a tap closed it
		// before the timer fired.
		if (show_status) {
			Animation a_in = AnimationUtils.loadAnimation(
					CheckInHistory.this, R.anim.grow_from_top);
			a_in.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Disabled while it slides out, so a tap cannot restart the animation.
					lay_status.setEnabled(false);
					lay_status.setClickable(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					show_status = false;
					// GONE is set only at the end, so the banner stays drawn for the whole
					// slide-out.
					lay_status.setVisibility(View.GONE);
					lay_status.setEnabled(true);
					lay_status.setClickable(true);
				}
			});
			lay_status.startAnimation(a_in);
		}
	}

	protected void showSetting() {
		Animation a_in = AnimationUtils.loadAnimation(CheckInHistory.this,
				R.anim.grow_from_bottom);
		a_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// show_status turns true at the start rather than the end, so a hide requested
				// during the slide-in still runs.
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
	 * type 0 gives the success style, 1 the error style, and any other value the warning style.
	 * The Handler posts to the calling thread's looper, which is the UI thread when called from
	 * onPostExecute, and hides the banner 3000 ms later.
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
			// Stays "false" unless every step finishes; an exception from any step is caught and
			// leaves it "false".
			String sonuc = "false";

			try {
				// SERVIS DURUMU
				URL url_cek = new URL(APP.online);
				HttpURLConnection conn = (HttpURLConnection) url_cek
						.openConnection();
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();

				InputStream stream = conn.getInputStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(stream, "UTF-8"));
				String line, fullResponse = "";
				try {
					// readLine drops line breaks, so a body of "ONLINE" followed by a newline
					// still matches below.
					while ((line = reader.readLine()) != null) {
						fullResponse += line;
					}
				} finally {
					reader.close();
					conn.disconnect();
				}

				// The match is exact and case-sensitive; any other status body ends the task with
				// "false".
				if (fullResponse.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					NodeList nl = null;

					// SERVIS SUNUCUSUNA KULLANICI CHECK-IN NOKTALARI LISTESINI
					// AL
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					// param1 carries the logged-in user's id, or "0" when no user is set; every
					// value is base64-encoded.
					nameValuePairs.add(new BasicNameValuePair("param1", APP
							.base64Encode((APP.main_user != null) ? APP.main_user.id
									: "0")));
					nameValuePairs.add(new BasicNameValuePair("param2", APP
							.base64Encode(APP.language_id)));
					nameValuePairs.add(new BasicNameValuePair("param3", APP
							.base64Encode("A")));

					String response = APP.post2(nameValuePairs,APP.path + "/friendship_services/get_checkin_history_data_list.php");
					if (response != null && !response.contentEquals("fail")) {
						// Drops everything up to and including the first '>' before parsing, such
						// as a leading XML declaration. With no '>' at all, indexOf returns -1 and
						// substring(0) keeps the whole response.
						Document result = parser
								.getDomElement(response.substring(response
										.indexOf(">") + 1));

						results = new ArrayList<CheckInHistoryItem>();
						if (result != null) {
							nl = result.getElementsByTagName("row");
						}

						// Each row's part1 value is base64-decoded and split into records on
						// "[##]", so part1 ends up with the last row's records.
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							part1 = APP.base64Decode(
									parser.getValue(e, "part1")).split(
									"\\[##\\]");
						}

						// A decoded value of "" splits into a single empty element, which counts
						// as no records: results stays empty and the empty view shows.
						if (part1 != null && !part1[0].contentEquals("")) {
							for (int i = 0; i < part1.length; i++) {
								// Fields are split on "[#]", and missing trailing fields become
								// "". For example, "a[#]b" gives a, b, "", "".
								String[] part2 = part1[i].split("\\[#\\]");

								CheckInHistoryItem miisFriendRequest = new CheckInHistoryItem(
										(part2.length > 0) ? part2[0] : "",
										(part2.length > 1) ? part2[1] : "",
										(part2.length > 2) ? part2[2] : "",
										(part2.length > 3) ? part2[3] : "");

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

			// doInBackground always returns "true" or "false", never null.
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

	/**
	 * Reads the list it is given by reference and keeps no copy of it.
	 */
	public class lazy extends BaseAdapter {
		private LayoutInflater inflater = null;
		private ArrayList<CheckInHistoryItem> data;

		public lazy(ArrayList<CheckInHistoryItem> d) {
			data = d;
			inflater = (LayoutInflater) LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return data.size();
		}

		public CheckInHistoryItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			// Positions double as ids, so ids are not stable across data changes.
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			CheckInHistoryItem e = data.get(position);

			View vi = convertView;
			ViewHolder holder;

			// A new row is inflated only when nothing is recycled. Its view lookups are cached in
			// a ViewHolder stored as the tag, and a recycled row reuses that holder.
			if (convertView == null) {
				holder = new ViewHolder();
				vi = inflater.inflate(R.layout.z_check_history_row, null);

				holder.title = (MyTextView) vi.findViewById(R.id.title);
				holder.date = (MyTextView) vi.findViewById(R.id.date);
				holder.address = (MyTextView) vi.findViewById(R.id.address);

				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			
			// Text is set on every call so that a recycled row does not keep the previous item's
			// values.
			holder.title.setText(e.getTitle());
			holder.date.setText(e.getDate());
			holder.address.setText(e.getAddress());

			return vi;
		}

		public class ViewHolder {
			MyTextView title;
			MyTextView date;
			MyTextView address;
		}
	}
}
