/*
 * Drives the SDK's native activity under Robolectric the way a game's scripts would. It builds and
 * starts the activity, then polls until a game token is cached or about two seconds pass. It then
 * calls the wrapper entry points for a local notification, the age gate, a custom alert and a
 * purchase, and prints what each produced. Most steps advance the main looper afterwards, because
 * the SDK posts work such as notification deliveries to it.
 */
package com.telvator.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStore;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgDownload;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;
import com.telvator.bfgunityandroid.BFGWrapperActivity;
import com.telvator.bfgunityandroid.bfgAgeGateUnityWrapper;
import com.telvator.bfgunityandroid.bfgAlertUtilsUnityWrapper;
import com.telvator.bfgunityandroid.bfgLocalNotificationManagerUnityWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Plays Unity's part: Android starts BFGUnityPlayerNativeActivity with the shipped bfgconfig.json,
 * then the game's scripts call the Unity wrappers. Prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    /**
     * Observer for the purchase-succeeded notification. NSNotificationCenter finds purchased by
     * reflection as a public method taking an NSNotification, so the class and the method must
     * stay public. It prints the notification's object.
     */
    public static class PurchaseWatcher {
        public void purchased(NSNotification notification) {
            System.out.println("purchase succeeded, price " + notification.getObject());
        }
    }

    /**
     * Advances the main looper's clock by ms and runs every task due by then, including delayed
     * posts such as NSNotificationCenter deliveries.
     */
    private static void runFor(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playUnitysPart() throws Exception {
        // setup() runs the activity's create, start and resume steps, so the activity's startup
        // happens inside this call.
        BFGUnityPlayerNativeActivity game = Robolectric.buildActivity(BFGUnityPlayerNativeActivity.class).setup().get();
        // Runs up to 20 rounds of 100 ms on both the looper clock and the wall clock, about two
        // seconds, and stops early once a token is cached. The real sleep gives time to any work
        // running off the main thread; the looper run lets posts back to the main thread execute.
        for (int i = 0; i < 20 && bfgGameTokenManager.getCachedToken() == null; i++) {
            runFor(100);
            Thread.sleep(100);
        }
        System.out.println("started: " + BFGUnityPlayerNativeActivity.currentInstance().getClass().getSimpleName());
        // getNextStartedActivity returns the first intent the app started and that has not been
        // read yet, or null.
        System.out.println("activity started by the SDK: " + shadowOf(game.getApplication()).getNextStartedActivity());
        System.out.println("game token: " + bfgGameTokenManager.getCachedToken());
        System.out.println("local storage: " + bfgDownload.getLocalStoragePath() + ", " + bfgDownload.getLocalStorageFreeMegabytes() + " MB free");

        // Schedules the notification one minute (60000 ms) from now; the returned id is printed
        // next.
        long id = bfgLocalNotificationManagerUnityWrapper.scheduleNotification("Come back", "Your crops are ready", 0,
                System.currentTimeMillis() + 60000, true);
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        System.out.println("scheduled local notification " + id + ", alarm at " + shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        // Sends the earliest alarm's PendingIntent now rather than waiting the minute. The looper
        // run lets its delivery finish before the posted notifications are read.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        runFor(100);
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("posted notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
        }

        bfgAgeGateUnityWrapper.ageRequirementHasBeenMet(true);
        System.out.println("age requirement reported");

        bfgAlertUtilsUnityWrapper.showCustomAlert("Hello", "From the Unity script");
        runFor(100);
        // getLatestDialog returns the most recently shown dialog, so the looper run above must
        // first let the alert show. The title comes from the shadow and the message from the
        // standard message view.
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("alert shown: " + shadowOf(alert).getTitle() + " / " + ((TextView) alert.findViewById(android.R.id.message)).getText());

        // This must come after the activity's startup, because defaultCenter() returns null until
        // bfgManager has created the center. A null sender means any sender matches.
        NSNotificationCenter.defaultCenter().addObserver(new PurchaseWatcher(), "purchased", bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED, null);
        game.addProductId(BFGWrapperActivity.DEFAULT_PRODUCTID);
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE");
        game.startActivityForResult(purchase, bfgPurchase.PURCHASE_REQUEST_CODE);
        // Hands RESULT_OK and the purchase data for that product id to the activity's
        // onActivityResult, as though the billing activity had answered; the looper run then
        // delivers any notifications this posts.
        shadowOf(game).receiveResult(purchase, Activity.RESULT_OK, InAppBillingStore.purchaseResult("com.telvator.coins.small"));
        runFor(100);
        System.out.println("purchase result handed on (the store stand-in answers unpaid, so no purchase succeeded)");
    }
}
