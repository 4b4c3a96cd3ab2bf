/*
 * Builds list rows for downloaded files on top of ResultAdapter's rowItems, layoutInflater and
 * context. A position with an item gets a downloaded_row showing name, size, end time, image and
 * status, with share and delete buttons that call back into DownloadedFragment. A position with no
 * item gets a blank white_row_history filler. Subclasses decide through isChooseMode whether the
 * selection checkbox is shown.
 */
package cz.velsazo.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.velsazo.CustomOnTouchListener;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.load.LoadImageParams;
import cz.velsazo.load.UpdateFileRow;
import cz.velsazo.screen.fragments.DownloadedFragment;
import cz.velsazo.service.FileInfoSetHelp;
import cz.velsazo.service.FileRowService;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads files adapter.
 * 
 */
public abstract class DownloadedAdapter extends ResultAdapter {

	/**
	 * Download files fragment to manage view.
	 */
	private DownloadedFragment listFile;

	/**
	 * The fragment is kept so that row buttons can hand share and delete actions to it.
	 */
	public DownloadedAdapter(List<SearchFile> items, Context context, DownloadedFragment listFile) {
		super(items, context);
		this.listFile = listFile;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A recycled view is kept only when its tag string matches the layout this position needs.
		// A null or mismatched view is replaced by a newly inflated, tagged row.
		if (rowItems.size() <= position) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.white_row_history, null);
				convertView.setTag("2130903133");
			} else {
				if (!convertView.getTag().equals("2130903133")) {
					convertView = layoutInflater.inflate(R.layout.white_row_history, null);
					convertView.setTag("2130903133");
				}
			}

		} else {

			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.downloaded_row, null);
				convertView.setTag("2130903081");
			} else {
				if (!convertView.getTag().equals("2130903081")) {
					convertView = layoutInflater.inflate(R.layout.downloaded_row, null);
					convertView.setTag("2130903081");
				}
			}

			convertView.setTag(rowItems.get(position).getIdent());

			((TextView) convertView.findViewById(R.id.downloaded_item_name_t)).setText(rowItems.get(position).getName());

			// The detail text joins the size value formatted to two places, its unit, a comma and
			// the end time. The size is passed as a string because the formatting helpers take
			// strings.
			String detailString = ApiHelper.formatBytesValue(String.valueOf(rowItems.get(position).getSize()), 2) + ApiHelper.formatBytesUnit(String.valueOf(rowItems.get(position).getSize())) + ", " + rowItems.get(position).getEndedAt();
			((TextView) convertView.findViewById(R.id.downloaded_item_size_t)).setText(detailString);

			// The item keeps a reference to this row view, and the tag is then set to the item
			// ident, replacing the layout tag.
			rowItems.get(position).setActualRowView(convertView);
			convertView.setTag(rowItems.get(position).getIdent());
			// Once image info is loaded it is applied directly. Otherwise an UpdateFileRow task is
			// started for the item, unless the item reports a load already running, so redrawing
			// the row does not start a second task.
			if (rowItems.get(position).isLoadedInfo()) {
				// image is set
				FileInfoSetHelp.setImageOfFile(rowItems.get(position), context);
			} else {
				if (!rowItems.get(position).isLoadingInfo()) {
					ApiHelper.executeAsyncTask(new UpdateFileRow(), new LoadImageParams[] { new LoadImageParams(rowItems.get(position), context) });
				}
			}

			// The listeners capture position and read rowItems at click time, so they act on
			// whatever item sits at that index when pressed.
			convertView.findViewById(R.id.downloaded_row_share_b).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listFile.showMenuShare(rowItems.get(position));
				}
			});

			convertView.findViewById(R.id.downloaded_row_share_b).setOnTouchListener(new CustomOnTouchListener());

			convertView.findViewById(R.id.downloaded_row_delete_b).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Delete hands the item itself to the fragment, wrapped in a one-element list.
					ArrayList<SearchFile> ids = new ArrayList<SearchFile>();
					ids.add(rowItems.get(position));
					listFile.showInfoBoxDelete(ids);
				}
			});
			convertView.findViewById(R.id.downloaded_row_delete_b).setOnTouchListener(new CustomOnTouchListener());

			if (isChooseMode()) {
				convertView.findViewById(R.id.downloaded_item_choose).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.downloaded_item_choose).setVisibility(View.GONE);
			}

			((ImageView) convertView.findViewById(R.id.downloaded_item_choose)).setImageResource(rowItems.get(position).isSelected() ? R.drawable.checkboxbuttonchosen : R.drawable.checkboxbuttonunchosen);

			FileRowService.getInstance().fillFileInfoAboutFileStatus(convertView, rowItems.get(position));

		}

		return convertView;
	}

	/**
	 * Get value about edit mode.
	 * 
	 * @return boolean is choose mode
	 */
	public abstract boolean isChooseMode();
}
