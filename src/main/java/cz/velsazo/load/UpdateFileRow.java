/*
 * Refreshes one list entry in the background. A folder is checked for offline files, and for any
 * other file Api updates its info. On the UI thread the file is marked loaded and a missing
 * network is reported. The file's image is then set through FileInfoSetHelp.
 */
package cz.velsazo.load;

import android.app.Activity;
import android.os.AsyncTask;

import cz.velsazo.C;
import cz.velsazo.SearchFile;
import cz.velsazo.api.Api;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.service.FileInfoSetHelp;

public class UpdateFileRow extends AsyncTask<LoadImageParams, Void, Void> {

	private LoadImageParams	params;
	private int					API_RETURN_CODE	= C.OK_ALL;

	@Override
	protected Void doInBackground(LoadImageParams... arg0) {
		this.params = arg0[0];

		SearchFile searchFile = params.getFile();

		// Folders use the params' upload path and private flag and make no Api call here.
		if (searchFile.getType().equals("folder")) {
			ApiHelper.checkIfHaveOfflineFiles(searchFile, params.getUploadPath(), params.isPrivate(), params.getContext());
		} else {

			// Marked as loading before the call; onPostExecute marks it loaded in both branches,
			// whether or not the call succeeded.
			searchFile.setLoadingInfo(true);
			try {
				Api api = new Api(arg0[0].getContext());
				api.updateFile(arg0[0].getFile());
			} catch (NoNetworkErrorException e) {
				API_RETURN_CODE = C.KO_NO_NETWORK;
			} catch (Exception e) {

			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// Exceptions in this block are dropped, so a context that is not an Activity skips the
			// image step as well.
			this.params.getFile().setLoadedInfo(true);

			if (API_RETURN_CODE == C.KO_NO_NETWORK) {
				ApiHelper.showNoNetworkError((Activity) this.params.getContext());
			}
			FileInfoSetHelp.setImageOfFile(params.getFile(), params.getContext());
		} catch (Exception ex) {

		}

	}
}
