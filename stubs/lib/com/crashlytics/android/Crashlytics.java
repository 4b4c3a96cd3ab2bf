/*
 * Stand-in for the Crashlytics crash reporting library, which no package registry serves. Crash
 * reporting is a service that is not rebuilt here, so this class only lets the app start: it keeps
 * the one member the app calls and logs that reports go nowhere.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Crashlytics entry point called by WelcomeScreen.
 */
public class Crashlytics {

	private static final String TAG = "Crashlytics";

	private Crashlytics() {
	}

	/**
	 * Would start crash reporting; here it only logs that crash reports are not sent anywhere.
	 */
	public static void start(Context context) {
		Log.i(TAG, "Crash reporting is not available in this build: reports go nowhere.");
	}
}
