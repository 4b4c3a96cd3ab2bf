/*
 * Carries the inputs and shared state for the background tasks in this package: the SearchFile, a
 * context and whichever target views a task needs. Each constructor fills only the fields one kind
 * of task reads and leaves the others null or false. The tasks also write back into the object:
 * FileUpload sets done, and FileWriter sets cancel, finish and itself. The object therefore holds
 * a task's status after the task has ended.
 */
package cz.velsazo.load;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import cz.velsazo.SearchFile;
import cz.velsazo.screen.fragments.ListFilesFragment;

import java.util.ArrayList;

public class LoadImageParams {

	private SearchFile			file;
	private ImageView				image;
	private Context					context;
	/**
	 * Row view whose progress label and status the upload and download tasks update.
	 */
	private View						rowFile;
	/**
	 * Local path of the file to upload; UpdateFileRow also passes it on when the file is a folder.
	 */
	private String					uploadPath;
	private boolean					isAdult;
	private boolean					isPrivate;
	private String					folder;
	/**
	 * Set by FileUpload when it ends, whether or not the upload succeeded.
	 */
	private boolean					isDone			= false;
	private ListFilesFragment	listFile;
	/**
	 * Views that LoadStripeImages fills with equal slices of the stripe bitmap, in list order.
	 */
	private ArrayList<ImageView>	images;

	private String						fileName;
	private String						fileSize;
	/**
	 * The download task that last published progress for this file's row.
	 */
	private FileWriter				fileWriter;

	/**
	 * Both flags are set when a download is cancelled, and cancel is also set when the download
	 * loop stops.
	 */
	private boolean					finish		= false;
	private boolean					isCancel		= false;

	/**
	 * For LoadStripeImages when the file has more than one stripe.
	 */
	public LoadImageParams(SearchFile file, ArrayList<ImageView> images, Context context) {
		this.file = file;
		this.images = images;
		this.context = context;
	}

	/**
	 * For a single target view, as used by LoadImgImages and by LoadStripeImages with one stripe.
	 */
	public LoadImageParams(SearchFile file, ImageView image, Context context) {
		this.file = file;
		this.image = image;
		this.context = context;
	}

	/**
	 * For FileWriter and FileUpload, which update the given row.
	 */
	public LoadImageParams(SearchFile file, View rowFile, Context context) {
		this.file = file;
		this.rowFile = rowFile;
		this.context = context;

	}

	/**
	 * Used by UpdateFileRow from the search, want, history and downloaded lists, which refresh a
	 * file's info without a folder path; UpdateFileRow then finds the row through the file.
	 */
	public LoadImageParams(SearchFile file, Context context) {
		this.file = file;
		this.context = context;
	}

	/**
	 * Upload constructor: the row stays null and done stays false until FileUpload ends.
	 */
	public LoadImageParams(SearchFile file, String path, Context context, boolean isPrivate, boolean isAdult,
			String folder) {
		this.file = file;
		this.uploadPath = path;
		this.context = context;
		this.isAdult = isAdult;
		this.isPrivate = isPrivate;
		this.folder = folder;
		rowFile = null;
		setDone(false);
	}

	public SearchFile getFile() {
		return file;
	}

	public ImageView getImage() {
		return image;
	}

	public ArrayList<ImageView> getImages() {
		return images;
	}

	public Context getContext() {
		return context;
	}

	public View getRowFile() {
		return rowFile;
	}

	public void setRowFile(View rowFile) {
		this.rowFile = rowFile;
	}

	public String getUploadPath() {
		return uploadPath;
	}

	public boolean isPrivate() {
		return isPrivate;
	}

	public void setPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public boolean isAdult() {
		return isAdult;
	}

	public void setAdult(boolean isAdult) {
		this.isAdult = isAdult;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public boolean isDone() {
		return isDone;
	}

	public void setDone(boolean isDone) {
		this.isDone = isDone;
	}

	public ListFilesFragment getListView() {
		return listFile;
	}

	public void setListFilesFragment(ListFilesFragment listFile) {
		this.listFile = listFile;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public FileWriter getFileWriter() {
		return fileWriter;
	}

	public void setFileWriter(FileWriter fileWriter) {
		this.fileWriter = fileWriter;
	}

	public boolean isFinish() {
		return finish;
	}

	public void setFinish(boolean finish) {
		this.finish = finish;
	}

	public boolean isCancel() {
		return isCancel;
	}

	public void setCancel(boolean isCancel) {
		this.isCancel = isCancel;
	}
}
