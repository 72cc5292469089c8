/*
 * Tests notices, push messages, promotions and specials under Robolectric against the test
 * server's store. Each test creates a new user with newUser, seeds stickers, promotions, QR codes
 * or offers, opens a screen, and checks adapter rows, status text, the next started activity, or
 * store rows afterwards. loaded waits for a list adapter, row builds a row view straight from that
 * adapter, and next waits for a started activity and then consumes it. Multi-screen flows pass one
 * screen's started intent or result into the next.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import cy.brirovex.gloriajeanscoffeesnc.app.BildirimlerMain;
import cy.brirovex.gloriajeanscoffeesnc.app.BluredMessageMenu2;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;
import cy.brirovex.gloriajeanscoffeesnc.app.prom.DecoderActivity;
import cy.brirovex.gloriajeanscoffeesnc.app.prom.Promotion;
import cy.brirovex.gloriajeanscoffeesnc.app.prom.Promotion2;
import cy.brirovex.gloriajeanscoffeesnc.app.prom.PromotionMyProms;
import cy.brirovex.gloriajeanscoffeesnc.app.prom.PromotionOld;
import cy.brirovex.gloriajeanscoffeesnc.app.prom.PromotionQrHistory;
import cy.brirovex.gloriajeanscoffeesnc.app.special.SpecialOffer;
import cy.brirovex.gloriajeanscoffeesnc.app.special.SpecialOffer2;
import cy.brirovex.gloriajeanscoffeesnc.app.special.SpecialSurvey;
import cy.brirovex.gloriajeanscoffeesnc.app.special.SpecialSurvey2;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import tr.brirovex.classes.SurveyMainItem;

/** Notices, push messages, promotions (stickers, QR scan, my promotions) and specials (offer, survey). */
public class PromTest extends TestBase {

	/** A fresh signed-in user, so the tests don't share stickers, promotions or answers. */
	private static String newUser(int stickers) {
		// add returns the created row, whose id becomes the user; a new user per call keeps tests
		// from sharing data.
		String u = server.store.add("users", "name", "Pia", "surname", "Prom", "email", "", "image", "", "mobile", "",
				"city", "Nicosia", "birth", "1990-01-01", "pass", "1234", "gender", "F", "profile", "0", "chat", "0").get("id");
		for (int i = 0; i < stickers; i++)
			server.store.add("stickers", "user", u, "code", "GJ-T" + u, "date", LocalDate.now().toString());
		signIn(u);
		return u;
	}

	private static Map<String, String> promotion(String user, String title, String status, String seen) {
		// Only used promotions (status "0") get a used_on date; tests later read status, seen and
		// usage_code from the returned row after screens act on it.
		return server.store.add("user_promotions", "user", user, "title", title, "detail", "On us.", "code", "GJP-" + title,
				"expires", "2030-12-31", "status", status, "seen", seen, "used_on", status.equals("0") ? "2024-01-20" : "", "usage_code", "");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static ListAdapter loaded(Activity a) {
		ListView list = a.findViewById(R.id.list);
		await(() -> list.getAdapter() != null);
		return list.getAdapter();
	}

	private static View row(Activity a, int position) {
		ListView list = a.findViewById(R.id.list);
		// getView with no convertView builds a new row from the adapter, so it works even when the
		// list has not laid out that position.
		return list.getAdapter().getView(position, null, list);
	}

	private static Intent next(Activity a) {
		// peek does not consume, so this waits until something has started and then takes it.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void noticesAreListedAndOneIsRemoved() {
		String u = newUser(0);
		server.store.add("notifications", "user", u, "title", "First", "text", "Hello", "date", "2024-01-01 10:00", "type", "1");
		server.store.add("notifications", "user", u, "title", "Second", "text", "Again", "date", "2024-01-02 10:00", "type", "1");
		Bildirimler b = open(Bildirimler.class, new Intent());
		await(() -> loaded(b).getCount() == 2);
		// Newest first: the later notice is row 0.
		assertEquals("Second", text(row(b, 0), R.id.tv_name));
		// Delete buttons stay hidden until tv_edit turns on edit mode.
		assertEquals(View.GONE, row(b, 0).findViewById(R.id.lay_reddet).getVisibility());
		b.findViewById(R.id.tv_edit).performClick();
		row(b, 0).findViewById(R.id.lay_reddet).performClick();
		await(() -> loaded(b).getCount() == 1);
		assertEquals("First", text(row(b, 0), R.id.tv_name));
		assertEquals(1, server.store.where("notifications", "user", u).size());
	}

	@Test
	public void noticesMainScreenListsTheUsersNotices() {
		String u = newUser(0);
		server.store.add("notifications", "user", u, "title", "Only", "text", "One", "date", "2024-01-03 10:00", "type", "1");
		BildirimlerMain b = open(BildirimlerMain.class, new Intent());
		await(() -> loaded(b).getCount() == 1);
		assertEquals("One", text(row(b, 0), R.id.tv_notification));
	}

	@Test
	public void pushMessagePostsNotificationThatOpensItsScreen() {
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Bundle data = new Bundle();
		// The message text travels in the "price" data key.
		data.putString("price", "Your order is ready");
		service.onMessageReceived(new RemoteMessage(data));
		List<Notification> all = shadowOf(nm).getAllNotifications();
		assertEquals(1, all.size());
		assertEquals("Your order is ready", shadowOf(all.get(0)).getContentText());
		// contentIntent is a PendingIntent; its saved intent shows the screen the notification
		// opens.
		Intent open = shadowOf(all.get(0).contentIntent).getSavedIntent();
		assertEquals(Bildirimler.class.getName(), open.getComponent().getClassName());
		assertEquals("1", open.getStringExtra("call_type"));
		// A gift message replaces it and opens the launcher.
		data.putString("price", "gift[#]Ayla sent you a coffee");
		service.onMessageReceived(new RemoteMessage(data));
		Notification gift = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Ayla sent you a coffee", shadowOf(gift).getContentText());
		assertEquals(StartMain.class.getName(), shadowOf(gift.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void promotionShowsCampaignProgress() {
		String u = newUser(2);
		promotion(u, "Cake", "1", "1");
		Promotion p = open(Promotion.class, new Intent().putExtra("title", "Promotions"));
		// With a card of five, 2 stickers leave 3 to go; tv_count shows the single active
		// promotion.
		assertEquals(2, loaded(p).getCount());
		assertEquals("Sticker card", text(row(p, 0), R.id.tv_title));
		assertEquals("3 more to your next free coffee", text(row(p, 0), R.id.tv_remaining));
		assertEquals("1", text(p, R.id.tv_count));
	}

	@Test
	public void scannedCodeFromPromotionAddsStickers() {
		Application app = RuntimeEnvironment.getApplication();
		// The camera info, feature and permission are all set so DecoderActivity can start its
		// scanner view.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		String u = newUser(0);
		server.store.add("qr_codes", "code", "PT-1", "stickers", "2", "used_by", "");
		Promotion p = open(Promotion.class, new Intent().putExtra("title", "Promotions"));
		loaded(p);
		p.findViewById(R.id.lay_scan).performClick();
		Intent scan = shadowOf(p).getNextStartedActivityForResult().intent;
		DecoderActivity d = open(DecoderActivity.class, scan);
		assertNotNull(d.findViewById(R.id.qrdecoderview));
		// Reading the code directly replaces a real decode; the scanner then finishes with its
		// result.
		d.onQRCodeRead("PT-1", new PointF[0]);
		assertTrue(d.isFinishing());
		// The scanner's result is handed back to Promotion under the request it was started with.
		shadowOf(p).receiveResult(scan, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		await(() -> text(p, R.id.tv_status_message).startsWith("2 sticker(s) added"));
		assertEquals(2, server.store.where("stickers", "user", u).size());
	}

	@Test
	public void fullCardGrantsFreeCoffeeAndUsedCodeWarns() {
		String u = newUser(4);
		server.store.add("qr_codes", "code", "PT-2", "stickers", "1", "used_by", "");
		PromotionMyProms m = open(PromotionMyProms.class, new Intent());
		loaded(m);
		// Request code 150 is delivered directly; 4 stickers plus the 1 from PT-2 reach 5, a full
		// card, granting a free coffee.
		m.onActivityResult(150, Activity.RESULT_OK, new Intent().putExtra("result", "PT-2"));
		Intent gift = next(m);
		assertEquals(Gift.class.getName(), gift.getComponent().getClassName());
		assertTrue(gift.getStringExtra("infos").startsWith("Free coffee for you![-]"));
		assertEquals(1, server.store.where("user_promotions", "user", u).size());
		// Delivering the same code again is refused with a message.
		m.onActivityResult(150, Activity.RESULT_OK, new Intent().putExtra("result", "PT-2"));
		await(() -> text(m, R.id.tv_status_message).equals("This QR code has already been used."));
	}

	@Test
	public void myPromotionsListActiveAndUsedAndGiveAUsageCode() {
		String u = newUser(0);
		Map<String, String> cake = promotion(u, "Cake", "1", "1");
		promotion(u, "Cookie", "0", "1");
		PromotionMyProms m = open(PromotionMyProms.class, new Intent());
		await(() -> loaded(m).getCount() == 1);
		assertEquals("Cake", text(row(m, 0), R.id.title));
		// radio2 lists used promotions and radio1 the active ones.
		m.findViewById(R.id.radio2).performClick();
		assertEquals("Cookie", text(row(m, 0), R.id.title));
		m.findViewById(R.id.radio1).performClick();
		row(m, 0).findViewById(R.id.show).performClick();
		Intent shown = next(m);
		assertEquals(BluredMessageMenu2.class.getName(), shown.getComponent().getClassName());
		assertTrue(shown.getStringExtra("item").contains(cake.get("usage_code")));
		// Showing the usage code marks the promotion used, so its status becomes "0".
		assertEquals("0", cake.get("status"));
	}

	@Test
	public void myPromotionsTabsShowNoRowsWhenTheLoadFailed() {
		newUser(0);
		// Pointing APP.online at a missing path makes the load fail; the test then waits for the
		// first dialog shown to close.
		APP.online = server.url() + "/missing";
		PromotionMyProms m = open(PromotionMyProms.class, new Intent());
		await(() -> !ShadowDialog.getShownDialogs().get(0).isShowing());
		m.findViewById(R.id.radio2).performClick();
		assertEquals(0, loaded(m).getCount());
	}

	@Test
	public void stickerCardAnnouncesAnUnseenRewardOnce() {
		// Five stickers complete a card, and the unseen reward is announced on opening.
		String u = newUser(5);
		Map<String, String> reward = promotion(u, "Free coffee", "1", "0");
		Promotion2 p = open(Promotion2.class, new Intent().putExtra("title", "Stickers"));
		Intent gift = next(p);
		assertEquals(Gift.class.getName(), gift.getComponent().getClassName());
		assertEquals("Sticker card", text(p, R.id.tv_title));
		assertEquals("1", text(p, R.id.tv_count));
		// Announcing the reward sets seen to "1", so PromotionOld below starts nothing.
		assertEquals("1", reward.get("seen"));
		PromotionOld old = open(PromotionOld.class, new Intent().putExtra("title", "Stickers"));
		// With 5 stickers the card counts as restarted, so five more are needed.
		await(() -> text(old, R.id.tv_remaining).equals("5 more stickers to your next free coffee"));
		assertEquals("1", text(old, R.id.tv_bottom_remaining));
		assertTrue(shadowOf(old).peekNextStartedActivity() == null && !old.isFinishing());
	}

	@Test
	public void qrHistoryListsTheUsersStickers() {
		newUser(3);
		PromotionQrHistory h = open(PromotionQrHistory.class, new Intent());
		assertEquals(3, loaded(h).getCount());
		assertEquals(LocalDate.now().toString(), text(row(h, 0), R.id.date));
	}

	private static Intent offer() {
		Map<String, String> o = server.store.find("special_offers", "id", "1");
		String img = server.url() + "/media/story.png";
		// Fields are joined with "[##]", the three pages with "[#]", and four copies of the image
		// URL follow.
		return new Intent().putExtra("datas", String.join("[##]", o.get("id"), o.get("title"), o.get("html"),
				String.join("[#]", o.get("page1"), o.get("page2"), o.get("page3")), String.join("[#]", img, img, img, img)));
	}

	@Test
	public void specialOfferAcceptedOnTheLastPageBecomesAPromotion() {
		String u = newUser(0);
		SpecialOffer o = open(SpecialOffer.class, offer());
		assertEquals("Autumn offer", text(o, R.id.title));
		o.findViewById(R.id.positive).performClick();
		Intent page = next(o);
		for (int i = 0; i < 2; i++) {
			SpecialOffer2 p = open(SpecialOffer2.class, page);
			p.findViewById(R.id.positive).performClick();
			page = next(p);
			// Each accepted page passes the following page number, 1 then 2.
			assertEquals(i + 1, page.getIntExtra("page", -1));
		}
		SpecialOffer2 last = open(SpecialOffer2.class, page);
		last.findViewById(R.id.positive).performClick();
		assertEquals(Main.class.getName(), next(last).getComponent().getClassName());
		// Accepting on the last page stores choice "1" and adds the offer as a promotion.
		assertEquals("1", server.store.find("special_offer_answers", "user", u).get("choice"));
		assertEquals("Autumn offer", server.store.find("user_promotions", "user", u).get("title"));
	}

	@Test
	public void specialOfferCanBeAnsweredOnlyOnce() {
		String u = newUser(0);
		SpecialOffer o = open(SpecialOffer.class, offer());
		o.findViewById(R.id.negative).performClick();
		await(o::isFinishing);
		// Declining stores choice "4"; a second answer to the same offer is refused.
		assertEquals("4", server.store.find("special_offer_answers", "user", u).get("choice"));
		SpecialOffer again = open(SpecialOffer.class, offer());
		again.findViewById(R.id.negative).performClick();
		await(() -> text(again, R.id.tv_status_message).equals("You have already answered this offer."));
	}

	@Test
	public void surveyIsAnsweredAndThenShownComplete() {
		String u = newUser(0);
		ActivityController<SpecialSurvey> c = Robolectric.buildActivity(SpecialSurvey.class,
				new Intent().putExtra("datas", "1[#]Your last visit[#][#]0[##]2[#]Our new menu[#][#]0")).setup();
		SpecialSurvey s = c.get();
		assertEquals(2, loaded(s).getCount());
		row(s, 0).performClick();
		Intent questions = next(s);
		assertEquals("1", questions.getStringExtra("id"));
		SpecialSurvey2 q = open(SpecialSurvey2.class, questions);
		ExpandableListView list = q.findViewById(R.id.list);
		await(() -> list.getExpandableListAdapter() != null);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		assertEquals(2, a.getGroupCount());
		q.findViewById(R.id.top_right).performClick();
		// Sending with no answers chosen is rejected with s_anket_secim_hata.
		assertEquals(q.getString(R.string.s_anket_secim_hata), text(q, R.id.tv_status_message));
		// Answer 1 of question 0 and answer 0 of question 1 are chosen, giving two stored answers.
		a.getChildView(0, 1, false, null, list).performClick();
		a.getChildView(1, 0, false, null, list).performClick();
		q.findViewById(R.id.top_right).performClick();
		await(q::isFinishing);
		assertEquals(2, server.store.where("survey_answers", "user", u).size());
		// After pausing and resuming, the list reloads and marks the first survey complete.
		c.pause().resume();
		await(() -> "1".equals(((SurveyMainItem) loaded(s).getItem(0)).getComplete()));
	}

	@Test
	public void scannerAsksForTheCameraAgainAndClosesWhenDenied() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
		// Permission denied with a rationale to show makes the scanner ask again on opening.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		DecoderActivity d = open(DecoderActivity.class, new Intent());
		ShadowActivity.PermissionsRequest ask = shadowOf(d).getLastRequestedPermission();
		assertNotNull(ask);
		// A denied answer to that request closes the scanner.
		d.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(d.isFinishing());
	}
}
