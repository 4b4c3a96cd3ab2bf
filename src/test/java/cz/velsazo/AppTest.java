/*
 * Supplies the scaffolding that every screen test extends. One WebshareServer serves each test
 * class: it starts on port 0 before the class and stops after it. Before each test, the app's URLs
 * are rebuilt from that port, User and Cache state is cleared, and a fresh user name is picked.
 * Tests drive activities through start, next, click and type, and keep pace with background work
 * through waitFor and settle, which both run the main looper between short sleeps. loggedIn chains
 * these helpers into a full login through the form, so subclasses begin on MainScreen.
 */
package cz.velsazo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cz.velsazo.help.ApiHelper;
import cz.velsazo.screen.MainScreen;
import cz.velsazo.screen.WelcomeScreen;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.WebshareServer;

/**
 * Base of the app's tests: the stand-in server runs in this process on a free port, C points the
 * app at it, and the helpers start screens, type, tap and wait the way a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Shared by every test of a class; startServer sets it and pointAppAtServer reads its port, so
	 * no helper may touch it before startServer has run.
	 */
	protected static WebshareServer server;
	/**
	 * Counts across all tests in the JVM, so each pointAppAtServer call puts a new number into the
	 * user name.
	 */
	private static final AtomicInteger users = new AtomicInteger();

	/** The user that {@link #loggedIn()} creates and logs in. */
	protected String user;
	/**
	 * The one password that newUser registers and that loggedIn and saveLogin callers type or
	 * store.
	 */
	protected final String password = "secret1";

	@BeforeClass
	public static void startServer() throws Exception {
		server = new WebshareServer();
		// Port 0 lets the server take any free port; getPort later reports the one chosen.
		server.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void pointAppAtServer() {
		String web = "http://127.0.0.1:" + server.getPort();
		C.API_URL = web + "/api/";
		C.WEB_URL = web + "/";
		C.WEB_URL1 = web;
		C.UPLOAD_URL = web + WebshareServer.UPLOAD_PATH;
		// Every test starts with isOnline set to true, whatever an earlier test left.
		C.isOnline = true;
		// User and Cache state lives beyond a single test, so the login, cached entries and
		// running download list are wiped to keep tests independent.
		User.clear();
		Cache.getInstance().clearCache();
		Cache.getInstance().getActualDownload().clear();
		// An installed app always has a signature, which WelcomeScreen hashes into the log.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		info.signatures = new Signature[] { new Signature("0123456789abcdef") };
		// A counter of 3 and a nanoTime ending in 41234 give user3x41234, so names differ even
		// when the counter repeats on a new run against the same server.
		user = "user" + users.incrementAndGet() + "x" + System.nanoTime() % 100000;
	}

	/** A new account on the server with its name in {@link #user}. */
	protected String newUser() {
		// Registers the account directly on the server, skipping any sign-up screen; the e-mail is
		// derived from the name, which MainScreenTest later reads back in the drawer and settings.
		server.addUser(user, user + "@example.com", password);
		return user;
	}

	/** Runs the main looper and the app's background tasks until the condition holds (10 s at most). */
	protected static void waitFor(BooleanSupplier condition) {
		// The deadline is wall-clock time because the app's tasks run on real threads; the
		// condition is tested after each idle, so callbacks those threads posted to the main
		// looper have been applied.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			// Fails with "timed out" once 10 s pass; FilesTest catches this AssertionError to
			// report a clearer message.
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the loopers until the app's running AsyncTasks have had time to end. */
	protected static void settle() {
		// 15 rounds of 30 ms give background threads roughly 450 ms, and the looper is idled each
		// round to run what they post.
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One last idle runs whatever arrived during the final sleep.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shows the list's last row, its first, then its last again, while the server answers nothing. */
	protected static void lastRowTwice(android.widget.ListView list) {
		// Holding the server's monitor while the rows change lets the list ask for the next page
		// twice, last, first, then last again, before any reply can come;
		// theNextPageLoadsWhenTheLastRowComesIntoView then checks that only one extra page was
		// added.
		synchronized (server) {
			int last = list.getAdapter().getCount() - 1;
			for (int position : new int[] { last, 0, last }) {
				list.setSelection(position);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> type) {
		// setup runs create, start, resume and the first layout, so the returned activity's views
		// can be found and clicked at once.
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Starts the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// Takes the latest intent started by the activity; Robolectric removes it from the queue,
		// so a second call sees an older intent or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		// The failure message is the actual class name, so a wrong navigation shows where the app
		// went.
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		// Building with the intent hands its extras to the new activity, as a real start would.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		return controller.setup().get();
	}

	/** Logs in a new user through the login screen and returns the MainScreen that opens. */
	protected MainScreen loggedIn() {
		newUser();
		WelcomeScreen welcome = start(WelcomeScreen.class);
		// The welcome button reveals the login fields, so it is clicked before typing.
		click(welcome, R.id.welcome_login_b);
		type(welcome, R.id.login_login_et, user);
		type(welcome, R.id.login_password_et, password);
		click(welcome, R.id.login_login_b);
		// WelcomeScreen finishes only after the login request succeeds, so this waits out the
		// server round trip.
		waitFor(() -> welcome.isFinishing());
		MainScreen main = next(welcome, MainScreen.class);
		// Lets MainScreen's first loads finish before the test acts on it.
		settle();
		return main;
	}

	protected static void click(Activity activity, int id) {
		// Idling first applies pending fragment changes, so the view can be found.
		shadowOf(Looper.getMainLooper()).idle();
		View view = activity.findViewById(id);
		// Fails with the view's resource name when the current screen lacks it.
		assertTrue("no view " + activity.getResources().getResourceEntryName(id), view != null);
		// performClick returns false when no click listener is set, which fails the test.
		assertTrue(activity.getResources().getResourceEntryName(id) + " is not clickable", view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void type(Activity activity, int id, String text) {
		// Idling first makes sure a just-added fragment's field exists before the cast.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		// isShown also requires every ancestor to be visible, so a field under a hidden panel
		// counts as not shown.
		return view != null && view.isShown();
	}

	/** The message of the box that ApiHelper shows over the activity, or null when none shows. */
	protected static String box(Activity activity) {
		// The text is read only while the box shows, so a stale message in a hidden box is never
		// returned.
		return shown(activity, R.id.info_box) ? text(activity, R.id.info_box_text) : null;
	}

	protected static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** Every text that the views under the given one show. */
	protected static ArrayList<String> texts(View view) {
		ArrayList<String> found = new ArrayList<String>();
		// An invisible or gone view is skipped with its whole subtree, so hidden labels never
		// count.
		if (view.getVisibility() != View.VISIBLE) return found;
		if (view instanceof TextView) found.add(((TextView) view).getText().toString());
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			// Depth-first in child order, so the texts come in the order the layout holds them.
			for (int i = 0; i < group.getChildCount(); i++) found.addAll(texts(group.getChildAt(i)));
		}
		return found;
	}

	/**
	 * Writes the three preferences WelcomeScreen reads on start; withFiles stores autologin as
	 * true, so WelcomeScreen logs in without the form.
	 */
	protected static void saveLogin(String login, String pass, boolean autologin) {
		ApiHelper.saveToPrefs(RuntimeEnvironment.getApplication(), C.LOGIN_PREFERENCE_KEY, login);
		ApiHelper.saveToPrefs(RuntimeEnvironment.getApplication(), C.PASSWORD_PREFERENCE_KEY, pass);
		ApiHelper.saveToPrefs(RuntimeEnvironment.getApplication(), C.AUTOLOGIN_PREFERENCE_KEY,
				autologin ? C.AUTOLOGIN_PREFERENCE_YES : C.AUTOLOGIN_PREFERENCE_NO);
	}
}
