/*
 * Delivers deferred deep links to one static listener, holding them back while the app's
 * activities are not resumed. handleDeferredDeepLinkReceived logs the link or error, then either
 * calls the listener at once or caches the holder in bfgSettings under bfg_deferred_deep_link and
 * subscribes to bfg_app_resume. On that notification, notification_on_resume drains the cached
 * list while activities stay resumed, saves whatever remains, and unsubscribes once the list is
 * empty. The singleton and the listener are both static, so every caller shares one queue and one
 * listener.
 */
package com.telvator.bfglib.deeplinking;

import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

@Deprecated
public class bfgDeferredDeepLinkTracker {
    private static final String TAG = bfgDeferredDeepLinkTracker.class.getSimpleName();
    private static bfgDeferredDeepLinkTracker sDeepLinkTracker;
    private static bfgDeferredDeepLinkListener sDeepLinkListener;

    private bfgDeferredDeepLinkTracker() {
    }

    public static bfgDeferredDeepLinkTracker getInstance() {
        if (sDeepLinkTracker == null) {
            sDeepLinkTracker = new bfgDeferredDeepLinkTracker();
        }
        return sDeepLinkTracker;
    }

    public void setDeferredDeepLinkListener(bfgDeferredDeepLinkListener deepLinkListener) {
        sDeepLinkListener = deepLinkListener;
    }

    private void cacheDeferredDeepLink(bfgDeferredDeepLinkHolder deepLinkHolder) {
        try {
            // The list is read, appended to and written back whole. If the stored value is not an
            // ArrayList, the cast fails and the catch below only logs it.
            ArrayList<bfgDeferredDeepLinkHolder> pendingDeferredDeepLinks = (ArrayList<bfgDeferredDeepLinkHolder>) bfgSettings.get("bfg_deferred_deep_link");
            if (pendingDeferredDeepLinks == null) {
                pendingDeferredDeepLinks = new ArrayList<>();
            }
            pendingDeferredDeepLinks.add(deepLinkHolder);
            bfgSettings.set("bfg_deferred_deep_link", pendingDeferredDeepLinks);

            // The method-name string matches notification_on_resume below, which is public under
            // exactly that name.
            NSNotificationCenter.defaultCenter().addObserver(sDeepLinkTracker, "notification_on_resume", "bfg_app_resume", null);
        } catch (Exception e) {
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
    }

    public void notification_on_resume(NSNotification notification) {

        try {
            List<bfgDeferredDeepLinkHolder> deferredDeepLinkHolders = (ArrayList<bfgDeferredDeepLinkHolder>) bfgSettings.get("bfg_deferred_deep_link");

            if (deferredDeepLinkHolders != null && !deferredDeepLinkHolders.isEmpty()) {
                Iterator<bfgDeferredDeepLinkHolder> iter = deferredDeepLinkHolders.iterator();
                // The resumed check runs before each holder, so if activities pause partway
                // through, the rest stay queued. A holder is removed even when no listener is set,
                // because handleDeferredDeepLinkReceived then returns without delivering it.
                while (iter.hasNext() && bfgManager.activitiesStateResumed()) {
                    bfgDeferredDeepLinkHolder holder = iter.next();
                    handleDeferredDeepLinkReceived(holder);
                    iter.remove();
                }
            }
            // Writing back after the loop saves the shortened list, including an empty one.
            bfgSettings.set("bfg_deferred_deep_link", deferredDeepLinkHolders);

            if (deferredDeepLinkHolders == null || deferredDeepLinkHolders.isEmpty()) {
                NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
                if (notificationCenter != null) {
                    notificationCenter.removeObserver(sDeepLinkTracker);
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, e.getLocalizedMessage());
        }


    }

    public void handleDeferredDeepLinkReceived(bfgDeferredDeepLinkHolder deepLinkHolder) {
        if (deepLinkHolder == null) {
            bfgLog.debug(TAG, "Null object received for deep link holder");
            return;
        }

        // Without a listener, the holder is neither delivered nor cached.
        if (sDeepLinkListener == null) {
            bfgLog.w(TAG, "No Deep link listeners registered.");
            return;
        }

        // extract data from deeplink holder
        String deepLinkString = deepLinkHolder.getDeferredDeepLink();
        String deepLinkErrorString = deepLinkHolder.getErrorMessage();

        if (!TextUtils.isEmpty(deepLinkString)) {
            bfgLog.debug(TAG, "Deep link received: " + deepLinkString);
        } else if (!TextUtils.isEmpty(deepLinkErrorString)) {
            bfgLog.debug(TAG, "Failed to retrieve deep link with error: " + deepLinkErrorString);
        }

        // verify activity is currently resumed
        if (!bfgManager.activitiesStateResumed()) {
            cacheDeferredDeepLink(deepLinkHolder);
            return;
        }

        // The last argument is the time since launch: a launch time of 4000 ms and a current time
        // of 10000 ms pass 6000.
        sDeepLinkListener.didReceiveDeferredDeepLink(deepLinkString, deepLinkErrorString, deepLinkHolder.getProviderId(), (Calendar.getInstance().getTimeInMillis() - deepLinkHolder.getLaunchTimeInMillis()));

    }
}
