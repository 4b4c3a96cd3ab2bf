/*
 * Entry screen that either logs in automatically with the stored credentials or shows the welcome
 * fragment, and hosts the login, registration and lost-password fragments in R.id.content_frame.
 * On start it also logs a Base64 SHA digest of each signing certificate. The hosted fragments
 * report themselves through setActualFragment and setActualScreen, and they toggle isInfoBox and
 * isProgress, so that onBackPressed can route the back key to the visible fragment. LoginFragment
 * broadcasts C.USER_LOGIN_OK after a successful login, and that broadcast finishes this screen;
 * the receiver lives from onCreate to onDestroy.
 */
package cz.velsazo.screen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;

import com.crashlytics.android.Crashlytics;

import cz.velsazo.C;
import cz.velsazo.OfflineUser;
import cz.velsazo.R;
import cz.velsazo.api.Api;
import cz.velsazo.exceprions.BadLoginException;
import cz.velsazo.exceprions.BadPasswordException;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.exceprions.ServerErrorException;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.screen.fragments.LoginFragment;
import cz.velsazo.screen.fragments.LostPasswordFragment;
import cz.velsazo.screen.fragments.ProgressFragment;
import cz.velsazo.screen.fragments.RegisterFragment;
import cz.velsazo.screen.fragments.WelcomeFragment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Constructor of welcomeScreen, this activity is only for view page, if user isn't logged, it displays two buttons
 * register and login. Also runs crashlytics service and logs the hash key of the application signatures.
 * 
 *
 */
public class WelcomeScreen extends FragmentActivity {
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy; it is null only if onCreate
	 * did not get that far.
	 */
	private BroadcastReceiver receiver;
	/** The auto-login of this instance; a recreated screen runs its own. */
	private LoginTask loginTask;
	/**
	 * Assigned at the end of onCreate. LoginTask.onPostExecute reads it, and it is already set by
	 * then because onPostExecute runs on the main thread after onCreate has returned.
	 */
	Activity activity;
	
	/**
	 * C constant of the fragment now shown. onBackPressed delegates only for the LOGIN, REGISTER
	 * and LOST values, and actualFragment must then be of the matching class for the cast there.
	 */
	private int actualScreen;
	private Fragment actualFragment;
	
	/**
	 * Set while an info box is shown; while true, the back key only hides the box.
	 */
	boolean isInfoBox = false;	
	boolean showInfoLogout = false;	
	/**
	 * While true, the back key goes straight to the default activity handling and skips fragment
	 * delegation.
	 */
	boolean isProgress = false;	
  
	/** 
	 * calls onCreate method for super class, runs crashlytics service also. Sets actual view for welcome screen 
	 * and gets intent extras like show_logout. If user is autologinned, run AsyncTask for autologin. Also
	 * creates receiver for the successful login broadcast.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
	    super.onCreate(savedInstanceState);
	    Crashlytics.start(this);
	    
	    try {
	        PackageInfo info = getPackageManager().getPackageInfo(
	                getPackageName(), 
	                PackageManager.GET_SIGNATURES);
	        // An empty signature array logs a marker instead of any hash.
	        if (info.signatures.length == 0) {
	        	Log.d("KeyHash:", "NO");
	        }
	        for (Signature signature : info.signatures) {
	            // One SHA digest per certificate, Base64 encoded with Base64.DEFAULT
	            // (line-wrapped) and logged under the same tag.
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
	            }
	    } catch (PackageManager.NameNotFoundException e) {
		    Log.e("name not found", e.toString());
		
	    } catch (NoSuchAlgorithmException e) {
		       Log.e("no such an algorithm", e.toString());
	    }

	    setContentView(R.layout.activity_welcome_screen);
	    showInfoLogout = getIntent().getBooleanExtra("show_logout", false);

	    if(ApiHelper.autoLoginUser(this)) {
	    	// autologin user
	    	if (savedInstanceState == null) {
		    	getSupportFragmentManager().beginTransaction()
		    	.add(R.id.content_frame, new ProgressFragment())
		    	.commit();
	    	}
			// Runs on every onCreate, including recreation, so a recreated screen starts a new
			// login; the old task is cancelled in onDestroy.
			loginTask = new LoginTask();
			ApiHelper.executeAsyncTask(loginTask, this);
	    } else {
	    	if (savedInstanceState == null) {
		    	// show buttons for login and register
		    	getSupportFragmentManager().beginTransaction()
		    	.add(R.id.content_frame, new WelcomeFragment())
		    	.commit();
	    	}
	    }
	    
	    // closes this screen when the user has logged in
	    receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(C.USER_LOGIN_OK)){
					finish();
				}
			}
	    };
	    // Registered dynamically, so only this instance hears the action, and only between
	    // onCreate and onDestroy.
	    registerReceiver(receiver, new IntentFilter(C.USER_LOGIN_OK));
	    activity = this;
	}

	@Override
	protected void onResume() {
		// Cleared on each resume so that a stale value does not route the back key; the hosted
		// fragments set it again in their own onStart and onResume.
		actualScreen = 0;
		super.onResume();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	@Override
	protected void onDestroy() {
	    if (receiver != null){
    		unregisterReceiver(receiver);
    	}
	    if (loginTask != null) {
	    	// cancel(false) does not interrupt a running login; it only keeps onPostExecute from
	    	// running for a destroyed screen.
	    	loginTask.cancel(false);
	    }
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Order of precedence: an open info box first, then a running progress, then the visible
		// fragment, and finally the default handling.
		if (isInfoBox) {
			ApiHelper.hideInfoBox(this);
		} else if (isProgress) {
			super.onBackPressed();
		} else {
			// Each fragment's onBackPressed pops the fragment back stack. The cast assumes
			// actualFragment was set by the same fragment that set actualScreen.
			if (actualScreen == C.LOGIN_FRAGMENT) {
				((LoginFragment) actualFragment).onBackPressed();
			} else if (actualScreen == C.REGISTER_FRAGMENT) {
				((RegisterFragment) actualFragment).onBackPressed();
			} else if (actualScreen == C.LOST_FRAGMENT) {
				((LostPasswordFragment) actualFragment).onBackPressed();
			} else {
				super.onBackPressed();
			}
		}
	}
	
	public void setActualFragment(Fragment fragment) {
		this.actualFragment = fragment;
	}
	
	public void setActualScreen(int screen) {
		this.actualScreen = screen;
	}
	
	public void setIsInfoBox(boolean isOrNo) {
		this.isInfoBox = isOrNo;
	}
	
	public void setIsProgress(boolean isOrNo) {
		this.isProgress = isOrNo;
	}
	
	/**
	 * AsyncTask for login user, if logins user successfuly calls intent for MainScreen,
	 * else shows welcome screen. Without network it fills the last logged user and
	 * still opens MainScreen.
	 *
	 */
	private class LoginTask extends AsyncTask<Context, Void, Void> {
		/**
		 * Stays C.OK_ALL when loginUser returns without throwing; each caught exception replaces
		 * it with its KO code, which onPostExecute then reads on the main thread.
		 */
		int API_RETURN_CODE = C.OK_ALL;

		@Override
		protected Void doInBackground(Context... params) {
			Api api = new Api(params[0]);
			try {
				// Missing preferences fall back to empty strings, which are passed on unchanged.
				api.loginUser(
						ApiHelper.getFromPrefs(params[0], C.LOGIN_PREFERENCE_KEY, ""),
						ApiHelper.getFromPrefs(params[0], C.PASSWORD_PREFERENCE_KEY, ""));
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
				ApiHelper.hideInfoBox(activity);
				// Example: when no exception occurs, the code stays OK_ALL and MainScreen opens.
				// NoNetworkErrorException gives KO_NO_NETWORK, which still opens MainScreen after
				// OfflineUser fills in the last logged user. Bad login, bad password or a server
				// error replaces the progress fragment with WelcomeFragment.
				if (API_RETURN_CODE == C.OK_ALL){
					Intent mainScreen = new Intent(getApplicationContext(), MainScreen.class);
					startActivity(mainScreen);
					// Finishing removes this screen, so going back from MainScreen does not return
					// to the progress view.
					finish();
				}else if(API_RETURN_CODE == C.KO_NO_NETWORK){
		              /* autologin to offline version of Application */
					OfflineUser.fillLastLoggedUser(getApplicationContext());
					    Intent mainScreen = new Intent(getApplicationContext(), MainScreen.class);
					    startActivity(mainScreen);
					    finish();				
				}else{
					// commitAllowingStateLoss lets the replace go through even after the activity
					// has saved its state, where a plain commit would throw.
					getSupportFragmentManager().beginTransaction()
	                .replace(R.id.content_frame, new WelcomeFragment())
	                .commitAllowingStateLoss();
				}			
			} catch (Exception e) {}
	    }
	}

}
