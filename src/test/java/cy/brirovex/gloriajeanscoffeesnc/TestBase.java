package cy.brirovex.gloriajeanscoffeesnc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.Server;

import com.google.gson.Gson;

import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Base of the tests: starts the backend stand-in afresh for each test (seeded state) on a free
 * port and points APP at it. await() runs the main looper
 * until a condition holds, so AsyncTask results reach the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase {
	protected static Server server;
	private Set<Thread> before;

	@Before
	public void startServer() throws Exception {
		before = Thread.getAllStackTraces().keySet();
		if (server != null) server.stop();
		server = Server.start(0);
		APP.path = server.url();
		APP.online = server.url() + "/online.php";
		// The device's media: sounds and videos play as short silent clips.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/**
	 * Lets the threads that the screens started (Main's video check) end within the test, so what
	 * they post to the main thread can't reach the next test.
	 */
	@After
	public void joinThreads() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!before.contains(t) && !t.isDaemon() && t.getName().startsWith("Thread-")) t.join(5000); // a plain new Thread()
	}

	/** Idles the main looper until cond holds (at most 10 s); fails otherwise. */
	protected static void await(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Signs in the seeded user with this id, as a sign-in would: APP.main_user and the stored JSON. */
	protected static USER signIn(String id) {
		Map<String, String> u = server.store.find("users", "id", id);
		USER user = new USER(u.get("id"), u.get("name"), u.get("surname"), u.get("email"), u.get("image"),
				u.get("mobile"), u.get("city"), u.get("birth"), u.get("pass"));
		APP.main_user = user;
		APP.e.putString("USER", new Gson().toJson(user)).commit();
		return user;
	}
}
