package com.telvator.bfglib;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Local Notification functionality.
 * <p>
 * Each scheduled local notification is stored as a dictionary in a set that is persisted through bfgSettings.
 * An Android alarm is set with a broadcast pending intent whose data URI identifies the notification.
 * When the alarm is received by NotificationAlarmBroadcastReceiver, the matching notification is looked up,
 * posted to the notification drop-down, and removed from the persisted set.
 */
public class bfgLocalNotificationManager {
    protected final static String TAG = "bfgLocalNotificationManager";
    private final static Gateway sGateway = new Gateway(TAG);
    private static bfgLocalNotificationManager sSharedInstance;
    

    /**
     * The value stored is a Long that is a unique application-defined Id of the Notification being scheduled.
     */
    private final static String NOTIFICATION_ATTRIBUTE_ID = "NOTIFICATION_ATTRIBUTE_ID";

    /**
     * The value stored is a String containing the title of the notification to display 
     */
    private final static String NOTIFICATION_ATTRIBUTE_TITLE = "NOTIFICATION_ATTRIBUTE_TITLE";

    /**
     * The value stored is a String containing the content of the notification to display i.e. the 'body'
     */
    private final static String NOTIFICATION_ATTRIBUTE_CONTENT = "NOTIFICATION_ATTRIBUTE_CONTENT";

    /**
     * The value stored is an Integer representing the resourceId for the icon of the notification in The list.
     */
    private final static String NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID = "NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID";

    /**
     * The value stored is a String containing a string representation of the intent to start when the notification is tapped.
     */
    private final static String NOTIFICATION_ATTRIBUTE_INTENT_STRING = "NOTIFICATION_ATTRIBUTE_INTENT_STRING";

    /**
     * The value stored is a Long encoding the time when the Intent for this Notification should fire in milliseconds-since-January 1970 UTC.
     */
    private final static String NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS = "NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS";

    /**
     * The value stored is a Boolean of whether or not to cancel the notification when tapped.
     */
    private final static String NOTIFICATION_ATTRIBUTE_AUTOCANCEL = "NOTIFICATION_ATTRIBUTE_AUTOCANCEL";
    
    private final static String ALARM_INTENT_ATTRIBUTE_NOTIFICATION = "ALARM_INTENT_ATTRIBUTE_NOTIFICATION";

    /**
     * Generated notification ids start here and go down by one per call: -1, -2, -3. The value is
     * persisted under "local_notification_sequence_id".
     */
    protected long mLocalNotificationSequenceId = -1;
    /**
     * This stays null if the constructor finds no working context. findNotification and
     * setAllNotificationAlarms check for that.
     */
    protected Vector<Hashtable<String,Object>> mLocalNotificationSet = null;
    
    protected String mApplicationPackageName;
    

    private bfgLocalNotificationManager(@NonNull Context context) {

        // The working context is set first because every later step, and every other method, reads
        // it back from bfgManager.
        bfgManager.setWorkingContext(context);

        if (bfgManager.getWorkingContext() == null) {
            bfgLog.e(TAG, "Internal error: bfgLocalNotificationManager constructor needs a non-null working context.");
        }
        else {
            // The package name becomes the authority of every alarm URI. processAlarmIntent
            // matches against it, so while it is null every alarm is ignored.
            mApplicationPackageName = bfgManager.getWorkingContext().getPackageName();
            bfgSettings.initializeWithContext(context);
            mLocalNotificationSequenceId = bfgSettings.getLong("local_notification_sequence_id", -1);
            mLocalNotificationSet = bfgSettings.getDictionaryArray("local_notification_set", null);
            
            if (mLocalNotificationSet == null) {
                mLocalNotificationSet = new Vector<Hashtable<String,Object>>();
                // Later changes to the set are saved with bfgSettings.write() alone, with no
                // further set call for this key.
                bfgSettings.set("local_notification_set", mLocalNotificationSet);
            }
        }
    }

    /**
     * Returns the bfgLocalNotificationManager singleton.
     */
    public static bfgLocalNotificationManager sharedInstance() {
        // Callers wait here until initializeWithContext has constructed the instance and opened
        // the gateway.
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }

    /**
     * Returns true when initialization has already happened or succeeds now. It returns false only
     * for a null context.
     */
    public static boolean initializeWithContext(@NonNull Context context) {
        bfgLog.debug(TAG, "STARTUP: initialize called");
        if (sSharedInstance != null) {
            bfgLog.w(TAG, "STARTUP: Skipping bfgLocalNotificationManager initialization: Already initialized.");
            return true;
        }
        else {
            if (bfgAssert.isNotNull(context, "Skipping bfgLocalNotificationManager initialization: Non-null context argument required.") == false) {
                bfgLog.w(TAG, "STARTUP: initialize skipped - null context");
                return false;
            }
            else {
                // The check is repeated under the class lock, so two threads racing here create
                // only one instance and open the gateway once.
                synchronized (bfgLocalNotificationManager.class) {
                    if (sSharedInstance == null) {
                        // The gateway is opened only after the instance is constructed,
                        // so sharedInstance() must never be used in the constructor.
                        //
                        sSharedInstance = new bfgLocalNotificationManager(context);
                        bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
                        bfgLog.debug(TAG, "STARTUP: initialize completed");
                        sGateway.open();
                    }
                    else {
                        // Was already initialized in a different thread just as we were trying to do it.
                        //
                        bfgLog.w(TAG, "STARTUP: initialize completed - did not open gateway - already initialized");
                    }
                }
                return true;
            }
        }
    }

    protected void onDestroy()
    {
        // Flushes settings so the notification set and the sequence id reach storage.
        bfgSettings.write();
    }

    /**
     * A helper method for posting Notification objects into the Android drop-down menu.
     * @param notificationTitle
     *            The title of the notification.
     * @param notificationContent
     *            The body of the notification.
     * @param iconResourceId
     *            A resource ID of the icon to display.
     * @param notificationId
     *            Your unique ID (uniqueness within your application's scope is all that is required).
     * @param intentToLaunch
     *            The intent to launch when the user taps on the posted notification in the drop-down menu.
     * @param autoCancel
     * 			 Whether to cancel the notification when it is tapped.
     */
    protected void submitNotificationInternal(@Nullable String notificationTitle, @Nullable String notificationContent, int iconResourceId,
    int notificationId, @Nullable Intent intentToLaunch, boolean autoCancel) {
    	Context context = bfgManager.getWorkingContext();
    	
    	PendingIntent contentIntent = null;
    	if (intentToLaunch != null) {
    	    // The "openedFromLocal" extra lets the launched activity tell that a local
    	    // notification opened it.
    	    intentToLaunch.putExtra("openedFromLocal", true);
    	    // Request code 0 with FLAG_UPDATE_CURRENT means equal intents share one PendingIntent,
    	    // and the newest extras replace the older ones.
    	    contentIntent = PendingIntent.getActivity(context, 0, intentToLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
    	}
    	
        bfgNotification.submitNotification(context,
                notificationId,
                notificationTitle,
                notificationContent,
                bfgViewUtil.getNotificationSmallIconId(context),
                iconResourceId,
                null,
                null,
                null,
                contentIntent, 
                autoCancel);
    	
    }
    
    /**
     * Helper to convert an Alarm/Notification id to a pending intent
     * @return PendingIntent for the alarm broadcast whose data URI identifies the given notification id. */
    protected @NonNull PendingIntent getPendingIntentFromId(long notificationId) {
        String uniqueIdAsString = Long.toString(notificationId);
        
        Uri primaryUri = null;
        Intent alarmIntent = null; 
        PendingIntent pendingIntentWrapper = null;
        
        // The URI must be built identically when creating and when looking up the alarm.
        Uri.Builder uriBuilder = new Uri.Builder();
        // The URI has scheme https, the package name as authority, and the id as its only path
        // segment. For id -3 the path is "/-3". processAlarmIntent parses this form back.
        uriBuilder.scheme("https").authority(mApplicationPackageName).appendPath(uniqueIdAsString);
        primaryUri = uriBuilder.build();

        alarmIntent = new Intent(bfgManager.getWorkingContext(), NotificationAlarmBroadcastReceiver.class);
        alarmIntent.setData(primaryUri);     

        // PendingIntents are matched by their intent data, so each id gets its own alarm even
        // though every request code is 0. An equal URI later finds the same PendingIntent, which
        // is what lets cancelNotification cancel the alarm.
        pendingIntentWrapper = PendingIntent.getBroadcast(bfgManager.getWorkingContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        return pendingIntentWrapper;
    }
    
    /** Helper to set an alarm for future delivery of the given notification, using its id and firing time. */
    protected void setNotificationAlarm(@NonNull Hashtable<String, Object> notificationToSet) {
        
        if (notificationToSet == null) {
            bfgLog.d(TAG, "setNotificationAlarm was called with a null argument");
            return; 
        }
        
        // Both values are read through Number, so any numeric type in the stored dictionary is
        // accepted.
        long notificationId = ((Number) notificationToSet.get(NOTIFICATION_ATTRIBUTE_ID)).longValue();
        long alertTimeInMillisecondsSinceJanuary1970Utc = ((Number) notificationToSet.get(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS)).longValue();
        
        PendingIntent pendingIntentWrapper = getPendingIntentFromId(notificationId);

        AlarmManager alarmManager = (AlarmManager) bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
        // RTC is wall-clock time and does not wake the device. Setting an alarm again with the
        // same PendingIntent replaces the earlier one instead of adding a second.
        alarmManager.set(AlarmManager.RTC, alertTimeInMillisecondsSinceJanuary1970Utc, pendingIntentWrapper); 
    }
    
    /** Helper to iterate through all notifications in the local notification set and put each one back in the alarm manager for future delivery.*/
    protected void setAllNotificationAlarms() {
        // Re-setting every stored notification cannot duplicate an alarm, because each id maps to
        // one PendingIntent. Alarms do not survive a device reboot, so the persisted set is where
        // they are rebuilt from.
        if (mLocalNotificationSet != null) {
            int n = mLocalNotificationSet.size();
            
            Hashtable<String,Object> nextExistingNotification = null;
            for (int i = 0; i < n; ++i) {
                nextExistingNotification = mLocalNotificationSet.get(i);
                if (nextExistingNotification != null) {
                    setNotificationAlarm(nextExistingNotification);
                }
            }
        }
    }
    
    /** Given an identifier corresponding to a notification, return the entire object.
     *  @param notificationId
     *         the ID of the notification to find
     *  @return the notification from the set with the specified ID.  If not found, returns null. */
    protected Hashtable<String,Object> findNotification(long notificationId) {
        Hashtable<String,Object> thisNotification = null;
        if (mLocalNotificationSet == null) {
            bfgLog.d(TAG, "findNotification skipping notification search: mLocalNotificationSet is null");
        }
        else {
            int n = mLocalNotificationSet.size();
            // This is a linear scan that returns the first entry with the id and skips null
            // entries.
            for (int i = 0; i < n; ++i) {
                thisNotification = mLocalNotificationSet.get(i);
                if (thisNotification == null) {
                    continue;
                }
                if (notificationId == ((Number) thisNotification.get(NOTIFICATION_ATTRIBUTE_ID)).longValue()) {
                    return thisNotification;
                }
            }
            
            // The loop leaves the last entry in this variable, so it is reset to make a miss
            // return null.
            thisNotification = null;
        }
        
        return thisNotification;
    }
    
    /** Handles an intent received when an alarm is triggered: posts the matching scheduled notification and removes it from the set.
     * Intents that were not created by this application, or that match no scheduled notification, are ignored. */
    protected void processAlarmIntent(Intent alarmIntent) {
        
        // The URI authority tells whether the alarm was set by this application.
        Uri alarmUri = alarmIntent.getData();
        String alarmAuthority = alarmUri.getAuthority();
        
        // The authority match ignores case. A null package name makes every alarm be skipped.
        if (mApplicationPackageName != null && mApplicationPackageName.equalsIgnoreCase(alarmAuthority)) {
            // The URI path holds the notification id.
            String notificationIdString = alarmUri.getPath();
            // This strips the leading "/" from the path, so "/-3" becomes "-3".
            notificationIdString = notificationIdString.substring(1);
            
            // Long.parseLong throws on a path that is not a plain number.
            long notificationId = Long.parseLong(notificationIdString);
            Hashtable<String,Object> firedNotification = findNotification(notificationId);
            
            if (firedNotification == null) {
                bfgLog.d(TAG, "processAlarmIntent failed to find matching notification.");
                return;
            }
            else {
                String notificationTitle = (String)firedNotification.get(NOTIFICATION_ATTRIBUTE_TITLE);
                String notificationContent = (String)firedNotification.get(NOTIFICATION_ATTRIBUTE_CONTENT);
                int notificationIconResourceId = (Integer)firedNotification.get(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID);
                String stringRepresentationOfIntentToLaunch = (String)firedNotification.get(NOTIFICATION_ATTRIBUTE_INTENT_STRING);
                boolean autoCancel = (boolean) firedNotification.get(NOTIFICATION_ATTRIBUTE_AUTOCANCEL);

                // Without a stored intent, the alarm intent itself is used.
                Intent intentToLaunch = alarmIntent;
                // The empty string is the marker scheduleNotification stores when no intent was
                // given.
                if (stringRepresentationOfIntentToLaunch.equalsIgnoreCase("") == false) {
                    try {
                        intentToLaunch = Intent.parseUri(stringRepresentationOfIntentToLaunch, 0);
                    }
                    catch (URISyntaxException use) {
                        bfgLog.d(TAG, "Error parsing string representation of developer-provided notification intent");
                        // When the stored intent cannot be parsed, the notification is still
                        // posted, but with no intent to launch on tap.
                        intentToLaunch = null;
                    }
                }

                submitNotificationInternal(notificationTitle, 
                        notificationContent, 
                        notificationIconResourceId, 
                        (int) notificationId, 
                        intentToLaunch,
                        autoCancel);
                
                // The notification has been posted, now remove it from our local storage and save to disk
                mLocalNotificationSet.remove(firedNotification);
                bfgSettings.write();
            }
        }
        else {
            // The alarm was not set by this application. Skip it.
            bfgLog.d(TAG, "Skipping processing of alarm intent: The alarm was not set by this application.");
        }
    }
    
    /**
     * Cancels a notification that has already been scheduled, and removes it from the drop-down if it is shown there.
     *
     * @param notificationId
     *            The unique ID of the notification you wish to cancel.
     */
    public void cancelNotification(long notificationId) {
        // Remove the pending alarm.
        PendingIntent pendingIntentWrapper = getPendingIntentFromId(notificationId);
        
        AlarmManager alarmManager = (AlarmManager) bfgManager.getWorkingContext().getSystemService(Context.ALARM_SERVICE);
        // The alarm is cancelled even when the id is not in the stored set.
        alarmManager.cancel(pendingIntentWrapper);
        
        // Remove from our stored notifications
        Hashtable<String,Object> notificationToRemove = findNotification(notificationId);
        if (notificationToRemove != null) {
            mLocalNotificationSet.remove(notificationToRemove);
            bfgSettings.write();
        }
        
        // Remove from the Android drop-down, which uses the int form of the id.
        int androidNotificationId = (int) notificationId;
        
        NotificationManager notificationManager = (NotificationManager)bfgManager.getWorkingContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(androidNotificationId);
    }
    
    /**
     * Schedules a local notification with a caller-specified ID for delivery at a specified time in the future.
     * Any notification previously scheduled with the same ID is cancelled first.
     * @param notificationTitle
     *            The title of the scheduled notification.
     * @param notificationContent
     *            The body of the scheduled notification.
     * @param notificationIconResourceId
     * 			  A resource ID to the icon the user wants to display.
     * @param notificationId
     *            Your unique ID.
     * @param intentToExecuteByNotification
     *            The intent to start when the scheduled notification is interacted with by the user.
     * @param firingTimeInMillisecondsSinceJanuary1970Utc
     *            The number of milliseconds since January 1, 1970 at which this notification should be triggered.
     * @param autoCancel
     *            Whether to cancel the notification when it is tapped.
     * @return The unique ID of the scheduled notification.
     */
    public long scheduleNotification(@Nullable String notificationTitle, @Nullable String notificationContent, int notificationIconResourceId,
            long notificationId, @Nullable Intent intentToExecuteByNotification, long firingTimeInMillisecondsSinceJanuary1970Utc, boolean autoCancel) {
        
        // Cancelling first makes a repeated id replace the earlier notification instead of adding
        // a second entry.
        cancelNotification(notificationId);
        
        String intentString = "";
        if (intentToExecuteByNotification != null) {
        	// toUri(0) is the inverse of Intent.parseUri(…, 0) in processAlarmIntent.
        	intentString = intentToExecuteByNotification.toUri(0);
        }
        
        Hashtable<String,Object> notificationDict = new Hashtable<String,Object>();
        notificationDict.put(NOTIFICATION_ATTRIBUTE_ID, notificationId);
        // A Hashtable takes no null value: a missing title or content is left out and reads back as null.
        if (notificationTitle != null) notificationDict.put(NOTIFICATION_ATTRIBUTE_TITLE, notificationTitle);
        if (notificationContent != null) notificationDict.put(NOTIFICATION_ATTRIBUTE_CONTENT, notificationContent);
        notificationDict.put(NOTIFICATION_ATTRIBUTE_ICON_RESOURCE_ID, notificationIconResourceId);
        notificationDict.put(NOTIFICATION_ATTRIBUTE_INTENT_STRING, intentString);
        notificationDict.put(NOTIFICATION_ATTRIBUTE_EPOCH_TIME_IN_MILLISECONDS, firingTimeInMillisecondsSinceJanuary1970Utc);
        notificationDict.put(NOTIFICATION_ATTRIBUTE_AUTOCANCEL, autoCancel);
        
        mLocalNotificationSet.add(notificationDict);
        // The set is written before the alarm is set, so a stored entry exists by the time the
        // alarm can fire.
        bfgSettings.write();
        
        // Now set the alarm on the device itself
        setNotificationAlarm(notificationDict);
        
        return notificationId;
    }
    
    /**
     * Schedules a local notification for delivery at a specified time in the future.
     *
     * @param notificationTitle
     *            The title of the scheduled notification.
     * @param notificationContent
     *            The body of the scheduled notification.
     * @param notificationIconResourceId
     * 			  A resource ID to the icon the user wants to display.
     * @param intentToExecuteByNotification
     *            The intent to start when the scheduled notification is interacted with by the user.
     * @param firingTimeInMillisecondsSinceJanuary1970Utc
     *            The number of milliseconds since January 1, 1970 at which this notification should be triggered.
     * @param autoCancel
     *            Whether to cancel the notification when it is tapped.
     * @return The unique ID of the scheduled notification.
     */
    public long scheduleNotification(@Nullable String notificationTitle, @Nullable String notificationContent, int notificationIconResourceId, 
    		@Nullable Intent intentToExecuteByNotification, long firingTimeInMillisecondsSinceJanuary1970Utc, boolean autoCancel) {
        
        // Generated ids count down from -1 so they do not clash with caller-specified ids.
        long notificationUid = mLocalNotificationSequenceId;

        // Each call hands out the current value and then decrements it. The first call returns -1
        // and the next returns -2.
        --mLocalNotificationSequenceId;
        // The new value reaches storage through the bfgSettings.write() inside the
        // scheduleNotification call below.
        bfgSettings.set("local_notification_sequence_id", mLocalNotificationSequenceId);

        return scheduleNotification(notificationTitle, notificationContent, notificationIconResourceId, notificationUid, intentToExecuteByNotification, firingTimeInMillisecondsSinceJanuary1970Utc, autoCancel);
    }
}
