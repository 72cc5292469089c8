/*
 * Exercises gifting, called firing in the app: picking owned products, sending them to a friend,
 * accepting, rejecting, expiring, cancelling and viewing history. It also covers the profile
 * screens: home menu, profile edit, photo crop and upload, invoices, order history, help,
 * notification settings and check-ins. Runs under Robolectric with native graphics against the
 * inherited server store. Several tests rely on users "1", "2" and "3" and catalogue rows already
 * in the store, while the gift tests create a product with a unique name so rows from other tests
 * never match. giftFrom1To2 seeds a pending gift by posting the send request directly, without any
 * screen. Rows are found by their visible text through row().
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.kyleduo.switchbutton.SwitchButton;

import cy.brirovex.gloriajeanscoffeesnc.app.Main;
import cy.brirovex.gloriajeanscoffeesnc.app.fire.AcceptFiring;
import cy.brirovex.gloriajeanscoffeesnc.app.fire.AvaitingFirings;
import cy.brirovex.gloriajeanscoffeesnc.app.fire.AvaitingFiringsDetail;
import cy.brirovex.gloriajeanscoffeesnc.app.fire.FireNewCoffee;
import cy.brirovex.gloriajeanscoffeesnc.app.fire.Firing;
import cy.brirovex.gloriajeanscoffeesnc.app.fire.FiringFriends;
import cy.brirovex.gloriajeanscoffeesnc.app.fire.FiringHistory;
import cy.brirovex.gloriajeanscoffeesnc.app.profile.CheckInHistory;
import cy.brirovex.gloriajeanscoffeesnc.app.profile.Help;
import cy.brirovex.gloriajeanscoffeesnc.app.profile.Home;
import cy.brirovex.gloriajeanscoffeesnc.app.profile.Invoices;
import cy.brirovex.gloriajeanscoffeesnc.app.profile.NotificationSettings;
import cy.brirovex.gloriajeanscoffeesnc.app.profile.OrderHistory;
import cy.brirovex.gloriajeanscoffeesnc.app.profile.ProfilUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import siclo.com.ezphotopicker.api.EZPhotoPickStorage;
import tr.brirovex.classes.AwaitngFiringItem;
import tr.brirovex.classes.FireNewCoffeeItem;
import tr.brirovex.views.MyCropImageDialog;
import tr.brirovex.views.MyInfoDialog;

/** Gifting (firing coffees to friends) and the profile screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GiftProfileTest extends TestBase {


	/** A gifted product of the user with a name no other test uses. */
	private static Map<String, String> product(String user, int amount) {
		// System.nanoTime makes each call's name distinct, so row() and name filters find only
		// this product. The amount is stored as a string.
		return server.store.add("gift_products", "user", user, "name", "Test " + System.nanoTime(), "type", "Small",
				"image", "", "amount", String.valueOf(amount));
	}

	/** Fires one of a new product from user 1 to user 2 through the stand-in; returns the gift. */
	private static Map<String, String> giftFrom1To2(Map<String, String> p) throws Exception {
		// Sender "1", receiver "2" and a "<productId>:<count>" detail, all base64-encoded. The
		// detail has the same form FireNewCoffee passes as gift_detail, for example "7:2".
		List<Pair<String, String>> params = List.of(new Pair<>("param1", APP.base64Encode("1")), new Pair<>("param2", APP.base64Encode("2")),
				new Pair<>("param3", APP.base64Encode(p.get("id") + ":1")));
		// The reply is base64-encoded JSON. Its part3 field is the gift's block code, which is
		// then used to find the gift row.
		String block = new JSONObject(APP.base64Decode(APP.post1(params, server.url() + "/cart_controls/send_gift_products_request.php"))).getString("part3");
		return server.store.find("gifts", "block", block);
	}

	private static int amount(Map<String, String> p) {
		// Amounts are kept as strings in the store; a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(p.get("amount"));
	}

	/** Waits for a list row whose text contains s; returns its position. */
	private static int row(AbsListView list, String s) {
		// A one-element array so the lambda can report a position. If several rows match, the last
		// one wins.
		int[] at = {-1};
		await(() -> {
			Adapter ad = list.getAdapter();
			// The null check keeps polling until the screen has set its adapter.
			for (int i = 0; ad != null && i < ad.getCount(); i++)
				if (texts(ad.getView(i, null, list)).contains(s)) at[0] = i;
			return at[0] >= 0;
		});
		return at[0];
	}

	private static String texts(View v) {
		// Collects the text of every TextView in the tree, EditTexts included, each followed by a
		// newline. Other leaves add nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	private static Intent next(Activity a) {
		// peek waits without taking the intent, then get removes it, so each intent is read
		// exactly once.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Confirms the open MyApproveDialog. */
	private static void approve() {
		ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
	}

	private static String status(Activity a) {
		return ((TextView) a.findViewById(R.id.tv_status_message)).getText().toString();
	}

	@Test
	public void firingMenuOpensNewAwaitingAndHistory() {
		// No sign-in is needed, since the menu only starts other screens. Each click's intent is
		// taken in order.
		Firing a = Robolectric.buildActivity(Firing.class).setup().get();
		a.findViewById(R.id.lay_new_fire).performClick();
		assertEquals(FireNewCoffee.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.tv_waiting).performClick();
		assertEquals(AvaitingFirings.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.tv_history).performClick();
		assertEquals(FiringHistory.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void newCoffeePicksUpToTheAmountOwnedAndGoesToFriends() {
		signIn("1");
		Map<String, String> p = product("1", 2);
		FireNewCoffee a = Robolectric.buildActivity(FireNewCoffee.class).setup().get();
		AbsListView list = a.findViewById(R.id.list);
		int i = row(list, p.get("name"));
		// Pressing fire before any product is picked starts nothing.
		a.findViewById(R.id.lay_fire).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		list.getAdapter().getView(i, null, list).performClick();
		// Three add clicks against an owned amount of 2: used stops at 2, and the detail becomes
		// "<id>:2".
		for (int n = 0; n < 3; n++) list.getAdapter().getView(i, null, list).findViewById(R.id.img_add).performClick();
		assertEquals(2, ((FireNewCoffeeItem) list.getAdapter().getItem(i)).getUsed());
		a.findViewById(R.id.lay_fire).performClick();
		Intent friends = next(a);
		assertEquals(FiringFriends.class.getName(), friends.getComponent().getClassName());
		assertEquals(p.get("id") + ":2", friends.getStringExtra("gift_detail"));
	}

	@Test
	public void firingToAFriendTakesTheCoffeesAndShowsTheWait() {
		signIn("1");
		Map<String, String> p = product("1", 1);
		FiringFriends a = Robolectric.buildActivity(FiringFriends.class, new Intent().putExtra("gift_detail", p.get("id") + ":1")).setup().get();
		AbsListView list = a.findViewById(R.id.list);
		// The row for user 2's name, as the receiver check below confirms.
		int at = row(list, "Mert Kaya");
		list.getAdapter().getView(at, null, list).performClick();
		approve();
		// Sending takes the unit from the sender at once, so the amount falls from 1 to 0.
		await(() -> amount(p) == 0);
		// Picks the last pending (status "0") gift from user 1; reduce keeps the final element.
		Map<String, String> gift = server.store.where("gifts", "sender", "1").stream()
				.filter(g -> "0".equals(g.get("status"))).reduce((x, y) -> y).get();
		assertEquals("2", gift.get("receiver"));
		assertEquals(p.get("name"), server.store.find("gift_items", "gift", gift.get("id")).get("name"));
		// Waits for a plain Dialog, not a subclass, to be showing. Dismissing it is what leads to
		// the detail screen.
		await(() -> ShadowDialog.getLatestDialog().getClass() == Dialog.class && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		Intent detail = next(a);
		assertEquals(AvaitingFiringsDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(gift.get("block"), ((AwaitngFiringItem) detail.getSerializableExtra("item")).getBlock());
		// 3600000 ms is one hour.
		assertEquals(3600000L, detail.getLongExtra("time", 0));
	}

	@Test
	public void friendAcceptsTheGiftAndOwnsTheCoffees() throws Exception {
		Map<String, String> p = product("1", 1), gift = giftFrom1To2(p);
		signIn("2");
		AcceptFiring a = Robolectric.buildActivity(AcceptFiring.class, new Intent().putExtra("block_code", gift.get("block"))).setup().get();
		// The description names the sender and "1 x <product>" once the gift has loaded.
		await(() -> ((TextView) a.findViewById(R.id.desc)).getText().toString().startsWith("Ayla Demir fired you 1 x " + p.get("name")));
		a.findViewById(R.id.accept).performClick();
		approve();
		await(() -> ShadowDialog.getLatestDialog() instanceof MyInfoDialog);
		// Accepting sets status "1", and the receiver gets a product row with the same name and
		// amount 1.
		assertEquals("1", gift.get("status"));
		Map<String, String> got = server.store.where("gift_products", "user", "2").stream()
				.filter(m -> m.get("name").equals(p.get("name"))).findFirst().get();
		assertEquals(1, amount(got));
	}

	@Test
	public void giftScreenClosedBeforeTheAnswerCameShowsNoMore() throws Exception {
		Map<String, String> p = product("1", 1), gift = giftFrom1To2(p);
		signIn("2");
		AcceptFiring a = Robolectric.buildActivity(AcceptFiring.class, new Intent().putExtra("block_code", gift.get("block"))).setup().get();
		await(() -> ((TextView) a.findViewById(R.id.desc)).length() > 0);
		a.findViewById(R.id.accept).performClick();
		approve();
		// The screen is closed right after confirming, before the answer can arrive.
		a.finish();
		// The requests run one after another: once this one has run, the answer is on its way.
		CountDownLatch sent = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
		assertTrue(sent.await(10, TimeUnit.SECONDS));
		// Running the main looper delivers any result posted there. The finished screen must then
		// show no info dialog, though the gift is accepted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", gift.get("status"));
		assertFalse(ShadowDialog.getLatestDialog() instanceof MyInfoDialog);
	}

	@Test
	public void rejectedGiftGoesBackToTheSender() throws Exception {
		Map<String, String> p = product("1", 1), gift = giftFrom1To2(p);
		// The seeded send already took the sender's only unit.
		assertEquals(0, amount(p));
		signIn("2");
		AcceptFiring a = Robolectric.buildActivity(AcceptFiring.class, new Intent().putExtra("block_code", gift.get("block"))).setup().get();
		await(() -> ((TextView) a.findViewById(R.id.desc)).length() > 0);
		// cancel rejects the gift. The expected status is "2", and the unit goes back to the
		// sender.
		a.findViewById(R.id.cancel).performClick();
		approve();
		await(() -> "2".equals(gift.get("status")));
		assertEquals(1, amount(p));
	}

	@Test
	public void expiredGiftCanNoLongerBeAcceptedAndIsReturned() throws Exception {
		Map<String, String> p = product("1", 1), gift = giftFrom1To2(p);
		// A deadline of "0" makes the gift expired. Just opening the screen must set status "4"
		// and refund the unit.
		gift.put("deadline", "0");
		signIn("2");
		Robolectric.buildActivity(AcceptFiring.class, new Intent().putExtra("block_code", gift.get("block"))).setup();
		await(() -> "4".equals(gift.get("status")));
		assertEquals(1, amount(p));
	}

	@Test
	public void awaitingListOpensTheGiftAndTheSenderCancelsIt() throws Exception {
		Map<String, String> p = product("1", 1), gift = giftFrom1To2(p);
		signIn("1");
		AvaitingFirings list = Robolectric.buildActivity(AvaitingFirings.class).setup().get();
		AbsListView lv = list.findViewById(R.id.list);
		int at = row(lv, p.get("name"));
		lv.getAdapter().getView(at, null, lv).performClick();
		Intent i = next(list);
		// The item carries the gift's block code and the receiver's name.
		AwaitngFiringItem item = (AwaitngFiringItem) i.getSerializableExtra("item");
		assertEquals(gift.get("block"), item.getBlock());
		assertEquals("Mert Kaya", item.getName());
		AvaitingFiringsDetail d = Robolectric.buildActivity(AvaitingFiringsDetail.class, i).setup().get();
		// The sender cancels from the detail screen: status "3", the unit is refunded and no
		// main_messages row for the gift remains.
		d.findViewById(R.id.cancel).performClick();
		approve();
		await(() -> "3".equals(gift.get("status")));
		assertEquals(1, amount(p));
		assertTrue(server.store.where("main_messages", "gift", gift.get("id")).isEmpty());
	}

	@Test
	public void historyShowsSentAndReceivedGifts() {
		signIn("1");
		FiringHistory a = Robolectric.buildActivity(FiringHistory.class).setup().get();
		// radio2 switches tabs. The row relies on a seeded "Iced Latte" gift and must show the
		// other party and "Accepted".
		a.findViewById(R.id.radio2).performClick();
		AbsListView list = a.findViewById(R.id.list);
		int at = row(list, "Iced Latte");
		String row = texts(list.getAdapter().getView(at, null, list));
		assertTrue(row, row.contains("Mert Kaya") && row.contains("Accepted"));
	}

	@Test
	public void profileHomeListsTheMenuAndOpensPastFirings() {
		signIn("1");
		Home a = Robolectric.buildActivity(Home.class).setup().get();
		// The adapter field is read directly, so the test waits until the menu has been built.
		await(() -> a.adapter != null);
		assertTrue(((TextView) a.findViewById(R.id.tv_friend)).getText().toString().startsWith("Friends: "));
		for (int i = 0; i < a.adapter.getCount(); i++)
			if (a.adapter.getItem(i).getName().equals("Past firings")) a.adapter.getView(i, null, null).performClick();
		assertEquals(FiringHistory.class.getName(), next(a).getComponent().getClassName());
	}

	private static ProfilUpdate openProfile(String user) {
		// Fills the static city array before the screen is created.
		Main.part_cities = new String[]{"Nicosia", "Kyrenia", "Famagusta"};
		signIn(user);
		return Robolectric.buildActivity(ProfilUpdate.class, new Intent().putExtra("title", "Profile")).setup().get();
	}

	@Test
	public void profileUpdateSavesTheNewName() {
		ProfilUpdate a = openProfile("3");
		((TextView) a.findViewById(R.id.et_name)).setText("Defne");
		((TextView) a.findViewById(R.id.tv_birth)).setText("05-01-1995"); // the picker's label
		a.findViewById(R.id.top_right).performClick();
		await(() -> status(a).equals("Your profile was saved."));
		assertEquals("Defne", server.store.find("users", "id", "3").get("name"));
		assertEquals("1995-01-05", server.store.find("users", "id", "3").get("birth"));
		assertEquals("Defne", APP.main_user.name);
		// Puts user 3's name back for tests that read it later.
		server.store.find("users", "id", "3").put("name", "Deniz");
	}

	@Test
	public void profileUpdateRefusesAnotherAccountsEmail() {
		ProfilUpdate a = openProfile("3");
		((TextView) a.findViewById(R.id.et_mail)).setText("mert@example.com");
		a.findViewById(R.id.top_right).performClick();
		await(() -> status(a).contains("another account"));
		// The taken email is refused and user 3's stored email stays as it was.
		assertEquals("deniz@example.com", server.store.find("users", "id", "3").get("email"));
	}

	@Test
	public void pickedPhotoIsCroppedAndUploaded() throws Exception {
		ProfilUpdate a = openProfile("1");
		// Writes a 40 by 20 red JPEG where the picker's storage keeps the named photo, so the
		// picked result can be read from disk.
		File f = new File(new EZPhotoPickStorage(a).getAbsolutePathOfStoredPhoto(APP.file_prefix, "me.jpg"));
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		a.findViewById(R.id.img_photo).performClick();
		// The photo click opens an options dialog; opt1 starts the picker, whose result is fed
		// back with the file name.
		ShadowDialog.getLatestDialog().findViewById(R.id.opt1).performClick();
		shadowOf(a).receiveResult(next(a), Activity.RESULT_OK, new Intent().putExtra("PICKED_PHOTO_NAME", "me.jpg"));
		Dialog crop = ShadowDialog.getLatestDialog();
		assertTrue(crop instanceof MyCropImageDialog);
		crop.findViewById(R.id.crop_done).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Bitmap cropped;
		try (java.io.InputStream in = new java.io.FileInputStream(((MyCropImageDialog) crop).output_path)) {
			cropped = android.graphics.BitmapFactory.decodeStream(in);
		}
		// The 40 by 20 source comes back 20 by 20 after cropping.
		assertEquals(20, cropped.getWidth());
		assertEquals(20, cropped.getHeight());
		a.findViewById(R.id.top_right).performClick();
		// Saving uploads the crop. The user's image path then points under /media/profile/1- and
		// matches the store.
		await(() -> APP.main_user.getImage().contains("/media/profile/1-") && status(a).equals("Your profile was saved."));
		assertEquals(server.store.find("users", "id", "1").get("image"), APP.main_user.getImage());
		// The stored image URL must be fetchable.
		assertNotNull(APP.post1(List.of(), APP.main_user.getImage()));
	}

	private static <T extends Activity> T open(Class<T> c) {
		// Signs in user 1 and gives the screen the title extra it reads.
		signIn("1");
		return Robolectric.buildActivity(c, new Intent().putExtra("title", "T")).setup().get();
	}

	@Test
	public void invoicesListTheOrdersAndShowTheInvoice() {
		Invoices a = open(Invoices.class);
		AbsListView list = a.findViewById(R.id.list);
		// A seeded order whose row shows this item summary.
		int at = row(list, "2 x Cappuccino (Small), 1 x Cheesecake (Slice)");
		list.getAdapter().getView(at, null, list).performClick();
		// The invoice is loaded into the dialog's WebView with loadDataWithBaseURL, so the HTML is
		// read from there.
		String html = shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Total: 11.25 TL"));
	}

	@Test
	public void orderHistoryListsTheOrders() {
		OrderHistory a = open(OrderHistory.class);
		AbsListView list = a.findViewById(R.id.list);
		int at = row(list, "Cheesecake");
		String row = texts(list.getAdapter().getView(at, null, list));
		assertTrue(row, row.contains("delivered") && row.contains("Mobile order"));
	}

	@Test
	public void helpShowsTheTopicInADialog() {
		Help a = open(Help.class);
		AbsListView list = a.findViewById(R.id.list);
		int at = row(list, "How do I send a coffee to a friend?");
		list.getAdapter().getView(at, null, list).performClick();
		assertEquals("How do I send a coffee to a friend?",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void notificationSwitchIsStored() {
		NotificationSettings a = open(NotificationSettings.class);
		AbsListView list = a.findViewById(R.id.list);
		int at = row(list, "Order status");
		View r = list.getAdapter().getView(at, null, list);
		SwitchButton toggle = r.findViewById(R.id.toggle);
		assertTrue(toggle.isChecked());
		// setChecked rather than a click. The store must then hold value "0" under option "4" for
		// user 1.
		toggle.setChecked(false);
		await(() -> server.store.where("notification_settings", "user", "1").stream()
				.anyMatch(m -> m.get("option").equals("4") && m.get("value").equals("0")));
	}

	@Test
	public void checkInHistoryListsTheUsersCheckIns() {
		// A check-in at branch "2". Its row must show that branch's address from the seeded branch
		// data.
		server.store.add("checkins", "user", "1", "branch", "2", "name", "Harbour", "date", "2024-06-01 10:00");
		CheckInHistory a = open(CheckInHistory.class);
		AbsListView list = a.findViewById(R.id.list);
		int at = row(list, "Harbour");
		assertTrue(texts(list.getAdapter().getView(at, null, list)).contains("3 Harbour Road, Kyrenia"));
	}

	@Test
	public void profileEditButtonDoesNothingWhenTheMenuFailedToLoad() {
		signIn("1");
		// Points requests at a missing path, so the menu cannot load. A status message appears,
		// and the edit button then starts nothing.
		APP.path = server.url() + "/missing";
		Home a = Robolectric.buildActivity(Home.class).setup().get();
		await(() -> status(a).length() > 0);
		a.findViewById(R.id.top_right).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
