/*
 * Draws search results, each row freshly inflated with name, size, a queue toggle, a share button
 * and a choose box. The queue button runs an AsyncTask that updates the file through Api, then
 * queues or dequeues it by ident. On the UI thread the task flips the file's queued flag only when
 * both calls succeeded. File and row are linked through setActualRowView, and file info is fetched
 * once through UpdateFileRow.
 */
package cz.velsazo.search;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cz.velsazo.C;
import cz.velsazo.CustomOnTouchListener;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.api.Api;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.exceprions.TokenExpiredException;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.load.LoadImageParams;
import cz.velsazo.load.UpdateFileRow;
import cz.velsazo.screen.fragments.SearchResultFragment;
import cz.velsazo.service.FileInfoSetHelp;
import cz.velsazo.service.FileRowService;

import java.util.List;

public abstract class SearchResultAdapter extends ResultAdapter{

	private SearchResultFragment listView;
	
	
	
	public SearchResultAdapter(List<SearchFile> rowItems, Context context, SearchResultFragment listView) {
		super(rowItems, context);
		this.listView = listView;
	}

	abstract public boolean isChooseMode();
	
	@SuppressLint({ "ViewHolder", "InflateParams" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// convertView is ignored and a new row inflated each time. The row tag is the file's
		// ident.
		convertView = layoutInflater.inflate(R.layout.search_result_item, null);

		convertView.setTag(rowItems.get(position).getIdent());
		((TextView)convertView.findViewById(R.id.search_result_item_name_t)).setText(rowItems.get(position).getName());
		// The detail line holds only size and unit, with no date.
		String detailString = ApiHelper.formatBytesValue(String.valueOf(rowItems.get(position).getSize()), 2)+ApiHelper.formatBytesUnit(String.valueOf(rowItems.get(position).getSize()));
		((TextView)convertView.findViewById(R.id.search_result_item_size_t)).setText(detailString);
		
		rowItems.get(position).setActualRowView(convertView);
		convertView.setTag(rowItems.get(position).getIdent());
		if (rowItems.get(position).isLoadedInfo()) {
			FileInfoSetHelp.setImageOfFile(rowItems.get(position), context);
		} else {
			if (!rowItems.get(position).isLoadingInfo()) {
				ApiHelper.executeAsyncTask(new UpdateFileRow(), new LoadImageParams(rowItems.get(position), context));
			}
		}
		final int index = position;
		Button queueButton = (Button)convertView.findViewById(R.id.search_result_row_later_b);
		// The queue button's tag is the SearchFile itself, which the task reads back in its
		// initializer.
		queueButton.setTag(rowItems.get(position));
		queueButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// Open swipe menus are closed before the network work starts.
				listView.closeSwipeMenuItems();
				// toggles the file between queued and not queued
				new AsyncTask<Void, Void, Boolean>() {
					SearchFile file;
					// C.OK_ALL by default. C.KO_NO_NETWORK marks a missing network, which onPostExecute reports as an
					// error.
					int API_RETURN_CODE;
					
					{
				        // This initializer runs when the task is built on the UI thread, so the
				        // file is taken from the clicked view at click time.
				        file = (SearchFile)v.getTag();
				        API_RETURN_CODE = C.OK_ALL;
					}
					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							// The file is updated first. An expired token here is ignored and the
							// toggle still runs, while no network ends the task with false and the
							// no-network code.
							new Api(context).updateFile(file);
						} catch (NoNetworkErrorException e) {
							API_RETURN_CODE = C.KO_NO_NETWORK;
							return false;
						} catch (TokenExpiredException e) {
						}
						// An unqueued file is queued and a queued one dequeued. An expired token
						// returns false without the network code, so no error box appears.
						if (!file.isQueued()) {
							try {
								new Api(context).queueFile(file.getIdent());
							} catch (TokenExpiredException e) {
								return false;
							} catch (NoNetworkErrorException e) {
								API_RETURN_CODE = C.KO_NO_NETWORK;
								return false;
							}
						} else {
							try {
								new Api(context).dequeueFile(file.getIdent());
							} catch (NoNetworkErrorException e) {
								API_RETURN_CODE = C.KO_NO_NETWORK;
								return false;
							} catch (TokenExpiredException e) {
								return false;
							}
						}
						return true;
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						try {
						// Context is cast to Activity, and any exception in this block is caught,
						// so a failure here skips the flag flip silently.
						ApiHelper.hideInfoBox((Activity)context);
						if (API_RETURN_CODE == C.KO_NO_NETWORK) {
							ApiHelper.showNoNetworkError((Activity)context);
						}
						// The local flag flips only on success: not queued becomes "1", queued
						// becomes "0".
						if (result) {
							if (!file.isQueued()) {
								file.setQueued("1");
							} else {
								file.setQueued("0");
							}
						}
						} catch (Exception e) {
				        } 
					}
				}.execute();
			}
		});
		convertView.findViewById(R.id.search_result_row_later_b).setOnTouchListener(new CustomOnTouchListener());
		convertView.findViewById(R.id.search_result_row_share_b).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Share passes the whole SearchFile at the captured position, read at click time.
				listView.showMenuShare(rowItems.get(index));
			}
		});
		convertView.findViewById(R.id.search_result_row_share_b).setOnTouchListener(new CustomOnTouchListener());
		if (isChooseMode()) {
			convertView.findViewById(R.id.search_result_item_choose).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.search_result_item_choose).setVisibility(View.GONE);
		}
		((ImageView)convertView.findViewById(R.id.search_result_item_choose)).setImageResource(rowItems.get(position).isSelected() ? R.drawable.checkboxbuttonchosen : R.drawable.checkboxbuttonunchosen);
			
		// Status is filled after all other bindings on the row.
		FileRowService.getInstance().fillFileInfoAboutFileStatus(convertView, rowItems.get(position));
		return convertView;
	}
	

}
