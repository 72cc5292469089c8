/*
 * Shows a grid of products for one menu entry, chosen by the "title", "main_id" and "type" extras
 * of the launching intent, and lets the user filter it by text. onCreate wires the views, shows a
 * progress dialog and starts Connection, which first checks that the server answers "ONLINE" and
 * then posts the request and parses the reply into ProductItem objects. On success, onPostExecute
 * builds the lazy adapter and only then attaches the search watcher, so typing has no effect until
 * the list is loaded. Failures go to net_error, which slides a status banner in and hides it again
 * after three seconds; onResume resets both the banner and the search bar.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.koushikdutta.ion.Ion;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.MyVideoDialog;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.classes.ProductItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

public class MenuSub extends Activity {

	/**
	 * Null until Connection succeeds; the item click listener and the search watcher read it, and
	 * the watcher is only registered after it is set.
	 */
	public lazy adapter;
	MyTextView tv_baslik, cancel;
	EditText et_search;
	LinearLayout top_left, lay_status, lay_search;
	ImageView img_status;
	RelativeLayout rl_search;
	Activity m_activity;
	private String main_id;
	private GridView list;
	private int width, height;
	public String type;
	public String[] part1;
	private TransparentProgressDialog pd;
	ArrayList<ProductItem> results;
	/**
	 * True while the search field is expanded; keeps a tap on lay_search from reopening an already
	 * open search.
	 */
	boolean search = false;
	String baslik = "";
	/**
	 * True from the start of the show animation until the end of the hide animation; hideSetting
	 * does nothing while it is false.
	 */
	boolean show_status = false;

	View.OnClickListener click = new View.OnClickListener() {
		public void onClick(View arg0) {
			if (!search)
				openSearch();
		}
	};

	private TextView tv_status_message, tv_status_baslik;

	@Override
	protected void onResume() {
		super.onResume();
		// Hides the banner at once, without animation, so it does not linger after returning from
		// a product page. onResume also runs right after onCreate, so closeSearch sets the initial
		// collapsed state.
		if (lay_status != null) {
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}
		closeSearch();
	}

	private void openSearch() {
		search = true;
		cancel.setVisibility(View.VISIBLE);
		et_search.setText("");
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) et_search.getLayoutParams();
		// Widening the field's weight from the collapsed 20 to 65 makes room for the text while
		// the cancel button is shown.
		lp.weight = 65;
		et_search.setLayoutParams(lp);
		et_search.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(et_search, InputMethodManager.SHOW_IMPLICIT);
		lay_search.setVisibility(View.GONE);
	}

	private void closeSearch() {
		search = false;
		cancel.setVisibility(View.GONE);
		et_search.setText("");
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) et_search.getLayoutParams();
		lp.weight = 20;
		et_search.setLayoutParams(lp);
		hideKeyboard(et_search);
		lay_search.setVisibility(View.VISIBLE);
	}

	private void hideKeyboard(EditText et_search) {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et_search.getWindowToken(), 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_activity = this;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;
		// Two columns at 95% of screen width: for a 1080 px screen, width becomes (1080*0.95)/2 =
		// 513 and height 513*1.5 = 769 after truncation. Height is computed first because the next
		// line overwrites width.
		height = (int) (((width * 0.95f) / 2) * 1.5f);
		width = (int) ((width * 0.95f) / 2);

		// getExtras() must be non-null, so the caller has to supply these extras; missing keys
		// give null strings, which are later base64-encoded as request parameters.
		baslik = getIntent().getExtras().getString("title");
		main_id = getIntent().getExtras().getString("main_id");
		type = getIntent().getExtras().getString("type");

		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		setContentView(R.layout.z_menu_sub);

		top_left = (LinearLayout) findViewById(R.id.top_left);
		top_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		tv_baslik = (MyTextView) findViewById(R.id.tv_baslik);
		tv_baslik.setText(baslik);

		list = (GridView) findViewById(R.id.list);
		View emptyView = findViewById(R.id.empty_list_view);
		list.setEmptyView(emptyView);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				Intent myIntent = new Intent(m_activity, MenuSubSub.class);
				// Uses the adapter's current, possibly filtered list, so the position matches the
				// tile the user sees.
				myIntent.putExtra("item", (Serializable) adapter.worldpopulationlist.get(i));
				startActivity(myIntent);
			}
		});

		tv_status_baslik = (TextView) findViewById(R.id.tv_status_baslik);
		tv_status_message = (TextView) findViewById(R.id.tv_status_message);

		lay_status = (LinearLayout) findViewById(R.id.lay_status);

		lay_status.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				hideSetting();
			}
		});
		img_status = (ImageView) findViewById(R.id.img_status);

		et_search = (EditText) findViewById(R.id.et_search);
		cancel = (MyTextView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				closeSearch();
			}
		});

		rl_search = (RelativeLayout) findViewById(R.id.rl_search);
		rl_search.setVisibility(View.VISIBLE);

		lay_search = (LinearLayout) findViewById(R.id.lay_search);
		lay_search.setOnClickListener(click);

		pd.show();
		// The progress dialog is dismissed in onPostExecute whatever the outcome.
		new Connection().execute("");
	}

	protected void hideSetting() {
		if (show_status) {
			Animation slideUpIn = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
			slideUpIn.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {
					// Clicks are disabled for the length of the animation so a tap cannot start a
					// second hide midway.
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
			lay_status.startAnimation(slideUpIn);
		}
	}

	protected void showSetting() {
		Animation slideUpIn = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
		slideUpIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				// Made visible at animation start, not end, so the slide-in is actually drawn.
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
		lay_status.startAnimation(slideUpIn);
	}

	public void net_error(final int success, final String message) {
		// 0 selects the success style, 1 the error style, and any other value the warning style;
		// this class only calls it with 1.
		if (success == 0) {
			img_status.setImageResource(R.drawable.s_success);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		} else if (success == 1) {
			img_status.setImageResource(R.drawable.s_error);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
			tv_status_baslik.setText(getString(R.string.s_hata));
		} else {
			img_status.setImageResource(R.drawable.s_warning);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
			tv_status_baslik.setText(getString(R.string.s_uyari));
		}
		tv_status_message.setText(message);
		showSetting();

		final Handler handler = new Handler();
		// The banner hides itself 3000 ms later; if the user already tapped it away, show_status
		// is false and hideSetting does nothing.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideSetting();
			}
		}, 3000);
	}

	/**
	 * Keeps two lists: data is a private copy of everything loaded, and worldpopulationlist is
	 * what the grid shows, replaced by filter.
	 */
	public class lazy extends BaseAdapter {

		private ArrayList<ProductItem> data;
		private List<ProductItem> worldpopulationlist = null;
		private LayoutInflater inflater = null;

		public class ViewHolder {
			public TextView title, desc, button;
			public SimpleDraweeView img;
			public ImageView prom, prom2;
		}

		public lazy(ArrayList<ProductItem> all_data) {
			data = all_data;
			inflater = LayoutInflater.from(m_activity);
			// The shown list starts as the caller's list itself, while data gets its own copy, so
			// filtering never loses items.
			this.worldpopulationlist = all_data;
			this.data = new ArrayList<ProductItem>();
			this.data.addAll(worldpopulationlist);
		}

		public int getCount() {
			return worldpopulationlist.size();
		}

		public ProductItem getItem(int position) {
			return worldpopulationlist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View list_item, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and their child views cached in a ViewHolder tag, so recycled
			// rows skip findViewById.
			if (list_item == null) {
				holder = new ViewHolder();
				list_item = inflater.inflate(R.layout.z_menu_sub_row2, null);

				holder.title = (TextView) list_item.findViewById(R.id.title);
				holder.desc = (TextView) list_item.findViewById(R.id.desc);
				holder.img = (SimpleDraweeView) list_item.findViewById(R.id.img);
				holder.prom = (ImageView) list_item.findViewById(R.id.prom);
				holder.button = (TextView) list_item.findViewById(R.id.button);
				holder.prom2 = (ImageView) list_item.findViewById(R.id.prom2);

				list_item.setTag(holder);
			} else {
				holder = (ViewHolder) list_item.getTag();
			}

			holder.title.setText(worldpopulationlist.get(position).getTitle());
			holder.desc.setText(worldpopulationlist.get(position).getDesc());

			if (!worldpopulationlist.get(position).getProm().contentEquals("")) {
				Ion.with(holder.prom).load(worldpopulationlist.get(position).getProm());
			} else {
				// Cleared explicitly because a recycled row would otherwise keep the previous
				// product's image.
				holder.prom.setImageDrawable(null);
			}

			// Set on every bind so the listener captures this row's position rather than the one
			// the recycled view first showed.
			holder.prom2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(m_activity, MyVideoDialog.class).putExtra("url", worldpopulationlist.get(position).getProm2()));
				}
			});

			if (!worldpopulationlist.get(position).getButton().contentEquals("")) {
				holder.button.setVisibility(View.VISIBLE);
				holder.button.setText(worldpopulationlist.get(position).getButton());
			} else {
				holder.button.setVisibility(View.GONE);
				// Text is reset as well as hidden so a recycled row shows no stale label.
				holder.button.setText("");
			}

			holder.img.setImageURI(worldpopulationlist.get(position).getImage());
			return list_item;
		}

		/**
		 * Matches case-insensitively against title or description; for "lat", a product titled
		 * "Caffe Latte" is kept. An empty string restores the full copy.
		 */
		public void filter(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());
			worldpopulationlist = new ArrayList<ProductItem>();
			if (charText.length() == 0) {
				worldpopulationlist.addAll(data);
			} else {
				for (ProductItem wp : data) {
					if (wp.getTitle().toLowerCase(Locale.getDefault()).contains(charText) || wp.getDesc().toLowerCase(Locale.getDefault()).contains(charText)) {
						worldpopulationlist.add(wp);
					}
				}
			}
			notifyDataSetChanged();
		}
	}

	private class Connection extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			try {
				String status = "false";
				// A plain GET to APP.online must return exactly "ONLINE"; lines are joined without
				// separators. Any other body leaves status "false" and skips the product request.
				URL url = new URL(APP.online);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				String line, result = "";
				try {
					// Times out after 15 s to connect and 10 s to read; the timeout exception is
					// caught below and becomes "false".
					connection.setReadTimeout(10000);
					connection.setConnectTimeout(15000);
					connection.setRequestMethod("GET");
					connection.setDoInput(true);
					connection.connect();
					InputStream inputStream = connection.getInputStream();
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
					try {
						while ((line = bufferedReader.readLine()) != null)
							result += line;
					} finally {
						bufferedReader.close();
					}
				} finally {
					connection.disconnect();
				}
				if (result.contentEquals("ONLINE")) {
					final XMLParser parser = new XMLParser();
					String response = "";
					List<NameValuePair> p0 = new ArrayList<NameValuePair>();
					// Every parameter is base64-encoded; a guest without main_user is sent as user
					// "0".
					p0.add(new BasicNameValuePair("param3", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0"))); // userid
					p0.add(new BasicNameValuePair("param1", APP.base64Encode(main_id)));
					p0.add(new BasicNameValuePair("param2", APP.base64Encode(type)));
					p0.add(new BasicNameValuePair("param4", APP.base64Encode(APP.language_id))); // language_id
					p0.add(new BasicNameValuePair("param5", APP.base64Encode("A")));

					response = APP.post2(p0, APP.path + "/get_products_data_list.php");
					// A null reply or the literal "fail" leaves status "false", which
					// onPostExecute reports as an error.
					if (response != null && !response.contentEquals("fail")) {
						// Drops everything up to and including the first '>'; if there is none,
						// indexOf gives -1 and the whole string is kept.
						String xml = response.substring(response.indexOf(">") + 1);
						Document doc = parser.getDomElement(xml);
						results = new ArrayList<ProductItem>();
						NodeList nl = null;
						if (doc != null)
							nl = doc.getElementsByTagName("row");
						for (int i = 0; i < nl.getLength(); i++) {
							Element e = (Element) nl.item(i);
							// Each row's part1 field is decoded and split into product records on
							// "[##]"; each pass of the loop replaces part1.
							part1 = APP.base64Decode(parser.getValue(e, "part1")).split("\\[##\\]");
						}

						// An empty first record means no products; results stays empty but status
						// still becomes "true", so the grid shows its empty view.
						if (!part1[0].contentEquals(""))
							for (int i = 0; i < part1.length; i++) {
								String[] item = part1[i].split("\\[#\\]");
								// Fields are split on "[#]" and missing trailing ones become "":
								// for "a[#]b" only the first two constructor arguments are filled
								// and the other nine are empty.
								ProductItem frs = new ProductItem(item.length > 0 ? item[0] : "", item.length > 1 ? item[1] : "", item.length > 2 ? item[2] : "", item.length > 3 ? item[3] : "", item.length > 4 ? item[4] : "", item.length > 5 ? item[5] : "", item.length > 6 ? item[6] : "", item.length > 7 ? item[7] : "", item.length > 8 ? item[8] : "", item.length > 9 ? item[9] : "", item.length > 10 ? item[10] : "");
								results.add(frs);
							}
						status = "true";
					}
				}
				return status;
			} catch (Exception e) {
				return "false";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null)
				pd.dismiss();
			if (result.contentEquals("true")) {
				adapter = new lazy(results);
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// A second refresh 250 ms later redraws the grid once more after it has been laid
				// out.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						adapter.notifyDataSetChanged();
					}
				}, 250);

				// Registered only after a successful load, so adapter is non-null whenever the
				// watcher fires; a failed load never adds it.
				et_search.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable arg0) {
						String text = et_search.getText().toString().toLowerCase(Locale.getDefault());
						adapter.filter(text);
						adapter.notifyDataSetChanged();
					}

					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					}

					public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					}
				});
			} else {
				// Shows the retry message in the red error banner; the grid keeps its empty view
				// and nothing retries automatically.
				net_error(1, getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}
	}
}
