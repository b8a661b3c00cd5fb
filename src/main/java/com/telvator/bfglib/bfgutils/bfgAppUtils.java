/*
 * Reads and writes app-level values kept in bfgSettings: the store name, which is "google" when
 * unset, and the install-reported flag. It also finishes an activity on request.
 */
package com.telvator.bfglib.bfgutils;

import android.app.Activity;

import com.telvator.bfglib.bfgSettings;

public class bfgAppUtils {
    private static final String INSTALL_REPORTED_KEY = "install_reported";

    public static String getAppStoreName() {
        return bfgSettings.getString("app_store", "google");
    }

    /**
     * Marks the install event as reported, for good.
     */
    public static void installReported() {
        bfgSettings.set(INSTALL_REPORTED_KEY, true);
        // write() follows the set, so the flag is stored now and not only held in memory.
        bfgSettings.write();
    }

    public static boolean isInstallReported() {
        return bfgSettings.getBoolean(INSTALL_REPORTED_KEY, false);
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
    }
}
