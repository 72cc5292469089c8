package cy.brirovex.gloriajeanscoffeesnc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The run command's console (README): starts the backend stand-in, launches StartMain under
 * Robolectric and does the device's part. After each step it prints the current screen (activity,
 * visible texts, clickable views with ids) and saves a PNG under target/screens/. Commands from
 * standard input: click <id or text>, type <id> <text>, back, wait, open <Activity> [key=value ...],
 * scan <text>, gps <lat> <lon>, push key=value ..., quit. Not a test: surefire doesn't run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunConsole {
	private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	private int shot;

	@Test
	public void run() throws Exception {
		Server server = Server.start(0);
		System.setProperty("backend.url", server.url());
		System.out.println("backend stand-in at " + server.url());
		APP.path = server.url();
		APP.online = server.url() + "/online.php";
		// Frames run only as the console's clock moves on, so endless animations can't stall it.
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
		// Sounds and videos play as one-second silent media (the host has no media decoder).
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		// The user's answer to the start-up permission request.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
				android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch(new Intent().setClassName(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID + ".StartMain"));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		show();
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty()) continue;
			if (line.equals("quit")) break;
			try {
				command(line);
			} catch (Exception e) {
				System.out.println("! " + e);
			}
			settle();
			show();
		}
		server.stop();
	}

	private void command(String line) throws Exception {
		String[] w = line.split("\\s+", 3);
		switch (w[0]) {
			case "click": {
				View v = find(line.substring(6).trim());
				if (v == null) System.out.println("! nothing to click: " + line.substring(6));
				else if (!v.performClick()) clickParentOf(v);
				break;
			}
			case "type": {
				View v = find(w[1]);
				if (v instanceof EditText) ((EditText) v).setText(w.length > 2 ? w[2] : "");
				else System.out.println("! no text field " + w[1]);
				break;
			}
			case "back": {
				Dialog d = ShadowDialog.getLatestDialog();
				if (d != null && d.isShowing()) d.dismiss();
				else current().onBackPressed();
				break;
			}
			case "wait":
				Thread.sleep(1500);
				break;
			case "open": {
				String[] parts = line.split("\\s+");
				Intent i = new Intent().setClassName(BuildConfig.APPLICATION_ID, className(parts[1]));
				for (int k = 2; k < parts.length; k++) {
					String[] kv = parts[k].split("=", 2);
					i.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
				}
				launch(i);
				break;
			}
			case "scan": {
				Activity a = current();
				String text = line.substring(5).trim();
				a.getClass().getMethod("onQRCodeRead", String.class, android.graphics.PointF[].class).invoke(a, text, new android.graphics.PointF[0]);
				break;
			}
			case "gps": {
				LocationManager lm = (LocationManager) current().getSystemService(Context.LOCATION_SERVICE);
				Location l = new Location(LocationManager.GPS_PROVIDER);
				l.setLatitude(Double.parseDouble(w[1]));
				l.setLongitude(Double.parseDouble(w[2]));
				l.setTime(System.currentTimeMillis());
				shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
				shadowOf(lm).simulateLocation(l);
				break;
			}
			case "push": {
				Bundle b = new Bundle();
				for (String kv : line.substring(4).trim().split("\\s+")) {
					String[] p = kv.split("=", 2);
					b.putString(p[0], p.length > 1 ? p[1] : "");
				}
				Class<?> service = Class.forName(BuildConfig.APPLICATION_ID + ".MyFirebaseMessagingService");
				Object s = Robolectric.buildService(service.asSubclass(android.app.Service.class)).create().get();
				Class<?> message = Class.forName("com.google.firebase.messaging.RemoteMessage");
				service.getMethod("onMessageReceived", message).invoke(s, message.getConstructor(Bundle.class).newInstance(b));
				break;
			}
			default:
				System.out.println("! commands: click, type, back, wait, open, scan, gps, push, quit");
		}
	}

	private String className(String name) {
		for (String pkg : new String[]{"", ".app", ".app.menu", ".app.ceptenal", ".app.quickorder", ".app.fire",
				".app.friend", ".app.profile", ".app.prom", ".app.special"}) {
			String c = BuildConfig.APPLICATION_ID + pkg + "." + name;
			try {
				Class.forName(c);
				return c;
			} catch (ClassNotFoundException ignored) {
			}
		}
		return name;
	}

	@SuppressWarnings("unchecked")
	private void launch(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		stack.push(Robolectric.buildActivity(c, intent).setup());
	}

	private Activity current() {
		return stack.peek().get();
	}

	/** Runs the looper for a while, follows started activities and drops finished ones. */
	private void settle() throws Exception {
		for (int round = 0; round < 40; round++) {
			// Bounded in time: endless animations (floating stars) keep posting frames.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(50);
			boolean changed = false;
			for (ActivityController<? extends Activity> c : stack.toArray(new ActivityController[0])) {
				Intent next = shadowOf(c.get()).getNextStartedActivity();
				if (next != null && next.getComponent() != null) {
					launch(next);
					changed = true;
				}
			}
			while (stack.size() > 1 && stack.peek().get().isFinishing()) {
				stack.pop().pause().stop().destroy();
				stack.peek().resume();
				changed = true;
			}
			if (changed) round = 0;
		}
	}

	private View root() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) return d.getWindow().getDecorView();
		return current().getWindow().getDecorView();
	}

	private View find(String key) {
		View root = root();
		int id = current().getResources().getIdentifier(key, "id", BuildConfig.APPLICATION_ID);
		View v = id != 0 ? root.findViewById(id) : null;
		return v != null ? v : findText(root, key);
	}

	private View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(text)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	private void clickParentOf(View v) {
		for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent())
			if (((View) p).isClickable() && ((View) p).performClick()) return;
	}

	private void show() throws Exception {
		System.out.println("== " + current().getClass().getSimpleName());
		StringBuilder texts = new StringBuilder(), clicks = new StringBuilder();
		walk(root(), texts, clicks);
		System.out.println("texts: " + texts);
		System.out.println("clickable: " + clicks);
		View root = root();
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			File dir = new File("target/screens");
			dir.mkdirs();
			File f = new File(dir, String.format("%03d-%s.png", ++shot, current().getClass().getSimpleName()));
			try (FileOutputStream out = new FileOutputStream(f)) {
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen: " + f.getPath());
		}
		System.out.flush();
	}

	private void walk(View v, StringBuilder texts, StringBuilder clicks) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			texts.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof android.webkit.WebView) {
			// The host draws no web page: its content is printed as text instead.
			org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL data = shadowOf((android.webkit.WebView) v).getLastLoadDataWithBaseURL();
			String page = data != null ? data.data.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim() : shadowOf((android.webkit.WebView) v).getLastLoadedUrl();
			if (page != null) texts.append(" [web: ").append(page).append(']');
		}
		if ((v.isClickable() || v instanceof EditText) && v.getId() != View.NO_ID) {
			String name;
			try {
				name = v.getResources().getResourceEntryName(v.getId());
			} catch (Exception e) {
				name = String.valueOf(v.getId());
			}
			clicks.append(' ').append(name);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), texts, clicks);
	}
}
