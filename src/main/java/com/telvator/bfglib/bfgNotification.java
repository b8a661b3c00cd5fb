/*
 * Posts one local notification under the caller's id. It first makes sure the SDK's channel
 * exists, named after the app's label, then builds the notification on that channel. Optional
 * parts are set only when given, so a null keeps the platform default.
 */
package com.telvator.bfglib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Posts notifications to the drop-down, on the SDK's channel.
 */
public class bfgNotification {
    private static final String CHANNEL_ID = "bfg_local_notifications";

    /**
     * @param subText, tickerText, sound optional parts; null leaves them out
     */
    public static void submitNotification(Context context, int notificationId, String title, String text,
                                          int smallIconId, int iconResId, String subText, String tickerText, Uri sound,
                                          PendingIntent contentIntent, boolean autoCancel) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // Called on every post; on Android, creating an existing channel id again does not change
        // its importance, so this only ensures the channel exists and refreshes its name.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));

        // This Builder constructor and NotificationChannel need API level 26 or higher.
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIconId)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(autoCancel);
        // An id of 0 means no large icon; if decodeResource returns null, the large icon is left
        // out as well.
        Bitmap icon = iconResId != 0 ? BitmapFactory.decodeResource(context.getResources(), iconResId) : null;
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        if (subText != null) {
            builder.setSubText(subText);
        }
        if (tickerText != null) {
            builder.setTicker(tickerText);
        }
        if (sound != null) {
            builder.setSound(sound);
        }
        // Posting again with the same notificationId replaces the earlier notification rather than
        // adding another.
        manager.notify(notificationId, builder.build());
    }
}
