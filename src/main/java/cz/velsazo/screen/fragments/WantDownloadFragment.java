/*
 * Shows the user's paged list of queued download files and lets them load more pages, pick several
 * rows, dequeue them, open one in detail, vote on it and share it. Pages of 20 come from
 * Api.wantDownloadList through LoadAsyncTask, which appends to files and advances actualOffset;
 * both dequeue paths clear files, reset the offset and reload from the start. The open overlays
 * (slide menu, choose mode, vote screen, confirm box, file detail) are tracked by the is...Show
 * flags, which onBackPressed closes one at a time. Bottom buttons follow both whether rows are
 * loaded and connectivity broadcasts.
 */
package cz.velsazo.screen.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import cz.velsazo.search.WantAdapter;
import cz.velsazo.service.FileInfoSetHelp;

import java.util.ArrayList;
import java.util.List;

public class WantDownloadFragment extends Fragment {

	private TextView infoTextView;
	private SwipeListView resultList;
	/**
	 * Rows shown by listAdapter, in load order; after onActivityCreated this same list object is
	 * only cleared and appended in place, never replaced, and each change is followed by
	 * notifyDataSetChanged.
	 */
	private List<SearchFile> files;
	private WantAdapter listAdapter;

	/**
	 * Slide-up menu view and the layout it was added to, set by createAndAnimateList and used by
	 * hideMenu to animate and remove it; both stay null until a menu has been shown once.
	 */
	private View menu;
	private RelativeLayout parent;
	/**
	 * Share options in the order showMenuShare depends on: positions 0 to 3 are copy link,
	 * Facebook, Twitter and email.
	 */
	private List<SlideMenuItem> shareMenu;

	/**
	 * isMenuFileShow is flipped by enableDisableContent, so each opened slide menu needs exactly
	 * one hideMenu; the other flags are set and cleared by their own show and hide methods.
	 */
	private boolean isMenuFileShow = false;
	private boolean isMenuChooseShow = false;
	private boolean isFileShow = false;
	private boolean isInfoBoxShow = false;
	private boolean isVoteShow = false;

	private BroadcastReceiver receiver;
	/** The page load started last. */
	private LoadAsyncTask loadTask;

	/**
	 * Number of rows loaded so far, sent as the offset of the next page request; it goes from 0 to
	 * 20 after a full page, then to 27 if the next page holds 7 rows.
	 */
	private int actualOffset = 0;

	public WantDownloadFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Builds only the view and the share menu items; list wiring and the first load happen in
		// onActivityCreated, once getView() returns this layout.
		View rootView = inflater.inflate(R.layout.fragment_want_download,
				container, false);
		shareMenu = new ArrayList<WantDownloadFragment.SlideMenuItem>();
		shareMenu.add(new SlideMenuItem(R.drawable.iconshare,
				R.string.files_list_menu_share_copy, true));
		shareMenu.add(new SlideMenuItem(R.drawable.iconfacebook,
				R.string.files_list_menu_share_facebook,true));
		shareMenu.add(new SlideMenuItem(R.drawable.icontwitter,
				R.string.files_list_menu_share_twitter,true));
		shareMenu.add(new SlideMenuItem(R.drawable.iconemail1,
				R.string.files_list_menu_share_email,true));
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		files = new ArrayList<SearchFile>();
		resultList = (SwipeListView) getView().findViewById(R.id.want_result);
		// isChooseMode is overridden to read the fragment's live flag, so the adapter sees the
		// current choose state whenever it asks, without being told on each switch.
		listAdapter = new WantAdapter(files, getActivity(),
				WantDownloadFragment.this) {
			@Override
			public boolean isChooseMode() {
				return isMenuChooseShow;
			}
		};
		resultList.setAdapter(listAdapter);
		resultList
				.setSwipeListViewListener(new BaseSwipeListViewListener() {
					@Override
					public void onClickFrontView(int position) {
						// The size check drops clicks on positions past the loaded rows, such as
						// right after files was cleared for a reload.
						if (files.size() > position) {
							// In choose mode a tap toggles the row's selection and refreshes the
							// selected count; otherwise it opens the detail, unless a detail is
							// already open.
							if (isMenuChooseShow) {
								files.get(position).setSelected(
										!files.get(position).isSelected());
								listAdapter.notifyDataSetChanged();
								setInfoText();
							} else if (!isFileShow) {
								showHideFileDetail(files.get(position));
							}
						}
					}

					@Override
					public void onStartOpen(final int position,
							int action, boolean right) {
						// The share and delete buttons behind the row are enabled only when
						// C.isOnline is set, checked each time a row starts to open.
						if (files.size() > position) {
							files.get(position)
									.getActualRowView()
									.findViewById(R.id.want_row_share_b)
									.setEnabled(C.isOnline);
							files.get(position)
									.getActualRowView()
									.findViewById(R.id.want_row_delete_b)
									.setEnabled(C.isOnline);
						}
						super.onStartOpen(position, action, right);
					}

					@Override
					public void onOpened(int position, boolean toRight) {
						// Closes every other visible row so one swiped row stays open at a time; a
						// failure on any single row is ignored.
						for (int i = resultList.getFirstVisiblePosition(); i <= resultList
								.getLastVisiblePosition(); i++) {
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
						super.onLastListItem();
						// Reaching the end asks for the next page at actualOffset; an earlier load
						// still running is cancelled by the new task's onPreExecute.
						ApiHelper
								.executeAsyncTask(new LoadAsyncTask(),
										new Context[] { getActivity() });
					}
				});
		infoTextView = (TextView) getView()
				.findViewById(R.id.want_info_t);
		getView()
				.findViewById(R.id.want_choose_top_menu_delete_b)
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Collects only the rows marked selected; with none selected the confirm
						// box still appears and the dequeue then sends no requests.
						ArrayList<SearchFile> files = new ArrayList<SearchFile>();
						for (SearchFile file : WantDownloadFragment.this.files) {
							if (file.isSelected()) {
								files.add(file);
							}
						}
						showInfoBoxDelete(files);
					}
				});
		getView().findViewById(R.id.want_delete_b).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Without an open slide menu this offers to dequeue every loaded row, not
						// only a selection; with a menu open the button just closes it.
						if (!isMenuFileShow) {
							ArrayList<SearchFile> files = new ArrayList<SearchFile>();
							for (SearchFile file : WantDownloadFragment.this.files) {
								files.add(file);
							}
							showInfoBoxDelete(files);
						} else {
							hideMenu();
						}
					}
				});
		getView().findViewById(R.id.want_choose_b).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isMenuFileShow) {
							hideMenu();
						} else {
							showChooseMenu();
						}
					}
				});
		getView().findViewById(R.id.files_list_choose_close)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						hideChooseMenu();
					}
				});
		getView().findViewById(R.id.files_list_choose_close)
				.setOnTouchListener(new CustomOnTouchListener());
		// Starts from an empty list at offset 0 so the first page fills it.
		actualOffset = 0;
		files.clear();
		listAdapter.notifyDataSetChanged();
		ApiHelper.executeAsyncTask(new LoadAsyncTask(),
				new Context[] { getActivity() });
	}

	@Override
	public void onStart() {
		super.onStart();
		// The receiver of an earlier start is still registered, since only onDestroy unregisters.
		if (receiver != null) getActivity().unregisterReceiver(receiver);
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Enables or disables the bottom buttons from the network state each time a
				// connectivity change is broadcast.
				setButtons(ApiHelper.isNetwork(getActivity()));
			}
		};
		getActivity().registerReceiver(receiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	/**
	 * Writes the line above the list: in choose mode the number of selected rows, otherwise the
	 * total sent with the first row. That total is a string parsed as an int and used both to pick
	 * the plural form and as its argument, so "35" gives the form for 35; an empty list uses 0,
	 * and any parse or lookup failure leaves the text blank.
	 */
	private void setInfoText() {
		if (isMenuChooseShow) {
			int filesCount = 0;
			for (SearchFile sFile : files) {
				if (sFile.isSelected()) {
					filesCount++;
				}
			}
			infoTextView.setText(getActivity().getString(
					R.string.files_list_info_t_choose, filesCount));
		} else {
			try {
				if (files.isEmpty()) {
					infoTextView.setText(getActivity().getResources()
							.getQuantityString(R.plurals.history_info_t, 0, 0));
				} else
					infoTextView.setText(getActivity().getResources()
							.getQuantityString(
									R.plurals.history_info_t,
									Integer.parseInt(files.get(0)
											.getTotalSearch()),
									Integer.parseInt(files.get(0)
											.getTotalSearch())));
			} catch (Exception e) {
				infoTextView.setText("");
			}
		}
	}

	/**
	 * Used by the connectivity receiver: with rows loaded the buttons follow the network flag,
	 * full alpha when enabled and dimmed when not; an empty list keeps both disabled and dimmed
	 * whatever the network.
	 */
	private void setButtons(boolean enable) {
		if (files.isEmpty()) {
			getActivity().findViewById(R.id.want_choose_b).setEnabled(false);
			getActivity().findViewById(R.id.want_delete_b).setEnabled(false);
			dimBottomMenu(9);
		} else {
			getActivity().findViewById(R.id.want_choose_b).setEnabled(enable);
			getActivity().findViewById(R.id.want_delete_b).setEnabled(enable);
			if (enable)
				unDimBottomMenu();
			else {
				dimBottomMenu(9);
			}
		}
	}

	/**
	 * Used after each page load: the buttons depend only on whether any rows are loaded, not on
	 * the network.
	 */
	private void setButtons() {
		if (files.isEmpty()) {
			getActivity().findViewById(R.id.want_choose_b).setEnabled(false);
			getActivity().findViewById(R.id.want_delete_b).setEnabled(false);
			dimBottomMenu(4);
		} else {
			getActivity().findViewById(R.id.want_choose_b).setEnabled(true);
			getActivity().findViewById(R.id.want_delete_b).setEnabled(true);
			unDimBottomMenu();
		}
	}

	/**
	 * Closes one overlay per press, checked in this order: slide menu, choose mode, vote screen,
	 * confirm box, file detail; with none open it does nothing.
	 */
	public void onBackPressed() {
		if (isMenuFileShow) {
			hideMenu();
		} else if (isMenuChooseShow) {
			hideChooseMenu();
		} else if (isVoteShow) {
			hideVoteScreen();
		} else if (isInfoBoxShow) {
			hideInfoBox();
		} else if (isFileShow) {
			showHideFileDetail(null);
		}
	}

	/**
	 * Reports whether the slide menu, choose mode, detail or confirm box is open; unlike
	 * isSomethingToHide it does not count the vote screen.
	 */
	public boolean isMenuShow() {
		return isMenuFileShow || isMenuChooseShow || isFileShow || isInfoBoxShow;
	}

	/**
	 * Opens the detail for file, or closes the open one when file is null, by flipping isFileShow
	 * and letting FileInfoSetHelp fill R.id.want_content. An open slide menu is closed first, and
	 * a file whose name is null or the text "null" is ignored.
	 */
	private void showHideFileDetail(final SearchFile file) {
		if (isMenuFileShow) {
			hideMenu();
		}
		if (file == null || (file.getName() != null
				&& !file.getName().equals("null"))) {
			isFileShow = !isFileShow;
			int type = FileInfoSetHelp.showFileDetail(file, getActivity(),
					isFileShow, false, R.id.want_content);
			// A returned type of 0 restores the list title; types 1, 2 and 3 choose which set of
			// detail views (plain, _image or _video ids) gets the dequeue button and rating click,
			// and the type is stored on the file.
			if (type == 0) {
				((TextView) getActivity().findViewById(R.id.actionbar_title))
						.setText(R.string.menu_item_want_download);
			} else {
				if (type == 1) {
					file.setDetailType(1);
					makeDeQueueButton(file, (Button) getActivity().findViewById(
							R.id.result_file_detail_download_b));
					getActivity()
							.findViewById(R.id.result_file_detail_rating)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									showVoteScreen(file);
								}
							});
				} else if (type == 2) {
					file.setDetailType(2);
					makeDeQueueButton(file, (Button) getActivity().findViewById(
							R.id.result_file_detail_download_b_image));
					getActivity()
							.findViewById(R.id.result_file_detail_rating_image)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									showVoteScreen(file);
								}
							});
				} else if (type == 3) {
					file.setDetailType(3);
					makeDeQueueButton(file, (Button) getActivity().findViewById(
							R.id.result_file_detail_download_b_video));
					getActivity()
							.findViewById(R.id.result_file_detail_rating_video)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									showVoteScreen(file);
								}
							});
				}
				((TextView) getActivity().findViewById(R.id.actionbar_title))
						.setText(R.string.menu_item_detail);
				// In the detail, share toggles the slide share menu, and the delete button only
				// closes the detail; dequeuing is done by the dequeue button.
				getActivity().findViewById(R.id.search_result_detail_share_b)
						.setEnabled(true);
				getActivity()
						.findViewById(R.id.search_result_detail_share_b)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								if (isMenuFileShow) {
									hideMenu();
								} else {
									showMenuShare(file);
								}
							}
						});
				getActivity().findViewById(R.id.search_result_detail_delete_b)
						.setEnabled(true);
				getActivity()
						.findViewById(R.id.search_result_detail_delete_b)
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View view) {
								if (isFileShow) {
									showHideFileDetail(null);
								}
							}
						});
			}
		}
	}

	/**
	 * Turns the detail's download button into a dequeue button. Its task first refreshes the file
	 * with updateFile, ignoring an expired token there, then dequeues it; an expired token on
	 * dequeue gives false, and no network also records KO_NO_NETWORK for the error message.
	 */
	private void makeDeQueueButton(final SearchFile file, Button button) {
		button.setText(R.string.search_result_choose_top_menu_later_no);
		button.setVisibility(View.VISIBLE);
		button.setEnabled(true);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				new AsyncTask<Void, Void, Boolean>() {
					Context context;
					int API_RETURN_CODE = C.OK_ALL;

					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						context = getActivity();
						ApiHelper.showProgress(getActivity(), R.string.empty);
					}

					@Override
					protected Boolean doInBackground(Void... arg0) {
						boolean result;
						try {
							try {
								Api api = new Api(context);
								api.updateFile(file);
							} catch (TokenExpiredException e) {
							}
							Api api = new Api(context);
							api.dequeueFile(file.getIdent());
							result = true;
						} catch (TokenExpiredException e) {
							result = false;
						} catch (NoNetworkErrorException e) {
							API_RETURN_CODE = C.KO_NO_NETWORK;
							result = false;
						}
						return result;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						// Any exception during these UI updates is swallowed, which also skips the
						// reload below.
						try {
							ApiHelper.hideInfoBox(getActivity());
							if (API_RETURN_CODE == C.KO_NO_NETWORK) {
								ApiHelper.showNoNetworkError(getActivity());
							}
							// On success the file is marked unqueued and the detail closed; in
							// every case the list is then cleared and reloaded from offset 0.
							if (result) {
								file.setQueued("0");
								showHideFileDetail(null);
							}
							actualOffset = 0;
							files.clear();
							listAdapter.notifyDataSetChanged();
							ApiHelper.executeAsyncTask(new LoadAsyncTask(),
									new Context[] { getActivity() });
						} catch (Exception e) {
						}
					}
				}.execute();
			}
		});
	}

	/**
	 * Shows the vote overlay over the detail: the detail content is disabled, the choose bottom
	 * bar is reused for its close button and the detail bar is hidden.
	 */
	private void showVoteScreen(final SearchFile file) {
		isVoteShow = true;
		ApiHelper.enableDisableViewGroup(
				(ViewGroup) getActivity().findViewById(R.id.want_content),
				!isVoteShow);
		((TextView) getActivity().findViewById(R.id.actionbar_title))
				.setText(R.string.menu_item_vote);
		getActivity().findViewById(R.id.content_disable_file_detail_vote)
				.setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.files_bottom_bar_choose)
				.setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.file_bottom_bar_detail).setVisibility(
				View.GONE);
		((TextView) getActivity().findViewById(R.id.file_detail_vote_up_t))
				.setText("" + file.getPositiveVotes());
		((TextView) getActivity().findViewById(R.id.file_detail_vote_down_t))
				.setText("" + file.getNegativeVotes());
		getActivity().findViewById(R.id.file_detail_vote_down_b)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The vote runs in the background while the overlay closes at once; the
						// detail views are refreshed when the task finishes.
						ApiHelper.executeAsyncTask(new VoteDownTask(),
								new SearchFile[] { file });
						hideVoteScreen();
					}
				});
		getActivity().findViewById(R.id.file_detail_vote_up_b)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						ApiHelper.executeAsyncTask(new VoteUpTask(),
								new SearchFile[] { file });
						hideVoteScreen();
					}
				});
		// Replaces the click listener set in onActivityCreated. While the vote screen shows, this
		// button hides it; otherwise it still hides the choose menu.
		getActivity().findViewById(R.id.files_list_choose_close)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (isVoteShow) hideVoteScreen(); else hideChooseMenu();
					}
				});
		getActivity().findViewById(R.id.files_list_choose_close)
				.setOnTouchListener(new CustomOnTouchListener());
	}

	/**
	 * Undoes showVoteScreen's visibility and enable changes and puts back the detail title.
	 */
	private void hideVoteScreen() {
		isVoteShow = false;
		ApiHelper.enableDisableViewGroup(
				(ViewGroup) getActivity().findViewById(R.id.want_content),
				!isVoteShow);
		getActivity().findViewById(R.id.content_disable_file_detail_vote)
				.setVisibility(View.GONE);
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(
				View.GONE);
		getActivity().findViewById(R.id.file_bottom_bar_detail).setVisibility(
				View.VISIBLE);
		((TextView) getActivity().findViewById(R.id.actionbar_title))
				.setText(R.string.menu_item_detail);
	}

	/**
	 * Flips isMenuFileShow and applies it: while a slide menu is open the blur and both overlay
	 * views show and want_content is disabled, and closing removes them again. Each call toggles,
	 * so opening and closing calls must stay paired.
	 */
	private void enableDisableContent() {
		isMenuFileShow = !isMenuFileShow;
		if (isMenuFileShow) {
			ApiHelper.setBlurToView(getActivity(), R.id.want_layout,
					R.id.content_disable_blur);
		} else {
			ApiHelper.unSetBlurToView(getActivity(), R.id.content_disable_blur);
		}
		getActivity().findViewById(R.id.content_disable_blur).setVisibility(
				isMenuFileShow ? View.VISIBLE : View.GONE);
		ApiHelper.enableDisableViewGroup(
				(ViewGroup) getActivity().findViewById(R.id.want_content),
				!isMenuFileShow);
		getActivity().findViewById(R.id.content_disable).setVisibility(
				isMenuFileShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Restores full opacity, 255 of 255, to both bottom button backgrounds; dimBottomMenu lowers
	 * them to 80.
	 */
	private void unDimBottomMenu() {
		View chooseB = getActivity().findViewById(R.id.want_choose_b);
		View deleteB = getActivity().findViewById(R.id.want_delete_b);
		Drawable bg = chooseB.getBackground();
		bg.setAlpha(255);
		chooseB.setBackgroundDrawable(bg);
		bg = deleteB.getBackground();
		bg.setAlpha(255);
		deleteB.setBackgroundDrawable(bg);
	}

	/**
	 * Closes the slide menu: restores the detail or list title, toggles the content back through
	 * enableDisableContent, slides the menu down by the list height and removes it from parent.
	 * menu and parent must already be set by createAndAnimateList.
	 */
	private void hideMenu() {
		if (isFileShow) {
			((TextView) getActivity().findViewById(R.id.actionbar_title))
					.setText(R.string.menu_item_detail);
		} else {
			((TextView) getActivity().findViewById(R.id.actionbar_title))
					.setText(R.string.menu_item_want_download);
		}
		enableDisableContent();
		unDimBottomMenu();
		final TranslateAnimation slideDownAnim = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, getActivity()
						.findViewById(R.id.menu_listview).getHeight());
		slideDownAnim.setFillAfter(true);
		slideDownAnim.setDuration(300);
		menu.startAnimation(slideDownAnim);
		parent.removeView(menu);
	}

	/**
	 * Enters choose mode: open rows close, the swipe actions switch to the values used while
	 * choosing and long click turns off; the adapter then redraws with isChooseMode true, and the
	 * choose top menu and bottom bar replace the normal bar.
	 */
	private void showChooseMenu() {
		((TextView) getActivity().findViewById(R.id.actionbar_title))
				.setText(R.string.title_choose_files);
		isMenuChooseShow = true;
		resultList.closeOpenedItems();
		resultList.setSwipeMode(-1);
		resultList.setSwipeActionLeft(2);
		resultList.setSwipeActionRight(2);
		resultList.setLongClickable(false);
		listAdapter.notifyDataSetChanged();
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(
				View.VISIBLE);
		getActivity().findViewById(R.id.file_bottom_bar).setVisibility(View.GONE);
		setInfoText();
		getActivity().findViewById(R.id.want_choose_top_menu).setVisibility(
				View.VISIBLE);
	}

	/**
	 * Leaves choose mode, restoring the swipe actions, long click and the normal bottom bar; the
	 * info line goes back to the total.
	 */
	private void hideChooseMenu() {
		if (isFileShow) {
			((TextView) getActivity().findViewById(R.id.actionbar_title))
					.setText(R.string.menu_item_detail);
		} else {
			((TextView) getActivity().findViewById(R.id.actionbar_title))
					.setText(R.string.menu_item_want_download);
		}
		isMenuChooseShow = false;
		resultList.setSwipeMode(-1);
		resultList.setSwipeActionLeft(3);
		resultList.setSwipeActionRight(3);
		resultList.setLongClickable(true);
		listAdapter.notifyDataSetChanged();
		getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(
				View.GONE);
		getActivity().findViewById(R.id.file_bottom_bar).setVisibility(
				View.VISIBLE);
		setInfoText();
		getActivity().findViewById(R.id.want_choose_top_menu).setVisibility(
				View.GONE);
	}

	/**
	 * One slide menu row: label and icon are resource ids, and isClickable picks the row layout in
	 * SlideMenuAdapter. sortBy and sortOrder are set only by the second constructor.
	 */
	public class SlideMenuItem {

		public int label;
		public int icon;
		public Api.SortBy sortBy;
		public Api.SortOrder sortOrder;
		public boolean isClickable;

		public SlideMenuItem(int icon, int label, boolean isClickable) {
			this.icon = icon;
			this.label = label;
			this.isClickable = isClickable;
		}

		public SlideMenuItem(int icon, int label, boolean isClickable, Api.SortBy sortBy,
				Api.SortOrder sortOrder) {
			this.icon = icon;
			this.label = label;
			this.isClickable = isClickable;
			this.sortBy = sortBy;
			this.sortOrder = sortOrder;
		}
	}

	/**
	 * Adapter over slide menu items that inflates a new row on each getView call; clickable rows
	 * show label and icon, others only the label.
	 */
	private class SlideMenuAdapter extends BaseAdapter {

		private List<SlideMenuItem> rowItems;
		private LayoutInflater layoutInflater;

		public SlideMenuAdapter(List<SlideMenuItem> items, Context context) {
			this.rowItems = items;
			layoutInflater = LayoutInflater.from(context);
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
			View view = null;
			if (rowItems.get(position).isClickable) {
				view = layoutInflater.inflate(R.layout.slide_menu_item, null);
				((TextView) view.findViewById(R.id.slide_menu_item_name))
						.setText(rowItems.get(position).label);
				((ImageView) view.findViewById(R.id.slide_menu_item_image))
						.setImageResource(rowItems.get(position).icon);
			} else {
				view = layoutInflater.inflate(R.layout.slide_menu_item_no_click, null);
				((TextView) view.findViewById(R.id.slide_menu_item_name))
						.setText(rowItems.get(position).label);
			}
			return view;
		}
	}

	/**
	 * Opens the slide-up share menu for one file; choosing an item closes the menu first, then
	 * shares the file's URL by the option at that position.
	 */
	public void showMenuShare(final SearchFile file) {
		((TextView) getActivity().findViewById(R.id.actionbar_title))
				.setText(R.string.title_share_files);
		ListView actualList = createAndAnimateList(shareMenu, 3);
		actualList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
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
	 * Opens a slide menu: toggles the content off, dims the bottom buttons, inflates
	 * slide_menu_files into the parent of files_content and keeps it in menu and parent for
	 * hideMenu. The list slides up from its full height to 0 over 300 ms and is returned so the
	 * caller can wire its clicks.
	 */
	@SuppressLint("InflateParams")
	private ListView createAndAnimateList(List<SlideMenuItem> items, int dimButton) {
		enableDisableContent();
		dimBottomMenu(dimButton);
		parent = (RelativeLayout) getActivity().findViewById(R.id.files_content)
				.getParent();
		menu = ((LayoutInflater) getActivity().getSystemService(
				Activity.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.slide_menu_files, null);
		final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.BOTTOM);
		menu.setLayoutParams(layoutParams);
		parent.addView(menu);
		ListView list = (ListView) getActivity().findViewById(R.id.menu_listview);
		final SlideMenuAdapter adapter = new SlideMenuAdapter(items, getActivity());
		list.setAdapter(adapter);
		final TranslateAnimation slideUpAnim = new TranslateAnimation(
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, ApiHelper.getListViewHeight(list),
				Animation.ABSOLUTE, 0);
		slideUpAnim.setFillAfter(true);
		slideUpAnim.setDuration(300);
		list.startAnimation(slideUpAnim);
		return list;
	}

	/**
	 * Sets both bottom button backgrounds to alpha 80 of 255 so they look inactive; the callers
	 * set the enabled state separately.
	 */
	private void dimBottomMenu(int except) {
		View chooseButton = getActivity().findViewById(R.id.want_choose_b);
		View deleteButton = getActivity().findViewById(R.id.want_delete_b);
		Drawable drawable = chooseButton.getBackground();
		drawable.setAlpha(80);
		chooseButton.setBackgroundDrawable(drawable);
		drawable = deleteButton.getBackground();
		drawable.setAlpha(80);
		deleteButton.setBackgroundDrawable(drawable);
	}

	/**
	 * Loads one page of 20 rows from actualOffset and appends it. Only the newest load counts: it
	 * cancels the older task, and a cancelled AsyncTask skips onPostExecute, so that page is
	 * neither added nor counted in the offset.
	 */
	private class LoadAsyncTask extends AsyncTask<Context, Void, List<SearchFile>> {
		int API_RETURN_CODE = C.OK_ALL;

		@Override
		protected void onPreExecute() {
			// A page load still running is cancelled, so only the newest one adds its rows.
			if (loadTask != null) loadTask.cancel(false);
			loadTask = this;
			// The small progress shows only when the list is empty, which is the first page after
			// a reset; later pages load behind the visible rows.
			if (files.isEmpty())
				ApiHelper.showSmallProgress(
						getActivity(),
						getActivity().getString(R.string.load_string));
			super.onPreExecute();
		}

		@Override
		protected List<SearchFile> doInBackground(Context... arg0) {
			Api api = new Api(arg0[0]);
			try {
				// On a server error, expired token or no network an empty list is returned, which
				// adds nothing and leaves the offset as it was; an expired token also opens the
				// login screen.
				return api.wantDownloadList(actualOffset, 20);
			} catch (ServerErrorException e) {
				Log.d("LoadAsyncTask", e.toString());
			} catch (TokenExpiredException e) {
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
				actualOffset += result.size();
				files.addAll(result);
				listAdapter.notifyDataSetChanged();
				// The info text and buttons are recomputed after each page, since the total and
				// whether the list is empty may have changed.
				setInfoText();
				setButtons();
			} catch (Exception e) {
			}
		}
	}

	public boolean isSomethingToHide() {
		return isMenuFileShow || isMenuChooseShow || isFileShow || isInfoBoxShow || isVoteShow;
	}

	/**
	 * Sends a down vote ("0") for the file and, if the server accepts it, refreshes the file's
	 * data with updateFile. Any failure yields false, and no network is also recorded for the
	 * error message.
	 */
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
			boolean result;
			try {
				file = arg0[0];
				Api api = new Api(context);
				result = api.vote(arg0[0].getIdent(), "0");
				if (result) {
					api = new Api(context);
					api.updateFile(arg0[0]);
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
			try {
				ApiHelper.hideInfoBox(getActivity());
				if (API_RETURN_CODE == C.KO_NO_NETWORK) {
					ApiHelper.showNoNetworkError(getActivity());
				}
				// The detail views are refreshed from file whatever the result, so a failed vote
				// redraws the values it already had.
				FileInfoSetHelp.updateFileViewInfo(file, context);
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Works as VoteDownTask but sends an up vote ("1").
	 */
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
			boolean result;
			try {
				file = arg0[0];
				Api api = new Api(context);
				result = api.vote(arg0[0].getIdent(), "1");
				if (result) {
					api = new Api(context);
					api.updateFile(arg0[0]);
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
			try {
				ApiHelper.hideInfoBox(getActivity());
				if (API_RETURN_CODE == C.KO_NO_NETWORK) {
					ApiHelper.showNoNetworkError(getActivity());
				}
				FileInfoSetHelp.updateFileViewInfo(file, context);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Shows the confirm box for dequeuing filess over the disabled, blurred main content; yes
	 * closes open rows, starts DeQueueAsyncTask with the list and hides the box, while no only
	 * hides it.
	 */
	public void showInfoBoxDelete(final ArrayList<SearchFile> filess) {
		isInfoBoxShow = true;
		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(
				R.id.main_screen_content), false);
		ApiHelper.setBlurToView(getActivity(), R.id.main_screen_content,
				R.id.info_message_bg_blur);
		getActivity().findViewById(R.id.info_message_bg_blur).setVisibility(
				View.VISIBLE);
		getActivity().findViewById(R.id.info_message).setVisibility(View.VISIBLE);
		((TextView) getActivity().findViewById(R.id.info_message_text))
				.setText(R.string.info_message_delete_want);
		((Button) getActivity().findViewById(R.id.info_message_yes_b))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						resultList.closeOpenedItems();
						ApiHelper.executeAsyncTask(new DeQueueAsyncTask(),
								new ArrayList[] { filess });
						hideInfoBox();
					}
				});
		((Button) getActivity().findViewById(R.id.info_message_no_b))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						hideInfoBox();
					}
				});
	}

	/**
	 * Reverses showInfoBoxDelete; main_menu is then moved to the front of its parent's child
	 * order.
	 */
	public void hideInfoBox() {
		ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(
				R.id.main_screen_content), true);
		getActivity().findViewById(R.id.info_message).setVisibility(View.GONE);
		getActivity().findViewById(R.id.info_message_bg_blur).setVisibility(
				View.GONE);
		getActivity().findViewById(R.id.main_menu).bringToFront();
		isInfoBoxShow = false;
		ApiHelper.unSetBlurToView(getActivity(), R.id.info_message_bg_blur);
	}

	/**
	 * Dequeues each file with its own request; an expired token moves on to the next file and no
	 * network is only recorded. doInBackground returns true in all cases, so onPostExecute marks
	 * every passed file unqueued, leaves choose mode and reloads the list from offset 0.
	 */
	private class DeQueueAsyncTask extends
			AsyncTask<ArrayList<SearchFile>, Void, Boolean> {
		Context context;
		int API_RETURN_CODE = C.OK_ALL;
		ArrayList<SearchFile> filess;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			context = getActivity();
			ApiHelper.showProgress(getActivity(), R.string.empty);
		}

		@Override
		protected Boolean doInBackground(ArrayList<SearchFile>... arg0) {
			Api api;
			filess = arg0[0];
			for (SearchFile file : filess) {
				try {
					api = new Api(context);
					api.dequeueFile(file.getIdent());
				} catch (TokenExpiredException e) {
				} catch (NoNetworkErrorException e) {
					API_RETURN_CODE = C.KO_NO_NETWORK;
				}
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			try {
				ApiHelper.hideInfoBox(getActivity());
				if (API_RETURN_CODE == C.KO_NO_NETWORK) {
					ApiHelper.showNoNetworkError(getActivity());
				}
				if (result) {
					for (SearchFile file : filess) {
						file.setQueued("0");
					}
				}
				if (isMenuChooseShow) {
					hideChooseMenu();
				}
				actualOffset = 0;
				files.clear();
				listAdapter.notifyDataSetChanged();
				ApiHelper.executeAsyncTask(new LoadAsyncTask(),
						new Context[] { getActivity() });
			} catch (Exception e) {
			}
		}
	}
}
