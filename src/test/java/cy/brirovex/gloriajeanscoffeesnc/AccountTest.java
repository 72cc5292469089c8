/*
 * Drives the account screens under Robolectric against the server inherited from TestBase. The
 * tests read and edit that server's store tables directly, both to set up accounts, SMS codes and
 * start settings and to check what the screens wrote back. Each test builds an activity, types
 * into its fields and clicks. It then waits with await for the asynchronous reply before asserting
 * on the next started activity, the latest dialog, a status message or APP state. firstRun resets
 * the signed-in user and preferences first, so no test inherits another's session.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import cy.brirovex.gloriajeanscoffeesnc.app.LoginMain;
import cy.brirovex.gloriajeanscoffeesnc.app.LoginNew;
import cy.brirovex.gloriajeanscoffeesnc.app.Main;
import cy.brirovex.gloriajeanscoffeesnc.app.NewLogin;
import cy.brirovex.gloriajeanscoffeesnc.app.NewUser;
import cy.brirovex.gloriajeanscoffeesnc.app.PasswordChange;
import cy.brirovex.gloriajeanscoffeesnc.app.PasswordRecovery;
import cy.brirovex.gloriajeanscoffeesnc.app.PasswordRecovery2;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import tr.brirovex.extras.TransparentProgressDialog;
import tr.brirovex.views.MySendMessageDialog;
import tr.brirovex.views.MySmsVerificationDialog;
import tr.brirovex.views.MyWebviewDialog;

/** The account area: start checks, intro pages, sign-up, sign-in, password recovery and change, call centre. */
public class AccountTest extends TestBase {

	/**
	 * Runs before each test. A user left in APP.main_user or in the preferences by one test would
	 * otherwise change where StartMain sends the next one. The location and storage permissions
	 * are granted up front so screens that check them go on without asking.
	 */
	@Before
	public void firstRun() {
		APP.main_user = null;
		APP.e.clear().commit();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/**
	 * Polls until the activity has started another one and returns that intent.
	 * getNextStartedActivity consumes what it returns, so two calls in a row yield the first and
	 * then the second started activity.
	 */
	private static Intent next(Activity a) {
		ShadowActivity s = shadowOf(a);
		Intent[] out = new Intent[1];
		await(() -> (out[0] = s.getNextStartedActivity()) != null);
		return out[0];
	}

	/**
	 * Generic so each caller gets the view type it assigns to without a cast.
	 */
	private static <T extends View> T view(Activity a, int id) {
		return a.findViewById(id);
	}

	/** The NewUser page (a child of the pager) that holds the view with this id. */
	private static View page(Activity a, int id) {
		// Walks up from the view until its parent is the pager. The pages repeat ids such as tv_go
		// and tv_error, so a plain lookup on the activity could return the wrong page's view. The
		// id must belong to a view inside the pager.
		View v = a.findViewById(id);
		while (!(v.getParent() instanceof ViewPager)) v = (View) v.getParent();
		return v;
	}

	/**
	 * Adds a users row with fixed name fields, profile and chat "0" and no verified value. The
	 * returned map is the stored row itself, so later gets see what the server wrote and puts
	 * change the server's data.
	 */
	private static Map<String, String> newUser(String mobile, String mail, String pass) {
		return server.store.add("users", "name", "Test", "surname", "User", "email", mail, "image", "", "mobile", mobile,
				"city", "", "birth", "", "pass", pass, "gender", "", "profile", "0", "chat", "0");
	}

	/**
	 * Reads the code the server stored for this user id, so the test can type exactly what the SMS
	 * would carry.
	 */
	private static String codeOf(String userId) {
		return server.store.find("sms_codes", "user", userId).get("code");
	}

	@Test
	public void startMainOpensWelcomeOnFirstRun() {
		// With no stored user after firstRun, StartMain opens Welcome and finishes itself.
		Activity a = Robolectric.buildActivity(StartMain.class).setup().get();
		assertEquals(Welcome.class.getName(), next(a).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void startMainSignsTheStoredUserInAgain() {
		// The city in the stored JSON is made stale. Finding the server's city afterwards proves
		// that StartMain fetched the user again and saved the fresh copy.
		USER stored = signIn("1");
		stored.city = "Stale city";
		APP.e.putString("USER", new Gson().toJson(stored)).commit();
		Activity a = Robolectric.buildActivity(StartMain.class).setup().get();
		assertEquals(Main.class.getName(), next(a).getComponent().getClassName());
		USER refreshed = new Gson().fromJson(APP.myPrefs.getString("USER", ""), USER.class);
		assertEquals(server.store.find("users", "id", "1").get("city"), refreshed.city);
	}

	@Test
	public void startMainDropsAStoredUserWhosePasswordNoLongerHolds() {
		// The stale password must make the renewed sign-in fail. StartMain then starts NewLogin
		// and Main, in that order, and removes the stored USER preference.
		signIn("1").pass = "stale";
		Activity a = Robolectric.buildActivity(StartMain.class).setup().get();
		assertEquals(NewLogin.class.getName(), next(a).getComponent().getClassName());
		assertEquals(Main.class.getName(), next(a).getComponent().getClassName());
		assertNull(APP.myPrefs.getString("USER", null));
	}

	@Test
	public void startMainSendsToUpdateOrRepair() {
		// The shared start row is edited in place; the finally block puts back version "1.6" and
		// an empty maintenance message so later tests see normal start settings.
		Map<String, String> st = server.store.table("start").get(0);
		try {
			// With version "9.9" on the server, StartMain goes to UpdateApp.
			st.put("version", "9.9");
			Activity a = Robolectric.buildActivity(StartMain.class).setup().get();
			assertEquals(UpdateApp.class.getName(), next(a).getComponent().getClassName());
			// With a maintenance message as well, Repair is started instead. The message reaches
			// it unchanged in the "message" extra, [#] separator included.
			st.put("maintenance_message", "Back soon[#]We are updating the menu.");
			a = Robolectric.buildActivity(StartMain.class).setup().get();
			Intent i = next(a);
			assertEquals(Repair.class.getName(), i.getComponent().getClassName());
			assertEquals("Back soon[#]We are updating the menu.", i.getStringExtra("message"));
		} finally {
			st.put("version", "1.6");
			st.put("maintenance_message", "");
		}
	}

	@Test
	public void startOpensMain() {
		Activity a = Robolectric.buildActivity(Start.class).setup().get();
		assertEquals(Main.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void welcomeShowsTheIntroPagesAndSkipsToLoginNew() {
		Welcome a = Robolectric.buildActivity(Welcome.class).setup().get();
		ViewPager pager = view(a, R.id.jazzy_pager);
		// The adapter is set only after the screen's load finishes, so the test waits for it
		// before counting pages.
		await(() -> pager.getAdapter() != null);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Welcome", ((TextView) pager.getChildAt(0).findViewById(R.id.wt)).getText().toString());
		assertEquals("no", APP.myPrefs.getString("welcome", ""));

		// On the last of the three pages the skip control is visible; clicking it starts LoginNew
		// with a time extra.
		pager.setCurrentItem(2);
		View skip = view(a, R.id.tv_skip);
		assertEquals(View.VISIBLE, skip.getVisibility());
		skip.performClick();
		Intent i = next(a);
		assertEquals(LoginNew.class.getName(), i.getComponent().getClassName());
		assertTrue(i.hasExtra("time"));
	}

	@Test
	public void loginNewOpensMainAfterASignIn() {
		LoginNew a = Robolectric.buildActivity(LoginNew.class).setup().get();
		// tv_old opens NewLogin with call_type "1". Returning RESULT_OK with result "OK" acts as a
		// finished sign-in, after which LoginNew starts Main.
		view(a, R.id.tv_old).performClick();
		Intent i = next(a);
		assertEquals(NewLogin.class.getName(), i.getComponent().getClassName());
		assertEquals("1", i.getStringExtra("call_type"));
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent().putExtra("result", "OK"));
		assertEquals(Main.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void signUpWithCountryAndSmsCode() {
		NewUser a = Robolectric.buildActivity(NewUser.class).setup().get();
		ViewPager pager = view(a, R.id.jazzy_pager);
		// Page one's continue button is found through the page holding img_male; each continue
		// moves the pager one page on.
		page(a, R.id.img_male).findViewById(R.id.tv_go).performClick();
		await(() -> pager.getCurrentItem() == 1);
		View page2 = page(a, R.id.et_name);
		((EditText) page2.findViewById(R.id.et_name)).setText("deniz");
		((EditText) page2.findViewById(R.id.et_surname)).setText("Acar");
		page2.findViewById(R.id.tv_go).performClick();
		await(() -> pager.getCurrentItem() == 2);
		View page3 = page(a, R.id.et_mail);
		TextView code = page3.findViewById(R.id.tv_code);
		assertEquals("+357", code.getText().toString());

		// The flag opens a country list dialog. populateItems makes Robolectric create its rows so
		// the second can be clicked, which replaces the default dialling code.
		page3.findViewById(R.id.img_flag).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		shadowOf(list).populateItems();
		list.getChildAt(1).performClick();
		await(() -> code.getText().toString().equals("+90"));

		((EditText) page3.findViewById(R.id.et_mail)).setText("deniz.acar@example.com");
		((EditText) page3.findViewById(R.id.et_tel)).setText("5559990001");
		((EditText) page3.findViewById(R.id.et_pass)).setText("secret1");
		page3.findViewById(R.id.acb).performClick();
		page3.findViewById(R.id.tv_go).performClick();
		await(() -> ShadowDialog.getLatestDialog() instanceof MySmsVerificationDialog);
		// By the time the SMS dialog appears, the row already exists, unverified, with the
		// lower-case first name stored capitalised.
		Map<String, String> u = server.store.find("users", "mobile", "5559990001");
		assertEquals("0", u.get("verified"));
		assertEquals("Deniz", u.get("name"));

		Dialog sms = ShadowDialog.getLatestDialog();
		((EditText) sms.findViewById(R.id.et_code)).setText(codeOf(u.get("id")));
		sms.findViewById(R.id.positive).performClick();
		await(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("1", u.get("verified"));
		assertEquals(u.get("id"), APP.main_user.id);
	}

	/** A verified account's number is refused; an unverified one (an earlier try) is renewed with a new code. */
	@Test
	public void signUpRefusesATakenPhoneNumber() {
		// The existing row carries no verified "0", and the first attempt with its number is
		// refused with the registered message.
		Map<String, String> u = newUser("5557770005", "taken@example.com", "taken5");
		NewUser a = Robolectric.buildActivity(NewUser.class).setup().get();
		ViewPager pager = view(a, R.id.jazzy_pager);
		pager.setCurrentItem(1);
		View page2 = page(a, R.id.et_name);
		// Continuing with empty names shows the enter-name error and leaves the pager on page two.
		page2.findViewById(R.id.tv_go).performClick();
		assertEquals(a.getString(R.string.s_isim_gir), ((TextView) page2.findViewById(R.id.tv_error)).getText().toString());
		((EditText) page2.findViewById(R.id.et_name)).setText("Ayla");
		((EditText) page2.findViewById(R.id.et_surname)).setText("Demir");
		page2.findViewById(R.id.tv_go).performClick();
		await(() -> pager.getCurrentItem() == 2);
		View page3 = page(a, R.id.et_mail);
		((EditText) page3.findViewById(R.id.et_mail)).setText("other@example.com");
		((EditText) page3.findViewById(R.id.et_tel)).setText("5557770005");
		((EditText) page3.findViewById(R.id.et_pass)).setText("secret1");
		page3.findViewById(R.id.acb).performClick();
		page3.findViewById(R.id.tv_go).performClick();
		TextView message = view(a, R.id.tv_status_message);
		await(() -> message.getText().toString().equals("This phone number is already registered."));

		// Marking the row unverified and adding an old code lets the same submit go through. The
		// existing row takes the new e-mail and gets a fresh code different from "0000".
		u.put("verified", "0");
		server.store.add("sms_codes", "user", u.get("id"), "code", "0000");
		page3.findViewById(R.id.tv_go).performClick();
		await(() -> ShadowDialog.getLatestDialog() instanceof MySmsVerificationDialog);
		assertEquals("other@example.com", u.get("email"));
		assertNotEquals("0000", codeOf(u.get("id")));
	}

	@Test
	public void signUpShowsTheContract() {
		NewUser a = Robolectric.buildActivity(NewUser.class).setup().get();
		ViewPager pager = view(a, R.id.jazzy_pager);
		pager.setCurrentItem(2);
		// The contract link is looked up on the activity itself; the dialog it opens must carry
		// the contract string as its title.
		a.findViewById(R.id.tv_contract).performClick();
		await(() -> ShadowDialog.getLatestDialog() instanceof MyWebviewDialog);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.s_contract), ((TextView) d.findViewById(R.id.tv_baslik)).getText().toString());
	}

	@Test
	public void newLoginWithPassword() {
		Map<String, String> u = newUser("5557770006", "pass.user@example.com", "pass66");
		NewLogin a = Robolectric.buildActivity(NewLogin.class).setup().get();
		((EditText) view(a, R.id.et_user)).setText("5557770006");
		// For an account that has a password, the first click with only a number reveals the
		// password row lay6; the second click signs in and starts Main.
		view(a, R.id.tv_login).performClick();
		View passRow = view(a, R.id.lay6);
		await(() -> passRow.getVisibility() == View.VISIBLE);
		((EditText) view(a, R.id.et_pass)).setText("pass66");
		view(a, R.id.tv_login).performClick();
		assertEquals(Main.class.getName(), next(a).getComponent().getClassName());
		assertEquals(u.get("id"), APP.main_user.id);
	}

	@Test
	public void newLoginWithSmsCodeMakesTheCodeThePassword() {
		// An account with an empty password is sent an SMS code instead. After confirming, that
		// code becomes the password both in the server row and on APP.main_user.
		Map<String, String> u = newUser("5557770001", "sms.user@example.com", "");
		NewLogin a = Robolectric.buildActivity(NewLogin.class).setup().get();
		((EditText) view(a, R.id.et_user)).setText("5557770001");
		view(a, R.id.tv_login).performClick();
		await(() -> ShadowDialog.getLatestDialog() instanceof MySmsVerificationDialog);
		String code = codeOf(u.get("id"));
		Dialog sms = ShadowDialog.getLatestDialog();
		((EditText) sms.findViewById(R.id.et_code)).setText(code);
		sms.findViewById(R.id.positive).performClick();
		assertEquals(Main.class.getName(), next(a).getComponent().getClassName());
		assertEquals(code, u.get("pass"));
		assertEquals(code, APP.main_user.pass);
	}

	@Test
	public void newLoginRefusesAnUnknownNumber() {
		NewLogin a = Robolectric.buildActivity(NewLogin.class).setup().get();
		((EditText) view(a, R.id.et_user)).setText("5550000000");
		view(a, R.id.tv_login).performClick();
		TextView message = view(a, R.id.tv_status_message);
		await(() -> message.getText().toString().equals("No account is registered with this phone number."));
	}

	@Test
	public void loginReturnsOkAndAWrongPasswordIsRefused() {
		Map<String, String> u = newUser("5557770007", "login.user@example.com", "pass77");
		cy.brirovex.gloriajeanscoffeesnc.app.Login a = Robolectric.buildActivity(cy.brirovex.gloriajeanscoffeesnc.app.Login.class).setup().get();
		((EditText) view(a, R.id.et_user)).setText("5557770007");
		((EditText) view(a, R.id.et_pass)).setText("wrong");
		view(a, R.id.tv_login).performClick();
		TextView message = view(a, R.id.tv_status_message);
		// A wrong password leaves APP.main_user null. The right one finishes this screen with
		// RESULT_OK instead of starting Main.
		await(() -> message.getText().toString().equals("The phone number or password is wrong."));
		assertNull(APP.main_user);

		((EditText) view(a, R.id.et_pass)).setText("pass77");
		view(a, R.id.tv_login).performClick();
		await(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(u.get("id"), APP.main_user.id);
	}

	@Test
	public void loginMainOpensMain() {
		Map<String, String> u = newUser("5557770008", "main.user@example.com", "pass88");
		LoginMain a = Robolectric.buildActivity(LoginMain.class).setup().get();
		((EditText) view(a, R.id.et_user)).setText("main.user@example.com");
		((EditText) view(a, R.id.et_pass)).setText("pass88");
		view(a, R.id.tv_login).performClick();
		assertEquals(Main.class.getName(), next(a).getComponent().getClassName());
		assertEquals(u.get("id"), APP.main_user.id);
	}

	@Test
	public void passwordRecoveryMailsANewPassword() {
		Map<String, String> u = newUser("5557770002", "forgot@example.com", "old123");
		PasswordRecovery a = Robolectric.buildActivity(PasswordRecovery.class).setup().get();
		((EditText) view(a, R.id.et_user)).setText("forgot@example.com");
		view(a, R.id.tv_login).performClick();
		// The server has already replaced the old password when the confirmation dialog appears;
		// its positive button then closes the recovery screen.
		await(() -> ShadowDialog.getLatestDialog() instanceof MySendMessageDialog);
		assertTrue(!u.get("pass").equals("old123"));
		ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
		await(a::isFinishing);
	}

	@Test
	public void passwordRecovery2RefusesAnUnknownAddress() {
		PasswordRecovery2 a = Robolectric.buildActivity(PasswordRecovery2.class).setup().get();
		((EditText) view(a, R.id.et_user)).setText("nobody@example.com");
		view(a, R.id.tv_login).performClick();
		TextView message = view(a, R.id.tv_status_message);
		await(() -> message.getText().toString().equals("No account is registered with this e-mail address."));
	}

	@Test
	public void passwordChangeChecksTheCurrentPassword() {
		Map<String, String> u = newUser("5557770003", "change@example.com", "first1");
		// PasswordChange works on APP.main_user, so a USER matching the new row and its password
		// is placed there before the screen starts.
		APP.main_user = new USER(u.get("id"), "Test", "User", u.get("email"), "", u.get("mobile"), "", "", "first1");
		PasswordChange a = Robolectric.buildActivity(PasswordChange.class).setup().get();
		TextView message = view(a, R.id.tv_status_message);
		((EditText) view(a, R.id.et_old)).setText("nope");
		((EditText) view(a, R.id.et_new)).setText("second2");
		view(a, R.id.tv_login).performClick();
		await(() -> message.getText().toString().equals("Your current password is wrong."));

		((EditText) view(a, R.id.et_old)).setText("first1");
		view(a, R.id.tv_login).performClick();
		// After success, both the server row and the stored USER preference hold the new password.
		await(() -> message.getText().toString().equals("Your password has been changed."));
		assertEquals("second2", u.get("pass"));
		assertTrue(APP.myPrefs.getString("USER", "").contains("second2"));
	}

	@Test
	public void callCenterDialsTheContactNumber() {
		CallCenter a = Robolectric.buildActivity(CallCenter.class).setup().get();
		TextView phone = view(a, R.id.tv_phone);
		// The screen fills the number in asynchronously. The call button must start ACTION_DIAL
		// with a tel: URI of exactly that number.
		String number = server.store.table("contact").get(0).get("phone");
		await(() -> phone.getText().toString().equals(number));
		view(a, R.id.tv_call).performClick();
		Intent i = next(a);
		assertEquals(Intent.ACTION_DIAL, i.getAction());
		assertEquals("tel:" + number, i.getData().toString());
	}

	/** An empty country list keeps the name page and asks to try again, instead of crashing. */
	@Test
	public void signUpWithoutCountriesAsksToTryAgain() {
		// Emptying the countries table leaves the step after page two with no countries to offer.
		server.store.table("countries").clear();
		NewUser a = Robolectric.buildActivity(NewUser.class).setup().get();
		ViewPager pager = view(a, R.id.jazzy_pager);
		pager.setCurrentItem(1);
		View page2 = page(a, R.id.et_name);
		((EditText) page2.findViewById(R.id.et_name)).setText("Ayla");
		((EditText) page2.findViewById(R.id.et_surname)).setText("Demir");
		page2.findViewById(R.id.tv_go).performClick();
		// The test waits until the progress dialog is no longer the latest dialog, then checks
		// that the pager stayed on page two, index 1.
		await(() -> !(ShadowDialog.getLatestDialog() instanceof TransparentProgressDialog));
		assertEquals(1, pager.getCurrentItem());
	}
}
