/*
 * Inflates the fragment_progress layout and nothing else; it keeps no state and sets no listeners,
 * so WelcomeScreen alone decides when it appears.
 */
package cz.velsazo.screen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.velsazo.R;

/**
 * Shown by WelcomeScreen while the saved user is logged in automatically: a progress bar and the
 * login text. WelcomeScreen replaces it by MainScreen or by WelcomeFragment when login ends.
 */
public class ProgressFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_progress, container, false);
	}
}
