/*
 * Collects the app's shared static helpers, which hold no state of their own beyond a per-thread
 * re-login flag and write into the C, Cache and User singletons and the default SharedPreferences.
 * Screens call the box helpers on the UI thread to show progress and status over the info_box
 * layout. The dialog helpers pair an AlertDialog with DialogApiTask, which runs one Api call in
 * the background and reports through those boxes. The size and icon helpers turn server text into
 * display strings, and the offline helpers keep the stored copies, their OfflineFile rows and the
 * running downloads in Cache in step.
 */
package cz.velsazo.help;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cz.velsazo.C;
import cz.velsazo.Cache;
import cz.velsazo.OfflineFile;
import cz.velsazo.OfflineUser;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.User;
import cz.velsazo.api.Api;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.load.LoadImageParams;
import cz.velsazo.screen.MainScreen;
import cz.velsazo.screen.WelcomeScreen;
import cz.velsazo.screen.fragments.ListFilesFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Static helpers used all over the app: preferences, network, hashes, the boxes shown over the
 * activity, dialogs, size and icon formatting and the offline copies of files.
 */
public class ApiHelper {

	/**
	 * One fixed charset for hashing and stream decoding, so results don't depend on the device's
	 * default encoding.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Byte units, each 1024 times the one before.
	 */
	private static final String[] UNITS = { "B", "kB", "MB", "GB" };

	/**
	 * The picture of a blurred view is drawn this many times smaller, then stretched back.
	 */
	private static final int BLUR_SCALE = 8;

	/**
	 * Characters FileWriter replaces by "_" in the name of a stored offline file.
	 */
	private static final String OFFLINE_NAME_CHARS = "[|?*<\":>+\\[\\]/']";

	/**
	 * True while this thread is logging the saved user in again, so an "Access denied" answer
	 * inside that login does not start another one.
	 */
	private static final ThreadLocal<Boolean> reloginRunning = new ThreadLocal<Boolean>();

	// ---------------------------------------------------------------------------------------------
	// Preferences
	// ---------------------------------------------------------------------------------------------

	public static void saveToPrefs(Context context, String key, String value) {
		// commit writes synchronously, so the value is on disk when this returns, and it blocks
		// the calling thread for that write.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * Used for both settings and saved credentials; defaultValue is returned when the key was
	 * never written.
	 */
	public static String getFromPrefs(Context context, String key, String defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(key, defaultValue);
	}

	/**
	 * Offline copies are allowed until the user turns them off in the settings.
	 */
	public static boolean allowOfflineFiles(Context context) {
		// Only the exact NO value disables copies; a missing key defaults to YES, and any other
		// stored value also counts as allowed.
		return !C.ALLOWOFFLINE_PREFERENCE_NO.equals(getFromPrefs(context, C.ALLOWOFFLINE_PREFERENCE_KEY, C.ALLOWOFFLINE_PREFERENCE_YES));
	}

	public static void setAllowOfflineFiles(Context context, boolean allow) {
		saveToPrefs(context, C.ALLOWOFFLINE_PREFERENCE_KEY, allow ? C.ALLOWOFFLINE_PREFERENCE_YES : C.ALLOWOFFLINE_PREFERENCE_NO);
	}

	public static void setAutologinUser(Context context, boolean autologin) {
		saveToPrefs(context, C.AUTOLOGIN_PREFERENCE_KEY, autologin ? C.AUTOLOGIN_PREFERENCE_YES : C.AUTOLOGIN_PREFERENCE_NO);
	}

	/**
	 * True when autologin is saved as on and a login is saved. On the main thread (WelcomeScreen,
	 * SettingsFragment) that choice is the whole answer. From a background thread (Api after an
	 * "Access denied" answer) the saved user is also logged in again, which puts a fresh token
	 * into User, and the answer is whether that login worked.
	 */
	public static boolean autoLoginUser(Context context) {
		// An unset login reads as empty, which makes autologin false even when the flag is on.
		String login = getFromPrefs(context, C.LOGIN_PREFERENCE_KEY, "");
		boolean autologin = C.AUTOLOGIN_PREFERENCE_YES.equals(getFromPrefs(context, C.AUTOLOGIN_PREFERENCE_KEY, C.AUTOLOGIN_PREFERENCE_NO))
				&& login != null && !login.isEmpty();
		// The main-thread check keeps the network login off the UI thread; there the method only
		// reports the saved choice.
		if (!autologin || Looper.myLooper() == Looper.getMainLooper()) {
			return autologin;
		}
		// a refused login inside the re-login itself ends here
		if (Boolean.TRUE.equals(reloginRunning.get())) {
			return false;
		}
		// A ThreadLocal keeps the flag per thread, so tasks running in parallel on the pool each
		// do their own re-login.
		reloginRunning.set(true);
		try {
			// Success is judged only by loginUser not throwing; the saved password is passed as
			// stored.
			new Api(context).loginUser(login, getFromPrefs(context, C.PASSWORD_PREFERENCE_KEY, ""));
			return true;
		} catch (Exception e) {
			Log.e("autoLoginUser", e.toString());
			return false;
		} finally {
			// Cleared in finally, so a failed login doesn't leave this thread unable to re-login
			// on its next task.
			reloginRunning.set(false);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Network
	// ---------------------------------------------------------------------------------------------

	/**
	 * Whether the device has a connected network. The answer is also kept in C.isOnline.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isNetwork(Context context) {
		// A missing service and no active network both count as offline.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		C.isOnline = info != null && info.isConnected();
		return C.isOnline;
	}

	/**
	 * Lowercase hex md5 of text followed by salt, e.g. md5("pass", "salt") hashes "passsalt".
	 */
	public static String md5(String text, String salt) {
		// Null parts count as empty, so md5(null, "salt") hashes just "salt".
		return hash("MD5", (text == null ? "" : text) + (salt == null ? "" : salt));
	}

	/**
	 * Lowercase hex sha1 of text.
	 */
	public static String sha1(String text) {
		return hash("SHA-1", text == null ? "" : text);
	}

	private static String hash(String algorithm, String text) {
		try {
			// The text is encoded as UTF-8 before hashing, so non-ASCII passwords hash the same on
			// every device.
			byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(UTF8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, and %02x pads it to two digits, e.g.
				// byte -1 becomes "ff" and 10 becomes "0a"; the result has 32 characters for md5
				// and 40 for sha1.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and SHA-1, so this is not expected; if it
			// happens, it surfaces as an unchecked error.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the whole stream as UTF-8 text and closes it.
	 */
	public static String readInputStreamAsString(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// The bytes are collected first and decoded once, so a multi-byte character split
			// across two reads still decodes correctly.
			return new String(out.toByteArray(), UTF8);
		} finally {
			// The stream is closed even when reading fails, so callers must not use it afterwards.
			is.close();
		}
	}

	/**
	 * Parses an XML answer into a DOM Document. An answer that is not XML throws IOException,
	 * which the Api reports like a failed connection.
	 */
	public static Document parseXMLResponse(String xml) throws IOException {
		try {
			// Each call builds a fresh factory and builder, so concurrent callers share no parser.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			throw new IOException(e.toString());
		} catch (SAXException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Runs the task on the shared thread pool, so tasks run side by side.
	 */
	@SafeVarargs
	public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params) {
		// Unlike execute, which runs tasks one at a time on a serial executor, this pool gives no
		// ordering, so tasks must not rely on running in submission order.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	// ---------------------------------------------------------------------------------------------
	// Boxes over the activity (layout info_box)
	// ---------------------------------------------------------------------------------------------

	/**
	 * Shows the overlay with the progress and the text. Back then behaves as the activity's
	 * progress branch.
	 */
	public static void showProgress(Activity activity, int stringRes) {
		// Dark grey text and no OK button, so only hideInfoBox, e.g. from a task's onPostExecute,
		// removes this box.
		showInfoBox(activity, stringRes, true, Color.rgb(0x33, 0x33, 0x33));
	}

	public static void showKOStatus(Activity activity, int stringRes) {
		// Red text; the box stays until OK or back is pressed.
		showInfoBox(activity, stringRes, false, Color.rgb(0xc6, 0x28, 0x28));
	}

	public static void showOKStatus(Activity activity, int stringRes) {
		// The same box as showKOStatus, with green text.
		showInfoBox(activity, stringRes, false, Color.rgb(0x2e, 0x7d, 0x32));
	}

	public static void showNoNetworkError(Activity activity) {
		showKOStatus(activity, R.string.help_no_network);
	}

	public static void hideInfoBox(Activity activity) {
		if (activity == null) {
			return;
		}
		View box = activity.findViewById(R.id.info_box);
		if (box != null) {
			box.setVisibility(View.GONE);
		}
		// Both flags are cleared, so the activity's back key returns to its normal behaviour.
		setBoxFlags(activity, false, false);
	}

	/**
	 * A status box (progress false) waits for its OK button or back; a progress box has no button.
	 */
	private static void showInfoBox(final Activity activity, int stringRes, boolean progress, int textColor) {
		if (activity == null) {
			return;
		}
		View box = activity.findViewById(R.id.info_box);
		// An activity whose layout lacks info_box shows nothing.
		if (box == null) {
			return;
		}
		TextView text = (TextView) activity.findViewById(R.id.info_box_text);
		text.setText(stringRes);
		text.setTextColor(textColor);
		// A string resource with empty text hides the text row, leaving only the spinner or the
		// button.
		text.setVisibility(text.getText().length() == 0 ? View.GONE : View.VISIBLE);
		activity.findViewById(R.id.info_box_progress).setVisibility(progress ? View.VISIBLE : View.GONE);
		View ok = activity.findViewById(R.id.info_box_ok_b);
		ok.setVisibility(progress ? View.GONE : View.VISIBLE);
		// A new listener replaces the old one on every call, so it always closes the box of the
		// current activity.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideInfoBox(activity);
			}
		});
		box.setVisibility(View.VISIBLE);
		// A status box sets only isInfoBox and a progress box only isProgress, never both.
		setBoxFlags(activity, !progress, progress);
	}

	/**
	 * Tells the activity what is shown, so its back key closes a status box.
	 */
	private static void setBoxFlags(Activity activity, boolean isInfoBox, boolean isProgress) {
		// Other activities get no flags, so the box does not change how their back key works.
		if (activity instanceof MainScreen) {
			((MainScreen) activity).setIsInfoBox(isInfoBox);
			((MainScreen) activity).setIsProgress(isProgress);
		} else if (activity instanceof WelcomeScreen) {
			((WelcomeScreen) activity).setIsInfoBox(isInfoBox);
			((WelcomeScreen) activity).setIsProgress(isProgress);
		}
	}

	/**
	 * The small progress of a list loading more rows; it does not block the screen. The text is
	 * its content description.
	 */
	public static void showSmallProgress(Activity activity, String text) {
		if (activity == null) {
			return;
		}
		View progress = activity.findViewById(R.id.small_progress);
		if (progress != null) {
			progress.setContentDescription(text);
			progress.setVisibility(View.VISIBLE);
		}
	}

	public static void hideSmallProgress(Activity activity) {
		if (activity == null) {
			return;
		}
		View progress = activity.findViewById(R.id.small_progress);
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Views
	// ---------------------------------------------------------------------------------------------

	/**
	 * Opens WelcomeScreen and finishes this activity. show_logout is true when no login is saved
	 * any more, i.e. after a logout.
	 */
	public static void showLoginScreen(Activity activity) {
		Intent intent = new Intent(activity, WelcomeScreen.class);
		intent.putExtra("show_logout", getFromPrefs(activity, C.LOGIN_PREFERENCE_KEY, "").isEmpty());
		activity.startActivity(intent);
		// finish removes this activity, so back from WelcomeScreen doesn't return to it.
		activity.finish();
	}

	public static void hideSoftKeyboard(Activity activity) {
		if (activity == null) {
			return;
		}
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = activity.getCurrentFocus();
		// Without a focused view, the window's decor token is used, so the keyboard still hides
		// after focus was lost.
		IBinder token = focus != null ? focus.getWindowToken() : activity.getWindow().getDecorView().getWindowToken();
		if (manager != null && token != null) {
			manager.hideSoftInputFromWindow(token, 0);
		}
	}

	/**
	 * Enables or disables every view inside the group, at any depth.
	 */
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
		if (viewGroup == null) {
			return;
		}
		for (int i = 0; i < viewGroup.getChildCount(); i++) {
			View child = viewGroup.getChildAt(i);
			child.setEnabled(enabled);
			if (child instanceof ViewGroup) {
				// Recursion reaches nested groups; the group passed in is left as it is, and only
				// its descendants change.
				enableDisableViewGroup((ViewGroup) child, enabled);
			}
		}
	}

	/**
	 * Height in pixels of all the list's rows with the dividers between them, measured from its
	 * adapter, so it is known before the list is laid out (slide menus start that far down).
	 */
	public static int getListViewHeight(ListView list) {
		ListAdapter adapter = list.getAdapter();
		if (adapter == null) {
			return 0;
		}
		// Before layout the width is 0, so rows are measured with unlimited width, and wrapping
		// text may then measure shorter than it will be drawn.
		int widthSpec = list.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A new row view is made for each position without recycling, so this costs one
			// getView per row.
			View row = adapter.getView(i, null, list);
			row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += row.getMeasuredHeight();
		}
		// Dividers sit only between rows, e.g. 3 rows of 48 px with 1 px dividers give 144 + 2 =
		// 146; an empty adapter gives 0.
		return height + list.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
	}

	/**
	 * Draws the view fromId small and darkened, and shows that picture stretched (so blurred) in
	 * the view toId, as its image (ImageView) or background. toId becomes visible.
	 */
	@SuppressWarnings("deprecation")
	public static void setBlurToView(Activity activity, int fromId, int toId) {
		View from = activity.findViewById(fromId);
		View to = activity.findViewById(toId);
		if (from == null || to == null) {
			return;
		}
		// Before layout the size is 0; then no picture is made, but toId is still shown.
		if (from.getWidth() > 0 && from.getHeight() > 0) {
			// Example: a 1080x1920 view gives a 135x240 bitmap; max(1, ...) keeps a tiny view at
			// least 1 pixel wide and high.
			int width = Math.max(1, from.getWidth() / BLUR_SCALE);
			int height = Math.max(1, from.getHeight() / BLUR_SCALE);
			Bitmap small = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(small);
			// Scaling the canvas makes the whole view draw into the small bitmap.
			canvas.scale((float) width / from.getWidth(), (float) height / from.getHeight());
			from.draw(canvas);
			// Translucent black (alpha 0x66 of 0xff) laid over the picture darkens it.
			canvas.drawColor(Color.argb(0x66, 0, 0, 0));

			BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), small);
			// Filtering smooths the stretch back to full size, and that smoothing produces the
			// blur.
			drawable.setFilterBitmap(true);
			// The bitmap and drawable are kept in Cache until unSetBlurToView clears them.
			Cache.getInstance().blured = small;
			Cache.getInstance().bitmapDrawable = drawable;
			if (to instanceof ImageView) {
				((ImageView) to).setScaleType(ImageView.ScaleType.FIT_XY);
				((ImageView) to).setImageDrawable(drawable);
			} else {
				to.setBackgroundDrawable(drawable);
			}
		}
		to.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the view toId and drops its blurred picture.
	 */
	@SuppressWarnings("deprecation")
	public static void unSetBlurToView(Activity activity, int toId) {
		View to = activity.findViewById(toId);
		if (to == null) {
			return;
		}
		if (to instanceof ImageView) {
			((ImageView) to).setImageDrawable(null);
		} else {
			to.setBackgroundDrawable(null);
		}
		to.setVisibility(View.GONE);
		Cache.getInstance().blured = null;
		Cache.getInstance().bitmapDrawable = null;
	}

	// ---------------------------------------------------------------------------------------------
	// Dialogs
	// ---------------------------------------------------------------------------------------------

	/**
	 * Asks for the new name of the file or folder; after Api.rename succeeds the list reloads.
	 */
	public static void showRenameFile(final Activity activity, final SearchFile file, final ListFilesFragment listFiles) {
		final EditText name = newEditText(activity, R.string.help_rename_title, InputType.TYPE_CLASS_TEXT);
		// Pre-filled with the current name, so a small edit is easy.
		name.setText(file.getName());
		new AlertDialog.Builder(activity)
				.setTitle(R.string.help_rename_title)
				.setView(name)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String newName = name.getText().toString().trim();
						// An empty or unchanged name is dropped without a server call.
						if (newName.isEmpty() || newName.equals(file.getName())) {
							return;
						}
						executeAsyncTask(new DialogApiTask(activity, R.string.error_server_error) {
							@Override
							protected boolean callApi(Api api) throws Exception {
								// Runs on the background thread; a false answer shows
								// error_server_error.
								return api.rename(file.getIdent(), newName);
							}

							@Override
							protected void onSuccess() {
								// Runs on the UI thread after the progress box is hidden.
								listFiles.reloadFiles();
							}
						});
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Asks for the old password and the new one twice; after Api.changePassword succeeds the new
	 * password is saved for autologin.
	 */
	public static void showChangePassword(final Activity activity) {
		final EditText oldPassword = newEditText(activity, R.string.help_old_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final EditText newPassword = newEditText(activity, R.string.help_new_password, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final EditText newPasswordAgain = newEditText(activity, R.string.help_new_password_again, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(oldPassword);
		layout.addView(newPassword);
		layout.addView(newPasswordAgain);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.help_change_password_title)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String oldValue = oldPassword.getText().toString();
						final String newValue = newPassword.getText().toString();
						// The checks run on the UI thread before any call: at least 4 characters,
						// then both new fields equal; a failure shows its reason and makes no
						// call.
						if (newValue.length() < 4) {
							showKOStatus(activity, R.string.register_bad_password_length);
						} else if (!newValue.equals(newPasswordAgain.getText().toString())) {
							showKOStatus(activity, R.string.register_bad_password_equals);
						} else {
							executeAsyncTask(new DialogApiTask(activity, R.string.error_server_error) {
								@Override
								protected boolean callApi(Api api) throws Exception {
									// The old password is passed as typed, and the server decides
									// whether it is right.
									if (!api.changePassword(oldValue, newValue)) {
										return false;
									}
									// Saved on the background thread before onSuccess, so
									// autologin and re-login use the new password from now on.
									saveToPrefs(activity, C.PASSWORD_PREFERENCE_KEY, newValue);
									return true;
								}

								@Override
								protected void onSuccess() {
									// The settings row is updated only when the settings screen is
									// showing.
									View shown = activity.findViewById(R.id.settings_password_text);
									if (shown != null) {
										((TextView) shown).setText(newValue);
									}
									showOKStatus(activity, R.string.help_password_changed);
								}
							});
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Asks for the new e-mail; after Api.setEmail succeeds User, its offline copy and the
	 * settings texts get it.
	 */
	public static void showChangeEmail(final Activity activity) {
		final EditText email = newEditText(activity, R.string.help_change_email_title, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		email.setText(User.getInstance().getEmail());
		new AlertDialog.Builder(activity)
				.setTitle(R.string.help_change_email_title)
				.setView(email)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final String newEmail = email.getText().toString().trim();
						// Uses the platform e-mail pattern; a trimmed value that fails it shows
						// the error without a call.
						if (!Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
							showKOStatus(activity, R.string.register_bad_email);
							return;
						}
						executeAsyncTask(new DialogApiTask(activity, R.string.error_server_error) {
							@Override
							protected boolean callApi(Api api) throws Exception {
								if (!api.setEmail(newEmail)) {
									return false;
								}
								// User is changed only after the server has accepted the address.
								User.getInstance().setEmail(newEmail);
								try {
									OfflineUser.updateUser(activity);
								} catch (Exception e) {
									// the offline copy is refreshed by the next login
								}
								return true;
							}

							@Override
							protected void onSuccess() {
								// Both settings texts that show the address are updated when
								// present.
								int[] texts = { R.id.settings_email_text, R.id.settings_name_email_t };
								for (int id : texts) {
									View shown = activity.findViewById(id);
									if (shown != null) {
										((TextView) shown).setText(newEmail);
									}
								}
								showOKStatus(activity, R.string.help_email_changed);
							}
						});
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	private static EditText newEditText(Context context, int hint, int inputType) {
		EditText editText = new EditText(context);
		editText.setHint(hint);
		editText.setSingleLine(true);
		editText.setInputType(inputType);
		return editText;
	}

	/**
	 * One Api call of a dialog: progress box while it runs, then the no-network box, the KO box
	 * with koRes when the call answers false or fails, or onSuccess.
	 */
	private static abstract class DialogApiTask extends AsyncTask<Void, Void, Integer> {
		private final Activity activity;
		private final int koRes;

		DialogApiTask(Activity activity, int koRes) {
			this.activity = activity;
			this.koRes = koRes;
		}

		protected abstract boolean callApi(Api api) throws Exception;

		protected abstract void onSuccess();

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before doInBackground starts.
			showProgress(activity, R.string.empty);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			try {
				// Each call gets a new Api; false from callApi maps to KO_SERVER_ERROR, which then
				// shows koRes.
				return callApi(new Api(activity)) ? C.OK_ALL : C.KO_SERVER_ERROR;
			} catch (NoNetworkErrorException e) {
				// Caught before the general Exception, so a missing network gets its own message.
				return C.KO_NO_NETWORK;
			} catch (Exception e) {
				Log.e("DialogApiTask", e.toString());
				return C.KO_SERVER_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// hideInfoBox runs first, so the result box replaces the progress box.
			try {
				hideInfoBox(activity);
				if (result == C.OK_ALL) {
					onSuccess();
				} else if (result == C.KO_NO_NETWORK) {
					showNoNetworkError(activity);
				} else {
					showKOStatus(activity, koRes);
				}
			} catch (Exception e) {
				// the screen is gone
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Sizes and icons
	// ---------------------------------------------------------------------------------------------

	/**
	 * The number part of a size given in bytes as text ("1536" or "1536.0"), in the unit that
	 * formatBytesUnit gives, with the given count of decimals (bytes have none). "1536" with 2
	 * gives "1.50", "512" gives "512". Text that is not a number counts as 0.
	 */
	public static String formatBytesValue(String bytes, int decimals) {
		// Text that is null or not a number gives 0, shown as "0" in B.
		double value = parseBytes(bytes);
		int unit = unitIndex(value);
		// Bytes are whole, so B always gets 0 decimals; e.g. "5242880" with 1: unit 2,
		// 5242880/1048576 = 5.0, giving "5.0". Locale.US keeps the dot as the decimal separator.
		return String.format(Locale.US, "%." + (unit == 0 ? 0 : Math.max(0, decimals)) + "f", value / Math.pow(1024, unit));
	}

	/**
	 * The largest of B, kB, MB, GB (steps of 1024) in which the size is at least 1, e.g. "1536"
	 * gives "kB"; 1024 GB and more stay in GB.
	 */
	public static String formatBytesUnit(String bytes) {
		// The index from unitIndex never goes past GB, so the lookup stays in range.
		return UNITS[unitIndex(parseBytes(bytes))];
	}

	/**
	 * The number for the small progress circles: one decimal below 100, none from 100, so it
	 * stays short ("1.5", "99.9", "1023").
	 */
	public static String formatBytesValueProgress(String bytes) {
		double value = parseBytes(bytes);
		// The scaled value decides the decimals, e.g. 102400 bytes is exactly 100 kB and gets
		// none: "100".
		double scaled = value / Math.pow(1024, unitIndex(value));
		return formatBytesValue(bytes, scaled < 100 ? 1 : 0);
	}

	/**
	 * The unit beside formatBytesValueProgress, the same as formatBytesUnit.
	 */
	public static String formatBytesUnitProgress(String bytes) {
		return formatBytesUnit(bytes);
	}

	private static double parseBytes(String bytes) {
		try {
			// trim allows surrounding spaces; a null bytes throws inside the try and also gives 0.
			return Double.parseDouble(bytes.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static int unitIndex(double bytes) {
		int unit = 0;
		// abs makes a negative size pick the same unit as its positive value.
		double value = Math.abs(bytes);
		// The loop stops at GB: 2 TB = 2199023255552 bytes stays at unit 3 and shows as 2048 GB.
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return unit;
	}

	/**
	 * Small icon of a file type by C's default extension lists, -1 for a type in none of them.
	 */
	public static int findDefaultIcon(String type) {
		// Both icon methods use findDefaultType, so they always agree on the type.
		switch (findDefaultType(type)) {
			case 1:
				return R.drawable.iconimagedefault;
			case 2:
				return R.drawable.iconaudiodefault;
			case 3:
				return R.drawable.iconvideodefault;
			case 4:
				return R.drawable.icontextdefault;
			default:
				return -1;
		}
	}

	/**
	 * Big icon of a file type, as findDefaultIcon.
	 */
	public static int findDefaultBigIcon(String type) {
		switch (findDefaultType(type)) {
			case 1:
				return R.drawable.bigiconimagedefault;
			case 2:
				return R.drawable.bigiconaudiodefault;
			case 3:
				return R.drawable.bigiconvideodefault;
			case 4:
				return R.drawable.bigicontextdefault;
			default:
				return -1;
		}
	}

	/**
	 * 1 image, 2 audio, 3 video, 4 text, 0 unknown. The type is matched lowercased and without a
	 * leading dot (local files give ".jpg") as a whole word of the list, so "mp" is unknown.
	 */
	private static int findDefaultType(String type) {
		if (type == null) {
			return 0;
		}
		String extension = type.trim().toLowerCase(Locale.US);
		// Every leading dot is removed, so "..mp3" also matches.
		while (extension.startsWith(".")) {
			extension = extension.substring(1);
		}
		if (extension.isEmpty()) {
			return 0;
		}
		// The order decides the type of an extension listed twice: the earlier list wins.
		String[] lists = { C.imageDefault, C.audioDefault, C.videoDefault, C.textDefault };
		for (int i = 0; i < lists.length; i++) {
			if (Arrays.asList(lists[i].split(" ")).contains(extension)) {
				return i + 1;
			}
		}
		return 0;
	}

	// ---------------------------------------------------------------------------------------------
	// Offline files
	// ---------------------------------------------------------------------------------------------

	/**
	 * Folder of the offline copies: "offline" in the app's external files, or in its internal
	 * files when no external storage is mounted.
	 */
	public static File getStorage(Context context) {
		// External storage is null when not available, hence the internal fallback; the folder can
		// thus differ between calls, and copies in the other folder are then not found.
		File storage = context.getExternalFilesDir("offline");
		if (storage == null) {
			storage = new File(context.getFilesDir(), "offline");
		}
		if (!storage.exists()) {
			storage.mkdirs();
		}
		return storage;
	}

	/**
	 * The stored copy of the file, named as FileWriter writes it.
	 */
	public static File getOfflineFile(SearchFile file, Context context) {
		// Only the file's name, not its folder, decides the stored name, so files with equal names
		// share one path.
		return new File(getStorage(context), file.getName().replaceAll(OFFLINE_NAME_CHARS, "_"));
	}

	/**
	 * Bytes taken by all offline copies.
	 */
	public static long getOfflineSize(Context context) {
		long size = 0;
		// listFiles is null when the folder can't be read; only direct entries are summed.
		File[] files = getStorage(context).listFiles();
		if (files != null) {
			for (File file : files) {
				size += file.length();
			}
		}
		return size;
	}

	/**
	 * Deletes the stored copy and its OfflineFile row.
	 */
	public static void removeOfflineFile(SearchFile file, Context context) {
		File stored = getOfflineFile(file, context);
		if (stored.exists()) {
			stored.delete();
		}
		// The row is cleared even when no stored file exists.
		OfflineFile.clearDownloadedFile(context, file);
	}

	/**
	 * Stops the running downloads and deletes every offline copy and its row.
	 */
	public static void removeOfflineData(Context context) {
		// Downloads are stopped first, so each running writer is told to stop before its file is
		// deleted; a copy of Cache's list is looped so changes to it during the loop can't break
		// iteration.
		for (LoadImageParams download : new ArrayList<LoadImageParams>(Cache.getInstance().getActualDownload())) {
			stopDownloadFile(download.getFile(), context);
		}
		for (SearchFile file : OfflineFile.getDownloadedFiles(context)) {
			OfflineFile.clearDownloadedFile(context, file);
		}
		File[] files = getStorage(context).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}

	/**
	 * Cancels the FileWriter of the file's download held in Cache, if any.
	 */
	public static void stopDownloadFile(SearchFile file, Context context) {
		for (LoadImageParams download : new ArrayList<LoadImageParams>(Cache.getInstance().getActualDownload())) {
			if (file.equals(download.getFile())) {
				// setCancel marks the params, then cancel(true) is called on its writer; every
				// matching entry is stopped, not only the first.
				download.setCancel(true);
				if (download.getFileWriter() != null) {
					download.getFileWriter().cancel(true);
				}
			}
		}
	}

	/**
	 * Sets the folder's haveOfflineFiles: whether a file stored offline is listed (in the
	 * OfflineFile listings) inside the folder at any depth. path is the list's path holding the
	 * folder, so the folder's own path is path + "/" + name, as ListFilesFragment builds it.
	 */
	public static void checkIfHaveOfflineFiles(SearchFile folder, String path, boolean isPrivate, Context context) {
		List<SearchFile> downloaded = OfflineFile.getDownloadedFiles(context);
		// An empty downloaded list skips the folder walk entirely.
		folder.setHaveOfflineFiles(!downloaded.isEmpty()
				&& haveOfflineFiles(path + "/" + folder.getName(), isPrivate, downloaded, context));
	}

	private static boolean haveOfflineFiles(String folderPath, boolean isPrivate, List<SearchFile> downloaded, Context context) {
		List<SearchFile> files = isPrivate ? OfflineFile.getPrivateFiles(context, folderPath) : OfflineFile.getPublicFiles(context, folderPath);
		for (SearchFile file : files) {
			// The walk is depth first, and the first stored file found anywhere ends the search.
			if (file.getType().equals("folder")) {
				if (haveOfflineFiles(folderPath + "/" + file.getName(), isPrivate, downloaded, context)) {
					return true;
				}
			} else if (downloaded.contains(file)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the stored copy in an app chosen by its MIME type (from the extension, else any
	 * type). The copy is shared through the app's FileProvider when the manifest declares one
	 * (authority package + ".fileprovider"), else as a file: uri.
	 */
	public static void openFile(SearchFile file, Activity activity) {
		File stored = getOfflineFile(file, activity);
		if (!stored.exists()) {
			showKOStatus(activity, R.string.help_open_file_error);
			return;
		}
		String name = stored.getName();
		String extension = name.lastIndexOf(".") == -1 ? "" : name.substring(name.lastIndexOf(".") + 1).toLowerCase(Locale.US);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		if (mimeType == null) {
			mimeType = "*/*";
		}
		Uri uri;
		try {
			// getUriForFile throws when no provider with this authority is declared or the
			// provider doesn't share this folder; the plain file uri is then used.
			uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", stored);
		} catch (Exception e) {
			uri = Uri.fromFile(stored);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, mimeType);
		// Lets the receiving app read a content uri; a file: uri doesn't need the grant.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			// no app for the type, or a file: uri refused by the system
			Log.e("openFile", e.toString());
			showKOStatus(activity, R.string.help_open_file_error);
		}
	}
}
