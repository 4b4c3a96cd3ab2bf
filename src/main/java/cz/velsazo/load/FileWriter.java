/*
 * Downloads one SearchFile into app storage in the background and publishes a percentage after
 * each 4096-byte chunk. The URL comes from Api, and the file is saved under a name with unsafe
 * characters replaced. Each progress step, the finish and a cancel refresh the row through
 * FileRowService. Progress updates also store this task on the params, so its isInProgress and
 * getProgress stay readable. A completed download is recorded in OfflineFile; a cancelled one
 * deletes its partial file and clears that record.
 */
package cz.velsazo.load;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import cz.velsazo.C;
import cz.velsazo.OfflineFile;
import cz.velsazo.api.Api;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.service.FileRowService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileWriter extends AsyncTask<LoadImageParams, Integer, Boolean> {

	private LoadImageParams params;
	/**
	 * C.OK_ALL is normal and C.KO_NO_NETWORK means no network; onPostExecute shows the network error only for C.KO_NO_NETWORK.
	 */
	int							API_RETURN_CODE	= C.OK_ALL;
	/**
	 * True only from the first chunk read until the task stops; it stays false while connecting.
	 */
	boolean					isInProgress;
	/**
	 * Last percentage accepted for this row, from 0 to 100.
	 */
	int							progress;

	public FileWriter(LoadImageParams params) {
		this.params = params;
		isInProgress = false;
	}

	@Override
	protected Boolean doInBackground(LoadImageParams... arg0) {
		if (C.debug)Log.d("download file: ", "begin download file: " + this.params.getFile().getName());
		// Published before arg0 is read, so this first update uses the params given to the
		// constructor.
		publishProgress(0);

		this.params = arg0[0];
		File datadir = ApiHelper.getStorage(this.params.getContext());

		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			Api api = new Api(this.params.getContext());
			URL url = new URL(api.getFileUrl(this.params.getFile()));
			connection = (HttpURLConnection) url.openConnection();
			connection.connect();

			if (C.debug)Log.d("download file: ", "start download file url: " + url.toString());

			// Any status other than 200 returns false without creating a file.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				if (C.debug)Log.d("download file: ", "start resposne: " + connection.getResponseCode());

				// This is -1 when the server sends no length, and then no percentage is published
				// after the initial 0.
				int fileLength = connection.getContentLength();

				if (C.debug)Log.d("download file: ", "file lenght: " + fileLength);

				input = connection.getInputStream();
				File outFile = new File(datadir + File.separator
						+ this.params.getFile().getName().replaceAll("[|?*<\":>+\\[\\]/']", "_"));
				output = new FileOutputStream(outFile);
				if (C.debug)Log.d("download file: ", "out file: " + outFile.getAbsolutePath());
				byte data[] = new byte[4096];
				long total = 0;
				int count;

				while ((count = input.read(data)) != -1) {
					if (C.debug)Log.d("download file: ", "download count : " + count + ", file: "
							+ this.params.getFile().getName());
					isInProgress = true;
					total += count;
					// With a length of 10,000, totals of 4096, 8192 and 10000 publish 40, 81 and
					// 100, because the integer division truncates.
					if (fileLength > 0)publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
					// Checked after the chunk is written, so a cancel takes effect between chunks.
					if (isCancelled()) {
						connection.disconnect();
						input.close();
						output.close();
						// A stop before the first chunk came after ApiHelper.stopDownloadFile had
						// removed the copy, so the copy begun here is removed as well.
						outFile.delete();
						OfflineFile.clearDownloadedFile(this.params.getContext(), this.params.getFile());
						this.params.setCancel(true);
						isInProgress = false;
						// The bare exception falls into the generic catch below, which returns
						// false.
						throw new Exception();
					}
				}
				connection.disconnect();
				input.close();
				output.close();
				// The file is recorded as downloaded only once its last chunk is written.
				OfflineFile.addDownloadedFile(this.params.getContext(), this.params.getFile());
			} else return false;
		} catch (NoNetworkErrorException erro) {
			if (C.debug)Log.d("download file: ", "error (no network) download file: " + this.params.getFile().getName());
			API_RETURN_CODE = C.KO_NO_NETWORK;
			isInProgress = false;
			return false;
		} catch (Exception e) {
			if (C.debug)Log.d("download file: ", "error (exception) download file: " + this.params.getFile().getName());
			isInProgress = false;
			return false;
		} finally {
			// A failure while closing returns false from finally, and that replaces any earlier
			// return value, including the true below.
			try {
				if (output != null) output.close();
				if (input != null) input.close();
				if (connection != null) connection.disconnect();
			} catch (Exception ex2) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... value) {
		super.onProgressUpdate(value);
		// Only a row still tagged with this file's ident is updated, so a row now showing another
		// file is left alone.
		if (this.params.getRowFile().getTag().equals(params.getFile().getIdent())) {
			progress = value[0];
			// Stores this task on the params before the row is refilled from the file's status.
			this.params.setFileWriter(this);
			FileRowService.getInstance().fillFileInfoAboutFileStatus(this.params.getRowFile(), this.params.getFile());
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		isInProgress = false;
		if (C.debug)Log.d("download file: ", "finish download file (" + result + "): " + this.params.getFile().getName());

		try {
			// Exceptions are dropped here and in onCancelled, so a context that is not an
			// Activity, or a missing row, only skips the remaining steps.
			ApiHelper.hideInfoBox((Activity) this.params.getContext());

			if (API_RETURN_CODE == C.KO_NO_NETWORK) {
				ApiHelper.showNoNetworkError((Activity) this.params.getContext());
			}
			FileRowService.getInstance().fillFileInfoAboutFileStatus(this.params.getRowFile(), this.params.getFile());
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCancelled() {
		isInProgress = false;
		if (C.debug)Log.d("download file: ", "cancel download file: " + this.params.getFile().getName());
		this.params.setCancel(true);

		try {
			this.params.setFinish(true);
			FileRowService.getInstance().fillFileInfoAboutFileStatus(this.params.getRowFile(), this.params.getFile());
			super.onCancelled();
		} catch (Exception e) {
		}
	}

	public boolean isInProgress() {
		return isInProgress;
	}

	public int getProgress() {
		return progress;
	}

}
