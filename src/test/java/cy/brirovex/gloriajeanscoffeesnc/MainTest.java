/*
 * Robolectric tests that drive the start screen and the screens it opens against a local server
 * whose rows live in server.store. Most tests sign a user in, change store rows where a case needs
 * it, build an activity through its ActivityController and then check the started intents, the
 * shown dialogs or the store rows. openMain, answerSurveys and load prepare a start screen that
 * opens without survey or birthday prompts, unless a test wants one. next and await poll the main
 * looper, because every result arrives after a server round trip. Tests that need a refresh keep
 * their controller and call pause then resume.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cy.brirovex.gloriajeanscoffeesnc.app.BluredMessageMenu2;
import cy.brirovex.gloriajeanscoffeesnc.app.Feedback;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;
import cy.brirovex.gloriajeanscoffeesnc.app.Major;
import cy.brirovex.gloriajeanscoffeesnc.app.MajorWeekly;
import cy.brirovex.gloriajeanscoffeesnc.app.NewLogin;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.Branches;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.Menu;
import cy.brirovex.gloriajeanscoffeesnc.app.prom.PromotionMyProms;
import cy.brirovex.gloriajeanscoffeesnc.app.prom.DecoderActivity;
import cy.brirovex.gloriajeanscoffeesnc.app.special.SpecialOffer;
import cy.brirovex.gloriajeanscoffeesnc.app.special.SpecialSurvey;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tr.brirovex.extras.HorizontalListView;
import tr.brirovex.extras.ImageLoaderCircle;
import tr.brirovex.views.MyContractDialog;
import tr.brirovex.views.MyRequestWebContentDialog;
import tr.brirovex.views.MySmsVerificationDialog;
import tr.brirovex.views.MyStoryDialog;

/** The main hub: start screen, its prompts, QR code and scan, stickers (Major), feedback. */
public class MainTest extends TestBase {

	/** The device plays the app's sounds (Robolectric's player needs to know their length). */
	/**
	 * Opens Main for the user (null: a guest), who has answered the surveys (an open survey is
	 * prompted first, see openSurveyOpensSurveyScreen) and has no birthday today (see
	 * birthdayMessageIsShown), and waits until init_scr's slide menu is shown.
	 */
	private static Main openMain(String user) {
		// A null user skips sign-in and the store edits, so the screen opens as for a guest.
		if (user != null) {
			signIn(user);
			answerSurveys(user);
			// u is the live store row, so the put below changes what the server answers for this
			// user.
			Map<String, String> u = server.store.find("users", "id", user);
			// LocalDate's text is yyyy-MM-dd and substring(4) keeps "-MM-DD", so any birth year
			// matches. A clashing birth date is moved to thirty years and one day back, which is
			// never today.
			if (u.get("birth").endsWith(LocalDate.now().toString().substring(4)))
				u.put("birth", LocalDate.now().minusYears(30).minusDays(1).toString());
		}
		// setup runs create, start and resume before load waits for the menu.
		return load(Robolectric.buildActivity(Main.class).setup().get());
	}

	/**
	 * Adds one answer row, with an empty question and option, for each survey this user has no
	 * answer for, so a second call adds nothing.
	 */
	private static void answerSurveys(String user) {
		for (Map<String, String> sv : server.store.table("surveys"))
			if (server.store.where("survey_answers", a -> sv.get("id").equals(a.get("survey")) && user.equals(a.get("user"))).isEmpty())
				server.store.add("survey_answers", "survey", sv.get("id"), "user", user, "question", "", "option", "");
	}

	private static Main load(Main m) {
		// tv_menu9 gets its text only once the menu is filled;
		// startScreenShowsSlideMenuAndOpensItsScreens expects "Branches" there.
		await(() -> text(m, R.id.tv_menu9).length() > 0);
		return m;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent next(Activity a) {
		// peek leaves the intent queued while polling, and get then takes it off, so the next call
		// sees the activity started after it.
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Opens a screen whose stars float without end, without drawing it: Robolectric runs frames
	 * back to back while idling, so a never-ending animation would never let it idle.
	 */
	private static <T extends Activity> T shown(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).create().start().resume().get();
	}

	private static void later(long ms) {
		// Moves the main looper's clock forward by ms and runs every task that falls due in that
		// span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void startScreenShowsSlideMenuAndOpensItsScreens() {
		Main m = openMain("1");
		assertEquals("Gifts and promotions", text(m, R.id.tv_menu1));
		assertEquals("Branches", text(m, R.id.tv_menu9));
		ListView list = m.findViewById(R.id.list);
		// The list has one more row than the top-level categories (parent "0"). Position 1 below
		// is therefore a category, and it opens Menu with main_id "1".
		assertEquals(1 + server.store.where("categories", "parent", "0").size(), list.getAdapter().getCount());
		list.getAdapter().getView(1, null, list).performClick();
		Intent cat = next(m);
		assertEquals(Menu.class.getName(), cat.getComponent().getClassName());
		assertEquals("1", cat.getStringExtra("main_id"));
		m.findViewById(R.id.lay_menu4).performClick();
		Intent i = next(m);
		assertEquals(PromotionMyProms.class.getName(), i.getComponent().getClassName());
		assertEquals("My promotions", i.getStringExtra("title"));
		m.findViewById(R.id.lay_menu5).performClick();
		i = next(m);
		assertEquals(BluredMessageMenu2.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("item").startsWith("<h3>Table service is coming soon</h3>"));
		m.findViewById(R.id.lay_menu8).performClick();
		assertEquals(Feedback.class.getName(), next(m).getComponent().getClassName());
	}

	@Test
	public void returningToStartScreenRefreshesIt() {
		signIn("1");
		answerSurveys("1");
		// The controller is kept so the same screen can be paused and resumed once the store has
		// changed.
		org.robolectric.android.controller.ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		Main m = load(c.get());
		// The message is added after the first load, so only a refresh can show it.
		server.store.add("main_messages", "user", "1", "kind", "gift", "text", "A gift[#]From a friend[#]OK");
		c.pause().resume();
		// Each poll advances the clock by 50 ms so that the refresh's tasks can run.
		await(() -> {
			later(50);
			return "A gift".equals(giftTitle());
		});
	}

	/** The title of the gift message dialog shown last, or null. */
	private static String giftTitle() {
		String title = null;
		// A dialog is taken as the gift message when it has both desc and ok views; when there are
		// several, the one shown last wins.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.findViewById(R.id.desc) != null && d.findViewById(R.id.ok) != null)
				title = ((TextView) d.findViewById(R.id.title)).getText().toString();
		return title;
	}

	@Test
	public void guestIsSentToSignInForAccountItemsOnly() {
		Main m = openMain(null);
		m.findViewById(R.id.lay_menu1).performClick();
		assertEquals(NewLogin.class.getName(), next(m).getComponent().getClassName());
		m.findViewById(R.id.lay_menu9).performClick();
		assertEquals(Branches.class.getName(), next(m).getComponent().getClassName());
	}

	@Test
	public void backendFailureShowsRetryBanner() {
		// The backend path is pointed at a route that does not exist, so the screen's requests
		// fail before anything is loaded.
		APP.path = server.url() + "/missing";
		Main m = Robolectric.buildActivity(Main.class).setup().get();
		await(() -> text(m, R.id.tv_status_message).length() > 0);
		assertEquals(m.getString(R.string.s_tekrar_deneyiniz), text(m, R.id.tv_status_message));
	}

	@Test
	public void videoIsDownloadedIntoTheAppFolder() {
		// The write permission is granted before Main opens, so the download can go ahead.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		openMain("1");
		File f = new File(Environment.getExternalStorageDirectory(), "GJCs/main_video.mp4");
		// The size of the copy is compared with the raw video resource, so the wait ends only once
		// the whole file is written.
		await(() -> f.length() == new File("src/main/res/raw/videowall.mp4").length());
	}

	@Test
	public void videoScreenPlaysLinkAndCloses() {
		MyVideoDialog v = Robolectric.buildActivity(MyVideoDialog.class,
				new Intent().putExtra("url", server.url() + "/media/main_video.mp4")).setup().get();
		// Playback is expected to start during setup, with no tap.
		assertTrue(((android.widget.VideoView) v.findViewById(R.id.video)).isPlaying());
		v.findViewById(R.id.img_close).performClick();
		assertTrue(v.isFinishing());
	}

	@Test
	public void storiesOpenInTheStoryDialogAndStepThrough() {
		Main m = openMain("1");
		// Child 0 of the HorizontalListView is the row that holds one view per story; two are
		// expected.
		ViewGroup stories = (ViewGroup) ((HorizontalListView) m.findViewById(R.id.list_stories)).getChildAt(0);
		assertEquals(2, stories.getChildCount());
		stories.getChildAt(0).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof MyStoryDialog);
		// The first tap on the image leaves the dialog showing and the second dismisses it.
		d.findViewById(R.id.img).performClick();
		assertTrue(d.isShowing());
		d.findViewById(R.id.img).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void messagesGiftAndFeedbackPromptAreShownOnce() {
		// User 2 has two stored main messages (see messagesWaitWhileASurveyIsOpen).
		Main m = openMain("2");
		// 300 ms lets the dialogs and the started activity appear.
		later(300);
		Dialog ads = null;
		// The last MyRequestWebContentDialog shown is kept; its positive button opens Feedback
		// below.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof MyRequestWebContentDialog) ads = d;
		assertEquals("A coffee from Ayla", giftTitle());
		Intent order = next(m);
		assertEquals(BluredMessageMenu2.class.getName(), order.getComponent().getClassName());
		// The message text sent to BluredMessageMenu2 ends with the "[-]CLS" part.
		assertTrue(order.getStringExtra("item").endsWith("[-]CLS"));
		ads.findViewById(R.id.positive).performClick();
		assertEquals(Feedback.class.getName(), next(m).getComponent().getClassName());
		// Once shown, the messages are deleted on the server, so a later visit does not show them
		// again.
		assertTrue(server.store.where("main_messages", "user", "2").isEmpty());
	}

	@Test
	public void messagesWaitWhileASurveyIsOpen() {
		signIn("2");
		// Removing user 2's answers leaves every survey open for them.
		server.store.remove("survey_answers", a -> "2".equals(a.get("user")));
		org.robolectric.android.controller.ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		Main m = load(c.get());
		assertEquals(SpecialSurvey.class.getName(), next(m).getComponent().getClassName());
		// Both messages are still stored while the survey is open.
		assertEquals(2, server.store.where("main_messages", "user", "2").size());
		answerSurveys("2");
		// After the answers are added, pause and resume trigger a refresh, and only then does the
		// gift come up.
		c.pause().resume();
		await(() -> {
			later(50);
			return "A coffee from Ayla".equals(giftTitle());
		});
	}

	@Test
	public void birthdayMessageIsShown() {
		// load is called directly, not openMain, which would both answer the surveys and move a
		// birthday falling today.
		signIn("41");
		Main m = load(Robolectric.buildActivity(Main.class).setup().get());
		Intent i = next(m);
		assertEquals(BluredMessageMenu2.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("item").startsWith("<h3>Happy birthday, Elif!"));
	}

	@Test
	public void unansweredSpecialOfferOpensOfferScreen() {
		// openMain answers the surveys, so the unanswered offer is the first prompt for user 3.
		Main m = openMain("3");
		Intent i = next(m);
		assertEquals(SpecialOffer.class.getName(), i.getComponent().getClassName());
		// The datas extra starts with the offer id and title, separated by "[##]".
		assertTrue(i.getStringExtra("datas").startsWith("1[##]Autumn offer[##]"));
	}

	@Test
	public void openSurveyOpensSurveyScreen() {
		signIn("42");
		// User 42's answer to offer 1 skips the offer prompt, and no survey answers are added, so
		// a survey opens instead.
		server.store.add("special_offer_answers", "offer", "1", "user", "42", "choice", "2");
		Main m = load(Robolectric.buildActivity(Main.class).setup().get());
		Intent i = next(m);
		assertEquals(SpecialSurvey.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getStringExtra("datas").contains("[#]0"));
	}

	@Test
	public void agreementIsConfirmedWithSmsCode() {
		Main m = openMain("5");
		MyContractDialog contract = (MyContractDialog) ShadowDialog.getLatestDialog();
		// return_code is set before dismiss, just as if the user had typed a number into the
		// contract dialog.
		contract.return_code = "5559998877";
		contract.dismiss();
		await(() -> ShadowDialog.getLatestDialog() instanceof MySmsVerificationDialog);
		MySmsVerificationDialog sms = (MySmsVerificationDialog) ShadowDialog.getLatestDialog();
		// The code the server generated is read from sms_codes, so the check below passes.
		sms.return_code = server.store.find("sms_codes", "user", "5").get("code");
		sms.dismiss();
		Map<String, String> u = server.store.find("users", "id", "5");
		// The agreement flag and the mobile number are written on the server only after the SMS
		// code is accepted.
		await(() -> "1".equals(u.get("agreement")));
		assertEquals("5559998877", u.get("mobile"));
	}

	@Test
	public void scannedQrCodeAddsStickersAndRewardOpensGift() {
		Main m = openMain("1");
		int before = server.store.where("stickers", "user", "1").size();
		int proms = server.store.where("user_promotions", "user", "1").size();
		// The QR image opens a choice dialog, and lay_scan starts the scanner for a result.
		m.findViewById(R.id.img_qr).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.lay_scan).performClick();
		Intent scan = shadowOf(m).getNextStartedActivityForResult().intent;
		// Robolectric also records an activity started for a result as a plain started activity,
		// so that record is dropped here; otherwise next(m) would return the scanner instead of
		// the gift.
		shadowOf(m).getNextStartedActivity();
		assertEquals(DecoderActivity.class.getName(), scan.getComponent().getClassName());
		// The scanner's answer is delivered with the code under "result".
		shadowOf(m).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("result", "GJ-1005"));
		Intent gift = next(m);
		assertEquals(Gift.class.getName(), gift.getComponent().getClassName());
		// One scan of this code adds three stickers and one promotion, and the promotion leads to
		// the Gift screen.
		assertEquals(before + 3, server.store.where("stickers", "user", "1").size());
		assertEquals(proms + 1, server.store.where("user_promotions", "user", "1").size());
		Gift g = shown(Gift.class, gift);
		assertEquals("Free coffee for you!", text(g, R.id.title));
		g.findViewById(R.id.ok).performClick();
		assertTrue(g.isFinishing());
	}

	@Test
	public void usedOrUnknownQrCodeShowsWarning() {
		Main m = openMain("1");
		// The result is passed straight to onActivityResult with request code 150, without the
		// scanner. The first code adds stickers.
		m.onActivityResult(150, Activity.RESULT_OK, new Intent().putExtra("result", "GJ-1001"));
		await(() -> text(m, R.id.tv_status_message).contains("sticker(s) added"));
		// The same code a second time is refused as used.
		m.onActivityResult(150, Activity.RESULT_OK, new Intent().putExtra("result", "GJ-1001"));
		await(() -> text(m, R.id.tv_status_message).equals("This QR code has already been used."));
		m.onActivityResult(150, Activity.RESULT_OK, new Intent().putExtra("result", "NOPE"));
		await(() -> text(m, R.id.tv_status_message).equals("This QR code is not valid."));
	}

	@Test
	public void qrCodeScreenShowsUsersCode() {
		Main m = openMain("1");
		m.findViewById(R.id.img_qr).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.lay_qr).performClick();
		// The intent started by lay_qr is used to build the QrKod screen.
		QrKod q = Robolectric.buildActivity(QrKod.class, next(m)).setup().get();
		await(() -> text(q, R.id.tv_desc).length() > 0);
		// The countdown starts at 0:30.
		assertEquals("0:30", text(q, R.id.tv_time));
		assertNotNull(((android.widget.ImageView) q.findViewById(R.id.img)).getDrawable());
		// Showing the code leaves a user_qrcodes row for user 1.
		assertNotNull(server.store.find("user_qrcodes", "user", "1"));
	}

	@Test
	public void qrCodeRefusedForUnknownUser() {
		// The user is set directly on APP rather than through signIn; id 99 has no row in the
		// store.
		APP.main_user = new USER("99", "No", "One", "", "", "", "", "", "");
		QrKod q = Robolectric.buildActivity(QrKod.class).setup().get();
		await(() -> text(q, R.id.tv_status_message).length() > 0);
		assertEquals("Please sign in first.", text(q, R.id.tv_status_message));
	}

	@Test
	public void majorListsUsersByStickersAndCrownsWeeksLeader() {
		Main.imageLoadeCircler = new ImageLoaderCircle(RuntimeEnvironment.getApplication()); // set by Main at start
		// Six stickers dated today put user 3 first for the week.
		for (int i = 0; i < 6; i++)
			server.store.add("stickers", "user", "3", "code", "T", "date", LocalDate.now().toString());
		signIn("3");
		Major a = Robolectric.buildActivity(Major.class, new Intent().putExtra("title", "Major")).setup().get();
		await(() -> text(a, R.id.tv_message).length() > 0);
		assertEquals(View.VISIBLE, a.findViewById(R.id.my_data).getVisibility());
		assertEquals("Deniz Aksoy", text(a, R.id.name));
		// 600 ms lets the screen start MajorWeekly for the week's leader.
		later(600);
		Intent w = next(a);
		assertEquals(MajorWeekly.class.getName(), w.getComponent().getClassName());
		MajorWeekly mw = shown(MajorWeekly.class, w);
		assertEquals("This week's major", text(mw, R.id.title));
	}

	@Test
	public void feedbackNoteIsSent() {
		signIn("1");
		Feedback f = Robolectric.buildActivity(Feedback.class, new Intent().putExtra("title", "Feedback")).setup().get();
		((EditText) f.findViewById(R.id.et_message)).setText("Great flat white");
		// top_right sends the typed note.
		f.findViewById(R.id.top_right).performClick();
		await(() -> !server.store.where("notes", "note", "Great flat white").isEmpty());
	}

	@Test
	public void blankFeedbackClosesWithoutSending() {
		signIn("1");
		int notes = server.store.table("notes").size();
		// With nothing typed, top_right closes the screen and the note count stays the same.
		Feedback f = Robolectric.buildActivity(Feedback.class).setup().get();
		f.findViewById(R.id.top_right).performClick();
		assertTrue(f.isFinishing());
		assertEquals(notes, server.store.table("notes").size());
	}

	@Test
	public void messageOverlayActionOpensQrCodeOrSignIn() {
		// The item is split on "[-]" into the HTML, the button label and an action;
		// PRESENTFORQRCODE needs a signed-in user.
		Intent in = new Intent().putExtra("item", "<p>Show your code</p>[-]Show[-]PRESENTFORQRCODE");
		// Built before signIn, so the overlay sees a guest and sends them to NewLogin.
		BluredMessageMenu2 guest = Robolectric.buildActivity(BluredMessageMenu2.class, in).setup().get();
		guest.findViewById(R.id.ok).performClick();
		assertEquals(NewLogin.class.getName(), next(guest).getComponent().getClassName());
		signIn("1");
		BluredMessageMenu2 b = Robolectric.buildActivity(BluredMessageMenu2.class, in).setup().get();
		assertEquals("Show", text(b, R.id.ok));
		b.findViewById(R.id.ok).performClick();
		assertEquals(QrKod.class.getName(), next(b).getComponent().getClassName());
		// The overlay closes itself after starting QrKod.
		assertTrue(b.isFinishing());
	}

	@Test
	public void messageOverlayWithoutActionClosesOnOk() {
		// With only the HTML and the label, ok just closes the overlay.
		Intent in = new Intent().putExtra("item", "<p>Coming soon</p>[-]OK");
		BluredMessageMenu2 b = Robolectric.buildActivity(BluredMessageMenu2.class, in).setup().get();
		b.findViewById(R.id.ok).performClick();
		assertTrue(b.isFinishing());
	}

	@Test
	public void storiesRemovedOnServerAreGoneOnReturn() {
		signIn("1");
		answerSurveys("1");
		ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
		// The same row view is kept, so the check below sees the refresh change it in place.
		ViewGroup stories = (ViewGroup) ((HorizontalListView) load(c.get()).findViewById(R.id.list_stories)).getChildAt(0);
		assertEquals(2, stories.getChildCount());
		// A predicate that is always true deletes every story row.
		server.store.remove("stories", s -> true);
		c.pause().resume();
		await(() -> stories.getChildCount() == 0);
	}
}
