/*
 * Draws wanted-download rows from a SearchFile list, reusing convertView when its tag is the
 * expected layout marker; positions at or past the list get a blank white row. Filled rows show
 * name, size with an optional end date, share and delete buttons, a choose box and the file
 * status. File info is fetched once through UpdateFileRow, and both buttons hand the file at the
 * row's position to the WantDownloadFragment.
 */
package cz.velsazo.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.velsazo.CustomOnTouchListener;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.load.LoadImageParams;
import cz.velsazo.load.UpdateFileRow;
import cz.velsazo.screen.fragments.WantDownloadFragment;
import cz.velsazo.service.FileInfoSetHelp;
import cz.velsazo.service.FileRowService;

import java.util.ArrayList;
import java.util.List;

public abstract class WantAdapter extends ResultAdapter{

	private WantDownloadFragment listView;
	

	public WantAdapter(List<SearchFile> rowItems, Context context, WantDownloadFragment listView) {
		super(rowItems, context);
		this.listView = listView;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A position at or past the list gets the blank want row, reused only when the recycled
		// view carries its marker.
		if (rowItems.size() <= position) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.white_row_want, null);
				convertView.setTag("2130903137");
			} else {
				if (!convertView.getTag().equals("2130903137")) {
					convertView = layoutInflater.inflate(R.layout.white_row_want, null);
					convertView.setTag("2130903137");
				}
			}
		} else {
			// Filled rows reuse a recycled view only if it carries the want_row marker, else
			// inflate a new one.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.want_row, null);
				convertView.setTag("2130903132");
			} else {
				if (!convertView.getTag().equals("2130903132")) {
					convertView = layoutInflater.inflate(R.layout.want_row, null);
					convertView.setTag("2130903132");
				}
			}
			
			((TextView)convertView.findViewById(R.id.want_item_name_t)).setText(rowItems.get(position).getName());
			// The end date is added only when getEndedAt is non-empty: an empty value leaves just
			// size and unit, otherwise a comma and the date follow.
			String detailString = ApiHelper.formatBytesValue(String.valueOf(rowItems.get(position).getSize()), 2)+ApiHelper.formatBytesUnit(String.valueOf(rowItems.get(position).getSize()))+(rowItems.get(position).getEndedAt().isEmpty() ? "" : ", "+rowItems.get(position).getEndedAt());
			((TextView)convertView.findViewById(R.id.want_item_size_t)).setText(detailString);
			
			// Info is loaded once. The loading flag stops a second UpdateFileRow while one is
			// still running.
			// The file records its current row, and the tag is replaced by the ident, overwriting
			// the layout marker.
			rowItems.get(position).setActualRowView(convertView);
			convertView.setTag(rowItems.get(position).getIdent());
			if (rowItems.get(position).isLoadedInfo()) {
				FileInfoSetHelp.setImageOfFile(rowItems.get(position), context);
			} else {
				if (!rowItems.get(position).isLoadingInfo()) {
					ApiHelper.executeAsyncTask(new UpdateFileRow(), new LoadImageParams(rowItems.get(position), context));
				}
			}
			// Both click handlers read rowItems at this captured index when clicked.
			final int index = position;
			convertView.findViewById(R.id.want_row_share_b).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listView.showMenuShare(rowItems.get(index));
				}
			});
			convertView.findViewById(R.id.want_row_share_b).setOnTouchListener(new CustomOnTouchListener());
			convertView.findViewById(R.id.want_row_delete_b).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Delete passes the SearchFile object itself in a one-element list, not its
					// ident.
					ArrayList<SearchFile> ids = new ArrayList<SearchFile>();
					ids.add(rowItems.get(index));
					listView.showInfoBoxDelete(ids);
				}
			});
			convertView.findViewById(R.id.want_row_delete_b).setOnTouchListener(new CustomOnTouchListener());
			// The choose box shows only in choose mode, and its image follows isSelected.
			if (isChooseMode()) {
				convertView.findViewById(R.id.want_item_choose).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.want_item_choose).setVisibility(View.GONE);
			}
			((ImageView)convertView.findViewById(R.id.want_item_choose)).setImageResource(rowItems.get(position).isSelected() ? R.drawable.checkboxbuttonchosen : R.drawable.checkboxbuttonunchosen);
			
			// Status is filled last, after the tag has become the ident.
			FileRowService.getInstance().fillFileInfoAboutFileStatus(convertView, rowItems.get(position));
		}
		return convertView;
	}
	
	/**
	 * Subclasses decide whether rows show the choose box.
	 */
	abstract public boolean isChooseMode();

}
