package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the local notification alarms, also when the app is not running.
 */
public class NotificationAlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        bfgLocalNotificationManager.initializeWithContext(context.getApplicationContext());
        bfgLocalNotificationManager.sharedInstance().processAlarmIntent(intent);
    }
}
