package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.RuntimeTypeAdapterFactory;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Handles events stored in the queue.
 */
public class bfgMTSEventQueueManager {

    /**
     * Log tag for debug messages.
     */
    private static final String TAG = "bfgMTSEventQueueManager";

    /**
     * Singleton instance.
     */
    private static bfgMTSEventQueueManager sInstance;

    /**
     * List of events that are stored on the device until we have successfully sent them to MTS.
     */
    private ArrayList<bfgReportableEvent> mEventList;

    /**
     * Executor to do the work on a separate thread.
     */
    private static ExecutorService sEventQueueExecutor;

    /**
     * Event key for whether age requirements are met.
     */
    private static final String AGE_REQUIREMENT_MET_KEY = "ageRequirementMet";

    /**
     * Constructs the bfgMTSEventQueueManager and starts loading stored events.
     */
    private bfgMTSEventQueueManager() {
        mEventList = new ArrayList<bfgReportableEvent>();
        // A single-thread executor runs load, add, remove and send tasks one at a time, in the
        // order they were submitted.
        sEventQueueExecutor = Executors.newSingleThreadExecutor();
        // Stored events are loaded on the executor, so the constructor returns before the queue is
        // restored.
        sEventQueueExecutor.submit(new LoadStoredEventsTask());
        // Publishes the queue cap. AddEventTask enforces the same cap using the literal 1000.
        bfgSettings.set("mts_queue_size", 1000);
    }

    /**
     * @return the singleton instance of this class
     */
    public static synchronized bfgMTSEventQueueManager sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgMTSEventQueueManager();
        }
        return sInstance;
    }

    /**
     * Load saved/queued events to memory
     */
    public void loadSavedEvents() {
        sEventQueueExecutor.submit(new LoadStoredEventsTask());
    }

    /**
     * Send saved/queued events to MTS reporter
     */
    public void sendSavedEvents() {
        sEventQueueExecutor.submit(new SendSavedEventsTask());
    }

    /**
     * Removes an event from the event queue.
     * @param event The event to remove
     */
    public void removeEventFromQueue(bfgReportableEvent event) {
        sEventQueueExecutor.submit(new RemoveEventTask(event));
    }

    /**
     * Add event to the overall event queue. When the queue is full, the oldest non-KPI event
     * is dropped; a new non-KPI event is rejected if all queued events are KPI.
     * @param event The event to add
     */
    public void addEventToQueue(bfgReportableEvent event) {
        sEventQueueExecutor.submit(new AddEventTask(event));
    }

    /**
     * Persists the list of events to the settings store.
     */
    private void saveEventList() {
        if (mEventList != null) {
            synchronized (mEventList) {
                bfgLog.debug(TAG, "saving " + mEventList.size() + " events");
                // Keep this subtype list identical to the one in loadEventList. Params stored
                // under a subtype that is missing there will not be restored as that type.
                RuntimeTypeAdapterFactory<bfgStandardParams> eventTypeFactory =
                        RuntimeTypeAdapterFactory.of(bfgStandardParams.class)
                                .registerSubtype(bfgSessionEndParams.class)
                                .registerSubtype(bfgSessionStartParams.class)
                                .registerSubtype(bfgInstallParams.class)
                                .registerSubtype(bfgPurchaseParams.class)
                                .registerSubtype(bfgSDKReportingParams.class)
                                .registerSubtype(bfgCustomEventParams.class)
                                .registerSubtype(bfgExtraEventDataParams.class)
                                .registerSubtype(bfgStandardParams.class)
                                .registerSubtype(bfgMktTrackingEventParams.class)
                                .registerSubtype(bfgInterstitialTrackingParams.class)
                                .registerSubtype(bfgPushTrackingParams.class)
                                .registerSubtype(bfgPurchaseErrorParams.class);
                Gson gson = new GsonBuilder().registerTypeAdapterFactory(eventTypeFactory).setExclusionStrategies(new bfgDeviceInfoExclusionStrat()).create();
                bfgSettings.set("eventQueue", gson.toJson(mEventList));
                bfgSettings.write();
            }
        }
    }

    /**
     * Loads list of events from the settings store.
     */
    private void loadEventList() {
        // mEventList is replaced inside this block, so later tasks synchronize on the newly loaded
        // list.
        synchronized (mEventList) {
            String eventQueue = bfgSettings.getString("eventQueue", null);
            RuntimeTypeAdapterFactory<bfgStandardParams> eventTypeFactory =
                    RuntimeTypeAdapterFactory.of(bfgStandardParams.class)
                            .registerSubtype(bfgSessionEndParams.class)
                            .registerSubtype(bfgSessionStartParams.class)
                            .registerSubtype(bfgInstallParams.class)
                            .registerSubtype(bfgPurchaseParams.class)
                            .registerSubtype(bfgSDKReportingParams.class)
                            .registerSubtype(bfgCustomEventParams.class)
                            .registerSubtype(bfgExtraEventDataParams.class)
                            .registerSubtype(bfgStandardParams.class)
                            .registerSubtype(bfgMktTrackingEventParams.class)
                            .registerSubtype(bfgInterstitialTrackingParams.class)
                            .registerSubtype(bfgPushTrackingParams.class)
                            .registerSubtype(bfgPurchaseErrorParams.class);
            Gson gson = new GsonBuilder().registerTypeAdapterFactory(eventTypeFactory).setExclusionStrategies(new bfgDeviceInfoExclusionStrat()).create();
            // A missing stored string yields null, which is handled below with an empty list.
            mEventList = gson.fromJson(eventQueue, new TypeToken<ArrayList<bfgReportableEvent>>(){}.getType());
            if (mEventList == null) {
                bfgLog.debug(TAG, "No stored events");
                mEventList = new ArrayList<bfgReportableEvent>();
            } else {
                // Gson reads stored numbers back as Double; convert the age requirement value to an Integer.
                for (bfgReportableEvent tempEvent : mEventList) {
                    bfgMTSWrapperParams wrapper = tempEvent.getParams();
                    if (wrapper.data instanceof bfgCustomEventParams) {
                        Hashtable<String, Object> params = ((bfgCustomEventParams)wrapper.data).eventData;
                        if (params != null) {
                            for (Map.Entry<String, Object> entry : params.entrySet()) {
                                String key = entry.getKey();
                                if (key != null && key.equals(AGE_REQUIREMENT_MET_KEY)) {
                                    // Assumes the stored value came back as a Double. For example,
                                    // 1.0 becomes 1. Only the first matching key in each event is
                                    // converted.
                                    Double doubleVal = (Double) entry.getValue();
                                    int intVal = doubleVal.intValue();
                                    entry.setValue(intVal);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            bfgLog.debug(TAG, "Recovering " + mEventList.size() + " events from disk");
        }
    }

    /**
     * Load saved events to memory to send to the event reporter
     */
    private class LoadStoredEventsTask implements Runnable {

        @Override
        public void run() {
            try {
                loadEventList();
                // Every recovered event is handed to the reporter again after loading.
                for (bfgReportableEvent event : mEventList) {
                    bfgEventReporter.sharedInstance().sendEvent(event);
                }
            } catch (Exception e) {
                // On failure the list keeps whatever was last assigned to it.
                bfgLog.e(TAG, "Failed to read: " + e);
            }
        }
    }

    /**
     * Add an event to the queue and save all queued events
     */
    private class AddEventTask implements Runnable {
        /**
         * The event to add
         */
        bfgReportableEvent mEvent;

        /**
         * Create addEventTask with a given event
         * @param event Event to add
         */
        AddEventTask(bfgReportableEvent event) {
            this.mEvent = event;
        }

        @Override
        public void run() {
            synchronized (mEventList) {
                // Events are appended at the end, so the first non-KPI event found is the oldest
                // one.
                if (mEventList.size() >= 1000) {
                    // Check if we can remove a non-KPI event
                    // New KPI's are more important than old non-KPI events
                    bfgReportableEvent nonKPI = null;
                    for (bfgReportableEvent event : mEventList) {
                        if (!event.isKPI()) {
                            nonKPI = event;
                            break;
                        }
                    }

                    if (nonKPI != null) {
                        bfgLog.debug(TAG, "Removing oldest non-KPI event");
                        mEventList.remove(nonKPI);
                    }
                    else if (!mEvent.isKPI()) {
                        // Reject a new non-KPI event if all events in the queue are KPI
                        bfgLog.debug(TAG, "Event queue is full, non-KPI event was not added to the queue");
                        return;
                    }
                }
                mEventList.add(mEvent);
                // Every add rewrites the whole queue to settings, so queued events survive a
                // restart.
                saveEventList();
            }
        }
    }

    /**
     * Remove event and save all queued events
     */
    private class RemoveEventTask implements Runnable {

        /**
         * Event to remove.
         */
        bfgReportableEvent mEvent;

        /**
         * Create RemoveEventTask with a given event
         * @param event Event to remove
         */
        RemoveEventTask(bfgReportableEvent event) {
            this.mEvent = event;
        }

        @Override
        public void run() {
            synchronized (mEventList) {
                try {
                    // Removal uses equals(). If the event is not found, the unchanged list is
                    // still saved.
                    mEventList.remove(mEvent);
                    saveEventList();
                } catch (Exception e) {
                    bfgLog.e(TAG, "Failed to read: " + e);
                }
            }
        }
    }

    /**
     * Send saved events to reporter
     */
    private class SendSavedEventsTask implements Runnable {
        @Override
        public void run() {
            if (mEventList.size() > 0) {
                for (bfgReportableEvent event : mEventList) {
                    // Events already in flight are skipped so that a pending send is not repeated.
                    if (!event.isInFlight()) {
                        bfgEventReporter.sharedInstance().sendEvent(event);
                    }
                }
            }
        }
    }
}
