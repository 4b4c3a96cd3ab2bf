/*
 * A singleton created on first use combines two sources. The first is the last matching download
 * registered in Cache, whose FileWriter task is polled without blocking. The second is the list of
 * downloaded files together with their stored copies. getFileStatus returns the download's verdict
 * when it is decisive and otherwise falls back to the stored copy. fillFileInfoAboutFileStatus
 * turns that code into the row's marker and its percent text.
 */
package cz.velsazo.service;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.velsazo.C;
import cz.velsazo.Cache;
import cz.velsazo.OfflineFile;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.load.FileWriter;
import cz.velsazo.load.LoadImageParams;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Works out the offline status of a file, one of the C.FILE_* codes, from the downloads held in
 * Cache and the stored offline copy, and shows it on the file's row.
 */
public class FileRowService {

	private static FileRowService service;

	private FileRowService() {
	}

	/**
	 * The instance holds no state of its own; every answer is read fresh from Cache and storage.
	 */
	public static FileRowService getInstance() {
		if (service == null) {
			service = new FileRowService();
		}
		return service;
	}

	/**
	 * A running download gives FILE_DOWNLOADING and one that ended without success gives
	 * FILE_FAILED_DOWNLOAD. A stopped or successful download leaves the answer to the stored copy:
	 * FILE_OFFLINE when the file is recorded as downloaded and its copy exists, FILE_FAILED_DOWNLOAD
	 * when it is recorded but the copy is missing (FileWriter records it after the last chunk),
	 * else FILE_NOT_OFFLINE.
	 */
	public int getFileStatus(SearchFile file) {
		LoadImageParams download = findDownload(file);
		if (download != null) {
			int status = getDownloadStatus(download);
			// FILE_NOT_OFFLINE from the download means no verdict, so a stopped or finished
			// download falls through to the stored-copy check.
			if (status != C.FILE_NOT_OFFLINE) {
				return status;
			}
		}

		Context actualContext = getContext(file, download);
		// Without any context the downloaded list cannot be read, and the file counts as not
		// offline.
		if (actualContext == null) {
			return C.FILE_NOT_OFFLINE;
		}
		try {
			// contains() compares idents, see SearchFile.equals
			if (!OfflineFile.getDownloadedFiles(actualContext).contains(file)) {
				return C.FILE_NOT_OFFLINE;
			}
			File stored = ApiHelper.getOfflineFile(file, actualContext);
			return (stored != null && stored.exists()) ? C.FILE_OFFLINE : C.FILE_FAILED_DOWNLOAD;
		} catch (Exception e) {
			return C.FILE_NOT_OFFLINE;
		}
	}

	/**
	 * Shows the status on the row: the offline marker (list_file_item_offline) for a stored or
	 * downloading file, each with its own icon, and the download percent
	 * (list_file_item_progress_t) while downloading. A folder shows the marker when it holds
	 * offline files. Upload rows keep their progress text, FileUpload writes it.
	 */
	public void fillFileInfoAboutFileStatus(View row, SearchFile file) {
		if (row == null || file == null) {
			return;
		}
		ImageView offline = (ImageView) row.findViewById(R.id.list_file_item_offline);
		TextView progress = (TextView) row.findViewById(R.id.list_file_item_progress_t);

		// Folders skip getFileStatus; their marker depends only on isHaveOfflineFiles and uses the
		// same icon as a stored file.
		if (file.getType().equals("folder")) {
			if (offline != null) {
				offline.setImageResource(R.drawable.icondownloaded);
				offline.setVisibility(file.isHaveOfflineFiles() ? View.VISIBLE : View.GONE);
			}
			return;
		}

		int status = getFileStatus(file);

		if (offline != null) {
			if (status == C.FILE_OFFLINE) {
				offline.setImageResource(R.drawable.icondownloaded);
				offline.setVisibility(View.VISIBLE);
			} else if (status == C.FILE_DOWNLOADING) {
				offline.setImageResource(R.drawable.iconoffline);
				offline.setVisibility(View.VISIBLE);
			} else {
				// FILE_FAILED_DOWNLOAD and FILE_NOT_OFFLINE both hide the marker.
				offline.setVisibility(View.GONE);
			}
		}

		if (progress != null && !file.isUpload()) {
			if (status == C.FILE_DOWNLOADING) {
				// FileWriter keeps the last published percent; 0 until the first chunk
				LoadImageParams download = findDownload(file);
				FileWriter writer = download == null ? null : download.getFileWriter();
				progress.setText((writer == null ? 0 : writer.getProgress()) + " %");
				progress.setVisibility(View.VISIBLE);
			} else {
				progress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Cache keeps at most one download per file, the last one started.
	 */
	private LoadImageParams findDownload(SearchFile file) {
		// by index, because the downloaded list asks from a background task while a download
		// may be added on the main thread
		List<LoadImageParams> downloads = Cache.getInstance().getActualDownload();
		try {
			// Scanning backwards returns the most recently added entry first.
			for (int i = downloads.size() - 1; i >= 0; i--) {
				if (file.equals(downloads.get(i).getFile())) {
					return downloads.get(i);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			// the list changed meanwhile
		}
		return null;
	}

	/**
	 * FILE_DOWNLOADING while the writer has no result yet, FILE_FAILED_DOWNLOAD when its result is
	 * false, FILE_NOT_OFFLINE when it was stopped or succeeded (the stored copy then decides).
	 * The result is read without waiting: get() with no timeout answers only a finished task.
	 */
	private int getDownloadStatus(LoadImageParams download) {
		FileWriter writer = download.getFileWriter();
		// These checks come before the writer's result is read. A cancelled, finished or stopped
		// download always defers to the stored copy, even while its task is still winding down.
		if (download.isCancel() || download.isFinish() || (writer != null && writer.isCancelled())) {
			return C.FILE_NOT_OFFLINE;
		}
		if (writer == null) {
			// registered in Cache before its writer is attached
			return C.FILE_DOWNLOADING;
		}
		try {
			Boolean result = writer.get(0, TimeUnit.MILLISECONDS);
			// A null or false result counts as failure; true gives no verdict, so the stored copy
			// has to confirm it.
			return (result != null && result) ? C.FILE_NOT_OFFLINE : C.FILE_FAILED_DOWNLOAD;
		} catch (TimeoutException e) {
			return C.FILE_DOWNLOADING;
		} catch (Exception e) {
			// A task that threw, or was cancelled between the checks above and get, counts as
			// failed.
			return C.FILE_FAILED_DOWNLOAD;
		}
	}

	/**
	 * getFileStatus gets no context from its callers: the stored copies are looked up with the
	 * context of the file's row or download, else (e.g. the downloaded list loading first) with the
	 * application of this process.
	 */
	private Context getContext(SearchFile file, LoadImageParams download) {
		// The row's context is tried first, then the download's context.
		if (file.getActualRowView() != null) {
			return file.getActualRowView().getContext();
		} else if (download != null && download.getContext() != null) {
			return download.getContext();
		}
		try {
			// currentApplication is reached by reflection on the platform class; if the class or
			// method cannot be found or called, the exception leads to null.
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			// no stored copy can be checked
			return null;
		}
	}
}
