/*
 * Login form shown inside WelcomeScreen. It validates the two fields and runs a background login;
 * on success it stores the credentials and the autologin flag, broadcasts C.USER_LOGIN_OK and
 * opens MainScreen. While visible it registers itself with WelcomeScreen so that the host's back
 * handling reaches onBackPressed here, which pops the fragment back stack. The lost-password
 * button pushes LostPasswordFragment onto the back stack, so popping that fragment returns to this
 * form. Failures of the login call become result codes in the background and status messages on
 * the main thread.
 */
package cz.velsazo.screen.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import cz.velsazo.C;
import cz.velsazo.R;
import cz.velsazo.api.Api;
import cz.velsazo.exceprions.BadLoginException;
import cz.velsazo.exceprions.BadPasswordException;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.exceprions.ServerErrorException;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.screen.MainScreen;
import cz.velsazo.screen.WelcomeScreen;

/**
 * Constructor of login fragment for view user login screen. It allows user 
 * to log in into application with username and password.
 * 
 *
 */
public class LoginFragment extends Fragment {
	
		/**
		 * Takes no arguments and returns a fresh instance, like the public no-argument constructor
		 * the framework uses when it restores the fragment.
		 */
		public static LoginFragment newInstance() {
			return new LoginFragment();
	    }

		
		@Override
		public View onCreateView(LayoutInflater inflater, final ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.fragment_login_screen, container, false);
			
			// The title is set each time the view is created, so coming back from the
			// lost-password form restores the login title.
			getActivity().setTitle(R.string.login_header_t);
			Button loginB = (Button) rootView.findViewById(R.id.login_login_b);
			Button lostPasswordB = (Button) rootView.findViewById(R.id.login_lost_password_b);
			Button backB = (Button) rootView.findViewById(R.id.actionbar_back_button);
			final EditText login = (EditText) rootView.findViewById(R.id.login_login_et);
			final EditText password = (EditText) rootView.findViewById(R.id.login_password_et);
			
			/* onClickListener for view lost password fragment */
			lostPasswordB.setOnClickListener( new View.OnClickListener() {
		         public void onClick(View view)
		         {
		        	 // The keyboard is hidden before the swap so it does not stay open over the
		        	 // new form.
		        	 ApiHelper.hideSoftKeyboard(getActivity());
		        	 FragmentManager fragmentManager = getFragmentManager();
			         FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			         fragmentTransaction.replace(R.id.content_frame, new LostPasswordFragment());
			         // The back stack entry lets LostPasswordFragment's popBackStack bring this
			         // form back.
			         fragmentTransaction.addToBackStack(null);
			         fragmentTransaction.commit();
		         }
			});
			
			/* onClickListener for back button */
			backB.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					ApiHelper.hideSoftKeyboard(getActivity());
					onBackPressed();
				}
			});
			
			/*
			 * onClickListener for login button, checks that username and password are not empty
			 * and runs AsyncTask for login user
			 */
			loginB.setOnClickListener( new View.OnClickListener() {
		         public void onClick(View view)
		         {		
		        	 // The three checks are separate ifs, so with both fields empty both error
		        	 // messages are requested in turn. The task starts only when both fields are
		        	 // non-empty, and whitespace counts as non-empty.
		        	 if (login.getText().toString().isEmpty()) {
		        		 ApiHelper.showKOStatus(getActivity(), R.string.login_need_login_t);
		        	 } if (password.getText().toString().isEmpty()) {
		        		 ApiHelper.showKOStatus(getActivity(), R.string.login_need_password_t);
		        	 } if (!login.getText().toString().isEmpty() &&
		        			 !password.getText().toString().isEmpty()) {
		        		 ApiHelper.hideSoftKeyboard(getActivity());
		        		 ApiHelper.executeAsyncTask(
		        				 new LoginTask(), 
		        				 login.getText().toString(),
		        				 password.getText().toString());
		        		}
		         }
			});
			
            return rootView;
		}
		
		/**
		 * Registers with the host on start and again on resume, because WelcomeScreen.onResume
		 * clears actualScreen.
		 */
		@Override
		public void onStart() {
			((WelcomeScreen)getActivity()).setActualFragment(this);
			((WelcomeScreen)getActivity()).setActualScreen(C.LOGIN_FRAGMENT);
			super.onStart();
		}

		@Override
		public void onResume() {
			((WelcomeScreen)getActivity()).setActualFragment(this);
			((WelcomeScreen)getActivity()).setActualScreen(C.LOGIN_FRAGMENT);
			super.onResume();
		}

		/**
		 * Returns to whatever pushed this fragment; with an empty back stack popBackStack does
		 * nothing.
		 */
		public void onBackPressed() {
			try {
				getFragmentManager().popBackStack();
			} catch (Exception e) {}
		}

		/**
		 * Class for LoginTask, this class gets username and password from editbox and 
		 * call api login method. Saves login and password into preferences.
		 *
		 */
		private class LoginTask extends AsyncTask<String, Void, Void> {
			/**
			 * Left at C.OK_ALL when loginUser returns normally; each caught exception stores its
			 * KO code for onPostExecute.
			 */
			int API_RETURN_CODE = C.OK_ALL;
			
			@Override
			protected void onPreExecute() {
				ApiHelper.showProgress(getActivity(), R.string.progress_login);
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(String... params) {
				Api api = new Api(getActivity());
				try {
					api.loginUser(params[0], params[1]);
					// The credentials and the autologin flag are saved only after loginUser
					// returns without an exception. WelcomeScreen's auto-login reads back the same
					// login and password keys.
					ApiHelper.saveToPrefs(getActivity(), C.LOGIN_PREFERENCE_KEY, params[0]);
					ApiHelper.saveToPrefs(getActivity(), C.PASSWORD_PREFERENCE_KEY, params[1]);
				    ApiHelper.saveToPrefs(getActivity(), C.AUTOLOGIN_PREFERENCE_KEY, C.AUTOLOGIN_PREFERENCE_YES);
				} catch (NoNetworkErrorException e) {
					API_RETURN_CODE = C.KO_NO_NETWORK;
				} catch (BadLoginException e) {
					API_RETURN_CODE = C.KO_BAD_LOGIN;
				} catch (BadPasswordException e) {
					API_RETURN_CODE = C.KO_BAD_PASSWORD;
				} catch (ServerErrorException e) {
					API_RETURN_CODE = C.KO_SERVER_ERROR;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					ApiHelper.hideInfoBox(getActivity());
					if(API_RETURN_CODE == C.OK_ALL){
						// The broadcast finishes every WelcomeScreen still registered, and the
						// explicit finish below closes the host as well.
						Intent intent = new Intent(C.USER_LOGIN_OK);
						getActivity().sendBroadcast(intent);
						Intent mainScreen = new Intent(getActivity(), MainScreen.class);
						startActivity(mainScreen);
						getActivity().finish();
					} else if(API_RETURN_CODE == C.KO_NO_NETWORK) {
						ApiHelper.showNoNetworkError(getActivity());
					} else if(API_RETURN_CODE == C.KO_SERVER_ERROR) {
						ApiHelper.showKOStatus(getActivity(), R.string.error_server_error);
					} else{
						ApiHelper.showKOStatus(getActivity(), R.string.login_bad_login_t);
					}
				} catch (Exception e) {}
			}

		}
}
