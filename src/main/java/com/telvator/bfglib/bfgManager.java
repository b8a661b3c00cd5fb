/*
 * Holds the SDK's process-wide state in statics: the single bfgManagerInternal instance, the
 * application context, the policy listeners and a count of resumed SDK activities.
 * initializeWithActivity starts each subsystem once, in order, and opens a gateway that
 * sharedInstance() waits on. The resume and pause hooks drive the count. A pause that leaves no
 * activity resumed for one second ends the session and writes settings; the next resume starts a
 * resume session and posts bfg_app_resume. A policy completion reaches the listeners directly, or
 * is kept for the next listener added.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgreporting.bfgEventReporter;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgMTSEventQueueManager;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the SDK and tracks whether the app is in the foreground.
 */
public class bfgManager {
    private static final String TAG = "bfgManager";
    /**
     * A pause that is not followed by a resume within this time sends the app to the background.
     */
    private static final int BACKGROUND_DELAY_MS = 1000;

    /**
     * Opened by initializeWithActivity once the instance, center and settings exist;
     * sharedInstance() calls waitUntilOpen on it before returning.
     */
    private static final Gateway sGateway = new Gateway(TAG);
    private static bfgManagerInternal sSharedInstance;
    /**
     * sBaseContext is always the application context. sWorkingContext starts as the same context
     * and can be replaced through setWorkingContext.
     */
    private static Context sWorkingContext;
    private static Context sBaseContext;
    private static final List<bfgPolicyListener> sPolicyListeners = new ArrayList<>();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Incremented on each SDK activity resume and decremented on each pause. Both hooks, and the
     * delayed check, run on the main thread.
     */
    private static int sResumedActivities = 0;
    private static boolean sInBackground = false;
    /** A completion that found no policy listener, kept for the next one that is added. */
    private static boolean sPoliciesCompletedPending = false;

    Activity mParentActivity;

    protected bfgManager() {
    }

    public static bfgManager sharedInstance() {
        // Blocks until initializeWithActivity has opened the gateway; the instance is assigned
        // before the gateway opens and never cleared, so this never returns null.
        sGateway.waitUntilOpen();
        return sSharedInstance;
    }

    /**
     * Starts the SDK on the first call; a later call only makes the activity the parent.
     */
    public static synchronized void initializeWithActivity(Activity activity, Bundle savedInstanceState) {
        if (sSharedInstance != null) {
            sSharedInstance.mParentActivity = activity;
            return;
        }
        bfgLog.debug(TAG, "STARTUP: initialize called");
        sBaseContext = activity.getApplicationContext();
        sWorkingContext = sBaseContext;
        sSharedInstance = new bfgManagerInternal();
        sSharedInstance.mParentActivity = activity;
        sSharedInstance.sessionStartType = bfgReporting.BFG_SESSION_STARTED_TYPE_LAUNCH;
        // The center and the settings come first and the gateway opens after them, because
        // bfgGdprManager.initialize, started below, registers on the default center and reads
        // settings.
        NSNotificationCenter.initializeDefaultCenter();
        bfgSettings.initializeWithContext(sBaseContext);
        sGateway.open();

        bfgLocalNotificationManager.initializeWithContext(sBaseContext);
        bfgLocalNotificationManager.sharedInstance().setAllNotificationAlarms();
        bfgReachability.startNotifier(sBaseContext);
        bfgMTSEventQueueManager.sharedInstance();
        bfgReporting.initialize();
        bfgReporting.sharedInstance().sendSessionStartEvent();
        bfgKontagent.initialize();
        bfgGameTokenManager.initialize();
        bfgGdprManager.initialize();
        // Runs on its own thread because the advertising id lookup blocks. The id is stored only
        // when tracking is not limited, and the availability notification then reaches observers
        // on the main thread.
        fetchAdvertisingId();
        bfgLog.debug(TAG, "STARTUP: initialize completed");
    }

    private static void fetchAdvertisingId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(sBaseContext);
                    if (info != null && info.getId() != null && !info.isLimitAdTrackingEnabled()) {
                        bfgSettings.set("GoogleAdvertisingID", info.getId());
                        NSNotificationCenter.defaultCenter().postNotification(
                                NSNotification.notificationWithName("BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE", null), 0);
                    }
                } catch (Exception e) {
                    bfgLog.e(TAG, "Unable to read the advertising id", e);
                }
            }
        }).start();
    }

    public static Context getWorkingContext() {
        return sWorkingContext;
    }

    public static void setWorkingContext(Context context) {
        sWorkingContext = context;
    }

    public static Context getBaseContext() {
        // Falls back to the working context while the base context is still null before start-up.
        return sBaseContext != null ? sBaseContext : sWorkingContext;
    }

    /**
     * @return true while an SDK activity is resumed
     */
    public static boolean activitiesStateResumed() {
        return sResumedActivities > 0;
    }

    public static void addPolicyListener(bfgPolicyListener listener) {
        // A completion that arrived with no listener is handed only to the first new listener,
        // then cleared; the callback runs after the lock is released.
        boolean handOn = false;
        synchronized (sPolicyListeners) {
            // A null or already registered listener is ignored and does not use up a pending
            // completion.
            if (listener != null && !sPolicyListeners.contains(listener)) {
                sPolicyListeners.add(listener);
                handOn = sPoliciesCompletedPending;
                sPoliciesCompletedPending = false;
            }
        }
        if (handOn) {
            listener.onPoliciesCompleted();
        }
    }

    public static void removePolicyListener(bfgPolicyListener listener) {
        synchronized (sPolicyListeners) {
            sPolicyListeners.remove(listener);
        }
    }

    /**
     * Tells the policy listeners that the policy flow is complete; with none registered, the next
     * listener added is told.
     */
    public static void policiesCompleted() {
        List<bfgPolicyListener> listeners;
        synchronized (sPolicyListeners) {
            // A copy is iterated, so listeners can add or remove listeners from their callbacks.
            listeners = new ArrayList<>(sPolicyListeners);
            // For example, a completion with no listeners sets the flag, and the next
            // addPolicyListener then calls that listener once; with any listener present, the flag
            // is cleared.
            sPoliciesCompletedPending = listeners.isEmpty();
        }
        for (bfgPolicyListener listener : listeners) {
            listener.onPoliciesCompleted();
        }
    }

    /**
     * Runs the runnable on the main thread.
     */
    public static void postRunnable(Runnable runnable) {
        sMainHandler.post(runnable);
    }

    public Object getSafeParentViewController() {
        return mParentActivity;
    }

    public String userID() {
        return bfgSettings.getString("user_id", "0");
    }

    static void activityResumed() {
        // The first resume after the background check fired starts a session of type resume, sends
        // saved events and posts bfg_app_resume. bfgGdprManager reacts to that notification by
        // checking for due policies again.
        sResumedActivities++;
        if (sInBackground && sSharedInstance != null) {
            sInBackground = false;
            bfgLog.debug(TAG, "app returned to the foreground");
            sSharedInstance.sessionStartType = bfgReporting.BFG_SESSION_STARTED_TYPE_RESUME;
            bfgReporting.sharedInstance().sendSessionStartEvent();
            bfgEventReporter.sharedInstance().sendSavedEvents();
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("bfg_app_resume", null), 0);
        }
    }

    static void activityPaused() {
        // The check waits one second so that switching between SDK activities is not taken as
        // leaving the app. For example, a pause at 0 ms drops the count to 0 and a resume at 200
        // ms raises it back to 1, so the check at 1000 ms does nothing.
        sResumedActivities--;
        sMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // sInBackground also keeps a second pending check from ending the session twice.
                if (sResumedActivities == 0 && !sInBackground && sSharedInstance != null) {
                    sInBackground = true;
                    bfgLog.debug(TAG, "app left the foreground");
                    bfgReporting.sharedInstance().sendSessionEnd();
                    bfgSettings.write();
                }
            }
        }, BACKGROUND_DELAY_MS);
    }
}
