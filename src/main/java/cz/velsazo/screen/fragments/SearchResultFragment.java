/*
 * Runs a paged search over public files and shows the results in a swipeable list. It also
 * provides bottom-bar menus for sort, filter and multi-select, a detail view for each file, a vote
 * screen and a share menu. newInstance stores the query, onCreateView reads it and wires the
 * search field and buttons, and onActivityCreated builds the list and starts the first
 * SearchAsyncTask. Each later page is fetched when the list reaches its last row, using what,
 * actualOffset, actualFilter and actualSortBy, and any change to one of these except the offset
 * clears files, resets actualOffset to 0 and fetches again. The flags isMenuFileShow,
 * isMenuChooseShow, isFileShow and isVoteShow record which overlay is open, and onBackPressed
 * closes them one per press. Queue, vote and download actions run in AsyncTasks that show
 * progress, call Api off the main thread and then update the shown files on it.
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
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import cz.velsazo.C;
import cz.velsazo.Cache;
import cz.velsazo.CustomOnTouchListener;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.api.Api;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.exceprions.ServerErrorException;
import cz.velsazo.exceprions.TokenExpiredException;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.help.ShareHelp;
import cz.velsazo.load.FileWriter;
import cz.velsazo.load.LoadImageParams;
import cz.velsazo.screen.MainScreen;
import cz.velsazo.search.SearchResultAdapter;
import cz.velsazo.service.FileInfoSetHelp;

import java.util.ArrayList;
import java.util.List;

/**
 * Inner tasks, adapters and listeners read and write the fields below directly and look up views
 * through getActivity() on each use rather than keeping references to them.
 */
public class SearchResultFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the query and onCreateView reads it back.
     */
    private static String WHAT = "WHAT_KEY";

    private SearchResultAdapter listAdapter;// adapter

    private List<SearchFile> files; // adapter data
    /**
     * Query sent to the server; compared with the text field so that searching the same text again
     * does not reload.
     */
    private String what;
    /**
     * Number of results already appended to files, used as the server offset for the next page;
     * reset to 0 whenever files is cleared.
     */
    private int actualOffset = 0;
    private SwipeListView resultList; // list with swipeable rows

    private TextView infoTextView; // info text

//sorting and filter ////////////////////////////
    private Api.SearchCategory actualFilter = null;
    /**
     * Null is the unsorted choice: it matches the sort item built with a null sortBy, which the
     * menu then marks as selected.
     */
    private Api.SortBySearch actualSortBy = null;
    private List<SlideMenuItem> sortMenu; // data sort
    private List<SlideMenuItem> filterMenu; //data filter
    private View menu; // menu view, bottom menu up

    /**
     * Parent of files_content, set each time createAndAnimateList adds the menu and used by
     * hideMenu to remove it again.
     */
    private RelativeLayout parent;// root layout

    // is show any slide menu
    private boolean isMenuFileShow = false;

    //is choose mode active
    private boolean isMenuChooseShow = false;


////////// choose menu ///////////////////////////////////////////////

    //if is shwo file detail
    private boolean isFileShow = false;

    //if is show vote screen
    private boolean isVoteShow = false;

    //current select
    private SearchFile actualSelectedFile = null;

//    create fragment for given search query
    public static SearchResultFragment newInstance(String what) {
        // The query travels in the arguments bundle, which Android keeps when it recreates the
        // fragment, so onCreateView reads it from there rather than from a field.
        SearchResultFragment fragment = new SearchResultFragment();
        Bundle args = new Bundle();
        args.putString(WHAT, what);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_search_result, container, false);
        ((MainScreen) getActivity()).setTitle(R.string.search_action_bar_title);

        // Every new view starts again from the first page with no sort and no filter.
        actualOffset = 0;
        actualSortBy = null;
        actualFilter = null;

        what = getArguments().getString(WHAT);
        // Records the query in the shared Cache singleton.
        Cache.getInstance().setLastWhatSearch(what);
        ((EditText) rootView.findViewById(R.id.search_result_serach_et)).setText(what);
        ((EditText) rootView.findViewById(R.id.search_result_serach_et)).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the ACTION_DOWN event of Enter acts, so one key stroke starts one search
                // and not a second one on release.
                if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    String whatNew = ((EditText) getView().findViewById(R.id.search_result_serach_et)).getText().toString();
                    // An empty query only shows an error and leaves the current results in place.
                    if (whatNew.isEmpty()) {
                        ApiHelper.showKOStatus(getActivity(), R.string.empty_search_error);
                    } else {
                        // Text equal to the current query does nothing; new text clears the list,
                        // notifies the adapter and restarts at offset 0 before SearchAsyncTask
                        // fetches the first page.
                        if (!what.equals(whatNew)) {
                            files.clear();
                            listAdapter.notifyDataSetChanged();
                            what = whatNew;
                            actualOffset = 0;
                            ApiHelper.executeAsyncTask(new SearchAsyncTask(), getActivity());
                        }
                    }
                }
                // Returning false leaves the key event unconsumed, so the EditText still handles
                // it as usual.
                return false;
            }
        });
        ((Button) rootView.findViewById(R.id.search_result_search_b)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rules as the Enter handler above: empty text shows an error, unchanged text
                // is ignored, and new text clears files and searches from offset 0.
                String whatNew = ((EditText) getView().findViewById(R.id.search_result_serach_et)).getText().toString();
                if (whatNew.isEmpty()) {
                    ApiHelper.showKOStatus(getActivity(), R.string.empty_search_error);
                } else {
                    if (!what.equals(whatNew)) {
                        files.clear();
                        listAdapter.notifyDataSetChanged();
                        what = whatNew;
                        actualOffset = 0;
                        ApiHelper.executeAsyncTask(new SearchAsyncTask(), getActivity());
                    }
                }
            }
        });

        rootView.findViewById(R.id.search_result_sort_b).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // While any slide menu is open, each bottom button closes it instead of opening
                // its own, so a second tap on the same button toggles the menu shut.
                if(isMenuFileShow) hideMenu();
                else showMenuSort();

            }
        });

        rootView.findViewById(R.id.search_result_sort_b).setOnTouchListener(new CustomOnTouchListener());

        rootView.findViewById(R.id.search_result_choose_b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(isMenuFileShow) hideMenu();
                else showChooseMenu();
            }
        });

        rootView.findViewById(R.id.search_result_choose_b).setOnTouchListener(new CustomOnTouchListener());

        rootView.findViewById(R.id.search_result_filter_b).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(isMenuFileShow) hideMenu();
                else showMenuFilter();

            }
        });

        rootView.findViewById(R.id.search_result_filter_b).setOnTouchListener(new CustomOnTouchListener());

        // content_disable is the overlay that enableDisableContent makes visible while a slide
        // menu is open; tapping it closes the menu.
        rootView.findViewById(R.id.content_disable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
            }
        });

        rootView.findViewById(R.id.search_result_choose_top_menu_later_no_b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the rows ticked in choose mode and dequeues them off the main thread;
                // DeQueueAsyncTask skips files that are not queued.
                ArrayList<SearchFile> selectedFiles = new ArrayList<SearchFile>();
                for(SearchFile file: files) if(file.isSelected()) selectedFiles.add(file);
                ApiHelper.executeAsyncTask(new DeQueueAsyncTask(), selectedFiles);
            }
        });
        rootView.findViewById(R.id.search_result_choose_top_menu_later_yes_b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same selection as above, but queued; QueueAsyncTask skips files that are already
                // queued.
                ArrayList<SearchFile> selectedFiles = new ArrayList<SearchFile>();
                for(SearchFile file: files) if(file.isSelected()) selectedFiles.add(file);
                ApiHelper.executeAsyncTask(new QueueAsyncTask(), selectedFiles);
            }
        });
        // The first item of each menu is a non-clickable title row, so menu positions of real
        // choices start at 1.
        sortMenu = new ArrayList<SlideMenuItem>();
        sortMenu.add(new SlideMenuItem(0, R.string.search_result_menu_sort_title, false));
        sortMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.search_result_menu_sort_original, true,null));
        sortMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.search_result_menu_sort_largest, true,Api.SortBySearch.largest));
        sortMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.search_result_menu_sort_rating, true,Api.SortBySearch.rating));
        sortMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.search_result_menu_sort_recent, true,Api.SortBySearch.recent));
        sortMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.search_result_menu_sort_smallest, true,Api.SortBySearch.smallest));

        // The filter item with a null category stands for all categories, and SearchAsyncTask
        // sends it as an empty string. The trailing true marks these as filter rows, so
        // SlideMenuAdapter compares them with actualFilter.
        filterMenu = new ArrayList<SlideMenuItem>();
        filterMenu.add(new SlideMenuItem(0, R.string.search_result_menu_filter_title, false));
        filterMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.search_result_menu_filter_all, true,null,true));
        filterMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.search_result_menu_filter_video, true,Api.SearchCategory.video,true));
        filterMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.search_result_menu_filter_images, true,Api.SearchCategory.images,true));
        filterMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.search_result_menu_filter_audio, true,Api.SearchCategory.audio,true));
        filterMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.search_result_menu_filter_archives, true,Api.SearchCategory.archives,true));
        filterMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.search_result_menu_filter_docs, true,Api.SearchCategory.docs,true));
        filterMenu.add(new SlideMenuItem(R.drawable.iconarrowup, R.string.search_result_menu_filter_adult, true,Api.SearchCategory.adult,true));

        // showMenuShare matches share rows by position: 0 copy link, 1 Facebook, 2 Twitter, 3
        // email. The order here must stay in step with that method.
        shareMenu = new ArrayList<SlideMenuItem>();
        shareMenu.add(new SlideMenuItem(R.drawable.iconshare, R.string.files_list_menu_share_copy, true,true));
        shareMenu.add(new SlideMenuItem(R.drawable.iconfacebook, R.string.files_list_menu_share_facebook, true,true));
        shareMenu.add(new SlideMenuItem(R.drawable.icontwitter, R.string.files_list_menu_share_twitter, true,true));
        shareMenu.add(new SlideMenuItem(R.drawable.iconemail1, R.string.files_list_menu_share_email, true,true));

        // With no query, focus goes to the search field.
        if(what.isEmpty())rootView.findViewById(R.id.search_result_serach_et).requestFocus();

        return rootView;
    }//onCreateView

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // files and the adapter are created here, after the view exists; the listeners set up in
        // onCreateView reach them only when a click happens.
        this.files = new ArrayList<SearchFile>();

        this.resultList = (SwipeListView) getView().findViewById(R.id.search_result_result);

        // isChooseMode reads the live flag, so after the flag changes, notifyDataSetChanged is
        // enough to redraw the rows in the other mode.
        this.listAdapter = new SearchResultAdapter(files, this.getActivity(),this) {
            @Override
            public boolean isChooseMode() {
                return isMenuChooseShow;
            }
        };
        this.resultList.setAdapter(listAdapter);

        this.resultList.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {      /*   files click */
                // In choose mode a tap flips the row's selected flag, redraws and updates the
                // ticked count; otherwise it opens the detail unless one is already open.
                if (files.size() > position) {
                    if(isMenuChooseShow){
                        files.get(position).setSelected(!files.get(position).isSelected());
                        listAdapter.notifyDataSetChanged();
                        setInfoText();
                    }else if(!isFileShow) showHideFileDetail(files.get(position));
                }

            }

            @Override
            public void onLastListItem() {
                super.onLastListItem();
                // Reaching the last row fetches the next page from actualOffset; a page still
                // loading is cancelled in the new task's onPreExecute.
                ApiHelper.executeAsyncTask(new SearchAsyncTask(), getActivity());
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                // Before a row slides open, its later and share buttons are enabled according to
                // C.isOnline. The later button is drawn at alpha 80 of 255 when the file is queued
                // and fully opaque otherwise.
                if(files.size() > position) {
                    files.get(position).getActualRowView().findViewById(R.id.search_result_row_later_b).setEnabled(C.isOnline);
                    files.get(position).getActualRowView().findViewById(R.id.search_result_row_share_b).setEnabled(C.isOnline);

                    if (files.get(position).isQueued()) {
                        android.graphics.drawable.Drawable background = files.get(position).getActualRowView().findViewById(R.id.search_result_row_later_b).getBackground();
                        background.setAlpha(80);
                        files.get(position).getActualRowView().findViewById(R.id.search_result_row_later_b).setBackgroundDrawable(background);
                    } else {
                        android.graphics.drawable.Drawable background = files.get(position).getActualRowView().findViewById(R.id.search_result_row_later_b).getBackground();
                        background.setAlpha(255);
                        files.get(position).getActualRowView().findViewById(R.id.search_result_row_later_b).setBackgroundDrawable(background);
                    }
                }

                super.onStartOpen(position, action, right);
            }

            @Override
            public void onOpened(int position, boolean toRight) {
                // Closes every other visible row so that only the one just opened stays open;
                // errors from rows that cannot be closed are ignored.
                for(int i=resultList.getFirstVisiblePosition();i<=resultList.getLastVisiblePosition();i++) {
                    if (i != position) {
                        try {
                            resultList.closeAnimate(i);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        this.infoTextView = (TextView) getView().findViewById(R.id.search_result_info_t);

        ApiHelper.executeAsyncTask(new SearchAsyncTask(), getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Brings the bottom buttons back to full opacity in case dimBottomMenu left them dimmed.
        unDimBottomMenu();

        ((MainScreen) getActivity()).setActualFragment(this);
        ((MainScreen) getActivity()).setActualScreen(C.SEARCH_RESULT_MENU);

//         change button for online and offline
        // The receiver of an earlier start is still registered, since only onDestroy unregisters.
        if (this.receiver != null) getActivity().unregisterReceiver(this.receiver);
        // On each connectivity broadcast the bottom buttons are enabled and undimmed, or disabled
        // and dimmed, to match ApiHelper.isNetwork.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setButtons(ApiHelper.isNetwork(getActivity()));
            }
        };
        // registing our receiver
        getActivity().registerReceiver(this.receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Unregisters the receiver last added in onStart, before super.onDestroy runs.
     */
    public void onDestroy() {
        if (this.receiver != null) {
            getActivity().unregisterReceiver(this.receiver);
        }
        super.onDestroy();
    }

    /**
     * Writes the info line only while C.isOnline is true. In choose mode it shows how many files
     * are ticked; otherwise it shows the total from the first file's getTotalSearch through a
     * plural string. For example, a first file whose total is "57" makes getQuantityString choose
     * the plural form for 57 and insert 57, and an empty list uses 0.
     */
    private void setInfoText(){
        if(C.isOnline) {
            if (this.isMenuChooseShow) {
                int filesCount = 0;
                for (SearchFile sFile : this.files) if (sFile.isSelected()) filesCount++;
                infoTextView.setText(getActivity().getString(R.string.files_list_info_t_choose, filesCount));
            } else {
                if (this.files.size() == 0) {
                    infoTextView.setText(getActivity().getResources().getQuantityString(R.plurals.search_result_info_t, 0, 0));
                } else {
                    infoTextView.setText(getActivity().getResources().getQuantityString(R.plurals.search_result_info_t, Integer.parseInt(files.get(0).getTotalSearch()), Integer.parseInt(files.get(0).getTotalSearch())));
                }
            }
        }

    }
    /**
     * Each view access sits in its own try, so one missing view does not stop the rest. Disabling
     * passes 9 to dimBottomMenu, which matches none of the values 1 to 3 that it spares, so all
     * three buttons are dimmed.
     */
    private void setButtons(boolean enable){
        try{getActivity().findViewById(R.id.search_result_sort_b).setEnabled(enable);}catch(Exception e){}
        try{getActivity().findViewById(R.id.search_result_filter_b).setEnabled(enable);}catch(Exception e){}
        try{getActivity().findViewById(R.id.search_result_choose_b).setEnabled(enable);}catch(Exception e){}
        try{if(enable)unDimBottomMenu();else{dimBottomMenu(9);}}catch(Exception e){}
    }
    //    on back button pressed
    public void onBackPressed() {
        // Closes one layer per press, in this order: slide menu, choose mode, vote screen, file
        // detail. When none is open nothing happens; isSomethingToHide tells the caller whether
        // anything is open.
        if(isMenuFileShow)hideMenu();
        else if(isMenuChooseShow)hideChooseMenu();
        else if(isVoteShow)hideVoteScreen();
        else if(isFileShow)showHideFileDetail(null);
    }

    public boolean isSomethingToHide(){
        return isMenuFileShow || isMenuChooseShow ||isFileShow || isVoteShow;
    }


    /**
     * Flips isMenuFileShow, then disables files_content and shows the content_disable overlay
     * while a menu is open, or does the reverse. createAndAnimateList and hideMenu each call it
     * once, so these calls must stay paired or the flag and the views fall out of step.
     */
    private void enableDisableContent(){
        isMenuFileShow= !isMenuFileShow;
        ApiHelper.enableDisableViewGroup((ViewGroup) getActivity().findViewById(R.id.files_content), !isMenuFileShow);
        getActivity().findViewById(R.id.content_disable).setVisibility(!isMenuFileShow? View.GONE:View.VISIBLE);
    }


    //    show hide detail of file, if file is null hide detail
    private void showHideFileDetail(final SearchFile file) {
        try {
            // Any open slide menu closes first. isFileShow is then flipped, so a call made while
            // the detail is closed opens it and a call made while it is open closes it.
            if (isMenuFileShow) hideMenu();
            isFileShow = !isFileShow ? true : false;

            // FileInfoSetHelp.showFileDetail returns which layout it used. Type 0 leads only to
            // the search title being restored, while 1, 2 and 3 each wire their own download and
            // rating views below.
            int type = FileInfoSetHelp.showFileDetail(file,getActivity(), isFileShow, false, R.id.files_content);

            // Stored for goOffileFile, which works on this field instead of taking a parameter.
            actualSelectedFile=file;

            if(type == 0){
                ((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_search);
            }else{
                if(type == 1) {
                    // detailType on the file records which of the three layouts shows it.
                    file.setDetailType(1);
                    makeOpenButton(file,(Button) getActivity().findViewById(R.id.result_file_detail_download_b));
                    getActivity().findViewById(R.id.result_file_detail_rating).setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showVoteScreen(file);
                        }
                    });
                }else if(type == 2) {
                    file.setDetailType(2);
                    makeOpenButton(file,(Button) getActivity().findViewById(R.id.result_file_detail_download_b_image));
                    getActivity().findViewById(R.id.result_file_detail_rating_image).setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showVoteScreen(file);
                        }
                    });
                }else if(type == 3) {
                    file.setDetailType(3);
                    makeOpenButton(file,(Button) getActivity().findViewById(R.id.result_file_detail_download_b_video));
                    getActivity().findViewById(R.id.result_file_detail_rating_video).setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showVoteScreen(file);
                        }
                    });
                }

                ((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);

                // The share, close and later buttons are common to all three layouts, so they are
                // set up once after the type branch.
                getActivity().findViewById(R.id.search_result_detail_share_b).setEnabled(true);
                getActivity().findViewById(R.id.search_result_detail_share_b).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if(isMenuFileShow)hideMenu();
                        else showMenuShare(file);
                    }
                });
                getActivity().findViewById(R.id.search_result_detail_share_b).setOnTouchListener(new CustomOnTouchListener());
                // Full alpha 255 here, against 80 for the dimmed buttons elsewhere in this class.
                android.graphics.drawable.Drawable background = getActivity().findViewById(R.id.search_result_detail_share_b).getBackground();

                background.setAlpha(255);
                getActivity().findViewById(R.id.search_result_detail_share_b).setBackgroundDrawable(background);

                getActivity().findViewById(R.id.search_result_detail_delete_b).setEnabled(true);
                getActivity().findViewById(R.id.search_result_detail_delete_b).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes any slide menu, then hides the detail through a null call, which
                        // flips isFileShow back to false.
                        if (isMenuFileShow) hideMenu();
                        showHideFileDetail(null);
                    }
                });

                getActivity().findViewById(R.id.search_result_detail_later_b).setEnabled(true);

                // The later button reflects the queued state: alpha 80 when queued, 255 when not.
                if(file.isQueued()){
                    android.graphics.drawable.Drawable background1 = getActivity().findViewById(R.id.search_result_detail_later_b).getBackground();
                    background1.setAlpha(80);
                    getActivity().findViewById(R.id.search_result_detail_later_b).setBackgroundDrawable(background1);
                }else{
                    android.graphics.drawable.Drawable background1 = getActivity().findViewById(R.id.search_result_detail_later_b).getBackground();
                    background1.setAlpha(255);
                    getActivity().findViewById(R.id.search_result_detail_later_b).setBackgroundDrawable(background1);
                }

                getActivity().findViewById(R.id.search_result_detail_later_b).setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Toggles the queued state of the shown file. The file is updated first,
                        // so its queued flag is read after the update. An expired token on that
                        // update is ignored and the queue call still runs. API_RETURN_CODE C.KO_NO_NETWORK marks
                        // a missing network.
                        new AsyncTask<Void,Void,Boolean>() {
                            Context context;

                            // Stays C.OK_ALL unless a call hits NoNetworkErrorException.
                            int API_RETURN_CODE = C.OK_ALL;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                                context = getActivity();
                                ApiHelper.showProgress(getActivity(), R.string.empty);
                            }
                            @Override
                            protected Boolean doInBackground(Void... params) {

                                try {
                                    new Api(context).updateFile(file);
                                } catch (NoNetworkErrorException e) {
                                    API_RETURN_CODE=C.KO_NO_NETWORK;
                                    return false;
                                } catch (TokenExpiredException e) {
                                }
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
                                    ApiHelper.hideInfoBox(getActivity());

                                    if (API_RETURN_CODE == C.KO_NO_NETWORK)
                                        ApiHelper.showNoNetworkError(getActivity());

                                    // After success the local queued flag is flipped to match the
                                    // new server state, and the button alpha is redrawn from the
                                    // new flag.
                                    if (result) {

                                        if (!file.isQueued()) file.setQueued("1");
                                         else file.setQueued("0");

                                        if(file.isQueued()){
                                            android.graphics.drawable.Drawable background1 = getActivity().findViewById(R.id.search_result_detail_later_b).getBackground();
                                            background1.setAlpha(80);
                                            getActivity().findViewById(R.id.search_result_detail_later_b).setBackgroundDrawable(background1);
                                        }else{
                                            android.graphics.drawable.Drawable background1 = getActivity().findViewById(R.id.search_result_detail_later_b).getBackground();
                                            background1.setAlpha(255);
                                            getActivity().findViewById(R.id.search_result_detail_later_b).setBackgroundDrawable(background1);
                                        }

                                    }
                                }catch (Exception e){}
                            }
                        }.execute();

                    }
                });

            }
        }catch (Exception e){

            // Any failure while building the detail is only logged.
            Log.d("ffffff","ffffff");

        }
    }

    /**
     * Status C.FILE_OFFLINE turns the button into open, status C.FILE_DOWNLOADING into stop download, and any other status into
     * download. The download branch goes through goOffileFile, which uses actualSelectedFile.
     */
    private void makeOpenButton(final SearchFile file,Button button){
        button.setVisibility(View.VISIBLE);
        // Each status branch replaces the click listener, so a button shown again for another file
        // does not keep the previous file's action.
        if(file.getFileStatus()== C.FILE_OFFLINE) {
            button.setText(R.string.list_file_detail_open);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApiHelper.openFile(file, getActivity());
                }
            });
        }else if(file.getFileStatus()==C.FILE_DOWNLOADING) {
            button.setText(R.string.list_file_stop_download);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopDownloadFile(file);
                }
            });
        }else{
            button.setText(R.string.result_file_detail_download);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goOffileFile();
                }
            });
        }
        button.setVisibility(View.VISIBLE);
        button.setEnabled(true);
    }

    /**
     * Status C.FILE_OFFLINE does nothing here and status C.FILE_DOWNLOADING stops the running download. Otherwise a FileWriter
     * starts for actualSelectedFile. The writer is set on its params before it runs, and the
     * params are registered in Cache.
     */
    private void goOffileFile(){
        // When ApiHelper.allowOfflineFiles refuses, only an error is shown and no download starts.
        if(!ApiHelper.allowOfflineFiles(getActivity())) ApiHelper.showKOStatus(getActivity(),R.string.error_offline_not_allow);
        else{
            if(actualSelectedFile.getFileStatus()==C.FILE_OFFLINE || actualSelectedFile.getFileStatus()==C.FILE_DOWNLOADING ){
                if(actualSelectedFile.getFileStatus()==C.FILE_DOWNLOADING ) {
                    stopDownloadFile(actualSelectedFile);

                    resultList.closeOpenedItems();

                }
            }else {

                // The params carry the file and its current row view. FileWriter receives them
                // both as its constructor argument and as its execute argument.
                LoadImageParams paramas = new LoadImageParams(actualSelectedFile, actualSelectedFile.getActualRowView(), getActivity());
                FileWriter writer = new FileWriter(paramas);
                paramas.setFileWriter(writer);
                ApiHelper.executeAsyncTask(writer, paramas);
                // Registering the params in Cache keeps a reference to the running writer after
                // this method returns.
                Cache.getInstance().addFileWriter(paramas);

                // Once the download has started, an open detail is closed and any swiped row is
                // closed.
                if(isFileShow) showHideFileDetail(null);

                resultList.closeOpenedItems();
            }
        }
    }

    /**
     * Closes the detail if it is open, or any swiped rows otherwise, then stops the download and
     * removes the offline copy through ApiHelper. Errors are swallowed.
     */
    public void stopDownloadFile(SearchFile file){

        try {
            if(isFileShow) showHideFileDetail(null);
            else resultList.closeOpenedItems();
            ApiHelper.stopDownloadFile(file,getActivity());
            ApiHelper.removeOfflineFile(file, getActivity());
        }catch (Exception e){}
    }
///////////////////////// vote screen /////////////////////////////////////////////////////////

    private void showVoteScreen(final SearchFile file){
        // Blurs the result layout into the vote background, swaps the detail bottom bar for the
        // choose bar, fills in the vote counts and wires the up, down and close buttons.
        isVoteShow=true;

        ApiHelper.setBlurToView(getActivity(),R.id.search_result_layout, R.id.content_disable_file_vote_bg_blur);

        getActivity().findViewById(R.id.content_disable_file_vote_bg_blur).setVisibility(View.VISIBLE);

        ((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_vote);

        getActivity().findViewById(R.id.content_disable_file_detail_vote).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.file_bottom_bar_detail).setVisibility(View.GONE);

        ((TextView) getActivity().findViewById(R.id.file_detail_vote_up_t)).setText(""+file.getPositiveVotes());
        ((TextView) getActivity().findViewById(R.id.file_detail_vote_down_t)).setText(""+file.getNegativeVotes());

        // Each vote starts its task and closes the screen at once; the task refreshes the detail
        // view when it finishes.
        getActivity().findViewById(R.id.file_detail_vote_down_b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ApiHelper.executeAsyncTask(new VoteDownTask(),file);

                hideVoteScreen();
            }
        });
        getActivity().findViewById(R.id.file_detail_vote_up_b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiHelper.executeAsyncTask(new VoteUpTask(),file);

                hideVoteScreen();
            }
        });
        // files_list_choose_close is also wired by showChooseMenu, so whichever of the two screens
        // opened last decides what it does.
        getActivity().findViewById(R.id.files_list_choose_close).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideVoteScreen();
            }
        });
        getActivity().findViewById(R.id.files_list_choose_close).setOnTouchListener(new CustomOnTouchListener());

    }

    /**
     * Undoes showVoteScreen and puts back the detail title, since the vote screen only opens from
     * a detail's rating view.
     */
    private void hideVoteScreen(){
        isVoteShow=false;

        getActivity().findViewById(R.id.content_disable_file_vote_bg_blur).setVisibility(View.GONE);

        getActivity().findViewById(R.id.content_disable_file_detail_vote).setVisibility(View.GONE);
        getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.GONE);
        getActivity().findViewById(R.id.file_bottom_bar_detail).setVisibility(View.VISIBLE);
        ((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);

        ApiHelper.unSetBlurToView(getActivity(), R.id.content_disable_file_vote_bg_blur);
    }
    ///////////////////////// file menu functions /////////////////////////////////////////////////////////


    // hide file menu with animations
    private void hideMenu(){

        // The title returns to the detail title or the search title, depending on what lies under
        // the menu.
        if(isFileShow)((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
        else ((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.search_action_bar_title);

        // Second call of the enableDisableContent pair, which turns isMenuFileShow back to false
        // and re-enables the content.
        enableDisableContent();
        unDimBottomMenu();
        // Slides the menu down by the list's height over 300 ms, then removes the menu view that
        // createAndAnimateList added to parent.
        TranslateAnimation slideDownAnim = new TranslateAnimation(0, 0, 0, getActivity().findViewById(R.id.menu_listview).getHeight());
        slideDownAnim.setFillAfter(true);
        slideDownAnim.setDuration(300);

        menu.startAnimation(slideDownAnim);
        parent.removeView(menu);

    }

    // show menu sorting
    private void showMenuSort(){
        ((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.title_sort_files);
        // Passing 1 keeps the sort button undimmed while its own menu is open.
        ListView list = createAndAnimateList(sortMenu,1);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The title row is not clickable and is ignored. Picking the current sort only
                // closes the menu, while a different one clears files, resets actualOffset and
                // loads the first page again.
                if (sortMenu.get(i).isClickable) {
                    hideMenu();
                    Api.SortBySearch actualSortByNew = sortMenu.get(i).sortBy;
                    if (actualSortBy != actualSortByNew) {
                        actualSortBy = actualSortByNew;
                        files.clear();
                        listAdapter.notifyDataSetChanged();
                        actualOffset = 0;
                        ApiHelper.executeAsyncTask(new SearchAsyncTask(), getActivity());
                    }
                }
            }
        });
    }

    private void showMenuFilter(){
        ((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.title_filter_files);
        // Passing 2 keeps the filter button undimmed while its own menu is open.
        ListView list = createAndAnimateList(filterMenu,2);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Same pattern as the sort menu: the title row is ignored, the current filter only
                // closes the menu, and a new one clears files and reloads from offset 0.
                if(filterMenu.get(i).isClickable) {
                    hideMenu();

                    Api.SearchCategory actualFilterNew  = filterMenu.get(i).category;
                    if (actualFilter != actualFilterNew) {
                        actualFilter = actualFilterNew;
                        files.clear();
                        listAdapter.notifyDataSetChanged();
                        actualOffset = 0;
                        ApiHelper.executeAsyncTask(new SearchAsyncTask(), getActivity());
                    }
                }
            }
        });
    }
    ////////////// share /////////////////////

    private List<SlideMenuItem> shareMenu;
    /**
     * If a menu is already open the call closes it; otherwise it opens the share list, passing 4
     * so that all three bottom buttons are dimmed.
     */
    public void showMenuShare(final SearchFile file){
        ((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.title_share_files);

        if(isMenuFileShow)hideMenu();
        else {
            ListView list = createAndAnimateList(shareMenu, 4);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    hideMenu();
                    // Index i follows the order of shareMenu as built in onCreateView.
                    if(i==0) ShareHelp.copyLink(getActivity(), file.getUrl());
                    else if(i==1) ShareHelp.shareFacebook(getActivity(),file.getUrl(),file.getName());
                    else if(i==2) ShareHelp.shareTwitter(getActivity(),file.getUrl());
                    else if(i==3) ShareHelp.sendEmail(getActivity(),file.getUrl());
                }
            });
        }
    }



    @SuppressLint("InflateParams")
    private ListView createAndAnimateList(List<SlideMenuItem> items,int noDimButton){
        // Enters the menu state first, which sets isMenuFileShow to true, then dims every bottom
        // button except noDimButton.
        enableDisableContent();

        dimBottomMenu(noDimButton);

        // The menu is added as the last child of the parent of files_content, and the same parent
        // field is used later by hideMenu.
        parent = (RelativeLayout) getActivity().findViewById(R.id.files_content).getParent();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the layout params are set by hand below.
        menu = inflater.inflate(R.layout.slide_menu_files, null);

        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.BOTTOM);
        menu.setLayoutParams(layoutParams);

        parent.addView(menu);
        // menu_listview is looked up through the activity after the menu has been attached, so
        // that the lookup can reach the list inside it.
        ListView list = (ListView) getActivity().findViewById(R.id.menu_listview);

        SlideMenuAdapter adapter = new SlideMenuAdapter(items, getActivity());
        list.setAdapter(adapter);

        // Slides the list up from its own height to its final place over 300 ms; setFillAfter
        // keeps it at the end position.
        TranslateAnimation slideUpAnim = new TranslateAnimation(0, 0, ApiHelper.getListViewHeight(list), 0);
        slideUpAnim.setFillAfter(true);
        slideUpAnim.setDuration(300);
        list.startAnimation(slideUpAnim);

        return list;
    }

    /**
     * Dims each of the three bottom buttons to alpha 80 except the one matching butonToNoDim: 1
     * sort, 2 filter, 3 choose. Any other value dims all three, for example 4 from the share menu
     * or 9 from setButtons.
     */
    private void dimBottomMenu(int butonToNoDim){

        View sort = getActivity().findViewById(R.id.search_result_sort_b);
        View filter = getActivity().findViewById(R.id.search_result_filter_b);
        View choose = getActivity().findViewById(R.id.search_result_choose_b);

        if(butonToNoDim != 1){
            android.graphics.drawable.Drawable background = sort.getBackground();
            background.setAlpha(80);
            sort.setBackgroundDrawable(background);
         }
        if(butonToNoDim != 2){
            android.graphics.drawable.Drawable background = filter.getBackground();
            background.setAlpha(80);
            filter.setBackgroundDrawable(background);
        }
        if(butonToNoDim != 3){
            android.graphics.drawable.Drawable background = choose.getBackground();
            background.setAlpha(80);
            choose.setBackgroundDrawable(background);
        }
    }

    /**
     * Sets all three bottom buttons back to full alpha 255, the counterpart of dimBottomMenu.
     */
    private void unDimBottomMenu(){

        View sort = getActivity().findViewById(R.id.search_result_sort_b);
        View filter = getActivity().findViewById(R.id.search_result_filter_b);
        View choose = getActivity().findViewById(R.id.search_result_choose_b);

        android.graphics.drawable.Drawable background = sort.getBackground();
        background.setAlpha(255);
        sort.setBackgroundDrawable(background);

        android.graphics.drawable.Drawable background1 = filter.getBackground();
        background1.setAlpha(255);
        filter.setBackgroundDrawable(background1);

        android.graphics.drawable.Drawable background3 = choose.getBackground();
        background3.setAlpha(255);
        choose.setBackgroundDrawable(background3);
    }

    /**
     * One row of a slide menu. The four constructors fill different fields: a plain title row, a
     * share row, a sort row with sortBy, and a filter row with category and filter.
     */
    public class SlideMenuItem {
        public int icon;
        public int label;
        public boolean isClickable;
        /**
         * Set only by the filter constructor; it tells SlideMenuAdapter to compare category with
         * actualFilter instead of sortBy with actualSortBy.
         */
        public boolean filter=false;
        /**
         * Share rows never show the selected mark.
         */
        public boolean share=false;
        public Api.SortBySearch sortBy;
        public Api.SearchCategory category;

        public SlideMenuItem(int icon, int label, boolean isClickable) {
            this.icon= icon;
            this.label = label;
            this.isClickable = isClickable;
        }

        public SlideMenuItem(int icon, int label, boolean isClickable,boolean share) {
            this.icon= icon;
            this.label = label;
            this.isClickable = isClickable;
            this.share = share;
        }

        public SlideMenuItem(int icon, int label, boolean isClickable, Api.SortBySearch sortBy) {
            this.icon= icon;
            this.label = label;
            this.isClickable = isClickable;
            this.sortBy=sortBy;
        }

        public SlideMenuItem(int icon, int label, boolean isClickable,Api.SearchCategory category,boolean filter) {
            this.icon= icon;
            this.label = label;
            this.isClickable = isClickable;
            this.category=category;
            this.filter=filter;
        }
    }

    /**
     * Draws slide menu rows. Clickable rows get a label and a selected mark, shown only for the
     * current sort or filter; other rows use the non-clickable layout with just the label.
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
            // A new row view is inflated on each call, and convertView is not used.
            View v = null;
            if (rowItems.get(position).isClickable) {
                v = layoutInflater.inflate(R.layout.slide_menu_item, null);
                ((TextView) v.findViewById(R.id.slide_menu_item_name)).setText(rowItems.get(position).label);

                ((ImageView) v.findViewById(R.id.slide_menu_item_image)).setVisibility(View.GONE);

                ((ImageView) v.findViewById(R.id.slide_menu_item_selected)).setVisibility(View.GONE);
                // A sort row with a sortBy shows the mark when it equals actualSortBy, and the row
                // with a null sortBy shows it when actualSortBy is null; filter rows do the same
                // with category and actualFilter. For example, with actualFilter set to video only
                // the video row is marked and the all row is not.
                if(!rowItems.get(position).share) {
                    if(!rowItems.get(position).filter) {
                        if(rowItems.get(position).sortBy != null) {
                            if(actualSortBy!=null && actualSortBy.equals(rowItems.get(position).sortBy))((ImageView) v.findViewById(R.id.slide_menu_item_selected)).setVisibility(View.VISIBLE);
                        }else if(actualSortBy==null) ((ImageView) v.findViewById(R.id.slide_menu_item_selected)).setVisibility(View.VISIBLE);
                    }else{
                        if(rowItems.get(position).category != null) {
                            if(actualFilter!=null && actualFilter.equals(rowItems.get(position).category))((ImageView) v.findViewById(R.id.slide_menu_item_selected)).setVisibility(View.VISIBLE);
                        }else if(actualFilter==null) ((ImageView) v.findViewById(R.id.slide_menu_item_selected)).setVisibility(View.VISIBLE);
                    }
                }

            } else {
                v = layoutInflater.inflate(R.layout.slide_menu_item_no_click, null);
                ((TextView) v.findViewById(R.id.slide_menu_item_name)).setText(rowItems.get(position).label);

            }
            return v;
        }
    }//class SlideMenuAdapter

    /**
     * Dequeues each queued file of the given list, one call at a time, off the main thread. The
     * progress box is hidden and choose mode is left whether or not the calls succeed.
     */
    private class DeQueueAsyncTask extends android.os.AsyncTask<ArrayList<SearchFile>, Void, Boolean> {
        Context context;
        ArrayList<SearchFile> files;
        int API_RETURN_CODE = C.OK_ALL;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            context = getActivity();
            ApiHelper.showProgress(getActivity(), R.string.empty);

        }

        @Override
        protected Boolean doInBackground(ArrayList<SearchFile>... params) {
            // The first failure ends the loop, and local queued flags change only when the whole
            // loop returns true.
            files= params[0];
            for(SearchFile file: files) {
                if (!file.isQueued()) continue;
                try {
                    new Api(context).dequeueFile(file.getIdent());
                } catch (TokenExpiredException e) {
                    return false;
                }catch (NoNetworkErrorException e) {
                    API_RETURN_CODE= C.KO_NO_NETWORK;
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                if(API_RETURN_CODE==C.KO_NO_NETWORK)ApiHelper.showNoNetworkError(getActivity());
                if (result) {
                    // Every file in the list, including those skipped as not queued, gets its flag
                    // set to "0".
                    for(SearchFile file: files)file.setQueued("0");

                }
                if(isMenuChooseShow) hideChooseMenu();
                ApiHelper.hideInfoBox(getActivity());
            }catch (Exception e){}
        }
    }

    /**
     * Mirror of DeQueueAsyncTask: queues each file of the given list that is not yet queued, then
     * leaves choose mode.
     */
    private class QueueAsyncTask extends android.os.AsyncTask<ArrayList<SearchFile>, Void, Boolean> {
        Context context;
        ArrayList<SearchFile> files;
        int API_RETURN_CODE = C.OK_ALL;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            context = getActivity();
            ApiHelper.showProgress(getActivity(), R.string.empty);

        }

        @Override
        protected Boolean doInBackground(ArrayList<SearchFile>... params) {
            files= params[0];
            for(SearchFile file: files) {
                if (file.isQueued()) continue;
                try {
                    new Api(context).queueFile(file.getIdent());
                } catch (TokenExpiredException e) {
                    return false;
                }catch (NoNetworkErrorException e) {
                    API_RETURN_CODE= C.KO_NO_NETWORK;
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                ApiHelper.hideInfoBox(getActivity());
                if (API_RETURN_CODE == C.KO_NO_NETWORK) ApiHelper.showNoNetworkError(getActivity());
                if (result) {
                    // Every file in the list, including those skipped as already queued, gets its
                    // flag set to "1".
                    for (SearchFile file : files) file.setQueued("1");
                }

                if(isMenuChooseShow)hideChooseMenu();
            }catch (Exception e){}

        }
    }

    ///////////////////////////////////// aktions ////////////////////////////////////////////
    private class SearchAsyncTask extends android.os.AsyncTask<Context, Void, List<SearchFile>> {
        /**
         * Set to C.KO_NO_NETWORK off the main thread so that onPostExecute can show the error on
         * it.
         */
        int API_RETURN_CODE = C.OK_ALL;

        @Override
        protected void onPreExecute() {
            // A page load still running is cancelled, so only the newest one adds its rows.
            if (loadTask != null) loadTask.cancel(false);
            // loadTask always holds the latest page request. AsyncTask calls onCancelled instead
            // of onPostExecute for a cancelled task, so a superseded page adds no rows and does
            // not move actualOffset.
            loadTask = this;
            // The loading indicator appears only for the first page, while files is still empty.
            if (files.isEmpty()) {
                ApiHelper.showSmallProgress(getActivity(), getActivity().getString(R.string.load_string));
            }
            super.onPreExecute();
        }

        @Override
        protected List<SearchFile> doInBackground(Context... params) {

            Api api = new Api(params[0]); // params from call
            try {
                // Requests 20 results from actualOffset with the current query, filter and sort; a
                // null filter is sent as an empty string and a null sort as null. For example,
                // after two full pages actualOffset is 40, so the next call asks for results 40 to
                // 59.
                return api.searchPublicFiles(what, actualOffset, 20, actualFilter==null?"":actualFilter.toString(), actualSortBy);
            } catch (ServerErrorException e) {
            } catch (TokenExpiredException e) {
                // An expired token opens the login screen; as with the other errors, the task then
                // returns an empty list.
                ApiHelper.showLoginScreen(getActivity());

            } catch (NoNetworkErrorException e) {
                API_RETURN_CODE = C.KO_NO_NETWORK;
            }
            // An empty list on any handled error lets onPostExecute run the same way, adding
            // nothing and leaving actualOffset unchanged.
            return new ArrayList<SearchFile>();

        }

        @Override
        protected void onPostExecute(List<SearchFile> result) {

            try {
                // Hides the first-page indicator, reports a missing network, appends the page,
                // then refreshes the info line and the bottom buttons.
                ApiHelper.hideSmallProgress(getActivity());

                if (API_RETURN_CODE == C.KO_NO_NETWORK)
                    ApiHelper.showNoNetworkError(getActivity());

                // next page starts after the files loaded now
                actualOffset += result.size();
                files.addAll(result);
                listAdapter.notifyDataSetChanged();
                setInfoText();
                setButtons(ApiHelper.isNetwork(getActivity()));
            }catch (Exception e){}
        }
    }

    /**
     * Enters choose mode. It closes swiped rows, sets both swipe actions to 2, turns off long
     * clicks, swaps the bottom bar and the search field for the choose bars, and redraws so the
     * adapter sees isChooseMode as true.
     */
    private void showChooseMenu() {
        ((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.title_choose_files);
        resultList.closeOpenedItems();
        resultList.setSwipeMode(-1);
        resultList.setSwipeActionLeft(2);
        resultList.setSwipeActionRight(2);
        resultList.setLongClickable(false);
        listAdapter.notifyDataSetChanged();

        getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.file_bottom_bar).setVisibility(View.GONE);

        // The flag is set before setInfoText so that the line shows the count of ticked files.
        this.isMenuChooseShow=true;
        setInfoText();

        getActivity().findViewById(R.id.search_result_search_et).setVisibility(View.GONE);
        getActivity().findViewById(R.id.search_result_choose_top_menu).setVisibility(View.VISIBLE);

        // The shared close button now leaves choose mode.
        getActivity().findViewById(R.id.files_list_choose_close).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideChooseMenu();
            }
        });
        getActivity().findViewById(R.id.files_list_choose_close).setOnTouchListener(new CustomOnTouchListener());

    }

    /**
     * Reverses showChooseMenu: swipe actions go back to 3 and long clicks back on. The selected
     * flags on the files are left as they are.
     */
    private void hideChooseMenu() {
        if(isFileShow)((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.menu_item_detail);
        else ((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.search_action_bar_title);

        resultList.setSwipeMode(-1);
        resultList.setSwipeActionLeft(3);
        resultList.setSwipeActionRight(3);
        resultList.setLongClickable(true);
        listAdapter.notifyDataSetChanged();

        getActivity().findViewById(R.id.files_bottom_bar_choose).setVisibility(View.GONE);
        getActivity().findViewById(R.id.file_bottom_bar).setVisibility(View.VISIBLE);

        this.isMenuChooseShow=false;
        setInfoText();

        getActivity().findViewById(R.id.search_result_search_et).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.search_result_choose_top_menu).setVisibility(View.GONE);
    }


    /**
     * Public so that code outside this class can close any swiped rows of the result list.
     */
    public void closeSwipeMenuItems(){
        resultList.closeOpenedItems();
    }

    /**
     * Connectivity receiver registered in onStart; kept so that onStart and onDestroy can
     * unregister it.
     */
    private BroadcastReceiver receiver;
    /** The page load started last. */
    private SearchAsyncTask loadTask;



    ///////////////////////////////////// aktions ////////////////////////////////////////////
    private class VoteUpTask extends android.os.AsyncTask<SearchFile, Void, Boolean> {
        /**
         * Sends an up vote with value "1" and, when the server accepts it, reloads the file so
         * that its counts update.
         */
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
        protected Boolean doInBackground(SearchFile... params) {
            file = params[0];

            try {

                boolean result = new Api(context).vote(params[0].getIdent(), "1");
                if(result)new Api(context).updateFile(params[0]);
                return result;
            } catch (NoNetworkErrorException e) {
                API_RETURN_CODE = C.KO_NO_NETWORK;
                return false;
            }catch(Exception e){
                // Any other exception also returns false, with no message shown.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                ApiHelper.hideInfoBox(getActivity());

                if (API_RETURN_CODE == C.KO_NO_NETWORK)
                    ApiHelper.showNoNetworkError(getActivity());

                if (result) {
                }
                // Refreshes the detail view from the file whether or not the vote succeeded, so it
                // shows whatever counts updateFile loaded.
                FileInfoSetHelp.updateFileViewInfo(file,context);

            }catch (Exception e){}
        }
    }

    /**
     * Same as VoteUpTask but sends value "0" for a down vote.
     */
    private class VoteDownTask extends android.os.AsyncTask<SearchFile, Void, Boolean> {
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
        protected Boolean doInBackground(SearchFile... params) {
            file = params[0];

            try {

                boolean result = new Api(context).vote(params[0].getIdent(), "0");
                if(result)new Api(context).updateFile(params[0]);
                return result;
            } catch (NoNetworkErrorException e) {
                API_RETURN_CODE = C.KO_NO_NETWORK;
                return false;
            }catch(Exception e){
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            try {
                ApiHelper.hideInfoBox(getActivity());

                if (API_RETURN_CODE == C.KO_NO_NETWORK)
                    ApiHelper.showNoNetworkError(getActivity());

                if (result) {
                }
                // As in VoteUpTask, the detail view is refreshed whatever the result.
                FileInfoSetHelp.updateFileViewInfo(file,context);

            }catch (Exception e){}
        }
    }
}//class SearchResultFragment
