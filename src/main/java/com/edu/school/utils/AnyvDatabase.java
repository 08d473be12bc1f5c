package com.edu.school.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;

import com.edu.school.AnyvApplication;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's database: the saved accounts and servers shown in the login drop-down, and one
 * play-record table per user. A user's table name is derived from the MD5 hex of the user id, so
 * any id gives a valid, safe name.
 */
public class AnyvDatabase extends SQLiteOpenHelper {
    private static final String TAG = "AnyvDatabase";

    private static final String DB_NAME = "anyv_school.db";

    private static final int DB_VERSION = 1;

    private static final String TABLE_ACCOUNTS = "accounts";

    private static final String TABLE_SERVERS = "servers";

    private static final String PLAY_RECORD_PREFIX = "play_record_";

    private static final String COL_ACCOUNT = "account";

    private static final String COL_PASSWORD = "password";

    private static final String COL_IP = "ip";

    private static final String COL_PORT = "port";

    private static final String COL_ID = "id";

    private static final String COL_TITLE = "title";

    private static final String COL_URL = "url";

    private static final String COL_THUMB_URL = "thumb_url";

    private static final String COL_PROGRESS = "progress";

    private static final String COL_TIME = "time";

    /**
     * Below this much free space where the database lives, the storage counts as full.
     */
    private static final long MIN_FREE_SPACE = 1024 * 1024;

    private static AnyvDatabase mInstance;

    private AnyvDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized AnyvDatabase getInstance() {
        if (mInstance == null) {
            mInstance = new AnyvDatabase(AnyvApplication.getApplicationInstance());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNTS + " (" + COL_ACCOUNT
                + " TEXT PRIMARY KEY, " + COL_PASSWORD + " TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SERVERS + " (" + COL_IP
                + " TEXT PRIMARY KEY, " + COL_PORT + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Saves the account or updates its password. A saved account moves to the top of the list.
     * db may be null, then the helper's own writable database is used.
     */
    public void insertAccount(SQLiteDatabase db, String account, String pwd) {
        ContentValues values = new ContentValues();
        values.put(COL_ACCOUNT, account);
        values.put(COL_PASSWORD, pwd);
        replace(db, TABLE_ACCOUNTS, values);
    }

    /**
     * Saves the server or updates its port. A saved server moves to the top of the list.
     * db may be null, then the helper's own writable database is used.
     */
    public void insertServer(SQLiteDatabase db, String ip, String port) {
        ContentValues values = new ContentValues();
        values.put(COL_IP, ip);
        values.put(COL_PORT, port);
        replace(db, TABLE_SERVERS, values);
    }

    /**
     * The saved accounts, last saved first.
     */
    public ArrayList<String> getAccountList() {
        return queryColumn(TABLE_ACCOUNTS, COL_ACCOUNT);
    }

    /**
     * The saved server addresses, last saved first.
     */
    public ArrayList<String> getServerList() {
        return queryColumn(TABLE_SERVERS, COL_IP);
    }

    /**
     * Null when the account is not saved.
     */
    public String getAccountPassword(String account) {
        return queryValue(TABLE_ACCOUNTS, COL_PASSWORD, COL_ACCOUNT, account);
    }

    /**
     * Null when the server is not saved.
     */
    public String getServerPort(String ip) {
        return queryValue(TABLE_SERVERS, COL_PORT, COL_IP, ip);
    }

    /**
     * With delCourseware the user's own tables (the play records) are dropped too.
     */
    public void deleteAccount(String account, boolean delCourseware) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_ACCOUNTS, COL_ACCOUNT + "=?", new String[] {account});
        if (delCourseware) {
            db.execSQL("DROP TABLE IF EXISTS " + playRecordTable(account));
        }
    }

    public void deleteServer(String ip) {
        getWritableDatabase().delete(TABLE_SERVERS, COL_IP + "=?", new String[] {ip});
    }

    /**
     * Creates the user's play-record table if it does not exist yet. Returns false when the
     * storage is full.
     */
    public boolean createTablesForUser(String user) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            File dir = new File(db.getPath()).getParentFile();
            if (dir != null && dir.getUsableSpace() < MIN_FREE_SPACE) {
                AnyvLog.e(TAG, "createTablesForUser: storage is full");
                return false;
            }
            createPlayRecordTable(db, playRecordTable(user));
            return true;
        } catch (SQLiteFullException e) {
            AnyvLog.e(TAG, "createTablesForUser: " + e.getMessage());
            return false;
        }
    }

    /**
     * Saves the play record of the current user, replacing the one with the same id. progress is
     * the position in seconds (-1 once played to the end), time the moment it was saved.
     */
    public void addPlayRecord(String id, String title, String url, String thumbUrl, int progress, long time) {
        ContentValues values = new ContentValues();
        values.put(COL_ID, id);
        values.put(COL_TITLE, title);
        values.put(COL_URL, url);
        values.put(COL_THUMB_URL, thumbUrl);
        values.put(COL_PROGRESS, progress);
        values.put(COL_TIME, time);
        getWritableDatabase().insertWithOnConflict(userTable(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The thumbnail URL saved with the current user's play record, null if there is none.
     */
    public String getThumbnailOfPlayRecord(String id) {
        return queryValue(userTable(), COL_THUMB_URL, COL_ID, id);
    }

    /**
     * The current user's play records, newest first. Each entity's time is the saved progress.
     */
    public ArrayList<PlayRecordEntity> getPlayRecordList() {
        ArrayList<PlayRecordEntity> list = new ArrayList<PlayRecordEntity>();
        Cursor c = getReadableDatabase().query(userTable(),
                new String[] {COL_ID, COL_URL, COL_TITLE, COL_THUMB_URL, COL_PROGRESS},
                null, null, null, null, COL_TIME + " DESC");
        try {
            while (c.moveToNext()) {
                list.add(new PlayRecordEntity(c.getString(0), c.getString(1), c.getString(2),
                        c.getString(3), c.getInt(4)));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void deletePlayRecord(String id) {
        getWritableDatabase().delete(userTable(), COL_ID + "=?", new String[] {id});
    }

    public void clearPlayRecord() {
        getWritableDatabase().delete(userTable(), null, null);
    }

    private void replace(SQLiteDatabase db, String table, ContentValues values) {
        if (db == null) {
            db = getWritableDatabase();
        }
        // REPLACE inserts a new row, so the newest entry also has the highest rowid.
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private ArrayList<String> queryColumn(String table, String column) {
        ArrayList<String> list = new ArrayList<String>();
        Cursor c = getReadableDatabase().query(table, new String[] {column}, null, null, null, null,
                "rowid DESC");
        try {
            while (c.moveToNext()) {
                list.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private String queryValue(String table, String column, String keyColumn, String key) {
        Cursor c = getReadableDatabase().query(table, new String[] {column}, keyColumn + "=?",
                new String[] {key}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static void createPlayRecordTable(SQLiteDatabase db, String table) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + COL_ID + " TEXT PRIMARY KEY, "
                + COL_TITLE + " TEXT, " + COL_URL + " TEXT, " + COL_THUMB_URL + " TEXT, "
                + COL_PROGRESS + " INTEGER, " + COL_TIME + " INTEGER)");
    }

    /**
     * The current user's play-record table, which createTablesForUser made at login.
     */
    private static String userTable() {
        return playRecordTable(PreferenceUtil.getUserId());
    }

    /**
     * "play_record_" and the MD5 hex of the user id: only [0-9a-z_] reach the SQL.
     */
    private static String playRecordTable(String user) {
        return PLAY_RECORD_PREFIX + MD5Generator.generate(user);
    }
}
