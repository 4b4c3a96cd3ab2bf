/*
 * Drives the app under Robolectric to check downloading a user's own files for offline use. The
 * tests cover refusal when offline files are not allowed, storing the exact bytes in the app
 * storage, marking the row and its parent folder, and deleting the stored copy. They also cover
 * stopping a running download and failing without a network. Each test logs in, seeds the fake
 * server, works the screens with swipes, presses and drawer rows, and uses waitFor for background
 * downloads. It then checks the file status, the stored file and OfflineFile's downloaded list.
 */
package cz.velsazo;

import static cz.velsazo.FilesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import cz.velsazo.help.ApiHelper;
import cz.velsazo.load.FileWriter;
import cz.velsazo.screen.MainScreen;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Jobs 23-24: download for offline use and the downloaded files. */
public class OfflineTest extends AppTest {

	@Test
	public void downloadForOfflineRefusedThenStoredThenRemoved() throws Exception {
		MainScreen main = loggedIn();
		// A known payload of 10,000 equal bytes, compared byte for byte with the stored copy
		// later.
		byte[] data = new byte[10000];
		Arrays.fill(data, (byte) 7);
		server.addFile(user, true, "/song.mp3", data);
		// With offline files not allowed, the press must end in the error box; the OK click closes
		// it so the same row can be pressed again.
		ApiHelper.setAllowOfflineFiles(main, false);
		drawer(main, 4);
		View row = swipe(list(main), "song.mp3");
		press(row, R.id.private_file_row_go_offline_b);
		assertEquals(string(R.string.error_offline_not_allow), box(main));
		click(main, R.id.info_box_ok_b);

		ApiHelper.setAllowOfflineFiles(main, true);
		// The row swiped open earlier is pressed again without a new swipe; the download runs in
		// the background, hence the wait on the file's status.
		press(row, R.id.private_file_row_go_offline_b);
		SearchFile song = file(list(main), "song.mp3");
		waitFor(() -> song.getFileStatus() == C.FILE_OFFLINE);
		File stored = new File(ApiHelper.getStorage(main), "song.mp3");
		assertArrayEquals(data, Files.readAllBytes(stored.toPath()));
		assertTrue(OfflineFile.getDownloadedFiles(main).contains(song));
		assertTrue(song.getActualRowView().findViewById(R.id.list_file_item_offline).isShown());

		// The same button on a file that is already offline asks to delete the stored copy instead
		// of downloading it.
		press(swipe(list(main), "song.mp3"), R.id.private_file_row_go_offline_b);
		assertEquals(string(R.string.info_message_delete_file_offline), text(main, R.id.info_message_text));
		click(main, R.id.info_message_yes_b);
		assertFalse(stored.exists());
		assertEquals(C.FILE_NOT_OFFLINE, song.getFileStatus());
		assertFalse(song.getActualRowView().findViewById(R.id.list_file_item_offline).isShown());
	}

	@Test
	public void aRunningDownloadIsListedInDownloadedAndStopped() {
		MainScreen main = loggedIn();
		server.addFile(user, true, "/big.bin", new byte[200000]);
		drawer(main, 4);
		View row = swipe(list(main), "big.bin");
		SearchFile big = file(list(main), "big.bin");
		synchronized (server) { // the server answers nothing meanwhile, so the download waits
			press(row, R.id.private_file_row_go_offline_b);
			// The download has started but gets no data while the server is held, so the status is
			// downloading and the progress reads 0 %.
			assertEquals(C.FILE_DOWNLOADING, big.getFileStatus());
			assertEquals("0 %", text(row, R.id.list_file_item_progress_t));
			drawer(main, 5);
			shows(main, "big.bin");
			tap(list(main), "big.bin");
			// In the detail of a running download the button stops it, and the downloaded list
			// empties at once.
			assertEquals(string(R.string.list_file_stop_download), text(main, R.id.result_file_detail_download_b));
			click(main, R.id.result_file_detail_download_b);
			assertEquals(Arrays.asList(), names(list(main)));
		}
		// the stopped writer goes on until its first chunk, then ends
		FileWriter writer = Cache.getInstance().getActualDownload().get(0).getFileWriter();
		waitFor(() -> writer.getStatus() == AsyncTask.Status.FINISHED);
		// Once the writer has finished nothing is left: the status is back to not offline, with no
		// stored file and no downloaded entry.
		assertEquals(C.FILE_NOT_OFFLINE, big.getFileStatus());
		assertFalse(new File(ApiHelper.getStorage(main), "big.bin").exists());
		assertTrue(OfflineFile.getDownloadedFiles(main).isEmpty());
	}

	@Test
	public void downloadedListsStoredFilesSortsOpensAndDeletes() {
		MainScreen main = loggedIn();
		server.addFile(user, true, "/a.txt", "aaaaaaaa".getBytes());
		server.addFile(user, true, "/b.txt", "bb".getBytes());
		drawer(main, 4);
		press(swipe(list(main), "a.txt"), R.id.private_file_row_go_offline_b);
		press(swipe(list(main), "b.txt"), R.id.private_file_row_go_offline_b);
		// Both downloads run at the same time; the wait holds until each file reports offline.
		waitFor(() -> file(list(main), "a.txt").getFileStatus() == C.FILE_OFFLINE && file(list(main), "b.txt").getFileStatus() == C.FILE_OFFLINE);

		drawer(main, 5);
		shows(main, "b.txt", "a.txt");
		// The info line counts the stored files through the plural resource, here 2.
		assertEquals(main.getResources().getQuantityString(R.plurals.history_info_t, 2, 2), text(main, R.id.downloaded_info_t));
		click(main, R.id.downloaded_sort_b);
		menuItem(main, 1); // name, A to Z
		assertEquals(Arrays.asList("a.txt", "b.txt"), names(list(main)));
		click(main, R.id.downloaded_sort_b);
		menuItem(main, 4); // size, smallest first
		// By size, b.txt (2 bytes) comes before a.txt (8 bytes).
		assertEquals(Arrays.asList("b.txt", "a.txt"), names(list(main)));

		tap(list(main), "a.txt");
		assertEquals(string(R.string.menu_item_detail), text(main, R.id.actionbar_title));
		assertEquals(string(R.string.list_file_detail_open), text(main, R.id.result_file_detail_download_b));
		// For a stored file the button opens it: an ACTION_VIEW intent typed text/plain after the
		// .txt name, with data ending in the file name.
		click(main, R.id.result_file_detail_download_b);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertTrue(view.getData().toString(), view.getData().toString().endsWith("a.txt"));
		main.onBackPressed();

		// The row's delete button asks first; after yes only a.txt is listed and b.txt is gone
		// from storage.
		press(swipe(list(main), "b.txt"), R.id.downloaded_row_delete_b);
		click(main, R.id.info_message_yes_b);
		shows(main, "a.txt");
		assertFalse(new File(ApiHelper.getStorage(main), "b.txt").exists());
	}

	@Test
	public void aFolderHoldingAnOfflineFileIsMarkedAndAFailedDownloadSaysSo() {
		MainScreen main = loggedIn();
		server.addFile(user, true, "/Docs/a.txt", "a".getBytes());
		server.addFile(user, true, "/b.txt", "b".getBytes());
		drawer(main, 4);
		tap(list(main), "Docs");
		idle(); // the last row showed, so the next (empty) page was asked for too
		press(swipe(list(main), "a.txt"), R.id.private_file_row_go_offline_b);
		waitFor(() -> file(list(main), "a.txt").getFileStatus() == C.FILE_OFFLINE);
		click(main, R.id.actionbar_back_button);
		// Back at the root, the Docs row is marked as holding an offline file, while the
		// never-downloaded b.txt is not.
		waitFor(() -> names(list(main)).contains("b.txt") && row(list(main), "Docs").findViewById(R.id.list_file_item_offline).isShown());
		assertFalse(row(list(main), "b.txt").findViewById(R.id.list_file_item_offline).isShown());

		// Without a network the download from the detail fails: the file reports a failed download
		// and the box shows the no-network help.
		noNetwork();
		tap(list(main), "b.txt");
		click(main, R.id.result_file_detail_download_b);
		waitFor(() -> box(main) != null && file(list(main), "b.txt").getFileStatus() == C.FILE_FAILED_DOWNLOAD);
		assertEquals(string(R.string.help_no_network), box(main));
	}

	/**
	 * Maps the row shown for the name to its adapter position to get the SearchFile behind it.
	 */
	private static SearchFile file(ListView list, String name) {
		View row = row(list, name);
		return (SearchFile) list.getAdapter().getItem(list.getPositionForView(row));
	}

	/**
	 * Reads the text of a TextView found inside the given row.
	 */
	private static String text(View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}
}
