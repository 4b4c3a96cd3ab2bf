/*
 * Checks the rules that the screens rest on by calling Api, User, Cache, OfflineFile, OfflineUser,
 * SearchFile, FilesResponse and ApiHelper directly, without any screen. The calls cover parsing
 * server answers, number and size formatting, file types and icons, and user counts. They also
 * cover bitmap eviction, grouping of uploads and writers, the stored lists, and logging in again
 * after a session expires. Network calls that may log in again run on a separate thread through
 * inBackground, because automatic login on the main thread only reports the saved choice. Small
 * helpers build SearchFiles, join names and wrap XML in an HTTP response.
 */
package cz.velsazo;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;

import cz.velsazo.api.Api;
import cz.velsazo.api.response.FilesResponse;
import cz.velsazo.exceprions.TokenExpiredException;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.load.FileWriter;
import cz.velsazo.load.LoadImageParams;
import cz.velsazo.service.FileRowService;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Job 25 (calls with no screen) and the rules that the jobs rest on. */
public class RulesTest extends AppTest {
	/**
	 * The Robolectric application, used as the Context for every call made without a screen.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void tryCommandLogsTheFolderAnswer() throws Exception {
		newUser();
		server.addFile(user, false, "/docs/a.txt", "hello".getBytes());
		// A real login gives the command a valid session; the root listing's first entry is the
		// docs folder, because folders come before files.
		new Api(app).loginUser(user, password);
		SearchFile docs = new Api(app).listFiles("/", null, null, false, null, 0, 10).get(0);
		// The log is cleared just before the call, so only the command's own output is searched.
		ShadowLog.clear();
		Api.tryCommand(docs.getIdent());
		boolean logged = false;
		// The answer counts only when one log line holds both the OK status and the file inside
		// the folder.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) logged |= item.msg.contains("<status>OK</status>") && item.msg.contains("a.txt");
		assertTrue(ShadowLog.getLogs().toString(), logged);
	}

	@Test
	public void listUploadFilesListsALocalFolder() throws Exception {
		File dir = new File(app.getCacheDir(), "upload");
		// The local folder holds a subfolder and three files with awkward names: a mixed-case
		// double extension, a double extension and no extension.
		new File(dir, "sub").mkdirs();
		Files.write(new File(dir, "Clip.Part1.MKV").toPath(), new byte[5]);
		Files.write(new File(dir, "a.tar.gz").toPath(), new byte[0]);
		Files.write(new File(dir, "README").toPath(), new byte[0]);
		HashMap<String, SearchFile> byName = new HashMap<String, SearchFile>();
		for (SearchFile file : new Api(app).listUploadFiles(dir.getPath())) byName.put(file.getName(), file);
		// Four entries, so the subfolder is listed along with the files.
		assertEquals(byName.keySet().toString(), 4, byName.size());
		assertEquals("folder", byName.get("sub").getType());
		// The type is the part from the last dot, lowercased and keeping the dot: Clip.Part1.MKV
		// gives .mkv and a.tar.gz gives .gz, while README gets an empty type.
		assertEquals(".mkv", byName.get("Clip.Part1.MKV").getType());
		// The size is the byte count as text, here "5".
		assertEquals("5", byName.get("Clip.Part1.MKV").getSize());
		assertEquals(".gz", byName.get("a.tar.gz").getType());
		assertEquals("", byName.get("README").getType());
		// A folder that does not exist gives an empty list, not an exception.
		assertTrue(new Api(app).listUploadFiles(new File(dir, "missing").getPath()).isEmpty());
	}

	@Test
	public void userCountsAndSizes() {
		User u = User.getInstance();
		u.setFiles("10");
		u.setPrivateFiles("3");
		// Total files minus private files: 10 - 3 = 7.
		assertEquals(7, u.getFiles());
		u.setPrivateFiles("x");
		// One bad number, "x", makes the whole count 0 rather than 10.
		assertEquals(0, u.getFiles());
		u.setBytes("5000");
		u.setPrivateBytes("1000");
		// (5000 - 1000) / 1024 = 3.906, shown as 3.91kB with no space before the unit.
		assertEquals("3.91kB", u.getBytesFormated());
		u.setBytes(null);
		// A null byte count shows as 0B.
		assertEquals("0B", u.getBytesFormated());
		u.setPrivateSpace("5000000000");
		// Five billion does not fit an int, so the private space is held as a long.
		assertEquals(5000000000L, u.getPrivateSpace());
		u.setPoints("12a");
		// "12a" is not a number, so the points fall back to 0.
		assertEquals(0, u.getPoints());
		u.setVip("1");
		// Only "1" makes the user VIP; "true" does not.
		assertTrue(u.isVip());
		u.setVip("true");
		assertFalse(u.isVip());
		u.setToken("t");
		// After clear, getInstance hands out a new user with no token.
		User.clear();
		assertNull(User.getInstance().getToken());
	}

	@Test
	public void cacheEvictsFirstInAndFiltersUploads() {
		Cache cache = Cache.getInstance();
		// A 1000 by 800 ARGB_8888 bitmap takes 4 bytes a pixel, so 3,200,000 bytes; two make
		// 6,400,000.
		cache.addBitmat(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888), "a");
		cache.addBitmat(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888), "b");
		assertEquals(6400000, cache.getSize());
		// Reading "a" does not protect it: adding "c", which would bring the total to 9,600,000,
		// evicts "a", the first added, and the size goes back to 6,400,000.
		cache.getBitmap("a");
		cache.addBitmat(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888), "c");
		assertFalse(cache.haveBitmap("a"));
		assertTrue(cache.haveBitmap("b") && cache.haveBitmap("c"));
		assertEquals(6400000, cache.getSize());

		LoadImageParams first = new LoadImageParams(file("u1", "1.jpg"), "/p/1.jpg", app, false, false, "/rules/");
		LoadImageParams done = new LoadImageParams(file("u2", "2.jpg"), "/p/2.jpg", app, false, false, "/rules/");
		LoadImageParams other = new LoadImageParams(file("u3", "3.jpg"), "/p/3.jpg", app, true, false, "/rules/");
		LoadImageParams second = new LoadImageParams(file("u4", "4.jpg"), "/p/4.jpg", app, false, false, "/rules/");
		done.setDone(true);
		for (LoadImageParams p : new LoadImageParams[] { first, done, other, second }) cache.addFileUploader(p);
		// Under /rules/, done is skipped once marked done, and other differs in the fourth
		// constructor argument. The false query therefore counts first and second: index 1 is
		// second and index 2 runs past the end and gives null. The true query's index 0 is other.
		assertEquals(2, cache.getUploadCount("/rules/", false));
		assertSame(second, cache.getUploadFile("/rules/", false, 1));
		assertNull(cache.getUploadFile("/rules/", false, 2));
		assertSame(other, cache.getUploadFile("/rules/", true, 0));

		LoadImageParams again = new LoadImageParams(file("u1", "1.jpg"), app);
		cache.addFileWriter(new LoadImageParams(file("u1", "1.jpg"), app));
		cache.addFileWriter(new LoadImageParams(file("u9", "9.jpg"), app));
		// Writers are matched by ident: the second u1 entry replaces the first, so two remain, and
		// it now sits after u9, at index 1.
		cache.addFileWriter(again);
		assertEquals(2, cache.getActualDownload().size());
		assertSame(again, cache.getActualDownload().get(1));
	}

	@Test
	public void offlineFileKeepsEachKindApart() {
		OfflineFile.addPrivateFile(app, "/rules/", file("p1", "b.txt"));
		OfflineFile.addPrivateFile(app, "/rules/", file("p2", "apple.txt"));
		OfflineFile.addPrivateFile(app, "/rules/", file("p3", "Zed.txt"));
		SearchFile folder = file("p4", "A");
		folder.setType("folder");
		OfflineFile.addPrivateFile(app, "/rules/", folder);
		OfflineFile.addPublicFile(app, "/rules/", file("q1", "pub.txt"));
		OfflineFile.addPublicFile(app, "/rules/", file("q1", "pub.txt"));
		// History is added under a path but read back without one.
		OfflineFile.addHistoryFile(app, "/x/", file("h1", "h.txt"));
		OfflineFile.addDownloadedFile(app, file("o1", "o.txt"));
		OfflineFile.addDownloadedFile(app, file("o1", "o.txt"));
		// Private files come back with folders first, then files in the order added (b.txt,
		// apple.txt, Zed.txt), not sorted by name.
		assertEquals("[A, b.txt, apple.txt, Zed.txt]", names(OfflineFile.getPrivateFiles(app, "/rules/")));
		// Public and downloaded lists keep a file added twice, twice.
		assertEquals("[pub.txt, pub.txt]", names(OfflineFile.getPublicFiles(app, "/rules/")));
		assertEquals("[h.txt]", names(OfflineFile.getHistoryFiles(app)));
		assertEquals("[o.txt, o.txt]", names(OfflineFile.getDownloadedFiles(app)));
		OfflineFile.clearPrivateFilesAtPath(app, "/rules/");
		// Clearing a downloaded file matches by ident alone: ident o1 with an empty name removes
		// both copies.
		OfflineFile.clearDownloadedFile(app, file("o1", ""));
		OfflineFile.clearHistoryFiles(app);
		assertEquals("[]", names(OfflineFile.getPrivateFiles(app, "/rules/")));
		assertEquals("[]", names(OfflineFile.getDownloadedFiles(app)));
		assertEquals("[]", names(OfflineFile.getHistoryFiles(app)));
		// Clearing the private files at a path leaves the public ones at that path.
		assertEquals(2, OfflineFile.getPublicFiles(app, "/rules/").size());
	}

	@Test
	public void offlineUserRestoresTheLastSavedUser() {
		User u = User.getInstance();
		u.setUsername("old");
		u.setVip("0");
		// A first save with other values, so the test can show that the restore takes the last
		// save, not the first.
		OfflineUser.updateUser(app);
		u.setId("42");
		u.setUsername("last");
		u.setFiles("10");
		u.setPrivateFiles("3");
		// Bad points and a VIP of "1" are saved too, to check how they come back.
		u.setPoints("x");
		u.setVip("1");
		OfflineUser.updateUser(app);
		User.clear();
		// The token is set on the in-memory user after clear, before the restore.
		User.getInstance().setToken("tok");
		// The restore fills the saved fields but keeps the in-memory token; the id "42" does not
		// come back, so it is empty.
		User restored = User.getInstance(app);
		assertEquals("last", restored.getUsername());
		assertEquals(7, restored.getFiles());
		assertEquals(0, restored.getPoints());
		assertTrue(restored.isVip());
		assertEquals("", restored.getId());
		assertEquals("tok", restored.getToken());
	}

	@Test
	public void searchFileRules() {
		SearchFile a = file("id1", "Clip.Part1.MKV");
		SearchFile b = file("id1", "other.txt");
		b.setSize("99");
		// Equality looks at the ident only; a different name and size still compare equal.
		assertEquals(a, b);
		assertNotEquals(a, file("id2", "Clip.Part1.MKV"));
		assertFalse(a.equals(null));
		// A type taken from the name is lowercase without the dot, unlike the ".mkv" from
		// listUploadFiles.
		assertEquals("mkv", a.getType());
		SearchFile plain = file("id3", "README");
		assertEquals("", plain.getType());
		plain.setName("notes.TXT");
		assertEquals("txt", plain.getType());
		plain.setType("JPG");
		// A type set directly is lowercased as well; a null name gives an empty type.
		assertEquals("jpg", plain.getType());
		assertEquals("", file("id4", null).getType());
		a.setLength("3725.6");
		// The fraction is dropped: 3725 = 3600 + 2 × 60 + 5, so 1h 2m 5s.
		assertEquals("1h 2m 5s", a.getFormatLength());
		a.setLength("3600");
		// Whole hours still show the zero minutes and seconds.
		assertEquals("1h 0m 0s", a.getFormatLength());
		a.setLength("59");
		// 59 seconds shows only seconds, and a null length gives an empty text.
		assertEquals("59s", a.getFormatLength());
		a.setLength(null);
		assertEquals("", a.getFormatLength());
		a.setStripeCount("3");
		assertEquals(3, a.getStripeCount());
		a.setStripeCount("three");
		// A stripe count that is not a number gives 0.
		assertEquals(0, a.getStripeCount());
		a.setQueued("true");
		// "true" does not mark the file as queued.
		assertFalse(a.isQueued());
		a.setUrl("http://elsewhere/");
		// The URL ignores the setter and is built from C.WEB_URL1 and the ident.
		assertEquals(C.WEB_URL1 + "/file/id1", a.getUrl());
	}

	@Test
	public void apiLogsInAgainAfterAccessDenied() throws Exception {
		newUser();
		String ident = server.addFile(user, false, "/r.txt", "r".getBytes());
		saveLogin(user, password, true);
		Api api = new Api(app);
		api.loginUser(user, password);
		String old = User.getInstance().getToken();
		// Expiring every session makes the next call meet access denied with the old token.
		server.expireSessions();
		// On its own thread the call logs in again with the saved password and retries, so the
		// listing succeeds and the token changes.
		List<SearchFile> files = inBackground(() -> api.listFiles("/", null, null, false, null, 0, 10));
		assertEquals(1, files.size());
		assertEquals(ident, files.get(0).getIdent());
		assertNotEquals(old, User.getInstance().getToken());

		// With a wrong saved password the second login fails too, and the call gives up.
		saveLogin(user, "wrong1", true);
		server.expireSessions();
		try {
			inBackground(() -> api.listFiles("/", null, null, false, null, 0, 10));
			fail("listed with a wrong saved password");
		} catch (ExecutionException e) {
			// Future.get wraps the failure in an ExecutionException, so the TokenExpiredException
			// is its cause.
			assertTrue(e.getCause().toString(), e.getCause() instanceof TokenExpiredException);
		}
	}

	@Test
	public void filesResponseParsesFoldersFirst() throws Exception {
		FilesResponse ok = response("<response><status>OK</status><total>3</total>"
				+ "<file><ident>f1</ident><name>b.txt</name><type>txt</type><size>5</size><stripe_count>3</stripe_count></file>"
				+ "<folder><ident>d1</ident><name>docs</name><size>9</size></folder>"
				+ "<file><ident>f2</ident><name>a.jpg</name></file></response>");
		List<SearchFile> files = ok.getFiles();
		assertTrue(ok.isOK());
		// The folder stands second in the XML but is put first; the files keep their order.
		assertEquals("[docs, b.txt, a.jpg]", names(files));
		assertEquals("folder", files.get(0).getType());
		// The total, 3, is given to files only; the folder gets an empty total.
		assertEquals("", files.get(0).getTotalSearch());
		assertEquals("3", files.get(1).getTotalSearch());
		assertEquals(3, files.get(1).getStripeCount());
		// A missing size stays empty, and an answer with no total gives files an empty total.
		assertEquals("", files.get(2).getSize());
		assertEquals("", response("<response><status>OK</status><file><ident>f</ident></file></response>")
				.getFiles().get(0).getTotalSearch());

		FilesResponse ko = response("<response><status>FATAL</status><code>1</code><message>Access denied.</message>"
				+ "<file><ident>f</ident></file></response>");
		// A FATAL status keeps the message and drops the files.
		assertFalse(ko.isOK());
		assertEquals("Access denied.", ko.getMessage());
		assertTrue(ko.getFiles().isEmpty());
		FilesResponse noStatus = response("<response><file><ident>f</ident></file></response>");
		// With no status the answer is not OK, yet its file is still parsed.
		assertFalse(noStatus.isOK());
		assertEquals(1, noStatus.getFiles().size());
	}

	@Test
	public void sizeFormattingBoundaries() {
		// 1023 stays in bytes, while 1024 is the first value shown as 1.00 kB.
		assertEquals("1023 B", ApiHelper.formatBytesValue("1023", 2) + " " + ApiHelper.formatBytesUnit("1023"));
		assertEquals("1.00 kB", ApiHelper.formatBytesValue("1024", 2) + " " + ApiHelper.formatBytesUnit("1024"));
		assertEquals("1.50 kB", ApiHelper.formatBytesValue("1536.0", 2) + " " + ApiHelper.formatBytesUnit("1536.0"));
		assertEquals("1.00 MB", ApiHelper.formatBytesValue("1048576", 2) + " " + ApiHelper.formatBytesUnit("1048576"));
		// 2^40 bytes shows as 1024.00 GB, so GB is the largest unit.
		assertEquals("1024.00 GB", ApiHelper.formatBytesValue("1099511627776", 2) + " " + ApiHelper.formatBytesUnit("1099511627776"));
		// A value that is not a number shows 0, and a null size gives the unit B.
		assertEquals("0 B", ApiHelper.formatBytesValue("size", 2) + " " + ApiHelper.formatBytesUnit(null));
		assertEquals("1.5", ApiHelper.formatBytesValueProgress("1536"));
		// Progress values keep one decimal below 100 (99.9 kB) and none from 100 up (102400 bytes
		// gives "100"); under 1024 bytes the raw count shows.
		assertEquals("99.9", ApiHelper.formatBytesValueProgress(String.valueOf(99.9 * 1024)));
		assertEquals("100", ApiHelper.formatBytesValueProgress(String.valueOf(100 * 1024)));
		assertEquals("1023", ApiHelper.formatBytesValueProgress("1023"));
		assertEquals("kB", ApiHelper.formatBytesUnitProgress("1536"));
	}

	@Test
	public void iconsFollowCsLists() {
		String[] lists = { C.imageDefault, C.audioDefault, C.videoDefault, C.textDefault };
		int[] icons = { R.drawable.iconimagedefault, R.drawable.iconaudiodefault, R.drawable.iconvideodefault, R.drawable.icontextdefault };
		int[] big = { R.drawable.bigiconimagedefault, R.drawable.bigiconaudiodefault, R.drawable.bigiconvideodefault, R.drawable.bigicontextdefault };
		for (int i = 0; i < lists.length; i++) {
			// Each list in C is a space-separated set of types.
			for (String type : lists[i].split(" ")) {
				assertEquals(type, icons[i], ApiHelper.findDefaultIcon(type));
				// The big icon lookup also takes a leading dot and upper case.
				assertEquals(type, big[i], ApiHelper.findDefaultBigIcon("." + type.toUpperCase()));
			}
		}
		// Unknown types, an empty type and null all give -1 from both lookups.
		for (String unknown : new String[] { "mp", "zip", "", null }) {
			assertEquals(-1, ApiHelper.findDefaultIcon(unknown));
			assertEquals(-1, ApiHelper.findDefaultBigIcon(unknown));
		}
	}

	@Test
	public void autoLoginOnTheMainThreadIsTheSavedChoice() {
		// With no saved login, automatic login is refused.
		assertFalse(ApiHelper.autoLoginUser(app));
		saveLogin("nobody", "x", true);
		// A saved and remembered login is accepted on the main thread without logging in, so the
		// token stays null.
		assertTrue(ApiHelper.autoLoginUser(app));
		assertNull(User.getInstance().getToken());
		saveLogin("nobody", "x", false);
		// It is refused when the login is not remembered or the saved name is empty.
		assertFalse(ApiHelper.autoLoginUser(app));
		saveLogin("", "x", true);
		assertFalse(ApiHelper.autoLoginUser(app));
	}

	@Test
	public void fileStatusFollowsDownloadAndStoredCopy() throws Exception {
		SearchFile f = file("s1", "clip.mp4");
		assertEquals(C.FILE_NOT_OFFLINE, f.getFileStatus());
		LoadImageParams download = new LoadImageParams(f, new View(app), app);
		Cache.getInstance().addFileWriter(download);
		// Once a writer for the file sits in the cache, the file reports downloading; a cancelled
		// writer no longer counts.
		assertEquals(C.FILE_DOWNLOADING, f.getFileStatus());
		download.setCancel(true);
		assertEquals(C.FILE_NOT_OFFLINE, f.getFileStatus());
		OfflineFile.addDownloadedFile(app, f);
		// Listed as downloaded but with no stored copy, the file reports a failed download; once
		// the copy exists it reports offline.
		assertEquals(C.FILE_FAILED_DOWNLOAD, f.getFileStatus());
		Files.write(ApiHelper.getOfflineFile(f, app).toPath(), new byte[3]);
		assertEquals(C.FILE_OFFLINE, f.getFileStatus());

		// a download that ends without the file (no one logged in) failed
		SearchFile g = file("s2", "gone.mp4");
		View row = new View(app);
		row.setTag("s2");
		LoadImageParams failing = new LoadImageParams(g, row, app);
		FileWriter writer = new FileWriter(failing);
		failing.setFileWriter(writer);
		Cache.getInstance().addFileWriter(failing);
		// The writer runs as an AsyncTask; the test waits for it to finish before reading the
		// status.
		writer.execute(failing);
		waitFor(() -> writer.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(C.FILE_FAILED_DOWNLOAD, g.getFileStatus());
	}

	/**
	 * A SearchFile with only an ident and a name, enough for the equality and list rules.
	 */
	private static SearchFile file(String ident, String name) {
		SearchFile file = new SearchFile();
		file.setIdent(ident);
		file.setName(name);
		return file;
	}

	/**
	 * Joins the names like List.toString; a separator is added once anything follows the opening
	 * bracket.
	 */
	private static String names(List<SearchFile> files) {
		StringBuilder text = new StringBuilder("[");
		for (SearchFile file : files) text.append(text.length() > 1 ? ", " : "").append(file.getName());
		return text.append("]").toString();
	}

	/**
	 * Wraps the XML in a 200 response with a UTF-8 entity, as the server would send it.
	 */
	private static FilesResponse response(String xml) throws Exception {
		BasicHttpResponse http = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		http.setEntity(new StringEntity(xml, "UTF-8"));
		return new FilesResponse(http);
	}

	/**
	 * Runs the call on a new single thread and waits; shutdown in finally lets the thread end even
	 * when the call throws, which get reports as ExecutionException.
	 */
	private static <T> T inBackground(Callable<T> call) throws Exception {
		java.util.concurrent.ExecutorService thread = Executors.newSingleThreadExecutor();
		try {
			return thread.submit(call).get();
		} finally {
			thread.shutdown();
		}
	}
}
