/*
 * Builds reporting events and hands them to bfgEventReporter. Each public log or send method fills
 * a bfgMTSWrapperParams with default values, an event type and a data payload.
 * sendEventImmediately then applies sampling and queues a bfgReportableEvent for a URL built by
 * urlForEndpoint. initialize must run first: it creates the single instance, reads the environment
 * from manifest metadata, opens the gateway that sharedInstance blocks on, and may start the Play
 * Install Referrer connection whose callbacks send the one-time install event. Session start and
 * end share the start date held on the instance, while GDN state lives in static fields.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

/**
 * Abstract with a protected constructor; the only instance comes from initialize, which creates a
 * bfgReportingInternal.
 */
public abstract class bfgReporting {
    private static final String TAG = "bfgReporting";

    //KPI events broadcast names
    public static final String BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION = "reporting_event_succeeded";
    public static final String BFG_REPORTING_EVENT_FAILED_NOTIFICATION    = "reporting_event_failed";

    /**
     * Each named tracker ID is a distinct single bit, so IDs can be combined in a mask; ALL sets
     * every bit of the low 16, UNKNOWN sets none.
     */
    public static final int BFG_REPORTING_TRACKER_ID_ALL        = 0xffff;
    public static final int BFG_REPORTING_TRACKER_ID_UNKNOWN    = 0x0000;
    public static final int BFG_REPORTING_TRACKER_ID_TUNE       = 0x0002;
    public static final int BFG_REPORTING_TRACKER_ID_BIG_FISH   = 0x0004;
    public static final int BFG_REPORTING_TRACKER_ID_APPSFLYER  = 0x0008;

    //BFPush Session start types
    public static final String BFG_SESSION_STARTED_TYPE_PUSH  = "push_notification";
    public static final String BFG_SESSION_STARTED_TYPE_DEEP_LINK  = "deep_link";
    public static final String BFG_SESSION_STARTED_TYPE_LOCAL = "local_notification";
    public static final String BFG_SESSION_STARTED_TYPE_LAUNCH  = "launch";
    public static final String BFG_SESSION_STARTED_TYPE_RESUME  = "resume";

    //BFPush Session end_game types
    public static final String BFG_SESSION_END_EVENT_FAS = "FAS";
    public static final String BFG_SESSION_END_EVENT_RATE = "rate";
    public static final String BFG_SESSION_END_EVENT_NOTIFICATION = "notification";
    public static final String BFG_SESSION_END_EVENT_GAME_FINDER = "gamefinder";


    /**
     * Assigned once, under the class lock in initialize, and handed out by sharedInstance only
     * after the gateway has opened.
     */
    private static bfgReporting sSharedInstance;

    // Manifest metadata selecting the MTS environment
    private static final String MTSx_ENVIRONMENT_METADATA_KEY = "com.telvator.BFGEnviron";
    private static final String MTSx_ENVIRONMENT_PROD = "prod";
    private static final String MTSx_ENVIRONMENT_TEST = "test";

    private static final Gateway sGateway = new Gateway(TAG);

    /**
     * GDN state is static, so it is shared by every caller and survives until resetGDNCounters
     * replaces it.
     */
    protected static int       sGdnTabTapCount;
    protected static int       sGdnIconTapCount;
    protected static int       sGdnFeatureTapCount;
    /**
     * These vectors are created by resetGDNCounters, which initialize reaches through
     * initLogSession; the set…ResponseCode methods append to them.
     */
    protected static Vector<String>  sGdnStaticResponseCode;
    protected static Vector<String>  sGdnDynamicResponseCode;
    protected static boolean    sGdnNoInternet;
    protected static boolean    sGdnStaticShown;
    protected static boolean    sGdnDynamicShown;
    protected static boolean    sGdnNotShownWhenNeeded;
    protected static boolean    sDynamicGDNInProgress;
    protected static boolean    sStaticGDNInProgress;


    protected bfgReporting() { }

    public static String urlForEndpoint(String host, String endpoint) {
        return String.format(Locale.US, "%s%s%s%s", "https://mobile.studio.example", host, endpoint, bfgUtils.getAppIdentifier());
    }

    /**
     * Blocks until initialize opens the gateway, so callers never get the instance before its
     * environment is set. It holds no class lock while it waits, so initialize can run.
     */
    public static bfgReporting sharedInstance(){
        sGateway.waitUntilOpen();

        return sSharedInstance;
    }

    /**
     * Reported for a referrer timestamp that the Play API gives as 0, and for both timestamps on
     * every referrer error path.
     */
    private static final String UNDEFINED_TIMESTAMP = "0";
    private static final String INSTALL_BEGIN_TIMESTAMP_KEY = "installationStartedTimestampUTC";
    private static final String REFERRER_CLICK_TIMESTAMP_KEY = "referrerClickTimestampUTC";
    public static final String REFERRER_URL_KEY = "referrerUrl";
    // Error values reported in place of the install referrer when it cannot be obtained
    private static final String ERROR_UNKNOWN = "unknown";
    private static final String ERROR_UNKNOWN_DISCONNECTED = "unknownDisconnected";
    private static final String ERROR_UNKNOWN_NOT_SUPPORTED = "unknownNotSupported";
    private static final String ERROR_UNKNOWN_CLIENT_CONNECTION = "unknownClientConnection";
    private static final String ERROR_UNKNOWN_GOOGLE_ERROR = "unknownGoogleError";
    private static final String ERROR_UNKNOWN_DEVELOPER_ERROR = "unknownDeveloperError";
    private static final String ERROR_UNKNOWN_REFERRER_DETAILS = "unknownReferrerDetails";

    /**
     * Set only by sendSessionStartEvent and read by sendSessionEnd, so a session end relies on an
     * earlier start on the same instance.
     */
    private Date mSessionStartDate;
    /**
     * Per-instance guard that lets sendLogInstallEvent build and send at most one install event.
     */
    private boolean mHasReportedInstallEvent;
    private String mMtsEnvironment;
    /**
     * Held only from connectInstallReferrer until sendLogInstallEvent ends the connection and
     * drops it.
     */
    private InstallReferrerClient mReferrerClient;


    /**
     * Synchronized so two callers cannot both see a null instance; any later call only logs a
     * warning and changes nothing.
     */
    public static synchronized void initialize(){
        bfgLog.debug(TAG, "STARTUP: initialize called");
        if(sSharedInstance == null){

            sSharedInstance = new bfgReportingInternal();

            // Resets the GDN statics before the gateway opens, so no caller of sharedInstance sees
            // them unset.
            sSharedInstance.initLogSession();

            bfgLog.debug(TAG,"* * * * * * * * * * * * * * * * *");

            Context context = bfgManager.getBaseContext();
            // Defaults to prod; only a metadata value exactly equal to "test" (case-sensitive)
            // switches the environment.
            sSharedInstance.mMtsEnvironment = MTSx_ENVIRONMENT_PROD;
            if (context != null) {
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle aBundle = ai.metaData;
                    // If the manifest has no metadata, aBundle is null and the
                    // NullPointerException catch below leaves the environment at prod.
                    if (aBundle.containsKey(MTSx_ENVIRONMENT_METADATA_KEY)) {
                        String mtsEnvironment = aBundle.getString(MTSx_ENVIRONMENT_METADATA_KEY, MTSx_ENVIRONMENT_PROD);
                        if (mtsEnvironment.equals(MTSx_ENVIRONMENT_TEST)) {
                            sSharedInstance.mMtsEnvironment = MTSx_ENVIRONMENT_TEST;
                        }
                    }

                } catch (PackageManager.NameNotFoundException e) {
                } catch (NullPointerException e) {}
            }

            bfgLog.debug(TAG, "STARTUP: initialize completed");
            // Opened after the environment is set, so waiters in sharedInstance get a fully
            // configured instance; the install path calls sharedInstance too, which therefore does
            // not wait.
            sGateway.open();
            // Skips the referrer connection when the install was marked reported, so the install
            // event is not sent again on later launches.
            if (context != null && !bfgAppUtils.isInstallReported()) {
                sSharedInstance.connectInstallReferrer(context);
            }
        }
        else{
            bfgLog.w(TAG,"STARTUP: initialize skipped - already initialized");
        }
    }

    protected String getMTSEnvironment() {
        return mMtsEnvironment;
    }

    /*
     * Logs the event to MTS as a custom event without event data.
     */
    public void logEvent(String eventName) {
        logCustomEvent(eventName,null);
    }

    public void logCustomEvent(String eventName, Hashtable<String, Object> params) {
        logCustomEvent(eventName, params, "/custom/v1/");
    }

    public void logBfgCustomEvent(String eventName, Hashtable<String, Object> params) {
        // The "bfgCustom" type is what eventShouldBeThrottled checks when sampling raveAuthFlow
        // events; other bfgCustom events pass unthrottled.
        bfgMTSWrapperParams wrapperParams = buildCustomWrapperParams(eventName, params, true);
        sendEventImmediately(wrapperParams, urlForEndpoint("/telemetry", "/bfgCustom/v1/"), false);
    }

    private void logCustomEvent(String eventName, Hashtable<String, Object> params, String endpoint){
        sendEventImmediately(buildCustomWrapperParams(eventName, params, false), urlForEndpoint("/telemetry",endpoint), false);
    }

    /**
     * The system flag only picks the event type, "bfgCustom" when true and "custom" when false;
     * name and params go in unchanged.
     */
    public bfgMTSWrapperParams buildCustomWrapperParams(String eventName, Hashtable<String, Object> params, boolean system) {
        bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();
        wrapperParams.populateWithDefaultValues();
        if (system) {
            wrapperParams.eventType = "bfgCustom";
        } else {
            wrapperParams.eventType = "custom";
        }
        bfgCustomEventParams customParams = new bfgCustomEventParams();
        customParams.eventData = params;
        customParams.eventName = eventName;
        wrapperParams.data = customParams;
        return wrapperParams;
    }

    /**
     * Builds the same payload a non-system custom event would send, with a null URL, and returns
     * the character length of its JSON without sending anything.
     */
    public int getCustomEventSize(String eventName, Hashtable<String, Object> params) {
        bfgMTSWrapperParams wrapperParams = buildCustomWrapperParams(eventName, params, false);
        bfgReportableEvent event = new bfgReportableEvent(wrapperParams, null, false);
        return event.toJsonString().length();
    }

    /**
     * Same payload shape as a custom event but typed "error", so the custom-event percentage rule
     * does not apply and it is never throttled.
     */
    public void logGenericError(String eventName, Hashtable<String, Object> params) {
        bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();
        wrapperParams.populateWithDefaultValues();
        wrapperParams.eventType = "error";
        bfgCustomEventParams customParams = new bfgCustomEventParams();
        customParams.eventData = params;
        customParams.eventName = eventName;
        wrapperParams.data = customParams;
        sendEventImmediately(wrapperParams, urlForEndpoint("/telemetry", "/error/v1/"), false);
    }

    /**
     * Sent as non-KPI with type "mktTracking"; throttling only drops custom and bfgCustom types,
     * so this always passes.
     */
    public void logTracking(bfgStandardParams params) {
        bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();
        wrapperParams.populateWithDefaultValues();
        wrapperParams.eventType = "mktTracking";
        wrapperParams.data = params;
        sendEventImmediately(wrapperParams, urlForEndpoint("/msgtracking","/mkt/v2/"), false);
    }

    public void logPurchaseError(int service, int errorCode, int subErrorCode, String productId, String description) {
        bfgMTSWrapperParams wrapperParams = new bfgMTSWrapperParams();
        wrapperParams.populateWithDefaultValues();
        wrapperParams.eventType = "error";
        // Purchase errors share the "error" type and endpoint with logGenericError but carry a
        // bfgPurchaseErrorParams payload.
        wrapperParams.data = new bfgPurchaseErrorParams(service, errorCode, subErrorCode, productId, description);
        sendEventImmediately(wrapperParams, urlForEndpoint("/telemetry", "/error/v1/"), false);
    }

    /**
     * Sends an install event with no referrer data; this sets the instance's install guard, so any
     * later referrer result on the same instance is ignored.
     */
    public void logInstallEvent() {
        sendLogInstallEvent(null, null, null);
    }

    // Sends the session start event to the Big Fish tracking system.
    public void sendSessionStartEvent() {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "sessionStart";
        bfgSessionStartParams sessionStartParams = new bfgSessionStartParams();

        // Replaces the stored start date, which the next sendSessionEnd measures the session from.
        mSessionStartDate = new Date();
        String formattedSessionStartTime = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(mSessionStartDate.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
        Long sessionStartTimestamp = bfgTimeManager.sharedInstance().adjustedDate(mSessionStartDate.getTime()).getTime();
        bfgTimeManager timeManager = bfgTimeManager.sharedInstance();
        // Retention day is counted from the time-manager-adjusted start time, the same adjusted
        // value used for the timestamp.
        sessionStartParams.retentionDay = timeManager.getDaysSinceFirstLaunch(timeManager.adjustedDate(mSessionStartDate.getTime()).getTime());
        bfgManagerInternal managerInternal = (bfgManagerInternal)bfgManagerInternal.sharedInstance();
        sessionStartParams.sessionStartedType = managerInternal.sessionStartType;
        sessionStartParams.sessionStartTime = formattedSessionStartTime;
        // Converts milliseconds to whole seconds by integer division, e.g. 5,500 ms becomes 5.
        sessionStartParams.sessionStartTimestamp = sessionStartTimestamp / 1000;

        // A push-typed start gets channel data only if the push flag is still set; the flag is
        // cleared here so one push is attributed to one session.
        if (sessionStartParams.sessionStartedType.equalsIgnoreCase(BFG_SESSION_STARTED_TYPE_PUSH)) {
            if (bfgManagerInternal.isFromBFPush()) {
                sessionStartParams.channelSource = "BFpush";
                sessionStartParams.channelSourceId = managerInternal.getPushId();
                bfgManagerInternal.setFromBFPush(false);
            }
        } else if (sessionStartParams.sessionStartedType.equalsIgnoreCase(BFG_SESSION_STARTED_TYPE_DEEP_LINK)) {
            sessionStartParams.channelSource = "referral";
            // Uses the referrer URL stored in settings, or "UNKNOWN" when none is stored;
            // sendSessionEnd removes it afterwards.
            sessionStartParams.channelSourceId = bfgSettings.getString(REFERRER_URL_KEY, "UNKNOWN");
        }

        // Not reachable means offline. Any other value counts as online.
        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.NOT_REACHABLE) {
            sessionStartParams.online = 0;
        } else {
            sessionStartParams.online = 1;
        }

        // Only a wifi connection sets the flag. The value is read again here, so a change in
        // connectivity between the two reads can make the flags disagree.
        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.REACHABLE_VIA_WIFI) {
            sessionStartParams.wifiConnection = 1;
        } else {
            sessionStartParams.wifiConnection = 0;
        }

        params.data = sessionStartParams;
        // Passing true marks this a KPI event, so it skips throttling entirely.
        sendEventImmediately(params, urlForEndpoint("/reporting", "/sessionStart/v1/"), true);
    }

    /*
     * This method sends session end telemetry to the Big Fish tracking system.
     */
    public void sendSessionEnd() {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "sessionEnd";
        bfgSessionEndParams sessionEndParams = new bfgSessionEndParams();

        Date now = new Date();
        // Duration in whole seconds from the stored start date to now.
        long sessionDuration = Math.round(Math.max(0.0,(now.getTime() - mSessionStartDate.getTime()) / 1000));
        bfgLog.d(TAG, String.format(Locale.US, "BFG SDK - Session ended with length of %d seconds",sessionDuration));
        // Adds this session's seconds to the stored running total, e.g. a stored 120 plus a
        // 30-second session stores and reports 150.
        long playtime = (long)bfgSettings.get("game_playtime", 0L) + sessionDuration;
        bfgSettings.set("game_playtime", playtime);

        String formattedSessionEndTime = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(now.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
        String formattedSessionStartTime = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(mSessionStartDate.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
        // Both timestamps go through the time manager's adjustment and are then divided by 1000,
        // giving whole seconds like the session start event.
        Long sessionEndTimestamp = bfgTimeManager.sharedInstance().adjustedDate(now.getTime()).getTime();
        Long sessionStartTimestamp = bfgTimeManager.sharedInstance().adjustedDate(mSessionStartDate.getTime()).getTime();

        sessionEndParams.playTime = playtime;
        sessionEndParams.sessionEndedType = ((bfgManagerInternal)bfgManagerInternal.sharedInstance()).sessionEndEvent;
        sessionEndParams.sessionEndTime = formattedSessionEndTime;
        sessionEndParams.sessionEndTimestamp = sessionEndTimestamp/1000;
        sessionEndParams.sessionStartTime = formattedSessionStartTime;
        sessionEndParams.sessionStartTimestamp = sessionStartTimestamp/1000;
        sessionEndParams.sessionDuration = sessionDuration;

        params.data = sessionEndParams;

        // Report the volatile Rave id if it differs from the current one, then clear it
        if (bfgRave.sharedInstance().isRaveInitialized() && bfgRaveInternal.sharedInstance().getVolatileRaveId() != null && !bfgRaveInternal.sharedInstance().getVolatileRaveId().equalsIgnoreCase(bfgRave.sharedInstance().currentRaveId())){
            sessionEndParams.deviceInfo.volatileRaveId = bfgRaveInternal.sharedInstance().getVolatileRaveId();
            bfgRaveInternal.sharedInstance().clearVolatileId();
        }

        // Removing the stored referrer URL here means a later deep-link session start reports
        // "UNKNOWN" unless a new URL is stored.
        if (bfgSettings.get(REFERRER_URL_KEY, null) != null) {
            bfgSettings.set(REFERRER_URL_KEY, null);
        }

        // KPI flag true, so the session end is never throttled.
        sendEventImmediately(params, urlForEndpoint("/reporting", "/sessionEnd/v1/"), true);
    }

    /*
     * This method creates a bfgReportableEvent with the urlEndpoint and parameters sent in, and
     * then sends the event using bfgEventReporter
     */
    public void sendEventImmediately(bfgMTSWrapperParams params, String urlEndpoint, boolean immediate){
        // Throttled events are dropped here with only a log line; nothing reaches
        // bfgEventReporter.
        if (eventShouldBeThrottled(immediate, params)) {
            bfgLog.e(TAG, String.format(Locale.US, "Non-KPI event '%s' will not be sent due to throttling.", params.eventType));
            return;
        }
        // The immediate flag is passed on into the reportable event as well as deciding
        // throttling.
        bfgReportableEvent reportableEvent = new bfgReportableEvent(params, urlEndpoint, immediate);
        bfgEventReporter.sharedInstance().reportEvent(reportableEvent);
    }

    protected boolean eventShouldBeThrottled(boolean isKpi, bfgMTSWrapperParams params) {
        if (isKpi) {
            return false; // KPI events are never throttled.
        }
        String eventType = params.eventType;
        // An auth-flow event is a "bfgCustom" event whose custom payload is named "raveAuthFlow";
        // other bfgCustom events fall through to the final false.
        boolean isAuthFlowEvent = (eventType != null) && eventType.equalsIgnoreCase("bfgCustom")
                && (params.data instanceof bfgCustomEventParams) && ((bfgCustomEventParams)params.data).eventName.equals("raveAuthFlow");
        if (isAuthFlowEvent) {
            // The setting is the percentage of auth-flow events to keep, 10 when not set.
            double throttlePercentage = bfgSettings.getDouble("authFlowReportingSamplePercentage", 10);

            // Clamp throttlePercentage to the valid 0-100 range.
            if (throttlePercentage < 0) {
                throttlePercentage = 0;
            } else if (throttlePercentage > 100) {
                throttlePercentage = 100;
            }

            Random rnd = new Random();
            double rndPercent = rnd.nextDouble() * 100.0;
            // 0 drops everything and 100 keeps everything; otherwise a draw in [0,100) above the
            // percentage drops the event, e.g. at 10 a draw of 42.7 drops it and 6.1 keeps it, so
            // about 10% are sent.
            return (throttlePercentage == 0) || ((throttlePercentage != 100) && (rndPercent > throttlePercentage));
        } else if (eventType != null && eventType.equalsIgnoreCase("custom")) {
            // Custom events are dropped whenever the reportingPercentage setting is anything other
            // than exactly 100; with the default of 100 they are sent.
            int throttlePercentage = bfgSettings.getInteger("reportingPercentage", 100);
            return (throttlePercentage != 100);
        }
        // Every other non-KPI type, such as error or mktTracking, is never throttled.
        return false;
    }

    private void initLogSession(){
        resetGDNCounters();
    }

    public void sendSurveyData(boolean gameReview, boolean gameRate, boolean gameContent, String freeForm){
        // Booleans are passed on as 1 for true and 0 for false.
        bfgReportingInternal.updateRatingData(gameReview?1:0, gameRate?1:0, gameContent?1:0, freeForm);
    }

    public void incrementGDNTabTapCount(){
        sGdnTabTapCount++;
    }

    public void incrementGDNIconTapCount(){
        sGdnIconTapCount++;
    }

    public void incrementGDNFeatureTapCount(){
        sGdnFeatureTapCount++;
    }

    /**
     * Each response code is appended as a string, so repeated calls keep every code in order
     * rather than overwriting.
     */
    public void setGDNStaticResponseCode(int aCode){
        //make sure to clear any progress
        sStaticGDNInProgress = false;

        sGdnStaticResponseCode.add( Integer.toString(aCode));
    }
    public void setGDNDynamicResponseCode(int aCode){
        //make sure to clear any progress
        sDynamicGDNInProgress = false;

        sGdnDynamicResponseCode.add(Integer.toString(aCode));
    }

    public void setDynamicInProgress(){
        sDynamicGDNInProgress = true;
    }

    public void setStaticInProgress(){
        sStaticGDNInProgress = true;
    }

    public void recordGDNNoInternet(){
        sGdnNoInternet = true;
    }

    public void recordGDNStaticShown(){
        sGdnStaticShown = true;
    }

    public void recordGDNDynamicShown(){
        sGdnDynamicShown = true;
    }

    public void recordGDNNotShown(){
        sGdnNotShownWhenNeeded = true;
    }

    /**
     * Static and public, so it can reset GDN state apart from initialize; it swaps in new vectors
     * instead of clearing the old ones.
     */
    public static void resetGDNCounters() {
        sGdnTabTapCount = 0;
        sGdnIconTapCount = 0;
        sGdnFeatureTapCount = 0;

        sGdnStaticResponseCode = new Vector<>();
        sGdnDynamicResponseCode = new Vector<>();

        sGdnNoInternet = false;
        sGdnStaticShown = false;
        sGdnDynamicShown = false;
        sGdnNotShownWhenNeeded = false;
        sDynamicGDNInProgress = false;
        sStaticGDNInProgress = false;
    }

    private void installReferrerReady() {

        // Any failure while reading the referrer details is reported as an install event error.
        try {
            final ReferrerDetails referrer = mReferrerClient.getInstallReferrer();
            // The Play API gives seconds, so they are multiplied by 1000 for Date; a value of 0 is
            // reported as UNDEFINED_TIMESTAMP instead of a formatted time.
            String referrerClickTimeStamp = referrer.getReferrerClickTimestampSeconds() == 0L ?
                    UNDEFINED_TIMESTAMP :
                    bfgUtils.toUTCDateTime(new Date( referrer.getReferrerClickTimestampSeconds() * 1000L ));

            String installBeginTimeStamp = referrer.getInstallBeginTimestampSeconds() == 0L ?
                    UNDEFINED_TIMESTAMP :
                    bfgUtils.toUTCDateTime(new Date( referrer.getInstallBeginTimestampSeconds() * 1000L ));

            // The real referrer string goes into the install event together with the two formatted
            // timestamps.
            sendLogInstallEvent(referrer.getInstallReferrer(), referrerClickTimeStamp, installBeginTimeStamp);
        } catch(Exception ex) {
            bfgLog.e(TAG, "Exception while attempting to get InstallReferrer", ex);
            // Any failure while reading details becomes an install event whose referrer value is
            // this error string.
            sendLogInstallEventError(ERROR_UNKNOWN_REFERRER_DETAILS);
        }
    }

    private void connectInstallReferrer(Context context) {
        try {
            // Failures while building the client or starting the connection land in the catch
            // below and are reported as a client connection error.
            mReferrerClient = InstallReferrerClient.newBuilder(context).build();
            mReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // OK reads the referrer; each known failure code maps to its own error string,
                    // and any other code maps to the generic "unknown".
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            installReferrerReady();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                            sendLogInstallEventError(ERROR_UNKNOWN_DISCONNECTED);
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            sendLogInstallEventError(ERROR_UNKNOWN_NOT_SUPPORTED);
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            sendLogInstallEventError(ERROR_UNKNOWN_GOOGLE_ERROR);
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                            sendLogInstallEventError(ERROR_UNKNOWN_DEVELOPER_ERROR);
                            break;
                        default:
                            sendLogInstallEventError(ERROR_UNKNOWN);
                            break;
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // A disconnect after setup also triggers an error send, but the install guard
                    // ignores it if an install event already went out.
                    sendLogInstallEventError(ERROR_UNKNOWN_DISCONNECTED);
                }
            });
        } catch (Exception e) {
            bfgLog.e(TAG, "Unable to connect to the install referrer", e);
            sendLogInstallEventError(ERROR_UNKNOWN_CLIENT_CONNECTION);
        }
    }

    private void sendLogInstallEvent(String googleReferrer, String referrerClickTimestamp, String installationStartedTimestamp){

        // The install event is only reported once.
        if (mHasReportedInstallEvent){
            bfgLog.debug(TAG,"Ignoring install event - already reported");
            return;
        }

        // The guard is set before the event is built, so it stays set even if sending fails.
        mHasReportedInstallEvent = true;

        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = "install";

        // Error paths also arrive with a non-null value, so their error string is stored under the
        // referrer URL key with both timestamps set to UNDEFINED_TIMESTAMP.
        if(googleReferrer != null){
            bfgExtraEventDataParams extraEventDataParams = new bfgExtraEventDataParams();
            extraEventDataParams.eventName = "googleReferrer";

            extraEventDataParams.eventData.put(REFERRER_URL_KEY, googleReferrer);
            extraEventDataParams.eventData.put(REFERRER_CLICK_TIMESTAMP_KEY, referrerClickTimestamp);
            extraEventDataParams.eventData.put(INSTALL_BEGIN_TIMESTAMP_KEY, installationStartedTimestamp);

            params.data = extraEventDataParams;
        }
        else{
            //send minimum parameters
            params.data = new bfgStandardParams();
        }

        String installEndpoint = urlForEndpoint("/reporting", "/install/v1/");
        // Sent as KPI, so the install event is never throttled.
        bfgReporting.sharedInstance().sendEventImmediately(params, installEndpoint, true);

        //if the client is ready here, we're done with it
        if (mReferrerClient != null && mReferrerClient.isReady()) {
            mReferrerClient.endConnection();
        }
        mReferrerClient = null;

        //Mark the install as reported.
        bfgAppUtils.installReported();
    }
    /**
     * Keeps error reporting on the same one-time install path, with the error string standing in
     * for the referrer.
     */
    private void sendLogInstallEventError(final String referrerError) {
        // The error string is reported in place of the referrer.
        sendLogInstallEvent( referrerError, UNDEFINED_TIMESTAMP, UNDEFINED_TIMESTAMP);
    }
}
