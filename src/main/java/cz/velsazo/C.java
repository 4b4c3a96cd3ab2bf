/*
 * Holds app-wide constants and a few mutable global settings as static fields: numeric result,
 * file-state, fragment and menu codes, preference keys and values, server addresses, debug
 * switches, text sizes and default extension lists. The numeric codes are distinct only within
 * their own group, so compare a value only against constants of the group it came from.
 */
package cz.velsazo;

public class C {
	/**
	 * Result codes. KO_TOKEN_EXPIRED further down reuses 5, the same value as KO_SERVER_ERROR, so
	 * a switch over these codes cannot tell the two apart.
	 */
	public final static int OK_ALL = 1;
	public final static int KO_NO_NETWORK = 2;
	public final static int KO_BAD_LOGIN = 3;
	public final static int KO_SERVER_ERROR = 5;
	
	/**
	 * File states share numbers with the result codes above, e.g. FILE_FAILED_DOWNLOAD and
	 * KO_NO_NETWORK are both 2, so keep the two kinds in separate variables.
	 */
	public final static int FILE_DOWNLOADING = 4;
	public final static int FILE_FAILED_DOWNLOAD = 2;
	public final static int FILE_OFFLINE = 1;
	public final static int FILE_NOT_OFFLINE = 3;
	

	public final static int KO_BAD_PASSWORD = 4;
	public final static int KO_USER_EXISTS = 6;
	public final static int KO_TOKEN_EXPIRED= 5;
	public final static int LOGIN_FRAGMENT = 1;// pro volbu fragmentu
	public final static int LOST_FRAGMENT = 3;
	public final static int REGISTER_FRAGMENT = 2;
	public final static int PROFILE_MENU = 1;
	public final static int PUBLIC_FILES_MENU = 2;
	public final static int PRIVATE_FILES_MENU = 3;
	public final static int WANT_DOWNLOAD_MENU = 4;
	/**
	 * INFO_BOX shares 4 with WANT_DOWNLOAD_MENU; the menu codes otherwise run from 1 to 13 without
	 * gaps.
	 */
	public final static int INFO_BOX = 4;
	public final static int HISTORY_MENU = 5;
	public final static int SETTINGS_MENU = 6;
	public final static int VIP_MENU = 7;
	public final static int LOGOUT_MENU = 8;
	public final static int SEARCH_MENU = 9;
	public final static int UPLOAD_MENU = 10;
	public final static int MOVE_MENU = 11;
	public final static int SEARCH_RESULT_MENU = 12;
	public final static int DOWNLOADED_MENU = 13;

	public final static int SELECT_IMAGE = 1;
	public final static int SELECT_VIDEO = 2;
	
	/**
	 * These strings are not final, so any code can reassign them at run time. The key text is the
	 * string content, not the field name: LOGIN_PREFERENCE_KEY holds "LOGIN_PREFERENCE".
	 */
	public  static String AUTOLOGIN_PREFERENCE_YES = "AUTOLOGIN_PREFERENCE_YES";
	public  static String AUTOLOGIN_PREFERENCE_NO = "AUTOLOGIN_PREFERENCE_NO";
	public  static String AUTOLOGIN_PREFERENCE_KEY = "AUTOLOGIN_PREFERENCE_KEY";
	public  static String ALLOWOFFLINE_PREFERENCE_KEY = "ALLOWOFFLINE_PREFERENCE_KEY";
	public  static String ALLOWOFFLINE_PREFERENCE_YES = "ALLOWOFFLINE_PREFERENCE_YES";
	public  static String ALLOWOFFLINE_PREFERENCE_NO = "ALLOWOFFLINE_PREFERENCE_NO";
	public  static String PASSWORD_PREFERENCE_KEY = "PASSWORD_PREFERENCE_KEY";
	public  static String LOGIN_PREFERENCE_KEY = "LOGIN_PREFERENCE";
	
	
	public static String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
	//pro bitmapy
	public static long cacheMaxSize = 5000 * 1000;
	
	/**
	 * pri vyvoji by melo byt true
	 */
	public static boolean debug = true;
	//zobrazuje odpoved z http dotazu
	public static boolean debugResponse = false;
	
	public static String API_URL = "https://velsazo.cz/api/";
	/**
	 * Address FileUpload posts the multipart upload to.
	 */
	public static String UPLOAD_URL = "https://upload.velsazo.cz/api/upload/index.php";
	/**
	 * WEB_URL and WEB_URL1 differ only by the trailing slash; pick the one that fits how the rest
	 * of the address is joined on.
	 */
	public static String WEB_URL = "http://velsazo.cz/";
	public static String WEB_URL1 = "http://velsazo.cz";
	
	//navratove statusy
	public static String OK_STATUS = "OK";
	/**
	 * KO_STATUS holds "FATAL", so status checks must compare against these fields and not against
	 * the letters in their names.
	 */
	public static String KO_STATUS = "FATAL";
	
	//report pro kontrolu spojeni
	public static String USER_LOGIN_OK = "USER_LOGIN_OK";
	
	//priznak zda je spojeni k dispozici
	public static boolean isOnline = true;
	
	//priznak pro default rozliseni textu
	public final static int text_size_26 = 13;
	
	/**
	 * Each text size is half the number in its name: text_size_26 is 13, text_size_30 is 15 and
	 * text_size_48 is 24.
	 */
	public final static int text_size_30 = 15;
	
	public final static int text_size_48 = 24;
	
	//seznam defaultnich priponek
	public final static String imageDefault = "bmp gif jpg jpeg jpe psd png svg svgz tiff tif";
	/**
	 * Like imageDefault, each list is one lowercase string with extensions separated by single
	 * spaces and written without dots.
	 */
	public final static String audioDefault = "mp3 mpga mpega mp2 wav m4a";
	public final static String videoDefault = "mpeg mpg mpe m2v qt mov mp4 m4v flv wmv avi webm 3gp 3g2 rv mkv";
	public final static String textDefault = "asc txt text diff log html htm xhtml css csv rtf";
}
