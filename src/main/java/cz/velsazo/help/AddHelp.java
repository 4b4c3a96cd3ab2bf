/*
 * Starts the add-content flows and turns a picked content uri into a local file path. addVideo and
 * addPhoto share pick, which launches a GET_CONTENT chooser with a MIME filter and a request code,
 * so the result arrives later in the calling activity's onActivityResult; addAll instead swaps
 * MainScreen's screen directly. getPath is the second half of the picker flow: it resolves the
 * returned uri to a readable path. When it cannot, it falls back to copyToCache, which names the
 * copy with the display name that getPath's query found.
 */
package cz.velsazo.help;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;

import cz.velsazo.C;
import cz.velsazo.R;
import cz.velsazo.screen.MainScreen;
import cz.velsazo.screen.fragments.UploadFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Entries of the add menu. Video and photo open the system picker, whose answer comes back to
 * MainScreen.onActivityResult, which uploads the picked file; file opens UploadFragment.
 */
public class AddHelp {

	public static void addVideo(Activity activity) {
		pick(activity, "video/*", C.SELECT_VIDEO);
	}

	public static void addPhoto(Activity activity) {
		pick(activity, "image/*", C.SELECT_IMAGE);
	}

	/**
	 * Opens UploadFragment, the browser of local files, as the upload screen of MainScreen.
	 */
	public static void addAll(Activity activity) {
		// Other activities are ignored, so outside MainScreen the call does nothing.
		if (activity instanceof MainScreen) {
			((MainScreen) activity).setActualScreen(C.UPLOAD_MENU);
			((MainScreen) activity).setNewScreen(UploadFragment.newInstance(), R.string.upload_files_title);
		}
	}

	private static void pick(Activity activity, String type, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType(type);
		// CATEGORY_OPENABLE limits the chooser to uris that ContentResolver.openInputStream can
		// read, which copyToCache relies on.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Path of the picked file: the path of a file: uri, else the MediaStore DATA column of a
	 * content: uri. When the provider gives no readable path, the content is copied into the
	 * cache folder under its own name and that copy's path is returned. Null when nothing works.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		String name = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (dataIndex != -1) path = cursor.getString(dataIndex);
				int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (nameIndex != -1) name = cursor.getString(nameIndex);
			}
		} catch (Exception e) {
			Log.e("getPath", e.toString());
		} finally {
			if (cursor != null) cursor.close();
		}
		// The DATA column may be missing or null, or it may name a file this app cannot read; in
		// all those cases the content is copied instead.
		if (path != null && new File(path).canRead()) {
			return path;
		}
		return copyToCache(context, uri, name);
	}

	private static String copyToCache(Context context, Uri uri, String name) {
		if (name == null || name.isEmpty()) {
			name = uri.getLastPathSegment();
		}
		if (name == null) {
			return null;
		}
		// Characters that are illegal or awkward in file names become "_", and "/" is among them,
		// so the name stays one path segment inside the cache folder; an existing file of that
		// name is overwritten.
		File outFile = new File(context.getCacheDir(), name.replaceAll("[|?*<\":>+\\[\\]/']", "_"));
		InputStream input = null;
		OutputStream output = null;
		try {
			input = context.getContentResolver().openInputStream(uri);
			if (input == null) {
				return null;
			}
			output = new FileOutputStream(outFile);
			byte[] data = new byte[4096];
			int count;
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
			return outFile.getAbsolutePath();
		} catch (Exception e) {
			Log.e("getPath", e.toString());
			return null;
		} finally {
			// Both streams are closed whether or not the copy succeeded; a close error is ignored
			// because the result is already decided.
			try {
				if (input != null) input.close();
				if (output != null) output.close();
			} catch (Exception ignored) {
			}
		}
	}
}
