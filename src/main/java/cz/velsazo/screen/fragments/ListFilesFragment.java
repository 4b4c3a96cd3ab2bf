/*
 * Shows a paged, sortable, searchable listing of the user's private or public files and folders
 * from Api, and lets the user browse into folders, open a file's detail view and act on rows or on
 * a chosen set of rows. The current location is held twice: actualPath (names) and actualPathIdent
 * (idents) grow and shrink together, one "/" segment at a time. A reload clears files, sets
 * actualOffset to zero and starts a ListFilesTask. That task appends a page of up to 20 rows,
 * advances the offset and mirrors the rows into OfflineFile. Open overlays (slide menu, choose
 * mode, file detail, vote screen, confirmation box) are tracked by boolean flags, and
 * onBackPressed closes them in a fixed order. The delete, create-folder and vote tasks report
 * errors or reload the list in onPostExecute.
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
import cz.velsazo.api.Api.SortBy;
import cz.velsazo.api.Api.SortOrder;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.exceprions.ServerErrorException;
import cz.velsazo.exceprions.TokenExpiredException;
import cz.velsazo.help.AddHelp;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.help.ShareHelp;
import cz.velsazo.load.FileWriter;
import cz.velsazo.load.LoadImageParams;
import cz.velsazo.screen.MainScreen;
import cz.velsazo.search.ListFilesAdapter;
import cz.velsazo.service.FileInfoSetHelp;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be created through newInstance, because onCreateView reads isPrivate and initPath from the
 * arguments Bundle and calls getArguments() without a null check.
 */
public class ListFilesFragment extends Fragment {

	/**
	 * Folder names from the starting path, joined by "/". Opening folder Docs from "/" appends "/"
	 * + "Docs" and gives "//Docs". Going back cuts at the last "/" (index 1), which returns "/".
	 */
	private String actualPath = "/";
	/**
	 * Same shape as actualPath but built from idents, and always changed in step with it. The
	 * folder share button takes the text from the last "/" on, so "//abc" yields "/abc".
	 */
	private String actualPathIdent = "/";
	/**
	 * Current search text; empty means no search. A new search text resets both paths to "/" and
	 * reloads. While it is non-empty, setButtons dims and disables the add and share buttons.
	 * Searching again with unchanged text does nothing.
	 */
	private String what = "";

	/**
	 * Read from the arguments. It selects the private or public Api listing, the OfflineFile
	 * store, the screen titles and empty-panel text. Rating taps in the detail view are wired only
	 * when it is false.
	 */
	private boolean isPrivate = true;
	
	/**
	 * Flipped only by enableDisableContent, so it is true exactly between createAndAnimateList and
	 * the matching hideMenu.
	 */
	private boolean isMenuFileShow = false;
	/**
	 * Also read live by the adapter through its isChooseMode override, so rows follow choose mode
	 * without being rebuilt.
	 */
	private boolean isMenuChooseShow = false;
	
	/**
	 * Flipped on each showHideFileDetail call rather than set, so it depends on callers passing a
	 * file to open and null to close.
	 */
	private boolean isFileShow = false;
	/**
	 * Set by both confirmation boxes and cleared only in hideInfoBox; onBackPressed uses it to
	 * close the box.
	 */
	private boolean isInfoBoxShow = false;
	
	/**
	 * True while the vote panel covers the detail view; the shared choose-bar close button checks
	 * it to pick which screen to hide.
	 */
	private boolean isVoteShow = false;

	/**
	 * Rows already loaded for the current path, search and sort, and the offset of the next page
	 * request. After two full pages of 20 it is 40. Every reset sets it to 0 together with
	 * files.clear().
	 */
	private int actualOffset = 0;

	/**
	 * Changed only by a clickable sort-menu row; each change reloads from offset 0.
	 */
	private SortBy actualSortBy = SortBy.name;
	private SortOrder actualSortOrder = SortOrder.asc;

	private TextView infoTextView;
	
	/**
	 * The file the detail view or an offline action works on. showHideFileDetail(null) sets it
	 * back to null, and goOfflineFile sets it before acting.
	 */
	private SearchFile actualSelectedFile = null;
	
	/**
	 * Rows shown by the list. The same list object is handed to ListFilesAdapter and is only
	 * cleared or appended to, never replaced.
	 */
	private List<SearchFile> files;
	private SwipeListView resultList;

	/**
	 * Container the slide menu is added to. It is set in createAndAnimateList, and hideMenu
	 * removes menu from it.
	 */
	private RelativeLayout parent;
	private View menu;

	/**
	 * Row order is fixed: each menu's click handler acts on the row position, so reordering rows
	 * here changes which action a row runs.
	 */
	private List<SlideMenuItem> addMenu;
	private List<SlideMenuItem> shareMenu;
	private List<SlideMenuItem> sortMenu;

	private ListFilesAdapter listAdapter;

	/**
	 * Created anew in each onStart. It is registered in onStart and onResume and unregistered in
	 * onPause and onDestroy. It re-applies setButtons on each connectivity broadcast.
	 */
	private BroadcastReceiver receiver;
	/** The page load started last. */
	private ListFilesTask loadTask;

	/**
	 * The Bundle keys must match the ones onCreateView reads. initPath seeds both the name path
	 * and the ident path.
	 */
	public static ListFilesFragment newInstance(boolean isPrivate, String initPath) {
		ListFilesFragment f = new ListFilesFragment();

		Bundle args = new Bundle();
		args.putBoolean("isPrivate", isPrivate);
		args.putString("initPath", initPath);
		f.setArguments(args);

		return f;
	}

	/**
	 * Builds the list and all button listeners, fills the three slide menus, and then starts the
	 * first page load. Later pages come from onLastListItem.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list_files, container, false);

		// A missing flag defaults to private. A missing initPath leaves both paths null, which the
		// string work in later calls does not allow for.
		isPrivate = getArguments().getBoolean("isPrivate", true);
		actualPath = getArguments().getString("initPath");
		actualPathIdent = getArguments().getString("initPath");

		files = new ArrayList<SearchFile>();

		resultList = (SwipeListView) rootView.findViewById(R.id.files_list_result);
		
		// The anonymous subclass lets the adapter read choose mode and the path from the fragment
		// at bind time instead of holding copies.
		listAdapter = new ListFilesAdapter(files, getActivity(), isPrivate, this){
			@Override
			public boolean isChooseMode() {
				return isMenuChooseShow;
			}
			@Override
			public String getActualPath() {
				return actualPath;
			}
		};
		resultList.setAdapter(listAdapter);
		resultList.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(int position) {
				// Ignores a tap on a position that no longer exists, which can happen after files
				// was cleared for a reload.
				if(files.size() > position  && position < files.size()) {
					// In choose mode a tap only toggles selection and refreshes the selected
					// count. While a detail view is open, taps neither navigate nor open another
					// file.
					if (isMenuChooseShow) {
						files.get(position).setSelected(!files.get(position).isSelected());
						listAdapter.notifyDataSetChanged();
						setInfoText();
					} else if (!isFileShow) {
						if (files.get(position).getType().equals("folder")) {
							// Adds one segment to both paths and reloads from offset 0. Both must
							// change together, or going back and the folder share link go out of
							// step.
							actualPath += "/" + files.get(position).getName();
							actualPathIdent += "/" + files.get(position).getIdent();
							actualOffset = 0;
							files.clear();
							ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());
						} else {
							// isFileShow is false on this branch, so the toggle inside
							// showHideFileDetail opens the detail for this row.
							showHideFileDetail(files.get(position));
						}
					}
				}
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
				// Row actions are enabled only while C.isOnline. The offline button exists only
				// for files, and its icon switches to delete when the status is C.FILE_OFFLINE or C.FILE_DOWNLOADING.
				if(files.size() > position ) {
					if(!files.get(position).getType().equals("folder")) {
						files.get(position).getActualRowView().findViewById(R.id.private_file_row_go_offline_b).setEnabled(C.isOnline);
					} 
					files.get(position).getActualRowView().findViewById(R.id.private_file_row_share_b).setEnabled(C.isOnline);
					files.get(position).getActualRowView().findViewById(R.id.private_file_row_rename_b).setEnabled(C.isOnline);
					files.get(position).getActualRowView().findViewById(R.id.private_file_row_delete_b).setEnabled(C.isOnline);
					
					if(!files.get(position).getType().equals("folder")) {
						if(files.get(position).getFileStatus() == C.FILE_OFFLINE || files.get(position).getFileStatus() == C.FILE_DOWNLOADING){
							files.get(position).getActualRowView().findViewById(R.id.private_file_row_go_offline_b).setBackgroundResource(R.drawable.icondeleteoffline);
						} else {
							files.get(position).getActualRowView().findViewById(R.id.private_file_row_go_offline_b).setBackgroundResource(R.drawable.iconfilegooffilne);
						}
					}
				}
				super.onStartOpen(position, action, right);
			}
			
			@Override
			public void onOpened(int position, boolean toRight) {
				// Keeps at most one row swiped open by closing every other visible row. Failures
				// on rows that cannot close are ignored.
				for(int i = resultList.getFirstVisiblePosition(); i <= resultList.getLastVisiblePosition(); i++ ) {
					if(i != position) {
						try{
							resultList.closeAnimate(i);
						}catch (Exception e) {
							// nevadi
						}

					}
				}
			}

			@Override
			public void onLastListItem() {
				super.onLastListItem();
				ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());
			}
		});

		rootView.findViewById(R.id.files_list_search_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A changed search text always searches from the root, with the offset reset and
				// the rows cleared. Clearing the field after a search is also a change, so it
				// reloads the unfiltered root.
				String whatNew = ((EditText) getView().findViewById(R.id.files_list_serach_et)).getText().toString();
				if(!what.equals(whatNew)) {
					what = whatNew;

					actualPath = "/";
					actualPathIdent = "/";
					actualOffset = 0;
					files.clear();

					ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());
				}
			}
		});

		((EditText) rootView.findViewById(R.id.files_list_serach_et)).setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				// Reacts only to ACTION_DOWN so one Enter press starts one load. Returning false
				// lets the EditText still handle the key.
				if (arg1 == KeyEvent.KEYCODE_ENTER && arg2.getAction() == KeyEvent.ACTION_DOWN) {
					String whatNew = ((EditText) getView().findViewById(R.id.files_list_serach_et)).getText().toString();
					if(!what.equals(whatNew)) {
						what = whatNew;

						actualPath = "/";
						actualPathIdent = "/";
						actualOffset = 0;
						files.clear();

						ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());
					}
				}
				return false;
			}
		});

		infoTextView = (TextView) rootView.findViewById(R.id.files_list_info_t);

		rootView.findViewById(R.id.files_list_add_file_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// During a search no menu opens; setButtons is re-run, which disables add and
				// share again. Otherwise a second tap closes the open slide menu.
				if(!what.isEmpty()) {
					setButtons(ApiHelper.isNetwork(getActivity()));
				} else if(isMenuFileShow) {
					hideMenu();
				} else {
					showMenuAdd();
				}
			}
		});

		rootView.findViewById(R.id.files_list_add_file_b).setOnTouchListener(new CustomOnTouchListener());

		rootView.findViewById(R.id.files_list_sort_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isMenuFileShow) {
					hideMenu();
				} else {
					showMenuSort();
				}
			}
		});

		rootView.findViewById(R.id.files_list_sort_b).setOnTouchListener(new CustomOnTouchListener());
		
		rootView.findViewById(R.id.files_list_share_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!what.isEmpty()) {
					setButtons(ApiHelper.isNetwork(getActivity()));
				} else if(isMenuFileShow) {
					hideMenu();
				} else {
					// The root cannot be shared. Any other folder is shared by the last segment of
					// actualPathIdent.
					if(actualPath.equals("/")) {
						ApiHelper.showKOStatus(getActivity(), R.string.error_can_not_share_root);
					} else {
						showMenuShare("https://share.example/folder" + actualPathIdent.substring(actualPathIdent.lastIndexOf("/")));
					}
				}
			}
		});

		rootView.findViewById(R.id.files_list_share_b).setOnTouchListener(new CustomOnTouchListener());

		rootView.findViewById(R.id.files_list_choose_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isMenuFileShow) {
					hideMenu();
				} else {
					showChooseMenu();
				}
			}
		});

		rootView.findViewById(R.id.files_list_choose_b).setOnTouchListener(new CustomOnTouchListener());

		rootView.findViewById(R.id.content_disable).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenu();
			}
		});

		rootView.findViewById(R.id.files_list_choose_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideChooseMenu();
			}
		});

		rootView.findViewById(R.id.files_list_choose_close).setOnTouchListener(new CustomOnTouchListener());

		rootView.findViewById(R.id.file_list_choose_top_menu_move_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Move works on name paths, while delete works on idents. With actualPath "//Docs"
				// and file a.txt the entry is "//Docs/a.txt". With the detail open only that file
				// is moved; otherwise all selected rows are.
				ArrayList<String> idents = new ArrayList<String>();

				
				if(isFileShow) {
					idents.add(actualPath  + "/" + actualSelectedFile.getName());
				} else {
					for(SearchFile filee : files) {
						if(filee.isSelected()) {
							idents.add(actualPath  + "/" + filee.getName());
						}
					}
				}

				((MainScreen) getActivity()).setNewScreen(MoveFragment.newInstance(idents, actualPath, isPrivate), R.string.move_files_title );

			}
		});

		rootView.findViewById(R.id.file_list_choose_top_menu_delete_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collects idents (the detail file alone, or every selected row) and only opens
				// the confirmation box. DeleteFileTask runs when the user answers yes.
				ArrayList<String> idents = new ArrayList<String>();
				
				if(isFileShow) {
					idents.add(actualSelectedFile.getIdent());
				} else {
					for(SearchFile filee : files) {
						if(filee.isSelected()) {
							idents.add(filee.getIdent());
						}
					}
				}
				
				showInfoBoxDelete(idents);
				
			}
		});
		
		// Acts only with the detail view open, because goOffileFile works on actualSelectedFile,
		// which is null otherwise.
		rootView.findViewById(R.id.files_list_detail_offline_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isFileShow) {
					goOffileFile();
				}
			}
		});
		
		rootView.findViewById(R.id.files_list_detail_offline_b).setOnTouchListener(new CustomOnTouchListener());
		
		rootView.findViewById(R.id.files_list_detail_rename_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isMenuFileShow) {
					hideMenu();
				}
				
				if(isFileShow) {
					renameFileShow(actualSelectedFile);
				}
			}
		});
		
		rootView.findViewById(R.id.files_list_detail_rename_b).setOnTouchListener(new CustomOnTouchListener());
		
		rootView.findViewById(R.id.files_list_detail_share_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isMenuFileShow) {
					hideMenu();
				}else if(isFileShow) {	
					showMenuShare(actualSelectedFile.getUrl());
				}
			}
		});
		
		rootView.findViewById(R.id.files_list_detail_share_b).setOnTouchListener(new CustomOnTouchListener());
		
		// This button closes the detail view after hiding an open slide menu; it deletes nothing
		// itself.
		rootView.findViewById(R.id.files_list_detail_delete_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isMenuFileShow) {
					hideMenu();
				}
				
				if(isFileShow) {
					showHideFileDetail(null);
				}
				
			}
		});
		
		rootView.findViewById(R.id.files_list_detail_delete_b).setOnTouchListener(new CustomOnTouchListener());
		
		((TextView) rootView.findViewById(R.id.files_content_empty_add_t)).setText(isPrivate ? R.string.list_files_empty_add_private : R.string.list_files_empty_add_public);
		// Opens the add menu directly, without the search and open-menu checks the bottom add
		// button makes.
		rootView.findViewById(R.id.files_content_empty_add_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenuAdd();
			}
		});
		
		// Positions 0 to 3 must match the branches in showMenuAdd: video, photo, any file, new
		// folder.
		addMenu = new ArrayList<SlideMenuItem>();
		addMenu.add(new SlideMenuItem(R.drawable.iconaddvideo, R.string.files_list_menu_add_video, true));
		addMenu.add(new SlideMenuItem(R.drawable.iconaddpicture, R.string.files_list_menu_add_photo, true));
		addMenu.add(new SlideMenuItem(R.drawable.files, R.string.files_list_menu_add_file, true));
		addMenu.add(new SlideMenuItem(R.drawable.iconaddfolder, R.string.files_list_menu_add_folder, true));

		// Positions 0 to 3 must match showMenuShare: copy link, Facebook, Twitter, e-mail.
		shareMenu = new ArrayList<SlideMenuItem>();
		shareMenu.add(new SlideMenuItem(R.drawable.iconshare, R.string.files_list_menu_share_copy, true));
		shareMenu.add(new SlideMenuItem(R.drawable.iconfacebook, R.string.files_list_menu_share_facebook, true));
		shareMenu.add(new SlideMenuItem(R.drawable.icontwitter, R.string.files_list_menu_share_twitter, true));
		shareMenu.add(new SlideMenuItem(R.drawable.iconemail1, R.string.files_list_menu_share_email, true));

		// Header rows use icon 0 and are not clickable; the sort click handler ignores them. Each
		// clickable row carries the SortBy and SortOrder it applies, and SlideMenuAdapter marks
		// the row matching the current sort.
		sortMenu = new ArrayList<SlideMenuItem>();
		sortMenu.add(new SlideMenuItem(0, R.string.files_list_menu_sort_name, false));
		sortMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.files_list_menu_sort_name_up, true, SortBy.name, SortOrder.asc));
		sortMenu.add(new SlideMenuItem(R.drawable.iconarrowdown, R.string.files_list_menu_sort_name_down, true, SortBy.name, SortOrder.desc));
		sortMenu.add(new SlideMenuItem(0, R.string.files_list_menu_sort_size, false));
		sortMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.files_list_menu_sort_size_up, true, SortBy.size, SortOrder.asc));
		sortMenu.add(new SlideMenuItem(R.drawable.iconarrowdown, R.string.files_list_menu_sort_size_down, true, SortBy.size, SortOrder.desc));
		sortMenu.add(new SlideMenuItem(0, R.string.files_list_menu_sort_time, false));
		sortMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.files_list_menu_sort_time_up, true, SortBy.created, SortOrder.asc));
		sortMenu.add(new SlideMenuItem(R.drawable.iconarrowdown, R.string.files_list_menu_sort_time_down, true, SortBy.created, SortOrder.desc));
		sortMenu.add(new SlideMenuItem(0, R.string.files_list_menu_sort_download, false));
		sortMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.files_list_menu_sort_download_up, true, SortBy.downloads, SortOrder.asc));
		sortMenu.add(new SlideMenuItem(R.drawable.iconarrowdown, R.string.files_list_menu_sort_download_down, true, SortBy.downloads, SortOrder.desc));

		// First page for the initial path, requested at offset 0 into an empty list.
		actualOffset = 0;
		files.clear();
		ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Shows the small progress indicator for the first load; ListFilesTask.onPostExecute hides
		// it.
		ApiHelper.showSmallProgress(getActivity(), getActivity().getString(R.string.load_string));
	}

	@Override
	public void onStart() {
		super.onStart();
		
		unDimBottomMenu();
		
		((MainScreen) getActivity()).setActualFragment(this);
		((MainScreen) getActivity()).setActualScreen( isPrivate ? C.PRIVATE_FILES_MENU : C.PUBLIC_FILES_MENU);
		
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				setButtons(ApiHelper.isNetwork(getActivity()));
			}
		};

		getActivity().registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			try {
				// Unregistering a receiver that onPause already removed throws, and the exception
				// is ignored.
				getActivity().unregisterReceiver(receiver);
			} catch (Exception e) {
				// neni registrovany nevadi
			}
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {

		// Registers the receiver created in onStart again; onPause removes it.
		getActivity().registerReceiver(receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		super.onResume();
	}

	@Override
	public void onPause() {
		if (receiver != null) {
			try {
				getActivity().unregisterReceiver(receiver);
			} catch (Exception e) {
				// neni registrovany nevadi
			}
		}
		super.onPause();
	}

	/**
	 * Reloads the first page for the current path, sort and search, and discards loaded rows.
	 */
	public void reloadFiles() {
		actualOffset = 0;
		files.clear();
		ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());
	}

	/**
	 * Closes only the topmost overlay, in the order slide menu, choose mode, vote screen, detail,
	 * confirmation box. With none open it goes up one folder, and at "/" it does nothing.
	 */
	public void onBackPressed() {
		if(isMenuFileShow) {
			hideMenu();
		} else if (isMenuChooseShow) {
			hideChooseMenu();
		} else if(isVoteShow) {
			hideVoteScreen();
		} else if(isFileShow) {
			showHideFileDetail(null);
		} else if(isInfoBoxShow) {
			hideInfoBox();
		} else {
			if(!actualPath.equals("/")) {
				// Cuts the last segment from both paths, so "//Docs" becomes "/", and reloads from
				// offset 0.
				actualPath = actualPath.substring(0, actualPath.lastIndexOf("/"));
				actualPathIdent = actualPathIdent.substring(0, actualPathIdent.lastIndexOf("/"));
				actualOffset = 0;
				files.clear();
				ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());
			}
		}
	}

	public String getActualPath() {
		// Returns the fixed text "isMenuShow" instead of the path while any overlay is open, so
		// callers can tell an overlay is showing. Every caller gets that text during that time;
		// the offline store in ListFilesTask reads the path itself.
		return (isMenuFileShow || isMenuChooseShow || isFileShow || isInfoBoxShow || isVoteShow) ? "isMenuShow" : actualPath;
	}

	/**
	 * A toggle, so calls must pair: createAndAnimateList calls it once to open and hideMenu once
	 * to close. When opening it blurs the list layout, disables the content views and shows the
	 * content_disable layer, whose tap calls hideMenu.
	 */
	private void enableDisableContent() {
		isMenuFileShow = !isMenuFileShow;
		if(isMenuFileShow) {
			ApiHelper.setBlurToView(getActivity(), R.id.list_files_layout, R.id.content_disable_blur);
		} else {
			ApiHelper.unSetBlurToView(getActivity(), R.id.content_disable_blur);
		}
		getActivity().findViewById(R.id.content_disable_blur).setVisibility(isMenuFileShow ? View.VISIBLE : View.GONE);

		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.files_content), !isMenuFileShow);
		getActivity().findViewById(R.id.content_disable).setVisibility(isMenuFileShow ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The returned type decides the rest. Type 0 restores the list title. Types 1, 2 and 3 each
	 * wire a different set of detail views (rating tap and download button) and record the type on
	 * the file. Any non-zero type shows the detail title.
	 */
	private void showHideFileDetail(final SearchFile file) {
		if(isMenuFileShow) {
			// The slide menu is closed before the detail toggles, so both are never open together.
			hideMenu();
		} 
		
		isFileShow = !isFileShow;
		
		int type = FileInfoSetHelp.showFileDetail(file, getActivity(), isFileShow, isPrivate, R.id.files_list_content);
		
		// Follows the argument, so closing the detail with null also clears the selected file.
		actualSelectedFile = file;
		getActivity().findViewById(R.id.file_list_search_et).setVisibility(isFileShow ? View.GONE : View.VISIBLE);
		getActivity().findViewById(R.id.file_list_choose_top_menu).setVisibility(isFileShow ? View.VISIBLE : View.GONE);
		
		// The round offline button shows the delete icon when the file is offline or downloading,
		// matching what goOffileFile will do for that status.
		if(file != null) {
			if(file.getFileStatus() == C.FILE_OFFLINE || file.getFileStatus() == C.FILE_DOWNLOADING){
				getActivity().findViewById(R.id.files_list_detail_offline_b).setBackgroundResource(R.drawable.icondeleteofflinecircle);
			} else {
				getActivity().findViewById(R.id.files_list_detail_offline_b).setBackgroundResource(R.drawable.iconoffline);
			}
		}
		
		if(type == 0) {
			((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(isPrivate ? R.string.menu_item_private_files : R.string.menu_item_public_files);
		} else {
			
			if(type == 1) {
				file.setDetailType(1);
				// Rating taps open the vote screen only for public files; private details keep the
				// rating view without a listener.
				if(!isPrivate) {
					getActivity().findViewById(R.id.result_file_detail_rating).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showVoteScreen(file);
						}
					});
				}
				makeOpenButton((Button) getActivity().findViewById(R.id.result_file_detail_download_b), file);
			} else if (type == 2) {
				file.setDetailType(2);
				if(!isPrivate) {
					getActivity().findViewById(R.id.result_file_detail_rating_image).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showVoteScreen(file);
						}
					});
				}
				makeOpenButton((Button) getActivity().findViewById(R.id.result_file_detail_download_b_image), file);
			} else if (type == 3) {
				file.setDetailType(3);
				if(!isPrivate) {
					getActivity().findViewById(R.id.result_file_detail_rating_video).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							showVoteScreen(file);
						}
					});
				}
				makeOpenButton((Button) getActivity().findViewById(R.id.result_file_detail_download_b_video), file);
			}
			
			((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
		}
	}

	private void makeOpenButton(Button button, final SearchFile file) {
		// Status C.FILE_OFFLINE gives an open button and status C.FILE_DOWNLOADING gives a stop button. Every other status,
		// including C.FILE_FAILED_DOWNLOAD, starts the offline download through goOffileFile.
		if(file.getFileStatus() == C.FILE_OFFLINE) {
			button.setText(R.string.list_file_detail_open);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ApiHelper.openFile(file, getActivity());
				}
			});
		}else if(file.getFileStatus() == C.FILE_DOWNLOADING) {
			button.setText(R.string.list_file_stop_download);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					stopDownloadFile(file);
				}
			});
		}else if(file.getFileStatus() == C.FILE_FAILED_DOWNLOAD) {
			button.setText(R.string.list_file_detail_download);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goOffileFile();
				}
			});
		} else {
			button.setText(R.string.list_file_detail_download);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					goOffileFile();
				}
			});
		}
		// The button is forced visible and enabled, whatever state the layout left it in.
		button.setVisibility(View.VISIBLE);
		button.setEnabled(true);
	}
	
	/**
	 * Puts back the title of the screen under the menu (detail or list), re-enables content,
	 * slides the menu down by the menu list's height and removes it, then re-applies
	 * network-dependent buttons. Any exception ends the method silently, so a step that throws
	 * skips the steps after it.
	 */
	private void hideMenu() {
		try {
			if(isFileShow) {
				((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
			} else {
				((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(isPrivate ? R.string.menu_item_private_files : R.string.menu_item_public_files);
			}
			enableDisableContent();

			unDimBottomMenu();
			TranslateAnimation slideDownAnim = new TranslateAnimation(0, 0, 0, getActivity().findViewById(R.id.menu_listview).getHeight());
			slideDownAnim.setFillAfter(true);
			slideDownAnim.setDuration(300);
			menu.startAnimation(slideDownAnim);
			parent.removeView(menu);

			setButtons(ApiHelper.isNetwork(getActivity()));
		} catch (Exception e) {
			// nevadi
		}
	}

	/**
	 * Keeps the add button (number 1) undimmed. Every item first closes the menu. A new folder is
	 * created at the current actualPath.
	 */
	private void showMenuAdd() {

		((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.title_add_files);

		ListView list = createAndAnimateList(addMenu, 1);

		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideMenu();

				if(position == 0) {
					AddHelp.addVideo(getActivity());
				} else if(position == 1) {
					AddHelp.addPhoto(getActivity());
				} else if(position == 2) {
					AddHelp.addAll(getActivity());
				} else if(position == 3) {
					ApiHelper.executeAsyncTask(new CreateFolderTask());
				}
			}
		});
	}

	/**
	 * Keeps the share button (number 3) undimmed. The link is passed on unchanged; the Facebook
	 * share gets an empty text.
	 */
	public void showMenuShare(final String link) {
		((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.title_share_files);

		ListView list = createAndAnimateList(shareMenu, 3);

		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideMenu();
				if(position == 0) {
					ShareHelp.copyLink(getActivity(), link);
				} else if(position == 1) {
					ShareHelp.shareFacebook(getActivity(), link, "");
				} else if(position == 2) {
					ShareHelp.shareTwitter(getActivity(), link);
				} else if(position == 3) {
					ShareHelp.sendEmail(getActivity(), link);
				}
			}
		});
	}

	/**
	 * Keeps the sort button (number 2) undimmed. A tap on a header row leaves the menu open and
	 * changes nothing. A sort row closes the menu and reloads from offset 0, keeping the path and
	 * search.
	 */
	private void showMenuSort() {
		((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.title_sort_files);
		ListView list = createAndAnimateList(sortMenu, 2);

		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(sortMenu.get(position).isClickable) { 
					hideMenu();
					actualSortBy = sortMenu.get(position).sortBy;
					actualSortOrder = sortMenu.get(position).sortOrder;
					actualOffset = 0;
					files.clear();
					ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());
				}
			}
		});
	}

	@SuppressLint("InflateParams")
	private ListView createAndAnimateList(List<SlideMenuItem> items, int noDimButton) {
		enableDisableContent();
		dimBottomMenu(noDimButton);

		parent = (RelativeLayout) getActivity().findViewById(R.id.files_content).getParent();

		menu = ((LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.slide_menu_files, null);

		FrameLayout.LayoutParams lays = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
		menu.setLayoutParams(lays);

		parent.addView(menu);

		ListView list = (ListView) getActivity().findViewById(R.id.menu_listview);

		SlideMenuAdapter adapter = new SlideMenuAdapter(items, getActivity());
		list.setAdapter(adapter);

		// Starts the list one list-height below its place and slides it up over 300 ms; fillAfter
		// keeps the final position.
		TranslateAnimation slideUpAnim = new TranslateAnimation(0, 0, ApiHelper.getListViewHeight(list), 0);
		slideUpAnim.setFillAfter(true);
		slideUpAnim.setDuration(300);

		list.startAnimation(slideUpAnim);

		return list;
	}

	/**
	 * Sets background alpha to 80 out of 255 on every bottom button except the one numbered
	 * buttonToNoDim. A number outside 1 to 4, such as 6 from setButtons, dims all four.
	 */
	private void dimBottomMenu(int buttonToNoDim) {
		View v1 = getActivity().findViewById(R.id.files_list_add_file_b);
		View v2 = getActivity().findViewById(R.id.files_list_sort_b);
		View v3 = getActivity().findViewById(R.id.files_list_share_b);
		View v4 = getActivity().findViewById(R.id.files_list_choose_b);

		if(buttonToNoDim != 1) {
			Drawable background = v1.getBackground();
			background.setAlpha(80);
			v1.setBackgroundDrawable(background);
		}

		if(buttonToNoDim != 2) {
			Drawable background = v2.getBackground();
			background.setAlpha(80);
			v2.setBackgroundDrawable(background);
		}

		if(buttonToNoDim != 3) {
			Drawable background = v3.getBackground();
			background.setAlpha(80);
			v3.setBackgroundDrawable(background);
		}

		if(buttonToNoDim != 4) {
			Drawable background = v4.getBackground();
			background.setAlpha(80);
			v4.setBackgroundDrawable(background);
		}
	}

	private void unDimBottomMenu() {

		// Undims only when C.isOnline is true, so buttons dimmed while offline stay dimmed after
		// menus close.
		if( C.isOnline) {
			View v1 = getActivity().findViewById(R.id.files_list_add_file_b);
			View v2 = getActivity().findViewById(R.id.files_list_sort_b);
			View v3 = getActivity().findViewById(R.id.files_list_share_b);
			View v4 = getActivity().findViewById(R.id.files_list_choose_b);

			Drawable background = v1.getBackground();
			background.setAlpha(255);
			v1.setBackgroundDrawable(background);

			background = v2.getBackground();
			background.setAlpha(255);
			v2.setBackgroundDrawable(background);

			background = v3.getBackground();
			background.setAlpha(255);
			v3.setBackgroundDrawable(background);

			background = v4.getBackground();
			background.setAlpha(255);
			v4.setBackgroundDrawable(background);
		}
	}

	private void showChooseMenu() {
		((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.title_choose_files);
		
		// Closes swiped rows first, then changes swipe actions and turns long-click off for choose
		// mode. The normal bottom bar and search field are swapped for the choose bar and the top
		// choose menu.
		resultList.closeOpenedItems();

		resultList.setSwipeMode(-1);
		resultList.setSwipeActionLeft(2);
		resultList.setSwipeActionRight(2);
		resultList.setLongClickable(false);
		listAdapter.notifyDataSetChanged();
		
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.file_bottom_bar).setVisibility(View.GONE);
		// Set before setInfoText so the info line shows the selected count rather than folder and
		// file counts.
		isMenuChooseShow = true;
		setInfoText();
		getActivity().findViewById(R.id.file_list_search_et).setVisibility(View.GONE);	
		getActivity().findViewById(R.id.file_list_choose_top_menu).setVisibility(View.VISIBLE);
		
	}

	/**
	 * Reverses showChooseMenu with swipe actions 3 and long-click back on. Row selection flags are
	 * left as they are; neither method clears them.
	 */
	private void hideChooseMenu() {
		if(isFileShow) {
			((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
		} else {
			((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(isPrivate ? R.string.menu_item_private_files : R.string.menu_item_public_files);
		}
		
		resultList.setSwipeMode(-1);
		resultList.setSwipeActionLeft(3);
		resultList.setSwipeActionRight(3);
		resultList.setLongClickable(true);
		listAdapter.notifyDataSetChanged();

		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.GONE);
		getActivity().findViewById(R.id.file_bottom_bar).setVisibility(View.VISIBLE);
		isMenuChooseShow = false;
		setInfoText();
		getActivity().findViewById(R.id.file_list_search_et).setVisibility(View.VISIBLE);	
		getActivity().findViewById(R.id.file_list_choose_top_menu).setVisibility(View.GONE);
		
	}

	/**
	 * In choose mode it shows the number of selected rows. Otherwise it shows folders and files
	 * counted from files, and sets the title to the last path segment, or the section name at "/".
	 */
	private void setInfoText() {

		if (isMenuChooseShow) {
			int filesCount = 0;
			
			for (SearchFile sFile : files) {
				if (sFile.isSelected()) {
					filesCount++;
				}
			}
			infoTextView.setText(getActivity().getString(R.string.files_list_info_t_choose, filesCount));
		} else {

			int filesCount = 0;
			int foldersCount = 0;
			
			for (SearchFile sFile : files) {
				if (sFile.getType().equals("folder")) {
					foldersCount++;
				} else {
					filesCount++;
				}
			}

			try {
				// The plural form follows the file count, and the arguments are folders then
				// files. For 2 folders and 3 files the call is getQuantityString(id, 3, 2, 3).
				infoTextView.setText(getActivity().getResources().getQuantityString(R.plurals.files_private_info_t, filesCount, foldersCount, filesCount));
				
				if(actualPath.equals("/")) {
					((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(isPrivate ? R.string.menu_item_private_files : R.string.menu_item_public_files);
				} else {
					((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(actualPath.substring(actualPath.lastIndexOf("/") + 1));
				}
				
			} catch (Exception e) {
				// nevadi
			}
		}

	}

	/**
	 * Enables the four bottom buttons and shows the empty-panel add button according to network
	 * state. When disabling it dims all four via dimBottomMenu(6).
	 */
	private void setButtons(boolean enableOrDisable) {

		try{
			getActivity().findViewById(R.id.files_list_add_file_b).setEnabled(enableOrDisable);
			getActivity().findViewById(R.id.files_list_sort_b).setEnabled(enableOrDisable);
			getActivity().findViewById(R.id.files_list_share_b).setEnabled(enableOrDisable);
			getActivity().findViewById(R.id.files_list_choose_b).setEnabled(enableOrDisable);
			getActivity().findViewById(R.id.files_content_empty_add_b).setVisibility(enableOrDisable ? View.VISIBLE : View.GONE);
			
			if(enableOrDisable) {
				unDimBottomMenu();
			} else {
				dimBottomMenu(6);
			}
		} catch (Exception e) {
			// nevadi
		}

		// Runs after the network step, so during a search add and share end up dimmed and disabled
		// even with a network.
		if(what != null && !what.isEmpty()) {
			View v1 = getActivity().findViewById(R.id.files_list_add_file_b);
			View v3 = getActivity().findViewById(R.id.files_list_share_b);
			Drawable background = v1.getBackground();
			background.setAlpha(80);
			v1.setBackgroundDrawable(background);

			background = v3.getBackground();
			background.setAlpha(80);
			v3.setBackgroundDrawable(background);

			getActivity().findViewById(R.id.files_list_add_file_b).setEnabled(false);
			getActivity().findViewById(R.id.files_list_share_b).setEnabled(false);
		}


	}

	/**
	 * The yes and no listeners are set again on each call, so yes deletes exactly the list
	 * captured here. An empty list makes DeleteFileTask remove nothing and still reload.
	 */
	public void showInfoBoxDelete(final List<String> filesIdent) {

		isInfoBoxShow = true;

		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.main_screen_content), false);
		ApiHelper.setBlurToView(getActivity(), R.id.main_screen_content, R.id.info_message_bg_blur);
		getActivity().findViewById(R.id.info_message_bg_blur).setVisibility(View.VISIBLE);

		getActivity().findViewById(R.id.info_message).setVisibility(View.VISIBLE);

		((TextView) getActivity().findViewById(R.id.info_message_text)).setText(R.string.info_message_delete_file);

		((Button) getActivity().findViewById(R.id.info_message_yes_b)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ApiHelper.executeAsyncTask(new DeleteFileTask(), filesIdent);
				hideInfoBox();
			}
		});
		((Button) getActivity().findViewById(R.id.info_message_no_b)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideInfoBox();
			}
		});
	}

	/**
	 * Yes removes the offline copy, hides the row's offline marker, closes the box and then the
	 * detail view if it is open.
	 */
	public void showInfoBoxDeleteOffline(final SearchFile file) {

		isInfoBoxShow = true;

		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.main_screen_content), false);
		ApiHelper.setBlurToView(getActivity(), R.id.main_screen_content, R.id.info_message_bg_blur);
		getActivity().findViewById(R.id.info_message_bg_blur).setVisibility(View.VISIBLE);

		getActivity().findViewById(R.id.info_message).setVisibility(View.VISIBLE);

		((TextView) getActivity().findViewById(R.id.info_message_text)).setText(R.string.info_message_delete_file_offline);

		((Button) getActivity().findViewById(R.id.info_message_yes_b)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ApiHelper.removeOfflineFile(file, getActivity());
				file.getActualRowView().findViewById(R.id.list_file_item_offline).setVisibility(View.GONE);
				hideInfoBox();
				if(isFileShow) {
					showHideFileDetail(null);
				}
			}
		});
		((Button) getActivity().findViewById(R.id.info_message_no_b)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideInfoBox();
			}
		});
	}
	
	/**
	 * Re-enables the main content and brings main_menu to the front over it. It closes swiped rows
	 * and clears isInfoBoxShow, which lets onBackPressed move to the next overlay.
	 */
	public void hideInfoBox() {
		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.main_screen_content), true);
		getActivity().findViewById(R.id.info_message).setVisibility(View.GONE);
		getActivity().findViewById(R.id.info_message_bg_blur).setVisibility(View.GONE);
		getActivity().findViewById(R.id.main_menu).bringToFront();
	
		isInfoBoxShow = false;
		resultList.closeOpenedItems();
		
		ApiHelper.unSetBlurToView(getActivity(), R.id.info_message_bg_blur);
	}

	public void renameFileShow(SearchFile file) {
		ApiHelper.showRenameFile(getActivity(), file, this);
	}
	
	/**
	 * Blurs and disables the list content, then shows the vote panel with the current vote counts.
	 * The panel uses the choose bar in place of the detail bottom bar. Each vote button starts its
	 * task and closes the panel at once, without waiting for the result.
	 */
	private void showVoteScreen(final SearchFile file) {
		isVoteShow = true;
		ApiHelper.setBlurToView(getActivity(), R.id.files_content, R.id.content_disable_file_vote_bg_blur);
		getActivity().findViewById(R.id.content_disable_file_vote_bg_blur).setVisibility(View.VISIBLE);
		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.files_content), !isVoteShow);
		
		((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_vote);
		getActivity().findViewById(R.id.content_disable_file_detail_vote).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.file_bottom_bar_detail).setVisibility(View.GONE);
		((TextView) getActivity().findViewById(R.id.file_detail_vote_up_t)).setText(file.getPositiveVotes() + "");
		((TextView) getActivity().findViewById(R.id.file_detail_vote_down_t)).setText(file.getNegativeVotes() + "");
		
		getActivity().findViewById(R.id.file_detail_vote_down_b).setEnabled(true);
		getActivity().findViewById(R.id.file_detail_vote_down_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ApiHelper.executeAsyncTask(new VoteDownTask(), file);
				hideVoteScreen();
			}
		});
		getActivity().findViewById(R.id.file_detail_vote_up_b).setEnabled(true);
		getActivity().findViewById(R.id.file_detail_vote_up_b).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ApiHelper.executeAsyncTask(new VoteUpTask(), file);
				hideVoteScreen();
			}
		});
		
		// The vote screen reuses the choose bar and its close button. The close listener is
		// replaced here so that it hides the vote screen while that shows, else leaves choose mode.
		getActivity().findViewById(R.id.files_list_choose_close).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isVoteShow) hideVoteScreen(); else hideChooseMenu();
			}
		});
		getActivity().findViewById(R.id.files_list_choose_close).setOnTouchListener(new CustomOnTouchListener());
		
	}
	
	/**
	 * Leaves isFileShow as it is, because the detail view stays open under the vote panel; the
	 * detail bar and title come back.
	 */
	private void hideVoteScreen() {
		isVoteShow = false;
		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.files_content), !isVoteShow);	
		getActivity().findViewById(R.id.content_disable_file_vote_bg_blur).setVisibility(View.GONE);

		getActivity().findViewById(R.id.content_disable_file_detail_vote).setVisibility(View.GONE);
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.GONE);
		getActivity().findViewById(R.id.file_bottom_bar_detail).setVisibility(View.VISIBLE);
		
		((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
		
		ApiHelper.unSetBlurToView(getActivity(), R.id.content_disable_file_vote_bg_blur);
	}
	
	/**
	 * Entry point for actions on a row: it makes the row's file the selected one, then applies the
	 * same status rules as the detail button.
	 */
	public void goOfflineFile(SearchFile file) {
		actualSelectedFile = file;
		goOffileFile();
	}
	
	/**
	 * Checks in order: offline files not allowed gives an error; a file neither offline nor
	 * downloading starts a download; a downloading file is stopped; an offline file asks to remove
	 * the copy. A null actualSelectedFile is not handled.
	 */
	private void goOffileFile() {
		if(!ApiHelper.allowOfflineFiles(getActivity())) {
			ApiHelper.showKOStatus(getActivity(), R.string.error_offline_not_allow);
		} else if (actualSelectedFile.getFileStatus() != C.FILE_OFFLINE && actualSelectedFile.getFileStatus() != C.FILE_DOWNLOADING) {
			
			// The writer is attached to its params before it runs and is registered in Cache. The
			// detail view then closes and swiped rows close so the row can show progress.
			LoadImageParams param = new LoadImageParams(actualSelectedFile, actualSelectedFile.getActualRowView(), getActivity());
			FileWriter writer = new FileWriter(param);
			param.setFileWriter(writer);
			
			ApiHelper.executeAsyncTask(writer, param);
			
			Cache.getInstance().addFileWriter(param);
			
			if(isFileShow) {
				showHideFileDetail(null);
			}
			resultList.closeOpenedItems();
		}else if(actualSelectedFile.getFileStatus() == C.FILE_DOWNLOADING){
			stopDownloadFile(actualSelectedFile);
			resultList.closeOpenedItems();
		} else if (actualSelectedFile.getFileStatus() == C.FILE_OFFLINE){
			showInfoBoxDeleteOffline(actualSelectedFile);
		}
	}
	
	/**
	 * Closes the detail view, or swiped rows when no detail is open, then stops the download and
	 * removes any offline copy. Exceptions are ignored.
	 */
	public void stopDownloadFile(SearchFile file) {
		try {
			if(isFileShow) {
				showHideFileDetail(null);
			} else {
				resultList.closeOpenedItems();
			}
			ApiHelper.stopDownloadFile(file, getActivity());
			ApiHelper.removeOfflineFile(file, getActivity());
		} catch (Exception e) {
			// nevadi
		}
	}

	/***************
	 * ASYNC TASKY *
	 ***************/

	private class DeleteFileTask extends AsyncTask<List<String>, Void, Void> {

		/**
		 * Starts as C.OK_ALL and is changed only by doInBackground; onPostExecute reads it after
		 * the background work ends.
		 */
		int API_RETURN_CODE = C.OK_ALL;
		Context context;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Captured on the UI thread so doInBackground does not call getActivity.
			context = getActivity();
			ApiHelper.showProgress(getActivity(), R.string.empty);
		}

		@Override
		protected Void doInBackground(List<String>... params) {
			Api api = new Api(context);
			try {

				// The loop stops at the first exception. With three idents and a failure on the
				// second, the first stays removed, the third is not tried, and no reload runs, so
				// the list shows the old rows.
				for(String ident : params[0]) {
					api.remove(ident);
				}

			} catch (NoNetworkErrorException e) {
				API_RETURN_CODE = C.KO_NO_NETWORK;
			} catch (Exception e) {
				API_RETURN_CODE = C.KO_SERVER_ERROR;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				ApiHelper.hideInfoBox(getActivity());

				if (API_RETURN_CODE == C.KO_NO_NETWORK) {
					ApiHelper.showNoNetworkError(getActivity());
				} else if (API_RETURN_CODE == C.OK_ALL) {

					// Only a full success reloads from offset 0. A network error shows its own
					// message, and any other failure shows a server error.
					actualOffset = 0;
					files.clear();
					ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());

				} else {
					ApiHelper.showKOStatus(getActivity(), R.string.error_server_error);
				}

			} catch (Exception e) {
				// nemusi byt vubec nic nevadi
			}

		}

	}

	private class CreateFolderTask extends AsyncTask<Void, Void, SearchFile> {

		int API_RETURN_CODE = C.OK_ALL;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ApiHelper.showProgress(getActivity(), R.string.empty);

		}

		@Override
		protected SearchFile doInBackground(Void... params) {
			Api api = new Api(getActivity());

			try {
				// Creates the folder inside the current actualPath, in the private or public area
				// chosen by isPrivate.
				SearchFile file = api.createDirectory(actualPath, isPrivate);

				// A null folder with no exception still leaves code C.OK_ALL, which triggers a reload.
				if(file != null) {
					return file;
				}
			} catch (NoNetworkErrorException e) {
				API_RETURN_CODE = C.KO_NO_NETWORK;
			} catch (Exception e) {
				API_RETURN_CODE = C.KO_SERVER_ERROR;
			}

			return null;
		}

		@Override
		protected void onPostExecute(SearchFile result) {

			try {
				ApiHelper.hideInfoBox(getActivity());

				if (API_RETURN_CODE == C.KO_NO_NETWORK) {
					ApiHelper.showNoNetworkError(getActivity());
				} else if (API_RETURN_CODE == C.OK_ALL) {

					// Reloads from the first page so the new folder appears in the chosen sort
					// order.
					actualOffset = 0;
					files.clear();
					ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());

				} else {
					ApiHelper.showKOStatus(getActivity(), R.string.error_server_error);
				}
			} catch (Exception e) {
				// nemusi to byt nic nevadi
			}


		}
	}
	
	private class VoteUpTask extends AsyncTask<SearchFile, Void, Boolean> {
		Activity context;
		SearchFile file;
		int API_RETURN_CODE = C.OK_ALL;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			context = getActivity();
			ApiHelper.showProgress(getActivity(), R.string.empty);
		}

		@Override
		protected Boolean doInBackground(SearchFile... arg0) {
			file = arg0[0];
			boolean result;
			try {
				// "1" is sent for an up vote, where VoteDownTask sends "0". Only a successful vote
				// fetches updated file data through updateFile.
				result = new Api(context).vote(arg0[0].getIdent(), "1");
				
				if(result) {
					new Api(context).updateFile(arg0[0]);
				}
				
			} catch (NoNetworkErrorException e) {
				API_RETURN_CODE = C.KO_NO_NETWORK;
				result = false;
			} catch (Exception e) {
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			try{
				ApiHelper.hideInfoBox(getActivity());

				if (API_RETURN_CODE == C.KO_NO_NETWORK) {
					ApiHelper.showNoNetworkError(getActivity());
				} 
				
				// Refreshes the file's view whether or not the vote succeeded. Errors other than
				// no-network show no message.
				FileInfoSetHelp.updateFileViewInfo(file, context);
				
			} catch (Exception e) {
				// nemusi to byt nic nevadi
			} 
			
		}

	}
	
	private class VoteDownTask extends AsyncTask<SearchFile, Void, Boolean> {
		Activity context;
		SearchFile file;
		int API_RETURN_CODE = C.OK_ALL;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			context = getActivity();
			ApiHelper.showProgress(getActivity(), R.string.empty);

		}

		@Override
		protected Boolean doInBackground(SearchFile... arg0) {
			file = arg0[0];
			boolean result;
			try {
				// Same flow as VoteUpTask with "0" as the vote value.
				result = new Api(context).vote(arg0[0].getIdent(), "0");
				
				if(result) {
					new Api(context).updateFile(arg0[0]);
				}
			} catch (NoNetworkErrorException e) {
				API_RETURN_CODE = C.KO_NO_NETWORK;
				result = false;
			} catch (Exception e) {
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
			try{
				ApiHelper.hideInfoBox(getActivity());

				if (API_RETURN_CODE == C.KO_NO_NETWORK) {
					ApiHelper.showNoNetworkError(getActivity());
				} 
				
				// As in VoteUpTask, the view is refreshed whatever the result was.
				FileInfoSetHelp.updateFileViewInfo(file, context);
				
			} catch (Exception e) {
				// nemusi to byt nic nevadi
			} 

		}

	}

	/**
	 * Loads one page for the current path, sort, search text and offset, appends it to files and
	 * stores it in the offline listing.
	 */
	private class ListFilesTask extends AsyncTask<Context, Void, List<SearchFile>> {

		int API_RETURN_CODE = C.OK_ALL;

		@Override
		protected void onPreExecute() {
			// A page load still running is cancelled, so only the newest one adds its rows.
			if (loadTask != null) loadTask.cancel(false);
			loadTask = this;
			// Closes an open detail view so the list underneath reflects the load.
			if(isFileShow) {
				showHideFileDetail(null);
			}
			
			// The progress indicator shows only when the list is empty, that is for a first page,
			// not for a next-page load.
			if(files.isEmpty()) {
				ApiHelper.showSmallProgress(getActivity(), getActivity().getString(R.string.load_string));
				listAdapter.notifyDataSetChanged();
			}
			super.onPreExecute();
		}

		@Override
		protected List<SearchFile> doInBackground(Context... params) {

			Api api = new Api(params[0]);
			try {
				// Page size is 20; the offset comes from actualOffset as it stands when the
				// background work runs.
				return  api.listFiles(actualPath, actualSortBy, actualSortOrder, isPrivate, what, actualOffset, 20);
			} catch (ServerErrorException e) {
				API_RETURN_CODE = C.KO_SERVER_ERROR;
			} catch (TokenExpiredException e) {
				ApiHelper.showLoginScreen(getActivity());
			}

			// A server error or an expired token gives an empty page, so nothing is added and the
			// offset stays unchanged; a server error is also shown.
			return new ArrayList<SearchFile>();
		}

		@Override
		protected void onPostExecute(List<SearchFile> result) {

			try{
				ApiHelper.hideSmallProgress(getActivity());
				if (API_RETURN_CODE == C.KO_SERVER_ERROR) ApiHelper.showKOStatus(getActivity(), R.string.error_server_error);
				// The offset grows by the rows received. At offset 20, a page of 7 rows gives 27,
				// and a further request starts there.
				files.addAll(result);
				actualOffset += result.size();
				listAdapter.notifyDataSetChanged();
				
				// At the root the action bar shows the menu button; in a subfolder it shows a back
				// button instead.
				if(actualPath.equals("/")) {
					
					try{
						getActivity().findViewById(R.id.actionbar_menu_button).setVisibility(View.VISIBLE);
						getActivity().findViewById(R.id.actionbar_back_button).setVisibility(View.GONE);
					} catch (NullPointerException e) {
						// nevadi
					}
				} else {
					
					getActivity().findViewById(R.id.actionbar_menu_button).setVisibility(View.GONE);
					getActivity().findViewById(R.id.actionbar_back_button).setVisibility(View.VISIBLE);
					// Installed again after each load in a subfolder. It closes an open slide menu
					// and choose mode, then goes up one folder like onBackPressed, without
					// checking the detail or vote views.
					getActivity().findViewById(R.id.actionbar_back_button).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(isMenuFileShow) {
								hideMenu();
							} 

							if (isMenuChooseShow) {
								hideChooseMenu();
							}

							try{
								actualPath = actualPath.substring(0, actualPath.lastIndexOf("/"));
								actualPathIdent = actualPathIdent.substring(0, actualPathIdent.lastIndexOf("/"));
								actualOffset = 0;
								files.clear();
								ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());
							} catch (Exception e) {
								// nemelo by nastat
							}
						}
					});
				}

				setInfoText();
				setButtons(ApiHelper.isNetwork(getActivity()));
				// The empty "add" panel is handled only when no search is active, so an empty
				// search result keeps the list area visible. A search shows the list area again,
				// also after an empty folder hid it.
				if(what.isEmpty()) {
					if (listAdapter.getCount() == 0) {
						getActivity().findViewById(R.id.files_content).setVisibility(View.GONE);
						getActivity().findViewById(R.id.files_content_empty_add).setVisibility(View.VISIBLE);
					} else {
						getActivity().findViewById(R.id.files_content).setVisibility(View.VISIBLE);
						getActivity().findViewById(R.id.files_content_empty_add).setVisibility(View.GONE);
					}
				} else {
					getActivity().findViewById(R.id.files_content).setVisibility(View.VISIBLE);
					getActivity().findViewById(R.id.files_content_empty_add).setVisibility(View.GONE);
				}
				
				// The first page (its rows are all that the offset counts) replaces the path's
				// offline listing, and a later page adds its rows to it.
				if (isPrivate) {
					// With offset 0 and 20 rows the offset is now 20, which equals the page size,
					// so the stored listing is replaced. At 40 after a second page the check fails
					// and rows are appended. An empty page at offset 0 also passes, so the stored
					// listing for that path is emptied.
					if (actualOffset == result.size()) OfflineFile.clearPrivateFilesAtPath(getActivity(), actualPath);
					for (SearchFile file : result) {
						OfflineFile.addPrivateFile(getActivity(), actualPath, file);
					}
				} else {
					if (actualOffset == result.size()) OfflineFile.clearPublicFilesAtPath(getActivity(), actualPath);
					for (SearchFile file : result) {
						OfflineFile.addPublicFile(getActivity(), actualPath, file);
					}
				}

			} catch (Exception e) {
				// nevadi nemuisi to byt
			}
			
		}
	}

	/**
	 * Builds a new row view on each call without reusing convertView. Clickable rows get an icon;
	 * header rows use the no-click layout with only a label.
	 */
	private class SlideMenuAdapter extends BaseAdapter {

		private List<SlideMenuItem> rowItems;
		private LayoutInflater layoutInflater;

		public SlideMenuAdapter(List<SlideMenuItem> items, Context context) {
			this.rowItems = items;
			this.layoutInflater = LayoutInflater.from(context);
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
			View view;

			if(rowItems.get(position).isClickable) {
				view = layoutInflater.inflate(R.layout.slide_menu_item, null);
				((TextView) view.findViewById(R.id.slide_menu_item_name)).setText(rowItems.get(position).label);
				((ImageView) view.findViewById(R.id.slide_menu_item_image)).setImageResource(rowItems.get(position).icon);

				// Marks the row whose SortBy and SortOrder both equal the current sort. Header,
				// add and share rows have a null sortBy, so they are never marked.
				if(rowItems.get(position).sortBy != null && actualSortBy != null && actualSortBy.equals(rowItems.get(position).sortBy) && actualSortOrder.equals(rowItems.get(position).sortOrder)) {
					((ImageView) view.findViewById(R.id.slide_menu_item_selected)).setVisibility(View.VISIBLE);
				} 
			} else {
				view = layoutInflater.inflate(R.layout.slide_menu_item_no_click, null);
				((TextView) view.findViewById(R.id.slide_menu_item_name)).setText(rowItems.get(position).label);
			}

			return view;
		}

	}

	/**
	 * One slide-menu row. Header rows use icon 0 and isClickable false, while sort rows also carry
	 * the sort they apply.
	 */
	public class SlideMenuItem {
		public int icon;
		public int label;
		public boolean isClickable;
		
		public SortBy sortBy;
		public Api.SortOrder sortOrder;

		/**
		 * Leaves sortBy and sortOrder null; used for add and share rows and for sort headers.
		 */
		public SlideMenuItem(int icon, int label, boolean isClickable) {
			this.icon = icon;
			this.label = label;
			this.isClickable = isClickable;
		}

		public SlideMenuItem(int icon, int label, boolean isClickable, SortBy sortBy, SortOrder sortOrder) {
			this.icon = icon;
			this.label = label;
			this.isClickable = isClickable;
			this.sortBy = sortBy;
			this.sortOrder = sortOrder;
		}

	}

	public SwipeListView getResultList() {
		return resultList;
	}
}
