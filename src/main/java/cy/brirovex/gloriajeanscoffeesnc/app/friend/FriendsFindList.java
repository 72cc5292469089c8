/*
 * Loads a list of people from a server and shows them three to a row, with a popup that filters by
 * the options in selectioon_icons or by a city from Main.part_cities. onCreate builds the views,
 * shows the progress dialog and starts a Connection task. That task reads GPS, checks a status
 * URL, posts the encoded filter values and parses the reply into FriendListItem rows held in
 * results. onPostExecute then wraps those rows in a new lazy adapter. Tapping a person opens
 * FriendFindListSub, and an "OK" result shows the status banner and reloads; net_error,
 * showSetting and hideSetting drive that banner through the shared show_status flag.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.friend;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import cn.gavinliu.android.lib.shapedimageview.ShapedImageView;

import com.faradaj.blurbehind.BlurBehind;
import com.faradaj.blurbehind.OnBlurCompleteListener;
import com.skyfishjy.library.RippleBackground;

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
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.FriendListItem;
import tr.brirovex.extras.GPSTracker;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class FriendsFindList extends Activity {
	Activity m_activity;
	/**
	 * Holds the decoded part1 field of the last parsed row, split on "[##]". Each entry is one
	 * person, split again on "[#]" into up to four values, and three entries in a row make one
	 * list row.
	 */
	public String[] part1;
	/**
	 * Replaced by each background load and read in onPostExecute on the UI thread to build the
	 * adapter.
	 */
	ArrayList<FriendListItem> results;
	private ListView list;
	/**
	 * Replaced on each successful load; showInfo reads the item at selected_pos from it, so a tap
	 * is resolved against the latest list.
	 */
	public lazy adapter;
	private ShapedImageView img;
	private RippleBackground rippleBackground;
	/* ------SELECTION------- */
	int[] selectioon_icons = { R.drawable.ic_select_all,
			R.drawable.ic_select_male, R.drawable.ic_select_female,
			R.drawable.ic_select_near };
	/**
	 * Matches selectioon_icons index by index in lazy_gender, so both arrays must keep the same
	 * length. The last index is the city choice, which opens a second popup instead of loading at
	 * once.
	 */
	int[] selectioon_names = { R.string.s_filtre_tumu,
			R.string.s_filtre_erkek, R.string.s_filtre_kadin,
			R.string.s_filtre_sehir };
	protected lazy_gender adapter_filtre;
	private lazy_city adapter_filtre_city;
	LinearLayout top_right, top_left;
	MyTextView tv_baslik;
	/**
	 * Set from the "title" extra of the starting intent and shown in tv_baslik.
	 */
	String baslik = "";
	/**
	 * True from the start of the show animation until the hide animation ends. hideSetting does
	 * nothing while it is false, so a second hide, such as the delayed one after a tap, is
	 * ignored.
	 */
	boolean show_status = false;
	LinearLayout lay_status;
	private TextView tv_status_baslik;
	private TextView tv_status_message;
	ImageView img_status;
	private TransparentProgressDialog pd;
	/* ------- SELECTION ------ */
	public int gender = 0;
	/**
	 * Stay 0 until a load finds the tracker able to give a location; the last fix is then kept and
	 * sent by later loads.
	 */
	public double lat = 0;
	public double lon = 0;
	private GPSTracker gps;
	/**
	 * Empty until a city is picked, and not cleared when a gender option is chosen afterwards, so
	 * that city is still sent.
	 */
	private String city = "";
	LinearLayout lay_select;
	/**
	 * Set by the row click listeners just before showInfo, which reads both to build the intent
	 * for FriendFindListSub.
	 */
	int selected_type = 0, selected_pos = 0;

	/**
	 * Hides the banner at once, with no animation, whenever the screen comes back, and clears
	 * show_status so hideSetting stays in step.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (lay_status != null) {
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
	}

	private void hideKeyboard(EditText et) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = FriendsFindList.this;
		gps = new GPSTracker(m_activity);
		// getExtras returns null when the intent has no extras, so the starting intent must carry
		// a "title" extra bundle or this line throws.
		baslik = getIntent().getExtras().getString("title");
		pd = new TransparentProgressDialog(m_activity,
				getString(R.string.s_bekleyiniz), true);
		setContentView(R.layout.z_friends_find_list);
		img = (ShapedImageView) findViewById(R.id.img);
		// APP.main_user is dereferenced here, so it must be set before this activity starts.
		Main.imageLoadeCircler.DisplayImage(APP.main_user.getImage(), img);
		lay_select = (LinearLayout) findViewById(R.id.lay_select);
		top_right = (LinearLayout) findViewById(R.id.top_right);
		// Builds a fresh popup and adapter on each tap, anchored under lay_select.
		top_right.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final ListPopupWindow popup = new ListPopupWindow(m_activity);
				popup.setAnchorView(lay_select);
				popup.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
				popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parentView, View v,
							int position, long id) {
						// Positions 0 to 2 become the gender value and trigger a reload with the
						// current city. For example, picking index 1 sends gender "1". The last
						// position instead opens the city list.
						if (position != selectioon_icons.length - 1) {
							gender = position;
							pd.show();
							new Connection().execute("");
							popup.dismiss();
						} else {
							popup.dismiss();
							final ListPopupWindow popup1 = new ListPopupWindow(
									m_activity);
							popup1.setAnchorView(lay_select);
							popup1.setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
							popup1.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
							popup1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parentView,
										View v, int position, long id) {
									// Gender is set to the last option index, 3 with four icons,
									// and city to the tapped Main.part_cities entry. lazy_city
									// lists that same array, so the positions match.
									gender = selectioon_icons.length - 1;
									city = Main.part_cities[position];
									pd.show();
									new Connection().execute("");
									popup1.dismiss();
								}
							});
							adapter_filtre_city = new lazy_city();
							popup1.setAdapter(adapter_filtre_city);
							popup1.show();
						}
					}
				});
				adapter_filtre = new lazy_gender();
				popup.setAdapter(adapter_filtre);
				popup.show();
			}

		});
		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(baslik);
		list = (ListView) findViewById(R.id.list);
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
		rippleBackground = (RippleBackground) findViewById(R.id.content);
		rippleBackground.startRippleAnimation();
		// The dialog is shown before each Connection run and dismissed in onPostExecute whatever
		// the outcome.
		pd.show();
		new Connection().execute("");
	}

	/**
	 * Plays grow_from_top on the banner with clicks disabled, then hides it and clears show_status
	 * when the animation ends.
	 */
	protected void hideSetting() {
		if (show_status) {
			Animation animFadeIn = AnimationUtils.loadAnimation(this,
					R.anim.grow_from_top);
			animFadeIn.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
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
			lay_status.startAnimation(animFadeIn);
		}

	}

	/**
	 * show_status is set at the start of the animation, not the end, so a tap or timed hide during
	 * the grow animation still takes effect.
	 */
	@SuppressLint("ResourceAsColor")
	protected void showSetting() {
		Animation animFadeIn = AnimationUtils.loadAnimation(this,
				R.anim.grow_from_bottom);
		animFadeIn.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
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
		lay_status.startAnimation(animFadeIn);
	}

	/**
	 * type 0 gives the success look, 1 the error look and any other value the warning look. The
	 * banner then shows and hides itself after 3000 ms.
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
		// new Handler() binds to the calling thread's looper, so net_error must run on a looper
		// thread. The shown callers, onActivityResult and onPostExecute, both run on the UI
		// thread.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideSetting();
			}
		}, 3000);
	}

	/**
	 * Lists Main.part_cities in array order, so a popup position indexes that array directly.
	 */
	public class lazy_city extends BaseAdapter {
		private LayoutInflater inflater = null;

		public lazy_city() {
			inflater = LayoutInflater.from(FriendsFindList.this.m_activity);
		}

		@Override
		public int getCount() {
			return Main.part_cities.length;
		}

		@Override
		public Object getItem(int position) {
			return Main.part_cities[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Reuses a recycled row and its ViewHolder when one is passed, and inflates and tags a
			// new one only when convertView is null.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.z_friend_filter_row2,
						null);
				holder.title = (MyTextView) convertView.findViewById(R.id.title);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			holder.title.setText(Main.part_cities[position]);
			return convertView;
		}

		public class ViewHolder {
			MyTextView title;
		}
	}

	/**
	 * One row per entry of selectioon_icons, with the text taken from selectioon_names at the same
	 * index.
	 */
	public class lazy_gender extends BaseAdapter {
		private LayoutInflater inflater = null;

		public lazy_gender() {
			inflater = LayoutInflater.from(FriendsFindList.this.m_activity);
		}

		@Override
		public int getCount() {
			return selectioon_icons.length;
		}

		@Override
		public Object getItem(int position) {
			return selectioon_icons[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.z_friend_filter_row,
						null);
				holder.title = (MyTextView) convertView.findViewById(R.id.title);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			holder.title.setText(selectioon_names[position]);
			holder.img.setImageResource(selectioon_icons[position]);
			return convertView;
		}

		public class ViewHolder {
			ImageView img;
			MyTextView title;
		}
	}

	// ------------FRIEND LIST----------------//
	public class lazy extends BaseAdapter {
		/**
		 * Each FriendListItem holds up to three people addressed as slot 1 to 3, and getView shows
		 * a slot only when its id is non-empty.
		 */
		private ArrayList<FriendListItem> data;
		private LayoutInflater inflater = null;

		public lazy(ArrayList<FriendListItem> d) {
			data = d;
			inflater = LayoutInflater.from(FriendsFindList.this.m_activity);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public FriendListItem getItem(int i) {
			return data.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View vi = convertView;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				vi = inflater.inflate(R.layout.z_friends_find_list_row, null);
				holder.name1 = (MyTextView) vi.findViewById(R.id.name1);
				holder.name2 = (MyTextView) vi.findViewById(R.id.name2);
				holder.name3 = (MyTextView) vi.findViewById(R.id.name3);
				holder.lay1 = (LinearLayout) vi.findViewById(R.id.lay1);
				holder.lay2 = (LinearLayout) vi.findViewById(R.id.lay2);
				holder.lay3 = (LinearLayout) vi.findViewById(R.id.lay3);
				holder.img1 = (ShapedImageView) vi.findViewById(R.id.img1);
				holder.img2 = (ShapedImageView) vi.findViewById(R.id.img2);
				holder.img3 = (ShapedImageView) vi.findViewById(R.id.img3);
				vi.setTag(holder);
			} else
				holder = (ViewHolder) vi.getTag();

			// A slot with an empty id is hidden. Parsing fills missing people with "", so 7 people
			// give three rows and the last row shows only slot 1.
			if (data.get(position).getId(1).contentEquals(""))
				holder.lay1.setVisibility(View.GONE);
			else {
				holder.lay1.setVisibility(View.VISIBLE);
				// Picks one of the zoom animations at random for this slot, so slots do not all
				// animate alike; setAnimation attaches it to the slot's layout.
				int rn = new Random().nextInt(2);
				if (rn == 0)
					holder.zoomin1 = AnimationUtils.loadAnimation(m_activity,
							R.anim.zoom_enter_list);
				else if (rn == 1)
					holder.zoomin1 = AnimationUtils.loadAnimation(m_activity,
							R.anim.zoom1);
				else if (rn == 2)
					holder.zoomin1 = AnimationUtils.loadAnimation(m_activity,
							R.anim.zoom2);
				holder.lay1.setAnimation(holder.zoomin1);

				Main.imageLoadeCircler.DisplayImage(
						data.get(position).getImage(1), holder.img1);
				holder.name1.setText(data.get(position).getName(1));
				// The listener is set again on every bind, because a recycled view now stands for
				// a different position.
				holder.lay1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selected_type = 1;
						// position is captured per bind, and selected_pos later indexes the adapter in
						// showInfo. selected_type, 1 to 3, tells which of the row's three people
						// was tapped.
						selected_pos = position;
						showInfo();
					}
				});
			}
			// Same handling as slot 1, for the row's second person.
			if (data.get(position).getId(2).contentEquals(""))
				holder.lay2.setVisibility(View.GONE);
			else {
				holder.lay2.setVisibility(View.VISIBLE);
				int rn = new Random().nextInt(2);
				if (rn == 0)
					holder.zoomin2 = AnimationUtils.loadAnimation(m_activity,
							R.anim.zoom_enter_list);
				else if (rn == 1)
					holder.zoomin2 = AnimationUtils.loadAnimation(m_activity,
							R.anim.zoom1);
				else if (rn == 2)
					holder.zoomin2 = AnimationUtils.loadAnimation(m_activity,
							R.anim.zoom2);
				holder.lay2.setAnimation(holder.zoomin2);

				Main.imageLoadeCircler.DisplayImage(
						data.get(position).getImage(2), holder.img2);
				holder.name2.setText(data.get(position).getName(2));
				holder.lay2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selected_type = 2;
						selected_pos = position;
						showInfo();
					}
				});
			}
			// Same handling as slot 1, for the row's third person.
			if (data.get(position).getId(3).contentEquals(""))
				holder.lay3.setVisibility(View.GONE);
			else {
				holder.lay3.setVisibility(View.VISIBLE);
				int rn = new Random().nextInt(2);
				if (rn == 0)
					holder.zoomin3 = AnimationUtils.loadAnimation(m_activity,
							R.anim.zoom_enter_list);
				else if (rn == 1)
					holder.zoomin3 = AnimationUtils.loadAnimation(m_activity,
							R.anim.zoom1);
				else if (rn == 2)
					holder.zoomin3 = AnimationUtils.loadAnimation(m_activity,
							R.anim.zoom2);
				holder.lay3.setAnimation(holder.zoomin3);

				Main.imageLoadeCircler.DisplayImage(
						data.get(position).getImage(3), holder.img3);
				holder.name3.setText(data.get(position).getName(3));
				holder.lay3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						selected_type = 3;
						selected_pos = position;
						showInfo();
					}
				});
			}
			return vi;
		}

		public class ViewHolder {
			MyTextView name1, name2, name3;
			LinearLayout lay1, lay2, lay3;
			ShapedImageView img1, img2, img3;
			Animation zoomin1, zoomin2, zoomin3;
		}
	}

	/**
	 * Blurs the current screen with BlurBehind, then starts FriendFindListSub with request code 0.
	 * The blur call's exceptions are discarded, and the tap then has no effect.
	 */
	protected void showInfo() {
		try {
			BlurBehind.getInstance().execute(m_activity,
					new OnBlurCompleteListener() {
						@Override
						public void onBlurComplete() {
							final Intent menu_screen = new Intent(m_activity,
									FriendFindListSub.class);
							menu_screen.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							// putExtra accepts the item only as a Serializable or Parcelable, so
							// FriendListItem is one of these. type tells the sub screen which of
							// the item's three people to use.
							menu_screen.putExtra("item", adapter
									.getItem(selected_pos));
							menu_screen.putExtra("type", selected_type);
							startActivityForResult(menu_screen, 0);
						}
					});
		} catch (Exception e) {
		}
	}

	/**
	 * Acts only on request code 0 with RESULT_OK. "OK" shows the success banner with the "mes"
	 * text and reloads, "FAIL" shows a warning, and a null or other result is ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (resultCode == Activity.RESULT_OK) {
				String result = data.getStringExtra("result");
				String ma = data.getStringExtra("mes");
				if (result != null) {
					if (result.contentEquals("OK")) {
						net_error(0, ma);
						// This reload does not show the progress dialog, unlike the reloads
						// started from the filter popups.
						new Connection().execute("");
					} else if (result.contentEquals("FAIL"))
						net_error(2, ma);
				}
			}
		}
	}

	// ---------------NET-----------------//
	private class Connection extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			// Refreshes lat and lon only when the tracker can give a location; otherwise the
			// previous values, 0 at first, are sent.
			if (gps.canGetLocation()) {
				lat = gps.getLatitude();
				lon = gps.getLongitude();
			}
			HttpURLConnection conn = null;
			BufferedReader br = null;
			try {
				// First fetches APP.online and goes on only if its body equals "ONLINE". Lines are
				// joined with no separator, so a body split over lines would not match.
				String URL = APP.online;
				URL url = new URL(URL);
				conn = (HttpURLConnection) url
						.openConnection();
				// Read timeout 10 s, connect timeout 15 s; a timeout throws and ends in the catch
				// that returns "false".
				conn.setReadTimeout(10000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("GET");
				conn.setDoInput(true);
				conn.connect();
				InputStream stream = conn.getInputStream();
				InputStreamReader isr = new InputStreamReader(stream, "UTF-8");
				br = new BufferedReader(isr);
				String r = "";
				String line;
				while ((line = br.readLine()) != null) {
					r += line;
				}
				if (r.contentEquals("ONLINE")) {
					XMLParser parser = new XMLParser();
					NodeList nl = null;
					List<NameValuePair> params1 = new ArrayList<NameValuePair>();
					// Every value is passed through APP.base64Encode. param1 is the user id, or
					// "0" with no main user, and gender and the coordinates go as decimal strings,
					// for example "3" and "0.0" with no fix.
					params1.add(new BasicNameValuePair("param1", APP
							.base64Encode((APP.main_user != null) ? APP.main_user.id
									: "0")));
					params1.add(new BasicNameValuePair("param2", APP
							.base64Encode(gender + "")));
					params1.add(new BasicNameValuePair("param3", APP
							.base64Encode(city)));
					params1.add(new BasicNameValuePair("param4", APP
							.base64Encode(lat + "")));
					params1.add(new BasicNameValuePair("param5", APP
							.base64Encode(lon + "")));
					params1.add(new BasicNameValuePair("param6", APP
							.base64Encode(APP.language_id)));
					params1.add(new BasicNameValuePair("param7", APP
							.base64Encode("A")));
					String results = APP.post2(
							params1,
							APP.path
									+ "/friendship_services/get_random_people_list.php");
					// A null reply or the literal "fail" counts as failure and leads to the error
					// banner.
					if (results != null && !results.contentEquals("fail")) {
						// Drops everything up to and including the first '>', such as an XML
						// declaration, before parsing. With no '>' the index is -1 and
						// substring(0) keeps the whole string.
						String XML = results
								.substring(results.indexOf(">") + 1);
						Document doc = parser.getDomElement(XML);
						// A fresh list on each load, so rows from an earlier filter never carry
						// over.
						FriendsFindList.this.results = new ArrayList<FriendListItem>();
						if (doc != null)
							nl = doc.getElementsByTagName("row");
						// Each pass overwrites the field part1, so only the last "row" element's
						// part1 value is kept for the loop below.
						for (int i = 0; i < nl.getLength(); i += 1) {
							Element e = (Element) nl.item(i);
							part1 = APP.base64Decode(parser.getValue(e, "part1"))
									.split("\\[##\\]");
						}
						// These locals shadow the field part1, which is why the field is named
						// through FriendsFindList.this below.
						String[] part1;
						String[] part2;
						String[] part3;
						FriendListItem item;
						// Splitting an empty string yields one empty entry, so an empty first
						// entry means no people: results stays empty and the empty view shows.
						if (!FriendsFindList.this.part1[0].contentEquals(""))
							for (int i = 0; i < FriendsFindList.this.part1.length; i += 3) {
								// Entries i, i+1 and i+2 form one row; 7 entries give rows at i =
								// 0, 3 and 6. Resetting part2 and part3 to empty arrays makes
								// absent people fall back to "" fields.
								part2 = new String[0];
								part3 = new String[0];
								part1 = FriendsFindList.this.part1[i].split("\\[#\\]");
								if (FriendsFindList.this.part1.length > i + 1)
									part2 = FriendsFindList.this.part1[i + 1]
											.split("\\[#\\]");
								if (FriendsFindList.this.part1.length > i + 2)
									part3 = FriendsFindList.this.part1[i + 2]
											.split("\\[#\\]");
								// Each person contributes up to four "[#]"-separated values, with
								// "" for any that are missing, in the constructor's order: person
								// one, then two, then three.
								item = new FriendListItem(
										part1.length > 0 ? part1[0] : "",
										part1.length > 1 ? part1[1] : "",
										part1.length > 2 ? part1[2] : "",
										part1.length > 3 ? part1[3] : "",
										part2.length > 0 ? part2[0] : "",
										part2.length > 1 ? part2[1] : "",
										part2.length > 2 ? part2[2] : "",
										part2.length > 3 ? part2[3] : "",
										part3.length > 0 ? part3[0] : "",
										part3.length > 1 ? part3[1] : "",
										part3.length > 2 ? part3[2] : "",
										part3.length > 3 ? part3[3] : "");
								FriendsFindList.this.results.add(item);
							}
						return "true";
					} else
						return "false";
				} else
					return "false";
			} catch (Exception e) {
				// Any exception, including a parse failure, reports "false", and onPostExecute
				// then shows the retry error.
				return "false";
			} finally {
				// The reader and connection are closed on every path, and an error while closing
				// the reader is ignored.
				try {
					if (br != null)
						br.close();
				} catch (Exception e) {
				}
				if (conn != null)
					conn.disconnect();
			}
		}

		@Override
		protected void onPostExecute(String sonuc) {
			if (pd != null)
				pd.dismiss();
			// Runs on the UI thread. Success swaps in a new adapter over results and sets the
			// empty view, and any other result shows the error banner.
			if (sonuc.contentEquals("true")) {
				list.setEmptyView(findViewById(R.id.empty_list_view));
				adapter = new lazy(results);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
		}
	}
}
