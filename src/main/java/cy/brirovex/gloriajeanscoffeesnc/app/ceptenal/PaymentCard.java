/*
 * Collects the card number, holder, expiry and CVC and passes them with the order total to the
 * payment service before any order request is built. The counts, total and make_own come from the
 * starting intent; tv_done rejects blank fields, shows the progress dialog and runs Connection
 * with the four trimmed values. Connection decodes part1 and part2 of the order reply into
 * orderPart1 and orderPart2. onPostExecute turns the result into net_error's inline banner or, on
 * success, a status panel that leads back to Main.
 */
package cy.brirovex.gloriajeanscoffeesnc.app.ceptenal;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import billing.CardPaymentService;

import cy.brirovex.gloriajeanscoffeesnc.APP;
import cy.brirovex.gloriajeanscoffeesnc.R;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import tr.brirovex.extras.MyTextView;
import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.extras.XMLParser;

/**
 * Last checkout step after SepetOut: takes the card details, charges the order total through the
 * card payment service and, only once it reports the payment made, sends the order
 * (cart_controls/send_order_request.php) with SepetOut's extras. Payment stays in force: an
 * unpaid charge places no order and the screen says so.
 */
public class PaymentCard extends Activity {

	/** The card payment service that charges the order. */
	public static CardPaymentService payments = new CardPaymentService();

	Activity m_activity;
	private TransparentProgressDialog pd;
	private EditText et_card_number, et_card_holder, et_card_expiry, et_card_cvc;

	ImageView img_status;
	LinearLayout lay_status;
	private TextView tv_status_baslik, tv_status_message;

	/**
	 * A missing extra stays null and base64Encode sends it as an empty string.
	 */
	private String order_total_item_count;
	private String order_total_payment_amount;
	private String make_own;

	public String orderPart1, orderPart2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_activity = this;

		Bundle extras = getIntent().getExtras();
		// getExtras is used without a null check, so the screen must be started with extras.
		order_total_item_count = extras.getString("order_total_item_count");
		order_total_payment_amount = extras.getString("order_total_payment_amount");
		make_own = extras.getString("make_own");

		pd = new TransparentProgressDialog(m_activity, getString(R.string.s_bekleyiniz), true);
		setContentView(R.layout.z_payment_card);

		findViewById(R.id.top_left).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((MyTextView) findViewById(R.id.tv_summary)).setText(getString(R.string.s_odeme_ozeti, order_total_item_count, order_total_payment_amount));

		et_card_number = findViewById(R.id.et_card_number);
		et_card_holder = findViewById(R.id.et_card_holder);
		et_card_expiry = findViewById(R.id.et_card_expiry);
		et_card_cvc = findViewById(R.id.et_card_cvc);

		tv_status_baslik = findViewById(R.id.tv_status_baslik);
		tv_status_message = findViewById(R.id.tv_status_message);
		img_status = findViewById(R.id.img_status);
		lay_status = findViewById(R.id.lay_status);
		lay_status.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				lay_status.setVisibility(View.GONE);
			}
		});

		findViewById(R.id.tv_done).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Values are trimmed first, so whitespace-only input counts as empty and gives a
				// warning without contacting anything.
				if (text(et_card_number).isEmpty() || text(et_card_holder).isEmpty() || text(et_card_expiry).isEmpty() || text(et_card_cvc).isEmpty()) {
					net_error(2, getString(R.string.s_kart_bilgilerini_giriniz));
				} else {
					pd.show();
					// Passed in the order number, holder, expiry, CVC, matching card[0] to
					// card[3].
					new Connection().execute(text(et_card_number), text(et_card_holder), text(et_card_expiry), text(et_card_cvc));
				}
			}
		});
	}

	/**
	 * Trimmed field text, used both for the blank check and for the values sent.
	 */
	private static String text(EditText et) {
		return et.getText().toString().trim();
	}

	/** type 0 shows success, 1 error, any other value a warning; the banner hides after 3 s. */
	public void net_error(int type, String message) {
		if (type == 0) {
			img_status.setImageResource(R.drawable.s_success);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_success11));
			tv_status_baslik.setText(getString(R.string.s_basarili));
		} else if (type == 1) {
			img_status.setImageResource(R.drawable.s_error);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_error11));
			tv_status_baslik.setText(getString(R.string.s_hata));
		} else {
			img_status.setImageResource(R.drawable.s_warning);
			lay_status.setBackgroundColor(getResources().getColor(R.color.a_warning11));
			tv_status_baslik.setText(getString(R.string.s_uyari));
		}
		tv_status_message.setText(message);
		lay_status.setVisibility(View.VISIBLE);
		// Each call schedules its own hide 3 s later; earlier scheduled hides are not cancelled,
		// so one may hide a newer banner sooner.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				lay_status.setVisibility(View.GONE);
			}
		}, 3000);
	}

	/**
	 * params: card number, holder, expiry, cvc. "unpaid" when the charge did not go through (no
	 * order is sent then), "true" when the order was taken, "error" with the server's message in
	 * orderPart2, "hata" for an unusable reply and "false" for an exception.
	 */
	class Connection extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... card) {
			try {
				// A false from charge returns before any request is built; an exception thrown by
				// charge is caught below and gives "false".
				if (!payments.charge(order_total_payment_amount, card[0], card[1], card[2], card[3]))
					return "unpaid";

				List<Pair<String, String>> nameValuePairs = new ArrayList<>();
				// Without a signed-in user id 0 is sent; every value is Base64-encoded.
				nameValuePairs.add(new Pair<>("param1", APP.base64Encode(APP.main_user != null ? APP.main_user.id : "0")));
				nameValuePairs.add(new Pair<>("param2", APP.base64Encode(order_total_item_count)));
				nameValuePairs.add(new Pair<>("param3", APP.base64Encode(order_total_payment_amount)));
				nameValuePairs.add(new Pair<>("param4", APP.base64Encode(make_own)));
				nameValuePairs.add(new Pair<>("param5", APP.base64Encode(APP.language_id)));
				nameValuePairs.add(new Pair<>("param6", APP.base64Encode("A")));
				String response = APP.post1(nameValuePairs, APP.path + "/cart_controls/send_order_request.php");
				if (response != null && !response.contentEquals("fail")) {
					XMLParser parser = new XMLParser();
					// Text up to the first > is dropped before parsing; each row overwrites
					// orderPart1 and orderPart2, so the last row counts.
					NodeList nl = parser.getDomElement(response.substring(response.indexOf(">") + 1)).getElementsByTagName("row");
					for (int i = 0; i < nl.getLength(); i++) {
						Element e = (Element) nl.item(i);
						orderPart1 = APP.base64Decode(parser.getValue(e, "part1"));
						orderPart2 = APP.base64Decode(parser.getValue(e, "part2"));
					}
					// The constant is compared first, so a null orderPart1 falls through to
					// "hata".
					if ("OK".equals(orderPart1))
						return "true";
					else if ("FAIL".equals(orderPart1))
						return "error";
				}
				return "hata";
			} catch (Exception e) {
				return "false";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (pd != null)
				pd.dismiss();

			// An unpaid charge and a failed request both show an error banner and keep the screen;
			// only "true" leads on.
			if (result.contentEquals("unpaid")) {
				net_error(1, getString(R.string.s_odeme_alinamadi));
			} else if (result.contentEquals("true")) {
				// The order is placed: after the message the app goes back to Main, as the quick
				// order screens do.
				APP.show_status_with_dismiss(m_activity, 0, orderPart2, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						Intent intent = new Intent(m_activity, Main.class);
						// If Main is already in the task, CLEAR_TOP closes every screen above it,
						// this one included.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						startActivity(intent);
					}
				});
			} else if (result.contentEquals("error")) {
				net_error(1, orderPart2);
			} else {
				// Covers both "hata" and "false".
				net_error(1, getString(R.string.s_tekrar_deneyiniz));
			}
		}
	}
}
