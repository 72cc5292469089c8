/*
 * Robolectric tests for the menu, product details, favourites, branches, the head office and
 * check-in, run against the server rows in server.store. Each test builds the screen with the
 * extras it needs, waits through await for the server answer, and then checks list contents,
 * started intents, dialogs or store rows. locate fakes a GPS fix for the screens that sort or
 * filter by distance, and product builds the item extra that MenuSubSub reads. Unlike MainTest's
 * helper, next here does not wait, so it returns null when nothing was started.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cy.brirovex.gloriajeanscoffeesnc.app.Main;
import cy.brirovex.gloriajeanscoffeesnc.app.NewLogin;
import cy.brirovex.gloriajeanscoffeesnc.app.Web;
import cy.brirovex.gloriajeanscoffeesnc.app.ceptenal.Sepet;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.Branches;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.BranchesHead;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.BranchesMap;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.BranchesSingle;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.CheckIn;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.Favorites;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.Menu;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.MenuSub;
import cy.brirovex.gloriajeanscoffeesnc.app.menu.MenuSubSub;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import tr.brirovex.classes.BranchesItem;
import tr.brirovex.classes.ProductItem;
import tr.brirovex.extras.ImageLoaderCircle;
import tr.brirovex.views.MyCheckInDialog;

/** Menu, products, favourites, branches and check-in against the backend stand-in. */
public class MenuTest extends TestBase {
	// Branch 1 (Old Town) of the seed, and a point far from every branch.
	static final double NEAR_LAT = 35.1762, NEAR_LNG = 33.3622, FAR_LAT = 35.0, FAR_LNG = 32.5;

	/**
	 * Grants fine location, enables GPS and sets a last known fix stamped with the current time;
	 * screens built afterwards read this position.
	 */
	static void locate(double lat, double lng) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/**
	 * Only the id, the title and the fav flag (seventh argument) are filled; the details are
	 * loaded from the server by id.
	 */
	static ProductItem product(String id, String fav) {
		return new ProductItem(id, "Product " + id, "", "", "", "", fav, "", "", "", "");
	}

	/**
	 * Returns null when no activity was started, which the last test relies on.
	 */
	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void menuListsSubCategoriesAndOpensTheirProducts() {
		// Category 1 has two sub-categories, and the first one opens MenuSub with main_id "4" and
		// type "1".
		Menu a = Robolectric.buildActivity(Menu.class, new Intent().putExtra("title", "Hot drinks").putExtra("main_id", "1")).setup().get();
		AdapterView<?> list = a.findViewById(R.id.list);
		await(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		list.getAdapter().getView(0, null, list).performClick();
		Intent i = next(a);
		assertEquals(MenuSub.class.getName(), i.getComponent().getClassName());
		assertEquals("4", i.getStringExtra("main_id"));
		assertEquals("1", i.getStringExtra("type"));
	}

	@Test
	public void menuSubListsAndSearchesProductsAndOpensOne() {
		MenuSub a = Robolectric.buildActivity(MenuSub.class,
				new Intent().putExtra("title", "Espresso drinks").putExtra("main_id", "4").putExtra("type", "1")).setup().get();
		AdapterView<?> list = a.findViewById(R.id.list);
		await(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		// lay_search shows the search box; text typed into it filters the list at once, with no
		// wait.
		a.findViewById(R.id.lay_search).performClick();
		((EditText) a.findViewById(R.id.et_search)).setText("steamed milk and a");
		assertEquals(1, list.getAdapter().getCount());
		// The click passes no view, only position 0, which is enough for the list's item listener.
		list.performItemClick(null, 0, 0);
		ProductItem item = (ProductItem) next(a).getSerializableExtra("item");
		assertEquals("Cappuccino", item.getTitle());
	}

	@Test
	public void productDetailsAddAnOptionToTheCart() {
		USER u = signIn("3");
		MenuSubSub a = Robolectric.buildActivity(MenuSubSub.class, new Intent().putExtra("item", product("1", "0"))).setup().get();
		AdapterView<?> list = a.findViewById(R.id.list);
		await(() -> list.getAdapter() != null);
		// Product 1 gives three rows: two options and one text row.
		assertEquals(3, list.getAdapter().getCount());
		// The text line (HTML) is not an option.
		assertEquals("Contains: milk", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.title)).getText().toString());
		// The cart rows are counted before the tap, so exactly one new row is expected.
		int before = server.store.where(backend.MenuPaths.CART, "user", u.id).size();
		// Tapping option row 1 adds it to the cart on the server and then opens Sepet.
		list.getAdapter().getView(1, null, list).performClick();
		await(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(Sepet.class.getName(), next(a).getComponent().getClassName());
		assertEquals(before + 1, server.store.where(backend.MenuPaths.CART, "user", u.id).size());
	}

	@Test
	public void favouriteIsToggledAndListed() {
		signIn("2");
		MenuSubSub a = Robolectric.buildActivity(MenuSubSub.class, new Intent().putExtra("item", product("6", "0"))).setup().get();
		await(() -> ((AdapterView<?>) a.findViewById(R.id.list)).getAdapter() != null);
		ImageView fav = a.findViewById(R.id.img_fav);
		fav.performClick();
		// The heart is checked by the drawable resource it was made from: b_menu_fav_on once the
		// server has saved the favourite.
		await(() -> shadowOf(fav.getDrawable()).getCreatedFromResId() == R.drawable.b_menu_fav_on);
		assertEquals(1, server.store.where("favorites", m -> "2".equals(m.get("user")) && "6".equals(m.get("product"))).size());

		// Favorites now lists the single product, and the item it passes on has fav "1".
		Favorites f = Robolectric.buildActivity(Favorites.class).setup().get();
		AdapterView<?> list = f.findViewById(R.id.list);
		await(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		ProductItem item = (ProductItem) next(f).getSerializableExtra("item");
		assertEquals("Cheesecake", item.getTitle());
		assertEquals("1", item.getFav());

		// A second tap on the first screen's heart removes the row and switches the icon back to
		// off.
		fav.performClick();
		await(() -> shadowOf(fav.getDrawable()).getCreatedFromResId() == R.drawable.b_menu_fav_off);
		assertTrue(server.store.where("favorites", m -> "2".equals(m.get("user"))).isEmpty());
	}

	@Test
	public void favouriteAsksAGuestToSignIn() {
		// No signIn here, so the heart sends the guest to NewLogin.
		MenuSubSub a = Robolectric.buildActivity(MenuSubSub.class, new Intent().putExtra("item", product("2", "0"))).setup().get();
		a.findViewById(R.id.img_fav).performClick();
		assertEquals(NewLogin.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void unknownProductShowsTheError() {
		// Product 999 has no row, so the status layout shows the retry text.
		MenuSubSub a = Robolectric.buildActivity(MenuSubSub.class, new Intent().putExtra("item", product("999", "0"))).setup().get();
		await(() -> a.findViewById(R.id.lay_status).getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.s_tekrar_deneyiniz), text(a, R.id.tv_status_message));
	}

	@Test
	public void branchesAreListedNearestFirstAndOpen() {
		// From this point Harbour (branch 2) is the nearest of the three branches, so it is listed
		// first.
		locate(35.34, 33.32);
		Branches a = Robolectric.buildActivity(Branches.class).setup().get();
		AdapterView<?> list = a.findViewById(R.id.list);
		await(() -> list.getAdapter() != null);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Harbour", ((TextView) row.findViewById(R.id.name)).getText().toString());
		row.performClick();
		assertEquals("2", ((BranchesItem) next(a).getSerializableExtra("item")).getId());
		a.findViewById(R.id.tv_map).performClick();
		assertEquals(BranchesMap.class.getName(), next(a).getComponent().getClassName());
		a.findViewById(R.id.top_right).performClick();
		assertEquals(BranchesHead.class.getName(), next(a).getComponent().getClassName());

		// A marker's tap shows its info window, whose tap opens that branch.
		BranchesMap map = Robolectric.buildActivity(BranchesMap.class).setup().get();
		// The map needs a short idle before its markers exist as views.
		later(10);
		ArrayList<View> found = new ArrayList<>();
		// The marker is found by its content description "2-Old Town"; tapping it shows the info
		// window.
		map.getWindow().getDecorView().findViewsWithText(found, "2-Old Town", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		found.get(0).performClick();
		later(10);
		found.clear();
		map.getWindow().getDecorView().findViewsWithText(found, "12 Market Street", View.FIND_VIEWS_WITH_TEXT);
		View info = found.get(0);
		while (!info.hasOnClickListeners()) info = (View) info.getParent();
		info.performClick();
		assertEquals("1", ((BranchesItem) next(map).getSerializableExtra("item")).getId());
	}

	@Test
	public void branchDetailsShowTheBranch() {
		locate(NEAR_LAT, NEAR_LNG);
		// Branch coordinates close to NEAR_LAT and NEAR_LNG; the detail page is loaded as HTML
		// with a base URL.
		BranchesItem item = new BranchesItem("1", "Old Town", "12 Market Street", "Nicosia", "35.1760", "33.3620", "", "", "");
		BranchesSingle a = Robolectric.buildActivity(BranchesSingle.class, new Intent().putExtra("item", item)).setup().get();
		WebView web = a.findViewById(R.id.webView1);
		await(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("12 Market Street"));
		assertEquals("Old Town", text(a, R.id.tv_baslik));
	}

	@Test
	public void branchDetailsWithoutLocationOfferTheSettings() {
		// locate is not called, so there is no location permission and the screen shows a dialog
		// with the settings text.
		BranchesItem item = new BranchesItem("1", "Old Town", "", "", "35.1760", "33.3620", "", "", "");
		Robolectric.buildActivity(BranchesSingle.class, new Intent().putExtra("item", item)).setup();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.s_konum_aciklama),
				((TextView) d.findViewById(R.id.txt_no)).getText().toString());
	}

	@Test
	public void headOfficeShowsContactAndOpensLinks() {
		locate(NEAR_LAT, NEAR_LNG);
		BranchesHead a = Robolectric.buildActivity(BranchesHead.class).setup().get();
		// The address appears only after the head office answer arrives.
		await(() -> text(a, R.id.tv_adres).length() > 0);
		assertEquals("1 Coffee Lane", text(a, R.id.tv_adres));
		a.findViewById(R.id.img_face).performClick();
		Intent web = next(a);
		assertEquals(Web.class.getName(), web.getComponent().getClassName());
		assertEquals("Facebook", web.getStringExtra("baslik"));
		a.findViewById(R.id.img_tel).performClick();
		// The phone icon opens a dialog, and its tv_call starts ACTION_DIAL with the office
		// number.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_call).performClick();
		Intent dial = next(a);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:2220000000", dial.getDataString());

		// The Web screen is built from the intent the Facebook icon started and loads its link
		// extra.
		Web w = Robolectric.buildActivity(Web.class, web).setup().get();
		assertEquals("Facebook", text(w, R.id.tv_baslik));
		assertEquals(web.getStringExtra("link"), shadowOf((WebView) w.findViewById(R.id.webView1)).getLastLoadedUrl());
	}

	@Test
	public void checkInAtTheNearBranch() {
		USER u = signIn("1");
		// Set by hand as in majorListsUsersByStickersAndCrownsWeeksLeader, since Main is not
		// opened here.
		Main.imageLoadeCircler = new ImageLoaderCircle(RuntimeEnvironment.getApplication());
		locate(NEAR_LAT, NEAR_LNG);
		CheckIn a = Robolectric.buildActivity(CheckIn.class).setup().get();
		// 1600 ms gives the location lookup time before the nearest branch is asked for.
		later(1600);
		await(() -> a.findViewById(R.id.lay_check).getVisibility() == View.VISIBLE);
		assertEquals("Old Town", text(a, R.id.title));
		int before = server.store.where("checkins", "user", u.id).size();
		a.findViewById(R.id.lay_check).performClick();
		// The store count is taken before the tap, so exactly one new check-in row is expected.
		await(() -> server.store.where("checkins", "user", u.id).size() == before + 1);
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.desc) != null);
		assertEquals("You checked in at Old Town.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.desc)).getText().toString());
	}

	@Test
	public void checkInFarFromBranchesWarns() {
		signIn("1");
		Main.imageLoadeCircler = new ImageLoaderCircle(RuntimeEnvironment.getApplication());
		locate(FAR_LAT, FAR_LNG);
		CheckIn a = Robolectric.buildActivity(CheckIn.class).setup().get();
		later(1600);
		await(() -> text(a, R.id.tv_status_message).length() > 0);
		assertEquals("There is no branch near you to check in at.", text(a, R.id.tv_status_message));
		// Far from every branch, the check-in button stays GONE.
		assertEquals(View.GONE, a.findViewById(R.id.lay_check).getVisibility());
	}

	@Test
	public void checkInDialogChecksIn() {
		USER u = signIn("2");
		locate(NEAR_LAT, NEAR_LNG);
		// The theme is set on the host before setup, so the dialog inflates with the app theme.
		ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
		host.get().setTheme(R.style.AppTheme);
		MyCheckInDialog d = new MyCheckInDialog(host.setup().get());
		d.show();
		later(1600);
		await(() -> d.findViewById(R.id.lay_check).getVisibility() == View.VISIBLE);
		assertEquals("Old Town", ((TextView) d.findViewById(R.id.title)).getText().toString());
		d.findViewById(R.id.lay_check).performClick();
		// User 2 starts with no check-ins, so a count of one means this tap added it, for branch
		// 1.
		await(() -> server.store.where("checkins", "user", u.id).size() == 1);
		assertFalse(server.store.where("checkins", m -> u.id.equals(m.get("user")) && "1".equals(m.get("branch"))).isEmpty());
	}

	@Test
	public void headOfficeWithoutLocationIgnoresTheContactShortcuts() {
		// Without locate, the tel, mail and Facebook icons start nothing, and next returns null.
		BranchesHead a = Robolectric.buildActivity(BranchesHead.class).setup().get();
		a.findViewById(R.id.img_tel).performClick();
		a.findViewById(R.id.img_mail).performClick();
		a.findViewById(R.id.img_face).performClick();
		assertNull(next(a));
	}
}
