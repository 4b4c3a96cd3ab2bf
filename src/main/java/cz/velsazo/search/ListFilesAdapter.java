/*
 * Shows a folder listing whose rows are the listed SearchFile items followed by the pending
 * uploads that Cache holds for the subclass's current path and privacy flag. getCount and getItem
 * both read Cache, so low positions map to files and higher ones to LoadImageParams uploads.
 * getView inflates a new row on every call and fills it with name, detail text, status and action
 * buttons. It also links file and row both ways, so background UpdateFileRow tasks and
 * FileRowService can reach the row later. Subclasses supply the path and whether choose mode is
 * on.
 */
package cz.velsazo.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.velsazo.Cache;
import cz.velsazo.CustomOnTouchListener;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.load.LoadImageParams;
import cz.velsazo.load.UpdateFileRow;
import cz.velsazo.screen.fragments.ListFilesFragment;
import cz.velsazo.service.FileInfoSetHelp;
import cz.velsazo.service.FileRowService;

import java.util.ArrayList;
import java.util.List;

public abstract class ListFilesAdapter extends BaseAdapter{

	protected List<SearchFile> rowItems;
	protected Context context;
	protected LayoutInflater layoutInflater;
	private boolean isPrivate;
	private ListFilesFragment listFile;
	
	
	public ListFilesAdapter(List<SearchFile> rowItems, Context context, boolean isPrivate, ListFilesFragment listFile) {
		this.rowItems = rowItems;
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		this.isPrivate = isPrivate;
		this.listFile = listFile;
	}
	    
	@Override
	public int getCount() {
		// The count is files plus pending uploads for this path and privacy flag: 3 files and 2
		// uploads give 5, and an empty folder with no uploads gives 0.
		return rowItems.size() + Cache.getInstance().getUploadCount(getActualPath(), isPrivate) == 0 ? 0 : rowItems.size() + Cache.getInstance().getUploadCount(getActualPath(), isPrivate);
	}
	
	@Override
	public Object getItem(int position) {
		// Returns one of two types: a SearchFile below rowItems.size(), otherwise a
		// LoadImageParams from Cache. With 3 files, position 4 gives upload index 1.
		return position >= rowItems.size() ? Cache.getInstance().getUploadFile(getActualPath(), isPrivate, position - rowItems.size()) :  rowItems.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}
 
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A position at or past files plus uploads gets a bare white row with nothing bound. The
		// passed convertView is never reused, since each branch inflates a fresh view.
		if (rowItems.size() + Cache.getInstance().getUploadCount(getActualPath(), isPrivate) <= position) {
			convertView = layoutInflater.inflate(R.layout.white_row_list_file, null);
		} else {
			convertView = layoutInflater.inflate(R.layout.list_file_row, null);
			boolean isUpload = false;
			SearchFile file;
			if (position >= rowItems.size()) {
				// positions past the listed files are pending uploads
				LoadImageParams param = (LoadImageParams)getItem(position);
				// An upload may carry no SearchFile, so a blank one is built to give the binding
				// code below something to work on.
				file = param.getFile();
				if (file == null) {
					file = new SearchFile();
				}
				// Name and size come from the upload params and overwrite whatever the file held.
				// The params also get this row and the fragment, and the file is flagged as an
				// upload, which later hides the progress-free layout parts, the action buttons and
				// the choose box.
				file.setName(param.getFileName());
				file.setSize(param.getFileSize());
				param.setRowFile(convertView);
				isUpload = true;
				file.setUpload(true);
				param.setListFilesFragment(listFile);
				
			} else {
				// A listed file records this row, tags it with its ident and gets its status
				// filled before the folder check below.
				rowItems.get(position).setActualRowView(convertView);
				convertView.setTag(rowItems.get(position).getIdent());
				FileRowService.getInstance().fillFileInfoAboutFileStatus(convertView, rowItems.get(position));
				file = rowItems.get(position);
				
			}
            // Folders swap in their own layout after the steps above ran on the file layout, so
            // the folder view gets the tag and status again, and the next line points the file at
            // the view that is actually returned.
            if (file.getType().equals("folder")) {
            	convertView = layoutInflater.inflate(R.layout.list_file_folder, null);
            	convertView.setTag(file.getIdent());
            	FileRowService.getInstance().fillFileInfoAboutFileStatus(convertView, file);
            }
            file.setActualRowView(convertView);
			((TextView)convertView.findViewById(R.id.list_file_item_name_t)).setText(file.getName());
			String detailString;
			// Folders show only their created text. Files show the formatted size and unit, then
			// either the upload_info string for uploads or the created text.
			if (file.getType().equals("folder")) {
				detailString = file.getCreated();
			} else {
				detailString = ApiHelper.formatBytesValue(String.valueOf(file.getSize()), 2)+ApiHelper.formatBytesUnit(String.valueOf(file.getSize()))+", "+(isUpload ? context.getResources().getString(R.string.upload_info) : file.getCreated());
			}
			((TextView)convertView.findViewById(R.id.list_file_item_size_t)).setText(detailString);
			
			if (!isUpload) {
				// Only uploads keep the progress text visible.
				convertView.findViewById(R.id.list_file_item_progress_t).setVisibility(View.GONE);
			}
						
			// Info is loaded once. While isLoadingInfo is true a rebind does not start a second
			// UpdateFileRow, and the task gets the current path and privacy flag.
			if (file.isLoadedInfo()) {
				FileInfoSetHelp.setImageOfFile(file, context);
			} else {
				if (!file.isLoadingInfo()) {
					ApiHelper.executeAsyncTask(new UpdateFileRow(), new LoadImageParams(file, getActualPath(), context, isPrivate, false, null));
				}
			}
			// The listeners below read the file from this param when clicked, not when bound.
			final LoadImageParams param = new LoadImageParams(file, convertView, context);

			// Folders get no offline button wiring, and uploads have the button hidden.
			if (!file.getType().equals("folder")) {
				convertView.findViewById(R.id.private_file_row_go_offline_b).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						listFile.goOfflineFile(param.getFile());
					}
				});
				if (isUpload) {
					convertView.findViewById(R.id.private_file_row_go_offline_b).setVisibility(View.GONE);
				} else {
					convertView.findViewById(R.id.private_file_row_go_offline_b).setVisibility(View.VISIBLE);
				}
				convertView.findViewById(R.id.private_file_row_go_offline_b).setOnTouchListener(new CustomOnTouchListener());
			}
			
			// Share, rename and delete are wired for every row but hidden for uploads.
			convertView.findViewById(R.id.private_file_row_share_b).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listFile.showMenuShare(param.getFile().getUrl());
				}
			});
			convertView.findViewById(R.id.private_file_row_share_b).setOnTouchListener(new CustomOnTouchListener());
			if (isUpload) {
				convertView.findViewById(R.id.private_file_row_share_b).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.private_file_row_share_b).setVisibility(View.VISIBLE);
			}
			
			convertView.findViewById(R.id.private_file_row_rename_b).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					listFile.renameFileShow(param.getFile());
				}
			});
			convertView.findViewById(R.id.private_file_row_rename_b).setOnTouchListener(new CustomOnTouchListener());
			if (isUpload) {
				convertView.findViewById(R.id.private_file_row_rename_b).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.private_file_row_rename_b).setVisibility(View.VISIBLE);
			}
		
			convertView.findViewById(R.id.private_file_row_delete_b).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Delete sends a one-element list holding just this file's ident to the
					// fragment's confirm box.
					ArrayList<String> idents = new ArrayList<String>();
					idents.add(param.getFile().getIdent());
					listFile.showInfoBoxDelete(idents);
				}
			});
			

			convertView.findViewById(R.id.private_file_row_delete_b).setOnTouchListener(new CustomOnTouchListener());
			if (isUpload) {
				convertView.findViewById(R.id.private_file_row_delete_b).setVisibility(View.GONE);
			} else {
				convertView.findViewById(R.id.private_file_row_delete_b).setVisibility(View.VISIBLE);
			}
			// The choose box shows only in choose mode and never for uploads, though its image
			// still follows isSelected.
			if (isChooseMode() && !isUpload) {
				convertView.findViewById(R.id.list_file_item_choose).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.list_file_item_choose).setVisibility(View.GONE);
			}
			((ImageView)convertView.findViewById(R.id.list_file_item_choose)).setImageResource(file.isSelected() ? R.drawable.checkboxbuttonchosen : R.drawable.checkboxbuttonunchosen);
		}
		return convertView;
		
	}

	/**
	 * getActualPath keys every Cache upload lookup and the UpdateFileRow params; isChooseMode
	 * controls the choose box.
	 */
	abstract public String getActualPath();
	abstract public boolean isChooseMode();
	
}
