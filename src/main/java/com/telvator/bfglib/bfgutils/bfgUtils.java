/*
 * Static helpers for the SDK: package version data, the language and the app id read through
 * bfgManager's base context, UTC date formatting, date-window checks, a hashed device id, url
 * keyword replacement and running work on the main thread. Each date method builds its own
 * SimpleDateFormat, because that class is not thread-safe, and sets it to UTC. Package lookups go
 * through packageInfo(), which logs and returns null on failure, so the version getters return
 * null rather than throw.
 */
package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class bfgUtils {
    private static final String TAG = "bfgUtils";
    private static final String UTC_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String SETTINGS_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Looks up this app's own package with no extra flags; both version getters turn a failed
     * lookup into null.
     */
    private static PackageInfo packageInfo() {
        Context context = bfgManager.getBaseContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            bfgLog.e(TAG, "Unable to read the package info", e);
            return null;
        }
    }

    public static String getAppVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? null : info.versionName;
    }

    public static String getAppVersionCode() {
        PackageInfo info = packageInfo();
        // getLongVersionCode joins the major and minor version codes into one long, and its
        // decimal text is returned, so a version code of 42 gives "42".
        return info == null ? null : Long.toString(info.getLongVersionCode());
    }

    public static String userPreferredLanguage() {
        // Returns only the language part of the default locale, so English (United States) gives
        // "en" with no country.
        return Locale.getDefault().getLanguage();
    }

    public static String getAppIdentifier() {
        return bfgManager.getBaseContext().getPackageName();
    }

    public static String toUTCDateTime(Date date) {
        // Locale.US keeps the digits ASCII whatever the device locale is. The literal 'T' and 'Z'
        // mark UTC, which setTimeZone makes true, so the epoch gives 1970-01-01T00:00:00Z.
        SimpleDateFormat format = new SimpleDateFormat(UTC_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * True when now lies between start and end, both "yyyy-MM-dd HH:mm:ss" in UTC. A missing or
     * unreadable start gives false; a missing end leaves the window open.
     */
    public static boolean isDateEnabled(String start, String end) {
        // Settings dates carry no zone, so they are read as UTC.
        SimpleDateFormat format = new SimpleDateFormat(SETTINGS_DATE_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        try {
            // No start, or a start still in the future, keeps the window closed; a start one hour
            // ahead gives false.
            if (start == null || now.before(format.parse(start))) {
                return false;
            }
            // The end is exclusive: at the exact end instant now.before is false, so the window is
            // already closed.
            return end == null || now.before(format.parse(end));
        } catch (ParseException e) {
            // An unreadable end closes the window just as an unreadable start does.
            bfgLog.e(TAG, "Unable to parse date window " + start + " - " + end);
            return false;
        }
    }

    /**
     * The SHA-1 of the advertising id, or of the device id when there is none, as 40 hex digits.
     * All zeros when neither is known.
     */
    public static String bfgUDID() {
        // A stored advertising id comes first. TextUtils.isEmpty treats an empty id like null, so
        // an empty one falls through to the device id.
        String id = bfgSettings.getString("GoogleAdvertisingID", null);
        if (TextUtils.isEmpty(id)) {
            // Falls back to the ANDROID_ID value from secure settings.
            id = Settings.Secure.getString(bfgManager.getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (TextUtils.isEmpty(id)) {
            return "0000000000000000000000000000000000000000";
        }
        try {
            StringBuilder hex = new StringBuilder();
            // Hashes the UTF-8 bytes of the id. %02x writes each digest byte as two lowercase hex
            // digits, treating a Byte as unsigned 8-bit, so -1 gives "ff" and 0x0a gives "0a". The
            // 20-byte SHA-1 digest therefore gives 40 characters.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(id.getBytes("UTF-8"))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // A missing SHA-1 algorithm or UTF-8 charset gives the same fallback value as an
            // unknown id.
            return "0000000000000000000000000000000000000000";
        }
    }

    /**
     * Replaces VAR_USERID, VAR_SESSIONID and VAR_APPID in the url with the non-null arguments.
     */
    public static String replaceURLKeywords(String userId, String sessionId, String url, String appId) {
        // Each replace swaps every occurrence of its keyword, and a null argument leaves that
        // keyword in the url. For example, userId "42" turns ".../VAR_USERID/x" into ".../42/x".
        if (userId != null) url = url.replace("VAR_USERID", userId);
        if (sessionId != null) url = url.replace("VAR_SESSIONID", sessionId);
        if (appId != null) url = url.replace("VAR_APPID", appId);
        return url;
    }

    /**
     * Runs the runnable at once on the main thread, else posts it there.
     */
    public static void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells whether this is the main thread. There the runnable finishes
        // before this method returns; on any other thread it runs later and this method returns at
        // once.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // A Handler bound to the main looper queues the runnable behind work already posted
            // there.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
