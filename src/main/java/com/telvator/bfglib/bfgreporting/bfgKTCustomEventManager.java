/*
 * Keeps a queue of event urls in a SQLite table and empties it from a started service.
 * writeKontagentEventToDatabase inserts a url through one shared helper built on the application
 * context. startService launches EventService, whose worker thread sends each row as an HTTP GET
 * in id order and deletes each row that gets a 2xx reply. Rows that fail stay for a later start.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.IBinder;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Kontagent event urls waiting to be sent, in SQLite, and the service that sends them.
 */
public class bfgKTCustomEventManager extends SQLiteOpenHelper {
    private static final String TAG = "bfgKTCustomEventManager";
    private static final String TABLE = "kt_events";
    private static bfgKTCustomEventManager sInstance;

    private bfgKTCustomEventManager(Context context) {
        // The file is version 1 of bfgkontagent.db; onUpgrade does nothing, so raising the version
        // would leave the existing table as it is.
        super(context, "bfgkontagent.db", null, 1);
    }

    private static synchronized bfgKTCustomEventManager database(Context context) {
        if (sInstance == null) {
            // The application context is kept, so the shared helper does not hold on to an
            // activity.
            sInstance = new bfgKTCustomEventManager(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With AUTOINCREMENT, ids only ever grow, so ordering by id sends urls in the order they
        // were inserted.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void writeKontagentEventToDatabase(String url) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        // Needs bfgManager's base context to be set; the insert runs on the calling thread.
        database(bfgManager.getBaseContext()).getWritableDatabase().insert(TABLE, null, values);
    }

    public static void startService(Context context) {
        context.startService(new Intent(context, EventService.class));
    }

    /**
     * Sends each stored url and drops it once sent; a url that fails stays for the next start.
     */
    public static class EventService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, final int startId) {
            // The database is opened on the service's thread before the worker starts.
            final SQLiteDatabase db = database(this).getWritableDatabase();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // One pass at a time: a pass reads the table only after the one before it
                    // has dropped what it sent.
                    synchronized (EventService.class) {
                        try (Cursor cursor = db.query(TABLE, new String[] {"id", "url"}, null, null, null, null, "id")) {
                            while (cursor.moveToNext()) {
                                // Each url is tried once per pass; a failure leaves its row and
                                // moves on to the next one.
                                if (send(cursor.getString(1))) {
                                    db.delete(TABLE, "id = ?", new String[] {Long.toString(cursor.getLong(0))});
                                }
                            }
                        }
                    }
                    // stopSelf(startId) stops the service only if no later start has arrived, so a
                    // start during this pass keeps it running for its own pass.
                    stopSelf(startId);
                }
            }).start();
            // The service is not restarted if its process dies; unsent rows wait for the next
            // explicit start.
            return START_NOT_STICKY;
        }

        private boolean send(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                // Only a 2xx reply counts as sent.
                return code >= 200 && code < 300;
            } catch (Exception e) {
                bfgLog.w(TAG, "Kontagent event not sent: " + e);
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
