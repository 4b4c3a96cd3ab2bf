/*
 * Stores file listings in one local SQLite table. Each row is a SearchFile plus a path and three
 * text flags, "1" or "0", for private, public and history listings. Downloaded files are marked by
 * the path value "DOWNLOADED" with all three flags "0". Every public method opens its own
 * DatabaseHelper, runs one insert, delete or query, and closes the helper again. Queries sort by
 * name in descending order, and convertToList then moves folders ahead of other entries.
 */
package cz.velsazo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class OfflineFile {
	  /**
	   * Column names. Every column except _id is created as TEXT, so numbers such as size or votes
	   * are stored and read back as strings.
	   */
	  public static final String COLUMN_ID = "_id";
	  public static final String COLUMN_IDENT = "ident"; 
	  public static final String COLUMN_NAME = "name"; 
	  public static final String COLUMN_SIZE = "size"; 
	  public static final String COLUMN_QUEUED = "queued"; 
	  public static final String COLUMN_ADULT = "adult"; 
	  public static final String COLUMN_POSITIVE_VOTE = "positiveVotes"; 
	  public static final String COLUMN_NEGATIVE_VOTE = "negativeVotes"; 
	  public static final String COLUMN_STARTED_AT = "startedAt"; 
	  public static final String COLUMN_ENDED_AT = "endedAt"; 
	  public static final String COLUMN_CREATED = "created"; 
	  public static final String COLUMN_DEMUXER = "demuxer"; 
	  public static final String COLUMN_FORMAT = "format"; 
	  public static final String COLUMN_HEIGHT = "height"; 
	  public static final String COLUMN_WIDTH = "width"; 
	  public static final String COLUMN_LENGHT = "length"; 
	  public static final String COLUMN_FPS = "fps";
	  public static final String COLUMN_PATH = "path";  
	  public static final String COLUMN_PRIVATE = "private"; 
	  public static final String COLUMN_PUBLIC = "public"; 
	  public static final String COLUMN_HISTORY = "history"; 
	  public static final String COLUMN_TYPE = "type";
	  
	  /**
	   * Changing the database file name makes the helper open a new, empty database.
	   */
	  protected static final String DATABASE_NAME = "webshare_files";
	  /**
	   * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, which drops the
	   * table and every saved row.
	   */
	  protected static final int DATABASE_VERSION = 1;
	  protected static final String TB_NAME = "wb_files";
	  /**
	   * Sorts by name in reverse order; convertToList keeps this order within the folders and
	   * within the other entries.
	   */
	  protected static final String ORDER_BY = COLUMN_NAME + " DESC";
	  
	/**
	 * Projection used by every query. It includes _id and the path and flag columns, but
	 * convertToList copies none of them into the SearchFile.
	 */
	public final static String[] columns = new String[] {
		COLUMN_ID,
		COLUMN_IDENT,
		COLUMN_NAME,
		COLUMN_SIZE,
		COLUMN_QUEUED,
		COLUMN_ADULT,
		COLUMN_POSITIVE_VOTE,
		COLUMN_NEGATIVE_VOTE,
		COLUMN_STARTED_AT,
		COLUMN_ENDED_AT,
		COLUMN_CREATED,
		COLUMN_DEMUXER,
		COLUMN_FORMAT,
		COLUMN_HEIGHT,
		COLUMN_WIDTH,
		COLUMN_LENGHT,
		COLUMN_FPS,
		COLUMN_PATH,
		COLUMN_PRIVATE,
		COLUMN_PUBLIC,
		COLUMN_HISTORY,
		COLUMN_TYPE
	};
	
	/**
	 * Creates the table on first open and rebuilds it from scratch when the version changes.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {
		  DatabaseHelper(Context context) {
			    super(context, DATABASE_NAME, null, DATABASE_VERSION);
		  }
		@Override
		public void onCreate(SQLiteDatabase db) {
			 // Queries look up columns by name, so this column order does not have to match the
			 // columns array.
			 String databaseCreate = "CREATE TABLE " + TB_NAME + " (" +
					 COLUMN_ID + " INTEGER PRIMARY KEY," +
					 COLUMN_IDENT + " TEXT," +
					 COLUMN_NAME + " TEXT," +
					 COLUMN_SIZE + " TEXT," +
					 COLUMN_QUEUED + " TEXT," +
					 COLUMN_ADULT + " TEXT," +
					 COLUMN_POSITIVE_VOTE + " TEXT," +
					 COLUMN_NEGATIVE_VOTE + " TEXT," +
					 COLUMN_STARTED_AT + " TEXT," +
					 COLUMN_ENDED_AT + " TEXT," +
					 COLUMN_CREATED + " TEXT," +
					 COLUMN_DEMUXER + " TEXT," +
					 COLUMN_FORMAT + " TEXT," +
					 COLUMN_HEIGHT + " TEXT," +
					 COLUMN_WIDTH + " TEXT," +
					 COLUMN_LENGHT + " TEXT," +
					 COLUMN_FPS + " TEXT," +
					 COLUMN_PATH + " TEXT," +
					 COLUMN_PRIVATE + " TEXT," +
					 COLUMN_PUBLIC + " TEXT," +
					 COLUMN_HISTORY + " TEXT," +
					 COLUMN_TYPE + " TEXT);"
					 ;
			  db.execSQL(databaseCreate);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Drops the table first so that the CREATE TABLE in onCreate does not fail on an
			// existing table; no rows are carried over.
			db.execSQL("DROP TABLE IF EXISTS " +  TB_NAME);
		    onCreate(db);
		}	  
	}
	
	/**
	 * Deletes only the private-listing rows for exactly this path; public, history and downloaded
	 * rows at the same path stay. The path is bound through the placeholder, not pasted into the
	 * SQL.
	 */
	public static void clearPrivateFilesAtPath(Context context, String actualPath) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] selectionsArgs = new String[] {actualPath, "1"};
		String where = COLUMN_PATH + "= ? AND " + COLUMN_PRIVATE + "= ?";
		db.delete(TB_NAME, where, selectionsArgs);
		helper.close();
	}
	
	/**
	 * Same as clearPrivateFilesAtPath but matches on the public flag.
	 */
	public static void clearPublicFilesAtPath(Context context, String actualPath) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] selectionsArgs = new String[] {actualPath, "1"};
		String where = COLUMN_PATH + "= ? AND " + COLUMN_PUBLIC + "= ?";
		db.delete(TB_NAME, where, selectionsArgs);
		helper.close();
	}
	
	/**
	 * Deletes every history row, whatever its path.
	 */
	public static void clearHistoryFiles(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] selectionsArgs = new String[] {"1"};
		String where = COLUMN_HISTORY + "= ?";
		db.delete(TB_NAME, where, selectionsArgs);
		helper.close();
	}
	
	/**
	 * Deletes by ident within the downloaded set; if the same ident was added more than once, all
	 * of those rows go.
	 */
	public static void clearDownloadedFile(Context context, SearchFile sf){
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] selectionsArgs = new String[] {"DOWNLOADED", sf.getIdent()};
		String where = COLUMN_PATH + "= ? AND " + COLUMN_IDENT + "= ?";
		db.delete(TB_NAME, where, selectionsArgs);
		helper.close();
	}
		
	/**
	 * Always inserts a new row, so adding the same file twice gives two rows; to replace a
	 * listing, clear its path first and then add each entry.
	 */
	public static void addPublicFile(Context context, String path, SearchFile sf) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues row = new ContentValues();
		row.put(COLUMN_IDENT, sf.getIdent());
		row.put(COLUMN_NAME, sf.getName());
		row.put(COLUMN_SIZE, sf.getSize());
		row.put(COLUMN_QUEUED, sf.getQueued());
		row.put(COLUMN_ADULT, sf.getAdult());
		row.put(COLUMN_POSITIVE_VOTE, sf.getPositiveVotes());
		row.put(COLUMN_NEGATIVE_VOTE, sf.getNegativeVotes());
		row.put(COLUMN_STARTED_AT, sf.getStartedAt());
		row.put(COLUMN_ENDED_AT, sf.getEndedAt());
		row.put(COLUMN_CREATED, sf.getCreated());
		row.put(COLUMN_DEMUXER, sf.getDemuxer());
		row.put(COLUMN_FORMAT, sf.getFormat());
		row.put(COLUMN_HEIGHT, sf.getHeight());
		row.put(COLUMN_WIDTH, sf.getWidth());
		row.put(COLUMN_LENGHT, sf.getLength());
		row.put(COLUMN_FPS, sf.getFps());
		row.put(COLUMN_PATH, path);
		// A public listing row has only the public flag set to "1".
		row.put(COLUMN_PRIVATE, "0");
		row.put(COLUMN_PUBLIC, "1");
		row.put(COLUMN_HISTORY, "0");
		row.put(COLUMN_TYPE, sf.getType());
		db.insert(TB_NAME, null, row);
		helper.close();
	}
	
	/**
	 * The path is fixed to "DOWNLOADED" and all three flags are "0", so the flag-based queries
	 * never return this row; only getDownloadedFiles does.
	 */
	public static void addDownloadedFile(Context context, SearchFile sf) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues row = new ContentValues();
		row.put(COLUMN_IDENT, sf.getIdent());
		row.put(COLUMN_NAME, sf.getName());
		row.put(COLUMN_SIZE, sf.getSize());
		row.put(COLUMN_QUEUED, sf.getQueued());
		row.put(COLUMN_ADULT, sf.getAdult());
		row.put(COLUMN_POSITIVE_VOTE, sf.getPositiveVotes());
		row.put(COLUMN_NEGATIVE_VOTE, sf.getNegativeVotes());
		row.put(COLUMN_STARTED_AT, sf.getStartedAt());
		row.put(COLUMN_ENDED_AT, sf.getEndedAt());
		row.put(COLUMN_CREATED, sf.getCreated());
		row.put(COLUMN_DEMUXER, sf.getDemuxer());
		row.put(COLUMN_FORMAT, sf.getFormat());
		row.put(COLUMN_HEIGHT, sf.getHeight());
		row.put(COLUMN_WIDTH, sf.getWidth());
		row.put(COLUMN_LENGHT, sf.getLength());
		row.put(COLUMN_FPS, sf.getFps());
		row.put(COLUMN_PATH, "DOWNLOADED");
		row.put(COLUMN_PRIVATE, "0");
		row.put(COLUMN_PUBLIC, "0");
		row.put(COLUMN_HISTORY, "0");
		row.put(COLUMN_TYPE, sf.getType());
		db.insert(TB_NAME, null, row);
		helper.close();
	}
	
	
	/**
	 * The path is stored, but getHistoryFiles and clearHistoryFiles ignore it and act on all
	 * history rows.
	 */
	public static void addHistoryFile(Context context, String path, SearchFile sf) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues row = new ContentValues();
		row.put(COLUMN_IDENT, sf.getIdent());
		row.put(COLUMN_NAME, sf.getName());
		row.put(COLUMN_SIZE, sf.getSize());
		row.put(COLUMN_QUEUED, sf.getQueued());
		row.put(COLUMN_ADULT, sf.getAdult());
		row.put(COLUMN_POSITIVE_VOTE, sf.getPositiveVotes());
		row.put(COLUMN_NEGATIVE_VOTE, sf.getNegativeVotes());
		row.put(COLUMN_STARTED_AT, sf.getStartedAt());
		row.put(COLUMN_ENDED_AT, sf.getEndedAt());
		row.put(COLUMN_CREATED, sf.getCreated());
		row.put(COLUMN_DEMUXER, sf.getDemuxer());
		row.put(COLUMN_FORMAT, sf.getFormat());
		row.put(COLUMN_HEIGHT, sf.getHeight());
		row.put(COLUMN_WIDTH, sf.getWidth());
		row.put(COLUMN_LENGHT, sf.getLength());
		row.put(COLUMN_FPS, sf.getFps());
		row.put(COLUMN_PATH, path);
		row.put(COLUMN_PRIVATE, "0");
		row.put(COLUMN_PUBLIC, "0");
		row.put(COLUMN_HISTORY, "1");
		row.put(COLUMN_TYPE, sf.getType());
		db.insert(TB_NAME, null, row);
		helper.close();
	}
	
	/**
	 * Same columns as addPublicFile, with only the private flag set to "1".
	 */
	public static void addPrivateFile(Context context, String path, SearchFile sf) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		ContentValues row = new ContentValues();
		row.put(COLUMN_IDENT, sf.getIdent());
		row.put(COLUMN_NAME, sf.getName());
		row.put(COLUMN_SIZE, sf.getSize());
		row.put(COLUMN_QUEUED, sf.getQueued());
		row.put(COLUMN_ADULT, sf.getAdult());
		row.put(COLUMN_POSITIVE_VOTE, sf.getPositiveVotes());
		row.put(COLUMN_NEGATIVE_VOTE, sf.getNegativeVotes());
		row.put(COLUMN_STARTED_AT, sf.getStartedAt());
		row.put(COLUMN_ENDED_AT, sf.getEndedAt());
		row.put(COLUMN_CREATED, sf.getCreated());
		row.put(COLUMN_DEMUXER, sf.getDemuxer());
		row.put(COLUMN_FORMAT, sf.getFormat());
		row.put(COLUMN_HEIGHT, sf.getHeight());
		row.put(COLUMN_WIDTH, sf.getWidth());
		row.put(COLUMN_LENGHT, sf.getLength());
		row.put(COLUMN_FPS, sf.getFps());
		row.put(COLUMN_PATH, path);
		row.put(COLUMN_PRIVATE, "1");
		row.put(COLUMN_PUBLIC, "0");
		row.put(COLUMN_HISTORY, "0");
		row.put(COLUMN_TYPE, sf.getType());
		db.insert(TB_NAME, null, row);
		helper.close();
	}

	/**
	 * Matches on path and private flag. The list is built and the cursor closed before the helper
	 * is closed.
	 */
	public static List<SearchFile> getPrivateFiles(Context context, String actualDir) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] selectionsArgs = new String[] {actualDir, "1"};
		String where = COLUMN_PATH + "= ? AND " + COLUMN_PRIVATE + "= ?";
		Cursor c = db.query(TB_NAME, columns, where, selectionsArgs, null, null, ORDER_BY);
		List<SearchFile> list = convertToList(c);
		helper.close();
		return list;
	}
	
	/**
	 * Same as getPrivateFiles but matches on the public flag.
	 */
	public static List<SearchFile> getPublicFiles(Context context, String actualDir) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] selectionsArgs = new String[] {actualDir, "1"};
		String where = COLUMN_PATH + "= ? AND " + COLUMN_PUBLIC + "= ?";
		Cursor c = db.query(TB_NAME, columns, where, selectionsArgs, null, null, ORDER_BY);
		List<SearchFile> list = convertToList(c);
		helper.close();
		return list;
	}
	
	/**
	 * Returns all history rows, whatever their path.
	 */
	public static List<SearchFile> getHistoryFiles(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] selectionsArgs = new String[] {"1"};
		String where = COLUMN_HISTORY + "= ?";
		Cursor c = db.query(TB_NAME, columns, where, selectionsArgs, null, null, ORDER_BY);
		List<SearchFile> list = convertToList(c);
		helper.close();
		return list;
	}
	
	public static List<SearchFile> getDownloadedFiles(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String[] selectionsArgs = new String[] {"DOWNLOADED"};
		// Only the path is checked, so any row whose path is "DOWNLOADED" is returned here,
		// whatever its flags.
		String where = COLUMN_PATH + "= ?";
		Cursor c = db.query(TB_NAME, columns, where, selectionsArgs, null, null, ORDER_BY);
		List<SearchFile> list = convertToList(c);
		helper.close();
		return list;
	}

	// slozky jsou vraceny pred soubory
	private static List<SearchFile> convertToList(Cursor c) {
		// Non-folder entries are collected here and appended after the folders at the end.
		ArrayList<SearchFile> list = new ArrayList<SearchFile>();
		ArrayList<SearchFile> directories = new ArrayList<SearchFile>();
		// On an empty result moveToFirst fails and isAfterLast is already true, so an empty list
		// is returned.
		c.moveToFirst();
		while(!c.isAfterLast()){
			SearchFile sf = new SearchFile();
			sf.setIdent(c.getString(c.getColumnIndex(COLUMN_IDENT)));
			sf.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
			sf.setSize(c.getString(c.getColumnIndex(COLUMN_SIZE)));
			sf.setQueued(c.getString(c.getColumnIndex(COLUMN_QUEUED)));
			sf.setAdult(c.getString(c.getColumnIndex(COLUMN_ADULT)));
			sf.setPositiveVotes(c.getString(c.getColumnIndex(COLUMN_POSITIVE_VOTE)));
			sf.setNegativeVotes(c.getString(c.getColumnIndex(COLUMN_NEGATIVE_VOTE)));
			sf.setStartedAt(c.getString(c.getColumnIndex(COLUMN_STARTED_AT)));
			sf.setEndedAt(c.getString(c.getColumnIndex(COLUMN_ENDED_AT)));
			sf.setCreated(c.getString(c.getColumnIndex(COLUMN_CREATED)));
			sf.setDemuxer(c.getString(c.getColumnIndex(COLUMN_DEMUXER)));
			sf.setFormat(c.getString(c.getColumnIndex(COLUMN_FORMAT)));
			sf.setHeight(c.getString(c.getColumnIndex(COLUMN_HEIGHT)));
			sf.setWidth(c.getString(c.getColumnIndex(COLUMN_WIDTH)));
			sf.setLength(c.getString(c.getColumnIndex(COLUMN_LENGHT)));
			sf.setFps(c.getString(c.getColumnIndex(COLUMN_FPS)));
			sf.setType(c.getString(c.getColumnIndex(COLUMN_TYPE)));
			// Only the exact lowercase type "folder" counts as a directory. Rows read in
			// descending order as c (folder), b.txt, a (folder) come out as c, a, b.txt.
			if(sf.getType().equals("folder")) {
				directories.add(sf);
			} else {
				list.add(sf);
			}
			c.moveToNext();
		}
		// The cursor is closed here, so callers get only the copied SearchFile objects.
		c.close();
		directories.addAll(list);
		return directories;
	}
}
