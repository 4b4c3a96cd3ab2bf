/*
 * Base for adapters over a fixed SearchFile list: count and item come straight from rowItems, the
 * position serves as the id, and each subclass must draw its own rows in getView.
 */
package cz.velsazo.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cz.velsazo.SearchFile;

import java.util.List;

public abstract class ResultAdapter extends BaseAdapter{

	protected List<SearchFile> rowItems;
	protected Context context;
	protected LayoutInflater layoutInflater;
	
	
	public ResultAdapter(List<SearchFile> rowItems, Context context) {
		this.rowItems = rowItems;
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}
	    
	@Override
	public int getCount() {
		return rowItems.size();
	}
	
	@Override
	public Object getItem(int position) {
		return rowItems.get(position);
	}
 
	@Override
	public long getItemId(int position) {
		return position;
	}
 
	@Override
	public abstract View getView(int position, View convertView, ViewGroup parent);
	
}
