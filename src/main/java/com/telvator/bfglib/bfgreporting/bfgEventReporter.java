/*
 * Sends MTS events one at a time on a single background thread. reportEvent queues an event with
 * bfgMTSEventQueueManager, then sendEvent marks it in flight and submits a POST of its JSON. A 2xx
 * reply removes the event from the queue; any other outcome clears the flag so a later pass can
 * retry it. Each outcome posts a succeeded or failed notification carrying the event, and a
 * connectivity change triggers sendSavedEvents.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues MTS events and POSTs their json to their urls off the main thread. A sent event leaves
 * the queue; a failed one stays there until sendSavedEvents tries it again.
 */
public class bfgEventReporter {
    private static final String TAG = "bfgEventReporter";
    private static bfgEventReporter sInstance;

    /**
     * A single thread means events are posted in submission order and never two at once.
     */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor();

    private bfgEventReporter() {
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        // When the center is null here, no connectivity observer is registered, so saved events
        // are resent only when sendSavedEvents is called directly.
        if (center != null) {
            // The second argument names the method notification_reachability_changed below.
            center.addObserver(this, "notification_reachability_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        }
    }

    public static synchronized bfgEventReporter sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgEventReporter();
        }
        return sInstance;
    }

    public void reportEvent(bfgReportableEvent event) {
        // The event is queued before sending, so it stays queued if the send fails.
        bfgMTSEventQueueManager.sharedInstance().addEventToQueue(event);
        sendEvent(event);
    }

    public void sendSavedEvents() {
        bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
    }

    public void notification_reachability_changed(NSNotification notification) {
        sendSavedEvents();
    }

    public void sendEvent(final bfgReportableEvent event) {
        // Checking and setting the flag under the event's lock stops two callers, such as
        // reportEvent and a resend pass, from submitting the same event twice.
        synchronized (event) {
            // An event with no url is not sent and stays queued without the in-flight flag.
            if (event.isInFlight() || event.getUrl() == null) {
                return;
            }
            event.setInFlight(true);
        }
        mSender.submit(new Runnable() {
            @Override
            public void run() {
                boolean sent = post(event);
                // A delivered event stays in flight, so no resend pass picks it before it leaves the queue.
                if (sent) {
                    bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(event);
                } else {
                    // Clearing the flag lets the next sendSavedEvents pass submit the event again.
                    event.setInFlight(false);
                }
                NSNotificationCenter center = NSNotificationCenter.defaultCenter();
                if (center != null) {
                    center.postNotification(NSNotification.notificationWithName(sent
                            ? bfgReporting.BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION
                            : bfgReporting.BFG_REPORTING_EVENT_FAILED_NOTIFICATION, event), 0);
                }
            }
        });
    }

    private boolean post(bfgReportableEvent event) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(event.getUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connect and read timeouts of 10 seconds each; a timeout throws and counts as not
            // sent.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(event.toJsonString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            bfgLog.debug(TAG, "event " + event.getParams().eventType + " sent to " + event.getUrl() + ": HTTP " + code);
            // Only a 2xx reply counts as delivered; a 500, for example, returns false and the
            // event stays queued.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            // Network errors and malformed urls end here and count as not sent, just like a
            // non-2xx reply.
            bfgLog.w(TAG, "event " + event.getParams().eventType + " not sent: " + e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
