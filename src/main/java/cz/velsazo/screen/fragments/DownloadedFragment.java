/*
 * Shows the downloads stored on the device and the ones still running as a swipeable list.
 * LoadAsyncTask builds that list off the UI thread from OfflineFile and the Cache download list.
 * Four boolean flags record which overlay is up: the slide menu, choose mode, file detail or the
 * vote screen. onBackPressed and the button listeners read these flags to decide what to close, so
 * each show method needs its matching hide to flip its flag back. The slide menu serves both
 * sorting, which reorders the list in place, and sharing from the detail view. Deletes, votes and
 * stopped downloads go through ApiHelper and background tasks, and a finished delete clears and
 * reloads the list.
 */
package cz.velsazo.screen.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import cz.velsazo.C;
import cz.velsazo.Cache;
import cz.velsazo.CustomOnTouchListener;
import cz.velsazo.OfflineFile;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.api.Api;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.help.ShareHelp;
import cz.velsazo.load.FileWriter;
import cz.velsazo.load.LoadImageParams;
import cz.velsazo.search.DownloadedAdapter;
import cz.velsazo.service.FileInfoSetHelp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment for the downloaded-files screen. Its overlay state lives in the flags below and is
 * changed only through the show/hide methods.
 */
public class DownloadedFragment extends Fragment {

	/**
	 * Adapter over the files list. It is built as an anonymous subclass so that its rows can ask
	 * whether choose mode is on.
	 */
	private DownloadedAdapter listAdapter;
	/**
	 * Backing list shared by the adapter, the sort comparator and the tasks. LoadAsyncTask appends
	 * to it, so a caller must clear it before starting a reload.
	 */
	private List<SearchFile> files;
	private SwipeListView resultList;
	private TextView infoTextView;
	/**
	 * Inflated slide-menu view and the layout it is added to. createAndAnimateList sets both and
	 * hideMenu uses both, so hideMenu must only run after a menu has been created.
	 */
	private View menu;
	private RelativeLayout parent;
	
	/**
	 * Toggled only by enableDisableContent, so opening and closing the slide menu must alternate.
	 */
	private boolean isMenuFileShow = false;
	/**
	 * True while rows act as checkboxes. The adapter reads it through isChooseMode, and front-view
	 * clicks toggle selection instead of opening the detail.
	 */
	private boolean isMenuChooseShow = false;
	/**
	 * Flipped on each showHideFileDetail call that passes the name check, so calling it with null
	 * while a detail is open closes that detail.
	 */
	private boolean isFileShow = false;
	private boolean isVoteShow = false;
	
	
	/**
	 * Share entries in the order that the position checks in showMenuShare depend on. Sort entries
	 * alternate non-clickable headers with clickable asc/desc rows.
	 */
	private List<SlideMenuItem> shareMenu;
	private List<SlideMenuItem> sortMenu;
	/**
	 * Sort key and direction last picked from the sort menu. The comparator reads them while
	 * Collections.sort runs.
	 */
	private Api.SortBy actualSortBy = Api.SortBy.name;
	private Api.SortOrder actualSortOrder = Api.SortOrder.asc;


	/**
	 * Connectivity receiver created in onStart. It is kept in a field so that onStop and onDestroy
	 * can unregister it.
	 */
	private BroadcastReceiver receiver;
	
	
	/**
	 * One row of the slide menu. icon and label are resource ids, and header rows pass 0 as icon
	 * and leave sortBy and sortOrder null.
	 */
	public class SlideMenuItem{
		public int icon;
		public int label;
		public boolean isClickable;
		public Api.SortBy sortBy;
		public Api.SortOrder sortOrder;
		
		public SlideMenuItem(int icon, int label, boolean isClickable){
			this.icon = icon;
			this.label = label;
			this.isClickable = isClickable;
		}
		
		public SlideMenuItem(int icon, int label, boolean isClickable, Api.SortBy sortBy, Api.SortOrder sortOrder){
			this.icon = icon;
			this.label = label;
			this.isClickable = isClickable;
			this.sortBy = sortBy;
			this.sortOrder = sortOrder;
		}		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_downloaded, container, false);
        return rootView;
	}
	
	
	/**
	 * Builds the list, its swipe listener, the button handlers and both menu definitions, then
	 * starts the first load.
	 */
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		this.files = new ArrayList<SearchFile>();
    	this.resultList = ((SwipeListView)getView().findViewById(R.id.downloaded_result));
    	// isChooseMode reads the fragment flag on each call, so the adapter sees choose mode
    	// switching without being rebuilt.
    	this.listAdapter = new DownloadedAdapter(files, getActivity(), this){
			public boolean isChooseMode(){
				return isMenuChooseShow;
			}
    	};
    	this.resultList.setAdapter(listAdapter);
    	this.resultList.setSwipeListViewListener(new BaseSwipeListViewListener() {
			
			@Override
			public void onLastListItem() {}
			
			
			@Override
			public void onClickFrontView(int position){
				// The position can point past the list while it has just been cleared for a
				// reload, so out-of-range clicks are ignored.
				if(files.size()>position){
					if(isMenuChooseShow){
						// In choose mode a tap flips the row's selection, then redraws the row and
						// updates the "n selected" text.
						files.get(position).setSelected(!files.get(position).isSelected());
						listAdapter.notifyDataSetChanged();
						setInfoText();
					} else {
						// A tap while a detail is already open is ignored, because calling
						// showHideFileDetail again would toggle the detail closed.
						if(!isFileShow){
							showHideFileDetail(files.get(position));
						}
					}
				}
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				if(files.size()>position){
					// The row's share and delete buttons are enabled only while C.isOnline holds
					// when the swipe starts.
					files.get(position).getActualRowView().findViewById(R.id.downloaded_row_share_b).setEnabled(C.isOnline);
					files.get(position).getActualRowView().findViewById(R.id.downloaded_row_delete_b).setEnabled(C.isOnline);
				}
				super.onStartOpen(position, action, right);
			}

			@Override
			public void onOpened(int position, boolean toRight) {
				// Closes every other visible row so that only one row stays swiped open.
				// closeAnimate can throw for rows that were never opened, and those exceptions are
				// swallowed.
				for(int i = resultList.getFirstVisiblePosition(); i <= resultList.getLastVisiblePosition(); i++){
					if(i != position){
						try{
							resultList.closeAnimate(i);
						} catch(Exception e){}
					}
				}
			}			
		});
    	
    	infoTextView = (TextView)getView().findViewById(R.id.downloaded_info_t);
    	
    	
    	//chose menu
    	getView().findViewById(R.id.downloaded_choose_top_menu_delete_b).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v){				
				// Collects the checked files. If none is checked, the confirmation still appears,
				// and the task then removes nothing and reloads.
				ArrayList<SearchFile> selectedFiles = new ArrayList<SearchFile>();
				for(SearchFile file:files){
					if(file.isSelected())
						selectedFiles.add(file);
				}
				showInfoBoxDelete(selectedFiles);
			}
		});
    	
    	getView().findViewById(R.id.downloaded_sort_b).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The same button opens the sort menu or closes whichever slide menu is showing.
				if(isMenuFileShow){
					hideMenu();
				}
				else
					showMenuSort();
			}
		});
    	
    	//menu download top menu
    	getView().findViewById(R.id.downloaded_choose_b).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(isMenuFileShow){
					hideMenu();
				} else {
					showChooseMenu();
				}
			}
		});
    	
    	// Leaves choose mode. showVoteScreen later replaces this listener with one that also
    	// closes the vote screen.
    	getView().findViewById(R.id.files_list_choose_close).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				hideChooseMenu();
			}
		});
    	getView().findViewById(R.id.files_list_choose_close).setOnTouchListener(new CustomOnTouchListener());
    	
    	
    	//nastavenie zoznamu sort/share
    	shareMenu = new ArrayList<SlideMenuItem>();
    	shareMenu.add(new SlideMenuItem(R.drawable.iconshare,R.string.files_list_menu_share_copy, true));
    	shareMenu.add(new SlideMenuItem(R.drawable.iconfacebook,R.string.files_list_menu_share_facebook, true));
    	shareMenu.add(new SlideMenuItem(R.drawable.icontwitter,R.string.files_list_menu_share_twitter, true));
    	shareMenu.add(new SlideMenuItem(R.drawable.iconemail1,R.string.files_list_menu_share_email, true));
    	
		sortMenu = new ArrayList<SlideMenuItem>();
    	// Header rows are not clickable, so showMenuSort ignores taps on positions 0 and 3.
    	sortMenu.add(new SlideMenuItem(0, R.string.files_list_menu_sort_name, false));
    	sortMenu.add(new SlideMenuItem(R.drawable.iconarrowup,R.string.files_list_menu_sort_name_up, true,Api.SortBy.name, Api.SortOrder.asc));
    	sortMenu.add(new SlideMenuItem(R.drawable.iconarrowdown,R.string.files_list_menu_sort_name_down, true,Api.SortBy.name, Api.SortOrder.desc));
    	sortMenu.add(new SlideMenuItem(0,R.string.files_list_menu_sort_size, false));
    	sortMenu.add(new SlideMenuItem(R.drawable.iconarrowup,R.string.files_list_menu_sort_size_up, true,Api.SortBy.size, Api.SortOrder.asc));
    	sortMenu.add(new SlideMenuItem(R.drawable.iconarrowdown,R.string.files_list_menu_sort_size_down, true,Api.SortBy.size, Api.SortOrder.desc));

    	
		// The list is cleared before the load because LoadAsyncTask appends its result instead of
		// replacing the list.
		this.files.clear();
		listAdapter.notifyDataSetChanged();
		ApiHelper.executeAsyncTask(new LoadAsyncTask(), (Context)getActivity()); 
	}
	
	@Override
	public void onStart(){
		super.onStart();
		// Re-evaluates the choose and sort buttons on each connectivity broadcast, using
		// ApiHelper.isNetwork rather than the broadcast's extras.
		receiver = new BroadcastReceiver() {				
			@Override
			public void onReceive(Context context, Intent intent) {
				setButtons(ApiHelper.isNetwork(getActivity()));
			}
		};
		
		getActivity().registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}
	
	@Override
	public void onDestroy(){
		if(receiver!=null){
			try{
				// onStop and onDestroy both unregister. The second call throws because the
				// receiver is already gone, and the catch absorbs that.
				getActivity().unregisterReceiver(receiver);
			} catch(Exception e){}
		}
		super.onDestroy();
	}
	
	@Override
	public void onStop(){
		if(receiver!=null){
			try{
				getActivity().unregisterReceiver(receiver);
			} catch(Exception e){}
		}
		super.onStop();
	}
	
	/**
	 * Sets the header text. In choose mode it counts selected files, so 3 ticked out of 10 formats
	 * 3 into the choose string; otherwise it uses the plural for the list size.
	 */
	private void setInfoText(){
		if(isMenuChooseShow){
			int filesCount = 0;
			
			for(SearchFile sFile : files){
				if(sFile.isSelected())
					filesCount++;
			}
			
			infoTextView.setText(getActivity().getString(R.string.files_list_info_t_choose, filesCount));
		}else {
			if(files.isEmpty()){
				infoTextView.setText(getActivity().getResources().getQuantityString(R.plurals.history_info_t, 0, 0));
			}else{
				infoTextView.setText(getActivity().getResources().getQuantityString(R.plurals.history_info_t, files.size(), files.size()));
			}
		}
	}
	
	private void setButtons(boolean enable){
		// With an empty list both buttons stay disabled whatever the network state. Otherwise they
		// follow enable, and their backgrounds dim or undim to match.
		if(files.isEmpty()){
			getActivity().findViewById(R.id.downloaded_choose_b).setEnabled(false);
			getActivity().findViewById(R.id.downloaded_sort_b).setEnabled(false);
			dimBottomMenu(4);
		} else {
			getActivity().findViewById(R.id.downloaded_choose_b).setEnabled(enable);
			getActivity().findViewById(R.id.downloaded_sort_b).setEnabled(enable);
			if(enable)
				unDimBottomMenu();
			else 
				dimBottomMenu(4);
		}
	}
	
	/**
	 * Closes one layer per press, in this priority: slide menu, vote screen, choose mode, file
	 * detail.
	 */
	public void onBackPressed() {
		if(isMenuFileShow){
			hideMenu();
		} else if(isVoteShow){
			hideVoteScreen();
		} else if(isMenuChooseShow){
			hideChooseMenu();
		} else if(isFileShow){
			showHideFileDetail(null);
		}
	}

	/**
	 * True while any of the four overlays is up, so a caller can tell whether the back press will
	 * be used here.
	 */
	public boolean isMenuShow() {
		return isMenuFileShow || isMenuChooseShow || isFileShow || isVoteShow;
	}
	
	
	/**
	 * Toggles the detail pane. A null file closes it; a file opens it only if its name is non-null
	 * and not the literal "null".
	 */
	private void showHideFileDetail(final SearchFile file) {
		// An open slide menu is closed first so that its blur and flag do not stay behind the
		// detail.
		if(isMenuFileShow){
			hideMenu();
		}
		
		if(file==null || (file.getName()!= null && !file.getName().equals("null"))){
			
			this.isFileShow = !this.isFileShow;
			// 0 = no detail shown, 1 = list, 2 = image, 3 = video
			int type = FileInfoSetHelp.showFileDetail(file, getActivity(), isFileShow, false, R.id.downloaded_content);
	    	
	    	// Type 0 means no detail is showing, so the title goes back to the list title. Other
	    	// types wire the open and rating controls of the matching layout.
	    	if(type == 0){
				((TextView)getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_downloaded);
			} else {

		    	if(type == 1){
		    		file.setDetailType(1);
		    		makeOpenButton(file, (Button)getActivity().findViewById(R.id.result_file_detail_download_b));
		    		getActivity().findViewById(R.id.result_file_detail_rating).setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							showVoteScreen(file);
						}
					});
		    	} else if(type == 2){
		    		file.setDetailType(2);
		    		makeOpenButton(file, (Button)getActivity().findViewById(R.id.result_file_detail_download_b_image));
		    		getActivity().findViewById(R.id.result_file_detail_rating_image).setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							showVoteScreen(file);							
						}
					});
		    	} else if(type == 3){
		    		file.setDetailType(3);
		    		makeOpenButton(file, (Button)getActivity().findViewById(R.id.result_file_detail_download_b_video));
		    		getActivity().findViewById(R.id.result_file_detail_rating_video).setOnClickListener(new View.OnClickListener() {			
						@Override
						public void onClick(View v) {
							showVoteScreen(file);
						}
					});
		    	}
		    	
		    	((TextView)getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
		    	
		    	
		    	// The detail's share button toggles the share menu. The delete button only closes
		    	// the detail; it removes nothing.
		    	getActivity().findViewById(R.id.search_result_detail_share_b).setEnabled(true);
		    	getActivity().findViewById(R.id.search_result_detail_share_b).setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v){
						if(isMenuFileShow)
							hideMenu();
						else
							showMenuShare(file);
					}
				});

		    	getActivity().findViewById(R.id.search_result_detail_delete_b).setEnabled(true);
		    	getActivity().findViewById(R.id.search_result_detail_delete_b).setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View v){
						if(isFileShow){
							showHideFileDetail(null);				
						}
					}
				});
			}
		}
	}
	
	/**
	 * Status C.FILE_DOWNLOADING offers stopping the download, status C.FILE_FAILED_DOWNLOAD offers
	 * downloading, and any other status opens the local file.
	 */
	private void makeOpenButton(final SearchFile file, Button button){
		if(file.getFileStatus() == C.FILE_DOWNLOADING){
			button.setText(R.string.list_file_stop_download);
			button.setOnClickListener(new View.OnClickListener() {			
    			@Override
    			public void onClick(View v) {
    				stopDownloadFile(file);
    			}
    		});
		} else if(file.getFileStatus() == C.FILE_FAILED_DOWNLOAD){
			button.setText(R.string.list_file_detail_download);
			button.setOnClickListener(new View.OnClickListener() {			
    			@Override
    			public void onClick(View v) {
    				goOffileFile(file);
    			}
    		});
		} else {
			button.setText(R.string.list_file_detail_open);
			button.setOnClickListener(new View.OnClickListener() {			
    			@Override
    			public void onClick(View v) {
    				ApiHelper.openFile(file, getActivity());
    			}
    		});
		}
		
		// All three branches end with the button visible and enabled.
		button.setVisibility(View.VISIBLE);
		button.setEnabled(true);
	}
	
	/**
	 * Closes the detail or any swiped row first, then stops the transfer, deletes its local file
	 * and drops it from the list. Any exception aborts the remaining steps silently.
	 */
	public void stopDownloadFile(SearchFile file) {
		try{
			if(isFileShow)
	    		showHideFileDetail(null);
	    	else 
	   			resultList.closeOpenedItems();
			
			ApiHelper.stopDownloadFile(file, getActivity());
			
			ApiHelper.removeOfflineFile(file, getActivity());
			this.files.remove(file);
			listAdapter.notifyDataSetChanged();
    	} catch(Exception e){}
		
	}

	/**
	 * Opens the vote overlay for the file. It disables the detail content, shows both vote counts
	 * and swaps the detail bottom bar for the choose bar, whose close button is rebound below.
	 */
	private void showVoteScreen(final SearchFile file) { 

		this.isVoteShow = true;
		ApiHelper.enableDisableViewGroup((ViewGroup)getActivity().findViewById(R.id.downloaded_content), !this.isVoteShow);
		((TextView)getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_vote);
		getActivity().findViewById(R.id.content_disable_file_detail_vote).setVisibility(View.VISIBLE);
		
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.file_bottom_bar_detail).setVisibility(View.GONE);
		
		((TextView)getActivity().findViewById(R.id.file_detail_vote_up_t)).setText(""+file.getPositiveVotes());
		((TextView)getActivity().findViewById(R.id.file_detail_vote_down_t)).setText(""+file.getNegativeVotes());
		
		
		getActivity().findViewById(R.id.file_detail_vote_down_b).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The task runs on its own after the overlay is hidden; its progress dialog covers
				// the wait.
				ApiHelper.executeAsyncTask(new VoteDownTask(), file);
				hideVoteScreen();
			}
		});
		
		getActivity().findViewById(R.id.file_detail_vote_up_b).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v){
				ApiHelper.executeAsyncTask(new VoteUpTask(), file);
				hideVoteScreen();
			}
		});
		
		// Replaces the close listener set in onActivityCreated: while the vote screen shows this
		// button hides it, and otherwise it still leaves choose mode.
		getActivity().findViewById(R.id.files_list_choose_close).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (isVoteShow) hideVoteScreen(); else hideChooseMenu();
			}
		});
		getActivity().findViewById(R.id.files_list_choose_close).setOnTouchListener(new CustomOnTouchListener());
	}
	
	/** Hide detail vote screen*/
	private void hideVoteScreen() {
		this.isVoteShow = false;
		ApiHelper.enableDisableViewGroup((ViewGroup)getActivity().findViewById(R.id.downloaded_content), !this.isVoteShow);
		
		getActivity().findViewById(R.id.content_disable_file_detail_vote).setVisibility(View.GONE);
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.GONE);
		getActivity().findViewById(R.id.file_bottom_bar_detail).setVisibility(View.VISIBLE);
		((TextView)getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
		
	}
	/** Blur content main screen*/
	private void enableDisableContent() {
		isMenuFileShow = !isMenuFileShow;
		
		if(isMenuFileShow){
			ApiHelper.setBlurToView(getActivity(), R.id.downloaded_layout, R.id.content_disable_blur);
		} else {
			ApiHelper.unSetBlurToView(getActivity(), R.id.content_disable_blur);
		}
		
		getActivity().findViewById(R.id.content_disable_blur).setVisibility(isMenuFileShow ? View.VISIBLE : View.GONE);
		ApiHelper.enableDisableViewGroup((ViewGroup)getActivity().findViewById(R.id.downloaded_content), isMenuFileShow ? false : true);
		getActivity().findViewById(R.id.content_disable).setVisibility(!isMenuFileShow ? View.GONE : View.VISIBLE);
	}
	
	/**No dim on bottom bar*/	
	private void unDimBottomMenu() {
		View chButton = getActivity().findViewById(R.id.downloaded_choose_b);
		View shButton = getActivity().findViewById(R.id.downloaded_sort_b);
		
		Drawable background = chButton.getBackground();
		//255 (100% opacity) min. possible alpha value is 0; meaning transparent
		background.setAlpha(255); 
		chButton.setBackgroundDrawable(background);
		
		background = shButton.getBackground();
		//255 (100% opacity) min. possible alpha value is 0; meaning transparent
		background.setAlpha(255); 
		shButton.setBackgroundDrawable(background);
	}
	
	/**
	 * Schovanie noveho menu sortiranie, zdielanie
	 */
	private void hideMenu() {
		if(isFileShow){
			((TextView)getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
		} else {
			((TextView)getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_downloaded);
		}
		enableDisableContent();
		unDimBottomMenu();
		
		TranslateAnimation slideDownAnim = new TranslateAnimation(
	    	    0.0f, 0.0f, 0.0f, getActivity().findViewById(R.id.menu_listview).getHeight()
	    	);
		
		slideDownAnim.setFillAfter(true);
		slideDownAnim.setDuration(300);		
		menu.startAnimation(slideDownAnim);
		parent.removeView(menu);
	}

	/**
	 * Enters choose mode: closes swiped rows, turns swipes into selection, disables long click and
	 * swaps the bottom bar for the choose bar.
	 */
	private void showChooseMenu() {
		((TextView)getActivity().findViewById(R.id.actionbar_title)).setText(R.string.title_choose_files);
		
		isMenuChooseShow = true;
		
		resultList.closeOpenedItems();
		
		// default swipe mode, rows act as choice items
		resultList.setSwipeMode(-1);
		resultList.setSwipeActionLeft(2);
		resultList.setSwipeActionRight(2);
		resultList.setLongClickable(false);
		listAdapter.notifyDataSetChanged();
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.file_bottom_bar).setVisibility(View.GONE);
		
		setInfoText();
		getActivity().findViewById(R.id.downloaded_choose_top_menu).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Leaves choose mode: restores the swipe actions, long click and normal bottom bar, and
	 * updates the info text back to the file count.
	 */
	private void hideChooseMenu() {
		if(isFileShow){
			((TextView)getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
		} else {
			((TextView)getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_downloaded);
		}
		isMenuChooseShow = false;
		
		// default swipe mode, no swipe action
		resultList.setSwipeMode(-1);
		resultList.setSwipeActionLeft(3);
		resultList.setSwipeActionRight(3);
		resultList.setLongClickable(true);
		listAdapter.notifyDataSetChanged();
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.GONE);
		getActivity().findViewById(R.id.file_bottom_bar).setVisibility(View.VISIBLE);
		
		setInfoText();
		getActivity().findViewById(R.id.downloaded_choose_top_menu).setVisibility(View.GONE);
	}
	
	/**
	 * Blurs and disables the main content and shows the confirmation box. Yes starts
	 * RemoveDownloadedTask with the given files; both answers close the box.
	 */
	public void showInfoBoxDelete(final ArrayList<SearchFile> filesToRemove) {
		ApiHelper.enableDisableViewGroup((ViewGroup)getActivity().findViewById(R.id.main_screen_content), false);
		ApiHelper.setBlurToView(getActivity(), R.id.main_screen_content, R.id.info_message_bg_blur);
    	getActivity().findViewById(R.id.info_message_bg_blur).setVisibility(View.VISIBLE);
    	
    	getActivity().findViewById(R.id.info_message).setVisibility(View.VISIBLE);
    	((TextView)getActivity().findViewById(R.id.info_message_text)).setText(R.string.info_message_delete_file);
    	((Button)getActivity().findViewById(R.id.info_message_yes_b)).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				ApiHelper.executeAsyncTask(new RemoveDownloadedTask(), filesToRemove);
				hideInfoBox();
			}
		});
    	((Button)getActivity().findViewById(R.id.info_message_no_b)).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				hideInfoBox();
			}
		});
	}
	
    /**
     * Reverses showInfoBoxDelete and brings the main menu view back in front of the content.
     */
    public void hideInfoBox() {
    	ApiHelper.enableDisableViewGroup((ViewGroup)getActivity().findViewById(R.id.main_screen_content), true);
    	getActivity().findViewById(R.id.info_message).setVisibility(View.GONE);
    	getActivity().findViewById(R.id.info_message_bg_blur).setVisibility(View.GONE);
    	getActivity().findViewById(R.id.main_menu).bringToFront();
    	ApiHelper.unSetBlurToView(getActivity(), R.id.info_message_bg_blur);
	}
	
	/**
	 * Ukazanie noveho menu pre zdielanie
	 */
	public void showMenuShare(final SearchFile file) {
		ListView menu = createAndAnimateList(shareMenu,3);
		
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				hideMenu();
		    	if(position == 0){
		    		ShareHelp.copyLink(getActivity(),file.getUrl());
		    	} else if(position == 1){
		    		ShareHelp.shareFacebook(getActivity(),file.getUrl(), file.getName());
		    	} else if(position == 2){
		    		ShareHelp.shareTwitter(getActivity(),file.getUrl());
		    	} else if(position == 3){
		    		ShareHelp.sendEmail(getActivity(),file.getUrl());
		    	}
			}
		});
	}
	
	/**
	 * Ukazanie noveho menu pre sortiranie
	 */
	private void showMenuSort() {
		((TextView)getActivity().findViewById(R.id.actionbar_title)).setText(R.string.title_sort_files);
		// Sorting reorders files in place and redraws. Positions come from sortMenu, so the header
		// rows fall through the isClickable check.
		ListView menu = createAndAnimateList(sortMenu, 2);
		
		menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(sortMenu.get(position).isClickable){
					hideMenu();
					actualSortBy = sortMenu.get(position).sortBy;
					actualSortOrder = sortMenu.get(position).sortOrder;
					
					Collections.sort(files, new Comparator<SearchFile>() {
			            @Override
			            public int compare(SearchFile file0, SearchFile file1) {
			            	
			            	int returnO = 0;
			            	if(actualSortBy == Api.SortBy.name){
			            		if(actualSortOrder == Api.SortOrder.asc){
				            		returnO = file0.getName().compareToIgnoreCase(file1.getName());
				            	} else {
				            		returnO = file1.getName().compareToIgnoreCase(file0.getName());
				            	}
			            	} else if(actualSortBy == Api.SortBy.size){
			            		// A size that cannot be parsed as a number, for example a null or
			            		// non-numeric string, falls back to the length of the local file.
			            		// With "2048" and "512", ascending order puts 512 first.
			            		Long size0 = 0l;
			            		try{
			            			size0 = Long.parseLong(file0.getSize());
			            		} catch(Exception e){
			            			size0 = ApiHelper.getOfflineFile(file0, getActivity()).length();
			            		}
			            		
			            		Long size1 = 0l;
			            		try{
			            			size1 = Long.parseLong(file1.getSize());
			            		} catch(Exception e){
			            			size1 = ApiHelper.getOfflineFile(file1, getActivity()).length();
			            		}
			            		
			            		if(actualSortOrder == Api.SortOrder.asc){
				            		returnO = size0.compareTo(size1);
				            	} else {
				            		returnO = size1.compareTo(size0);
				            	}
			            	}
			            	
			            	return returnO;
			            }
			        });
					try{
						for(SearchFile cFile : files){
							// After sorting, each row's progress text is hidden. A file without a
							// current row view throws here, and the catch ends the loop.
							cFile.getActualRowView().findViewById(R.id.list_file_item_progress_t).setVisibility(View.GONE);
						}
					} catch(Exception e){}
					listAdapter.notifyDataSetChanged();
				}
			}
		});		
		
	}

	/**  Vytvori a animuje zoznam*/
	@SuppressLint("InflateParams") private ListView createAndAnimateList(List<SlideMenuItem> menuList, int dimMenu) {
		
		enableDisableContent();
		dimBottomMenu(dimMenu);
		
		
		parent = (RelativeLayout) getActivity().findViewById(R.id.files_content).getParent();
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		menu = inflater.inflate(R.layout.slide_menu_files, null);
		android.widget.FrameLayout.LayoutParams lays = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT,Gravity.BOTTOM);
		menu.setLayoutParams(lays);
		parent.addView(menu);
		
		// menu_listview is looked up through the activity, so it is found only after the inflated
		// menu has been added to the hierarchy.
		ListView list = (ListView)getActivity().findViewById(R.id.menu_listview);
		SlideMenuAdapter adapter = new SlideMenuAdapter(menuList, getActivity());
		list.setAdapter(adapter);
		TranslateAnimation slideUpAnim = new TranslateAnimation(
	    	    0.0f, 0.0f, ApiHelper.getListViewHeight(list), 0.0f
	    	);		
		slideUpAnim.setFillAfter(true);
		slideUpAnim.setDuration(300);
		list.startAnimation(slideUpAnim);
		
		return list;
	}

	/**
	 * Dim bottom bar
	 */
	private void dimBottomMenu(final int buttonToNoDim) {
		View chButton = getActivity().findViewById(R.id.downloaded_choose_b);
		View shButton = getActivity().findViewById(R.id.downloaded_sort_b);
		
		Drawable background = chButton.getBackground();
		background.setAlpha(80); //255 (100% opacity) min. possible alpha value is 0; meaning transparent
		chButton.setBackgroundDrawable(background);
		
		background = shButton.getBackground();
		background.setAlpha(80); //255 (100% opacity) min. possible alpha value is 0; meaning transparent
		shButton.setBackgroundDrawable(background);
	}
	
	/**
	 * adapter for SlideMenu
	 */
	private class SlideMenuAdapter extends BaseAdapter{

	    private LayoutInflater layoutInflater;
	    private List<SlideMenuItem> rowItems;

	    public SlideMenuAdapter(List<SlideMenuItem> items, Context context){
	        this.rowItems = items;
	        layoutInflater = LayoutInflater.from(context);
	    }

	    @Override
	    public int getCount(){
	        return rowItems.size();
	    }

	    @Override
	    public Object getItem(int position){
	        return rowItems.get(position);
	    }

	    @SuppressLint("InflateParams") @Override
	    public long getItemId(int position){
	        return position;
	    }

	    
	    @SuppressLint("InflateParams") @Override
	    public View getView(int position, View convertView, ViewGroup parent){
	        View v;
	         
	        if(this.rowItems.get(position).isClickable){
		        v = layoutInflater.inflate(R.layout.slide_menu_item, null);		         
		        ((TextView)v.findViewById(R.id.slide_menu_item_name)).setText(this.rowItems.get(position).label);
		        ((ImageView)v.findViewById(R.id.slide_menu_item_image)).setImageResource(this.rowItems.get(position).icon);
	        } else {
	        	v = layoutInflater.inflate(R.layout.slide_menu_item_no_click, null);	         
		        ((TextView)v.findViewById(R.id.slide_menu_item_name)).setText(this.rowItems.get(position).label);
	        }
	        
	        return v;
	    }
	}
	
	/**
	 * Remove downloaded files
	 */
	private class RemoveDownloadedTask extends AsyncTask<ArrayList<SearchFile>, Void,Void>{

		/**
		 * Stays C.OK_ALL in this task, so onPostExecute always clears and reloads the list.
		 */
		int API_RETURN_CODE = C.OK_ALL;
		Context context = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ApiHelper.showProgress(getActivity(),R.string.empty);
			// The activity is captured on the UI thread before doInBackground runs, which uses it
			// as the context for each removal.
			context = getActivity();
		}
		
		@Override
		protected Void doInBackground(ArrayList<SearchFile>... params) {
			for(SearchFile toDelete:params[0]){
				ApiHelper.removeOfflineFile(toDelete, context);
			}
			
			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
        	try{
	        	// This is the helper's hideInfoBox taking the activity, not the fragment's method
	        	// of the same name.
	        	ApiHelper.hideInfoBox(getActivity());
	        	if(API_RETURN_CODE == C.KO_NO_NETWORK){
	        		ApiHelper.showNoNetworkError(getActivity());
	    		} 
	        	
	        	if(isMenuChooseShow)
	        		hideChooseMenu();
	        	
	        	if(isFileShow)
	        		showHideFileDetail(null);
	        	
	        	if(API_RETURN_CODE==C.OK_ALL){
	        		
	        		// Clears before reloading because LoadAsyncTask appends its result.
	        		files.clear();
	    			listAdapter.notifyDataSetChanged();
	    			ApiHelper.executeAsyncTask(new LoadAsyncTask(), (Context)getActivity()); 
	        	}
        	 } catch(Exception e){}
        }
	}
	
	/**
	 * load actual downloads
	 */
	private class LoadAsyncTask extends AsyncTask<Context, Void, List<SearchFile>>{

		int API_RETURN_CODE = C.OK_ALL;
		
		@Override
		protected void onPreExecute() {
			if(files.isEmpty())
				ApiHelper.showSmallProgress(getActivity(),getActivity().getString(R.string.load_string));
			super.onPreExecute();
		}
		
		@Override
		protected List<SearchFile> doInBackground(Context... params) {
			
			// Keeps stored files with status C.FILE_OFFLINE or C.FILE_FAILED_DOWNLOAD, then adds status
			// C.FILE_DOWNLOADING entries from the Cache downloads. contains() drops entries equal to one
			// already taken.
			List<SearchFile> downloaded = OfflineFile.getDownloadedFiles(params[0]);
			ArrayList<SearchFile> toReturn = new ArrayList<SearchFile>();
			
			for(SearchFile testFile:downloaded){
				if(testFile.getFileStatus() == C.FILE_OFFLINE ||
						testFile.getFileStatus() == C.FILE_FAILED_DOWNLOAD){
					if(!toReturn.contains(testFile))
						toReturn.add(testFile);
				}
			}
			
			// Running downloads come from the Cache list that goOffileFile adds FileWriter params
			// to, so a restarted download appears on the next load.
			List<LoadImageParams> paramsFw = Cache.getInstance().getActualDownload();
			for(LoadImageParams param:paramsFw){
				if(param.getFile().getFileStatus() == C.FILE_DOWNLOADING){
					if(!toReturn.contains(param.getFile()))
						toReturn.add(param.getFile());
				}
			}
			
			return toReturn;
		}

        @Override
        protected void onPostExecute(List<SearchFile> result) {
        	try{
        		ApiHelper.hideSmallProgress(getActivity());
			
        		if(API_RETURN_CODE == C.KO_NO_NETWORK){
					ApiHelper.showNoNetworkError(getActivity());
				} 
				
				// Appends rather than replaces, so duplicates appear if files was not cleared
				// before this task started.
				files.addAll(result);
				listAdapter.notifyDataSetChanged();
				
				setInfoText();
				setButtons(ApiHelper.isNetwork(getActivity()));
        	}catch(Exception e){}
			
        }  	
	}
	
	/**
	 * Sends a down vote ("0") for the file; after a successful vote it also refreshes the file's
	 * data through Api.updateFile. The file is kept so that onPostExecute can redraw its info.
	 */
	private class VoteDownTask extends AsyncTask<SearchFile, Void, Boolean>{
		int API_RETURN_CODE = C.OK_ALL;
		Activity context;
		SearchFile file;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			context = getActivity();
			ApiHelper.showProgress(getActivity(),R.string.empty);
		}
		
		@Override
		protected Boolean doInBackground(SearchFile... params) {
			file = params[0];
			try{
				boolean result = new Api(context).vote(params[0].getIdent(), "0");
				if(result)
					new Api(context).updateFile(params[0]);
				return result;
			}catch(NoNetworkErrorException e){
				// A missing network is recorded so that onPostExecute, which runs on the UI
				// thread, can show the error. Other failures only return false.
				API_RETURN_CODE = C.KO_NO_NETWORK;
				return false;
			}catch(Exception e){
				return false;
			}
		}

        @Override
        protected void onPostExecute(Boolean result) {
        	try{
        		ApiHelper.hideInfoBox(getActivity());
			
        		if(API_RETURN_CODE == C.KO_NO_NETWORK){
					ApiHelper.showNoNetworkError(getActivity());
				} 
				
				// The file view is redrawn whether or not the vote succeeded.
				FileInfoSetHelp.updateFileViewInfo(file,context);
        	} catch(Exception e){}
        }  
	}
	
	/**
	 * Same flow as VoteDownTask, but sends "1" as the vote value.
	 */
	private class VoteUpTask extends AsyncTask<SearchFile, Void, Boolean>{
		int API_RETURN_CODE = C.OK_ALL;
		Activity context;
		SearchFile file;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			context = getActivity();
			ApiHelper.showProgress(getActivity(),R.string.empty);
		}
		
		@Override
		protected Boolean doInBackground(SearchFile... params) {
			file = params[0];
			try{
				boolean result = new Api(context).vote(params[0].getIdent(), "1");
				if(result)
					new Api(context).updateFile(params[0]);
				return result;
			}catch(NoNetworkErrorException e){
				API_RETURN_CODE = C.KO_NO_NETWORK;
				return false;
			}catch(Exception e){
				return false;
			}
		}

        @Override
        protected void onPostExecute(Boolean result) {
        	try{
        		ApiHelper.hideInfoBox(getActivity());
			
        		if(API_RETURN_CODE == C.KO_NO_NETWORK){
					ApiHelper.showNoNetworkError(getActivity());
				} 
				
				FileInfoSetHelp.updateFileViewInfo(file,context);
        	} catch(Exception e){} 
        }  	
	}
	
	/**
	 * Restarts a download or stops a running one, but only when offline files are allowed;
	 * otherwise it shows an error status.
	 */
	private void goOffileFile(final SearchFile file) {
		
		if(!ApiHelper.allowOfflineFiles(getActivity())){
			ApiHelper.showKOStatus(getActivity(), R.string.error_offline_not_allow);
		} else {
			
			// Other statuses start a FileWriter, status C.FILE_DOWNLOADING stops the running download, and status C.FILE_OFFLINE
			// does nothing.
			if(file.getFileStatus() != C.FILE_OFFLINE && file.getFileStatus() != C.FILE_DOWNLOADING){
				
				// The writer and its params reference each other, and the params are registered in
				// Cache so that the stop logic and LoadAsyncTask can find this download.
				LoadImageParams param =  new LoadImageParams(file, file.getActualRowView(), getActivity());
				FileWriter writer = new FileWriter(param);
				param.setFileWriter(writer);
    			ApiHelper.executeAsyncTask(writer, param);
				Cache.getInstance().addFileWriter(param);
		    	
		    	if(isFileShow)
		    		showHideFileDetail(null);
		    	resultList.closeOpenedItems();
			} else if(file.getFileStatus() == C.FILE_DOWNLOADING){
				stopDownloadFile(file);
				resultList.closeOpenedItems();
			}
		}
	}
	
}
