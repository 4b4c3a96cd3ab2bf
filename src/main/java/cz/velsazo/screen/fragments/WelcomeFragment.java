/*
 * Inflates the welcome layout and connects its two buttons to fragment transactions. On every
 * start and resume it reports itself to the host as the current fragment and screen. The casts in
 * onStart and onResume mean the fragment works only inside a WelcomeScreen.
 */
package cz.velsazo.screen.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import cz.velsazo.R;
import cz.velsazo.screen.WelcomeScreen;

/**
 * First screen for a user who is not logged in. It shows two buttons, login and register, each
 * opening its fragment in R.id.content_frame on the back stack, so back returns here.
 */
public class WelcomeFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);

		/* onClickListener for login button, opens login fragment */
		((Button) rootView.findViewById(R.id.welcome_login_b)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// newInstance gives a fresh fragment on every click; nothing is reused between
				// openings.
				openFragment(LoginFragment.newInstance());
			}
		});

		/* onClickListener for register button, opens register fragment */
		((Button) rootView.findViewById(R.id.welcome_register_b)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openFragment(RegisterFragment.newInstance());
			}
		});

		return rootView;
	}

	/**
	 * Screen 0 makes WelcomeScreen's back key leave the activity. It is set again when the user
	 * comes back from login or register, because those fragments set their own screen.
	 */
	@Override
	public void onStart() {
		((WelcomeScreen) getActivity()).setActualFragment(this);
		((WelcomeScreen) getActivity()).setActualScreen(0);
		super.onStart();
	}

	/**
	 * Makes the same calls as onStart, so the host's current fragment and screen are right
	 * whenever this fragment becomes interactive again.
	 */
	@Override
	public void onResume() {
		((WelcomeScreen) getActivity()).setActualFragment(this);
		((WelcomeScreen) getActivity()).setActualScreen(0);
		super.onResume();
	}

	/**
	 * Replaces the content with the given fragment; the back stack entry brings this screen back.
	 */
	private void openFragment(Fragment fragment) {
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, fragment);
		// The null name is only a label for the entry; back pops the last transaction, which puts
		// this fragment back in content_frame.
		fragmentTransaction.addToBackStack(null);
		// commit() is not immediate; the replacement runs on the main thread after this click
		// handler returns.
		fragmentTransaction.commit();
	}
}
