/*
 * Adds to the SDK manager a static push-origin flag, the stored push id, a lazily created download
 * database and resumable HTTP downloads. beginDownload records the url in that database, signals a
 * status change, then runs download on a new thread. When the thread finishes, it writes the final
 * status back and signals again. While it runs, download stores the size after each chunk and
 * checks the database's stop request between chunks, so setting that request stops the transfer.
 */
package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class bfgManagerInternal extends bfgManager {
    private static final String TAG = "bfgManagerInternal";
    private static boolean sFromBFPush = false;

    public String sessionStartType;
    public String sessionEndEvent;
    private bfgDownloadDb mDownloadDb;

    protected bfgManagerInternal() {
    }

    public static boolean isFromBFPush() {
        return sFromBFPush;
    }

    public static void setFromBFPush(boolean fromBFPush) {
        sFromBFPush = fromBFPush;
    }

    public String getPushId() {
        return bfgSettings.getString("push_id", null);
    }

    /**
     * Synchronized so that two concurrent first calls still create only one bfgDownloadDb;
     * getBaseContext must be available by then.
     */
    public synchronized bfgDownloadDb getDownloadDb() {
        if (mDownloadDb == null) {
            mDownloadDb = new bfgDownloadDb(getBaseContext());
        }
        return mDownloadDb;
    }

    /**
     * Records the download and fetches it on a background thread. With resume set, a partial
     * destination file is continued from its end.
     */
    public boolean beginDownload(final String url, final String destinationPath, final boolean resume, String owner) {
        final bfgDownloadDb db = getDownloadDb();
        // The download is recorded before the thread starts, so status listeners already see it
        // when downloadStatusChanged fires.
        db.addDownload(url, destinationPath);
        bfgDownload.downloadStatusChanged();
        new Thread(new Runnable() {
            @Override
            public void run() {
                db.setDownloadStatus(url, download(db, url, destinationPath, resume));
                bfgDownload.downloadStatusChanged();
            }
        }).start();
        // The result is always true; failures show up later only as the status stored by the
        // thread.
        return true;
    }

    private int download(bfgDownloadDb db, String url, String destinationPath, boolean resume) {
        File file = new File(destinationPath);
        // Bytes already on disk count only when resuming, e.g. a 3000-byte partial file sends the
        // header "bytes=3000-".
        long existing = resume && file.exists() ? file.length() : 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = connection.getResponseCode();
            // 416 (range not satisfiable) to a range from the end of the file: the file is whole.
            if (code == 416 && existing > 0) {
                // Storing the file length as the size lets readers see the full count even though
                // no bytes arrived.
                db.setDownloadSize(url, existing);
                return bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                bfgLog.e(TAG, "download of " + url + " failed with HTTP " + code);
                return bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
            }
            // A 206 means the server honoured the range, so writing appends after the existing
            // bytes. A 200 sends the whole body, so the file is rewritten and size restarts at 0,
            // even when resuming.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long size = append ? existing : 0;
            File parent = file.getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; if the folder is still missing,
                // FileOutputStream throws and the catch returns an error status.
                parent.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // The stop request is checked before each write, so the chunk just read is
                    // discarded; try-with-resources closes both streams on this return.
                    if (db.getDownloadStopRequest(url) != 0) {
                        return bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_BY_USER;
                    }
                    out.write(buffer, 0, n);
                    size += n;
                    // Size is stored after every chunk of at most 8192 bytes, e.g. resuming from
                    // 3000 stores 11192 after a full first chunk.
                    db.setDownloadSize(url, size);
                }
            }
            return bfgDownload.DOWNLOAD_STATUS_COMPLETED_SUCCESS;
        } catch (Exception e) {
            bfgLog.e(TAG, "download of " + url + " failed", e);
            return bfgDownload.DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR;
        } finally {
            if (connection != null) {
                // Runs on every return path, including the 416 and stop-request returns.
                connection.disconnect();
            }
        }
    }
}
