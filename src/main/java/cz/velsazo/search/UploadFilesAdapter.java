/*
 * Draws upload rows for a SearchFile list, reusing convertView when its tag is the expected layout
 * marker and inflating a new row otherwise. Positions at or past the list get a blank white row.
 * Filled rows show name, a detail line, a type icon and a choose box; there are no buttons and no
 * background loading.
 */
package cz.velsazo.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.help.ApiHelper;

import java.util.List;

public abstract class UploadFilesAdapter extends ResultAdapter{

	public UploadFilesAdapter(List<SearchFile> rowItems, Context context) {
		super(rowItems, context);
	}
		
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// the tag strings mark which layout a recycled row was inflated from
		if (rowItems.size() <= position) {
			// A fresh blank row gets the blank-row marker. A recycled view is kept only when its
			// tag still equals that marker, so its tag must be non-null.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.white_row_upload_file, null);
				convertView.setTag("2130903136");
			} else {
				if (!convertView.getTag().equals("2130903136")) {
					convertView = layoutInflater.inflate(R.layout.white_row_upload_file, null);
					convertView.setTag("2130903136");
				}
			}
		} else {
			
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.upload_file_row, null);
				convertView.setTag("2130903127");
			} else {
				if (!convertView.getTag().equals("2130903127")) {
					convertView = layoutInflater.inflate(R.layout.upload_file_row, null);
					convertView.setTag("2130903127");
				}
			}
			
			convertView.setTag(rowItems.get(position).getIdent());
			((TextView)convertView.findViewById(R.id.upload_file_item_name_t)).setText(rowItems.get(position).getName());
			String detailString;
			// Folders show their created text. Files show size, unit, a comma and the created
			// text.
			if (rowItems.get(position).getType().equals("folder")) {
				detailString = rowItems.get(position).getCreated();
			} else {
				detailString = ApiHelper.formatBytesValue(String.valueOf(rowItems.get(position).getSize()), 2)+ApiHelper.formatBytesUnit(String.valueOf(rowItems.get(position).getSize()))+", "+rowItems.get(position).getCreated();
			}
			((TextView)convertView.findViewById(R.id.upload_file_item_size_t)).setText(detailString);
			
			ImageView image = (ImageView)convertView.findViewById(R.id.upload_file_item_image);
			if (rowItems.get(position).getType().equals("folder")) {
				image.setImageResource(R.drawable.icondirectoryempty);
			} else {
				// The icon is looked up by name from the lowercased type: type "PDF" looks for
				// drawable/iconfilepdf. getIdentifier gives 0 when no such drawable exists, which
				// leads to the ApiHelper default icon if one is known, else iconfileunknown.
				String uri = "drawable/"+"iconfile"+rowItems.get(position).getType().toLowerCase();  
				int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
				if (imageResource != 0) {
					image.setImageResource(imageResource);
				} else {
					if (ApiHelper.findDefaultBigIcon(rowItems.get(position).getType()) != -1) {
						image.setImageResource(ApiHelper.findDefaultIcon(rowItems.get(position).getType()));
					} else {
						image.setImageResource(R.drawable.iconfileunknown);
					}
				}
			}		
			
			// The choose box shows only in choose mode, and its image follows isSelected.
			if (isChooseMode()) {
				convertView.findViewById(R.id.upload_file_item_choose).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.upload_file_item_choose).setVisibility(View.GONE);
			}
			((ImageView)convertView.findViewById(R.id.upload_file_item_choose)).setImageResource(rowItems.get(position).isSelected() ? R.drawable.checkboxbuttonchosen : R.drawable.checkboxbuttonunchosen);
			
		}
		return convertView;
	}
	
	/**
	 * Subclasses decide whether rows show the choose box.
	 */
	abstract public boolean isChooseMode();
}
