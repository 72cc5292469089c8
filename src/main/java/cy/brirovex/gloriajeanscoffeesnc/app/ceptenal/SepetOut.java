/*
 * Shows a checkout step with two rows, the user's personal details and the billing address, and
 * passes the order totals on to the card payment screen. onCreate reads the address and totals
 * from the intent extras, shows a progress dialog and starts Connection, which asks the checkout
 * endpoint for the stored address and, on success, writes it into the same row before rebuilding
 * the adapter. The details array is shared by Connection, onResume, onActivityResult and the lazy
 * adapter, which reads it by row position. Local error banners go through net_error, which
 * animates lay_status in and hides it again after three seconds.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.ceptenal;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.util.Pair;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.profile.ProfilUpdate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tr.brirovex.classes.AddressItem;
import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;

public class SepetOut extends Activity {

	Activity m_activity;
	LinearLayout top_left;
	private MyTextView tv_done;

	private ListView list;
	private lazy adapter;

	private TransparentProgressDialog pd;

	ImageView img_status;
	LinearLayout lay_status;
	private TextView tv_status_baslik, tv_status_message;

	/**
	 * True while the banner is shown; hideSetting animates only when this is set, so a second hide
	 * request does nothing.
	 */
	boolean show_status = false;

	public ArrayList<AddressItem> results;

	/**
	 * Row titles indexed by adapter position: 0 is personal information, 1 is billing address.
	 */
	int[] titles = { R.string.s_kisisel_bilgiler, R.string.s_fatura_adresi };
	/**
	 * Row texts parallel to titles; index 0 is rebuilt from APP.main_user in onResume, index 1
	 * comes from the intent, the server reply or the address picker.
	 */
	String[] details = { "", "" };

	/**
	 * Request code for the Address picker, matched in onActivityResult.
	 */
	int REQUEST_ADDRESS_CHANGE = 1000;

	public String part1;

	private String order_total_item_count;
	private String order_total_payment_amount;
	private String make_own;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_activity = SepetOut.this;

		Bundle extras = getIntent().getExtras();

		// Initial billing address from the caller; Connection or the address picker may replace
		// it.
		details[1] = extras.getString("address");
		order_total_item_count = extras.getString("order_total_item_count");
		order_total_payment_amount = extras.getString("order_total_payment_amount");
		make_own = extras.getString("make_own");

		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);

		setContentView(R.layout.z_sepet_out);

		top_left = findViewById(R.id.top_left);
		top_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		tv_done = findViewById(R.id.tv_done);
		tv_done.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The address counts as chosen only when its trimmed text is longer than one
				// character; for example " A " trims to "A", length 1, so the error banner appears
				// instead of the payment screen.
				if (details[1].trim().length() > 1) {
					startActivity(new Intent(m_activity, PaymentCard.class).putExtra("order_total_item_count", order_total_item_count).putExtra("make_own", make_own).putExtra("order_total_payment_amount", order_total_payment_amount));
				} else {
					net_error(1, getString(R.string.s_lutfen_fatura_adresinizi_seciniz));
				}
			}
		});

		list = findViewById(R.id.list);

		LayoutInflater inflaterr = LayoutInflater.from(m_activity);

		View convertView = inflaterr.inflate(R.layout.z_row_footer_sepet_out, null);

		// The footer is added here, before onResume sets the first adapter, since older platform
		// versions reject footers added after setAdapter.
		list.addFooterView(convertView);

		tv_status_baslik = findViewById(R.id.tv_status_baslik);
		tv_status_message = findViewById(R.id.tv_status_message);
		lay_status = findViewById(R.id.lay_status);
		lay_status.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideSetting();
			}
		});

		img_status = findViewById(R.id.img_status);

		// Dismissed in Connection.onPostExecute whatever the result.
		pd.show();
		new Connection().execute();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clears any banner left visible when the user comes back from another screen.
		if (lay_status != null) {
			show_status = false;
			lay_status.setVisibility(View.GONE);
		}

		// Rebuilt on every resume so edits made in ProfilUpdate show up; the fields are separated
		// by blank lines.
		details[0] = APP.main_user.name + " " + APP.main_user.surname + "\n\n" + APP.main_user.email + "\n\n" + APP.main_user.mobile;

		// A fresh adapter makes the list re-read both details entries, including an address set by
		// onActivityResult, which runs before onResume.
		adapter = new lazy();

		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The layout is made unclickable while the hide animation runs, so a tap cannot start it
	 * twice; it becomes GONE and clickable again at the end.
	 */
	protected void hideSetting() {

		if (show_status) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_top);
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {
					show_status = false;
					lay_status.setVisibility(View.GONE);
					lay_status.setEnabled(true);
					lay_status.setClickable(true);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {
					lay_status.setEnabled(false);
					lay_status.setClickable(false);
				}
			});
			lay_status.startAnimation(animation);
		}
	}

	/**
	 * The banner becomes visible and show_status is set when the animation starts, but taps are
	 * re-enabled only when it ends, so tap-to-dismiss works only once it is fully shown.
	 */
	protected void showSetting() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.grow_from_bottom);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				lay_status.setEnabled(true);
				lay_status.setClickable(true);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				lay_status.setVisibility(View.VISIBLE);
				show_status = true;

				lay_status.setClickable(false);
				lay_status.setEnabled(false);
			}
		});
		lay_status.startAnimation(animation);
	}

	@SuppressWarnings("deprecation")
	public void net_error(int type, String mesaj) {
		if (type == 0) {
			img_status.setImageResource((R.drawable.s_success));
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		} else if (type == 1) {
			img_status.setImageResource((R.drawable.s_error));
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
			tv_status_baslik.setText(getString(R.string.s_hata));
		} else {
			img_status.setImageResource((R.drawable.s_warning));
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
			tv_status_baslik.setText(getString(R.string.s_uyari));
		}

		tv_status_message.setText(mesaj);

		showSetting();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				hideSetting();

			}
		}, 3000);
	}

	@Override
	public
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply to the address request is handled; other results leave the
		// address as it was.
		if (requestCode == REQUEST_ADDRESS_CHANGE && resultCode == RESULT_OK) {
			String status = data.getStringExtra("result");
			String message = data.getStringExtra("mes");

			// The returned "mes" text becomes the billing address only when "result" is "OK".
			if (status != null && status.contentEquals("OK")) {
				details[1] = message;

			}
		}
	}

	/**
	 * Posts the user id (or "0" with no logged-in user), the language id and a fixed "A", each
	 * base64 encoded, then base64 decodes the reply and parses it as JSON; returns "true", "false"
	 * for an empty reply, or "catch" on any exception.
	 */
	class Connection extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... param) {
			List<Pair<String, String>> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new Pair<>("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
			nameValuePairs.add(new Pair<>("param2", APP.base64Encode(APP.language_id)));
			nameValuePairs.add(new Pair<>("param3", APP.base64Encode("A")));

			try {
				String ceva = APP.base64Decode(APP.post1(nameValuePairs, APP.path + "/cart_controls/get_checkout_data_list.php"));
				if (ceva != null && !ceva.contentEquals("")) {

					JSONObject json = new JSONObject(ceva);

					part1 = json.getString("part1");

					// Written on the background thread; onPostExecute then rebuilds the adapter on
					// the UI thread so the new text is displayed.
					details[1] = part1;

					return "true";
				} else {

					return "false";
				}
			} catch (Exception e) {
				return "catch";
			}
		}

		@Override
		protected void onPostExecute(final String success) {

			if (pd != null) {
				pd.dismiss();
			}

			if (success.contentEquals("true")) {

				adapter = new lazy();
				list.setAdapter(adapter);
				adapter.notifyDataSetChanged();

			} else {
				// Both "false" and "catch" show the same generic retry message through
				// APP.show_status rather than net_error.
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}
	}

	/**
	 * Always shows exactly two rows; getItem returns the title's string resource id, not the text.
	 */
	public class lazy extends BaseAdapter {

		private LayoutInflater inflater = null;

		public lazy() {
			inflater = LayoutInflater.from(m_activity);
		}

		public int getCount() {
			return 2;
		}

		public Object getItem(int position) {
			return titles[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			View vi = convertView;
			if (convertView == null) {
				holder = new ViewHolder();
				vi = inflater.inflate(R.layout.z_row_sepet_out, null);

				holder.title = vi.findViewById(R.id.title);
				holder.edit = vi.findViewById(R.id.edit);
				holder.detail = vi.findViewById(R.id.detail);

				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			// The listener is set on every bind because a recycled row view would otherwise keep
			// the position it was first built for.
			holder.edit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Row 0 opens the profile editor with no result expected; row 1 opens the
					// address picker for a result.
					if (position == 0) {
						startActivity(new Intent(m_activity, ProfilUpdate.class).putExtra("title", getString(R.string.s_hesap_bilgilerim)));
					} else {
						startActivityForResult(new Intent(m_activity, Address.class), REQUEST_ADDRESS_CHANGE);
					}

				}
			});

			holder.title.setText(getString(titles[position]));
			holder.detail.setText(details[position]);

			return vi;
		}

		public class ViewHolder {
			MyTextView title, edit, detail;
		}
	}
}
