/*
 * Builds a file's detail view on demand and keeps row images in step with the file. showFileDetail
 * inflates one detail at a time into a container and tags it with the file's ident. It then picks
 * a generic, image or video bar from the type, fills the texts and starts background image loads.
 * updateFileViewInfo refills those texts later, only when the tag still matches. setImageOfFile
 * works on the row view the file currently holds, takes thumbnails from Cache or a background
 * load, and hands folder markers to FileRowService.
 */
package cz.velsazo.service;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.velsazo.C;
import cz.velsazo.Cache;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.load.LoadImageParams;
import cz.velsazo.load.LoadImgImages;
import cz.velsazo.load.LoadStripeImages;

import java.util.ArrayList;

/**
 * Fills the file detail (layout file_detail, shown over a fragment's content) and the image of
 * file rows.
 */
public class FileInfoSetHelp {

	/**
	 * Detail types returned by showFileDetail; the fragments wire the download and rating views of
	 * that type (result_file_detail_download_b, _image, _video).
	 */
	private static final int DETAIL_HIDDEN = 0;
	private static final int DETAIL_GENERIC = 1;
	private static final int DETAIL_IMAGE = 2;
	private static final int DETAIL_VIDEO = 3;

	/**
	 * Shows the detail of the file on top of the ViewGroup contentId, or removes it when show is
	 * false or there is no file. The fragment's bottom bar gives way to its detail bar while the
	 * detail is shown. Private files have no votes, so their rating view is hidden.
	 * 
	 * @return 0 when hidden, else 1 generic, 2 image, 3 video
	 */
	public static int showFileDetail(SearchFile file, Activity activity, boolean show, boolean isPrivate, int contentId) {
		// May be null when the activity has no such view; the detail then counts as not shown, but
		// an old detail is still removed and the bars are reset.
		ViewGroup content = (ViewGroup) activity.findViewById(contentId);

		// only one detail at a time
		View oldDetail = activity.findViewById(R.id.file_detail);
		// The lookup covers the whole activity, so a detail shown in any container is removed, not
		// only one in contentId.
		if (oldDetail != null) {
			((ViewGroup) oldDetail.getParent()).removeView(oldDetail);
		}

		// Example: show true with a null file gives false, so the bottom bar returns, the detail
		// bar hides and 0 is returned.
		boolean isShown = show && file != null && content != null;
		setVisibility(activity.findViewById(R.id.file_bottom_bar), !isShown);
		setVisibility(activity.findViewById(R.id.file_bottom_bar_detail), isShown);
		if (!isShown) {
			return DETAIL_HIDDEN;
		}

		// Inflating with attachToRoot false takes content's layout params without adding the view;
		// the single addView below adds it.
		View detail = LayoutInflater.from(activity).inflate(R.layout.file_detail, content, false);
		// updateFileViewInfo refreshes the detail only for the file it shows
		detail.setTag(file.getIdent());
		// the last child is drawn on top
		content.addView(detail);

		int type = getDetailType(file);

		// only the bar of this type is shown
		detail.findViewById(R.id.file_detail_bar).setVisibility(type == DETAIL_GENERIC ? View.VISIBLE : View.GONE);
		detail.findViewById(R.id.file_detail_bar_image).setVisibility(type == DETAIL_IMAGE ? View.VISIBLE : View.GONE);
		detail.findViewById(R.id.file_detail_bar_video).setVisibility(type == DETAIL_VIDEO ? View.VISIBLE : View.GONE);
		// Only the rating view of the chosen type is affected; the other two are inside bars that
		// were just hidden.
		setVisibility(getRatingView(detail, type), !isPrivate);

		fillTexts(detail, file, activity, type);

		ImageView image = (ImageView) detail.findViewById(R.id.file_detail_image);
		// The big type icon goes in first, so an image or video keeps it until the loader sets its
		// picture; generic files always keep the icon.
		image.setImageResource(findBigIcon(file));
		if (type != DETAIL_GENERIC && !TextUtils.isEmpty(file.getImg())) {
			ApiHelper.executeAsyncTask(new LoadImgImages(), new LoadImageParams(file, image, activity));
		}

		if (type == DETAIL_VIDEO) {
			showStripes(detail, file, activity);
		}

		return type;
	}

	/**
	 * Sets the image of the file's row (list_file_item_image): the thumbnail when the file has
	 * one, else the icon of its type. A folder shows whether it holds files, and its offline
	 * marker is refreshed here, because UpdateFileRow checks its offline files just before.
	 */
	public static void setImageOfFile(SearchFile file, Context context) {
		// A file with no attached row, or a row without the image view, is left alone.
		View row = file.getActualRowView();
		if (row == null) {
			return;
		}
		ImageView image = (ImageView) row.findViewById(R.id.list_file_item_image);
		if (image == null) {
			return;
		}

		// A folder never loads a thumbnail, and getType must not be null here.
		if (file.getType().equals("folder")) {
			image.setImageResource(file.isHaveFilesInside() ? R.drawable.files : R.drawable.icondirectoryempty);
			FileRowService.getInstance().fillFileInfoAboutFileStatus(row, file);
			return;
		}

		int icon = ApiHelper.findDefaultIcon(file.getType());
		image.setImageResource(icon != -1 ? icon : R.drawable.iconfileunknown);

		if (!TextUtils.isEmpty(file.getImg())) {
			// A cached bitmap is drawn at once, and no task is started.
			if (Cache.getInstance().haveBitmap(file.getIdent())) {
				image.setImageBitmap(Cache.getInstance().getBitmap(file.getIdent()));
			} else {
				// the icon stays until the thumbnail arrives
				ApiHelper.executeAsyncTask(new LoadImgImages(), new LoadImageParams(file, image, context));
			}
		}
	}

	/**
	 * Refreshes the texts of the shown detail (name, size, type data, votes), e.g. after a vote.
	 * Nothing happens when the detail is closed or shows another file.
	 */
	public static void updateFileViewInfo(SearchFile file, Context context) {
		// The Activity check is needed because the lookup below uses Activity.findViewById.
		if (file == null || !(context instanceof Activity)) {
			return;
		}
		View detail = ((Activity) context).findViewById(R.id.file_detail);
		// The tag holds the ident set in showFileDetail; when another file's detail is open, its
		// ident differs and the texts stay as they are.
		if (detail == null || !file.getIdent().equals(detail.getTag())) {
			return;
		}
		// The type is worked out again from the file, so it matches the bars chosen when the
		// detail opened.
		fillTexts(detail, file, context, getDetailType(file));
	}

	/**
	 * Image by C.imageDefault, video by C.videoDefault, any other type generic.
	 */
	private static int getDetailType(SearchFile file) {
		if (isTypeIn(file.getType(), C.imageDefault)) {
			return DETAIL_IMAGE;
		} else if (isTypeIn(file.getType(), C.videoDefault)) {
			return DETAIL_VIDEO;
		}
		return DETAIL_GENERIC;
	}

	/**
	 * The lists in C are lowercase extensions separated by single spaces.
	 */
	private static boolean isTypeIn(String type, String list) {
		// Padding with spaces makes only whole entries match: for a list "ab cd", type "cd" finds
		// " cd " but "c" does not find " c ". The empty check matters because an empty list gives
		// "  ", which an empty type would match.
		return !type.isEmpty() && (" " + list + " ").contains(" " + type + " ");
	}

	private static void fillTexts(View detail, SearchFile file, Context context, int type) {
		// the name is split at its last dot, the extension keeps the dot (as in UploadFragment)
		String name = file.getName() == null ? "" : file.getName();
		// Example: "movie.part1.avi" gives "movie.part1" and ".avi"; "README" gives "README" and
		// ""; ".bashrc" gives "" and ".bashrc".
		int indexOfType = name.lastIndexOf(".");
		String filename = indexOfType == -1 ? name : name.substring(0, indexOfType);
		String filetype = indexOfType == -1 ? "" : name.substring(indexOfType);
		((TextView) detail.findViewById(R.id.file_detail_name_t)).setText(context.getString(R.string.file_detail_name, filename, filetype));

		((TextView) detail.findViewById(R.id.file_detail_size_t)).setText(ApiHelper.formatBytesValue(file.getSize(), 2) + " " + ApiHelper.formatBytesUnit(file.getSize()));

		// type data, values not known yet are left out
		ArrayList<String> info = new ArrayList<String>();
		// Parts are added in the order length, format, resolution, fps, and joined with ", ".
		if (type == DETAIL_VIDEO) {
			addIfNotEmpty(info, file.getFormatLength());
			addIfNotEmpty(info, file.getFormat());
		}
		if (type == DETAIL_VIDEO || type == DETAIL_IMAGE) {
			if (!TextUtils.isEmpty(file.getWidth()) && !TextUtils.isEmpty(file.getHeight())) {
				info.add(context.getString(R.string.file_detail_resolution, file.getWidth(), file.getHeight()));
			}
		}
		if (type == DETAIL_VIDEO && !TextUtils.isEmpty(file.getFps())) {
			info.add(context.getString(R.string.file_detail_fps, file.getFps()));
		}
		TextView infoT = (TextView) detail.findViewById(R.id.file_detail_info_t);
		infoT.setText(TextUtils.join(", ", info));
		// A generic file never adds a part, so its info line is always hidden rather than left
		// blank.
		infoT.setVisibility(info.isEmpty() ? View.GONE : View.VISIBLE);

		View rating = getRatingView(detail, type);
		// instanceof also returns false on null, so a layout without this rating view is skipped.
		if (rating instanceof TextView) {
			((TextView) rating).setText(context.getString(R.string.file_detail_votes, file.getPositiveVotes(), file.getNegativeVotes()));
		}
	}

	/**
	 * The video stripe: one picture for a single stripe, else the stripe cut into one picture per
	 * frame (LoadStripeImages slices it into the list of image views).
	 */
	private static void showStripes(View detail, SearchFile file, Activity activity) {
		// With no stripe the stripes container keeps its layout visibility and gets no views.
		if (TextUtils.isEmpty(file.getStripe())) {
			return;
		}
		LinearLayout stripes = (LinearLayout) detail.findViewById(R.id.file_detail_stripes);
		stripes.setVisibility(View.VISIBLE);

		// A count of 0 or less still makes one view. The branch below tests getStripeCount() > 1,
		// not count, so counts of 0 and 1 both use the single-view parameters.
		int count = Math.max(file.getStripeCount(), 1);
		ArrayList<ImageView> images = new ArrayList<ImageView>();
		for (int i = 0; i < count; i++) {
			ImageView image = new ImageView(activity);
			image.setAdjustViewBounds(true);
			stripes.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			images.add(image);
		}

		LoadImageParams params;
		if (file.getStripeCount() > 1) {
			params = new LoadImageParams(file, images, activity);
		} else {
			params = new LoadImageParams(file, images.get(0), activity);
		}
		ApiHelper.executeAsyncTask(new LoadStripeImages(), params);
	}

	private static View getRatingView(View detail, int type) {
		if (type == DETAIL_IMAGE) {
			return detail.findViewById(R.id.result_file_detail_rating_image);
		} else if (type == DETAIL_VIDEO) {
			return detail.findViewById(R.id.result_file_detail_rating_video);
		}
		return detail.findViewById(R.id.result_file_detail_rating);
	}

	/**
	 * Big icon of the type, as UploadFragment shows it; the unknown icon when the type has none.
	 */
	private static int findBigIcon(SearchFile file) {
		int icon = ApiHelper.findDefaultBigIcon(file.getType());
		return icon != -1 ? icon : R.drawable.bigiconfileunknown;
	}

	private static void setVisibility(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private static void addIfNotEmpty(ArrayList<String> list, String value) {
		if (!TextUtils.isEmpty(value)) {
			list.add(value);
		}
	}
}
