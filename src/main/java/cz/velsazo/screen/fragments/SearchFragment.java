/*
 * Runs the app's search screen. A non-empty query from the button or the Enter key replaces the
 * content frame with a result fragment, and other buttons open a slide-up add-files menu, the
 * private files list or the VIP screen. The add and share menus share one overlay:
 * createAndAnimateList inflates the menu into files_content, and hideMenu removes it, both
 * flipping isMenuFileShow through enableDisableContent, so each show must be followed by exactly
 * one hide. While the fragment is visible, a connectivity receiver enables or disables the search
 * and add buttons, and a progress bar animates the share of private space still free.
 */
package cz.velsazo.screen.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.velsazo.C;
import cz.velsazo.CustomOnTouchListener;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.User;
import cz.velsazo.api.Api;
import cz.velsazo.api.Api.SortBy;
import cz.velsazo.api.Api.SortOrder;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.help.AddHelp;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.help.ShareHelp;
import cz.velsazo.screen.MainScreen;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {

	/**
	 * Layout the slide menu is added to; set by createAndAnimateList and read by hideMenu, so
	 * hideMenu needs an earlier show.
	 */
	private RelativeLayout parent;
	/**
	 * Menu view inflated on each show; hideMenu animates and removes the latest one.
	 */
	private View menu;
	private List<SlideMenuItem> addMenu;
	private List<SlideMenuItem> shareMenu;
	/**
	 * True while a slide menu is open; only enableDisableContent changes it, by flipping, so show
	 * and hide calls must alternate.
	 */
	private boolean isMenuFileShow = false;
	private ProgressBar progress;
	/**
	 * Created in onStart and registered or unregistered with the fragment's lifecycle; it drives
	 * setButtons.
	 */
	private BroadcastReceiver receiver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search, container, false);
		((MainScreen)getActivity()).setTitle(R.string.main_screen_actionbar_title);
		

		((Button)rootView.findViewById(R.id.search_search_b)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Text is read at click time and not trimmed, so only a truly empty field gives
				// the error; a query of spaces is still searched.
				String what = ((EditText)getView().findViewById(R.id.search_serach_et)).getText().toString();
				if(what.isEmpty()){
					ApiHelper.showKOStatus(getActivity(), R.string.empty_search_error);
				}else {
					ApiHelper.hideSoftKeyboard(getActivity());
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					// The search screen is replaced rather than overlaid, and no back stack entry
					// is added by this transaction.
					fragmentTransaction.replace(R.id.content_frame, SearchResultFragment.newInstance(what));
					fragmentTransaction.commit();					
				}
			}
		});
		
		((Button)rootView.findViewById(R.id.search_add_files_b)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ApiHelper.hideSoftKeyboard(getActivity());
				// The same button opens the add menu or, if any menu is already open, only closes
				// it.
				if(isMenuFileShow){                    
					hideMenu();
				}
				else {
					showMenuAdd();
				}
			}
		});
		((Button)rootView.findViewById(R.id.search_add_files_b)).setOnTouchListener(new CustomOnTouchListener());
		
		((Button)rootView.findViewById(R.id.search_show_private_files_b)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {	
					((MainScreen)getActivity()).setNewScreen(ListFilesFragment.newInstance(true, "/"), R.string.menu_item_private_files);
					((MainScreen)getActivity()).setActualScreen(C.PRIVATE_FILES_MENU);
			}
		});
		((Button)rootView.findViewById(R.id.search_show_private_files_b)).setOnTouchListener(new CustomOnTouchListener());
		
		((Button)rootView.findViewById(R.id.search_activate_vip_b)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ApiHelper.hideSoftKeyboard(getActivity());
				// With a menu open, this click just closes the menu instead of opening the VIP
				// screen.
				if(isMenuFileShow){                    
					hideMenu();
				}
				else {
					((MainScreen)getActivity()).setNewScreen(new VIPFragment(), R.string.menu_item_vip_activate);
				}
			}
		});

		
		((EditText)rootView.findViewById(R.id.search_serach_et)).setOnKeyListener(new OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Only the down event of Enter starts a search, so one key press runs it once
		        // instead of twice; returning false lets the event go on to other handlers.
		        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
		        	String what = ((EditText)getView().findViewById(R.id.search_serach_et)).getText().toString();
					if(what.isEmpty()){
						ApiHelper.showKOStatus(getActivity(), R.string.empty_search_error);
					}else {
						ApiHelper.hideSoftKeyboard(getActivity());
						FragmentManager fragmentManager = getFragmentManager();
						FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						fragmentTransaction.replace(R.id.content_frame, SearchResultFragment.newInstance(what));
						fragmentTransaction.commit();					
					}
		        }
		        return false;
		    }
		});

		// Order matters: showMenuAdd maps positions 0 to 3 to video, photo, any file and new
		// folder.
		addMenu = new ArrayList<SlideMenuItem>();
		addMenu.add(new SlideMenuItem(R.drawable.iconaddvideo, R.string.files_list_menu_add_video, true));
		addMenu.add(new SlideMenuItem(R.drawable.iconaddpicture, R.string.files_list_menu_add_photo, true));
		addMenu.add(new SlideMenuItem(R.drawable.files, R.string.files_list_menu_add_file, true));
		addMenu.add(new SlideMenuItem(R.drawable.iconaddfolder, R.string.files_list_menu_add_folder, true));
		
		// Positions 0 to 2 map to the Facebook, Twitter and email handlers in showMenuShare.
		shareMenu = new ArrayList<SlideMenuItem>();
		shareMenu.add(new SlideMenuItem(R.drawable.iconfacebook, R.string.files_list_menu_share_facebook, true));
		shareMenu.add(new SlideMenuItem(R.drawable.icontwitter, R.string.files_list_menu_share_twitter, true));
		shareMenu.add(new SlideMenuItem(R.drawable.iconemail1, R.string.files_list_menu_share_email, true));
		
		// Texts show used bytes split into value and unit, and a summary of used against total
		// private space.
		progress = (ProgressBar) rootView.findViewById(R.id.search_progress); 
		((TextView)rootView.findViewById(R.id.search_progress_value)).setText(ApiHelper.formatBytesValueProgress(User.getInstance().getPrivateBytes()));
		((TextView)rootView.findViewById(R.id.search_progress_unit)).setText(ApiHelper.formatBytesUnitProgress(User.getInstance().getPrivateBytes()));
		((TextView)rootView.findViewById(R.id.search_progress_value_all)).setText(Html.fromHtml(getActivity().getString(R.string.wall_private_space_t, User.getInstance().getPrivateBytesFormated(), User.getInstance().getPrivateSpaceFormated())));
		return rootView;
	}

    @Override
	public void onStart() {
		super.onStart();
		((MainScreen)getActivity()).setActualFragment(this);
		
		// If the used bytes string doesn't parse, used stays 0 and the bar shows all space free.
		double used = 0;
		try {
			used = Double.parseDouble(User.getInstance().getPrivateBytes());
		}catch (Exception e) {}
		
		double space = User.getInstance().getPrivateSpace();
		// Percentage free, truncated: used 250 of 1000 gives 100-25 = 75; used 1 of 3 gives 33.3,
		// truncated to 33, so 67.
		int res = 100-(int)((used/space)*100d);
		// The free percentage is the target the bar counts up to.
		ApiHelper.executeAsyncTask(new AnimateProgress(), res);
		
		
		receiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	setButtons(ApiHelper.isNetwork(getActivity()));
	        }
	    };
	    // Each connectivity change reruns setButtons with the current network state.
	    getActivity().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	    
	}
    
    @Override
	public void onDestroy() {
		// Unregistering a receiver that is not registered throws, for example after onPause
		// already did it; the exception is swallowed.
		if(receiver!=null){
			try{
				getActivity().unregisterReceiver(receiver);
			}catch (Exception e) {}
		}		
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Pairs with the unregister in onPause so network changes only reach the buttons while the
		// fragment is resumed.
		getActivity().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		super.onResume();
	}

	@Override
	public void onPause() {
		if(receiver!=null){
			try{
				getActivity().unregisterReceiver(receiver);
			}catch (Exception e) {}
		}		
		super.onPause();
	}

	@SuppressLint("InflateParams")
	private ListView createAndAnimateList(List<SlideMenuItem> menu, int noDimButton) {
		enableDisableContent();
		parent = (RelativeLayout) getActivity().findViewById(R.id.files_content);

		LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

		this.menu = mInflater.inflate(R.layout.slide_menu_files, null);
		LayoutParams lays = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lays.gravity = Gravity.BOTTOM;

		this.menu.setLayoutParams(lays);
		parent.addView(this.menu);

		// Found through the activity, so this works only after the menu was added to the layout
		// above.
		ListView list = (ListView) getActivity().findViewById(R.id.menu_listview);
		SlideMenuAdapter adapter = new SlideMenuAdapter(menu, getActivity());

		list.setAdapter(adapter);

		TranslateAnimation slideUpAnim = new TranslateAnimation( 
				TranslateAnimation.ABSOLUTE,  // fromXType 
				0,    // fromXValue 
				TranslateAnimation.ABSOLUTE,  // toXType 
				0,    // toXValue 
				TranslateAnimation.ABSOLUTE,  // fromYType 
				ApiHelper.getListViewHeight(list),     // fromYValue 
				TranslateAnimation.ABSOLUTE,  // toYType 
				0);       // toYValue 

		slideUpAnim.setFillAfter(true); 
		slideUpAnim.setDuration(300);
		list.startAnimation(slideUpAnim);

		return list;
	}

	private void showMenuAdd() {
		((MainScreen)getActivity()).setTitle(R.string.title_add_files);
		// Also sets the action bar title, which hideMenu restores.
		ListView list = createAndAnimateList(addMenu, 1);

		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The menu closes first, so the chosen action starts with the content enabled
				// again.
				hideMenu();
				if(position == 0) {
					AddHelp.addVideo(getActivity());
				}
				else if(position == 1) {
					AddHelp.addPhoto(getActivity());
				}
				else if(position == 2) {
					AddHelp.addAll(getActivity());
				}
				else if (position == 3) {
					// Folder creation calls the API off the UI thread; on success it opens the
					// private files list.
					new CreateFolderTask().execute();
				}

			}
		});
	}
	
	/**
	 * Sets the action bar title view directly, then opens the share menu through the same path as
	 * the add menu.
	 */
	public void showMenuShare() {
		((TextView)getActivity().findViewById(R.id.actionbar_title)).setText(R.string.common_button_share_friend);
		ListView list = createAndAnimateList(shareMenu, 3);

		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every choice closes the menu before handing the share address to the chosen
				// helper.
				hideMenu();
				if(position == 0) {
					ShareHelp.shareFacebook(getActivity(), "https://share-portal.example", "share-portal.example");
				}
				else if(position == 1) {
					ShareHelp.shareTwitter(getActivity(), "https://share-portal.example");
				}
				else if(position == 2) {
					ShareHelp.sendEmail(getActivity(), "https://share-portal.example");
				}
			}
		});
	}

	/**
	 * Restores the title, flips the open state back, slides the list down by its height in 300 ms
	 * and removes the menu from its parent; parent and menu must come from an earlier show.
	 */
	private void hideMenu() {
		((MainScreen)getActivity()).setTitle(R.string.main_screen_actionbar_title);
		enableDisableContent();

		TranslateAnimation slideDownAnim = new TranslateAnimation( 
				TranslateAnimation.ABSOLUTE,  // fromXType 
				0,    // fromXValue 
				TranslateAnimation.ABSOLUTE,  // toXType 
				0,         // toXValue 
				TranslateAnimation.ABSOLUTE,  // fromYType 
				0,          // fromYValue 
				TranslateAnimation.ABSOLUTE,  // toYType 
				getActivity().findViewById(R.id.menu_listview).getHeight());  // toYValue 

		slideDownAnim.setFillAfter(true); 
		slideDownAnim.setDuration(300);
		menu.startAnimation(slideDownAnim);

		parent.removeView(menu);
	}

	// toggles the dimmed overlay over the content; a click on it hides the menu
	private void enableDisableContent() {
		// Flipped first so every line below acts on the new state: true on show adds the blur and
		// overlays and disables the content, false undoes it.
		isMenuFileShow=!isMenuFileShow;
		if(isMenuFileShow) {
			ApiHelper.setBlurToView(getActivity(), R.id.files_content, R.id.content_disable_blur);
		} else {
			ApiHelper.unSetBlurToView(getActivity(), R.id.content_disable_blur);
		}

		getActivity().findViewById(R.id.content_disable_blur).setVisibility(isMenuFileShow ? View.VISIBLE : View.GONE);

		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.files_content), !isMenuFileShow);
		getActivity().findViewById(R.id.content_disable).setVisibility(!isMenuFileShow ? View.GONE : View.VISIBLE);
		// A click on the overlay closes the menu; the listener is set on every toggle, replacing
		// the previous one.
		getActivity().findViewById(R.id.content_disable).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});
	}

	/**
	 * Reports whether a slide menu is open, the same state onBackPressed checks.
	 */
	public boolean isSomethingToHide() {
		return isMenuFileShow;
	}

	public void onBackPressed() {
		// Back closes an open menu; with none open it does nothing here.
		if(isMenuFileShow)	{
			hideMenu();
		}
	}

	
	private void setButtons(boolean enable) {
		// Exceptions are swallowed, for example when the fragment is no longer attached and
		// getActivity returns null.
		try {
			getActivity().findViewById(R.id.search_search_b).setEnabled(enable);
			getActivity().findViewById(R.id.search_add_files_b).setEnabled(enable);
		} catch (Exception e) {}
	}
	
	/**
	 * Counts from 0 to the target one unit every 20 ms, publishing each step so onProgressUpdate
	 * adds 1 to the bar; a target of 75 takes 75 steps, about 1.5 seconds, and a target of 0 or
	 * less leaves the bar at 0.
	 */
	private class AnimateProgress extends AsyncTask<Integer, Void, Void> {
		int actualProgress = 0;
		
		@Override
		protected Void doInBackground(Integer... params) {
			// Max 100 and a reset to 0 make the final bar value equal the target percentage.
			progress.setMax(100);
			progress.setProgress(0);
			int setToProgress = params[0];
			while(actualProgress < setToProgress) {
				actualProgress++;
				publishProgress();
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			progress.incrementProgressBy(1);
		};
		
	}
	
	private class CreateFolderTask extends AsyncTask<Void, Void, SearchFile> {
		
		Activity context;
		/**
		 * Holds any failure other than a missing network; a set value means failure in
		 * onPostExecute.
		 */
		Exception ex = null;
		
		/**
		 * C.OK_ALL by default; set to C.KO_NO_NETWORK only when the call throws NoNetworkErrorException.
		 */
		int API_RETURN_CODE = C.OK_ALL;
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The activity is taken on the UI thread before doInBackground passes it to Api.
			context = getActivity();
			ApiHelper.showProgress(getActivity(), R.string.empty);
		}
		
		@Override
		protected SearchFile doInBackground(Void... params) {
			Api api = new Api(context);
			try {
				// A null result falls through to return null, which onPostExecute treats as a
				// server error.
				SearchFile file = api.createDirectory("/", true);
				if(file != null) {
					return file;
				} 
			} catch (NoNetworkErrorException e) {
				API_RETURN_CODE = C.KO_NO_NETWORK;
			} catch (Exception e) {
				ex = e;
				if(C.debug) {
					e.printStackTrace();
				}
			} 
			
			return null;
		}
		
		@Override
		protected void onPostExecute(SearchFile result) { 
			// Exceptions, for example from a detached fragment, are swallowed so a late result
			// can't crash.
			try {
				ApiHelper.hideInfoBox(getActivity());
				// No network shows only the network error; a result with no exception opens
				// private files; any other case, a null result included, shows a server error.
				if(API_RETURN_CODE == C.KO_NO_NETWORK) {
					ApiHelper.showNoNetworkError(getActivity());
				}
					
				if(result != null && ex == null) {
					
					((MainScreen)getActivity()).setNewScreen(ListFilesFragment.newInstance(true, "/"), R.string.menu_item_private_files);
					((MainScreen)getActivity()).setActualScreen(C.PRIVATE_FILES_MENU);
				} else if(API_RETURN_CODE != C.KO_NO_NETWORK) {
					ApiHelper.showKOStatus(getActivity(), R.string.error_server_error);
				}
			}catch (Exception e) {}
		}
	}
	
	/**
	 * Builds the rows of a slide menu from its item list; the item id is the position.
	 */
	private class SlideMenuAdapter extends BaseAdapter{
		private LayoutInflater layoutInflater;
		private List<SlideMenuItem> rowItems;
		
		public SlideMenuAdapter(List<SlideMenuItem> rowItems, Context context) {
			this.rowItems = rowItems;
			this.layoutInflater  = LayoutInflater.from(context);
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

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			
			View itemView;
			
			// Clickable items use the row layout with an icon; other items use a text-only layout.
			if(rowItems.get(position).isClickable) {
				// convertView is not reused; each call inflates a new row.
				itemView = layoutInflater.inflate(R.layout.slide_menu_item, null);   
				((TextView)itemView.findViewById(R.id.slide_menu_item_name)).setText(rowItems.get(position).label);
				((ImageView)itemView.findViewById(R.id.slide_menu_item_image)).setImageResource(rowItems.get(position).icon);
			}
			else {
				itemView = layoutInflater.inflate(R.layout.slide_menu_item_no_click, null);   
				((TextView)itemView.findViewById(R.id.slide_menu_item_name)).setText(rowItems.get(position).label);
			}
				

			return itemView;
		}
		
	}
	
	/**
	 * One row of a slide menu: icon and label resource ids, and whether the row is clickable.
	 */
	public class SlideMenuItem {
		/**
		 * icon
		 */
		public int icon;
		/**
		 * name
		 */
		public int label;
		
		/**
		 * Set only by the five-argument constructor; every item here uses the three-argument one,
		 * so these stay null.
		 */
		public SortBy sortBy;
		public SortOrder sortOrder;
		public boolean isClickable;

		public SlideMenuItem(int icon, int label, boolean isClickable) {
			super();
			this.icon = icon;
			this.label = label;
			this.isClickable = isClickable;
		}
		
		public SlideMenuItem(int icon, int label, boolean isClickable, SortBy sortBy, SortOrder sortOrder) {
			super();
			this.icon = icon;
			this.label = label;
			this.isClickable = isClickable;
			this.sortBy = sortBy;
			this.sortOrder = sortOrder;
		}
	}
	
}
