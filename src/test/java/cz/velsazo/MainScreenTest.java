/*
 * Tests MainScreen's navigation and Home features against the server: the drawer with its user
 * header and highlighted row, Home's storage figures, add menu and search, the Wall's counts, the
 * VIP pager, and Settings' cache, offline data, toggles and account dialogs. It also covers the
 * order in which the back key closes overlays, goes up folders and returns Home. Tests start
 * through AppTest.loggedIn or withFiles, which seeds files of known sizes and logs in by saved
 * autologin. Drawer slides only progress while the clock moves and the window is drawn, so frames
 * runs after each drawer action, and pick, row and menuKey build on it.
 */
package cz.velsazo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.velsazo.api.Api;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.screen.MainScreen;
import cz.velsazo.screen.WelcomeScreen;
import cz.velsazo.screen.fragments.DownloadedFragment;
import cz.velsazo.screen.fragments.HistoryFragment;
import cz.velsazo.screen.fragments.ListFilesFragment;
import cz.velsazo.screen.fragments.SearchFragment;
import cz.velsazo.screen.fragments.SearchResultFragment;
import cz.velsazo.screen.fragments.SettingsFragment;
import cz.velsazo.screen.fragments.VIPFragment;
import cz.velsazo.screen.fragments.WallFragment;
import cz.velsazo.screen.fragments.WantDownloadFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 7-12: drawer menu, Home, Wall, VIP, Settings and the back key. */
public class MainScreenTest extends AppTest {

	/** A new user with a private file of 1536 bytes and public files of 2048 and 1024, logged in by autologin. */
	private MainScreen withFiles() {
		newUser();
		// Sizes chosen so the private total is 1536 bytes (1.50kB) and the public total is 2048 +
		// 1024 = 3072 bytes (3.00kB).
		server.addFile(user, true, "/docs/p.bin", new byte[1536]);
		server.addFile(user, false, "/a.bin", new byte[2048]);
		server.addFile(user, false, "/b.bin", new byte[1024]);
		// With autologin stored, WelcomeScreen logs in by itself and finishes, with no form
		// filled.
		saveLogin(user, password, true);
		WelcomeScreen welcome = start(WelcomeScreen.class);
		waitFor(() -> welcome.isFinishing());
		MainScreen main = next(welcome, MainScreen.class);
		settle();
		return main;
	}

	/** A second of frames: the clock moves and the window is drawn, which drives the drawer's slide. */
	private static void frames(MainScreen main) {
		View decor = main.getWindow().getDecorView();
		// The bitmap matches the window's size so the whole view tree can be drawn into it.
		Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 20; i++) {
			// 20 steps of 50 ms move the clock one second, with a draw after each step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			decor.draw(canvas);
		}
	}

	private static Fragment screen(MainScreen main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static boolean drawerOpen(MainScreen main) {
		return ((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT);
	}

	/** Opens the drawer by its button and taps the row. */
	private static void pick(MainScreen main, int position) {
		if (!drawerOpen(main)) click(main, R.id.actionbar_menu_button);
		frames(main);
		((ListView) main.findViewById(R.id.left_menu)).performItemClick(null, position, position);
		frames(main);
		settle();
	}

	private static View row(MainScreen main, int position) {
		ListView menu = (ListView) main.findViewById(R.id.left_menu);
		// A fresh row built by the adapter reflects the current selection even when the drawer is
		// closed and its rows are not laid out.
		return menu.getAdapter().getView(position, null, menu);
	}

	private static void menuKey(MainScreen main) {
		// The menu key toggles the drawer, which the test checks by pressing it twice.
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		frames(main);
	}

	@Test
	public void drawerShowsTheUserAndOpensEachScreenWithItsTitle() {
		MainScreen main = loggedIn();
		click(main, R.id.actionbar_menu_button);
		frames(main);
		assertTrue(drawerOpen(main));
		// Row 0 is the header carrying the user's name and e-mail.
		View header = row(main, 0);
		assertEquals(user + "@example.com", ((TextView) header.findViewById(R.id.menu_first_item_email)).getText().toString());
		assertEquals(user, ((TextView) header.findViewById(R.id.menu_first_item_name)).getText().toString());
		// Titles and fragment classes run parallel to drawer rows 0 to 8; rows 3 and 4 both open
		// ListFilesFragment, for public and private files.
		int[] titles = { R.string.action_bar_title_wall, R.string.menu_item_home, R.string.menu_item_search, R.string.menu_item_public_files,
				R.string.menu_item_private_files, R.string.menu_item_downloaded, R.string.menu_item_want_download, R.string.menu_item_history,
				R.string.menu_item_settings };
		Class<?>[] screens = { WallFragment.class, SearchFragment.class, SearchResultFragment.class, ListFilesFragment.class,
				ListFilesFragment.class, DownloadedFragment.class, WantDownloadFragment.class, HistoryFragment.class, SettingsFragment.class };
		for (int i = 0; i < titles.length; i++) {
			pick(main, i);
			assertEquals(string(titles[i]), text(main, R.id.actionbar_title));
			assertEquals(screens[i], screen(main).getClass());
			assertFalse(drawerOpen(main));
			// Only rows 1 to 9 are checked, so for i = 0 (the header, which opens the Wall) no row
			// is white, and for i = 3 only row 3 is; the "i/j" message names the pair that failed.
			for (int j = 1; j < 10; j++) {
				int color = ((TextView) row(main, j).findViewById(R.id.menu_item_name)).getCurrentTextColor();
				assertEquals(i + "/" + j, j == i, color == Color.WHITE);
			}
		}
		menuKey(main);
		assertTrue(drawerOpen(main));
		menuKey(main);
		assertFalse(drawerOpen(main));
	}

	@Test
	public void homeShowsThePrivateSpaceTheAddMenuAndThePrivateFiles() {
		MainScreen main = withFiles();
		// 1536 bytes show as value 1.5 with unit kB, while the summary line uses two decimals and
		// the 1.00GB total.
		assertEquals("1.5", text(main, R.id.search_progress_value));
		assertEquals("kB", text(main, R.id.search_progress_unit));
		assertEquals(string(R.string.wall_private_space_t, "1.50kB", "1.00GB"), text(main, R.id.search_progress_value_all));
		ProgressBar bar = (ProgressBar) main.findViewById(R.id.search_progress);
		// The bar fills gradually, so the test waits for it to reach 100.
		waitFor(() -> bar.getProgress() == 100);

		click(main, R.id.search_add_files_b);
		assertEquals(string(R.string.title_add_files), text(main, R.id.actionbar_title));
		ListView add = (ListView) main.findViewById(R.id.menu_listview);
		ArrayList<String> labels = new ArrayList<String>();
		// Collects the texts of every row, built fresh from the adapter, in menu order.
		for (int i = 0; i < add.getAdapter().getCount(); i++) labels.addAll(texts(add.getAdapter().getView(i, null, add)));
		assertEquals(Arrays.asList(string(R.string.files_list_menu_add_video), string(R.string.files_list_menu_add_photo),
				string(R.string.files_list_menu_add_file), string(R.string.files_list_menu_add_folder)), labels);
		// Tapping the dimmed overlay removes the add menu and restores the Home title.
		click(main, R.id.content_disable);
		assertNull(main.findViewById(R.id.menu_listview));
		assertEquals(string(R.string.main_screen_actionbar_title), text(main, R.id.actionbar_title));

		click(main, R.id.search_show_private_files_b);
		settle();
		assertTrue(screen(main) instanceof ListFilesFragment);
		assertEquals(string(R.string.menu_item_private_files), text(main, R.id.actionbar_title));
		// getActualScreen reports 3 after the private files open from Home.
		assertEquals(3, main.getActualScreen());
	}

	@Test
	public void homeSearchesByButtonOrEnterButNotForNothing() {
		MainScreen main = loggedIn();
		click(main, R.id.search_search_b);
		assertEquals(string(R.string.empty_search_error), box(main));
		click(main, R.id.info_box_ok_b);
		type(main, R.id.search_serach_et, "cat");
		// Enter in the search field searches too, as the button does.
		main.findViewById(R.id.search_serach_et).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle();
		assertTrue(screen(main) instanceof SearchResultFragment);
		assertEquals("cat", text(main, R.id.search_result_serach_et));
		// Drawer row 1 returns to Home for a search by button.
		pick(main, 1);
		type(main, R.id.search_serach_et, "dog");
		click(main, R.id.search_search_b);
		settle();
		assertEquals("dog", text(main, R.id.search_result_serach_et));
	}

	@Test
	public void wallShowsTheServersCountsAndSizes() {
		MainScreen main = withFiles();
		pick(main, 0);
		assertEquals(string(R.string.wall_points_t, 0), text(main, R.id.wall_points));
		// Two public files totalling 3072 bytes read as 2 and 3.00kB; the private side reads 1
		// file of 1.50kB.
		assertEquals("2", text(main, R.id.wall_public_files_count_t));
		assertEquals("3.00kB", text(main, R.id.wall_public_files_uploads_t));
		assertEquals("2", text(main, R.id.wall_public_files_downloads_t));
		assertEquals("1", text(main, R.id.wall_private_files_count));
		assertEquals("1.50kB", text(main, R.id.wall_private_files_upload));
		assertEquals("1.5", text(main, R.id.wall_progress_files_value));
		assertEquals("0", text(main, R.id.wall_progress_vip_value));
		ProgressBar files = (ProgressBar) main.findViewById(R.id.wall_progress_files);
		ProgressBar vip = (ProgressBar) main.findViewById(R.id.wall_progress_vip);
		waitFor(() -> files.getProgress() == 100 && vip.getProgress() == 100);
	}

	@Test
	public void vipFromHomeHasThreePagesThatTheStripsTurn() {
		MainScreen main = loggedIn();
		click(main, R.id.search_activate_vip_b);
		settle();
		frames(main);
		assertTrue(screen(main) instanceof VIPFragment);
		assertEquals(string(R.string.menu_item_vip_activate), text(main, R.id.actionbar_title));
		ViewPager pager = (ViewPager) main.findViewById(R.id.vip_slide);
		assertEquals(3, pager.getAdapter().getCount());
		int[] buttons = { R.id.vip_left_strip_b12_silver, R.id.vip_left_strip_b12_gold, R.id.vip_left_strip_b11_platinum, R.id.vip_left_strip_b11_gold };
		int[] pages = { 1, 2, 1, 0 };
		for (int i = 0; i < buttons.length; i++) {
			click(main, buttons[i]);
			frames(main);
			assertEquals(pages[i], pager.getCurrentItem());
		}
	}

	@Test
	public void settingsShowsTheAccountClearsCacheAndOfflineDataAndSavesToggles() throws Exception {
		MainScreen main = loggedIn();
		// A 16 × 16 ARGB_8888 bitmap takes 16 · 16 · 4 = 1024 bytes, which the cache size shows as
		// "1.0 kB".
		Cache.getInstance().addBitmat(Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888), "k");
		// 2048 bytes written to the app's storage folder give the offline size "2.0 kB".
		try (FileOutputStream out = new FileOutputStream(new File(ApiHelper.getStorage(main), "x.bin"))) {
			out.write(new byte[2048]);
		}
		pick(main, 8);
		assertEquals(user, text(main, R.id.settings_name_name_t));
		assertEquals(user + "@example.com", text(main, R.id.settings_email_text));
		assertEquals(password, text(main, R.id.settings_password_text));
		assertEquals("1.0 kB", text(main, R.id.settings_clear_cache_size_text));
		assertEquals("2.0 kB", text(main, R.id.settings_delete_offline_size_text));

		click(main, R.id.settings_clear_cache_b);
		assertEquals(string(R.string.info_message_clear_cache), text(main, R.id.info_message_text));
		click(main, R.id.info_message_yes_b);
		assertFalse(shown(main, R.id.info_message));
		// After yes, the message closes and the cache size drops to "0 B".
		assertEquals("0 B", text(main, R.id.settings_clear_cache_size_text));
		click(main, R.id.settings_delete_offline_b);
		assertEquals(string(R.string.info_message_clear_offline), text(main, R.id.info_message_text));
		click(main, R.id.info_message_yes_b);
		assertEquals("0 B", text(main, R.id.settings_delete_offline_size_text));
		assertEquals(0, ApiHelper.getOfflineSize(main));

		// Each toggle writes its preference at once, which the following asserts read back.
		main.findViewById(R.id.settings_allow_save_toggle).performClick();
		assertFalse(ApiHelper.allowOfflineFiles(main));
		main.findViewById(R.id.settings_keep_login_toggle).performClick();
		assertEquals(C.AUTOLOGIN_PREFERENCE_NO, ApiHelper.getFromPrefs(main, C.AUTOLOGIN_PREFERENCE_KEY, ""));
	}

	/** Fills the latest dialog's text boxes in order and presses OK. */
	private static void answer(String... values) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ArrayList<EditText> edits = new ArrayList<EditText>();
		collect(shadowOf(dialog).getView(), edits);
		// Values fill the fields in layout order: for the password dialog, the old password, the
		// new one and its repeat.
		for (int i = 0; i < values.length; i++) edits.get(i).setText(values[i]);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void collect(View view, ArrayList<EditText> edits) {
		if (view instanceof EditText) edits.add((EditText) view);
		// Depth-first in child order, so the fields come in the order the dialog lays them out.
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), edits);
	}

	@Test
	public void settingsDialogsChangeThePasswordAndTheEmailOnTheServer() throws Exception {
		MainScreen main = loggedIn();
		pick(main, 8);
		click(main, R.id.settings_edit_password_b);
		answer(password, "newpass1", "newpass1");
		waitFor(() -> string(R.string.help_password_changed).equals(box(main)));
		assertEquals("newpass1", text(main, R.id.settings_password_text));
		click(main, R.id.settings_edit_email_b);
		answer("new" + user + "@example.com");
		waitFor(() -> string(R.string.help_email_changed).equals(box(main)));
		assertEquals("new" + user + "@example.com", User.getInstance().getEmail());
		assertEquals("new" + user + "@example.com", text(main, R.id.settings_email_text));
		// Clearing the user and logging in through Api with the new e-mail and password shows that
		// the server stored both, while the username stays the same.
		User.clear();
		new Api(main).loginUser("new" + user + "@example.com", "newpass1");
		assertEquals(user, User.getInstance().getUsername());
	}

	@Test
	public void backClosesOverlaysGoesUpAFolderAndReturnsHome() {
		MainScreen main = withFiles();
		click(main, R.id.search_add_files_b);
		// Back first closes the add menu, leaving Home with nothing to hide.
		main.onBackPressed();
		assertFalse(((SearchFragment) screen(main)).isSomethingToHide());
		click(main, R.id.search_search_b);
		// The empty-search error box is closed by back as well.
		main.onBackPressed();
		assertNull(box(main));

		click(main, R.id.search_show_private_files_b);
		ListView list = (ListView) main.findViewById(R.id.files_list_result);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// Position 0 is the docs folder, since folders come first.
		list.performItemClick(null, 0, 0);
		ListFilesFragment files = (ListFilesFragment) screen(main);
		// The app writes paths inside the root with a doubled slash, here "//docs".
		waitFor(() -> files.getActualPath().equals("//docs") && list.getAdapter().getCount() > 0);
		main.onBackPressed();
		waitFor(() -> files.getActualPath().equals("/"));
		// Back from the list's root returns Home, and getActualScreen then reports 9.
		main.onBackPressed();
		settle();
		assertTrue(screen(main) instanceof SearchFragment);
		assertEquals(9, main.getActualScreen());

		pick(main, 8);
		click(main, R.id.settings_clear_cache_b);
		// Back closes the clear-cache confirmation but stays in Settings.
		main.onBackPressed();
		assertFalse(shown(main, R.id.info_message));
		assertTrue(screen(main) instanceof SettingsFragment);
		// Back from Settings goes Home rather than finishing.
		main.onBackPressed();
		settle();
		assertTrue(screen(main) instanceof SearchFragment);
		assertFalse(main.isFinishing());
		// Only back on Home with nothing open finishes the activity.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
