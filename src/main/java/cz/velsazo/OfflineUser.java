/*
 * Saves a copy of the shared User singleton into a one-table SQLite database and restores it
 * later. updateUser clears the table, then copies the profile fields from User.getInstance() into
 * a new row. fillLastLoggedUser reads the first row back into that same singleton. Both go through
 * the nested helper, which builds the table on first open and rebuilds it empty whenever
 * DATABASE_VERSION rises. Each call opens its own helper and closes it before returning, so no
 * connection is held between calls.
 */
package cz.velsazo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class OfflineUser {
	
	/**
	 * Changing this name points the app at a new database file, so a user saved in the old file is
	 * no longer found.
	 */
	protected static final String DATABASE_NAME = "webshare_users";
    /**
     * Raising this makes onUpgrade drop the table, which discards the saved user.
     */
    protected static final int DATABASE_VERSION = 1;
    protected static final String TB_NAME = "wb_user";  
    
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_IDENT = "ident";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_EMAIL = "email";
    public static final String COLUMN_CREDITS = "credits";
    public static final String COLUMN_POINTS = "points";
    public static final String COLUMN_FILES = "files";
    public static final String COLUMN_BYTES = "bytes";
    public static final String COLUMN_SCORE_FILES = "scoreFiles";
    public static final String COLUMN_SCORE_BYTES = "scoreBytes";
    public static final String COLUMN_PRIVATE_FILES = "privateFiles";
    public static final String COLUMN_PRIVATE_BYTES = "privateBytes";
    public static final String COLUMN_PRIVATE_SPACE = "privateSpace";
    public static final String COLUMN_TESTER = "tester";
    public static final String COLUMN_ROLE = "role";
    public static final String COLUMN_VIP = "vip";
    public static final String COLUMN_VIP_DAYS = "vipDays";
    public static final String COLUMN_VIP_UNTIL = "vipUntil";
    
    /**
     * Projection used by fillLastLoggedUser. Values are read back by column name, so the order
     * here does not matter as long as every column that is read is listed.
     */
    public static final String columns[] = {
    	COLUMN_ID,
    	COLUMN_IDENT,
        COLUMN_USERNAME,
        COLUMN_EMAIL,
        COLUMN_CREDITS,
        COLUMN_POINTS,
        COLUMN_FILES,
        COLUMN_BYTES,
        COLUMN_SCORE_FILES,
        COLUMN_SCORE_BYTES,
        COLUMN_PRIVATE_FILES,
        COLUMN_PRIVATE_BYTES,
        COLUMN_PRIVATE_SPACE,
        COLUMN_TESTER,
        COLUMN_ROLE,
        COLUMN_VIP,
        COLUMN_VIP_DAYS,
        COLUMN_VIP_UNTIL
    };

    /**
     * A new helper is opened by each static method and closed at its end.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Every profile column is TEXT, so numbers written as Integer or Long come back
            // through getString as their decimal text; for example, points 42 reads back as "42".
            // The _id column is INTEGER PRIMARY KEY, so SQLite assigns it on insert, since
            // updateUser never supplies one.
            db.execSQL("CREATE TABLE " + TB_NAME + " (" +
            		COLUMN_ID + " INTEGER PRIMARY KEY," +
                    COLUMN_IDENT + " TEXT," +
                    COLUMN_USERNAME + " TEXT," +
                    COLUMN_EMAIL + " TEXT," +
                    COLUMN_CREDITS + " TEXT," +
                    COLUMN_POINTS + " TEXT," +
                    COLUMN_FILES + " TEXT," +
                    COLUMN_BYTES + " TEXT," +
                    COLUMN_SCORE_FILES + " TEXT," +
                    COLUMN_SCORE_BYTES + " TEXT," +
                    COLUMN_PRIVATE_FILES + " TEXT," +
                    COLUMN_PRIVATE_BYTES + " TEXT," +
                    COLUMN_PRIVATE_SPACE + " TEXT," +
                    COLUMN_TESTER + " TEXT," +
                    COLUMN_ROLE + " TEXT," +
                    COLUMN_VIP + " TEXT," +
                    COLUMN_VIP_DAYS + " TEXT," +
                    COLUMN_VIP_UNTIL + " TEXT" +
            ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// There is no migration: the old row is dropped and the table is recreated empty, so
        	// fillLastLoggedUser has nothing to restore until updateUser runs again.
        	db.execSQL("DROP TABLE IF EXISTS " + TB_NAME);
	        onCreate(db);
        }
    }
    
    /**
     * Removes every row, because delete is given no where clause.
     */
    private static void deleteOldUserInfo(Context context) {    	
    	DatabaseHelper dbHelper = new DatabaseHelper(context);        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        // Any exception from the delete is swallowed, so updateUser goes on to its insert even if
        // clearing failed.
        try {
            db.delete(TB_NAME, null, null);            
        } catch(Exception ex) {}
        
        dbHelper.close();
    }
    
    public static void updateUser(Context context) {
    	// Clearing first makes the newly inserted row the one that fillLastLoggedUser finds first.
    	deleteOldUserInfo(context);
    	
    	DatabaseHelper dbHelper = new DatabaseHelper(context);        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Reads from the singleton, so the singleton must already hold the values to save before
        // this is called.
        User user = User.getInstance();

        ContentValues dataToInsert = new ContentValues();
        
        // Neither token nor id is stored. On restore, id is reset to an empty string and token
        // keeps whatever the singleton already holds.
        dataToInsert.put(COLUMN_IDENT, user.getIdent());
        dataToInsert.put(COLUMN_USERNAME, user.getUsername());
        dataToInsert.put(COLUMN_EMAIL, user.getEmail());
        dataToInsert.put(COLUMN_CREDITS, user.getCredits());  
        // getPoints returns a parsed int, so text that won't parse is stored as 0; for example,
        // points "abc" is saved as 0 and restored as "0". The same applies to scoreFiles,
        // privateFiles, vipDays and privateSpace, which is a long.
        dataToInsert.put(COLUMN_POINTS, user.getPoints());
        // The raw files count is saved instead of getFiles, which subtracts private files. Saving
        // the computed value would make getFiles subtract them a second time after restore.
        dataToInsert.put(COLUMN_FILES, user.getFilesOrig());
        dataToInsert.put(COLUMN_BYTES, user.getBytes());
        dataToInsert.put(COLUMN_SCORE_FILES, user.getScoreFiles());
        dataToInsert.put(COLUMN_SCORE_BYTES, user.getScoreBytes());
        dataToInsert.put(COLUMN_PRIVATE_FILES, user.getPrivateFiles());
        dataToInsert.put(COLUMN_PRIVATE_BYTES, user.getPrivateBytes());
        dataToInsert.put(COLUMN_PRIVATE_SPACE, user.getPrivateSpace());
        dataToInsert.put(COLUMN_TESTER, user.getTester());
        dataToInsert.put(COLUMN_ROLE, user.getRole());
        // Stored as "1" or "0" so that setVip on restore makes isVip give the same answer.
        dataToInsert.put(COLUMN_VIP, user.isVip()?"1":"0");
        dataToInsert.put(COLUMN_VIP_DAYS, user.getVipDays());
        dataToInsert.put(COLUMN_VIP_UNTIL, user.getVipUntil());
        
        db.insert(TB_NAME, null, dataToInsert);       
        
        dbHelper.close();
    }
    
    /**
     * Overwrites the singleton's fields with the stored row. Precondition: updateUser has saved at
     * least one row, because fields are read straight from the cursor's first row.
     */
    public static void fillLastLoggedUser(Context context) {    	
    	DatabaseHelper dbHelper = new DatabaseHelper(context);        
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        Cursor cursor = db.query(
        		TB_NAME,
        		columns,
        		null,
        		null,
        		null,
        		null,
                null);
        
        cursor.moveToFirst();
        
        User user = User.getInstance();
        // No id is persisted, so the id is blanked rather than left over from a previous session.
        user.setId("");
        user.setIdent(cursor.getString(cursor.getColumnIndex(COLUMN_IDENT)));
        user.setUsername(cursor.getString(cursor.getColumnIndex(COLUMN_USERNAME)));
        user.setEmail(cursor.getString(cursor.getColumnIndex(COLUMN_EMAIL)));
        user.setCredits(cursor.getString(cursor.getColumnIndex(COLUMN_CREDITS)));
        user.setPoints(cursor.getString(cursor.getColumnIndex(COLUMN_POINTS)));
        user.setFiles(cursor.getString(cursor.getColumnIndex(COLUMN_FILES)));
        user.setBytes(cursor.getString(cursor.getColumnIndex(COLUMN_BYTES)));
        user.setScoreFiles(cursor.getString(cursor.getColumnIndex(COLUMN_SCORE_FILES)));
        user.setScoreBytes(cursor.getString(cursor.getColumnIndex(COLUMN_SCORE_BYTES)));
        user.setPrivateFiles(cursor.getString(cursor.getColumnIndex(COLUMN_PRIVATE_FILES)));
        user.setPrivateBytes(cursor.getString(cursor.getColumnIndex(COLUMN_PRIVATE_BYTES)));
        user.setPrivateSpace(cursor.getString(cursor.getColumnIndex(COLUMN_PRIVATE_SPACE)));
        user.setTester(cursor.getString(cursor.getColumnIndex(COLUMN_TESTER)));
        user.setRole(cursor.getString(cursor.getColumnIndex(COLUMN_ROLE)));
        user.setVip(cursor.getString(cursor.getColumnIndex(COLUMN_VIP)));
        user.setVipDays(cursor.getString(cursor.getColumnIndex(COLUMN_VIP_DAYS)));
        user.setVipUntil(cursor.getString(cursor.getColumnIndex(COLUMN_VIP_UNTIL)));
        
        cursor.close();
        dbHelper.close();
    }
}
