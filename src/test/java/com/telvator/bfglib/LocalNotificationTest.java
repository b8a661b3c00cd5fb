/*
 * Tests bfgLocalNotificationManager and its Unity wrapper under Robolectric. Scheduling stores a
 * dictionary in the local_notification_set setting and sets an alarm; firing that alarm's
 * PendingIntent posts the notification and removes the entry; cancelling clears all three. The
 * helpers read the shadow AlarmManager and NotificationManager of the context that start() gets
 * from startGame, so start() must run before them. fireNextAlarm() sends the next pending alarm
 * and then idles, so its queued work runs before the asserts.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;
import com.telvator.bfgunityandroid.bfgLocalNotificationManagerUnityWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Hashtable;
import java.util.List;

public class LocalNotificationTest extends SdkTestCase {
    private Context context;

    /**
     * The shadow records alarms, so tests can read and fire them by hand.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private bfgLocalNotificationManager start() {
        // Keeps the started game's context for the system service lookups in the helpers.
        context = startGame().get();
        return bfgLocalNotificationManager.sharedInstance();
    }

    private void fireNextAlarm() throws Exception {
        // Sending the alarm's PendingIntent delivers it as the system would, and idle() then runs
        // whatever it queued.
        alarms().peekNextScheduledAlarm().operation.send();
        idle();
    }

    @Test
    public void aScheduledNotificationIsPostedWhenItsAlarmFiresAndLeavesTheStoredSet() throws Exception {
        bfgLocalNotificationManager manager = start();
        Intent tap = new Intent(context, BFGUnityPlayerNativeActivity.class);
        // An id beyond the int range; the drop-down takes its int form.
        long id = manager.scheduleNotification("Title", "Body", 0, 5000000000L, tap, 5000, true);
        // The id passed in comes back unchanged, including its long form.
        assertEquals(5000000000L, id);
        // The alarm is set at the time argument exactly as passed.
        assertEquals(5000, alarms().peekNextScheduledAlarm().triggerAtTime);
        // One stored entry remains until the alarm fires.
        assertEquals(1, bfgSettings.getDictionaryArray("local_notification_set", null).size());

        fireNextAlarm();
        // 5000000000 cast to int keeps its low 32 bits, 5000000000 - 4294967296 = 705032704, and
        // the notification is posted under that id.
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) id);
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body", posted.extras.getString(Notification.EXTRA_TEXT));
        // The tap intent passed in is the one opened, with openedFromLocal added.
        Intent opened = shadowOf(posted.contentIntent).getSavedIntent();
        assertTrue(opened.getBooleanExtra("openedFromLocal", false));
        assertEquals(BFGUnityPlayerNativeActivity.class.getName(), opened.getComponent().getClassName());
        // Posting removes the entry from the stored set.
        assertEquals(0, bfgSettings.getDictionaryArray("local_notification_set", null).size());
    }

    @Test
    public void aNotificationWithoutTitleOrContentIsScheduledAndPosted() throws Exception {
        bfgLocalNotificationManager manager = start();
        // Null title, null content and a null tap intent are all accepted.
        manager.scheduleNotification(null, null, 0, 4, null, 1000, true);
        assertEquals(1, bfgSettings.getDictionaryArray("local_notification_set", null).size());
        fireNextAlarm();
        assertEquals(1, shown().size());
        // A null title leaves the title extra unset.
        assertNull(shown().get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void theUnityWrapperSchedulesWithGeneratedIdsAndCancels() throws Exception {
        start();
        // With no id given, the wrapper hands out ids counting down from -1 and keeps the next one
        // in local_notification_sequence_id, so after two calls it holds -3.
        long first = bfgLocalNotificationManagerUnityWrapper.scheduleNotification("A", "a", 0, 1000, true);
        long second = bfgLocalNotificationManagerUnityWrapper.scheduleNotification("B", "b", 0, 2000, 60, true);
        assertEquals(-1, first);
        assertEquals(-2, second);
        assertEquals(-3L, bfgSettings.get("local_notification_sequence_id"));
        assertEquals(2, alarms().getScheduledAlarms().size());

        fireNextAlarm();
        assertEquals(1, shown().size());
        // The wrapper's tap intent opens BFGUnityPlayerNativeActivity with ACTION_VIEW.
        Intent opened = shadowOf(shown().get(0).contentIntent).getSavedIntent();
        assertEquals(BFGUnityPlayerNativeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());

        // Cancelling both the fired id and the pending id removes the alarm, the shown
        // notification and the stored entries.
        bfgLocalNotificationManagerUnityWrapper.cancelNotification(first);
        bfgLocalNotificationManagerUnityWrapper.cancelNotification(second);
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals(0, shown().size());
        assertEquals(0, bfgSettings.getDictionaryArray("local_notification_set", null).size());
    }

    @Test
    public void theStoredSetOutlivesARestartAndItsAlarmsAreSetAgain() throws Exception {
        bfgLocalNotificationManager manager = start();
        manager.scheduleNotification("Later", "body", 0, 7, null, 9000, false);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the alarm directly, so only the stored set is left.
        alarmManager.cancel(alarms().peekNextScheduledAlarm().operation);
        assertEquals(0, alarms().getScheduledAlarms().size());

        // After a fresh process, start() sets the alarm again from the stored entry, at its
        // original time.
        resetProcess();
        manager = start();
        assertEquals(9000, alarms().peekNextScheduledAlarm().triggerAtTime);
        // The stored set gives ids back as Long.
        assertEquals(7L, manager.findNotification(7).get("NOTIFICATION_ATTRIBUTE_ID"));
    }

    @Test
    public void schedulingAnIdAgainReplacesIt() {
        bfgLocalNotificationManager manager = start();
        // Scheduling id 5 twice keeps one entry and one alarm, holding the second call's title and
        // time.
        manager.scheduleNotification("Old", "body", 0, 5, null, 1000, true);
        manager.scheduleNotification("New", "body", 0, 5, null, 3000, true);
        assertEquals(1, bfgSettings.getDictionaryArray("local_notification_set", null).size());
        assertEquals("New", manager.findNotification(5).get("NOTIFICATION_ATTRIBUTE_TITLE"));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(3000, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void alarmsOfAnotherPackageOrAnUnknownIdAreSkipped() {
        bfgLocalNotificationManager manager = start();
        manager.scheduleNotification("Mine", "body", 0, 3, null, 1000, true);
        // The alarm's data uri carries the package as host and the id as last path segment.
        // Another host, or an id with no stored entry, posts nothing and leaves the stored set as
        // it is.
        manager.processAlarmIntent(new Intent().setData(Uri.parse("https://other.package/3")));
        manager.processAlarmIntent(new Intent().setData(Uri.parse("https://" + context.getPackageName() + "/4")));
        assertEquals(0, shown().size());
        assertEquals(1, bfgSettings.getDictionaryArray("local_notification_set", null).size());
    }

    @Test
    public void aStoredIntentThatDoesNotParseStillPostsWithoutATapIntent() throws Exception {
        bfgLocalNotificationManager manager = start();
        manager.scheduleNotification("Broken", "body", 0, 9, null, 1000, true);
        Hashtable<String, Object> stored = manager.findNotification(9);
        // The Hashtable that findNotification returns is the stored one, so the manager reads this
        // changed string when the alarm fires.
        stored.put("NOTIFICATION_ATTRIBUTE_INTENT_STRING", "intent:#Intent;this is not an intent");
        fireNextAlarm();
        assertEquals("Broken", shown().get(0).extras.getString(Notification.EXTRA_TITLE));
        // An intent string that does not parse still posts the notification, only without a
        // content intent.
        assertNull(shown().get(0).contentIntent);
    }
}
