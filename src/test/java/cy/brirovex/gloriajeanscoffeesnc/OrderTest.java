/*
 * Exercises the ordering screens under Robolectric against the test server's store: each test
 * seeds store rows, opens an activity from an intent, waits for asynchronous loads with await or
 * by idling the main looper, then clicks views and checks the started intent and its extras, the
 * status message, or the store afterwards. setUp clears user 3's cart, addresses and orders and
 * rebuilds user 1's two quick-order balances before every test, so results don't depend on test
 * order. The helpers find a view by its exact text, climb to the nearest clickable ancestor, and
 * build the extras that the checkout screens read. Multi-screen flows are chained by passing the
 * intent one screen started into the next open call, or by feeding a result back with
 * receiveResult.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import billing.CardPaymentService;

import cy.brirovex.gloriajeanscoffeesnc.app.BluredMessageMenu2;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;
import cy.brirovex.gloriajeanscoffeesnc.app.ceptenal.Address;
import cy.brirovex.gloriajeanscoffeesnc.app.ceptenal.CeptenAl;
import cy.brirovex.gloriajeanscoffeesnc.app.ceptenal.CeptenAlCategories;
import cy.brirovex.gloriajeanscoffeesnc.app.ceptenal.CeptenAlMakeOwn;
import cy.brirovex.gloriajeanscoffeesnc.app.ceptenal.CeptenAlMakeOwnProducts;
import cy.brirovex.gloriajeanscoffeesnc.app.ceptenal.PaymentCard;
import cy.brirovex.gloriajeanscoffeesnc.app.ceptenal.Sepet;
import cy.brirovex.gloriajeanscoffeesnc.app.ceptenal.SepetOut;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.Favorites;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.Menu;
import cy.brirovex.gloriajeanscoffeesnc.app.quickorder.QuickOrderBranch;
import cy.brirovex.gloriajeanscoffeesnc.app.quickorder.QuickOrderNote;
import cy.brirovex.gloriajeanscoffeesnc.app.quickorder.QuickOrderOptions;
import cy.brirovex.gloriajeanscoffeesnc.app.quickorder.QuickOrderProducts;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tr.brirovex.classes.BranchesItem;
import tr.brirovex.views.MyInfoDialog;

/** Mobile order, make-your-own package, cart, checkout, address, card payment and quick order. */
public class OrderTest extends TestBase {
	// Deniz (user 3) orders through the cart; Ayla (user 1) has quick-order balances.
	static final String U = "3";

	@Before
	public void setUp() {
		// Only user 3's rows are removed, so other users' seeded data stays in place across tests.
		server.store.remove("cart", l -> U.equals(l.get("user")));
		server.store.remove("addresses", l -> U.equals(l.get("user")));
		server.store.remove("orders", l -> U.equals(l.get("user")));
		server.store.remove("quick_balances", l -> "1".equals(l.get("user")));
		// Balances restart at 3 for product 1 and 2 for product 3.
		// quickOrderNoteSendsTheRequestAndSpendsTheBalance spends 2 of the first and expects 3 - 2
		// = 1, which only holds if the balance is rebuilt here each time.
		server.store.add("quick_balances", "user", "1", "product", "1", "price_id", "1", "balance", "3");
		server.store.add("quick_balances", "user", "1", "product", "3", "price_id", "6", "balance", "2");
	}

	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		// setup() drives the activity through create, start and resume, so its views exist and its
		// load requests have been sent when this returns.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void later(long ms) {
		// The main looper is paused under Robolectric; idleFor advances its clock by ms and runs
		// every task due by then, which covers posted and delayed UI work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static Intent next(Activity a) {
		// getNextStartedActivity consumes the intent, so successive calls return successive
		// navigations; a test can check one screen's click and then the next.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("no activity started", i);
		return i;
	}

	/** The view showing exactly this text under root, or null. */
	private static TextView find(View root, String text) {
		// Depth-first search in child order returning the first match; the comparison is exact, so
		// "3.50 TL" does not match a view showing "13.50 TL".
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView t = find(((ViewGroup) root).getChildAt(i), text);
				if (t != null) return t;
			}
		return null;
	}

	private static boolean shows(Activity a, String text) {
		return find(a.getWindow().getDecorView(), text) != null;
	}

	/** Clicks the nearest view with a click listener that holds this text. */
	private static void click(Activity a, String text) {
		// A null result means the text is not on screen, and the assertion below reports it.
		View v = find(a.getWindow().getDecorView(), text);
		while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
		assertNotNull("nothing to click for " + text, v);
		v.performClick();
	}

	private static String status(Activity a) {
		// Screens report validation and server messages in tv_status_message, so tests read
		// rejections here instead of from dialogs.
		return ((TextView) a.findViewById(R.id.tv_status_message)).getText().toString();
	}

	private static Map<String, String> cartLine(String product) {
		// Returns the first cart row of user 3 for that product, or null once it is deleted; tests
		// poll it because the server update happens asynchronously.
		for (Map<String, String> l : server.store.where("cart", "user", U)) if (product.equals(l.get("product"))) return l;
		return null;
	}

	private static void address() {
		// The postcode is empty, which is why expected address strings contain " |  | " with two
		// spaces.
		server.store.add("addresses", "user", U, "name", "Deniz Aksoy", "street", "5 Sea Road", "city", "Famagusta", "postcode", "", "phone", "5553334455");
	}

	/**
	 * All values are strings, including the count and the amount, matching what Sepet hands to
	 * SepetOut; the address is empty so checkout starts without one.
	 */
	private static Intent checkout(String count, String amount, String makeOwn) {
		return new Intent().putExtra("address", "").putExtra("order_total_item_count", count)
				.putExtra("order_total_payment_amount", amount).putExtra("make_own", makeOwn);
	}

	@Test
	public void ceptenAlOffersTheOwnPackageAndTheMenu() {
		signIn(U);
		CeptenAl a = open(CeptenAl.class, new Intent().putExtra("title", "Order"));
		// The menu options appear only after loading, so clicking before this would find nothing.
		await(() -> shows(a, "Create your own package"));
		click(a, "Create your own package");
		assertEquals(CeptenAlMakeOwn.class.getName(), next(a).getComponent().getClassName());
		click(a, "Order from the menu");
		assertEquals(CeptenAlCategories.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void ceptenAlCategoriesOpenTheMenuAndFavourites() {
		signIn(U);
		CeptenAlCategories a = open(CeptenAlCategories.class, new Intent().putExtra("title", "Mobile order"));
		await(() -> shows(a, "Hot drinks"));
		click(a, "Hot drinks");
		Intent i = next(a);
		assertEquals(Menu.class.getName(), i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("main_id"));
		click(a, "My favourites");
		assertEquals(Favorites.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void makeOwnProductsFollowTheChosenCategory() {
		signIn(U);
		// coming_position 2 is the slot being filled and must come back unchanged in the result
		// intent.
		CeptenAlMakeOwnProducts p = open(CeptenAlMakeOwnProducts.class, new Intent().putExtra("title", "Own").putExtra("coming_position", 2));
		await(() -> shows(p, "Cappuccino") && shows(p, "Cold drinks"));
		click(p, "Cold drinks");
		await(() -> shows(p, "Iced Latte") && !shows(p, "Cappuccino"));
		click(p, "Iced Latte");
		assertTrue(p.isFinishing());
		Intent back = shadowOf(p).getResultIntent();
		assertEquals(2, back.getIntExtra("coming_position", -1));
	}

	@Test
	public void makeOwnPackageOfFiveGoesToCheckout() {
		signIn(U);
		CeptenAlMakeOwn a = open(CeptenAlMakeOwn.class, new Intent().putExtra("title", "Own"));
		// Gives the screen time to lay out its slots; with none filled, accept must start
		// disabled.
		later(300);
		View accept = a.findViewById(R.id.lay_accept);
		assertFalse(accept.isEnabled());
		Intent picked = null;
		// Only the first slot goes through a real product screen; the other four reuse its result
		// with coming_position rewritten to the slot index.
		for (int i = 0; i < 5; i++) {
			((ViewGroup) a.findViewById(R.id.lay_main)).getChildAt(i).performClick();
			// Each slot click must start a product picker for result carrying that slot's index.
			Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
			assertEquals(i, request.getIntExtra("coming_position", -1));
			if (picked == null) {
				CeptenAlMakeOwnProducts p = open(CeptenAlMakeOwnProducts.class, request);
				await(() -> shows(p, "Cappuccino"));
				click(p, "3.50 TL");
				picked = shadowOf(p).getResultIntent();
			}
			// new Intent(picked) copies the result, so setting coming_position does not change the
			// picked intent reused by later slots.
			shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent(picked).putExtra("coming_position", i));
		}
		assertTrue(accept.isEnabled());
		// Five slots at 3.50 each give 5 x 3.50 = 17.50.
		assertTrue(((TextView) a.findViewById(R.id.tv_package_total)).getText().toString().contains("17.50"));
		accept.performClick();
		Intent out = next(a);
		assertEquals(SepetOut.class.getName(), out.getComponent().getClassName());
		// One entry per slot joined by ':', five in all.
		assertEquals("1,1:1,1:1,1:1,1:1,1", out.getStringExtra("make_own"));
		// The amount passed on is "17.5", without the trailing zero shown on screen.
		assertEquals("17.5", out.getStringExtra("order_total_payment_amount"));
	}

	@Test
	public void cartChangesCountsAndDeletesLines() {
		signIn(U);
		server.store.add("cart", "user", U, "product", "1", "price_id", "1", "count", "1");
		Sepet a = open(Sepet.class, new Intent());
		await(() -> shows(a, "Cappuccino") && shows(a, "3.50 TL"));
		ListView list = a.findViewById(R.id.list);
		// getChildAt(0) is the first laid-out row, which setup has already measured and drawn.
		list.getChildAt(0).findViewById(R.id.img_add).performClick();
		// Two of product 1 at 3.50 each show as 7.00 TL once the server count is 2.
		await(() -> "2".equals(cartLine("1").get("count")) && shows(a, "7.00 TL"));
		click(a, getString(R.string.s_duzenle));
		// The delete buttons appear only after the edit toggle has been processed on the looper.
		later(20);
		View delete = ((ListView) a.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.lay_reddet);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		await(() -> cartLine("1") == null && !shows(a, "Cappuccino"));
	}

	@Test
	public void cartBelowTheMinimumIsHeldThenChecksOut() {
		signIn(U);
		// One of product 3 costs 2.50, below the minimum, so done is held with a dialog; two at
		// 5.00 pass.
		server.store.add("cart", "user", U, "product", "3", "price_id", "6", "count", "1");
		Sepet a = open(Sepet.class, new Intent());
		await(() -> shows(a, "Filter Coffee"));
		a.findViewById(R.id.tv_done).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof MyInfoDialog);
		assertTrue(((TextView) d.findViewById(R.id.content)).getText().toString().contains("minimum order amount"));
		// The positive button must close the dialog and leave the cart screen usable.
		d.findViewById(R.id.positive).performClick();
		assertFalse(d.isShowing());
		((ListView) a.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.img_add).performClick();
		await(() -> "2".equals(cartLine("3").get("count")) && shows(a, "5.00 TL"));
		a.findViewById(R.id.tv_done).performClick();
		Intent out = next(a);
		assertEquals(SepetOut.class.getName(), out.getComponent().getClassName());
		// The cart passes "5.00" with two decimals, unlike the "17.5" the own-package screen
		// sends.
		assertEquals("5.00", out.getStringExtra("order_total_payment_amount"));
		assertEquals("2", out.getStringExtra("order_total_item_count"));
	}

	@Test
	public void checkoutNeedsAnAddressThenOpensCardPayment() {
		signIn(U);
		ActivityController<SepetOut> c = Robolectric.buildActivity(SepetOut.class, checkout("2", "5.00", "")).setup();
		SepetOut a = c.get();
		// part1 is set once the screen's data has loaded; clicking done earlier could test an
		// empty screen.
		await(() -> a.part1 != null);
		a.findViewById(R.id.tv_done).performClick();
		assertEquals(getString(R.string.s_lutfen_fatura_adresinizi_seciniz), status(a));
		// Without a chosen address, done shows the status message and starts no payment screen.
		assertNull(shadowOf(a).getNextStartedActivity());
		((ListView) a.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.edit).performClick();
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Address.class.getName(), request.getComponent().getClassName());
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("result", "OK").putExtra("mes", "Deniz Aksoy | 5 Sea Road"));
		// The address label is checked only after a pause and resume cycle following the result.
		c.pause().resume();
		later(20);
		assertTrue(shows(a, "Deniz Aksoy | 5 Sea Road"));
		a.findViewById(R.id.tv_done).performClick();
		Intent pay = next(a);
		assertEquals(PaymentCard.class.getName(), pay.getComponent().getClassName());
		assertEquals("5.00", pay.getStringExtra("order_total_payment_amount"));
	}

	@Test
	public void addressNeedsTheRequiredFieldsAndIsSaved() {
		signIn(U);
		// Main.part_cities is static and supplies the city picker's entries; index 2 is Famagusta.
		Main.part_cities = new String[]{"Nicosia", "Kyrenia", "Famagusta"};
		Address a = open(Address.class, new Intent());
		ViewGroup rows = a.findViewById(R.id.lay_main);
		// Five rows: name, street, city, postcode and phone, in the order they appear in the
		// result string.
		await(() -> rows.getChildCount() == 5);
		a.findViewById(R.id.tv_done).performClick();
		// With every field empty, the first required field reported is the full name.
		assertEquals("Full name " + getString(R.string.s_gerekli), status(a));
		((EditText) rows.getChildAt(0).findViewById(R.id.info)).setText("Deniz Aksoy");
		((EditText) rows.getChildAt(1).findViewById(R.id.info)).setText("5 Sea Road");
		((EditText) rows.getChildAt(4).findViewById(R.id.info)).setText("5553334455");
		// Clicking the city row opens a ListPopupWindow; item 2 selects Famagusta from
		// part_cities.
		rows.getChildAt(2).performClick();
		ListPopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
		assertTrue(popup.performItemClick(2));
		a.findViewById(R.id.tv_done).performClick();
		await(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The five fields are joined with " | "; the postcode row was left empty, giving two
		// spaces between separators.
		assertEquals("Deniz Aksoy | 5 Sea Road | Famagusta |  | 5553334455", shadowOf(a).getResultIntent().getStringExtra("mes"));
		assertEquals("Famagusta", server.store.find("addresses", "user", U).get("city"));
	}

	@Test
	public void cardPaymentStandInNeverPaysSoNoOrderIsPlaced() {
		signIn(U);
		address();
		server.store.add("cart", "user", U, "product", "1", "price_id", "1", "count", "2");
		PaymentCard a = open(PaymentCard.class, checkout("2", "7.00", ""));
		a.findViewById(R.id.tv_done).performClick();
		// Done with empty card fields is rejected locally with this status.
		assertEquals(getString(R.string.s_kart_bilgilerini_giriniz), status(a));
		fillCard(a);
		a.findViewById(R.id.tv_done).performClick();
		// With the default PaymentCard.payments the charge is not accepted, so the status ends as
		// s_odeme_alinamadi, no order row is written, and the cart line remains.
		await(() -> getString(R.string.s_odeme_alinamadi).equals(status(a)));
		assertTrue(server.store.where("orders", "user", U).isEmpty());
		assertNotNull(cartLine("1"));
	}

	@Test
	public void paidCardPlacesTheCartOrder() {
		signIn(U);
		address();
		server.store.add("cart", "user", U, "product", "1", "price_id", "1", "count", "2");
		// payments is static, so this replacement affects every PaymentCard; charge returns true
		// for any card.
		PaymentCard.payments = new CardPaymentService() {
			@Override
			public boolean charge(String amount, String cardNumber, String holder, String expiry, String cvc) {
				return true;
			}
		};
		try {
			PaymentCard a = open(PaymentCard.class, checkout("2", "7.00", ""));
			fillCard(a);
			a.findViewById(R.id.tv_done).performClick();
			// A paid order clears the user's cart; the order stores the amount from the extras,
			// "7.00".
			await(() -> server.store.where("cart", "user", U).isEmpty());
			assertEquals("7.00", server.store.where("orders", "user", U).get(0).get("amount"));
		} finally {
			// Restored in finally so later tests see a new default service even if an assertion
			// here fails.
			PaymentCard.payments = new CardPaymentService();
		}
	}

	private static void fillCard(Activity a) {
		((EditText) a.findViewById(R.id.et_card_number)).setText("4111111111111111");
		((EditText) a.findViewById(R.id.et_card_holder)).setText("Deniz Aksoy");
		((EditText) a.findViewById(R.id.et_card_expiry)).setText("12/30");
		((EditText) a.findViewById(R.id.et_card_cvc)).setText("123");
	}

	@Test
	public void quickOrderFromMainShowsTheNearestBranchAndContinuesThere() {
		signIn("1");
		// The same coordinates are used by every quick-order test here, and Harbour is the branch
		// expected nearest to them.
		MenuTest.locate(35.3412, 33.3192);
		Main m = open(Main.class, new Intent());
		await(() -> shows(m, "Quick order"));
		click(m, "Quick order");
		// A one-element array lets the lambda store the intent, since captured locals must be
		// effectively final.
		Intent[] i = new Intent[1];
		// Intents started for other screens are consumed and skipped until the QuickOrderBranch
		// one appears.
		await(() -> (i[0] = shadowOf(m).getNextStartedActivity()) != null && QuickOrderBranch.class.getName().equals(i[0].getComponent().getClassName()));
		QuickOrderBranch a = open(QuickOrderBranch.class, i[0]);
		await(() -> {
			// Advancing the looper inside each poll lets delayed map and list work run before the
			// check.
			later(100);
			return shows(a, getString(R.string.s_devam));
		});
		click(a, getString(R.string.s_devam));
		Intent p = next(a);
		assertEquals(QuickOrderProducts.class.getName(), p.getComponent().getClassName());
		// Continue with no row chosen goes to the nearest branch.
		assertEquals("Harbour", ((BranchesItem) p.getSerializableExtra("item")).getName());
		ListView list = a.findViewById(R.id.list);
		// Row position 3 corresponds to results.get(2), as the assertion below checks.
		list.performItemClick(null, 3, 3);
		click(a, getString(R.string.s_devam));
		assertEquals(a.results.get(2).getName(), ((BranchesItem) next(a).getSerializableExtra("item")).getName());
	}

	@Test
	public void quickOrderWithNoBranchNearShowsNoneAndContinuesNowhere() {
		signIn("1");
		// With every branch removed, Continue is still shown but starts no activity.
		server.store.remove("branches", b -> true);
		MenuTest.locate(35.3412, 33.3192);
		QuickOrderBranch a = open(QuickOrderBranch.class, new Intent());
		await(() -> {
			later(100);
			return shows(a, getString(R.string.s_devam));
		});
		click(a, getString(R.string.s_devam));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void quickOrderBranchWithoutDetailShowsItsNameOnTheMap() {
		signIn("1");
		// Branch 2's detail is emptied, so its map popup shows the name and an empty detail line.
		server.store.find("branches", "id", "2").put("detail", "");
		MenuTest.locate(35.3412, 33.3192);
		QuickOrderBranch a = open(QuickOrderBranch.class, new Intent());
		ArrayList<View> dots = new ArrayList<>();
		await(() -> {
			later(100);
			// Markers are found by content description containing "Harbour#"; polling stops once
			// one is found.
			a.getWindow().getDecorView().findViewsWithText(dots, "Harbour#", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
			return !dots.isEmpty();
		});
		dots.get(0).performClick();
		ViewGroup map = (ViewGroup) dots.get(0).getParent();
		assertEquals("Harbour", ((TextView) map.findViewById(R.id.title)).getText().toString());
		assertEquals("", ((TextView) map.findViewById(R.id.detail)).getText().toString());
	}

	@Test
	public void quickOrderWithNothingToOrderShowsWhy() {
		// User 3 has no quick-order balances, so the screen finishes and explains why instead of
		// listing branches.
		signIn(U);
		MenuTest.locate(35.3412, 33.3192);
		QuickOrderBranch a = open(QuickOrderBranch.class, new Intent());
		await(a::isFinishing);
		Intent i = next(a);
		assertEquals(BluredMessageMenu2.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("item").contains("no products to quick order"));
		BluredMessageMenu2 m = open(BluredMessageMenu2.class, i);
		m.findViewById(R.id.ok).performClick();
		Intent order = next(m);
		assertEquals(CeptenAlCategories.class.getName(), order.getComponent().getClassName());
		// The message's OK button sends the user to mobile ordering with the quick-order title.
		assertEquals(getString(R.string.s_hizli_siparis), order.getStringExtra("title"));
	}

	@Test
	public void quickOrderProductsNeedAnAmountAndGoToOptionsOrNote() {
		signIn("1");
		BranchesItem b = new BranchesItem("2", "Harbour", "3 Harbour Road", "Kyrenia", "35.3410", "33.3190", "", "", "");
		QuickOrderProducts a = open(QuickOrderProducts.class, new Intent().putExtra("item", b));
		ViewGroup rows = a.findViewById(R.id.main);
		// Two rows, one for each of user 1's balances.
		await(() -> rows.getChildCount() == 2);
		rows.getChildAt(0).findViewById(R.id.tv_done).performClick();
		assertEquals(getString(R.string.s_lutfen_satin_almak_istediginiz_miktari_seciniz), status(a));
		// Four taps show 3, the product's balance, so the count does not exceed it; one minus
		// leaves 2.
		for (int i = 0; i < 4; i++) rows.getChildAt(0).findViewById(R.id.img_add).performClick();
		assertEquals("3", ((TextView) rows.getChildAt(0).findViewById(R.id.count)).getText().toString());
		rows.getChildAt(0).findViewById(R.id.img_minus).performClick();
		rows.getChildAt(0).findViewById(R.id.tv_done).performClick();
		Intent i = next(a);
		assertEquals(QuickOrderOptions.class.getName(), i.getComponent().getClassName());
		// Fields are joined with "[#]"; the chosen count 2 is the third field.
		assertEquals("1[#]1[#]2[#]2", i.getStringExtra("coming_infos"));
		rows.getChildAt(1).findViewById(R.id.img_add).performClick();
		rows.getChildAt(1).findViewById(R.id.tv_done).performClick();
		i = next(a);
		assertEquals(QuickOrderNote.class.getName(), i.getComponent().getClassName());
		// This product goes straight to the note; the fifth field, which carries the chosen
		// options at 432, is "-" here.
		assertEquals("3[#]6[#]1[#]2[#]-", i.getStringExtra("coming_infos"));
	}

	@Test
	public void quickOrderOptionsMustAllBeChosen() {
		signIn("1");
		QuickOrderOptions a = open(QuickOrderOptions.class, new Intent().putExtra("coming_infos", "1[#]1[#]2[#]2"));
		await(() -> shows(a, "2 x Cappuccino (Small)") && shows(a, "Choose the sugar"));
		a.findViewById(R.id.tv_done).performClick();
		assertEquals(getString(R.string.s_lutfen_tum_secimleri_yapiniz), status(a));
		String[] picks = {"Oat milk", "No sugar"};
		for (int row = 0; row < 2; row++) {
			((ListView) a.findViewById(R.id.list)).getChildAt(row).findViewById(R.id.lay_selection).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			ListView choices = d.findViewById(R.id.list);
			// Row 0 takes choice 2 (Oat milk) and row 1 takes choice 0 (No sugar).
			int pos = row == 0 ? 2 : 0;
			choices.performItemClick(null, pos, pos);
			later(10);
			assertTrue(shows(a, picks[row]));
		}
		a.findViewById(R.id.tv_done).performClick();
		Intent i = next(a);
		assertEquals(QuickOrderNote.class.getName(), i.getComponent().getClassName());
		// The chosen options are appended as a fifth field, joined by commas in row order.
		assertEquals("1[#]1[#]2[#]2[#]Oat milk,No sugar", i.getStringExtra("coming_infos"));
	}

	@Test
	public void quickOrderNoteSendsTheRequestAndSpendsTheBalance() {
		signIn("1");
		QuickOrderNote a = open(QuickOrderNote.class, new Intent().putExtra("coming_infos", "1[#]1[#]2[#]2[#]Oat milk,No sugar"));
		((EditText) a.findViewById(R.id.et_message)).setText("Extra hot");
		a.findViewById(R.id.tv_done).performClick();
		// The confirmation dialog must be accepted before the request is sent.
		ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
		Intent i = awaitNext(a);
		assertEquals(BluredMessageMenu2.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("item").contains("Harbour"));
		BluredMessageMenu2 m = open(BluredMessageMenu2.class, i);
		m.findViewById(R.id.ok).performClick();
		assertTrue(m.isFinishing());
		Map<String, String> bal = server.store.where("quick_balances", "user", "1").get(0);
		// Ordering 2 of product 1 from a balance of 3 leaves 1.
		assertEquals("1", bal.get("balance"));
		Map<String, String> sent = server.store.where("quick_orders", "note", "Extra hot").get(0);
		assertEquals("Oat milk,No sugar", sent.get("options"));
		// The balance left (1) is less than asked (2): the server says so and nothing is spent.
		a.findViewById(R.id.tv_done).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
		await(() -> status(a).equals("You have 1 of this product to order."));
		assertEquals("1", bal.get("balance"));
	}

	private static Intent awaitNext(Activity a) {
		// Same one-element holder pattern, accepting any started activity.
		Intent[] i = new Intent[1];
		await(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		return i[0];
	}

	private static String getString(int id) {
		// Expected messages come from string resources, so assertions follow the resource text.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void addressSavedUnchangedKeepsTheStoredCity() {
		signIn(U);
		address();
		// A stored address fills the rows, so done succeeds without edits and returns the stored
		// city.
		Address a = open(Address.class, new Intent());
		ViewGroup rows = a.findViewById(R.id.lay_main);
		await(() -> rows.getChildCount() == 5);
		a.findViewById(R.id.tv_done).performClick();
		await(a::isFinishing);
		assertEquals("Deniz Aksoy | 5 Sea Road | Famagusta |  | 5553334455", shadowOf(a).getResultIntent().getStringExtra("mes"));
	}

	@Test
	public void quickOrderOptionsDoneAgainSendsTheSelectionsOnce() {
		signIn("1");
		// Both rows take choice 0 before done is pressed twice.
		QuickOrderOptions a = open(QuickOrderOptions.class, new Intent().putExtra("coming_infos", "1[#]1[#]2[#]2"));
		await(() -> shows(a, "2 x Cappuccino (Small)") && shows(a, "Choose the sugar"));
		for (int row = 0; row < 2; row++) {
			((ListView) a.findViewById(R.id.list)).getChildAt(row).findViewById(R.id.lay_selection).performClick();
			((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
			later(10);
		}
		a.findViewById(R.id.tv_done).performClick();
		String first = next(a).getStringExtra("coming_infos");
		a.findViewById(R.id.tv_done).performClick();
		// Pressing done again must not append the options a second time.
		assertEquals(first, next(a).getStringExtra("coming_infos"));
	}
}
