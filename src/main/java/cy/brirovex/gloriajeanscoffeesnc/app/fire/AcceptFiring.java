/*
 * Shows a pending request identified by the block_code extra, with a description, a horizontal
 * list of items and a countdown, and lets the user accept or reject it. onCreate wires the buttons
 * and starts Connection, which loads the description (part2), the remaining seconds (part3) and
 * the item rows (part1); fillComponents then fills the views and starts the timer, whose end
 * closes the screen. Accept and reject both confirm through MyApproveDialog, set status to "1" or
 * "2" and run Connection2, which sends the decision. On "OK" the server's message is shown in a
 * dialog whose dismissal finishes the activity. The fields results, status and the part strings
 * carry data between the UI thread and the background tasks.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.fire;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import cn.iwgang.countdownview.CountdownView;
import cn.iwgang.countdownview.CountdownView.OnCountdownEndListener;

import com.facebook.drawee.view.SimpleDraweeView;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tr.brirovex.classes.AwaitngFiringItem;
import tr.brirovex.extras.HorizontalListView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.views.MyApproveDialog;
import tr.brirovex.views.MyInfoDialog;

public class AcceptFiring extends Activity {
	Activity m_activity;

	/**
	 * Countdown length in milliseconds, derived from part3 in fillComponents.
	 */
	long remaining_time = 0;

	CountdownView timer;
	TextView desc;
	ArrayList<AwaitngFiringItem> results;
	HorizontalListView list;
	/**
	 * Taken from the launching intent and sent with both requests.
	 */
	private String block_code = "";

	TransparentProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_activity = AcceptFiring.this;
		block_code = getIntent().getStringExtra("block_code");
		pd = new TransparentProgressDialog(m_activity, "", true);

		setContentView(R.layout._z_acception_firing);

		// The top bar layout is inflated into the stub; views inside it can only be found after
		// inflate() has run.
		ViewStub ikinciButton = findViewById(R.id.lay_stub);

		ikinciButton.setLayoutResource(R.layout._b_top_img_txt_emp);
		ikinciButton.inflate();

		TextView tv_baslik = findViewById(R.id.tv_baslik);
		tv_baslik.setText(getString(R.string.s_fire));
		tv_baslik.setTextColor(getResources().getColor(R.color.a_white11));

		((LinearLayout) findViewById(R.id.top_left)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((TextView) findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final MyApproveDialog alert = new MyApproveDialog(m_activity, 0, getString(R.string.s_reject_request), getString(R.string.s_your_request_will_be_processed_do_you_approve), getString(R.string.s_gonder), getString(R.string.s_vazgec),
						true);
				alert.setNegativeClicl(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();
					}
				});
				alert.setPositiveClicl(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();

						// status must be set before the task starts because Connection2 sends it
						// as param2; "2" marks a rejection.
						status = "2";
						pd.show();
						new Connection2().execute();
					}
				});
				alert.show();
			}
		});

		((TextView) findViewById(R.id.accept)).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				final MyApproveDialog alert = new MyApproveDialog(m_activity, 0, getString(R.string.s_accept_request), getString(R.string.s_your_request_will_be_processed_do_you_approve), getString(R.string.s_gonder), getString(R.string.s_vazgec),
						true);
				alert.setNegativeClicl(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();
					}
				});
				alert.setPositiveClicl(new OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();

						// "1" marks an acceptance.
						status = "1";
						pd.show();
						new Connection2().execute();
					}
				});
				alert.show();
			}
		});

		timer = (CountdownView) findViewById(R.id.timer);
		timer.setOnCountdownEndListener(new OnCountdownEndListener() {
			@Override
			public void onEnd(CountdownView cv) {
				finish();
			}
		});

		ImageView img_left = (ImageView) findViewById(R.id.img_left);
		img_left.setImageResource(R.drawable.b_prew);

		desc = (TextView) findViewById(R.id.desc);
		list = (HorizontalListView) findViewById(R.id.list);

		pd.show();
		new Connection().execute();

	}

	/**
	 * part2 is the description text; part3 is the remaining time in whole seconds as a decimal
	 * string.
	 */
	String part2, part3;

	private String status = "";

	/**
	 * Must run only after Connection succeeds, since it reads part2, part3 and results filled by
	 * that task.
	 */
	private void fillComponents() {
		desc.setText(part2);

		// Converts seconds to milliseconds; for example part3 "90" gives 90000 ms for the timer.
		remaining_time = 1000 * Integer.parseInt(part3);

		timer.start(remaining_time);

		lazy laz = new lazy();
		list.setAdapter(laz);
	}

	public class lazy extends BaseAdapter {

		private LayoutInflater inflater = null;

		public lazy() {
			inflater = LayoutInflater.from(m_activity);
		}

		@Override
		public int getCount() {
			// results is only set before the adapter exists, because fillComponents creates the
			// adapter after Connection has filled it.
			return results.size();
		}

		@Override
		public AwaitngFiringItem getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override

		public View getView(int position, View convertView, ViewGroup parent) {
			final AwaitngFiringItem str = results.get(position);

			final ViewHolder holder;
			View vi = convertView;
			if (convertView == null) {
				holder = new ViewHolder();
				vi = inflater.inflate(R.layout._c_item_acception_firing, null);

				holder.name = vi.findViewById(R.id.name);
				// The underline flag is added once when the row view is created; recycled views
				// keep it.
				holder.name.setPaintFlags(holder.name.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				holder.size = vi.findViewById(R.id.size);

				holder.img = vi.findViewById(R.id.img);

				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}

			holder.name.setText(str.getName());
			holder.size.setText(str.getDetail());
			// The image is loaded from the item's URI string by the SimpleDraweeView.
			holder.img.setImageURI(str.getImage());

			return vi;
		}

		public class ViewHolder {
			SimpleDraweeView img;
			TextView name, size;
		}
	}

	/**
	 * Posts the user id (or "0"), block_code, language id and a fixed "A", each base64 encoded;
	 * the decoded reply is parsed as JSON and "true", "false" (empty reply) or "catch" (any
	 * exception) is returned.
	 */
	class Connection extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... param) {
			// A new list each run, so a repeated request never appends to old rows.
			results = new ArrayList<>();
			List<Pair<String, String>> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new Pair<>("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
			nameValuePairs.add(new Pair<>("param2", APP.base64Encode(block_code)));
			nameValuePairs.add(new Pair<>("param3", APP.base64Encode(APP.language_id)));
			nameValuePairs.add(new Pair<>("param4", APP.base64Encode("A")));

			try {
				String ceva = APP.base64Decode(APP.post1(nameValuePairs, APP.path + "/cart_controls/get_gift_for_acception_data_list.php"));
				if (ceva != null && !ceva.contentEquals("")) {

					JSONObject json = new JSONObject(ceva);

					part2 = json.getString("part2");
					part3 = json.getString("part3");

					JSONArray part1 = json.getJSONArray("part1");

					for (int i = 0; i < part1.length(); i++) {
						// Each element of part1 is itself an array, parsed again from its string
						// form.
						JSONArray item = new JSONArray(part1.get(i).toString());

						// Missing trailing positions become "", and positions 2 and 3 are passed
						// in swapped order; for example a five-element row passes index 3 as the
						// third argument, index 2 as the fourth, index 4 as the fifth and "" for
						// the last three.
						AwaitngFiringItem awaitng_firing = new AwaitngFiringItem(item.length() > 0 ? item.get(0).toString() : "", item.length() > 1 ? item.get(1).toString() : "", item.length() > 3 ? item.get(3).toString() : "",
								item.length() > 2 ? item.get(2).toString() : "", item.length() > 4 ? item.get(4).toString() : "", item.length() > 5 ? item.get(5).toString() : "", item.length() > 6 ? item.get(6).toString() : "",
								item.length() > 7 ? item.get(7).toString() : "");
						results.add(awaitng_firing);
					}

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

			// The screen may have closed meanwhile (countdown, back): it can show nothing more.
			if (isFinishing()) return;

			if (pd != null) {
				pd.dismiss();
			}

			if (success.contentEquals("true")) {

				// Any parse or count failure in fillComponents is outside the try block above, so
				// it is not turned into the retry message.
				fillComponents();

			} else {
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}
	}

	String acceptPart1;
	String acceptPart2;

	/**
	 * Posts the user id (or "0"), status, block_code, language id and a fixed "A"; part1 "OK" maps
	 * to "true", "FAIL" to "error", any other value or an empty reply to "false", and any
	 * exception to "catch".
	 */
	class Connection2 extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... param) {
			List<Pair<String, String>> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new Pair<>("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
			nameValuePairs.add(new Pair<>("param2", APP.base64Encode(status)));
			nameValuePairs.add(new Pair<>("param3", APP.base64Encode(block_code)));
			nameValuePairs.add(new Pair<>("param4", APP.base64Encode(APP.language_id)));
			nameValuePairs.add(new Pair<>("param5", APP.base64Encode("A")));

			try {
				String ceva = APP.base64Decode(APP.post1(nameValuePairs, APP.path + "/cart_controls/send_gift_acception_request.php"));
				if (ceva != null && !ceva.contentEquals("")) {

					JSONObject json = new JSONObject(ceva);

					// Both parts are kept in fields so onPostExecute can show part2 as the
					// message.
					acceptPart1 = json.getString("part1");
					acceptPart2 = json.getString("part2");

					if (acceptPart1.contentEquals("OK")) {

						return "true";
					} else if (acceptPart1.contentEquals("FAIL")) {

						return "error";
					} else {
						return "false";
					}

				} else {

					return "false";
				}
			} catch (Exception e) {
				return "catch";
			}
		}

		@Override
		protected void onPostExecute(final String success) {

			// The screen may have closed meanwhile (countdown, back): it can show nothing more.
			if (isFinishing()) return;

			if (pd != null) {
				pd.dismiss();
			}

			// On success the screen closes only when the information dialog is dismissed.
			if (success.contentEquals("true")) {
				MyInfoDialog alert = new MyInfoDialog(m_activity, acceptPart2);
				alert.setCustomDismiss(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				});
				alert.show();

			} else if (success.contentEquals("error")) {

				// A "FAIL" reply shows the server's own message as a warning (type 2) and leaves
				// the screen open so the user can try again.
				APP.show_status(m_activity, 2, acceptPart2);

			} else {
				// "false" and "catch" both fall back to the generic retry message.
				APP.show_status(m_activity, 1, getResources().getString(R.string.s_tekrar_deneyiniz));
			}
		}
	}

}
