/*
 * Builds list rows for the download history on top of ResultAdapter's rowItems, layoutInflater and
 * context. Positions with an item use history_row, which shows name, size with end time, file
 * image and status. It also has a selection checkbox controlled by the subclass through
 * isChooseMode, and share and delete buttons that call back into HistoryFragment. Positions past
 * the end of rowItems get a blank white_row_history filler.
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
import cz.velsazo.screen.fragments.HistoryFragment;
import cz.velsazo.service.FileInfoSetHelp;
import cz.velsazo.service.FileRowService;

import java.util.ArrayList;
import java.util.List;

/**
 * Download history adapter.
 * 
 */
public abstract class HistoryAdapter extends ResultAdapter {

	/**
	 * History fragment to manage view.
	 */
	private HistoryFragment listFile;

	public HistoryAdapter(List<SearchFile> items, Context context, HistoryFragment listFile) {
		super(items, context);
		this.listFile = listFile;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A recycled view is kept only when its tag string matches the layout needed for this
		// position. A null or mismatched view is replaced by a newly inflated, tagged row.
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
				convertView = layoutInflater.inflate(R.layout.history_row, null);
				convertView.setTag("2130903112");
			} else {
				if (!convertView.getTag().equals("2130903112")) {
					convertView = layoutInflater.inflate(R.layout.history_row, null);
					convertView.setTag("2130903112");
				}
			}

			((TextView) convertView.findViewById(R.id.history_item_name_t)).setText(rowItems.get(position).getName());
			// The size is formatted to two places, followed by its unit, a comma and the end time.
			String detailString = ApiHelper.formatBytesValue(String.valueOf(rowItems.get(position).getSize()), 2) + ApiHelper.formatBytesUnit(String.valueOf(rowItems.get(position).getSize())) + ", " + rowItems.get(position).getEndedAt();
			((TextView) convertView.findViewById(R.id.history_item_size_t)).setText(detailString);

			// Setting the row view on the item and tagging the view with the ident ties the row
			// and its item together for the image and status updates below.
			rowItems.get(position).setActualRowView(convertView);
			convertView.setTag(rowItems.get(position).getIdent());
			if (rowItems.get(position).isLoadedInfo()) {
				// image is set
				FileInfoSetHelp.setImageOfFile(rowItems.get(position), context);
			} else {
				// A load task starts only when info is neither loaded nor marked as loading, so
				// repeated redraws of one row do not queue duplicate tasks.
				if (!rowItems.get(position).isLoadingInfo()) {
					ApiHelper.executeAsyncTask(new UpdateFileRow(), new LoadImageParams[] { new LoadImageParams(rowItems.get(position), context) });
				}
			}

			convertView.findViewById(R.id.history_row_share_b).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listFile.showMenuShare(rowItems.get(position));
				}
			});

			convertView.findViewById(R.id.history_row_share_b).setOnTouchListener(new CustomOnTouchListener());

			convertView.findViewById(R.id.history_row_delete_b).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Delete here works on download IDs, so the one-element list holds the
					// getDownloadID string rather than the item.
					ArrayList<String> ids = new ArrayList<String>();
					ids.add(rowItems.get(position).getDownloadID());
					listFile.showInfoBoxDelete(ids);
				}
			});
			convertView.findViewById(R.id.history_row_delete_b).setOnTouchListener(new CustomOnTouchListener());

			// Outside choose mode the checkbox is hidden with GONE so it takes no space. Its image
			// still follows isSelected either way.
			if (isChooseMode()) {
				convertView.findViewById(R.id.history_item_choose).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.history_item_choose).setVisibility(View.GONE);
			}

			((ImageView) convertView.findViewById(R.id.history_item_choose)).setImageResource(rowItems.get(position).isSelected() ? R.drawable.checkboxbuttonchosen : R.drawable.checkboxbuttonunchosen);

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
