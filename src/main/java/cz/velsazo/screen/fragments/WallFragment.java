/*
 * Fills the dashboard with values read from the User singleton and animates two progress bars.
 * onCreateView writes points, file counts and byte totals into text views through string resources
 * parsed as HTML. onStart converts private storage use and VIP days into percentages and hands
 * them to AnimateProgress, which raises both bars one step at a time until each reaches its own
 * target.
 */
package cz.velsazo.screen.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.velsazo.R;
import cz.velsazo.User;
import cz.velsazo.help.ApiHelper;

/**
 * Dashboard table screen
 * 
 */
public class WallFragment extends Fragment {

	private ProgressBar progressVIP;

	private ProgressBar progressFiles;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_wall, container, false);

		// The bars are kept in fields because AnimateProgress, started later in onStart, updates
		// them.
		progressVIP = (ProgressBar) rootView.findViewById(R.id.wall_progress_vip);
		progressFiles = (ProgressBar) rootView.findViewById(R.id.wall_progress_files);
		User user = User.getInstance();

		((TextView) rootView.findViewById(R.id.wall_points)).setText(Html.fromHtml(getActivity()
					.getString(R.string.wall_points_t, user.getPoints())));

		((TextView) rootView.findViewById(R.id.wall_public_files_downloads_t)).setText(Html.fromHtml(getActivity()
					.getString(R.string.common_value_gb, String.valueOf(user.getScoreFiles()))));

		((TextView) rootView.findViewById(R.id.wall_private_files_upload)).setText(Html.fromHtml(getActivity()
					.getString(R.string.common_value_gb, user.getPrivateBytesFormated())));

		((TextView) rootView.findViewById(R.id.wall_private_files_count)).setText(Html.fromHtml(getActivity()
					.getString(R.string.common_value_gb, String.valueOf(user.getPrivateFiles()))));

		((TextView) rootView.findViewById(R.id.wall_public_files_count_t)).setText(Html.fromHtml(getActivity()
					.getString(R.string.common_value_gb, String.valueOf(user.getFiles()))));

		((TextView) rootView.findViewById(R.id.wall_public_files_uploads_t)).setText(Html.fromHtml(getActivity()
					.getString(R.string.common_value_gb, user.getBytesFormated())));

		((TextView) rootView.findViewById(R.id.wall_progress_files_value)).setText(ApiHelper.formatBytesValueProgress(User.getInstance().getPrivateBytes()));

		((TextView) rootView.findViewById(R.id.wall_progress_files_unit)).setText(ApiHelper.formatBytesUnitProgress(User.getInstance().getPrivateBytes()));

		((TextView) rootView.findViewById(R.id.wall_progress_vip_value)).setText(User.getInstance().getVipDays()+"");

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Both targets are 100 minus the used share. For 2,000,000,000 bytes used of 5,000,000,000
		// the share is 40, so the target is 60. For 73 VIP days of 365 the share is 20, so the
		// target is 80. The int cast truncates toward zero, and parseDouble throws
		// NumberFormatException if the byte string is not numeric.
		double used = Double.parseDouble(User.getInstance().getPrivateBytes());
		double space = User.getInstance().getPrivateSpace();
		int progresssFiles = 100 - (int) ((used / space) * 100);
		double haveVIP = User.getInstance().getVipDays();
		double daysVIP = 365;
		int progresssVIP = 100 - (int) ((haveVIP / daysVIP) * 100);
		ApiHelper.executeAsyncTask(new AnimateProgress(), new Integer[] { progresssVIP, progresssFiles });
	}

	/**
	 * Animate progress bars.
	 * 
	 */
	private class AnimateProgress extends AsyncTask<Integer, Void, Void> {
		int actualProgress = 0;

		int setToProgressVIP;

		int setToProgressFiles;

		@Override
		protected Void doInBackground(Integer... params) {
			progressVIP.setMax(100);
			progressFiles.setMax(100);
			progressVIP.setProgress(0);
			progressFiles.setProgress(0);
			setToProgressVIP = params[0];
			setToProgressFiles = params[1];
			while (this.actualProgress < (setToProgressVIP > setToProgressFiles ? setToProgressVIP : setToProgressFiles)) {
				this.actualProgress++;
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
			// Each bar gains one unit only while the shared counter has not passed its own target.
			// With targets of 80 and 60, the files bar stops at 60 while the VIP bar keeps rising.
			if (actualProgress <= setToProgressVIP) {
				progressVIP.incrementProgressBy(1);
			}
			if (actualProgress <= setToProgressFiles) {
				progressFiles.incrementProgressBy(1);
			}
		}
	}
}
