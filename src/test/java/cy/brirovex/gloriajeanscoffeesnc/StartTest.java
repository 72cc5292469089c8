/*
 * Robolectric tests for three screens, each built through the full activity lifecycle against the
 * fresh backend that TestBase starts for every test. They cover the maintenance screen, the update
 * prompt and the user guide.
 */
package cy.brirovex.gloriajeanscoffeesnc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import cy.brirovex.gloriajeanscoffeesnc.app.profile.UserGuide;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends TestBase {

	@Test
	public void repairShowsTheMaintenanceMessage() {
		Repair a = Robolectric.buildActivity(Repair.class,
				new Intent().putExtra("message", "Back soon[#]We are updating the menu")).setup().get();
		assertEquals("Back soon\nWe are updating the menu", ((TextView) a.findViewById(R.id.tv2)).getText().toString());
		a.findViewById(R.id.close).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void updateAppOffersTheStorePage() {
		// The static pInfo is filled in before UpdateApp is built. The store link opened by the
		// close button is expected to carry this package name.
		StartMain.pInfo = new android.content.pm.PackageInfo();
		StartMain.pInfo.packageName = BuildConfig.APPLICATION_ID;
		UpdateApp a = Robolectric.buildActivity(UpdateApp.class).setup().get();
		a.findViewById(R.id.close).performClick();
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals("market://details?id=" + BuildConfig.APPLICATION_ID, store.getDataString());
	}

	@Test
	public void userGuideShowsTheServedEntries() {
		UserGuide a = Robolectric.buildActivity(UserGuide.class, new Intent().putExtra("title", "Guide")).setup().get();
		TextView title = a.findViewById(R.id.tv_baslik);
		// The guide's title is expected to arrive from the server asynchronously and replace the
		// "Guide" extra. await idles the main looper until it does, and only then is the WebView
		// content read.
		await(() -> title.getText().toString().equals("User guide"));
		// Reads the HTML last passed to loadDataWithBaseURL.
		String html = shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Collect stickers"));
		assertTrue(html.contains("Order ahead"));
	}
}
