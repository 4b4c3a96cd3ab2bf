/*
 * Feeds the drawer's list of ItemMenu rows to a ListView and builds a new row view for each
 * position. A row of type C.PROFILE_MENU becomes the header and shows the current User's email and
 * name. Every other row shows its name and icon, in white when its type matches the screen that
 * MainScreen reports as current and in grey otherwise. The context passed in must be a MainScreen,
 * because non-header rows cast it to read the current screen.
 */
package cz.velsazo.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.velsazo.C;
import cz.velsazo.R;
import cz.velsazo.User;
import cz.velsazo.screen.MainScreen;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

	private List<ItemMenu> rowItems;
	private LayoutInflater layoutInflater;
	private Context context;

	public MenuAdapter(List<ItemMenu> items, Context context) {
		this.rowItems = items;
		this.layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}

	public int getCount() {
		return rowItems.size();
	}

	public Object getItem(int position) {
		return rowItems.get(position);
	}

	public long getItemId(int position) {
		// A row's id is simply its position in the list.
		return position;
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates a fresh layout for the row.
		View view = null;
		// A C.PROFILE_MENU row is the header. It shows the email and name from User and ignores the item's
		// display-name resource.
		if(rowItems.get(position).getMenuType() == C.PROFILE_MENU) {
			view = layoutInflater.inflate(R.layout.menu_first_item, null);
			((TextView) view.findViewById(R.id.menu_first_item_email)).setText(User.getInstance().getEmail());
			((TextView) view.findViewById(R.id.menu_first_item_name)).setText(User.getInstance().getUsername());
			((TextView) view.findViewById(R.id.menu_first_item_email)).setTextColor(Color.WHITE);
			((TextView) view.findViewById(R.id.menu_first_item_name)).setTextColor(Color.WHITE);
		} else {
			view = layoutInflater.inflate(R.layout.menu_item, null);
			((TextView) view.findViewById(R.id.menu_item_name)).setText(rowItems.get(position).getMenuDisplayName());
			((ImageView) view.findViewById(R.id.menu_item_image)).setImageResource(rowItems.get(position).getImageResource());
			// Highlighting compares screen types, not positions. For example, after Home is
			// picked, the C.SEARCH_MENU row is white and the rest are grey. The state is only read
			// when a row is rebuilt, and MainScreen.toggleMenu calls notifyDataSetChanged before
			// showing the drawer.
			if(((MainScreen) context).getActualScreen() == rowItems.get(position).getMenuType())
				((TextView) view.findViewById(R.id.menu_item_name)).setTextColor(Color.parseColor("#FFFFFF"));
			else
				((TextView) view.findViewById(R.id.menu_item_name)).setTextColor(Color.parseColor("#808287"));
		}

		return view;
	}
}
