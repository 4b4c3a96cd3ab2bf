/*
 * Robolectric tests that drive the real screens against the test server: welcome navigation, login
 * and registration checks, password reset, autologin and logout. Each test checks both what is
 * shown and the stored preferences or User singleton, since those are what later screens read.
 * Network loss is simulated by clearing the active network on the connectivity shadow. Account
 * state is also confirmed directly on the server, outside the app's own code.
 */
package cz.velsazo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import cz.velsazo.api.Api;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.screen.MainScreen;
import cz.velsazo.screen.WelcomeScreen;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1-6: start, log in, register, lost password, autologin and log out. */
public class AccountTest extends AppTest {

	private static String pref(String key) {
		// A missing key reads as "", which is how the tests detect a cleared login.
		return ApiHelper.getFromPrefs(RuntimeEnvironment.getApplication(), key, "");
	}

	private static void networkOff() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the app see no network; nothing in this class restores it
		// within the test.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	@Test
	public void startShowsLoginAndRegisterAndBackReturns() {
		WelcomeScreen welcome = start(WelcomeScreen.class);
		// Only checks that start logged something under the tag KeyHash:.
		assertFalse(ShadowLog.getLogsForTag("KeyHash:").isEmpty());
		assertTrue(shown(welcome, R.id.welcome_register_b));
		click(welcome, R.id.welcome_login_b);
		assertTrue(shown(welcome, R.id.login_login_et));
		welcome.onBackPressed();
		settle();
		assertTrue(shown(welcome, R.id.welcome_login_b));
		click(welcome, R.id.welcome_register_b);
		assertTrue(shown(welcome, R.id.register_login_et));
		welcome.onBackPressed();
		settle();
		assertTrue(shown(welcome, R.id.welcome_register_b));
		// Back from a pushed fragment pops the back stack and must not finish the activity.
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void loginOpensMainScreenWithTheUserInTheDrawer() {
		MainScreen main = loggedIn();
		assertEquals(user, User.getInstance().getUsername());
		assertEquals(user, pref(C.LOGIN_PREFERENCE_KEY));
		assertEquals(password, pref(C.PASSWORD_PREFERENCE_KEY));
		assertEquals(C.AUTOLOGIN_PREFERENCE_YES, pref(C.AUTOLOGIN_PREFERENCE_KEY));
		click(main, R.id.actionbar_menu_button);
		assertTrue(texts(main.findViewById(R.id.left_menu)).toString(), texts(main.findViewById(R.id.left_menu)).contains(user));
	}

	@Test
	public void loginRefusesEmptyFieldsBadPasswordAndNoNetwork() {
		newUser();
		WelcomeScreen welcome = start(WelcomeScreen.class);
		click(welcome, R.id.welcome_login_b);
		type(welcome, R.id.login_password_et, password);
		click(welcome, R.id.login_login_b);
		// Empty fields are refused before any server call, so the box is checked at once; server
		// answers further down need waitFor.
		assertEquals(string(R.string.login_need_login_t), box(welcome));
		type(welcome, R.id.login_login_et, user);
		type(welcome, R.id.login_password_et, "");
		click(welcome, R.id.login_login_b);
		assertEquals(string(R.string.login_need_password_t), box(welcome));
		type(welcome, R.id.login_password_et, "wrong");
		click(welcome, R.id.login_login_b);
		waitFor(() -> string(R.string.login_bad_login_t).equals(box(welcome)));
		networkOff();
		type(welcome, R.id.login_password_et, password);
		click(welcome, R.id.login_login_b);
		waitFor(() -> string(R.string.help_no_network).equals(box(welcome)));
		assertFalse(welcome.isFinishing());
		// Neither refused attempt saved a login.
		assertEquals("", pref(C.LOGIN_PREFERENCE_KEY));
	}

	private void fillRegister(WelcomeScreen welcome, String login, String email, String pass, String again) {
		type(welcome, R.id.register_login_et, login);
		type(welcome, R.id.register_email_et, email);
		type(welcome, R.id.register_password_et, pass);
		type(welcome, R.id.register_password_again_et, again);
		click(welcome, R.id.register_register_b);
	}

	@Test
	public void registerCreatesTheAccountAndOpensMainScreen() {
		WelcomeScreen welcome = start(WelcomeScreen.class);
		click(welcome, R.id.welcome_register_b);
		fillRegister(welcome, user, user + "@example.com", password, password);
		// the broadcast finishes WelcomeScreen before the task's end starts MainScreen
		waitFor(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		assertTrue(welcome.isFinishing());
		next(welcome, MainScreen.class);
		assertEquals(user + "@example.com", User.getInstance().getEmail());
		assertNotNull(server.listFolder(user, true, "/"));
		assertEquals(user, pref(C.LOGIN_PREFERENCE_KEY));
	}

	@Test
	public void registerRefusesBadFieldsAndAnExistingUser() {
		newUser();
		WelcomeScreen welcome = start(WelcomeScreen.class);
		click(welcome, R.id.welcome_register_b);
		// "abc" is refused as a login while "abcd" passes on to the email check. Each later call
		// fixes one more field to reach the next rule: email, password length, password match,
		// then the server's existing-user answer.
		fillRegister(welcome, "abc", "a@example.com", password, password);
		assertEquals(string(R.string.register_bad_login), box(welcome));
		fillRegister(welcome, "abcd", "a@example", password, password);
		assertEquals(string(R.string.register_bad_email), box(welcome));
		fillRegister(welcome, "abcd", "a@example.com", "abc", "abc");
		assertEquals(string(R.string.register_bad_password_length), box(welcome));
		fillRegister(welcome, "abcd", "a@example.com", password, password + "x");
		assertEquals(string(R.string.register_bad_password_equals), box(welcome));
		fillRegister(welcome, user, "other@example.com", password, password);
		// Only the duplicate user reaches the server, hence waitFor.
		waitFor(() -> string(R.string.error_user_exists).equals(box(welcome)));
		assertFalse(welcome.isFinishing());
	}

	@Test
	public void lostPasswordNeedsALoginThenSendsTheRequestAndGoesBack() {
		newUser();
		WelcomeScreen welcome = start(WelcomeScreen.class);
		click(welcome, R.id.welcome_login_b);
		click(welcome, R.id.login_lost_password_b);
		click(welcome, R.id.lost_pass_send_b);
		assertEquals(string(R.string.login_need_login_t), box(welcome));
		// A login the server does not know gives error_server_error, and the lost-password screen
		// stays.
		type(welcome, R.id.lost_pass_login_et, "nobody" + user);
		click(welcome, R.id.lost_pass_send_b);
		waitFor(() -> string(R.string.error_server_error).equals(box(welcome)));
		assertTrue(shown(welcome, R.id.lost_pass_login_et));
		type(welcome, R.id.lost_pass_login_et, user);
		click(welcome, R.id.lost_pass_send_b);
		waitFor(() -> string(R.string.reset_password_request_sended).equals(box(welcome)));
		settle();
		// After a sent request the lost-password fragment is gone and the login fragment is shown
		// again.
		assertFalse(shown(welcome, R.id.lost_pass_login_et));
		assertTrue(shown(welcome, R.id.login_login_et));
	}

	@Test
	public void autologinShowsProgressThenOpensMainScreen() throws Exception {
		newUser();
		saveLogin(user, password, true);
		// The login that saved these also stored the user offline, so the two screens' logins don't both create its table.
		new Api(RuntimeEnvironment.getApplication()).loginUser(user, password);
		User.clear();
		ActivityController<WelcomeScreen> controller = Robolectric.buildActivity(WelcomeScreen.class);
		synchronized (server) { // the screen turns while the login waits
			controller.setup();
			assertTrue(shown(controller.get(), R.id.progress_text_t));
			assertFalse(shown(controller.get(), R.id.welcome_login_b));
			controller.recreate();
		}
		// After recreate, controller.get() returns the new activity instance, whose login result
		// is the one being waited for.
		WelcomeScreen welcome = controller.get();
		waitFor(() -> welcome.isFinishing());
		next(welcome, MainScreen.class);
		settle();
		assertNull("the first screen's login opened MainScreen too", shadowOf(welcome).getNextStartedActivity());
		assertEquals(user + "@example.com", User.getInstance().getEmail());
	}

	@Test
	public void autologinRefusedShowsWelcomeAndOfflineRestoresTheLastUser() {
		saveLogin("nobody" + user, password, true);
		WelcomeScreen refused = start(WelcomeScreen.class);
		// A refused autologin falls back to the welcome buttons instead of finishing.
		waitFor(() -> shown(refused, R.id.welcome_login_b));
		assertFalse(refused.isFinishing());

		// Clears the refused saved login before the normal login below.
		saveLogin("", "", false);
		loggedIn();
		User.clear();
		networkOff();
		WelcomeScreen offline = start(WelcomeScreen.class);
		// With no network and no User in memory, WelcomeScreen still finishes into MainScreen with
		// the last logged-in user.
		waitFor(() -> offline.isFinishing());
		next(offline, MainScreen.class);
		assertEquals(user, User.getInstance().getUsername());
	}

	@Test
	public void logoutClearsTheLoginEndsTheSessionAndOpensTheLoginScreen() throws Exception {
		MainScreen main = loggedIn();
		String token = User.getInstance().getToken();
		click(main, R.id.actionbar_menu_button);
		ListView menu = (ListView) main.findViewById(R.id.left_menu);
		// Clicks position 9 of the drawer; the assertions below are what show it logged out.
		menu.performItemClick(null, 9, 9);
		waitFor(() -> main.isFinishing());
		assertEquals("", pref(C.LOGIN_PREFERENCE_KEY));
		assertEquals("", pref(C.PASSWORD_PREFERENCE_KEY));
		assertEquals(C.AUTOLOGIN_PREFERENCE_NO, pref(C.AUTOLOGIN_PREFERENCE_KEY));
		assertNull(User.getInstance().getUsername());
		// The old token must now be refused by the server, so the session ended there and not only
		// on the device.
		assertTrue(userData(token).contains("Access denied"));
		WelcomeScreen welcome = next(main, WelcomeScreen.class);
		// The intent that reopens WelcomeScreen carries show_logout set to true.
		assertTrue(welcome.getIntent().getBooleanExtra("show_logout", false));
		assertTrue(shown(welcome, R.id.welcome_login_b));
	}

	/** The server's user_data answer for the token. */
	private static String userData(String token) throws Exception {
		// Posts the token as a form field straight to the API, without using the app's own client.
		HttpURLConnection connection = (HttpURLConnection) new URL(C.API_URL + "user_data/").openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(("wst=" + token).getBytes("UTF-8"));
		try (InputStream in = connection.getInputStream()) {
			// InputStream.readAllBytes needs Java 9 or later on the test JVM.
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
