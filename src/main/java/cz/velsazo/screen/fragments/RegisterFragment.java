/*
 * Collects a login, email and password, checks them on the device and registers the account
 * through Api. The register button checks the fields in order and stops at the first failure. Only
 * valid input starts RegisterTask, which on success broadcasts C.USER_LOGIN_OK, stores the login,
 * password and autologin flag in preferences, then opens MainScreen and finishes the host
 * WelcomeScreen. Server errors are mapped to codes in the background and turned into messages on
 * the UI thread.
 */
package cz.velsazo.screen.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cz.velsazo.C;
import cz.velsazo.R;
import cz.velsazo.api.Api;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.exceprions.ServerErrorException;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.screen.MainScreen;
import cz.velsazo.screen.WelcomeScreen;

public class RegisterFragment extends Fragment {

	public static RegisterFragment newInstance(){
		return new RegisterFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_register_screen, container, false);
		
		final Button registerB = (Button) rootView.findViewById(R.id.register_register_b);
		Button backB = (Button) rootView.findViewById(R.id.actionbar_back_button);
		
		final EditText login = (EditText) rootView.findViewById(R.id.register_login_et);
		final EditText email = (EditText) rootView.findViewById(R.id.register_email_et);
		final EditText password = (EditText) rootView.findViewById(R.id.register_password_et);
		final EditText passwordAgain = (EditText) rootView.findViewById(R.id.register_password_again_et);
		
		registerB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the first failing check shows a message. The checks are: a login of at
				// least 4 characters, a well-formed email, a password of at least 4 and a matching
				// repeat. For example, login "abc" is rejected before the email is looked at.
				boolean canContinue = true;
				
				if (login.getText().toString().length() < 4) {
					canContinue = false;
					ApiHelper.showKOStatus(getActivity(), R.string.register_bad_login);
				}	
				else if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) {
					canContinue = false;
					ApiHelper.showKOStatus(getActivity(), R.string.register_bad_email);
				}
				else if (password.getText().toString().length() < 4) {
					canContinue = false;
					ApiHelper.showKOStatus(getActivity(), R.string.register_bad_password_length);
				}
				else if (!passwordAgain.getText().toString().equals(password.getText().toString())) {
					canContinue = false;
					ApiHelper.showKOStatus(getActivity(), R.string.register_bad_password_equals);
				}
				
				if (canContinue) {
					ApiHelper.showProgress(getActivity(), R.string.progress_register);
					ApiHelper.hideSoftKeyboard(getActivity());
					// The values are passed by position as login, email and password, matching
					// params[0], params[1] and params[2] in RegisterTask.
					ApiHelper.executeAsyncTask(new RegisterTask(), login.getText().toString(),  email.getText().toString(), password.getText().toString());
				}
			}
		});
		
		backB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides any message or progress box before leaving.
				ApiHelper.hideInfoBox(getActivity());
				onBackPressed();
			}
		});
		
		rootView.findViewById(R.id.scroll_register).bringToFront();
		
		return rootView;
	}
	
	@Override
	public void onStart() {
		((WelcomeScreen) getActivity()).setActualFragment(this);
		((WelcomeScreen) getActivity()).setActualScreen(C.REGISTER_FRAGMENT);
		super.onStart();
	}
	
	@Override
	public void onResume() {
		((WelcomeScreen) getActivity()).setActualFragment(this);
		((WelcomeScreen) getActivity()).setActualScreen(C.REGISTER_FRAGMENT);
		super.onResume();
	}

	/**
	 * Returns to the previous fragment on the back stack; any exception from the fragment manager
	 * is ignored.
	 */
	public void onBackPressed() {
		try {
			getFragmentManager().popBackStack();
		} catch (Exception e) {}
	}

	private class RegisterTask extends AsyncTask<String, Void, Void> {
		
		/**
		 * Stays OK_ALL only when registerUser returns normally; onPostExecute branches on it.
		 */
		int API_RETURN_CODE = C.OK_ALL;

		@Override
		protected Void doInBackground(String... params) {
			Api api = new Api(getActivity());
			
			try {
				api.registerUser(params[0], params[1], params[2], null, null);
				// This point is reached only if registerUser did not throw, so the broadcast and
				// the saved preferences only follow an account the server accepted.
				Intent intent = new Intent(C.USER_LOGIN_OK);
				getActivity().sendBroadcast(intent);
				
				ApiHelper.saveToPrefs(getActivity(), C.LOGIN_PREFERENCE_KEY, params[0]); // saveLogin
				ApiHelper.saveToPrefs(getActivity(), C.PASSWORD_PREFERENCE_KEY, params[2]); // savePassword
				ApiHelper.saveToPrefs(getActivity(), C.AUTOLOGIN_PREFERENCE_KEY, C.AUTOLOGIN_PREFERENCE_YES); // saveAutologin
			} catch (NoNetworkErrorException e) {
				API_RETURN_CODE = C.KO_NO_NETWORK;
			} catch (ServerErrorException e) {
				// The text of the server message decides between an existing user and a general
				// server error.
				if (e.getMessage().contains("User already exists.")) {
					API_RETURN_CODE = C.KO_USER_EXISTS;
				}	
				else {
					API_RETURN_CODE = C.KO_SERVER_ERROR;
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Exceptions are ignored, so nothing is shown if the fragment is no longer attached
			// when the result arrives.
			try {
			ApiHelper.hideInfoBox(getActivity());
			
			// On success MainScreen starts and the welcome activity finishes, so back does not
			// return to registration.
			if(API_RETURN_CODE == C.OK_ALL) {
				Intent mainScreen = new Intent(getActivity(), MainScreen.class);
				startActivity(mainScreen);
				getActivity().finish();
			}
			else if (API_RETURN_CODE == C.KO_NO_NETWORK) {
				ApiHelper.showNoNetworkError(getActivity());
			}
			else if (API_RETURN_CODE == C.KO_USER_EXISTS) {
				ApiHelper.showKOStatus(getActivity(), R.string.error_user_exists);
			}
			else
				ApiHelper.showKOStatus(getActivity(), R.string.error_server_error);
			} catch (Exception e) {}
		}
	}
}
