/*
 * Uploads one local file to C.UPLOAD_URL as a multipart POST carrying the file name, the user's
 * token, the target folder and the private and adult flags. The request body is wrapped in
 * ProgressHttpEntityWrapper, which writes through ProgressFilterOutputStream, so every chunk sent
 * reports a percentage to ProgressCallback. That callback calls publishProgress, and
 * onProgressUpdate shows the value in the row's progress label on the UI thread. onPostExecute
 * then marks the params done, hides the label when the upload succeeded and reloads the owning
 * list.
 */
package cz.velsazo.load;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cz.velsazo.C;
import cz.velsazo.R;
import cz.velsazo.User;
import cz.velsazo.api.response.StatusResponse;
import cz.velsazo.help.WebshareHttpClient;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Runs with a single LoadImageParams from the upload constructor and returns true only when the
 * server's status reply is OK. It returns false when sending or reading fails.
 */
public class FileUpload extends AsyncTask<LoadImageParams, Integer, Boolean> {

	/**
	 * Kept from doInBackground so the UI-thread callbacks reach the same row, file and list.
	 */
	private LoadImageParams params;

	@Override
	protected Boolean doInBackground(LoadImageParams... arg0) {
		this.params = arg0[0];

		String urlToConnect = C.UPLOAD_URL;
		// Takes the text after the last slash, for example "/sdcard/a/b.jpg" gives "b.jpg". A path
		// with no slash gives lastIndexOf -1, so the start index is 0 and the whole path is used.
		String filename = this.params.getUploadPath().substring(this.params.getUploadPath().lastIndexOf("/") + 1,
				this.params.getUploadPath().length());

		Log.d("aaaa", filename);
		Log.d("aaaa", this.params.getFolder());

		File fileToUpload = new File(this.params.getUploadPath());
		// The boundary is fixed rather than generated, and this same text separates every part of
		// the body.
		String boundary = "---------------------------31709323398143";

		HttpPost postRequest = new HttpPost(urlToConnect);

		try {
			final MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			entityBuilder.setBoundary(boundary);

			entityBuilder.addTextBody("name", filename);
			entityBuilder.addTextBody("wst", User.getInstance().getToken());
			entityBuilder.addTextBody("folder", this.params.getFolder());
			// Flags reach the server as the strings "1" or "0".
			entityBuilder.addTextBody("private", this.params.isPrivate() ? "1" : "0");
			entityBuilder.addTextBody("adult", this.params.isAdult() ? "1" : "0");

			entityBuilder.addBinaryBody("file", fileToUpload, ContentType.TEXT_PLAIN, filename);

			// Called on the upload thread while bytes are written; the cast truncates, so 37.9 is
			// published as 37.
			ProgressCallback progressCallback = new ProgressCallback() {
				@Override
				public void progress(float progress) {
					publishProgress((int) progress);
				}
			};

			ProgressHttpEntityWrapper progressHttpEntityWrapper = new ProgressHttpEntityWrapper(entityBuilder.build(),
					progressCallback);

			postRequest.setEntity(progressHttpEntityWrapper);

		} catch (Exception ex) {
			// If building the body throws, the error is only printed and the request below is
			// still sent.
			ex.printStackTrace();
		}

		try {
			HttpClient client = new WebshareHttpClient();

			// The body is written through the progress wrapper inside this call, so all progress
			// updates are published before it returns.
			HttpResponse response = client.execute(postRequest);
			// The reply's status tells whether the server took the file.
			boolean isOK = new StatusResponse(response).isOK();
			HttpEntity resEntity = response.getEntity();

			if (resEntity != null) {
				// Drains what is left of the response so the connection can be released.
				resEntity.consumeContent();
			}
			return isOK;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);

		Log.d("aaaa", progress[0] + "");

		// Upload params keep the row null unless setRowFile was called, and then no progress is
		// shown.
		if (this.params.getRowFile() != null) {

			TextView progressTV;
			// The label is shown only while the file reports isUpload; otherwise each update hides
			// it.
			if (this.params.getFile().isUpload()) {
				progressTV = (TextView) this.params.getRowFile().findViewById(R.id.list_file_item_progress_t);
				progressTV.setVisibility(View.VISIBLE);
				progressTV.setText(progress[0] + " %");

			} else {
				progressTV = (TextView) this.params.getRowFile().findViewById(R.id.list_file_item_progress_t);
				progressTV.setVisibility(View.GONE);
			}

		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			// Set before anything else and whatever the result, so isDone turns true even after a
			// failed upload.
			params.setDone(true);
			if (result && this.params.getRowFile() != null) {
				TextView progressTV = (TextView) this.params.getRowFile().findViewById(R.id.list_file_item_progress_t);
				progressTV.setVisibility(View.GONE);
			}
			if (this.params.getListView() != null) {
				this.params.getListView().reloadFiles();
			}

		} catch (Exception e) {
		}
	}

	public interface ProgressCallback {
		void progress(float progress);
	}

	/**
	 * Passes every byte to the wrapped stream and, after each write, reports the bytes sent so far
	 * as a percentage of totalBytes.
	 */
	static class ProgressFilterOutputStream extends FilterOutputStream {
		private final ProgressCallback progressCallback;
		private long transferred;
		private long totalBytes;

		ProgressFilterOutputStream(final OutputStream out, final ProgressCallback progressCallback,
				final long inTotalBytes) {
			super(out);
			this.progressCallback = progressCallback;
			this.transferred = 0;
			this.totalBytes = inTotalBytes;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Overridden because FilterOutputStream's own array write would push each byte singly
			// through write(int).
			out.write(b, off, len);
			this.transferred += len;
			this.progressCallback.progress(getCurrentProgress());
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			this.progressCallback.progress(getCurrentProgress());
		}

		private float getCurrentProgress() {
			// For example, 2,500 of 10,000 bytes gives 25.0. With totalBytes 0 the float division
			// gives NaN or infinity rather than throwing.
			return (((float) this.transferred / this.totalBytes) * 100);
		}
	}

	private class ProgressHttpEntityWrapper extends HttpEntityWrapper {

		public final ProgressCallback progressCallback;

		public ProgressHttpEntityWrapper(final HttpEntity entity, final ProgressCallback progressCallback) {
			super(entity);
			this.progressCallback = progressCallback;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			// A stream that already counts is used as it is, so it is never wrapped twice; the
			// total is the wrapped entity's content length.
			this.wrappedEntity
					.writeTo(out instanceof ProgressFilterOutputStream ? out : new ProgressFilterOutputStream(out,
							progressCallback, getContentLength()));
		}
	}

}
