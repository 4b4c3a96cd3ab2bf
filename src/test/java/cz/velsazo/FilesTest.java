/*
 * Exercises the file screens of MainScreen against the server: listing, entering, sorting and
 * searching, folder creation with numbered names, renaming and deleting from swiped rows, moving
 * chosen files, uploads, paging and the listing shown without network. Each test logs in, seeds
 * files directly with server.addFile and acts through the drawer, slide menus and list rows. It
 * then checks both the rows shown and server.listFolder. The static helpers find rows by file
 * name, scroll them into view and tap or swipe them, waiting on list contents rather than fixed
 * delays. They are package-visible so other tests can reuse them.
 */
package cz.velsazo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import cz.velsazo.load.LoadImageParams;
import cz.velsazo.screen.MainScreen;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 18-22: public and private files, create folder, rename and delete, move, upload. */
public class FilesTest extends AppTest {

	@Test
	public void privateFilesListEnterLeaveSearchAndSort() {
		MainScreen main = loggedIn();
		// Files are added after login, so they appear only when the drawer opens the list.
		server.addFile(user, true, "/Docs/inner.txt", "in".getBytes());
		server.addFile(user, true, "/b.txt", "bbbbbb".getBytes());
		server.addFile(user, true, "/a.txt", "a".getBytes());
		drawer(main, 4);
		// The expected order pins the default sort: the folder first, then a.txt before b.txt,
		// whatever order addFile used.
		shows(main, "Docs", "a.txt", "b.txt");
		// The quantity 2 picks the plural form, and 1 and 2 fill it, matching one folder and two
		// files.
		assertEquals(main.getResources().getQuantityString(R.plurals.files_private_info_t, 2, 1, 2), text(main, R.id.files_list_info_t));
		assertEquals(string(R.string.menu_item_private_files), text(main, R.id.actionbar_title));

		tap(list(main), "Docs");
		shows(main, "inner.txt");
		assertEquals("Docs", text(main, R.id.actionbar_title));
		click(main, R.id.actionbar_back_button);
		shows(main, "Docs", "a.txt", "b.txt");

		click(main, R.id.files_list_sort_b);
		// Row 5 sorts by size descending, so b.txt (6 bytes) now precedes a.txt (1 byte), while
		// the folder still leads.
		menuItem(main, 5); // size, largest first
		shows(main, "Docs", "b.txt", "a.txt");

		// Searching for "b." leaves only b.txt of the open folder.
		type(main, R.id.files_list_serach_et, "b.");
		click(main, R.id.files_list_search_b);
		shows(main, "b.txt");
	}

	@Test
	public void createFolderFromHomeInsideItAndANumberedOneBeside() {
		MainScreen main = loggedIn();
		click(main, R.id.search_add_files_b);
		// Row 3 of the add menu is the folder entry; MainScreenTest shows the labels as video,
		// photo, file, folder.
		menuItem(main, 3);
		waitFor(() -> list(main) != null && names(list(main)).contains("Nova Slozka"));
		// listFolder marks a folder by a trailing slash.
		assertEquals(Arrays.asList("Nova Slozka/"), server.listFolder(user, true, "/"));

		tap(list(main), "Nova Slozka");
		// A new empty folder shows the empty-state panel with its own add button in place of the
		// list.
		assertTrue(shown(main, R.id.files_content_empty_add));
		click(main, R.id.files_content_empty_add_b);
		menuItem(main, 3);
		waitFor(() -> names(list(main)).contains("Nova Slozka"));
		// The same default name is accepted inside the new folder, since a clash is only checked
		// within one folder.
		assertEquals(Arrays.asList("Nova Slozka/"), server.listFolder(user, true, "/Nova Slozka"));

		click(main, R.id.actionbar_back_button);
		// At the root the menu button replaces back, so waiting for it makes sure the root list is
		// open before its add button is used.
		waitFor(() -> shown(main, R.id.actionbar_menu_button) && names(list(main)).contains("Nova Slozka"));
		click(main, R.id.files_list_add_file_b);
		menuItem(main, 3);
		// A second folder at the root gets the suffix (1) because "Nova Slozka" is taken there.
		waitFor(() -> names(list(main)).contains("Nova Slozka(1)"));
		assertEquals(Arrays.asList("Nova Slozka/", "Nova Slozka(1)/"), server.listFolder(user, true, "/"));

		tap(list(main), "Nova Slozka(1)");
		waitFor(() -> shown(main, R.id.files_content_empty_add));
		type(main, R.id.files_list_serach_et, "Nova");
		click(main, R.id.files_list_search_b); // found rows show, though the empty folder hid the list
		waitFor(() -> shown(main, R.id.files_content) && !names(list(main)).isEmpty());
		assertFalse(shown(main, R.id.files_content_empty_add));
	}

	@Test
	public void renameAndDeleteAFileAndAFolderFromTheirRows() {
		MainScreen main = loggedIn();
		server.addFile(user, true, "/Docs/inner.txt", "in".getBytes());
		server.addFile(user, true, "/a.txt", "a".getBytes());
		drawer(main, 4);
		// The rename and delete buttons sit behind the row and are reached only by swiping it.
		press(swipe(list(main), "a.txt"), R.id.private_file_row_rename_b);
		answerDialog("c.txt");
		waitFor(() -> names(list(main)).contains("c.txt"));
		press(swipe(list(main), "Docs"), R.id.private_file_row_rename_b);
		answerDialog("Papers");
		waitFor(() -> names(list(main)).contains("Papers"));
		// Both renames reach the server: the folder keeps its trailing slash and is listed first.
		assertEquals(Arrays.asList("Papers/", "c.txt"), server.listFolder(user, true, "/"));

		press(swipe(list(main), "c.txt"), R.id.private_file_row_delete_b);
		// Delete first asks for confirmation; nothing is removed until yes is clicked.
		assertEquals(string(R.string.info_message_delete_file), text(main, R.id.info_message_text));
		click(main, R.id.info_message_yes_b);
		shows(main, "Papers");
		press(swipe(list(main), "Papers"), R.id.private_file_row_delete_b);
		click(main, R.id.info_message_yes_b);
		// Deleting the last item switches to the empty panel and hides the list, as the next two
		// checks confirm.
		waitFor(() -> shown(main, R.id.files_content_empty_add));
		assertEquals(Arrays.asList(), server.listFolder(user, true, "/"));
		assertFalse(shown(main, R.id.files_content));
	}

	@Test
	public void renameToATakenNameIsRefused() {
		MainScreen main = loggedIn();
		// Added as public files (false), which drawer row 3 lists.
		server.addFile(user, false, "/a.txt", "a".getBytes());
		server.addFile(user, false, "/b.txt", "b".getBytes());
		drawer(main, 3);
		press(swipe(list(main), "a.txt"), R.id.private_file_row_rename_b);
		answerDialog("b.txt");
		waitFor(() -> box(main) != null);
		// The server refuses the clash, the app shows its generic server error, and both files
		// stay as they were.
		assertEquals(string(R.string.error_server_error), box(main));
		assertEquals(Arrays.asList("a.txt", "b.txt"), server.listFolder(user, false, "/"));
	}

	@Test
	public void moveChosenFilesIntoAFolder() {
		MainScreen main = loggedIn();
		server.addFile(user, true, "/Docs/inner.txt", "in".getBytes());
		server.addFile(user, true, "/a.txt", "a".getBytes());
		server.addFile(user, true, "/b.txt", "b".getBytes());
		drawer(main, 4);
		click(main, R.id.files_list_choose_b);
		tap(list(main), "a.txt");
		tap(list(main), "b.txt");
		// Choose mode counts the tapped rows in the info text, here 2.
		assertEquals(string(R.string.files_list_info_t_choose, 2), text(main, R.id.files_list_info_t));
		// Move swaps in a folder list; tapping Docs enters it and its info line shows the path.
		click(main, R.id.file_list_choose_top_menu_move_b);
		tap(list(main), "Docs");
		waitFor(() -> text(main, R.id.move_list_info_t).equals("/Docs"));
		// Back goes up one folder inside the move list rather than leaving it.
		main.onBackPressed();
		waitFor(() -> text(main, R.id.move_list_info_t).equals("/"));
		tap(list(main), "Docs");
		// The choose button moves the chosen files into the folder shown; the files list then
		// returns with only Docs at the root.
		click(main, R.id.move_list_choose_b);
		waitFor(() -> main.findViewById(R.id.files_list_result) != null && names(list(main)).equals(Arrays.asList("Docs")));
		assertEquals(Arrays.asList("a.txt", "b.txt", "inner.txt"), server.listFolder(user, true, "/Docs"));
	}

	@Test
	public void uploadAPickedPhotoAndAFileBrowsedInUpload() throws Exception {
		MainScreen main = loggedIn();
		// Canonical, so the path segments match the folder names the upload browser lists.
		File folder = new File(main.getCacheDir(), "pics").getCanonicalFile();
		folder.mkdirs();
		File photo = new File(folder, "cat.jpg");
		Files.write(photo.toPath(), "meow".getBytes());
		Files.write(new File(folder, "note.txt").toPath(), "hello".getBytes());

		click(main, R.id.search_add_files_b);
		menuItem(main, 1);
		// The photo entry starts a picker for a result, which picked then answers.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		picked(main, pick, Uri.fromFile(photo));
		waitFor(() -> server.fileBytes(user, true, "/cat.jpg") != null);
		assertEquals("meow", new String(server.fileBytes(user, true, "/cat.jpg")));
		waitFor(() -> list(main) != null && names(list(main)).contains("cat.jpg"));

		drawer(main, 1);
		click(main, R.id.search_add_files_b);
		menuItem(main, 2);
		assertEquals(string(R.string.upload_files_title), text(main, R.id.actionbar_title));
		// The upload browser is walked from the file system root, one segment at a time;
		// substring(1) drops the leading slash so split yields no empty first name.
		for (String name : folder.getPath().substring(1).split("/")) tap(list(main), name);
		tap(list(main), "note.txt");
		click(main, R.id.actionbar_back_button); // closes the detail, then goes up
		// A single back left no detail overlay, and a second was needed to go up, so pics is
		// entered again.
		assertFalse(shown(main, R.id.content_disable_file_detail));
		tap(list(main), "pics");
		tap(list(main), "note.txt");
		// Opening the file from its detail uploads it into the private root.
		click(main, R.id.list_file_detail_open_b);
		waitFor(() -> server.fileBytes(user, true, "/note.txt") != null);
		assertEquals("hello", new String(server.fileBytes(user, true, "/note.txt")));
		waitFor(() -> Cache.getInstance().getUploadCount("/", true) == 0); // the picked photo's upload row ends

		// an upload that the server refuses ends as failed
		LoadImageParams refused = new LoadImageParams(null, photo.getPath(), main, true, false, "/missing");
		// The task's get blocks the test thread until the upload ends and returns false for the
		// refused target folder.
		assertFalse(new cz.velsazo.load.FileUpload().execute(refused).get());
	}

	@Test
	public void aPickedVideoGoesToTheOpenFolderOfThePublicList() throws Exception {
		MainScreen main = loggedIn();
		server.addFile(user, false, "/Docs/inner.txt", "in".getBytes());
		File clip = new File(main.getCacheDir(), "clip.mp4");
		Files.write(clip.toPath(), "frames".getBytes());
		drawer(main, 3);
		tap(list(main), "Docs");
		click(main, R.id.files_list_add_file_b);
		// Row 0 of the add menu is the video entry.
		menuItem(main, 0);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("video/*", pick.getType());
		picked(main, pick, null); // the picker was left without a choice
		// No file reaches the server, so Docs still holds only inner.txt.
		assertEquals(Arrays.asList("inner.txt"), server.listFolder(user, false, "/Docs"));

		click(main, R.id.files_list_add_file_b);
		menuItem(main, 0);
		picked(main, shadowOf(main).getNextStartedActivityForResult().intent, Uri.fromFile(clip));
		// The upload lands in the folder open in the public list, which addFile and fileBytes
		// address with false.
		waitFor(() -> server.fileBytes(user, false, "/Docs/clip.mp4") != null);
		waitFor(() -> list(main) != null && names(list(main)).contains("clip.mp4"));
		assertEquals("Docs", text(main, R.id.actionbar_title));
		// The upload row is keyed by the path the app builds, "//Docs", and by the public flag.
		waitFor(() -> Cache.getInstance().getUploadCount("//Docs", false) == 0); // and so does its upload row
	}

	@Test
	public void theNextPageLoadsWhenTheLastRowComesIntoView() {
		MainScreen main = loggedIn();
		// Creates 25 files, f10 to f34; two-digit numbers keep the name order equal to the number
		// order.
		for (int i = 10; i < 35; i++) server.addFile(user, false, "/f" + i + ".txt", "x".getBytes());
		drawer(main, 3);
		// The first page holds 20 rows.
		waitFor(() -> names(list(main)).size() == 20);
		lastRowTwice(list(main));
		waitFor(() -> names(list(main)).size() == 25);
		// Settling and asserting again shows that the doubled request added only one page of 5,
		// ending with f34.txt.
		settle();
		assertEquals(25, names(list(main)).size());
		assertEquals("f34.txt", names(list(main)).get(24));
	}

	@Test
	public void withoutNetworkTheLastListingShowsAndChangesAreOff() {
		MainScreen main = loggedIn();
		server.addFile(user, true, "/Docs/inner.txt", "in".getBytes());
		server.addFile(user, true, "/a.txt", "a".getBytes());
		server.addFile(user, true, "/b.txt", "b".getBytes());
		drawer(main, 4);
		idle(); // the last row showed, so the next (empty) page was asked for too
		click(main, R.id.files_list_choose_b);
		tap(list(main), "b.txt");
		click(main, R.id.file_list_choose_top_menu_delete_b);
		click(main, R.id.info_message_yes_b); // the list reloads while choose mode stays open
		// b.txt is gone from the server and the list; Docs and a.txt remain.
		waitFor(() -> names(list(main)).equals(Arrays.asList("Docs", "a.txt")));
		idle();
		// Leaving for Home makes the private list load anew when it is opened again.
		drawer(main, 1);
		// Added on the server after the listing was kept, so the offline list must not show it.
		server.addFile(user, true, "/c.txt", "c".getBytes());
		noNetwork();
		drawer(main, 4);
		idle();
		// as OfflineFile keeps it: folders first, then names from Z to A
		assertEquals(Arrays.asList("Docs", "a.txt"), names(list(main)));
		// With no network the add button stays disabled.
		assertFalse(main.findViewById(R.id.files_list_add_file_b).isEnabled());
		View row = swipe(list(main), "a.txt");
		// The row still swipes open, but its rename and delete buttons are disabled.
		assertFalse(row.findViewById(R.id.private_file_row_rename_b).isEnabled());
		assertFalse(row.findViewById(R.id.private_file_row_delete_b).isEnabled());
	}

	// ---- helpers, shared with OfflineTest ----

	/** Taps the drawer row at position (1 Home, 3 public, 4 private, 5 downloaded files). */
	static void drawer(MainScreen main, int position) {
		click(main, R.id.actionbar_menu_button);
		ListView menu = (ListView) main.findViewById(R.id.left_menu);
		// getChildAt counts only laid-out rows, so the position is offset by the first visible
		// one; it also serves as the id argument.
		menu.performItemClick(menu.getChildAt(position - menu.getFirstVisiblePosition()), position, position);
		settle();
	}

	/** Taps the row of the open slide menu at position. */
	static void menuItem(Activity activity, int position) {
		ListView menu = (ListView) activity.findViewById(R.id.menu_listview);
		assertNotNull("no slide menu", menu);
		// Uses the position as the child index directly, so the menu's first row must be laid out
		// at index 0.
		menu.performItemClick(menu.getChildAt(position), position, position);
		settle();
	}

	/** The list of the screen shown: files, downloaded, move or upload. */
	static ListView list(Activity activity) {
		// Ids are tried in this order and the first one present wins.
		for (int id : new int[] { R.id.files_list_result, R.id.downloaded_result, R.id.move_list_result, R.id.upload_list_result }) {
			if (activity.findViewById(id) != null) return (ListView) activity.findViewById(id);
		}
		return null;
	}

	/** Names of the files that the list's rows show. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Only SearchFile items count, so other row types add no name.
			if (item instanceof SearchFile) names.add(((SearchFile) item).getName());
		}
		return names;
	}

	/** Waits until the list shows exactly these files. */
	static void shows(Activity activity, String... expected) {
		try {
			waitFor(() -> list(activity) != null && names(list(activity)).equals(Arrays.asList(expected)));
		} catch (AssertionError e) {
			// On timeout the check is redone with assertEquals, so the failure shows the expected
			// and actual lists instead of "timed out".
			assertEquals(Arrays.asList(expected), list(activity) == null ? null : names(list(activity)));
		}
	}

	/** Waits for the file's row, scrolls it into view and returns it. */
	static View row(ListView list, String name) {
		try {
			waitFor(() -> names(list).contains(name));
		} catch (AssertionError e) {
			// Reports the names present, instead of "timed out".
			fail(name + " not in " + names(list));
		}
		int position = names(list).indexOf(name);
		// setSelection scrolls the row into the laid-out range so it has a child view.
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// The child index is the adapter position minus the first visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A tap on the file's row. */
	static void tap(ListView list, String name) {
		View row = row(list, name);
		// The position is read back from the view itself for performItemClick.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
		settle();
	}

	/** Swipes the file's row to the left until its buttons show; returns the row. */
	static View swipe(ListView list, String name) {
		row(list, name);
		idle(); // a page that comes lays the rows out anew, so the list must be quiet first
		View row = row(list, name);
		// Drags along the row's middle from 90% to 20% of the list's width, for example from x=432
		// to x=96 on a list 480 px wide.
		float y = row.getTop() + row.getHeight() / 2f, from = list.getWidth() * 0.9f, to = list.getWidth() * 0.2f;
		long t = SystemClock.uptimeMillis();
		// Down, two moves and up, 50 ms apart, form one leftward drag.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, to, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, to, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The back view holds the row's buttons, so its showing means the swipe opened the row.
		assertTrue("row buttons not shown", row.findViewById(R.id.swipelist_backview).isShown());
		return row;
	}

	/** Presses the enabled button of the row. */
	static void press(View row, int id) {
		View button = row.findViewById(id);
		// Fails on a hidden or disabled button, which the offline test checks separately.
		assertTrue(button.isShown() && button.isEnabled());
		button.performClick();
		settle();
	}

	/** Types the text into the field of the dialog shown last and presses its OK button. */
	static void answerDialog(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue("no dialog", dialog != null && dialog.isShowing());
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Android pauses MainScreen while the picker shows, then hands it the result and resumes it. */
	static void picked(MainScreen main, Intent pick, Uri uri) {
		// Pausing first keeps Android's order: pause, result, then resume.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		// A null uri sends RESULT_OK with no data, as when the picker closes without a choice.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, uri == null ? null : new Intent().setData(uri));
		// performResume is not public, so it is called reflectively; the app's onResume then runs
		// after the result has been delivered.
		ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume", from(boolean.class, true), from(String.class, "picked"));
		settle();
	}

	/** Waits until the app's background tasks have ended and the main looper has run their ends. */
	static void idle() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The queue is checked too, since a task can be waiting without yet counting as active.
		waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
		settle();
	}

	static void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network info is what the app sees as being offline.
		shadowOf(cm).setActiveNetworkInfo(null);
	}
}
