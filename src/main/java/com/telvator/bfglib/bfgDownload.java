package com.telvator.bfglib;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Static helpers for local storage and the deprecated download calls. Each download call turns a
 * relative path into one full URL: data_url, a "/", the game package name, another "/", then the
 * path. The download database is queried with that URL.
 */
public class bfgDownload {
    
    private static final String TAG = "bfgDownload";


    /**
     * Returns the local storage path used for downloaded data.  When external storage is mounted,
     * the application's external files directory is used; otherwise the application's internal
     * files directory is used.
     * @return the local storage path; the internal one if the external one could not be determined.
     */
    public static String getLocalStoragePath() {
        
        Context context;
        String path = null;

        // The working context comes from the manager's parent view controller. Both the internal
        // and the external directory are read from it.
        context = (Context) bfgManager.sharedInstance().getSafeParentViewController();
        path = context.getFilesDir().getAbsolutePath();

        // Prefer external storage when it is mounted, otherwise fall back to the internal files directory.
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
                // Any exception in this block is logged and falls back to the internal path,
                // including one from a null external files directory.
                return context.getExternalFilesDir(null).getAbsolutePath();
            }
            return path;
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "Unable to fetch local storage path. " + e.getMessage());
            return path;
        }
    }

    /**
     * Returns approximate amount of free megabytes - 1048576 bytes -
     * on the current local storage.
     * @return Number of free megabytes on local storage
     */
    @SuppressWarnings("deprecation")
    public static int getLocalStorageFreeMegabytes() {
        
        String path = getLocalStoragePath();

        StatFs stat = new StatFs(path);
        // The block count is widened to long before the multiply. For example, 1,000,000 blocks of
        // 4096 bytes is 4,096,000,000 bytes, which is more than the int maximum of 2,147,483,647.
        long bytesAvailable = (long)stat.getAvailableBlocks() * stat.getBlockSize();
        // Integer division rounds down. For example, 40,960,000 bytes / 1,048,576 gives 39, not
        // 39.06.
        return (int) (bytesAvailable / 1048576L);
    }
    
    /**
     * Sets the callback to invoke when any download status has changed for any
     * downloads managed by this application.  It is up to the client application
     * to call back into bfgManager to obtain the new status.  Setting the callback
     * to {@code null} disables this.
     * 
     * @param callback
     *            Runnable callback that will be run when any download status has changed, or {@code null} to
     *            disable invoking the callback.
     */
    private static Runnable sDownloadStatusChangeRunnable;
    public static void setDownloadStatusChangeCallback(Runnable callback) {
        // Only one callback is held. A new call replaces the previous one.
        sDownloadStatusChangeRunnable = callback;
    }
    

    
    //=====================================================================
    // Here are the Deprecated methods with the old bfgDownload system
    //======================================================================
    
    
    
    final public static int DOWNLOAD_STATUS_UNLISTED = -1;
    /**
     * getDownloadStatus returns these values. UNLISTED (-1) is also returned when there is no
     * download database or no data_url.
     */
    final public static int DOWNLOAD_STATUS_IN_PROGRESS = 0;
    final public static int DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;
    final public static int DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;
    final public static int DOWNLOAD_STATUS_INTERRUPTED_BY_USER = 3;
    
    /**
     * Starts a download of a file.  If {@code  bResumeFlag} is {@code true}, the file copy is resumed if it has already been created.
     * 
     * @param downloadPath
     *            The path to the remote file to download, relative to your data_url setting in bfgconfig.json
     * @param destinationPath
     *            The local destination path on the filesystem to write the file.
     * @param bResumeFlag
     *            If {@code true}, the file will be resumed if it has already been created.
     * @return {@code true} if the download was successfully scheduled.
     * 
     * @deprecated
     */
    @Deprecated
    public static boolean beginDownload(String downloadPath, String destinationPath, boolean bResumeFlag) {
        
        // Example: data_url "data", package "pkg" and path "a/b.zip" give "data/pkg/a/b.zip". The
        // trailing "/" is added only when data_url lacks one.
        String baseUrl = bfgSettings.getString("data_url", null);
        // Without data_url nothing is scheduled and false is returned.
        if((baseUrl != null) && (!baseUrl.isEmpty()))
        {
            if(baseUrl.endsWith("/") == false)
            {
                baseUrl += "/";
            }
            
            String downloadUrl = baseUrl + getGamePackageName() + "/" + downloadPath;
            
            bfgLog.v(TAG, "game requests download of "+downloadUrl);
            
            bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
            // The manager does the scheduling, and its result is returned unchanged.
            return manager.beginDownload(downloadUrl, destinationPath, bResumeFlag, "game");
        }
        else {
            bfgLog.v(TAG, "error, data_url not set in bfgconfig.json; download not started");
            return false;
        }
    }
    
    /**
     * Stops a currently active download of a file.
     * 
     * @param downloadPath
     *            The path to the remote file to download, relative to your data_url setting in bfgconfig.json
     * 
     * @deprecated
     */
    @Deprecated
    public static void stopDownload(String downloadPath) {
        
        String baseUrl = bfgSettings.getString("data_url", null);
        if((baseUrl != null) && (!baseUrl.isEmpty()))
        {
            bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
            bfgDownloadDb downloadDb = manager.getDownloadDb();
            if(downloadDb != null)
            {
                if(baseUrl.endsWith("/") == false)
                {
                    baseUrl += "/";
                }
                
                // The URL must be built exactly as in beginDownload, or the stop request is
                // recorded under a different key.
                String downloadUrl = baseUrl + getGamePackageName() + "/" + downloadPath;
                
                bfgLog.v(TAG, "request stop of "+downloadUrl);
                // This only records a stop request. Nothing here waits for the download to end.
                downloadDb.setDownloadStopRequest(downloadUrl, 1);
            }
        }
    }
    
    /**
     * Gets the filename of the local file being downloaded to.
     * 
     * @param downloadPath
     *            The path to the remote file being downloaded, relative to your data_url setting in bfgconfig.json
     * @return The local filename of the file being downloaded, or the empty string if no download database or data_url is available.
     * 
     * @deprecated
     */
    @Deprecated
    public static String getDownloadFilename(String downloadPath) {
        
        bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
        bfgDownloadDb downloadDb = manager.getDownloadDb();
        if(downloadDb != null)
        {
            String baseUrl = bfgSettings.getString("data_url", null);
            if((baseUrl != null) && (!baseUrl.isEmpty()))
            {
                if(baseUrl.endsWith("/") == false)
                {
                    baseUrl += "/";
                }
                
                // This is the same URL form as beginDownload, so the lookup finds the entry it
                // created.
                String downloadUrl = baseUrl + getGamePackageName() + "/" + downloadPath;
                
                return downloadDb.getDownloadFilename(downloadUrl);
            }
        }
        
        // The empty string covers both a missing download database and a missing data_url.
        return "";
    }
    
    /**
     * Gets the status of a download.
     * 
     * @param downloadPath
     *            The path to the remote file to download, relative to your data_url setting in bfgconfig.json 
     * @return The download status which can be either {@code DOWNLOAD_STATUS_UNLISTED}, {@code DOWNLOAD_STATUS_IN_PROGRESS}, {@code DOWNLOAD_STATUS_COMPLETED_SUCCESS},
     *         {@code DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR} or {@code DOWNLOAD_STATUS_INTERRUPTED_BY_USER}
     *         
     * @deprecated
     */
    @Deprecated
    public static int getDownloadStatus(String downloadPath) {
        
        bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
        bfgDownloadDb downloadDb = manager.getDownloadDb();
        if(downloadDb != null)
        {
            String baseUrl = bfgSettings.getString("data_url", null);
            if((baseUrl != null) && (!baseUrl.isEmpty()))
            {
                if(baseUrl.endsWith("/") == false)
                {
                    baseUrl += "/";
                }
                
                // This is the same URL form as beginDownload. A different form would report
                // UNLISTED for a started download.
                String downloadUrl = baseUrl + getGamePackageName() + "/" + downloadPath;
                
                return downloadDb.getDownloadStatus(downloadUrl);
            }
        }
        
        return DOWNLOAD_STATUS_UNLISTED;
    }
    
    /**
     * Gets the size of the file being downloaded from the download list.
     * 
     * @param downloadPath
     *            The path to the remote file to download, relative to your data_url setting in bfgconfig.json 
     * @return The size of the file in bytes being downloaded, or 0 if no download database or data_url is available.
     * 
     * @deprecated
     */
    @Deprecated
    public static int getDownloadSize(String downloadPath) {
        
        bfgManagerInternal manager = (bfgManagerInternal)bfgManager.sharedInstance();
        bfgDownloadDb downloadDb = manager.getDownloadDb();
        if(downloadDb != null)
        {
            String baseUrl = bfgSettings.getString("data_url", null);
            if((baseUrl != null) && (!baseUrl.isEmpty()))
            {
                if(baseUrl.endsWith("/") == false)
                {
                    baseUrl += "/";
                }
                
                // This is the same URL form as beginDownload, so the size is read from the entry
                // it created.
                String downloadUrl = baseUrl + getGamePackageName() + "/" + downloadPath;
                
                return downloadDb.getDownloadSize(downloadUrl);
            }
        }
        
        // A result of 0 can mean an empty file, no database, or no data_url.
        return 0;
    }
    
    /**
     * Method to notify the client application that the download status has changed.
     * Your code will typically not need to call this method.
     */
    static void downloadStatusChanged() {
        // With no callback set, a status change is dropped. The callback is posted through
        // bfgManager, not run on the calling thread.
        if (sDownloadStatusChangeRunnable != null) {
            bfgManager.postRunnable(sDownloadStatusChangeRunnable);
        }
    }
    
    private static String getGamePackageName() {
        // A non-empty data_url_package setting takes the place of the application's own package
        // name in every download URL.
        String ret = bfgSettings.getString("data_url_package", null);
        if((ret != null) && (!ret.isEmpty())) {
            return ret;
        }
        else {
            bfgManager manager = bfgManager.sharedInstance();
            Context context = (Context)manager.getSafeParentViewController();
            ret = context.getPackageName();
            return ret;
        }
    }

}
