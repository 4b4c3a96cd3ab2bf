/*
 * Lets the user pick a destination folder and move a list of paths into it. The fragment starts at
 * "/" and lists it with ListFilesTask; tapping a folder appends its name to actualPath and lists
 * again, while back strips the last segment. Choosing runs MoveFilesTask, which sends each path in
 * moveList to that folder. That task, like cancel and back at the root, then returns the host
 * MainScreen to ListFilesFragment at fromPath. Both tasks share files and actualPath with the UI,
 * so each listing clears files first and fills it only when the result arrives.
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
import android.widget.ListView;
import android.widget.TextView;

import cz.velsazo.C;
import cz.velsazo.CustomOnTouchListener;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.api.Api;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.screen.MainScreen;
import cz.velsazo.search.UploadFilesAdapter;

import java.util.ArrayList;
import java.util.List;

public class MoveFragment extends Fragment {
	
	private ListView resultList;
	private TextView infoTextView;
	
	private boolean isPrivate;
	/**
	 * Current folder being browsed. It always begins with "/" and gains "/name" for each folder
	 * opened, so a first step from the root gives "//name" with two slashes, which MoveFilesTask
	 * collapses before sending.
	 */
	private String actualPath = "/";
	private String fromPath;
	
	private List<SearchFile> files;
	private UploadFilesAdapter listAdapter;
	private ArrayList<String> moveList;
	
	/**
	 * Packs the three inputs into the argument bundle so they survive recreation; onCreateView
	 * reads them back under the same keys.
	 */
	public static MoveFragment newInstance(ArrayList<String> moveList, String fromPath, boolean isPrivate) {
		MoveFragment f = new MoveFragment();
		Bundle args = new Bundle();
		args.putStringArrayList("moveList", moveList);
		args.putString("fromPath", fromPath);
		args.putBoolean("isPrivate", isPrivate);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_move_files, container, false);
		
		moveList = getArguments().getStringArrayList("moveList");
		fromPath = getArguments().getString("fromPath");
		// Falls back to private files when the flag is absent.
		isPrivate = getArguments().getBoolean("isPrivate", true);
		
		files = new ArrayList<SearchFile>();
		resultList = (ListView) rootView.findViewById(R.id.move_list_result);
		
		// Choose mode is turned off so the adapter only shows entries; picking a destination
		// happens by tapping folders instead.
		listAdapter = new UploadFilesAdapter(files, getActivity()) {
			@Override
			public boolean isChooseMode() {
				return false;
			}
		};
		
		resultList.setAdapter(listAdapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The size check guards taps that arrive just after a reload has cleared files.
				// Only entries of type "folder" are opened; taps on other entries do nothing.
				if (files.size() > position && files.get(position).getType().equals("folder")) {
					actualPath += "/"+files.get(position).getName();
					ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());
				}
			}
		});
		
		infoTextView = (TextView) rootView.findViewById(R.id.move_list_info_t);
		
		View choose = rootView.findViewById(R.id.move_list_choose_b);
		choose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ApiHelper.executeAsyncTask(new MoveFilesTask(), getActivity());
			}
		});
		choose.setOnTouchListener(new CustomOnTouchListener());
		
		View cancel = rootView.findViewById(R.id.files_move_delete_b);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainScreen) getActivity()).setNewScreen(ListFilesFragment.newInstance(isPrivate, fromPath), isPrivate ? R.string.menu_item_private_files : R.string.menu_item_public_files);
				((MainScreen) getActivity()).setActualScreen(isPrivate ? C.PRIVATE_FILES_MENU : C.PUBLIC_FILES_MENU);				
			}
		});
		cancel.setOnTouchListener(new CustomOnTouchListener());
		
		// Loads the root listing at once; onActivityCreated also shows the progress indicator, and
		// ListFilesTask hides it when the result arrives.
		ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((TextView) getActivity().findViewById(R.id.actionbar_title)).setText(R.string.move_files_title);
		ApiHelper.showSmallProgress(getActivity(), getActivity().getString(R.string.load_string));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		((MainScreen) getActivity()).setActualFragment(this);
		((MainScreen) getActivity()).setActualScreen(C.MOVE_MENU);
	}

	/**
	 * Called by the host for the back key. Inside a folder it removes the last segment and lists
	 * again: "//docs/a" becomes "//docs", then "/" (lastIndexOf finds index 1, so one slash is
	 * kept). At the root it leaves for the file list at fromPath.
	 */
	public void onBackPressed() {
		if (!actualPath.equals("/")) {
			// strip the last path segment
			actualPath = actualPath.substring(0, actualPath.lastIndexOf("/"));
			ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());
		}
		else {
			((MainScreen) getActivity()).setNewScreen(ListFilesFragment.newInstance(isPrivate, fromPath), isPrivate ? R.string.menu_item_private_files : R.string.menu_item_public_files);
			((MainScreen) getActivity()).setActualScreen(isPrivate ? C.PRIVATE_FILES_MENU : C.PUBLIC_FILES_MENU);
		}
	}

	public boolean isSomethingToHide() {
		return false;
	}
	
	public String getActualPath() {
		return actualPath;
	}
	
	/**
	 * Shows the path without its leading slash, so "//docs" reads "/docs"; the root "/" is shown
	 * as is.
	 */
	private void setInfoText() {
		if (actualPath.length() <= 1)
			infoTextView.setText(actualPath);
		else
			infoTextView.setText(actualPath.substring(1));
	}
	
	/**
	 * Lists actualPath in the background, shows the result and rebinds the action bar back button
	 * to match the current depth.
	 */
	private class ListFilesTask extends AsyncTask<Context, Void, List<SearchFile>> {
		@Override
		protected void onPreExecute() {
			files.clear();
			ApiHelper.showSmallProgress(getActivity(), getActivity().getString(R.string.load_string));
			listAdapter.notifyDataSetChanged();
			super.onPreExecute();
		}
		
		@Override
		protected List<SearchFile> doInBackground(Context... params) {
			Api api = new Api(params[0]);
			List<SearchFile> list;
			try {
				// On any failure the error is logged and an empty list is returned, so the screen
				// shows an empty folder rather than an error message.
				list = api.listFiles(actualPath, null, null, isPrivate, null, 0, 1000);
			} catch (Exception e) {
				Log.e("error:",e.toString());
				list = new ArrayList<SearchFile>();
			}
			
			return list;
		}
		
		@Override
		protected void onPostExecute(List<SearchFile> result) {
			// Any exception here is ignored, for example when the fragment is no longer attached
			// and getActivity() returns null, so a late result does nothing.
			try {
			ApiHelper.hideSmallProgress(getActivity());	
			files.addAll(result);
			listAdapter.notifyDataSetChanged();
			
			getActivity().findViewById(R.id.actionbar_menu_button).setVisibility(View.GONE);
			getActivity().findViewById(R.id.actionbar_back_button).setVisibility(View.VISIBLE);
			// At the root the bar's back button leaves the move screen; deeper down it steps one
			// folder up, the same as onBackPressed.
			if (actualPath.equals("/")) {
				getActivity().findViewById(R.id.actionbar_back_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MainScreen) getActivity()).setNewScreen(ListFilesFragment.newInstance(isPrivate, fromPath), isPrivate ? R.string.menu_item_private_files : R.string.menu_item_public_files);
						((MainScreen) getActivity()).setActualScreen(isPrivate ? C.PRIVATE_FILES_MENU : C.PUBLIC_FILES_MENU);
					}
				});
			}
			
			else {
				getActivity().findViewById(R.id.actionbar_back_button).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						actualPath = actualPath.substring(0, actualPath.lastIndexOf("/"));
						ApiHelper.executeAsyncTask(new ListFilesTask(), getActivity());
					}
				});
			}
			
			setInfoText();
			} catch (Exception e) {}
		}
	}

	/**
	 * Moves every path in moveList into actualPath. It then always returns to the file list at
	 * fromPath, showing an error message first if one occurred.
	 */
	private class MoveFilesTask extends AsyncTask<Context, Void, Void> {
		
		/**
		 * Set in doInBackground and read in onPostExecute; it stays OK_ALL only if every move call
		 * returned normally.
		 */
		int API_RETURN_CODE = C.OK_ALL;
		
		@Override
		protected void onPreExecute() {
			ApiHelper.showProgress(getActivity(), R.string.empty);
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Context... params) {
			Api api = new Api(params[0]);
			
			try {
				// The loop stops at the first failing call, so later paths are not sent. The type
				// of the caught exception picks the error code.
				for (String from : moveList){
					// Double slashes from the path building are collapsed and surrounding spaces
					// trimmed on both source and destination.
					api.move(from.replace("//", "/").trim(), actualPath.replace("//", "/").trim(), isPrivate);	
				}
			} catch (NoNetworkErrorException e) {
				API_RETURN_CODE = C.KO_NO_NETWORK;
			} catch (Exception e) {
				Log.e("error:",e.toString());
				API_RETURN_CODE = C.KO_SERVER_ERROR;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
			ApiHelper.hideInfoBox(getActivity());
			
			if (API_RETURN_CODE == C.KO_NO_NETWORK)
				ApiHelper.showNoNetworkError(getActivity());
			else if (API_RETURN_CODE == C.KO_SERVER_ERROR)
				ApiHelper.showKOStatus(getActivity(), R.string.error_server_error);
			
			
			((MainScreen) getActivity()).setNewScreen(ListFilesFragment.newInstance(isPrivate, fromPath), isPrivate ? R.string.menu_item_private_files : R.string.menu_item_public_files);
			((MainScreen) getActivity()).setActualScreen(isPrivate ? C.PRIVATE_FILES_MENU : C.PUBLIC_FILES_MENU);
			} catch (Exception e) {}
		}
	}
}
