/*
 * Hosts the app's screens as fragments in one content frame and switches between them from a left
 * drawer menu. actualScreen holds the menu type of the current screen and actualFragment holds the
 * fragment shown; MenuAdapter reads actualScreen to highlight the current row. setNewScreen only
 * replaces the fragment and sets the title, so screen changes set actualScreen separately. Back
 * goes first to an open info box, then to the current fragment's own state, and otherwise usually
 * returns to the Home search screen. A file returned to onActivityResult starts an upload, and on
 * the next resume the matching file list opens.
 */
package cz.velsazo.screen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cz.velsazo.C;
import cz.velsazo.Cache;
import cz.velsazo.CustomOnTouchListener;
import cz.velsazo.OfflineUser;
import cz.velsazo.R;
import cz.velsazo.SearchFile;
import cz.velsazo.User;
import cz.velsazo.api.Api;
import cz.velsazo.exceprions.NoNetworkErrorException;
import cz.velsazo.exceprions.TokenExpiredException;
import cz.velsazo.help.AddHelp;
import cz.velsazo.help.ApiHelper;
import cz.velsazo.load.FileUpload;
import cz.velsazo.load.LoadImageParams;
import cz.velsazo.menu.ItemMenu;
import cz.velsazo.menu.MenuAdapter;
import cz.velsazo.screen.fragments.DownloadedFragment;
import cz.velsazo.screen.fragments.HistoryFragment;
import cz.velsazo.screen.fragments.ListFilesFragment;
import cz.velsazo.screen.fragments.MoveFragment;
import cz.velsazo.screen.fragments.SearchFragment;
import cz.velsazo.screen.fragments.SearchResultFragment;
import cz.velsazo.screen.fragments.SettingsFragment;
import cz.velsazo.screen.fragments.UploadFragment;
import cz.velsazo.screen.fragments.VIPFragment;
import cz.velsazo.screen.fragments.WallFragment;
import cz.velsazo.screen.fragments.WantDownloadFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainScreen extends FragmentActivity {

	private DrawerLayout leftmenu;
	private ListView menuList;
	/**
	 * The fragment last given to setNewScreen or setActualFragment. onBackPressed and
	 * onActivityResult cast it to the class that matches actualScreen, so the two fields must
	 * agree.
	 */
	private Fragment actualFragment;
	/**
	 * Menu type, a C.*_MENU constant, of the current screen; onCreate starts it at C.SEARCH_MENU.
	 */
	private int actualScreen;

	private List<ItemMenu> menuItems;
	private MenuAdapter menuAdapter;

	private TextView actionBarTitle;

	/**
	 * Set from outside through setIsInfoBox; while it is true, Back only hides the info box.
	 */
	private boolean isInfoBox = false;
	/**
	 * Raised by onActivityResult so that onPostResume opens the file list for the upload just
	 * started.
	 */
	private boolean setNewScreenFromParams = false;

	/**
	 * Upload parameters of the last picked file; onPostResume reads its privacy flag and folder
	 * from here.
	 */
	private LoadImageParams actualParams = null;
	/**
	 * While true, Back skips all screen routing and uses the default activity handling.
	 */
	private boolean isProgress = false;

	/**
	 * Kept for LogoutTask, which passes it to the ApiHelper progress and status calls.
	 */
	private Activity activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_screen);

		// On a fresh start the Home search fragment is added; after re-creation the fragment
		// manager restores the saved fragment instead.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new SearchFragment()).commit();
		}

		actionBarTitle = (TextView) findViewById(R.id.actionbar_title);
		ImageButton actionBarMenu = (ImageButton) findViewById(R.id.actionbar_menu_button);

		actionBarMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});

		actionBarMenu.setOnTouchListener(new CustomOnTouchListener());

		leftmenu = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftmenu.setDrawerListener(new DrawerLayout.DrawerListener() {

			public void onDrawerStateChanged(int newState) {
			}

			// Shift the main content along with the sliding drawer
			public void onDrawerSlide(View drawerView, float slideOffset) {
				View child = findViewById(R.id.main_screen_content);
				// The content moves by the drawer width times slideOffset, which runs from 0 when
				// closed to 1 when open. For example, a 300 px menu that is half open shifts the
				// content by 150 px.
				float moveFactor = (findViewById(R.id.main_menu).getWidth() * slideOffset);

				// Below Honeycomb there is no setTranslationX, so a zero-length TranslateAnimation
				// with fillAfter holds the content at the same offset.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					child.setTranslationX(moveFactor);
				else {
					TranslateAnimation anim = new TranslateAnimation(moveFactor, moveFactor, 0.0F, 0.0F);
					anim.setFillAfter(true);
					anim.setDuration(0L);
					child.startAnimation(anim);
				}
			}

			public void onDrawerOpened(View drawerView) {
			}

			public void onDrawerClosed(View drawerView) {
			}
		});

		menuItems = new ArrayList<>();

		// Header row; its action-bar title matches the wall title set when it is tapped.
		menuItems.add(new ItemMenu(0, R.string.action_bar_title_wall, C.PROFILE_MENU));

		// Index 1 must stay the Home item (type C.SEARCH_MENU). onKeyDown and onBackPressed use
		// menuItems.get(1) as the fallback screen.
		menuItems.add(new ItemMenu(R.string.menu_item_home, R.string.menu_item_home, C.SEARCH_MENU, R.drawable.iconhomemenu));
		menuItems.add(new ItemMenu(R.string.menu_item_search, R.string.menu_item_search, C.SEARCH_RESULT_MENU, R.drawable.iconsearch));
		menuItems.add(new ItemMenu(R.string.menu_item_public_files, R.string.menu_item_public_files, C.PUBLIC_FILES_MENU, R.drawable.iconpublicfiles));
		menuItems.add(new ItemMenu(R.string.menu_item_private_files, R.string.menu_item_private_files, C.PRIVATE_FILES_MENU, R.drawable.iconprivatefiles));
		menuItems.add(new ItemMenu(R.string.menu_item_downloaded, R.string.menu_item_downloaded, C.DOWNLOADED_MENU, R.drawable.icondownloaded));
		menuItems.add(new ItemMenu(R.string.menu_item_want_download, R.string.menu_item_want_download, C.WANT_DOWNLOAD_MENU, R.drawable.icondownloadlater));
		menuItems.add(new ItemMenu(R.string.menu_item_history, R.string.menu_item_history, C.HISTORY_MENU, R.drawable.icondownloadhistory));
		menuItems.add(new ItemMenu(R.string.menu_item_settings, R.string.menu_item_settings, C.SETTINGS_MENU, R.drawable.iconsettings));
		menuItems.add(new ItemMenu(R.string.menu_item_logout, R.string.menu_item_logout, C.LOGOUT_MENU, R.drawable.iconlogout));
		// The adapter holds this same list, and drawer positions match the order in which items
		// were added above.
		menuAdapter = new MenuAdapter(menuItems, this);

		menuList = (ListView) findViewById(R.id.left_menu);
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(new OnMenuItemClick());

		// Matches the SearchFragment added at start, so the highlight and Back routing begin on
		// Home.
		actualScreen = C.SEARCH_MENU;
		activity = this;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	@Override
	public void setTitle(int resouce) {
		// Writes the title into the custom action-bar TextView instead of the window title.
		actionBarTitle.setText(resouce);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false shows no options menu; the menu key toggles the drawer in onKeyDown
		// instead.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean back;

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleMenu();
			back = true;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			// Index 1 is the Home item, so the title shown is the Home title.
			setNewScreen(new SearchFragment(), menuItems.get(1).getActionBarDisplayName());
			back = true;
		} else {
			back = super.onKeyDown(keyCode, event);
		}

		return back;
	}

	@Override
	public void onBackPressed() {
		// Checks run in order: an info box takes precedence over everything, then a running
		// progress, then the current screen's own handling.
		if (isInfoBox) {
			ApiHelper.hideInfoBox(this);
		} else if (isProgress) {
			super.onBackPressed();
		} else if (actualScreen == C.PRIVATE_FILES_MENU || actualScreen == C.PUBLIC_FILES_MENU) {
			// At the root folder "/", Back leaves the list for Home; in a deeper folder the
			// fragment handles Back itself.
			if (((ListFilesFragment) actualFragment).getActualPath().equals("/")) {
				// The type comes from the Home item at index 1, which is C.SEARCH_MENU.
				actualScreen = menuItems.get(1).getMenuType();
				setNewScreen(new SearchFragment(), menuItems.get(1).getActionBarDisplayName());
			} else
				((ListFilesFragment) actualFragment).onBackPressed();
		} else if (actualScreen == C.HISTORY_MENU) {
			// While the fragment's isMenuShow is true, Back goes to the fragment; otherwise it
			// returns Home. The downloaded screen below works the same way.
			if (((HistoryFragment) actualFragment).isMenuShow()) {
				((HistoryFragment) actualFragment).onBackPressed();
			} else {
				actualScreen = menuItems.get(1).getMenuType();
				setNewScreen(new SearchFragment(), menuItems.get(1).getActionBarDisplayName());
			}
		} else if (actualScreen == C.DOWNLOADED_MENU) {
			if (((DownloadedFragment) actualFragment).isMenuShow()) {
				((DownloadedFragment) actualFragment).onBackPressed();
			} else {
				actualScreen = menuItems.get(1).getMenuType();
				setNewScreen(new SearchFragment(), menuItems.get(1).getActionBarDisplayName());
			}
		} else if (actualScreen == C.SEARCH_MENU) {
			// Under C.SEARCH_MENU the fragment may be either a SearchResultFragment or a
			// SearchFragment. On a plain SearchFragment with nothing to hide, Back gets the
			// default handling, and so does any exception thrown by these casts or calls.
			try {
				if (actualFragment instanceof SearchResultFragment) {
					if (((SearchResultFragment) actualFragment).isSomethingToHide())
						((SearchResultFragment) actualFragment).onBackPressed();
					else {
						actualScreen = menuItems.get(1).getMenuType();
						setNewScreen(new SearchFragment(), menuItems.get(1).getActionBarDisplayName());
					}
				} else {
					if (((SearchFragment) actualFragment).isSomethingToHide())
						((SearchFragment) actualFragment).onBackPressed();
					else
						super.onBackPressed();
				}

			} catch (Exception ex) {
				super.onBackPressed();
			}
		} else if (actualScreen == C.SEARCH_RESULT_MENU) {
			// Same as the C.SEARCH_MENU case, except that a SearchFragment with nothing to hide
			// returns to Home instead of using the default Back.
			try {
				if (actualFragment instanceof SearchResultFragment) {
					if (((SearchResultFragment) actualFragment).isSomethingToHide())
						((SearchResultFragment) actualFragment).onBackPressed();
					else {
						actualScreen = menuItems.get(1).getMenuType();
						setNewScreen(new SearchFragment(), menuItems.get(1).getActionBarDisplayName());
					}
				} else {
					if (((SearchFragment) actualFragment).isSomethingToHide())
						((SearchFragment) actualFragment).onBackPressed();
					else {
						actualScreen = menuItems.get(1).getMenuType();
						setNewScreen(new SearchFragment(), menuItems.get(1).getActionBarDisplayName());
					}
				}

			} catch (Exception ex) {
				super.onBackPressed();
			}
		} else if (actualScreen == C.WANT_DOWNLOAD_MENU) {
			// This screen and the upload and settings screens ask the fragment isSomethingToHide
			// first. If nothing is to be hidden they return Home, and if an exception is thrown,
			// such as a failed cast, default Back handling runs.
			try {
				if (((WantDownloadFragment) actualFragment).isSomethingToHide())
					((WantDownloadFragment) actualFragment).onBackPressed();
				else {
					actualScreen = menuItems.get(1).getMenuType();
					setNewScreen(new SearchFragment(), menuItems.get(1).getActionBarDisplayName());
				}
			} catch (Exception ex) {
				super.onBackPressed();
			}
		} else if (actualScreen == C.UPLOAD_MENU) {
			try {
				if (((UploadFragment) actualFragment).isSomethingToHide())
					((UploadFragment) actualFragment).onBackPressed();
				else {
					actualScreen = menuItems.get(1).getMenuType();
					setNewScreen(new SearchFragment(), menuItems.get(1).getActionBarDisplayName());
				}
			} catch (Exception ex) {
				super.onBackPressed();
			}
		} else if (actualScreen == C.SETTINGS_MENU) {
			try {
				if (((SettingsFragment) actualFragment).isSomethingToHide())
					((SettingsFragment) actualFragment).onBackPressed();
				else {
					actualScreen = menuItems.get(1).getMenuType();
					setNewScreen(new SearchFragment(), menuItems.get(1).getActionBarDisplayName());
				}
			} catch (Exception ex) {
				super.onBackPressed();
			}
		} else if (actualScreen == C.MOVE_MENU) {
			// Here the fragment always gets Back, and the activity switches to Home only if that
			// call throws.
			try {
				((MoveFragment) actualFragment).onBackPressed();
			} catch (Exception ex) {
				actualScreen = menuItems.get(1).getMenuType();
				setNewScreen(new SearchFragment(), menuItems.get(1).getActionBarDisplayName());
			}
		} else
			super.onBackPressed();
	}

	private void toggleMenu() {
		// Rebuilding the rows first lets MenuAdapter repaint the highlight for the current
		// actualScreen before the drawer is shown.
		menuAdapter.notifyDataSetChanged();
		ApiHelper.hideSoftKeyboard(this);
		if (leftmenu.isDrawerOpen(Gravity.LEFT))
			leftmenu.closeDrawers();
		else
			leftmenu.openDrawer(Gravity.LEFT);
	}

	/**
	 * Clears the stored login, clears the password and turns autologin off. The server logout then
	 * runs in the background with User's token, and User is cleared once it has ended.
	 */
	private void logoutUser() {
		ApiHelper.saveToPrefs(this, C.LOGIN_PREFERENCE_KEY, "");
		ApiHelper.saveToPrefs(this, C.PASSWORD_PREFERENCE_KEY, "");
		ApiHelper.saveToPrefs(this, C.AUTOLOGIN_PREFERENCE_KEY, C.AUTOLOGIN_PREFERENCE_NO);

		// The task receives this activity as its Context, and doInBackground builds the Api from
		// it.
		ApiHelper.executeAsyncTask(new LogoutTask(), this);
	}

	/**
	 * Sets the title, hides the keyboard and replaces the content frame with fragment. It leaves
	 * actualScreen unchanged, so every caller that changes screens sets actualScreen itself.
	 */
	public void setNewScreen(Fragment fragment, int title) {
		setTitle(title);
		ApiHelper.hideSoftKeyboard(this);
		actualFragment = fragment;
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.content_frame, fragment);
		fragmentTransaction.commit();
	}

	/**
	 * Records fragment as the current one without any transaction; Back routing and uploads then
	 * cast it according to actualScreen.
	 */
	public void setActualFragment(Fragment fragment) {
		actualFragment = fragment;
	}

	public void setActualScreen(int screen) {
		actualScreen = screen;
	}

	public int getActualScreen() {
		return actualScreen;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Without result data nothing happens.
		if (null != data) {
			Uri selectedImageUri = data.getData();
			// AddHelp.getPath turns the returned Uri into a file path. If it yields null, new File
			// throws and the method returns without uploading.
			String imagepath = AddHelp.getPath(this, selectedImageUri);

			File realFile;
			try {
				realFile = new File(imagepath);
			} catch (Exception ex) {
				return;
			}

			SearchFile file = new SearchFile();
			file.setName(realFile.getName());
			// The size is the file length in bytes written as a string; for example, a 2048-byte
			// file gives "2048".
			file.setSize(realFile.length() + "");
			Log.d("asdaa: ", realFile.getName() + ", " + realFile.length());
			OfflineUser.fillLastLoggedUser(getApplicationContext());

			LoadImageParams param = null;

			// Only screens C.SEARCH_MENU, C.PRIVATE_FILES_MENU and C.PUBLIC_FILES_MENU choose a destination.
			// Home uploads to "/" with the same flag as the private list (C.PRIVATE_FILES_MENU), and the
			// file lists upload to their open folder.
			if (actualScreen == C.SEARCH_MENU) {
				param = new LoadImageParams(file, imagepath, this, true, false, "/");
			} else if (actualScreen == C.PRIVATE_FILES_MENU) {
				param = new LoadImageParams(file, imagepath, this, true, false, ((ListFilesFragment) actualFragment).getActualPath());
			} else if (actualScreen == C.PUBLIC_FILES_MENU) {
				param = new LoadImageParams(file, imagepath, this, false, false, ((ListFilesFragment) actualFragment).getActualPath());
			}

			param.setFileName(realFile.getName());
			param.setFileSize(realFile.length() + "");

			// The upload is registered in Cache before the task starts. Opening its file list
			// waits for onPostResume, through the flag and actualParams set below.
			Cache.getInstance().addFileUploader(param);
			ApiHelper.executeAsyncTask(new FileUpload(), param);
			setNewScreenFromParams = true;
			actualParams = param;
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		if (setNewScreenFromParams) {
			// The flag is cleared before the switch, so each picked file opens its list only once.
			setNewScreenFromParams = false;
			// Only screen C.PUBLIC_FILES_MENU gets the public-files title. Uploads started from Home or the private
			// list get the private-files title.
			setNewScreen(ListFilesFragment.newInstance(actualParams.isPrivate(), actualParams.getFolder()),
					actualScreen == C.PUBLIC_FILES_MENU ? R.string.menu_item_public_files : R.string.menu_item_private_files);
		}
	}

	public void setIsInfoBox(boolean isOrNo) {
		isInfoBox = isOrNo;
	}

	public void setIsProgress(boolean isOrNo) {
		isProgress = isOrNo;
	}

	private class OnMenuItemClick implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Set before the switch, so logout (C.LOGOUT_MENU) also becomes the current screen.
			actualScreen = menuItems.get(position).getMenuType();
			// Each menu type builds a new fragment and passes the item's action-bar title. File
			// lists open at "/", private with true and public with false, and the search-result
			// screen reopens the last search held in Cache. Logout shows no new fragment.
			switch (menuItems.get(position).getMenuType()) {
				case C.PROFILE_MENU:
					setNewScreen(new WallFragment(), R.string.action_bar_title_wall);
					break;
				case C.PUBLIC_FILES_MENU:
					setNewScreen(ListFilesFragment.newInstance(false, "/"), menuItems.get(position).getActionBarDisplayName());
					break;
				case C.PRIVATE_FILES_MENU:
					setNewScreen(ListFilesFragment.newInstance(true, "/"), menuItems.get(position).getActionBarDisplayName());
					break;
				case C.WANT_DOWNLOAD_MENU:
					setNewScreen(new WantDownloadFragment(), menuItems.get(position).getActionBarDisplayName());
					break;
				case C.HISTORY_MENU:
					setNewScreen(new HistoryFragment(), menuItems.get(position).getActionBarDisplayName());
					break;
				case C.SETTINGS_MENU:
					setNewScreen(new SettingsFragment(), menuItems.get(position).getActionBarDisplayName());
					break;
				case C.VIP_MENU:
					setNewScreen(new VIPFragment(), menuItems.get(position).getActionBarDisplayName());
					break;
				case C.LOGOUT_MENU:
					logoutUser();
					break;
				case C.SEARCH_MENU:
					setNewScreen(new SearchFragment(), menuItems.get(position).getActionBarDisplayName());
					break;
				case C.SEARCH_RESULT_MENU:
					setNewScreen(SearchResultFragment.newInstance(Cache.getInstance().getLastWhatSearch()), menuItems.get(position).getActionBarDisplayName());
					break;
				case C.DOWNLOADED_MENU:
					setNewScreen(new DownloadedFragment(), menuItems.get(position).getActionBarDisplayName());
					break;
			}
			// Runs after every pick; because the click came from the open drawer, this closes it
			// and refreshes the row highlight.
			toggleMenu();
		}
	}

	/**
	 * Shows a progress box, runs the server logout off the main thread, then clears User and moves
	 * to the login screen.
	 */
	private class LogoutTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ApiHelper.showProgress(activity, R.string.progress_logout);
		}

		@Override
		protected Void doInBackground(Context... params) {
			try {
				// An expired token or a missing network is ignored, so the local logout still
				// finishes.
				new Api(params[0]).logoutUser();
			} catch (TokenExpiredException ignored) {
			} catch (NoNetworkErrorException ignored) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// User is cleared whether or not the server call succeeded, and any exception from the
			// UI steps after it is swallowed.
			User.clear();
			try {
				ApiHelper.hideInfoBox(activity);
				ApiHelper.showOKStatus(activity, R.string.info_logout);
				ApiHelper.showLoginScreen(MainScreen.this);
			} catch (Exception ex) {
				// do nothing
			}
		}
	}

}
