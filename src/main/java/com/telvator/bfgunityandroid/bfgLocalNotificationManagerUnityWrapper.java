package com.telvator.bfgunityandroid;

import android.content.Intent;

import com.telvator.bfglib.bfgLocalNotificationManager;

public class bfgLocalNotificationManagerUnityWrapper {


    /**
     * The recurrence interval is in seconds while the alarm time is in milliseconds. The manager
     * has no recurring notifications, so the interval is not used and the notification fires
     * once, with a generated id.
     */
    public static long scheduleNotification(String title, String message, int resourceId, long alarmTimeInMilliseconds,
                                            long recurIntervalInSeconds, boolean fireIfPassed) {
        // The intent opens BFGUnityPlayerNativeActivity with ACTION_VIEW, using its current
        // instance as the context.
        Intent resourceIntent = new Intent(BFGUnityPlayerNativeActivity.currentInstance(), BFGUnityPlayerNativeActivity.class);
        resourceIntent.setAction(Intent.ACTION_VIEW);
        return bfgLocalNotificationManager.sharedInstance().scheduleNotification(title, message, resourceId, resourceIntent, alarmTimeInMilliseconds, fireIfPassed);
    }

    public static long scheduleNotification(String title, String message, int iconResourceId, long alarmTimeInMilliseconds,
                                            boolean fireIfPassed) {
        // This is the same intent as the recurring overload, with no recurrence interval.
        Intent resourceIntent = new Intent(BFGUnityPlayerNativeActivity.currentInstance(), BFGUnityPlayerNativeActivity.class);
        resourceIntent.setAction(Intent.ACTION_VIEW);
        return bfgLocalNotificationManager.sharedInstance().scheduleNotification(title, message, iconResourceId, resourceIntent, alarmTimeInMilliseconds, fireIfPassed);
    }

    public static void cancelNotification(long id) {
        bfgLocalNotificationManager.sharedInstance().cancelNotification(id);
    }

}
