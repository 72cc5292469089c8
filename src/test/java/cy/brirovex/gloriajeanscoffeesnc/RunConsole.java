package cy.brirovex.gloriajeanscoffeesnc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.viewpager.widget.ViewPager;

import backend.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * The run command's console (README): starts the backend stand-in, launches StartMain under
 * Robolectric and does the device's part. After each step it prints the current screen (activity,
 * visible texts, clickable views with ids, and those of the dialogs and popups over it, and each
 * notification posted) and saves a PNG under target/screens/. Commands from standard input:
 * click <id or text>[#n], type <id>[#n] <text>, swipe <id> left|right, swipe wheel[#n] up|down,
 * back, wait, open <Activity> [key=value ...], scan <text>, gps <lat> <lon>, push key=value ...,
 * tap notification, quit. Not a test: surefire doesn't run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
public class RunConsole {
	/** A screen on the back stack: its controller, and who opened it for which result (-1: none). */
	private static class Screen {
		ActivityController<? extends Activity> c;
		Activity opener;
		Intent request;
		int requestCode = -1;
	}

	private final Deque<Screen> stack = new ArrayDeque<>();
	private int shot;
	/** The notifications printed so far: one posted again under the same id is a new object. */
	private final List<Notification> printed = new ArrayList<>();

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
		// Sounds and videos play as hour-long silent media (the host has no media decoder), so a
		// looping video never comes round within a run.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3600000, 0));
		// The device has a camera, and the user grants the start-up permission request.
		Context app = RuntimeEnvironment.getApplication();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
		start(new Intent().setClassName(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID + ".StartMain"), -1);
		settle();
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
				if (v != null) tap(v);
				break;
			}
			case "type": {
				View v = find(w[1]);
				if (v instanceof EditText) ((EditText) v).setText(w.length > 2 ? w[2] : "");
				else if (v != null) System.out.println("! no text field " + w[1]);
				break;
			}
			case "swipe": {
				View v = find(w[1]);
				if (v instanceof ViewPager) {
					ViewPager p = (ViewPager) v;
					p.setCurrentItem(p.getCurrentItem() + ("right".equals(w.length > 2 ? w[2] : "left") ? -1 : 1), false);
				} else if (v instanceof NumberPicker) { // a finger's flick turns a wheel one step: up brings the next value
					java.lang.reflect.Method step = NumberPicker.class.getDeclaredMethod("changeValueByOne", boolean.class);
					step.setAccessible(true);
					step.invoke(v, "up".equals(w.length > 2 ? w[2] : "up"));
				} else if (v != null) System.out.println("! no pager or wheel " + w[1]);
				break;
			}
			case "back": {
				List<View> windows = windows();
				View top = windows.get(windows.size() - 1);
				if (windows.size() > 1) {
					// The back key goes to the dialog or popup on top, which closes if back closes it.
					long now = SystemClock.uptimeMillis();
					top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
					top.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
				} else current().onBackPressed();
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
				start(i, -1);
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
			case "tap": {
				// A tap on the newest notification sends its content intent.
				List<StatusBarNotification> all = notifications();
				if (all.isEmpty()) System.out.println("! no notification");
				else all.get(all.size() - 1).getNotification().contentIntent.send();
				break;
			}
			default:
				System.out.println("! commands: click, type, swipe, back, wait, open, scan, gps, push, tap notification, quit");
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

	/**
	 * Starts an activity over the current one, as the device does: the one below is paused, then
	 * stopped. NEW_TASK|CLEAR_TASK finishes the task's screens first; CLEAR_TOP those above the
	 * newest instance of that activity, and that one too unless SINGLE_TOP hands it the intent.
	 */
	@SuppressWarnings("unchecked")
	private void start(Intent intent, int requestCode) throws Exception {
		ComponentName cn = intent.getComponent();
		Context app = RuntimeEnvironment.getApplication();
		if (cn == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri != null && ri.activityInfo != null && app.getPackageName().equals(ri.activityInfo.packageName))
				cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
		}
		Screen below = stack.peek();
		if (cn == null || !app.getPackageName().equals(cn.getPackageName())) {
			outside(intent, requestCode, below);
			return;
		}
		int flags = intent.getFlags();
		boolean clearTask = (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
		Screen same = null;
		for (Screen t : stack)
			if (same == null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && !t.c.get().isFinishing() && t.c.get().getClass().getName().equals(cn.getClassName())) same = t;
		boolean keep = same != null && !clearTask && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		for (Screen t : stack) { // settle() takes the finished screens off
			if ((!clearTask && same == null) || (keep && t == same)) break;
			t.c.get().finish();
			if (!clearTask && t == same) break;
		}
		if (keep) { // it comes to the top once the screens above it are off
			if (same == below) below.c.pause();
			same.c.newIntent(intent);
			if (same == below) below.c.resume();
			return;
		}
		Screen s = new Screen();
		s.opener = below != null ? below.c.get() : null;
		s.request = intent;
		s.requestCode = requestCode;
		if (below != null) below.c.pause();
		s.c = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(cn.getClassName()), intent.setComponent(cn)).setup();
		stack.push(s);
		if (below != null) below.c.stop();
	}

	/**
	 * An intent that leaves the app (dial, store, web, gallery, camera) is printed. Asked for a
	 * result, the device's gallery and camera answer with a plain picture; anything else comes
	 * back cancelled, as when the user returns without choosing.
	 */
	private void outside(Intent intent, int requestCode, Screen opener) throws Exception {
		System.out.println("-> outside the app: " + intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
				+ (intent.getType() != null ? " " + intent.getType() : ""));
		if (requestCode < 0 || opener == null) return;
		Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.rgb(90, 140, 200));
		Intent data = null;
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
			data = new Intent().putExtra("data", picture);
		} else if (intent.getType() != null && intent.getType().startsWith("image/")) {
			File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery-picture.png");
			try (FileOutputStream out = new FileOutputStream(f)) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			data = new Intent().setData(Uri.fromFile(f));
		}
		shadowOf(opener.c.get()).receiveResult(intent, data != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
	}

	private Activity current() {
		return stack.peek().c.get();
	}

	/**
	 * Runs the looper for a while, starts the activities that were started (in their order, so the
	 * last is on top), and takes finished ones off the stack wherever they are; a finished screen
	 * hands its result to its opener before the opener resumes.
	 */
	private void settle() throws Exception {
		for (int round = 0; round < 40; round++) {
			// Bounded in time: endless animations (floating stars) keep posting frames.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			Thread.sleep(50);
			// The display draws a frame, which moves on scrolls that run as they are drawn (pagers).
			for (View root : windows())
				if (root.getWidth() > 0 && root.getHeight() > 0) {
					Picture frame = new Picture();
					root.draw(frame.beginRecording(root.getWidth(), root.getHeight()));
					frame.endRecording();
				}
			boolean changed = false;
			List<ShadowActivity.IntentForResult> started = new ArrayList<>();
			ShadowActivity first = shadowOf(current());
			for (ShadowActivity.IntentForResult f; (f = first.getNextStartedActivityForResult()) != null; ) started.add(f);
			Collections.reverse(started);
			for (ShadowActivity.IntentForResult f : started) {
				start(f.intent, f.requestCode);
				changed = true;
			}
			// Bottom first, so that a finished screen on top hands over to the first one that stays.
			List<Screen> screens = new ArrayList<>(stack);
			Collections.reverse(screens);
			for (Screen s : screens) {
				if (stack.size() == 1 || !s.c.get().isFinishing()) continue;
				boolean top = s == stack.peek();
				stack.remove(s);
				if (top) {
					s.c.pause();
					stack.peek().c.restart();
					result(s);
					stack.peek().c.resume();
					s.c.stop();
				} else result(s);
				s.c.destroy();
				changed = true;
			}
			if (changed) round = 0;
		}
	}

	private void result(Screen s) {
		if (s.requestCode < 0 || s.opener == null || s.opener.isDestroyed()) return;
		ShadowActivity child = shadowOf(s.c.get());
		shadowOf(s.opener).receiveResult(s.request, child.getResultCode(), child.getResultIntent());
	}

	/** The windows the user sees, bottom first: the current activity, then its dialogs and popups. */
	@SuppressWarnings("unchecked")
	private List<View> windows() throws Exception {
		Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
		Field views = global.getClass().getDeclaredField("mViews");
		views.setAccessible(true);
		List<View> out = new ArrayList<>();
		View decor = current().getWindow().getDecorView();
		out.add(decor);
		for (View v : new ArrayList<>((List<View>) views.get(global)))
			if (v != decor && v.getVisibility() == View.VISIBLE && owner(v.getContext()) == current()) out.add(v);
		return out;
	}

	private static Activity owner(Context c) {
		while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
		return c instanceof Activity ? (Activity) c : null;
	}

	/**
	 * The view a user can tap for this id or text (key#n: the n-th of them): shown, enabled and on
	 * the screen, in the window on top first, then top to bottom and left to right; one below the
	 * fold of a scroll view is scrolled into view first.
	 */
	private View find(String name) throws Exception {
		boolean nth = name.matches(".+#\\d+");
		int n = nth ? Integer.parseInt(name.substring(name.lastIndexOf('#') + 1)) : 1;
		String key = nth ? name.substring(0, name.lastIndexOf('#')) : name;
		int id = current().getResources().getIdentifier(key, "id", BuildConfig.APPLICATION_ID);
		List<View> windows = windows();
		List<View> matches = new ArrayList<>();
		for (int i = windows.size() - 1; i >= 0; i--) {
			List<View> in = new ArrayList<>();
			collect(windows.get(i), id, key, in);
			in.sort(Comparator.comparingInt((View v) -> at(v)[1]).thenComparingInt(v -> at(v)[0]));
			matches.addAll(in);
		}
		// Rows of a list below (or above) the fold exist only once the list is scrolled to them.
		for (int i = windows.size() - 1; i >= 0 && matches.isEmpty(); i--) scrollFor(windows.get(i), id, key, matches);
		// A label that a tap does nothing on (a dialog's title) comes after a button with the same text.
		matches.sort((a, b) -> Boolean.compare(target(b) != null, target(a) != null));
		for (View v : matches) {
			if (!v.isEnabled()) continue;
			if (!onScreen(v) && scrollsInto(v)) {
				v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			}
			if (onScreen(v) && --n == 0) return v;
		}
		System.out.println(matches.isEmpty() ? "! nothing shown for: " + name : "! not enabled or not on the screen: " + name);
		return null;
	}

	private static int[] at(View v) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		return at;
	}

	private void collect(View v, int id, String key, List<View> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if ((id != 0 && v.getId() == id) || (v instanceof NumberPicker && key.equalsIgnoreCase("wheel")) || (v instanceof TextView && ((TextView) v).getText().toString().trim().equalsIgnoreCase(key))
				|| (v.getContentDescription() != null && v.getContentDescription().toString().equalsIgnoreCase(key))) out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, key, out);
	}

	private void scrollFor(View v, int id, String key, List<View> found) {
		if (v.getVisibility() != View.VISIBLE || !found.isEmpty()) return;
		if (v instanceof ViewGroup && onScreen(v) && (v.canScrollVertically(1) || v.canScrollVertically(-1))) {
			for (int direction : new int[]{1, -1})
				for (int step = 0; step < 50 && found.isEmpty() && v.canScrollVertically(direction); step++) {
					if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(direction * v.getHeight() / 2);
					else v.scrollBy(0, direction * v.getHeight() / 2);
					shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
					collect(v, id, key, found);
				}
			return;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scrollFor(((ViewGroup) v).getChildAt(i), id, key, found);
	}

	private static boolean onScreen(View v) {
		return v.isShown() && v.getGlobalVisibleRect(new Rect());
	}

	/** Whether a scroll view that is itself on the screen holds this view. */
	private static boolean scrollsInto(View v) {
		for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent())
			if (p instanceof ScrollView || p instanceof NestedScrollView) return onScreen((View) p);
		return false;
	}

	/** A tap: the view, or the nearest clickable view holding it, is clicked; a row of a list gets the list's item click. */
	private void tap(View v) {
		View c = target(v);
		if (c == null) { // nothing clickable holds it: a finger's touch at its centre (a drag handle)
			int[] at = new int[2];
			v.getLocationInWindow(at);
			float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
			long now = SystemClock.uptimeMillis();
			for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
				v.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
			return;
		}
		if (c.getParent() instanceof AdapterView && !c.isClickable()) {
			AdapterView<?> list = (AdapterView<?>) c.getParent();
			int position = list.getPositionForView(c);
			list.performItemClick(c, position, list.getItemIdAtPosition(position));
		} else c.performClick();
	}

	/** The view that takes a tap on v: v or the nearest clickable view holding it, or the row of a list. */
	private static View target(View v) {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
			if (c.isClickable() || c.hasOnClickListeners() || (c.getParent() instanceof AdapterView && !(c.getParent() instanceof AbsSpinner)))
				return c;
		return null;
	}

	/** The notifications shown, oldest posted first. */
	private List<StatusBarNotification> notifications() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		List<StatusBarNotification> all = new ArrayList<>(java.util.Arrays.asList(shadowOf(nm).getActiveNotifications()));
		all.sort(Comparator.comparingLong(StatusBarNotification::getPostTime));
		return all;
	}

	private void show() throws Exception {
		for (StatusBarNotification n : notifications()) {
			if (printed.contains(n.getNotification())) continue;
			printed.add(n.getNotification());
			Bundle extras = n.getNotification().extras;
			System.out.println("notification: " + extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		System.out.println("== " + current().getClass().getSimpleName() + (current().isFinishing() ? " (finished: the app has closed)" : ""));
		List<View> windows = windows();
		View screen = windows.get(0);
		Bitmap b = screen.getWidth() > 0 && screen.getHeight() > 0
				? Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888) : null;
		for (View root : windows) {
			StringBuilder texts = new StringBuilder(), clicks = new StringBuilder();
			walk(root, texts, clicks);
			String over = root == screen ? "" : "over it: ";
			System.out.println(over + "texts: " + texts);
			System.out.println(over + "clickable: " + clicks);
			if (b == null || root.getWidth() == 0 || root.getHeight() == 0) continue;
			Canvas canvas = new Canvas(b);
			if (root != screen) {
				// A dialog or popup over the screen, at its place on it.
				int[] at = new int[2];
				root.getLocationOnScreen(at);
				if (at[0] == 0 && at[1] == 0 && root.getWidth() < b.getWidth()) {
					at[0] = (b.getWidth() - root.getWidth()) / 2;
					at[1] = (b.getHeight() - root.getHeight()) / 2;
				}
				canvas.translate(at[0], at[1]);
			}
			root.draw(canvas);
		}
		if (b != null) {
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
		// What is off the screen (other pages of a pager) and can't be scrolled into view isn't shown.
		if (v.getWidth() > 0 && !onScreen(v) && !scrollsInto(v)) return;
		if (v instanceof NumberPicker) { // a wheel (swipe wheel#n up|down turns it) and the value it shows
			NumberPicker p = (NumberPicker) v;
			texts.append(" [").append(p.getDisplayedValues() != null ? p.getDisplayedValues()[p.getValue() - p.getMinValue()] : p.getValue()).append(']');
			clicks.append(" wheel");
			return;
		}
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
			clicks.append(' ').append(name).append(v.isEnabled() ? "" : "(disabled)");
		} else if (v.isClickable() && v.getContentDescription() != null) // e.g. a map's markers
			clicks.append(" \"").append(v.getContentDescription()).append('"');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), texts, clicks);
	}
}
