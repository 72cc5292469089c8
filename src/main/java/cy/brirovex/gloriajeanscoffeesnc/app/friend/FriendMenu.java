/*
 * Lists the signed-in user's friendship settings and sends changes to the on/off switches back to
 * the server. Every onResume, including the first one after onCreate, hides the status banner and
 * runs Connection. Connection checks that APP.online answers ONLINE, posts to
 * get_friendship_settings_data_list.php and splits the decoded part1 into FriendMenuItem rows for
 * a fresh lazy adapter. Rows of type "1" open FriendBlocked or FriendRequests when tapped, and
 * rows of type "2" show a SwitchButton. A switch change records the switch, its new state and its
 * toggle type in fields, detaches the listener and runs Connection2. On an OK reply the matching
 * flag on APP.main_user is updated; otherwise the switch is flipped back and net_error shows an
 * error banner that hides itself after three seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.friend;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kyleduo.switchbutton.SwitchButton;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.FriendMenuItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class FriendMenu extends Activity {
	Activity m_activity;
	private TransparentProgressDialog pd;
	/**
	 * Replaced as a whole after each successful load; switch tags are row positions into this
	 * list.
	 */
	ArrayList<FriendMenuItem> results;

	LinearLayout top_left;
	MyTextView tv_baslik;

	public lazy adapter;
	private ListView list;

	/**
	 * selected_toggle, selection and selected_toggle_type describe the one pending switch request;
	 * they are set on the UI thread before Connection2 starts and read by both of its halves.
	 */
	private SwitchButton selected_toggle;
	private CompoundButton.OnCheckedChangeListener listener;
	protected boolean selection;
	public String selected_toggle_type;
	public String sendPart1;

	/**
	 * Entries from the reply's last row, split on [##].
	 */
	public String[] part1;

	private TextView tv_status_baslik;
	private TextView tv_status_message;
	LinearLayout lay_status;
	ImageView img_status;
	/**
	 * True from the start of the show animation until the end of the hide animation; hideSetting
	 * does nothing while it is false.
	 */
	boolean show_status = false;

	@Override
	protected void onResume() {
		super.onResume();
		if (lay_status != null) {
			// Clears any banner left from before the pause, so a stale message doesn't sit over
			// the reloaded list.
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
		// pd is created in onCreate, which always runs before the first onResume, so it is set
		// here.
		pd.show();
		new Connection().execute("");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;

		pd = new TransparentProgressDialog(m_activity,
				getString(R.string.s_bekleyiniz), true);

		setContentView(R.layout.z_menu);

		top_left = (LinearLayout) findViewById(R.id.top_left);
		View.OnClickListener listener_top_left_click = new View.OnClickListener() {
			public void onClick(View v) {
				FriendMenu.this.finish();
			}
		};
		top_left.setOnClickListener(listener_top_left_click);
		tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_arkadaslik_ayarlari));

		list = (ListView) findViewById(R.id.list);
		list.setEmptyView(findViewById(R.id.empty_list_view));

		tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
		tv_status_message = (TextView) findViewById(R.id.tv_status_message);
		lay_status = (LinearLayout) findViewById(R.id.lay_status);
		View.OnClickListener listener_status = new View.OnClickListener() {
			public void onClick(View v) {
				hideSetting();
			}
		};
		lay_status.setOnClickListener(listener_status);
		img_status = (ImageView) findViewById(R.id.img_status);

		// One listener serves every switch; the switch's tag holds its row position as a string,
		// e.g. "3" picks results.get(3) and that item's toggle type.
		listener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
				SwitchButton button = (SwitchButton) buttonView;
				selection = isChecked;
				selected_toggle = button;
				selected_toggle_type = results.get(
						Integer.parseInt(selected_toggle.getTag().toString()))
						.getToggle();
				pd.show();
				new Connection2().execute("IMAGE_IDS");
				button.setChecked(isChecked);
				// detached until the server answers; re-attached in onPostExecute
				selected_toggle.setOnCheckedChangeListener(null);
			}
		};

	}

	/**
	 * Plays grow_from_top with the banner disabled and unclickable so it can't be retriggered
	 * mid-animation, then hides it and re-enables it at the end.
	 */
	protected void hideSetting() {
		if (show_status) {
			Animation anim = AnimationUtils.loadAnimation(FriendMenu.this,
					R.anim.grow_from_top);
			anim.setAnimationListener(new Animation.AnimationListener() {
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
			lay_status.startAnimation(anim);
		}
	}

	/**
	 * The banner becomes visible and show_status turns true when the animation starts; it stays
	 * disabled for clicks until the animation ends.
	 */
	protected void showSetting() {
		Animation anim = AnimationUtils.loadAnimation(FriendMenu.this,
				R.anim.grow_from_bottom);
		anim.setAnimationListener(new Animation.AnimationListener() {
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
		lay_status.startAnimation(anim);
	}

	/**
	 * type 0 styles the banner as success, 1 as error and any other value as warning; the banner
	 * then animates in, and a Handler on the calling thread's looper hides it after 3000 ms unless
	 * a tap hid it sooner.
	 */
	public void net_error(int type, String error_message) {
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
		tv_status_message.setText(error_message);
		showSetting();
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideSetting();
			}
		}, 3000);
	}

	/**
	 * Binds FriendMenuItem rows: type "1" items use _c_item_home, all others use _c_item_home2;
	 * getItemViewType maps them to 0 and 1 so a recycled view always has the matching layout.
	 */
	public class lazy extends BaseAdapter {
		private ArrayList<FriendMenuItem> data;
		private LayoutInflater inflater = null;

		public lazy(ArrayList<FriendMenuItem> d) {
			data = d;
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return data.size();
		}

		public FriendMenuItem getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return data.get(position).getType().contentEquals("1") ? 0 : 1;
		}

		@Override
		public View getView(int position, View vi, ViewGroup parent) {
			final FriendMenuItem item = data.get(position);
			if (vi == null) {

				if (item.getType().contentEquals("1")) {
					vi = inflater.inflate(R.layout._c_item_home, null);
				} else {
					vi = inflater.inflate(R.layout._c_item_home2, null);
				}

				vi.setTag("" + position);
			}
            MyTextView badge = (MyTextView) vi.findViewById(R.id.badge);
            MyTextView title = (MyTextView) vi.findViewById(R.id.title);
            SimpleDraweeView img = (SimpleDraweeView) vi.findViewById(R.id.img);
            SwitchButton toggle = (SwitchButton) vi.findViewById(R.id.toggle);

			title.setText(item.getName());

			badge.setText(item.getBadge());
			// The badge text must parse as an integer; e.g. "0" hides the badge and "2" shows it.
			if (Integer.parseInt(item.getBadge()) > 0) {
				badge.setVisibility(View.VISIBLE);
			} else {
				badge.setVisibility(View.GONE);
			}

			img.setImageURI(results.get(position).getImage());

			if (item.getType().contentEquals("2")) {
				// The tag is rewritten on every bind, so a recycled switch points at its current
				// row.
				toggle.setTag("" + position);
				toggle.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// a tap also changes the checked state, whose listener sends the request
						if (v == selected_toggle)
							return;
						// Records the same request fields as the change listener and starts
						// Connection2 with the switch's current state.
						SwitchButton button = (SwitchButton) v;
						boolean selection = button.isChecked();
						FriendMenu.this.selection = selection;
						selected_toggle = button;
						selected_toggle_type = results.get(
										Integer.parseInt(selected_toggle.getTag().toString()))
								.getToggle();
						pd.show();
						new Connection2().execute("IMAGE_IDS");
						button.setChecked(selection);
					}
				});
				// The listener is detached while the stored value ("1" means on) is applied, so
				// binding a row doesn't send a request, and is attached again afterwards.
				toggle.setOnCheckedChangeListener(null);
				toggle.setChecked(item.getValue().contentEquals("1"));
				toggle.setOnCheckedChangeListener(listener);
			}

			// Only type "1" rows react; a prep containing neither marker string does nothing.
			vi.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v4) {
					if (item.getType().contentEquals("1")) {
						if (item.getPrep().contains("SEGUEFORMYBLOCKLISTVIEW2")) {
							FriendMenu.this.startActivity(new Intent(
									m_activity, FriendBlocked.class)
									.putExtra("title", item.getName()));
						} else if (item.getPrep().contains(
								"SEGUEFORMYREQUESTSVIEW2")) {
							FriendMenu.this
									.startActivity(new Intent(m_activity,
											FriendRequests.class).putExtra(
											"call_type", "1"));
						}

					}
				}

			});

			return vi;
		}
	}

	private class Connection extends AsyncTask<String, Void, String> {
		/**
		 * Built on the worker thread and moved into results only when the load succeeds.
		 */
		private ArrayList<FriendMenuItem> loaded;

		protected String doInBackground(String... urls) {

			boolean calis = false;

			try {
				URL url = new URL(APP.online);

				String str = "";
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				// Same 10 s read and 15 s connect timeouts as Connection2; a failure lands in the
				// empty catch and yields "false".
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(15000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();
				BufferedReader reader = null;
				try {
					InputStream inputStream = urlConnection.getInputStream();
					reader = new BufferedReader(new InputStreamReader(
							inputStream, "UTF-8"));
					String line = "";
					while ((line = reader.readLine()) != null) {
						str += line;
					}
				} finally {
					// The connection is disconnected and the reader closed whether or not reading
					// throws.
					urlConnection.disconnect();
					if (reader != null)
						reader.close();
				}

				if (str.contentEquals("ONLINE")) {

					XMLParser parser = new XMLParser();

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("param1", APP
							.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
					params.add(new BasicNameValuePair("param2", APP
							.base64Encode(APP.language_id)));
					params.add(new BasicNameValuePair("param3", APP
							.base64Encode("A")));

					String xml_ok = APP.post2(
							params,
							APP.path + "/friendship_services/get_friendship_settings_data_list.php");

					if (xml_ok != null && !xml_ok.contentEquals("fail")) {
						// Drops the text up to the first '>', such as an XML declaration, before
						// DOM parsing; with no '>' the whole string is kept.
						xml_ok = xml_ok.substring(xml_ok.indexOf(">") + 1);
						String xml = xml_ok;
						Document doc_xml = parser.getDomElement(xml);
						loaded = new ArrayList<FriendMenuItem>();
						NodeList nList = null;
						if (doc_xml != null) {
							nList = doc_xml.getElementsByTagName("row");
						}

						Element e = null;
						// Only the last row's part1 survives the loop.
						for (int temp = 0; temp < nList.getLength(); temp++) {
							Node nNode = nList.item(temp);
							e = (Element) nNode;
							part1 = APP.base64Decode(
									parser.getValue(e, "part1")).split(
									"\\[##\\]");
						}

						// entries are separated by [##], fields within an entry by [#]
						if (!part1[0].contentEquals("")) {
							for (int i = 0; i < part1.length; i++) {

								// Example: a decoded part1 of a[#]b[##]c gives entries a[#]b and
								// c; the first yields fields a and b, the second yields c, and
								// absent fields up to seven become empty strings.
								String[] parts = part1[i].split("\\[#\\]");

								FriendMenuItem image_item = new FriendMenuItem(
										parts.length > 0 ? parts[0] : "",
										parts.length > 1 ? parts[1] : "",
										parts.length > 2 ? parts[2] : "",
										parts.length > 3 ? parts[3] : "",
										parts.length > 4 ? parts[4] : "",
										parts.length > 5 ? parts[5] : "",
                                        parts.length > 6 ? parts[6] : "");

								loaded.add(image_item);
							}
						}

						// Also reached when part1 decoded to an empty string: splitting "" gives
						// one empty entry, no item is added, and the list shows its empty view.
						calis = true;
					}
				} else {
					calis = false;
				}

			} catch (Exception e) {
			}

			return calis ? "true" : "false";
		}

		protected void onPostExecute(String result) {
			if (pd != null)
				pd.dismiss();
			// Each success installs a new adapter over the new list; on failure the previous list
			// stays and the error banner is shown.
			if (result.contentEquals("true")) {
				results = loaded;
				adapter = new lazy(results);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				net_error(1, getResources().getString(
						R.string.s_tekrar_deneyiniz));
			}
		}
	}

	private class Connection2 extends AsyncTask<String, Void, String> {

		protected String doInBackground(String... urls) {

			// Returns "true" only for an OK part1, "no" for any other part1 and "false" when
			// offline or on an exception; onPostExecute treats "no" and "false" alike.
			String calis = "false";

			try {
				URL url = new URL(APP.online);

				String str = "";
				HttpURLConnection urlConnection = (HttpURLConnection) url
						.openConnection();
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(15000);
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();
				BufferedReader reader = null;
				try {
					InputStream inputStream = urlConnection.getInputStream();
					reader = new BufferedReader(new InputStreamReader(
							inputStream, "UTF-8"));
					String line = "";
					while ((line = reader.readLine()) != null) {
						str += line;
					}
				} finally {
					urlConnection.disconnect();
					if (reader != null)
						reader.close();
				}

				if (str.contentEquals("ONLINE")) {

					XMLParser parser = new XMLParser();

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("param1", APP
							.base64Encode(APP.main_user.id)));
					params.add(new BasicNameValuePair("param2", APP
							.base64Encode(selected_toggle_type)));
					params.add(new BasicNameValuePair("param3", APP
							.base64Encode(selection ? "1" : "0")));
					params.add(new BasicNameValuePair("param4", APP
							.base64Encode("A")));
					params.add(new BasicNameValuePair("param5", APP
							.base64Encode(APP.language_id)));

					String xml_ok = APP.post2(
							params,
							APP.path + "/friendship_services/send_close_setting_request.php");

					if (xml_ok != null && !xml_ok.contentEquals("fail")) {
						xml_ok = xml_ok.substring(xml_ok.indexOf(">") + 1);
						String xml = xml_ok;
						Document doc_xml = parser.getDomElement(xml);
						NodeList nList_id = null;
						if (doc_xml != null) {
							nList_id = doc_xml.getElementsByTagName("row");
						}
						Element e = null;
						// Cleared first, so a part1 from an earlier request is never reused.
						sendPart1 = null;
						for (int temp = 0; temp < nList_id.getLength(); temp++) {
							Node nNode = nList_id.item(temp);
							e = (Element) nNode;
							sendPart1 = APP
									.base64Decode(parser.getValue(e, "part1"));
						}

						if (sendPart1.contentEquals("OK")) {
							calis = "true";
						} else {
							calis = "no";
						}
					}
				}

			} catch (Exception e) {
			}

			return calis;
		}

		protected void onPostExecute(String result) {
			if (pd != null)
				pd.dismiss();
			
			if (result.contentEquals("true")) {
				// Toggle type "1" updates the profile flag and any other type updates the chat
				// flag, keeping APP.main_user in step with the server.
				if (selected_toggle_type.contentEquals("1")) {
					APP.main_user.setProfile(selection ? "1" : "0");
				} else {
					APP.main_user.setChat(selection ? "1" : "0");
				}
				// Re-attaching ends the pending state that the change listener began by detaching
				// itself.
				selected_toggle.setOnCheckedChangeListener(listener);
			} else {
				// revert the switch to its previous state
				selected_toggle.setChecked(!selection);
				net_error(1, getResources().getString(
						R.string.s_tekrar_deneyiniz));
				// Attached only after the revert above, so when the change listener had detached
				// itself, flipping the switch back doesn't send another request.
				selected_toggle.setOnCheckedChangeListener(listener);
			}
		}

	}

}
