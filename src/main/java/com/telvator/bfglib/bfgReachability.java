/*
 * Reports the device's internet reachability as one of three codes. Once started, it rebroadcasts
 * each connectivity change through NSNotificationCenter with the new code. The receiver is held in
 * a static field, so startNotifier registers at most one per process.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class bfgReachability {
    public static final int NOT_REACHABLE = 0;
    public static final int REACHABLE_VIA_WIFI = 1;
    public static final int REACHABLE_VIA_WWAN = 2;

    private static BroadcastReceiver sReceiver;

    /**
     * @return 0 offline, 1 on wifi, 2 on another network
     */
    @SuppressWarnings("deprecation")
    public static int reachabilityForInternetConnection() {
        // Needs bfgManager's base context to be set before the first call.
        ConnectivityManager manager = (ConnectivityManager) bfgManager.getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing connectivity service, no active network, or a network not yet connected all
        // count as NOT_REACHABLE.
        if (info == null || !info.isConnected()) {
            return NOT_REACHABLE;
        }
        // Every connected type other than wifi, such as mobile or ethernet, reports
        // REACHABLE_VIA_WWAN.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? REACHABLE_VIA_WIFI : REACHABLE_VIA_WWAN;
    }

    /**
     * Posts BFG_CONNECTIVITY_CHANGED_NOTIFICATION whenever connectivity changes.
     */
    @SuppressWarnings("deprecation")
    static synchronized void startNotifier(Context context) {
        // Prevents a second registration, which would post each change twice.
        if (sReceiver != null) {
            return;
        }
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The posted object is the code read again when the broadcast arrives, not data
                // taken from the intent.
                NSNotificationCenter.defaultCenter().postNotification(
                        NSNotification.notificationWithName("BFG_CONNECTIVITY_CHANGED_NOTIFICATION", reachabilityForInternetConnection()), 0);
            }
        };
        // Registered on the caller's context, and nothing in this class unregisters it.
        context.registerReceiver(sReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
