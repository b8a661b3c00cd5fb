/*
 * Keeps one SQLite row per download url, holding its local filename, status, bytes so far and a
 * stop flag. addDownload inserts or replaces a row, the setters update a single column by url, and
 * the getters read one column, falling back to a default when the url has no row.
 */
package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The downloads, keyed by url: local filename, status, size so far and stop request.
 */
public class bfgDownloadDb extends SQLiteOpenHelper {
    private static final String TABLE = "downloads";

    public bfgDownloadDb(Context context) {
        // Opens the database file bfgdownloads.db at schema version 1; onCreate makes the table
        // the first time the file is opened.
        super(context, "bfgdownloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // url is the primary key, so each url has at most one row.
        db.execSQL("CREATE TABLE " + TABLE + " (url TEXT PRIMARY KEY, filename TEXT, status INTEGER, size INTEGER, stop_request INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    synchronized void addDownload(String url, String filename) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("filename", filename);
        values.put("status", bfgDownload.DOWNLOAD_STATUS_IN_PROGRESS);
        values.put("size", 0);
        values.put("stop_request", 0);
        // CONFLICT_REPLACE means re-adding a listed url resets its row to in progress, size 0 and
        // no stop request, instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Changes nothing when the url has no row.
     */
    private synchronized void update(String url, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update(TABLE, values, "url = ?", new String[] {url});
    }

    private synchronized Cursor query(String url, String column) {
        return getReadableDatabase().query(TABLE, new String[] {column}, "url = ?", new String[] {url}, null, null, null);
    }

    /**
     * Returns defaultValue when the url has no row; try-with-resources closes the cursor either
     * way.
     */
    private long getLong(String url, String column, long defaultValue) {
        try (Cursor cursor = query(url, column)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : defaultValue;
        }
    }

    void setDownloadStatus(String url, int status) {
        update(url, "status", status);
    }

    void setDownloadSize(String url, long size) {
        update(url, "size", size);
    }

    public void setDownloadStopRequest(String url, int stopRequest) {
        update(url, "stop_request", stopRequest);
    }

    int getDownloadStopRequest(String url) {
        // An unknown url reads as 0, the same value addDownload stores.
        return (int) getLong(url, "stop_request", 0);
    }

    public String getDownloadFilename(String url) {
        try (Cursor cursor = query(url, "filename")) {
            // An unknown url gives an empty filename.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    public int getDownloadStatus(String url) {
        // An unknown url reads as DOWNLOAD_STATUS_UNLISTED, so callers can tell a url that was
        // never added from one in progress.
        return (int) getLong(url, "status", bfgDownload.DOWNLOAD_STATUS_UNLISTED);
    }

    public int getDownloadSize(String url) {
        return (int) getLong(url, "size", 0);
    }
}
