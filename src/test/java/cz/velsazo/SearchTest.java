/*
 * Drives the main screen under Robolectric through public search, file details, the
 * want-to-download queue, history and sharing. Each test adds files with a unique word to accounts
 * other than the test user, logs in, then searches for that word. This keeps the results limited
 * to the test's own files. Helpers press the screen the way a user would: typing, opening drawer
 * and slide-menu rows by position, tapping and swiping list rows. Each press is followed by
 * running the main looper or waiting until a list reaches an expected count. Checks read adapter
 * items, shown texts, plural info lines, started intents, the clipboard and registered receivers.
 */
package cz.velsazo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import cz.velsazo.api.Api;
import cz.velsazo.screen.MainScreen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Jobs 13-17: public search, file detail, want-to-download queue, history and share. */
public class SearchTest extends AppTest {

	/** Drawer rows (MainScreen.onCreate) and slide menu rows (SearchResultFragment.onCreateView). */
	private static final int PUBLIC_FILES = 3, DOWNLOADED = 5, WANT = 6, HISTORY = 7;
	/**
	 * Rows of the slide menus by position: LARGEST, RECENT and SMALLEST in the sort menu, ALL and
	 * AUDIO in the filter menu, so the two sets share numbers.
	 */
	private static final int LARGEST = 2, RECENT = 4, SMALLEST = 5, ALL = 1, AUDIO = 4;
	/**
	 * Rows of the share menu, in the order share() picks them.
	 */
	private static final int COPY = 0, FACEBOOK = 1, TWITTER = 2, EMAIL = 3;

	/** A word that only this test's files hold, so the searches of other tests never meet them. */
	private final String word = "w" + System.nanoTime();

	@Test
	public void searchListsPublicMatchesWithTotalAndNextPage() {
		// Two owners share the files, so the search must gather public files across accounts.
		String a = owner("a"), b = owner("b");
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 25; i++) {
			expected.add(word + "-" + (100 + i) + ".txt");
			// Names run from 100 to 124, so they all have three digits; sizes run 1 to 25 bytes.
			server.addFile(i % 2 == 0 ? a : b, false, "/f/" + expected.get(i), new byte[i + 1]);
		}
		// The file added with the flag set, though it holds the word, and other.txt, which lacks
		// it, are not counted: the total stays 25.
		server.addFile(a, true, "/" + word + "-private.txt", new byte[3]);
		server.addFile(a, false, "/other.txt", new byte[3]);
		MainScreen main = loggedIn();
		ListView list = search(main, word, 20);
		assertEquals(main.getResources().getQuantityString(R.plurals.search_result_info_t, 25, 25), text(main, R.id.search_result_info_t));
		// The first page holds 20 of the 25; showing the last row pulls in the other 5.
		assertEquals(expected.subList(0, 20), names(list));
		lastRowTwice(list);
		waitFor(() -> list.getAdapter().getCount() == 25);
		settle();
		assertEquals(expected, names(list));
	}

	@Test
	public void sortAndFilterMenusAskTheServerAgain() {
		String a = owner("a");
		for (String name : new String[] { "a.mp4:400", "b.txt:100", "c.zip:300", "d.mp3:200" })
			server.addFile(a, false, "/" + word + name.split(":")[0], new byte[Integer.parseInt(name.split(":")[1])]);
		MainScreen main = loggedIn();
		ListView list = search(main, word, 4);
		pick(main, R.id.search_result_sort_b, LARGEST, 4);
		// Largest first: 400, 300, 200, 100.
		assertEquals(named("a.mp4", "c.zip", "d.mp3", "b.txt"), names(list));
		pick(main, R.id.search_result_sort_b, RECENT, 4);
		// Newest first is the reverse of the order added.
		assertEquals(named("d.mp3", "c.zip", "b.txt", "a.mp4"), names(list));
		pick(main, R.id.search_result_sort_b, SMALLEST, 4);
		// Smallest first: 100, 200, 300, 400.
		assertEquals(named("b.txt", "d.mp3", "c.zip", "a.mp4"), names(list));
		pick(main, R.id.search_result_filter_b, AUDIO, 1);
		// The audio filter keeps only d.mp3, and the info line counts 1.
		assertEquals(named("d.mp3"), names(list));
		assertEquals(main.getResources().getQuantityString(R.plurals.search_result_info_t, 1, 1), text(main, R.id.search_result_info_t));
		pick(main, R.id.search_result_filter_b, ALL, 4);
		// Going back to all keeps the last sort, smallest first.
		assertEquals(named("b.txt", "d.mp3", "c.zip", "a.mp4"), names(list));
	}

	@Test
	public void ownSearchBoxRefusesEmptyAndSearchesANewWordOnEnter() {
		String a = owner("a");
		server.addFile(a, false, "/" + word + "-one.txt", new byte[1]);
		server.addFile(a, false, "/" + word + "x-two.txt", new byte[1]);
		server.addFile(a, false, "/" + word + "x-three.txt", new byte[1]);
		MainScreen main = loggedIn();
		ListView list = search(main, word, 3);
		type(main, R.id.search_result_serach_et, "");
		click(main, R.id.search_result_search_b);
		// An empty query shows the error and leaves the three results in place.
		assertEquals(string(R.string.empty_search_error), box(main));
		assertEquals(3, list.getAdapter().getCount());
		type(main, R.id.search_result_serach_et, word + "x");
		EditText box = (EditText) main.findViewById(R.id.search_result_serach_et);
		// Enter is sent as a down and an up; the new word with its x matches only the two files
		// that hold it.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		settle();
		assertEquals(named("x-two.txt", "x-three.txt"), names(list));
		assertEquals(main.getResources().getQuantityString(R.plurals.search_result_info_t, 2, 2), text(main, R.id.search_result_info_t));
	}

	@Test
	public void imageDetailShowsItsThumbnailAndAVoteReachesTheServer() throws Exception {
		// A 7 by 5 PNG made on the JVM, so the detail can show a real resolution and thumbnail.
		server.addFile(owner("a"), false, "/" + word + ".png", png(7, 5));
		MainScreen main = loggedIn();
		ListView list = search(main, word, 1);
		tap(list, 0);
		assertTrue(shown(main, R.id.file_detail_bar_image));
		assertEquals(word + ".png", text(main, R.id.file_detail_name_t));
		// Under 1024 bytes the size shows in plain bytes.
		assertEquals(png(7, 5).length + " B", text(main, R.id.file_detail_size_t));
		assertEquals(string(R.string.file_detail_resolution, "7", "5"), text(main, R.id.file_detail_info_t));
		assertEquals(string(R.string.result_file_detail_download), text(main, R.id.result_file_detail_download_b_image));
		// The thumbnail loads in the background, hence the wait before its width is checked.
		waitFor(() -> bitmap(main.findViewById(R.id.file_detail_image)) != null);
		assertEquals(7, bitmap(main.findViewById(R.id.file_detail_image)).getWidth());

		click(main, R.id.result_file_detail_rating_image);
		// The rating button opens the vote panel, and a vote closes it again.
		assertTrue(shown(main, R.id.content_disable_file_detail_vote));
		click(main, R.id.file_detail_vote_up_b);
		waitFor(() -> text(main, R.id.result_file_detail_rating_image).equals(string(R.string.file_detail_votes, 1, 0)));
		assertFalse(shown(main, R.id.content_disable_file_detail_vote));
		click(main, R.id.result_file_detail_rating_image);
		click(main, R.id.file_detail_vote_down_b);
		// The down vote replaces the earlier up vote, so the counts read 0 up, 1 down rather than
		// 1 and 1.
		waitFor(() -> text(main, R.id.result_file_detail_rating_image).equals(string(R.string.file_detail_votes, 0, 1)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // real bitmaps, which refuse to be sliced once recycled
	public void videoAndGenericDetailsAndTheDownloadButtonTurningToOpen() {
		String a = owner("a");
		server.addFile(a, false, "/" + word + ".mp4", new byte[10]);
		server.addFile(a, false, "/" + word + ".txt", new byte[1536]);
		MainScreen main = loggedIn();
		ListView list = search(main, word, 2);
		tap(list, 0);
		assertTrue(shown(main, R.id.file_detail_bar_video));
		ViewGroup stripes = (ViewGroup) main.findViewById(R.id.file_detail_stripes);
		// The video detail fills four stripe images in the background.
		waitFor(() -> stripes.getChildCount() == 4 && bitmap(stripes.getChildAt(3)) != null);
		assertEquals(96, bitmap(stripes.getChildAt(0)).getWidth());
		// The delete button closes the detail.
		click(main, R.id.search_result_detail_delete_b);
		assertNull(main.findViewById(R.id.file_detail));
		tap(list, 0); // shown again, from the cached stripe
		ViewGroup again = (ViewGroup) main.findViewById(R.id.file_detail_stripes);
		waitFor(() -> again.getChildCount() == 4 && bitmap(again.getChildAt(3)) != null);
		click(main, R.id.search_result_detail_delete_b);

		tap(list, 1);
		assertTrue(shown(main, R.id.file_detail_bar));
		assertFalse(shown(main, R.id.file_detail_info_t));
		// 1536 bytes / 1024 = 1.5, so 1.50 kB; a generic file has no info line.
		assertEquals("1.50 kB", text(main, R.id.file_detail_size_t));
		assertEquals(string(R.string.file_detail_votes, 0, 0), text(main, R.id.result_file_detail_rating));
		click(main, R.id.result_file_detail_download_b);
		// Downloading closes the detail; once the file reports offline, opening it again offers to
		// open rather than download.
		assertNull(main.findViewById(R.id.file_detail));
		waitFor(() -> ((SearchFile) list.getAdapter().getItem(1)).getFileStatus() == C.FILE_OFFLINE);
		tap(list, 1);
		assertEquals(string(R.string.list_file_detail_open), text(main, R.id.result_file_detail_download_b));
	}

	@Test
	public void rowAndDetailButtonsQueueAndTheWantListDequeues() {
		String a = owner("a");
		server.addFile(a, false, "/" + word + "-1.txt", new byte[1]);
		server.addFile(a, false, "/" + word + "-2.txt", new byte[1]);
		MainScreen main = loggedIn();
		ListView list = search(main, word, 2);
		swipe(list, 0);
		// The row's later button queues the first file.
		list.getChildAt(0).findViewById(R.id.search_result_row_later_b).performClick();
		settle();
		tap(list, 1);
		click(main, R.id.search_result_detail_later_b);
		settle();
		// The detail's later button queues the second file; the next press on the same button
		// takes it out again.
		assertTrue(((SearchFile) list.getAdapter().getItem(1)).isQueued());
		// a second tap on the queued file takes it out again
		click(main, R.id.search_result_detail_later_b);
		settle();

		ListView want = open(main, WANT, R.id.want_result);
		waitFor(() -> want.getAdapter().getCount() == 1);
		// Only the first file stays queued, and the info line counts 1.
		assertEquals(named("-1.txt"), names(want));
		assertEquals(main.getResources().getQuantityString(R.plurals.history_info_t, 1, 1), text(main, R.id.want_info_t));
		swipe(want, 0);
		want.getChildAt(0).findViewById(R.id.want_row_delete_b).performClick();
		assertEquals(string(R.string.info_message_delete_want), text(main, R.id.info_message_text));
		click(main, R.id.info_message_yes_b);
		settle();
		// After the confirmed delete the list and its count are both 0.
		assertEquals(0, want.getAdapter().getCount());
		assertEquals(main.getResources().getQuantityString(R.plurals.history_info_t, 0, 0), text(main, R.id.want_info_t));
	}

	@Test
	public void chooseModeQueuesPagesAndDeletesTheChosen() {
		String a = owner("a");
		List<String> expected = new ArrayList<String>();
		// 21 files, one more than the 20 on the first page.
		for (int i = 0; i < 21; i++) {
			expected.add(word + "-" + (100 + i) + ".txt");
			server.addFile(a, false, "/" + expected.get(i), new byte[1]);
		}
		MainScreen main = loggedIn();
		ListView list = search(main, word, 20);
		// Bringing row 19 into view loads the second page, so all 21 can be chosen.
		list.setSelection(19);
		waitFor(() -> list.getAdapter().getCount() == 21);
		click(main, R.id.search_result_choose_b);
		for (int i = 0; i < 21; i++) tap(list, i);
		click(main, R.id.search_result_choose_top_menu_later_yes_b);
		settle();

		ListView want = open(main, WANT, R.id.want_result);
		waitFor(() -> want.getAdapter().getCount() == 20);
		// The want list shows a first page of 20, while its info line already counts all 21.
		assertEquals(main.getResources().getQuantityString(R.plurals.history_info_t, 21, 21), text(main, R.id.want_info_t));
		lastRowTwice(want);
		waitFor(() -> want.getAdapter().getCount() == 21);
		settle();
		assertEquals(21, want.getAdapter().getCount());
		// Queued order is not checked, only that each file is there once.
		assertEquals(new HashSet<String>(expected), new HashSet<String>(names(want)));
		click(main, R.id.want_choose_b);
		tap(want, 0);
		tap(want, 1);
		// The first two names, read after choosing and before the delete, are the ones expected to
		// go.
		List<String> chosen = names(want).subList(0, 2);
		click(main, R.id.want_choose_top_menu_delete_b);
		click(main, R.id.info_message_yes_b);
		waitFor(() -> want.getAdapter().getCount() == 19);
		expected.removeAll(chosen);
		assertEquals(new HashSet<String>(expected), new HashSet<String>(names(want)));
	}

	@Test
	public void historyListsTheDownloadsNewestFirstAndDeletesOneAndTheChosen() {
		String a = owner("a");
		for (int i = 1; i <= 3; i++) server.addFile(a, false, "/" + word + "-" + i + ".txt", new byte[i]);
		MainScreen main = loggedIn();
		ListView list = search(main, word, 3);
		// Files at positions 2 and 0 are downloaded in turn, each waited on until offline.
		for (int i : new int[] { 2, 0 }) {
			tap(list, i);
			click(main, R.id.result_file_detail_download_b);
			waitFor(() -> ((SearchFile) list.getAdapter().getItem(i)).getFileStatus() == C.FILE_OFFLINE);
		}
		// Only opening a detail adds no history entry.
		tap(list, 1); // shown only: no history entry
		ListView history = open(main, HISTORY, R.id.history_result);
		waitFor(() -> history.getAdapter().getCount() == 2);
		// The rows' info loads separately, so the check waits until every row has it.
		waitFor(() -> loaded(history));
		// Newest first: -1.txt, downloaded last, leads -3.txt.
		assertEquals(named("-1.txt", "-3.txt"), names(history));
		assertEquals(main.getResources().getQuantityString(R.plurals.history_info_t, 2, 2), text(main, R.id.history_info_t));

		swipe(history, 0);
		history.getChildAt(0).findViewById(R.id.history_row_delete_b).performClick();
		assertEquals(string(R.string.info_message_delete_history), text(main, R.id.info_message_text));
		click(main, R.id.info_message_yes_b);
		waitFor(() -> history.getAdapter().getCount() == 1);
		// Deleting the first row leaves -3.txt and a count of 1.
		assertEquals(named("-3.txt"), names(history));
		assertEquals(main.getResources().getQuantityString(R.plurals.history_info_t, 1, 1), text(main, R.id.history_info_t));

		click(main, R.id.history_choose_b);
		tap(history, 0);
		click(main, R.id.history_choose_top_menu_delete_b);
		click(main, R.id.info_message_yes_b);
		// Choose mode deletes the last entry after confirmation.
		waitFor(() -> history.getAdapter().getCount() == 0);
	}

	@Test
	public void historyPagesAddEachDownloadOnce() throws Exception {
		MainScreen main = loggedIn();
		Api api = new Api(main);
		for (int i = 0; i < 21; i++) {
			SearchFile file = new SearchFile();
			file.setIdent(server.addFile(user, true, "/" + word + "-" + i + ".txt", new byte[1]));
			// The downloads are made only by reading each file URL, away from the screens, yet
			// they still show in history, so the entries here come from the server's side of the
			// downloads.
			try (InputStream in = new URL(api.getFileUrl(file)).openStream()) {
				in.readAllBytes();
			}
		}
		ListView history = open(main, HISTORY, R.id.history_result);
		waitFor(() -> history.getAdapter().getCount() == 20);
		lastRowTwice(history);
		waitFor(() -> history.getAdapter().getCount() == 21);
		settle();
		// 21 distinct names among 21 rows: the second page adds each download once, with no repeat
		// from the first.
		assertEquals(21, new HashSet<String>(names(history)).size());
		assertEquals(21, history.getAdapter().getCount());
	}

	@Test
	public void afterAVoteEachListsCloseButtonStillLeavesChooseMode() {
		server.addFile(owner("a"), false, "/" + word + ".txt", new byte[1]);
		MainScreen main = loggedIn();
		// A public file of the test user, added after login, so the public files list has a row to
		// open.
		server.addFile(user, false, "/own.txt", new byte[1]);
		ListView list = search(main, word, 1);
		tap(list, 0);
		// Queuing and downloading give the want, history and downloaded lists a row each.
		click(main, R.id.search_result_detail_later_b);
		click(main, R.id.result_file_detail_download_b);
		waitFor(() -> ((SearchFile) list.getAdapter().getItem(0)).getFileStatus() == C.FILE_OFFLINE);

		// Each list must return to its own title and leave choose mode after a vote screen was
		// opened and closed.
		closeChooseAfterVote(main, open(main, HISTORY, R.id.history_result), R.id.history_choose_b, R.string.menu_item_history);
		closeChooseAfterVote(main, open(main, WANT, R.id.want_result), R.id.want_choose_b, R.string.menu_item_want_download);
		closeChooseAfterVote(main, open(main, DOWNLOADED, R.id.downloaded_result), R.id.downloaded_choose_b, R.string.menu_item_downloaded);
		closeChooseAfterVote(main, open(main, PUBLIC_FILES, R.id.files_list_result), R.id.files_list_choose_b, R.string.menu_item_public_files);
	}

	@Test
	public void listsStoppedAndStartedKeepOneNetworkReceiverEach() {
		server.addFile(owner("a"), false, "/" + word + ".txt", new byte[1]);
		MainScreen main = loggedIn();
		search(main, word, 1);
		// Each list screen is stopped and started in turn, and the number of connectivity
		// receivers must stay the same.
		stopAndStartKeepsTheReceivers(main);
		open(main, WANT, R.id.want_result);
		stopAndStartKeepsTheReceivers(main);
		open(main, HISTORY, R.id.history_result);
		stopAndStartKeepsTheReceivers(main);
	}

	@Test
	public void shareMenuCopiesTheLinkAndStartsFacebookTwitterAndEmail() {
		String ident = server.addFile(owner("a"), false, "/" + word + ".txt", new byte[1]);
		// The shared link is C.WEB_URL1, /file/ and the ident.
		String link = C.WEB_URL1 + "/file/" + ident;
		MainScreen main = loggedIn();
		ListView list = search(main, word, 1);
		tap(list, 0);
		share(main, COPY);
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts the link on the clipboard.
		assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		share(main, FACEBOOK);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// Facebook and Twitter get VIEW intents with the share text and link in the URL; email
		// gets SENDTO with a mailto subject and body.
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + string(R.string.share_text) + " " + link, intent.getDataString());
		share(main, TWITTER);
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals("http://twitter.com/?status=" + string(R.string.share_text) + " " + link, intent.getDataString());
		share(main, EMAIL);
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto:?subject=" + string(R.string.share_send_mail_subject) + "&body=" + string(R.string.share_text) + " " + link, intent.getDataString());
	}

	@Test
	public void sharingTheRootFolderIsRefused() {
		MainScreen main = loggedIn();
		open(main, PUBLIC_FILES, R.id.files_list_share_b);
		click(main, R.id.files_list_share_b);
		// Sharing from the root of the public files shows the error and starts nothing.
		assertEquals(string(R.string.error_can_not_share_root), box(main));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	// ---- helpers ----

	/** A second account, named after the test's user, that holds public files. */
	private String owner(String suffix) {
		// The account name is the test user's name plus the suffix, with the same password.
		server.addUser(user + suffix, user + suffix + "@example.com", password);
		return user + suffix;
	}

	/** The names, each made of the test's word and the given end. */
	private List<String> named(String... ends) {
		List<String> names = new ArrayList<String>();
		for (String end : ends) names.add(word + end);
		return names;
	}

	/** Types the query into Home's search box, taps search and waits until the results show the given count. */
	private static ListView search(MainScreen main, String what, int count) {
		// search() passes count to waitFor, so a search that returns fewer rows than count never
		// finishes its wait.
		type(main, R.id.search_serach_et, what);
		click(main, R.id.search_search_b);
		ListView list = (ListView) main.findViewById(R.id.search_result_result);
		waitFor(() -> list.getAdapter().getCount() == count);
		settle();
		return list;
	}

	/** Opens a drawer row and returns the given view of the screen that opens. */
	@SuppressWarnings("unchecked")
	private static <T extends View> T open(MainScreen main, int row, int view) {
		click(main, R.id.actionbar_menu_button);
		ListView menu = (ListView) main.findViewById(R.id.left_menu);
		// The row number is used as the child index, which holds while the drawer shows from its
		// first row.
		menu.performItemClick(menu.getChildAt(row), row, row);
		waitFor(() -> main.findViewById(view) != null);
		settle();
		return (T) main.findViewById(view);
	}

	/** Opens a slide menu with its button, picks a row and waits for the given count of results. */
	private static void pick(MainScreen main, int button, int row, int count) {
		click(main, button);
		ListView menu = (ListView) main.findViewById(R.id.menu_listview);
		menu.performItemClick(menu.getChildAt(row), row, row);
		ListView list = (ListView) main.findViewById(R.id.search_result_result);
		// The wait also needs the slide menu gone, so a count that was already right is not
		// accepted too early.
		waitFor(() -> list.getAdapter().getCount() == count && main.findViewById(R.id.menu_listview) == null);
		settle();
	}

	/** Opens the first row's vote screen and closes it, leaves the detail, then enters and leaves choose mode. */
	private static void closeChooseAfterVote(MainScreen main, ListView list, int chooseButton, int title) {
		// The list must have data and drawn rows before its first row can be tapped.
		waitFor(() -> list.getAdapter().getCount() > 0 && list.getChildCount() > 0);
		tap(list, 0);
		click(main, R.id.result_file_detail_rating);
		assertEquals(string(R.string.menu_item_vote), text(main, R.id.actionbar_title));
		// The close button here leaves the vote screen, and back then leaves the detail.
		click(main, R.id.files_list_choose_close);
		main.onBackPressed();
		assertEquals(string(title), text(main, R.id.actionbar_title));
		click(main, chooseButton);
		assertEquals(string(R.string.title_choose_files), text(main, R.id.actionbar_title));
		click(main, R.id.files_list_choose_close);
		assertEquals(string(title), text(main, R.id.actionbar_title));
		// Closing choose mode restores the list's title and hides the choose bar.
		assertFalse(shown(main, R.id.files_bottom_bar_choose));
	}

	/** Stops and starts the activity, as leaving the app and coming back does. */
	private static void stopAndStartKeepsTheReceivers(MainScreen main) {
		Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The count of receivers for the connectivity broadcast before the cycle; a receiver
		// registered again without being undone would raise it.
		int receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(network).size();
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnStop(main);
		instrumentation.callActivityOnRestart(main);
		instrumentation.callActivityOnStart(main);
		instrumentation.callActivityOnResume(main);
		settle();
		assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(network).size());
	}

	/** The detail's share button, then a row of the share menu. */
	private static void share(MainScreen main, int row) {
		click(main, R.id.search_result_detail_share_b);
		ListView menu = (ListView) main.findViewById(R.id.menu_listview);
		menu.performItemClick(menu.getChildAt(row), row, row);
		// Runs queued main-thread work so the chosen share action has happened before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(ListView list, int position) {
		// The adapter position is turned into a child index by subtracting the first visible
		// position, so only rows on screen can be tapped.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger drawn leftwards over most of the row, which opens its buttons. */
	private static void swipe(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// The gesture runs at the row's middle height, from 90 % to 10 % of the list width, with
		// events 10 ms apart.
		float y = row.getTop() + row.getHeight() / 2f, width = list.getWidth();
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, width * 0.9f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, width * 0.5f, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, width * 0.1f, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The swipe must leave the row's back view with its buttons shown.
		assertTrue(row.findViewById(R.id.swipelist_backview).isShown());
	}

	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((SearchFile) list.getAdapter().getItem(i)).getName());
		return names;
	}

	private static boolean loaded(ListView list) {
		// True once every row's SearchFile reports its info as loaded; an empty list counts as
		// loaded.
		for (int i = 0; i < list.getAdapter().getCount(); i++) if (!((SearchFile) list.getAdapter().getItem(i)).isLoadedInfo()) return false;
		return true;
	}

	private static Bitmap bitmap(View image) {
		Drawable drawable = ((ImageView) image).getDrawable();
		// Null while the image has no bitmap drawable yet, so waits can poll it.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/** A PNG picture of the given size. */
	private static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The image keeps its pixels at their default; only the size and the PNG format matter.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}
}
