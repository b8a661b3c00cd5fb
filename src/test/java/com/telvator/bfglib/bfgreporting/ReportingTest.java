/*
 * Follows the reporting path from bfgReporting calls, through bfgMTSEventQueueManager's in-memory
 * list and its JSON copy in the eventQueue setting, to bfgEventReporter posting events to a
 * loopback server. State is read in two ways: the stored queue by parsing the setting, and the
 * live list and the queue's single executor by reflection on private fields. Some tests hold the
 * server's answer or the queue's thread with latches to force an interleaving, such as a resend
 * pass that arrives before a success is applied.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.SdkTestCase;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfgunityandroid.bfgAgeGateUnityWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ReportingTest extends SdkTestCase {
    private HttpServer server;
    /**
     * Request bodies in arrival order, written by the server thread and read by the test.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /** The server answers once this is open. */
    private CountDownLatch answer = new CountDownLatch(0);

    /**
     * Observer registered under the method name heard; it records each notification as
     * name:eventType of the reportable event it carries.
     */
    public static class Outcomes {
        final List<String> heard = new CopyOnWriteArrayList<>();

        public void heard(NSNotification notification) {
            heard.add(notification.getName() + ":" + ((bfgReportableEvent) notification.getObject()).getParams().eventType);
        }
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Starts a loopback server that records each body, waits on answer, then replies with the
     * given status and no body. It returns a custom-telemetry url on that server and replaces any
     * server held in the field.
     */
    private String server(int status) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            try {
                answer.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/telemetry/custom/v1/app";
    }

    /** The stored queue: each event's type and url, in order. */
    private static List<String> storedQueue() throws Exception {
        // Parses the persisted eventQueue setting; an event without mUrl shows as its type
        // followed by a space and an empty url.
        List<String> events = new ArrayList<>();
        JSONArray queue = new JSONArray(bfgSettings.getString("eventQueue", "[]"));
        for (int i = 0; i < queue.length(); i++) {
            JSONObject event = queue.getJSONObject(i);
            events.add(event.getJSONObject("mParams").getString("eventType") + " " + event.optString("mUrl"));
        }
        return events;
    }

    /**
     * Returns the manager's live list, not a copy, so callers see its current state and may lock
     * and edit it.
     */
    @SuppressWarnings("unchecked")
    private static ArrayList<bfgReportableEvent> queue() throws Exception {
        Field field = bfgMTSEventQueueManager.class.getDeclaredField("mEventList");
        field.setAccessible(true);
        return (ArrayList<bfgReportableEvent>) field.get(bfgMTSEventQueueManager.sharedInstance());
    }

    /** The queue's own single thread. */
    private static ExecutorService queueExecutor() throws Exception {
        // A static field, so it is read with a null target.
        Field field = bfgMTSEventQueueManager.class.getDeclaredField("sEventQueueExecutor");
        field.setAccessible(true);
        return (ExecutorService) field.get(null);
    }

    /**
     * A minimal event with default wrapper params, the given type and empty standard params, so
     * tests tell events apart by type and identity.
     */
    private static bfgReportableEvent event(String type, String url, boolean kpi) {
        bfgMTSWrapperParams params = new bfgMTSWrapperParams();
        params.populateWithDefaultValues();
        params.eventType = type;
        params.data = new bfgStandardParams();
        return new bfgReportableEvent(params, url, kpi);
    }

    @Test
    public void everyReportingCallQueuesItsEventForItsEndpoint() throws Exception {
        startGame();
        // Starting the game queues a sessionStart event and an install event.
        waitFor(() -> storedQueue().size() == 2);
        assertTrue(storedQueue().toString(), storedQueue().contains("sessionStart https://mobile.studio.example/reporting/sessionStart/v1/com.telvator.bfglib"));
        assertTrue(storedQueue().toString(), storedQueue().contains("install https://mobile.studio.example/reporting/install/v1/com.telvator.bfglib"));
        assertTrue(bfgSettings.getBoolean("install_reported", false));
        // The install referrer client answers "not supported" where no app store is installed.
        assertTrue(bfgSettings.getString("eventQueue", "").contains("\"referrerUrl\":\"unknownNotSupported\""));

        bfgReporting reporting = bfgReporting.sharedInstance();
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("level", 3);
        // Nine calls give eight queued events, in order, and none of them is a second install.
        // logEvent and logCustomEvent both go to the custom endpoint, and logPurchaseError goes to
        // the error one.
        reporting.logEvent("opened");
        reporting.logCustomEvent("won", data);
        reporting.logBfgCustomEvent("sdk", data);
        reporting.logGenericError("oops", data);
        reporting.logTracking(new bfgMktTrackingEventParams());
        reporting.logPurchaseError(1, 2, 3, "coins", "declined");
        reporting.logInstallEvent();
        reporting.sendSurveyData(true, false, true, "fun");
        reporting.sendSessionEnd();
        waitFor(() -> storedQueue().size() == 10);
        List<String> queued = storedQueue().subList(2, 10);
        assertEquals(List.of("custom /telemetry/custom/v1/", "custom /telemetry/custom/v1/", "bfgCustom /telemetry/bfgCustom/v1/",
                "error /telemetry/error/v1/", "mktTracking /msgtracking/mkt/v2/", "error /telemetry/error/v1/",
                "bfgCustom /telemetry/bfgCustom/v1/", "sessionEnd /reporting/sessionEnd/v1/"),
                queued.stream().map(e -> e.replace("https://mobile.studio.example", "").replace("com.telvator.bfglib", "")).collect(java.util.stream.Collectors.toList()));

        // getCustomEventSize must equal the length of the JSON that the same params give as a
        // non-KPI event without a url.
        String json = new bfgReportableEvent(reporting.buildCustomWrapperParams("won", data, false), null, false).toJsonString();
        assertEquals(json.length(), reporting.getCustomEventSize("won", data));
    }

    @Test
    public void aWorkerAskingBeforeTheStartGetsTheInstanceOnceTheGameStarts() throws Exception {
        // Asked before startGame, sharedInstance blocks this worker until the start; the loop
        // below waits until the worker reaches WAITING.
        FutureTask<bfgReporting> early = new FutureTask<>(bfgReporting::sharedInstance);
        Thread worker = new Thread(early);
        // Daemon threads keep a hang in this test from holding the JVM open.
        worker.setDaemon(true);
        worker.start();
        while (worker.getState() != Thread.State.WAITING) Thread.sleep(10);
        // The start takes the class lock in initialize(); a waiting worker must not hold it.
        Thread probe = new Thread(() -> { synchronized (bfgReporting.class) { } });
        probe.setDaemon(true);
        probe.start();
        probe.join(5000);
        // The probe took the class lock within five seconds, so the waiting worker does not hold
        // it.
        assertFalse(probe.isAlive());
        startGame();
        // The early caller receives the same instance that the start created.
        assertSame(bfgReporting.sharedInstance(), early.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void aSentEventLeavesTheQueueAndAFailedOneStaysUntilSentAgain() throws Exception {
        startGame();
        String url = server(500);
        Outcomes outcomes = new Outcomes();
        // Listens for both outcome notifications, whose entries read name:custom.
        NSNotificationCenter.defaultCenter().addObserver(outcomes, "heard", bfgReporting.BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION, null);
        NSNotificationCenter.defaultCenter().addObserver(outcomes, "heard", bfgReporting.BFG_REPORTING_EVENT_FAILED_NOTIFICATION, null);
        bfgReportableEvent event = event("custom", url, false);
        bfgEventReporter.sharedInstance().reportEvent(event);
        waitFor(() -> outcomes.heard.contains(bfgReporting.BFG_REPORTING_EVENT_FAILED_NOTIFICATION + ":custom"));
        // A failed post leaves the event in the live queue, and the server saw the event's JSON.
        assertTrue(queue().contains(event));
        assertEquals("custom", new JSONObject(received.get(0)).getString("eventType"));

        server.stop(0);
        server = null;
        String working = server(200);
        Field urlField = bfgReportableEvent.class.getDeclaredField("mUrl");
        urlField.setAccessible(true);
        // The event's private url now points at the working server, so the next resend pass can
        // succeed.
        urlField.set(event, working);
        bfgEventReporter.sharedInstance().sendSavedEvents();
        waitFor(() -> outcomes.heard.contains(bfgReporting.BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION + ":custom"));
        waitFor(() -> !queue().contains(event));
        // After the success the event leaves both the live list and the stored copy.
        assertFalse(storedQueue().toString().contains(working));
    }

    @Test
    public void aResendPassRightAfterASuccessfulSendDoesNotPostThatEventAgain() throws Exception {
        startGame();
        // Holds every answer so that the first post stays in flight.
        answer = new CountDownLatch(1);
        String url = server(200);
        Outcomes outcomes = new Outcomes();
        NSNotificationCenter.defaultCenter().addObserver(outcomes, "heard", bfgReporting.BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION, null);
        // The queue's own thread waits, so the resend pass is taken before the removal that the success asks for.
        CountDownLatch queueHeld = new CountDownLatch(1);
        // Blocks the queue's single thread, so the removal that the success asks for queues behind
        // this task.
        queueExecutor().submit(() -> {
            queueHeld.await();
            return null;
        });
        bfgReportableEvent event = event("custom", url, false);
        bfgEventReporter.sharedInstance().reportEvent(event);
        // The first post has reached the server and is waiting for its answer.
        waitFor(() -> received.size() == 1);
        // A resend pass is requested while the event is still in the list.
        bfgEventReporter.sharedInstance().sendSavedEvents();
        answer.countDown();
        // One success is heard; only then is the queue released and the event removed.
        waitFor(() -> outcomes.heard.size() == 1);
        queueHeld.countDown();
        waitFor(() -> !queue().contains(event));

        // The sender takes events in order: once a later one is through, no second post of the first can follow.
        bfgEventReporter.sharedInstance().reportEvent(event("later", url, false));
        waitFor(() -> outcomes.heard.size() >= 2);
        List<String> posted = new ArrayList<>();
        for (String body : received) posted.add(new JSONObject(body).getString("eventType"));
        // custom was posted once, in spite of the resend pass.
        assertEquals(List.of("custom", "later"), posted);
    }

    @Test
    public void theStoredQueueIsReloadedAtTheNextStartWithAgeRequirementMetAsAnInteger() throws Exception {
        startGame();
        // Meeting the age requirement queues a bfgCustom event, which is checked after reload as
        // ageGate.
        bfgAgeGateUnityWrapper.ageRequirementHasBeenMet(true);
        waitFor(() -> storedQueue().stream().anyMatch(e -> e.startsWith("bfgCustom")));
        // The queue's thread sets the queue in memory before it writes the file; let that write finish.
        queueExecutor().submit(() -> null).get(10, TimeUnit.SECONDS);

        // After resetProcess and a second start, the live list is rebuilt from the stored queue.
        resetProcess();
        startGame();
        waitFor(() -> queue().stream().anyMatch(e -> e.getParams().data instanceof bfgCustomEventParams));
        for (bfgReportableEvent reloaded : queue()) {
            if (reloaded.getParams().data instanceof bfgCustomEventParams) {
                bfgCustomEventParams params = (bfgCustomEventParams) reloaded.getParams().data;
                assertEquals("ageGate", params.eventName);
                // The reloaded value is the Integer 1, not a boolean.
                assertEquals(Integer.valueOf(1), params.eventData.get("ageRequirementMet"));
                assertFalse(reloaded.isKPI());
            }
        }
        // The second start leaves exactly one install event stored.
        assertEquals(1, storedQueue().stream().filter(e -> e.startsWith("install")).count());
    }

    @Test
    public void throttlingDropsAuthFlowAndCustomEventsByTheirSettingsButNeverKpi() {
        startGame();
        bfgReporting reporting = bfgReporting.sharedInstance();
        bfgMTSWrapperParams authFlow = reporting.buildCustomWrapperParams("raveAuthFlow", null, true);
        bfgMTSWrapperParams custom = reporting.buildCustomWrapperParams("won", null, false);

        // At sample percentage 0 the auth-flow event is throttled unless the first argument is
        // true; at 100 it is kept.
        bfgSettings.set("authFlowReportingSamplePercentage", 0);
        assertTrue(reporting.eventShouldBeThrottled(false, authFlow));
        assertFalse(reporting.eventShouldBeThrottled(true, authFlow));
        bfgSettings.set("authFlowReportingSamplePercentage", 100);
        assertFalse(reporting.eventShouldBeThrottled(false, authFlow));
        assertFalse(reporting.eventShouldBeThrottled(false, reporting.buildCustomWrapperParams("other", null, true)));

        // With no reportingPercentage set the custom event is kept; at 50 it is throttled, again
        // except when the first argument is true.
        assertFalse(reporting.eventShouldBeThrottled(false, custom));
        bfgSettings.set("reportingPercentage", 50);
        assertTrue(reporting.eventShouldBeThrottled(false, custom));
        assertFalse(reporting.eventShouldBeThrottled(true, custom));
    }

    @Test
    public void aFullQueueDropsItsOldestNonKpiEventOrRefusesANonKpiOne() throws Exception {
        startGame();
        // Waits until both startup events are stored before the list is replaced.
        waitFor(() -> storedQueue().size() == 2);
        bfgMTSEventQueueManager manager = bfgMTSEventQueueManager.sharedInstance();
        ArrayList<bfgReportableEvent> events = queue();
        // Rebuilds the live list under its own lock with 1000 events: a non-KPI one at each end
        // and 998 KPI ones between them.
        synchronized (events) {
            events.clear();
            events.add(event("custom", null, false));
            for (int i = 1; i < 999; i++) events.add(event("kpi", null, true));
            events.add(event("custom", null, false));
        }
        bfgReportableEvent oldest = events.get(0);
        bfgReportableEvent newest = events.get(999);
        // A KPI add on a full queue drops the oldest non-KPI event, and the size stays 1000.
        manager.addEventToQueue(event("sessionStart", null, true));
        waitFor(() -> !queue().contains(oldest));
        assertEquals(1000, queue().size());
        // The next KPI add drops the remaining non-KPI event, the newest one.
        manager.addEventToQueue(event("kpi", null, true));
        waitFor(() -> !queue().contains(newest));

        // With only KPI events left, a non-KPI add is refused.
        bfgReportableEvent refused = event("custom", null, false);
        manager.addEventToQueue(refused);
        // The queue thread handles adds in order, so once last is at the tail the refused add has
        // already been handled.
        manager.addEventToQueue(event("last", null, true));
        waitFor(() -> queue().get(queue().size() - 1).getParams().eventType.equals("last"));
        assertFalse(queue().contains(refused));
    }

    @Test
    public void aSessionEndAddsItsLengthToThePlaytimeAndTheGdnCountersReset() throws Exception {
        startGame();
        Field start = bfgReporting.class.getDeclaredField("mSessionStartDate");
        start.setAccessible(true);
        // A start 5.5 seconds back counts as 5 whole seconds of play: 100 becomes 105.
        start.set(bfgReporting.sharedInstance(), new java.util.Date(System.currentTimeMillis() - 5500));
        bfgSettings.set("game_playtime", 100L);
        bfgReporting.sharedInstance().sendSessionEnd();
        assertEquals(Long.valueOf(105L), bfgSettings.get("game_playtime"));
        // With no stored playtime, the session length alone is stored.
        bfgSettings.set("game_playtime", null);
        bfgReporting.sharedInstance().sendSessionEnd();
        assertEquals(Long.valueOf(5L), bfgSettings.get("game_playtime"));

        bfgReporting.sharedInstance().setGDNStaticResponseCode(200);
        bfgReporting.sharedInstance().incrementGDNTabTapCount();
        // The response code is kept as the string 200 inside a list.
        assertEquals(List.of("200"), bfgReporting.sGdnStaticResponseCode);
        assertEquals(1, bfgReporting.sGdnTabTapCount);
        // resetGDNCounters empties that list and sets the tap count back to zero.
        bfgReporting.resetGDNCounters();
        assertTrue(bfgReporting.sGdnStaticResponseCode.isEmpty());
        assertEquals(0, bfgReporting.sGdnTabTapCount);
    }
}
