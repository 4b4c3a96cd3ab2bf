/*
 * Shows the user's search history as a paged, swipeable list and handles its actions: opening a
 * file's detail, voting, sharing, and deleting entries after a confirmation box. Rows arrive in
 * pages of 20 through LoadAsyncTask, which appends to the shared files list and advances
 * actualOffset. Reaching the list end loads the next page, and a successful RemoveHistoryTask
 * empties the list and reloads from offset 0. Four boolean flags record which overlay is open
 * (share menu, vote screen, choose mode, file detail), so show and hide methods must run in pairs
 * to keep the flags, blur and disabled views in step. A connectivity broadcast receiver
 * re-evaluates whether the bottom buttons are enabled.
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
import android.util.Log;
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
import cz.velsazo.CustomOnTouchListener;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.api.Api;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.exceprions.ServerErrorException;
import cz.velsazo.exceprions.TokenExpiredException;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.help.ShareHelp;
import cz.velsazo.search.HistoryAdapter;
import cz.velsazo.service.FileInfoSetHelp;

import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle order matters here: onActivityCreated builds the list and starts the first page,
 * onStart registers the connectivity receiver, and onDestroy unregisters it.
 */
public class HistoryFragment extends Fragment {

	/**
	 * Its isChooseMode override reads isMenuChooseShow, so notifyDataSetChanged has to follow
	 * every change of that flag for rows to redraw in the right mode.
	 */
	private HistoryAdapter listAdapter;
	/**
	 * Rows loaded so far, in page order, shared by the adapter, the tasks and the selection code;
	 * a list position is used directly as an index here.
	 */
	private List<SearchFile> files;
	/**
	 * Built once in onActivityCreated; its order (copy, Facebook, Twitter, email) must match the
	 * position checks in showMenuShare.
	 */
	private List<SlideMenuItem> shareMenu;
	/**
	 * Set by createAndAnimateList together with parent; hideMenu removes this view from parent, so
	 * it relies on both still holding the values from the last open.
	 */
	private View menu;
	private RelativeLayout parent;
	/**
	 * True while the slide share menu is open; only enableDisableContent flips it, so it stays
	 * paired with the blur and the disabled content.
	 */
	private boolean isMenuFileShow = false;
	/**
	 * True in multi-select mode; taps then toggle selection instead of opening a detail, and the
	 * adapter reads it through isChooseMode.
	 */
	private boolean isMenuChooseShow = false;
	/**
	 * Flipped on every successful call of showHideFileDetail, so each call closes an open detail
	 * or opens a closed one.
	 */
	private boolean isFileShow = false;
	/**
	 * True while the vote overlay covers the detail; onBackPressed and the shared close button
	 * check it first.
	 */
	private boolean isVoteShow = false;
	private SwipeListView resultList;
	/**
	 * Number of rows loaded, used as the offset of the next page request. Example: two full pages
	 * give 20 + 20 = 40, and a short last page of 7 rows then gives 47.
	 */
	private int actualOffset = 0;
	private BroadcastReceiver receiver;
	/** The page load started last. */
	private LoadAsyncTask loadTask;
	private TextView infoTextView;

	/**
	 * Inflates with attachToRoot false so the fragment manager attaches the view; all lookups on
	 * it happen later in onActivityCreated through getView().
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_history, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		this.files = new ArrayList<SearchFile>();
		this.resultList = (SwipeListView) getView().findViewById(R.id.history_result);
		// The anonymous subclass lets the adapter see choose mode live, without being told each
		// time it changes.
		this.listAdapter = new HistoryAdapter(files, getActivity(), HistoryFragment.this) {

			public boolean isChooseMode() {

				return isMenuChooseShow;
			}
		};
		this.resultList.setAdapter(listAdapter);
		this.resultList.setSwipeListViewListener(new BaseSwipeListViewListener() {

			@Override
			public void onClickFrontView(int position) {

				// The size check skips positions with no loaded file behind them, so a tap there
				// does nothing.
				if (files.size() > position) {
					if (isMenuChooseShow == true) {
						files.get(position).setSelected(!files.get(position).isSelected());
						listAdapter.notifyDataSetChanged();
						setInfoText();
					} else {
						// A tap opens a detail only when none is shown, since showHideFileDetail
						// toggles and a second call would close it.
						if (isFileShow == false)
							showHideFileDetail(files.get(position));
					}

				}
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {

				if (files.size() > position) {
					// Share and delete on the row's back view follow C.isOnline as the row starts
					// to open, so offline rows cannot start those actions.
					files.get(position).getActualRowView().findViewById(R.id.history_row_share_b).setEnabled(C.isOnline);
					files.get(position).getActualRowView().findViewById(R.id.history_row_delete_b)
					.setEnabled(C.isOnline);
				}
				super.onStartOpen(position, action, right);
			}

			// Keeps at most one visible row open: every other visible row is closed, and an
			// exception from closeAnimate for a row is ignored so the loop goes on.
			public void onOpened(int position, boolean toRight) {
				// zapri vse opened

				for (int i = resultList.getFirstVisiblePosition(); i <= resultList.getLastVisiblePosition(); i++) {
					if (i != position) {
						try {
							resultList.closeAnimate(i);
						} catch (Exception e) {
							
						}
					}
				}
			}

			@Override
			public void onLastListItem() {

				// Requests the next page from actualOffset; LoadAsyncTask.onPreExecute cancels a
				// page load still running, so repeated end-of-list events add one page, not
				// several.
				ApiHelper.executeAsyncTask(new LoadAsyncTask(), new Context[] { getActivity() });
			}

		});
		infoTextView = (TextView) getView().findViewById(R.id.history_info_t);

		getView().findViewById(R.id.history_choose_top_menu_delete_b).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Collects the download IDs of selected rows; with none selected an empty
						// list still goes to the confirmation box.
						ArrayList<String> ids = new ArrayList<String>();
						for (SearchFile file : files) {
							if (file.isSelected())
								ids.add(file.getDownloadID());
						}
						showInfoBoxDelete(ids);
					}
				});

		getView().findViewById(R.id.history_delete_b).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// When the share menu is closed, every selection is cleared and the
						// confirmation box gets an empty ID list, which Api.clearHistory then
						// receives; with the menu open the tap only closes the menu.
						if (isMenuFileShow == false) {
							for (SearchFile searchFile : files) {
								searchFile.setSelected(false);
							}

							showInfoBoxDelete(new ArrayList<String>());

						} else {
							hideMenu();
						}
					}
				});

		getView().findViewById(R.id.history_choose_b).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// With the share menu open the button closes it instead of entering choose
						// mode, so the two overlays never stack.
						if (isMenuFileShow == false) {
							showChooseMenu();
						} else {
							hideMenu();
						}
					}
				});

		getView().findViewById(R.id.files_list_choose_close).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						hideChooseMenu();
					}
				});
		// This listener is replaced in showVoteScreen by one that also closes the vote screen.
		getView().findViewById(R.id.files_list_choose_close).setOnTouchListener(new CustomOnTouchListener());
		
		// menu share
		this.shareMenu = new ArrayList<SlideMenuItem>();
		// All four entries are clickable, so SlideMenuAdapter draws each one with its icon.
		this.shareMenu.add(new SlideMenuItem(R.drawable.iconshare, R.string.files_list_menu_share_copy, true));
		this.shareMenu.add(new SlideMenuItem(R.drawable.iconfacebook, R.string.files_list_menu_share_facebook, true));
		this.shareMenu.add(new SlideMenuItem(R.drawable.icontwitter, R.string.files_list_menu_share_twitter, true));
		this.shareMenu.add(new SlideMenuItem(R.drawable.iconemail1, R.string.files_list_menu_share_email, true));
		// list
		actualOffset = 0;
		// Starts from an empty list and offset 0 before the first page, which also makes
		// LoadAsyncTask show its progress indicator.
		files.clear();
		listAdapter.notifyDataSetChanged();
		ApiHelper.executeAsyncTask(new LoadAsyncTask(), new Context[] { getActivity() });

	}

	@Override
	public void onStart() {

		super.onStart();

		// The receiver of an earlier start is still registered, since only onDestroy unregisters.
		if (this.receiver != null) getActivity().unregisterReceiver(this.receiver);
		// The callback ignores the intent's extras and re-reads network state with
		// ApiHelper.isNetwork on each connectivity broadcast.
		this.receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				setButtons(ApiHelper.isNetwork(getActivity()));
			}
		};
		getActivity().registerReceiver(this.receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}

	@Override
	public void onDestroy() {

		// The null check covers a fragment destroyed without onStart having run.
		if (this.receiver != null) {
			getActivity().unregisterReceiver(this.receiver);
		}
		super.onDestroy();
	}

	/**
	 * In choose mode shows how many rows are selected; otherwise shows the total reported by the
	 * server on the first loaded file, or the zero form when nothing is loaded.
	 */
	private void setInfoText() {

		if (this.isMenuChooseShow) {
			int filesCount = 0;
			for (SearchFile sFile : files) {
				if (sFile.isSelected())
					filesCount++;
			}
			this.infoTextView
					.setText(getActivity().getString(R.string.files_list_info_t_choose, filesCount));
		} else {
			if (this.files.isEmpty()) {
				this.infoTextView.setText(getActivity().getResources().getQuantityString(R.plurals.history_info_t, 0,
						0));
			} else {
				// The total arrives as a string and is parsed once for the plural choice and once
				// as the format argument; "57" selects the plural form for 57 and prints 57. A
				// value that is not a decimal integer makes parseInt throw NumberFormatException
				// to the caller.
				this.infoTextView.setText(getActivity().getResources().getQuantityString(R.plurals.history_info_t,
						Integer.parseInt(files.get(0).getTotalSearch()),
						Integer.parseInt(files.get(0).getTotalSearch())));
			}
		}
	}

	private void setButtons(boolean enable) {

		// Any exception is swallowed, which also covers getActivity() returning null once the
		// fragment is detached.
		try {
			// An empty list disables both buttons whatever the network state, since neither choose
			// nor delete has rows to act on.
			if (this.files.isEmpty()) {
				getActivity().findViewById(R.id.history_choose_b).setEnabled(false);
				getActivity().findViewById(R.id.history_delete_b).setEnabled(false);
				dimBottomMenu(4);
			} else {

				getActivity().findViewById(R.id.history_choose_b).setEnabled(enable);
				getActivity().findViewById(R.id.history_delete_b).setEnabled(enable);
				if (enable) {
					unDimBottomMenu();
				} else {
					dimBottomMenu(4);
				}
			}
		} catch (Exception e) {
			
		}
	}

	public void onBackPressed() {

		// Closes one overlay per back press, innermost first: share menu, vote screen, choose
		// mode, then file detail; with none open it does nothing.
		if (this.isMenuFileShow) {
			hideMenu();
			return;
		}
		if (this.isVoteShow) {
			hideVoteScreen();
			return;
		}
		if (this.isMenuChooseShow) {
			hideChooseMenu();
			return;
		}
		if (this.isFileShow) {
			showHideFileDetail(null);
			return;
		}

	}

	public boolean isMenuShow() {

		// True while any of the four overlays is open, so a caller can decide whether a back press
		// belongs to this fragment.
		return (this.isMenuFileShow || this.isMenuChooseShow || this.isFileShow || this.isVoteShow);
	}

	/**
	 * Toggles the detail of file; a null file is how callers close the detail. The share menu is
	 * closed first so its blur and flag do not outlive the detail.
	 */
	private void showHideFileDetail(final SearchFile file) {

		if (this.isMenuFileShow)
			hideMenu();
		// A file whose name is null or the text "null" is ignored before isFileShow flips, so the
		// flag stays unchanged.
		if (file != null) {
			if (file.getName() == null)
				return;
			if (file.getName().equals("null"))
				return;
		}
		isFileShow = !isFileShow;
		// The returned type selects which set of view IDs the detail uses; type 0 leaves only the
		// history title restored, and types 1 to 3 each wire their own download and rating views.
		int type = FileInfoSetHelp.showFileDetail(file, getActivity(), isFileShow, false, R.id.history_content);
		if (type == 0) {
			((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_history);
		} else {

			if (type == 1) {
				file.setDetailType(1);
				// In the history screen the detail's download button is reused as a delete button
				// for this one file.
				makeDeleteButton(file, (Button) getActivity().findViewById(R.id.result_file_detail_download_b));
				getActivity().findViewById(R.id.result_file_detail_rating).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								showVoteScreen(file);
							}
						});
			} else if (type == 2) {
				file.setDetailType(2);
				makeDeleteButton(file,
						(Button) getActivity().findViewById(R.id.result_file_detail_download_b_image));

				getActivity().findViewById(R.id.result_file_detail_rating_image).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								showVoteScreen(file);
							}
						});
			} else if (type == 3) {
				file.setDetailType(3);
				makeDeleteButton(file,
						(Button) getActivity().findViewById(R.id.result_file_detail_download_b_video));
				getActivity().findViewById(R.id.result_file_detail_rating_video).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								showVoteScreen(file);
							}
						});
			}

			((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
			// Share is enabled on every open, and a second tap while the menu is open closes it
			// instead of stacking another menu.
			getActivity().findViewById(R.id.search_result_detail_share_b).setEnabled(true);
			getActivity().findViewById(R.id.search_result_detail_share_b).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {

							if (isMenuFileShow == false) {
								showMenuShare(file);

							} else {
								hideMenu();
							}

						}
					});
			getActivity().findViewById(R.id.search_result_detail_delete_b).setEnabled(true);
			// This button only closes the open detail; it does not delete the file.
			getActivity().findViewById(R.id.search_result_detail_delete_b).setOnClickListener(
					new View.OnClickListener() {

						public void onClick(View arg0) {

							if (isFileShow) {
								showHideFileDetail(null);
							}
						}
					});

		}
	}

	/**
	 * Turns a detail button into a single-file delete: visible, enabled, relabelled, and routed to
	 * the confirmation box with a one-item ID list.
	 */
	private void makeDeleteButton(final SearchFile file, Button button) {

		button.setVisibility(View.VISIBLE);
		button.setEnabled(true);
		button.setText(R.string.text_button_delete);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ArrayList<String> ids = new ArrayList<String>();
				ids.add(file.getDownloadID());
				showInfoBoxDelete(ids);
			}
		});

	}

	/**
	 * Disables the detail content behind an overlay, swaps the detail bottom bar for the choose
	 * bar, and shows the current vote counts; the counts are concatenated with "" to make strings
	 * for setText.
	 */
	private void showVoteScreen(final SearchFile file) {

		isVoteShow = true;
		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.history_content), !isVoteShow);
		((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_vote);
		getActivity().findViewById(R.id.content_disable_file_detail_vote).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.file_bottom_bar_detail).setVisibility(View.GONE);
		((TextView) getActivity().findViewById(R.id.file_detail_vote_up_t)).setText(file.getPositiveVotes() + "");
		((TextView) getActivity().findViewById(R.id.file_detail_vote_down_t)).setText(file.getNegativeVotes() + "");

		getActivity().findViewById(R.id.file_detail_vote_down_b).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The task starts before the overlay closes; it reads its file from the parameter,
				// not from the screen.
				ApiHelper.executeAsyncTask(new VoteDownTask(), new SearchFile[] { file });
				hideVoteScreen();
			}
		});

		getActivity().findViewById(R.id.file_detail_vote_up_b).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ApiHelper.executeAsyncTask(new VoteUpTask(), new SearchFile[] { file });
				hideVoteScreen();
			}
		});

		// This replaces the close-button listener set in onActivityCreated: while the vote screen
		// shows this button calls hideVoteScreen, and otherwise it still leaves choose mode.
		getActivity().findViewById(R.id.files_list_choose_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isVoteShow) hideVoteScreen(); else hideChooseMenu();
			}
		});
		getActivity().findViewById(R.id.files_list_choose_close).setOnTouchListener(new CustomOnTouchListener());
	}

	/**
	 * Reverses showVoteScreen and sets the detail title back, since the vote screen is only opened
	 * from a detail.
	 */
	private void hideVoteScreen() {

		isVoteShow = false;
		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.history_content), !isVoteShow);
		getActivity().findViewById(R.id.content_disable_file_detail_vote).setVisibility(View.GONE);
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.GONE);
		getActivity().findViewById(R.id.file_bottom_bar_detail).setVisibility(View.VISIBLE);
		((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
	}

	/**
	 * Every call flips isMenuFileShow, so it must be called once on open and once on close; blur,
	 * the disabled overlay and the enabled state of the history content all follow the new value.
	 */
	private void enableDisableContent() {

		isMenuFileShow = !isMenuFileShow;
		if (isMenuFileShow) {
			ApiHelper.setBlurToView(getActivity(), R.id.history_layout, R.id.content_disable_blur);
		} else {
			ApiHelper.unSetBlurToView(getActivity(), R.id.content_disable_blur);
		}
		getActivity().findViewById(R.id.content_disable_blur).setVisibility((isMenuFileShow) ? View.VISIBLE : View.GONE);
		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.history_content),
				(isMenuFileShow) ? false : true);
		getActivity().findViewById(R.id.content_disable).setVisibility((!isMenuFileShow) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Alpha 255 makes the button backgrounds fully opaque again after dimBottomMenu.
	 */
	private void unDimBottomMenu() {

		View chooseButton = getActivity().findViewById(R.id.history_choose_b);
		View deleteButton = getActivity().findViewById(R.id.history_delete_b);

		Drawable background = chooseButton.getBackground();
		background.setAlpha(255);
		chooseButton.setBackgroundDrawable(background);

		background = deleteButton.getBackground();
		background.setAlpha(255);
		deleteButton.setBackgroundDrawable(background);

	}

	/**
	 * Closes the share menu: restores the title for whichever screen is under it, flips the
	 * content state back and undims the buttons. It needs menu and parent from the last
	 * createAndAnimateList call.
	 */
	private void hideMenu() {

		if (isFileShow)
			((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
		else
			((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_history);
		enableDisableContent();
		unDimBottomMenu();

		// Slides down by the height of the menu list over 300 ms, then the menu view is removed
		// from parent.
		TranslateAnimation slideDownAnim = new TranslateAnimation(0, 0, 0,
				getActivity().findViewById(R.id.menu_listview).getHeight());
		slideDownAnim.setFillAfter(true);
		slideDownAnim.setDuration(300);
		menu.startAnimation(slideDownAnim);
		parent.removeView(menu);
	}

	/**
	 * Enters multi-select: open rows are closed so no back view stays visible, swipe action 2
	 * replaces the normal action 3, long click is turned off and the choose bars replace the
	 * normal bottom bar.
	 */
	private void showChooseMenu() {

		((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.title_choose_files);
		this.isMenuChooseShow = true;
		resultList.closeOpenedItems();
		resultList.setSwipeMode(-1);
		resultList.setSwipeActionLeft(2);
		resultList.setSwipeActionRight(2);
		resultList.setLongClickable(false);
		listAdapter.notifyDataSetChanged();
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.file_bottom_bar).setVisibility(View.GONE);
		setInfoText();
		getActivity().findViewById(R.id.history_choose_top_menu).setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves multi-select and restores the normal swipe action 3 and long click; selections on the
	 * files are left as they are.
	 */
	private void hideChooseMenu() {

		if (this.isFileShow)
			((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
		else
			((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_history);
		this.isMenuChooseShow = false;
		resultList.setSwipeMode(-1);
		resultList.setSwipeActionLeft(3);
		resultList.setSwipeActionRight(3);
		resultList.setLongClickable(true);
		listAdapter.notifyDataSetChanged();
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.GONE);
		getActivity().findViewById(R.id.file_bottom_bar).setVisibility(View.VISIBLE);
		setInfoText();
		getActivity().findViewById(R.id.history_choose_top_menu).setVisibility(View.GONE);
	}

	/**
	 * The warning comes from creating the generic array new ArrayList[] to pass the ID list to the
	 * task.
	 */
	@SuppressWarnings("unchecked")
	public void showInfoBoxDelete(final ArrayList<String> filesIDs) {

		// The whole main screen is disabled and blurred so only the two box buttons react until
		// hideInfoBox runs.
		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.main_screen_content), false);
		ApiHelper.setBlurToView(getActivity(), R.id.main_screen_content, R.id.info_message_bg_blur);
		getActivity().findViewById(R.id.info_message_bg_blur).setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.info_message).setVisibility(View.VISIBLE);

		((TextView) getActivity().findViewById(R.id.info_message_text)).setText(R.string.info_message_delete_history);

		((Button) getActivity().findViewById(R.id.info_message_yes_b)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Yes starts the delete with the given IDs and closes the box at once; the task
				// shows its own progress.
				ApiHelper.executeAsyncTask(new RemoveHistoryTask(), new ArrayList[] { filesIDs });
				hideInfoBox();
			}
		});
		((Button) getActivity().findViewById(R.id.info_message_no_b)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				hideInfoBox();
			}
		});
	}

	/**
	 * Undoes showInfoBoxDelete and brings main_menu back to the front, since the box and blur were
	 * drawn over it.
	 */
	public void hideInfoBox() {

		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.main_screen_content), true);
		getActivity().findViewById(R.id.info_message).setVisibility(View.GONE);
		getActivity().findViewById(R.id.info_message_bg_blur).setVisibility(View.GONE);
		getActivity().findViewById(R.id.main_menu).bringToFront();
		ApiHelper.unSetBlurToView(getActivity(), R.id.info_message_bg_blur);

	}

	/**
	 * Opens the slide share menu; dimBottomMenu gets 3 from createAndAnimateList.
	 */
	public void showMenuShare(final SearchFile file) {

		ListView list = createAndAnimateList(shareMenu, 3);
		list.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {

				// The menu closes before the share action, so the content is enabled again
				// whatever the action does next.
				hideMenu();
				if (position == 0) {
					ShareHelp.copyLink(getActivity(), file.getUrl());
				} else if (position == 1) {
					ShareHelp.shareFacebook(getActivity(), file.getUrl(), file.getName());
				} else if (position == 2) {
					ShareHelp.shareTwitter(getActivity(), file.getUrl());
				} else if (position == 3) {
					ShareHelp.sendEmail(getActivity(), file.getUrl());
				}
			}
		});
	}

	/**
	 * Opens a slide menu: disables content and dims buttons, inflates the menu into the parent of
	 * files_content, fills its list and slides it up. It sets the menu and parent fields that
	 * hideMenu later uses.
	 */
	@SuppressLint("InflateParams")
	private ListView createAndAnimateList(List<SlideMenuItem> items, int noDimButton) {

		enableDisableContent();
		dimBottomMenu(noDimButton);
		parent = ((RelativeLayout) getActivity().findViewById(R.id.files_content).getParent());
		menu = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.slide_menu_files, null);
		FrameLayout.LayoutParams lays = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.BOTTOM);
		menu.setLayoutParams(lays);
		parent.addView(menu);
		// The list is looked up through the activity, so this must come after parent.addView(menu)
		// or the lookup would not find the list.
		ListView list = (ListView) getActivity().findViewById(R.id.menu_listview);
		SlideMenuAdapter adapter = new SlideMenuAdapter(items, getActivity());
		list.setAdapter(adapter);
		// Starts the list offset by its full height and moves it to 0 over 300 ms; fill-after
		// keeps it in place when the animation ends.
		TranslateAnimation slideUpAnim = new TranslateAnimation(0, 0, ApiHelper.getListViewHeight(list), 0);
		slideUpAnim.setFillAfter(true);
		slideUpAnim.setDuration(300);
		list.startAnimation(slideUpAnim);

		return list;
	}

	/**
	 * Alpha 80 out of 255 dims both bottom buttons.
	 */
	private void dimBottomMenu(int buttonToNoDim) {

		View chooseButton = getActivity().findViewById(R.id.history_choose_b);
		View deleteButton = getActivity().findViewById(R.id.history_delete_b);

		Drawable background = chooseButton.getBackground();
		background.setAlpha(80);
		chooseButton.setBackgroundDrawable(background);

		background = deleteButton.getBackground();
		background.setAlpha(80);
		deleteButton.setBackgroundDrawable(background);
	}

	/*********************************************************************************************
	 * private class
	 ********************************************************************************************/

	private class VoteUpTask extends AsyncTask<SearchFile, Void, Boolean> {

		/**
		 * The code stays C.OK_ALL unless doInBackground meets no network (C.KO_NO_NETWORK). onPostExecute reads it to
		 * decide whether to show the network error.
		 */
		int API_RETURN_CODE = C.OK_ALL;
		/**
		 * Saved in doInBackground so onPostExecute can refresh the detail views of the same file.
		 */
		SearchFile file;
		/**
		 * Captured on the UI thread in onPreExecute, so doInBackground does not call getActivity()
		 * itself.
		 */
		Activity context;

		protected void onPreExecute() {

			super.onPreExecute();
			context = getActivity();
			ApiHelper.showProgress(getActivity(), R.string.empty);
		}

		protected Boolean doInBackground(SearchFile... params) {

			file = params[0];

			boolean result = false;
			try {
				// Sends the vote for the file's ident with "1"; only a successful vote is followed
				// by updateFile, so the refreshed view shows the server's counts.
				result = new Api(context).vote(params[0].getIdent(), "1");
				if (result) {
					new Api(context).updateFile(params[0]);
				}
			} catch (NoNetworkErrorException e) {
				API_RETURN_CODE = C.KO_NO_NETWORK;
				result = false;
			} catch (Exception e) {
				result = false;
			}
			return result;
		}

		/**
		 * Errors here, such as a detached fragment, are swallowed; a network failure shows its
		 * message, any other failure only refreshes the file views.
		 */
		protected void onPostExecute(Boolean result) {

			try {
				ApiHelper.hideInfoBox(getActivity());
				if (API_RETURN_CODE == C.KO_NO_NETWORK) {
					ApiHelper.showNoNetworkError(getActivity());
				}
				FileInfoSetHelp.updateFileViewInfo(file, context);
			} catch (Exception e) {}
		}

	}

	/**
	 * Same flow as VoteUpTask with the vote value "0".
	 */
	private class VoteDownTask extends AsyncTask<SearchFile, Void, Boolean> {

		int API_RETURN_CODE = C.OK_ALL;
		SearchFile file;
		Activity context;

		protected void onPreExecute() {

			super.onPreExecute();
			context = getActivity();
			ApiHelper.showProgress(getActivity(), R.string.empty);
		}

		protected Boolean doInBackground(SearchFile... params) {

			file = params[0];
			boolean result = false;
			try {
				// The vote value "0" is the only difference from VoteUpTask.
				result = new Api(context).vote(params[0].getIdent(), "0");
				if (result) {
					new Api(context).updateFile(params[0]);
				}
			} catch (NoNetworkErrorException e) {
				API_RETURN_CODE = C.KO_NO_NETWORK;
				result = false;
			} catch (Exception e) {
				result = false;
			}
			return result;
		}

		protected void onPostExecute(Boolean result) {

			try {
				ApiHelper.hideInfoBox(getActivity());
				if (API_RETURN_CODE == C.KO_NO_NETWORK) {
					ApiHelper.showNoNetworkError(getActivity());
				}
				FileInfoSetHelp.updateFileViewInfo(file, context);
			} catch (Exception e) {}
		}
	}

	/**
	 * One row of a slide menu: icon and label are resource IDs, and isClickable picks the row
	 * layout in SlideMenuAdapter.
	 */
	public class SlideMenuItem {

		public int icon;
		public int label;
		public boolean isClickable;
		/**
		 * Set only by the five-argument constructor and null otherwise; the share entries in this
		 * file use the three-argument form.
		 */
		public Api.SortBy sortBy;
		public Api.SortOrder sortOrder;

		public SlideMenuItem(int icon, int label, boolean isClickable) {

			this.icon = icon;
			this.label = label;
			this.isClickable = isClickable;
		}

		public SlideMenuItem(int icon, int label, boolean isClickable, Api.SortBy sortBy, Api.SortOrder sortOrder) {

			this.icon = icon;
			this.label = label;
			this.isClickable = isClickable;
			this.sortBy = sortBy;
			this.sortOrder = sortOrder;
		}
	}

	/**
	 * Serves a fixed list of SlideMenuItem rows; the item ID is the position, which showMenuShare
	 * relies on through its position checks.
	 */
	private class SlideMenuAdapter extends BaseAdapter {

		private List<SlideMenuItem> rowItems;
		private LayoutInflater layoutInflater;

		public SlideMenuAdapter(List<SlideMenuItem> items, Context context) {

			this.rowItems = items;
			this.layoutInflater = LayoutInflater.from(context);
		}

		public int getCount() {

			return rowItems.size();
		}

		public Object getItem(int position) {

			return rowItems.get(position);
		}

		@SuppressLint("InflateParams")
		public long getItemId(int position) {

			return position;
		}

		/**
		 * A new row is inflated for every call and convertView is not reused; rows that are not
		 * clickable get a different layout with no icon.
		 */
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;

			if (rowItems.get(position).isClickable) {
				view = layoutInflater.inflate(R.layout.slide_menu_item, null);
				((TextView) view.findViewById(R.id.slide_menu_item_name)).setText(rowItems.get(position).label);
				((ImageView) view.findViewById(R.id.slide_menu_item_image)).setImageResource(rowItems.get(position).icon);
			} else {
				view = layoutInflater.inflate(R.layout.slide_menu_item_no_click, null);
				((TextView) view.findViewById(R.id.slide_menu_item_name)).setText(rowItems.get(position).label);
			}

			return view;
		}

	}

	/**
	 * Deletes the given download IDs from history in the background, then closes choose mode and
	 * the detail, and reloads the list after a clean result.
	 */
	private class RemoveHistoryTask extends AsyncTask<ArrayList<String>, Void, Void> {

		int API_RETURN_CODE = C.OK_ALL;
		Context context = null;

		protected void onPreExecute() {

			super.onPreExecute();
			ApiHelper.showProgress(getActivity(), R.string.empty);
			// Taken on the UI thread so the background step can build Api with it.
			context = getActivity();
		}

		protected Void doInBackground(ArrayList<String>... params) {

			Api api = new Api(context);
			try {
				api.clearHistory(params[0]);
			} catch (NoNetworkErrorException e) {
				API_RETURN_CODE = C.KO_NO_NETWORK;
			} catch (Exception e) {
				// Every failure other than no network is recorded as a server error, which skips
				// the reload in onPostExecute.
				API_RETURN_CODE = C.KO_SERVER_ERROR;
			}
			return null;
		}

		protected void onPostExecute(Void result) {

			try {
				ApiHelper.hideInfoBox(getActivity());
				if (API_RETURN_CODE == C.KO_NO_NETWORK) {
					ApiHelper.showNoNetworkError(getActivity());
				}
				// Choose mode and the detail close on every outcome, so a failed delete also
				// leaves both.
				if (isMenuChooseShow)
					hideChooseMenu();
				if (isFileShow)
					showHideFileDetail(null);
				// Only a clean result (code C.OK_ALL) resets paging and reloads from offset 0. A network
				// error (C.KO_NO_NETWORK) or any other error (C.KO_SERVER_ERROR) keeps the current list.
				if (API_RETURN_CODE == C.OK_ALL) {
					actualOffset = 0;
					files.clear();
					listAdapter.notifyDataSetChanged();
					ApiHelper.executeAsyncTask(new LoadAsyncTask(), new Context[] { getActivity() });
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Loads one page of 20 history rows from actualOffset; every failure ends in an empty list, so
	 * the append in onPostExecute adds nothing and the offset stays.
	 */
	private class LoadAsyncTask extends AsyncTask<Context, Void, List<SearchFile>> {

		int API_RETURN_CODE = C.OK_ALL;

		/**
		 * Runs on the UI thread, so loadTask is replaced before any background work starts. A task
		 * cancelled here gets onCancelled instead of onPostExecute and never appends its rows.
		 */
		protected void onPreExecute() {
			// A page load still running is cancelled, so only the newest one adds its rows.
			if (loadTask != null) loadTask.cancel(false);
			loadTask = this;

			// The blocking progress shows only for the first page; later pages load while the rows
			// stay visible.
			if (files.isEmpty()) {
				ApiHelper.showSmallProgress(getActivity(), getActivity().getString(R.string.load_string));
			}
			super.onPreExecute();
		}

		protected List<SearchFile> doInBackground(Context... params) {

			Api api = new Api(params[0]);
			try {
				// actualOffset is read on the background thread when the request is made, not when
				// the task is created.
				return api.historyList(actualOffset, 20);
			} catch (ServerErrorException e) {
				Log.d(LoadAsyncTask.class.getSimpleName(), e.toString());
			} catch (TokenExpiredException e) {
				// After the login screen is opened, the empty list below is still returned.
				ApiHelper.showLoginScreen(getActivity());
			} catch (NoNetworkErrorException e) {
				API_RETURN_CODE = C.KO_NO_NETWORK;
			}
			return new ArrayList<SearchFile>();
		}

		@Override
		protected void onPostExecute(List<SearchFile> result) {

			try {
				ApiHelper.hideSmallProgress(getActivity());
				if (API_RETURN_CODE == C.KO_NO_NETWORK) {
					ApiHelper.showNoNetworkError(getActivity());
				}
				// Rows are appended, not replaced; a full reload has to clear files and reset
				// actualOffset first, as onActivityCreated and RemoveHistoryTask do.
				files.addAll(result);
				actualOffset = actualOffset + result.size();
				listAdapter.notifyDataSetChanged();
				setInfoText();
				// Buttons are re-evaluated after each page because an empty or newly filled list
				// changes whether choose and delete can be used.
				setButtons(ApiHelper.isNetwork(getActivity()));
			} catch (Exception e) {
				return;
			}

		}
	}

}
