/*
 * Password-reset form: it checks that a login was entered, sends that login to Api.resetPassword
 * on a background task and reports the result. Like LoginFragment, it registers with WelcomeScreen
 * while visible so that back presses reach onBackPressed, which pops the fragment back stack. A
 * successful request also pops the back stack and returns to the form that pushed this one.
 */
package cz.velsazo.screen.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import cz.velsazo.screen.WelcomeScreen;

/**
 * Constructor of LostPasswordFragment, if user forgot password. AsyncTask sends
 * the login entered by user to the api resetPassword method.
 * 
 *
 */
public class LostPasswordFragment extends Fragment {
	
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_lost_password, container, false);
			
			// The title is set again each time the view is created.
			getActivity().setTitle(R.string.lost_pass_header_t);
			
			Button sendB = (Button) rootView.findViewById(R.id.lost_pass_send_b);
			Button backB = (Button) rootView.findViewById(R.id.actionbar_back_button);
			final EditText login = (EditText) rootView.findViewById(R.id.lost_pass_login_et);
			
			/* onClickListener for send reset password request */
			sendB.setOnClickListener( new View.OnClickListener() {
		         public void onClick(View view)
		         {		
		        	 // An empty login only shows the message. Any non-empty text, even blanks,
		        	 // starts the request.
		        	 if (login.getText().toString().isEmpty()) {
		        		 ApiHelper.showKOStatus(getActivity(), R.string.login_need_login_t);
		        	 }
		        	 if (!login.getText().toString().isEmpty()) {
		        		 ApiHelper.hideSoftKeyboard(getActivity());
				         ApiHelper.executeAsyncTask(new LostPasswordTask(), login.getText().toString());
		        	 }
		         }
			});
			
			/* onClickListener for button back to loginscreen */
			backB.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
			
            return rootView;
		}
		
		/**
		 * Registers on start and again on resume, because WelcomeScreen.onResume clears
		 * actualScreen.
		 */
		@Override
		public void onStart() {
			((WelcomeScreen)getActivity()).setActualFragment(this);
			((WelcomeScreen)getActivity()).setActualScreen(C.LOST_FRAGMENT);
			super.onStart();
		}

		@Override
		public void onResume() {
			((WelcomeScreen)getActivity()).setActualFragment(this);
			((WelcomeScreen)getActivity()).setActualScreen(C.LOST_FRAGMENT);
			super.onResume();
		}

		/**
		 * Pops the entry that LoginFragment pushed and so returns to the login form.
		 */
		public void onBackPressed() {
			try {
				getFragmentManager().popBackStack();
			} catch (Exception e) {}
		}
		
		/**
		 * Class for LostPasswordTask, run if user click on Lost password button. Requests
		 * a password reset for the login entered by user
		 * 
		 *
		 */
		private class LostPasswordTask extends AsyncTask<String, Void, Void> {
			/**
			 * Stays C.OK_ALL unless resetPassword throws; only network and server failures are
			 * told apart.
			 */
			int API_RETURN_CODE = C.OK_ALL;
			
			@Override
			protected void onPreExecute() {
				ApiHelper.showProgress(getActivity(), R.string.progress_reset_password);
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(String... params) {
				Api api = new Api(getActivity());
				try {
					api.resetPassword(params[0]);
				} catch (NoNetworkErrorException e) {
					API_RETURN_CODE = C.KO_NO_NETWORK;
				} catch (ServerErrorException e) {
					API_RETURN_CODE = C.KO_SERVER_ERROR;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					ApiHelper.hideInfoBox(getActivity());
					if (API_RETURN_CODE == C.OK_ALL){
						// On success the status is shown and the form closes; on failure the form
						// stays open for another attempt.
						ApiHelper.showOKStatus(getActivity(), R.string.reset_password_request_sended);
						getFragmentManager().popBackStack();
					}else if (API_RETURN_CODE == C.KO_NO_NETWORK) {
						ApiHelper.showNoNetworkError(getActivity());
					}else {
						ApiHelper.showKOStatus(getActivity(), R.string.error_server_error);
					}
				} catch (Exception e) {}
			}

		}
}
