/*
 * Browses a remote upload folder tree and starts uploads of single files. ListFilesTask fetches
 * the listing for actualPath off the UI thread, refills the shared files list and updates the
 * action bar and the summary text. Taps on the list either toggle selection in choose mode,
 * descend into a folder, or open a detail overlay whose button starts a FileUpload and registers
 * it with the Cache. Two flags, isMenuChooseShow and isFileShow, describe which overlay is open;
 * onBackPressed, isSomethingToHide and getActualPath all read them, and back presses close an
 * overlay before moving up a folder.
 */
package cz.velsazo.screen.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cz.velsazo.C;
import cz.velsazo.Cache;
import cz.velsazo.CustomOnTouchListener;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.api.Api;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.load.FileUpload;
import cz.velsazo.load.LoadImageParams;
import cz.velsazo.screen.MainScreen;
import cz.velsazo.search.UploadFilesAdapter;

import java.util.ArrayList;
import java.util.List;

public class UploadFragment extends Fragment {

    /*--------------PRIVATE PARAMETRS--------------*/
    private List<SearchFile> files;
    /**
     * Backed by files, so every change to that list must be followed by notifyDataSetChanged.
     */
    private UploadFilesAdapter listAdapter;
    private TextView infoTextView;
    /**
     * Root is "/"; descending appends "/" plus the name, so the first level is "//docs", and going
     * up cuts at the last "/", turning "//docs/img" into "//docs" and "//docs" back into "/".
     */
    private String actualPath = "/";
    private ListView resultList;
    /**
     * Choose mode: rows toggle selection and the choose bars replace the bottom bar.
     */
    private boolean isMenuChooseShow = false;
    /**
     * True while the file detail overlay is open; showHideFileDetail flips it.
     */
    private boolean isFileShow = false;

    public static UploadFragment newInstance() {
        return new UploadFragment();
    }

    public UploadFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_upload_files, container, false);
        files = new ArrayList<>();
        resultList = (ListView) rootView.findViewById(R.id.upload_list_result);
        // The override reads isMenuChooseShow live, so a notifyDataSetChanged is enough to redraw
        // rows in or out of choose mode.
        listAdapter = new UploadFilesAdapter(files, getActivity()) {
            @Override
            public boolean isChooseMode() {
                return isMenuChooseShow;
            }
        };
        resultList.setAdapter(listAdapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In choose mode a tap only flips the row's selection and recounts the selected
                // files.
                if (isMenuChooseShow) {
                    files.get(position).setSelected(!files.get(position).isSelected());
                    listAdapter.notifyDataSetChanged();
                    setInfoText();
                } else if (!isFileShow) {
                    if (files.get(position).getType().equals("folder")) {
                        // Descends one level, e.g. "/" with folder "docs" becomes "//docs", then
                        // reloads.
                        actualPath += "/" + files.get(position).getName();
                        ApiHelper.executeAsyncTask(new ListFilesTask(), new Context[]{getActivity()});
                    } else {
                        // A file tap opens the detail; since isFileShow is false here, the toggle
                        // inside opens rather than closes it.
                        showHideFileDetail(files.get(position));
                    }
                }
            }
        });
        infoTextView = (TextView) rootView.findViewById(R.id.upload_list_info_t);
        rootView.findViewById(R.id.upload_list_choose_b).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseMenu();
            }
        });
        rootView.findViewById(R.id.upload_list_choose_b).setOnTouchListener(new CustomOnTouchListener());
        rootView.findViewById(R.id.upload_list_choose_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideChooseMenu();
            }
        });
        rootView.findViewById(R.id.upload_list_choose_close).setOnTouchListener(new CustomOnTouchListener());
        // First load lists the root folder.
        ApiHelper.executeAsyncTask(new ListFilesTask(), new Context[]{getActivity()});
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.upload_files_title);
    }

    @Override
    public void onStart() {
        // Registers this fragment and the upload screen constant with MainScreen each time the
        // fragment starts.
        super.onStart();
        ((MainScreen) getActivity()).setActualFragment(this);
        ((MainScreen) getActivity()).setActualScreen(C.UPLOAD_MENU);
    }

    /**
     * Closes the choose menu first, then the detail, and only then goes up one folder; at the root
     * it does nothing.
     */
    public void onBackPressed() {
        if (isMenuChooseShow) {
            hideChooseMenu();
        } else if (isFileShow) {
            showHideFileDetail(null);
        } else if (!actualPath.equals("/")) {
            // go up to the parent folder
            actualPath = actualPath.substring(0, actualPath.lastIndexOf("/"));
            // Reload after the path has been shortened.
            ApiHelper.executeAsyncTask(new ListFilesTask(), new Context[]{getActivity()});
        }
    }

    public boolean isSomethingToHide() {
        return isMenuChooseShow || isFileShow;
    }

    public String getActualPath() {
        // While an overlay is open the literal "isMenuShow" is returned in place of the path.
        return (isMenuChooseShow || isFileShow) ? "isMenuShow" : actualPath;
    }

    /**
     * Toggles the detail overlay; file is read only when opening, so null is accepted only when
     * closing it.
     */
    private void showHideFileDetail(final SearchFile file) {
        isFileShow = !isFileShow;
        // The list is disabled while the detail is open and enabled again when it closes.
        ApiHelper.enableDisableViewGroup(((ViewGroup) getActivity().findViewById(R.id.upload_list_content)), !isFileShow);
        getActivity().findViewById(R.id.content_disable_file_detail).setVisibility(isFileShow ? View.VISIBLE : View.GONE);
        getActivity().findViewById(R.id.upload_bottom_bar).setVisibility(!isFileShow ? View.VISIBLE : View.GONE);
        if (isFileShow) {
            // SET FILE NAME AND FILE TYPE
            int indexOfType = file.getName().lastIndexOf(".");
            String filename;
            String filetype = "";
            // Splits at the last dot: "photo.jpg" gives "photo" and ".jpg", "notes" gives "notes"
            // and "", ".bashrc" gives "" and ".bashrc".
            if (indexOfType == -1) {
                filename = file.getName();
            } else {
                filename = file.getName().substring(0, indexOfType);
                filetype = file.getName().substring(indexOfType, file.getName().length());
            }
            ((TextView) getActivity().findViewById(R.id.list_file_detail_name)).setText(getString(R.string.file_detail_name, filename, filetype));
            ((TextView) getActivity().findViewById(R.id.list_file_detail_size)).setText(ApiHelper.formatBytesValue(file.getSize(), 0) + " " + ApiHelper.formatBytesUnit(file.getSize()));
            ((TextView) getActivity().findViewById(R.id.list_file_detail_created)).setText(file.getCreated());

            // UPLOAD FILE AND CACHE BUTTONS
            getActivity().findViewById(R.id.list_file_detail_open_b).setEnabled(true);
            ((Button) getActivity().findViewById(R.id.list_file_detail_open_b)).setText(R.string.upload_files_title);

            getActivity().findViewById(R.id.list_file_detail_open_b).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The remote target is the current folder plus the file name, e.g. "//docs"
                    // and "a.txt" give "//docs/a.txt".
                    LoadImageParams param = new LoadImageParams(file, actualPath + "/" + file.getName(), getActivity(), true, false, "/");
                    ApiHelper.executeAsyncTask(new FileUpload(), new LoadImageParams[]{param});
                    // Each press starts an upload task and records its parameters with the Cache.
                    Cache.getInstance().addFileUploader(param);
                }
            });

            // SET IMAGE
            ImageView image = ((ImageView) getActivity().findViewById(R.id.list_file_detail_image));
            String uri = "drawable/bigiconfile" + file.getType();
            // getIdentifier returns 0 when no drawable named bigiconfile plus the type exists.
            int imageResource = getActivity().getResources().getIdentifier(uri, null, getActivity().getPackageName());
            if (imageResource != 0) {
                image.setImageResource(imageResource);
            } else {
                // Falls back to ApiHelper's default icon for the type, where -1 means none, and
                // then to the unknown-file icon.
                if (ApiHelper.findDefaultBigIcon(file.getType()) != -1) {
                    image.setImageResource(ApiHelper.findDefaultBigIcon(file.getType()));
                } else {
                    image.setImageResource(R.drawable.bigiconfileunknown);
                }
            }
        }
    }

    /**
     * Swaps the bottom bar for the choose bar, sets the flag, then recounts so the summary shows
     * selected files.
     */
    private void showChooseMenu() {
        listAdapter.notifyDataSetChanged();
        getActivity().findViewById(R.id.upload_bottom_bar_choose).setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.upload_bottom_bar).setVisibility(View.GONE);
        isMenuChooseShow = true;
        setInfoText();
        getActivity().findViewById(R.id.upload_list_choose_top_menu).setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of showChooseMenu; the summary switches back to folder and file counts.
     */
    private void hideChooseMenu() {
        listAdapter.notifyDataSetChanged();
        getActivity().findViewById(R.id.upload_bottom_bar_choose).setVisibility(View.GONE);
        getActivity().findViewById(R.id.upload_bottom_bar).setVisibility(View.VISIBLE);
        isMenuChooseShow = false;
        setInfoText();
        getActivity().findViewById(R.id.upload_list_choose_top_menu).setVisibility(View.GONE);
    }

    private void setInfoText() {
        // In choose mode only selected rows are counted, e.g. 2 of 5.
        if (isMenuChooseShow) {
            int filesCount = 0;
            for (SearchFile sFile : files) {
                filesCount += sFile.isSelected() ? 1 : 0;
            }
            infoTextView.setText(getActivity().getString(R.string.files_list_info_t_choose, filesCount));
        } else {
            int filesCount = 0;
            int foldersCount = 0;
            // Any type other than "folder" counts as a file.
            for (SearchFile sFile : files) {
                if (sFile.getType().equals("folder")) foldersCount++;
                else filesCount++;
            }
            // The plural form is picked by the file count, while the format arguments are the
            // folder count then the file count.
            infoTextView.setText(getActivity().getResources().getQuantityString(R.plurals.files_private_info_t, filesCount, foldersCount, filesCount));
        }
    }

    /**
     * Loads the listing for actualPath: progress and list clearing on the UI thread, the API call
     * in the background, then the refill back on the UI thread.
     */
    private class ListFilesTask extends AsyncTask<Context, Void, List<SearchFile>> {

        @Override
        protected void onPreExecute() {
            ApiHelper.showProgress(getActivity(), R.string.empty);
            // Cleared before the request so a stale listing is never shown under the new path.
            files.clear();
            listAdapter.notifyDataSetChanged();
            super.onPreExecute();
        }

        @Override
        protected List<SearchFile> doInBackground(Context... params) {
            // params[0] is the activity context passed by every caller.
            Api api = new Api(params[0]);
            List<SearchFile> list;
            try {
                list = api.listUploadFiles(actualPath);
            } catch (Exception e) {
                Log.e("error:", e.toString());
                list = new ArrayList<>();
            }
            return list;
        }

        @Override
        protected void onPostExecute(List<SearchFile> result) {
            try {
                // ApiHelper.hideInfoBox ends the progress display shown in onPreExecute.
                ApiHelper.hideInfoBox(getActivity());
                files.addAll(result);
                listAdapter.notifyDataSetChanged();
                // At the root the action bar shows the menu button; below it, a back button that
                // goes up one folder.
                if (actualPath.equals("/")) {
                    getActivity().findViewById(R.id.actionbar_menu_button).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.actionbar_back_button).setVisibility(View.GONE);
                } else {
                    getActivity().findViewById(R.id.actionbar_menu_button).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.actionbar_back_button).setVisibility(View.VISIBLE);
                    getActivity().findViewById(R.id.actionbar_back_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Leaves choose mode and closes the detail first, then goes up one
                            // level the same way onBackPressed does.
                            if (isMenuChooseShow) hideChooseMenu();
                            if (isFileShow) showHideFileDetail(null);
                            actualPath = actualPath.substring(0, actualPath.lastIndexOf("/"));
                            ApiHelper.executeAsyncTask(new ListFilesTask(), new Context[]{getActivity()});
                        }
                    });
                }
                // Counts are recomputed from the new listing.
                setInfoText();
            } catch (Exception ignored) {
            }
        }
    }

}
