/*
 * Checks, on a fresh SDK each time, that starting the game activity brings the SDK up and that a
 * pause and a later resume update the policy listeners and send bfg_app_resume. Other tests check
 * that notifications reach observers by method name, that the version constants compare in release
 * order, and that settings survive a simulated restart. Recorder is the observer the notification
 * checks use; it logs the name of each notification it receives.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class StartTest extends SdkTestCase {

    /**
     * Registered by method name; the center calls heard or heardOnce with the posted notification.
     */
    public static class Recorder {
        final List<String> heard = new ArrayList<>();

        public void heard(NSNotification notification) {
            heard.add(notification.getName());
        }

        /**
         * Removing itself inside the callback also stops its other registration from hearing the
         * same post: in the delivery test, first logs only once:ping and never a plain ping.
         */
        public void heardOnce(NSNotification notification) {
            heard.add("once:" + notification.getName());
            NSNotificationCenter.defaultCenter().removeObserver(this);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<bfgPolicyListener> policyListeners() throws Exception {
        Field field = bfgManager.class.getDeclaredField("sPolicyListeners");
        field.setAccessible(true);
        return (List<bfgPolicyListener>) field.get(null);
    }

    @Test
    public void theGameActivityStartsTheSdk() throws Exception {
        // resetProcess left the center null, so this proves that the game start, not an earlier
        // test, created it.
        assertEquals(null, NSNotificationCenter.defaultCenter());
        ActivityController<BFGUnityPlayerNativeActivity> game = startGame();
        BFGUnityPlayerNativeActivity activity = game.get();

        assertNotNull(NSNotificationCenter.defaultCenter());
        assertEquals(activity, BFGUnityPlayerNativeActivity.currentInstance());
        assertEquals("http://localhost:8000/", bfgSettings.getString("data_url", null));
        assertEquals(100, bfgSettings.get("reportingPercentage"));
        assertTrue(policyListeners().contains(activity.bfgPolicyListenerInstance));
        assertTrue(bfgManager.activitiesStateResumed());

        // The recorder joins after the first resume, so only a later resume can reach it.
        Recorder recorder = new Recorder();
        NSNotificationCenter.defaultCenter().addObserver(recorder, "heard", "bfg_app_resume", null);
        game.pause().stop();
        // Two simulated seconds let any delayed work from pause and stop run before the listener
        // list and the resumed state are checked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(policyListeners().contains(activity.bfgPolicyListenerInstance));
        assertFalse(bfgManager.activitiesStateResumed());
        assertTrue(recorder.heard.isEmpty());

        // Exactly one bfg_app_resume follows a start and resume after a stop, and the listener is
        // registered again.
        game.start().resume();
        idle();
        assertEquals(1, recorder.heard.size());
        assertTrue(policyListeners().contains(activity.bfgPolicyListenerInstance));
    }

    @Test
    public void versionConstantsArePackedInOrder() {
        assertEquals(0x06090201, bfgLibPrefix.BFGLIB_VERSION_CURRENT);
        assertTrue(bfgLibPrefix.BFGLIB_VERSION_6_9_2_0 < bfgLibPrefix.BFGLIB_VERSION_6_9_2_1);
        assertTrue(bfgLibPrefix.BFGLIB_VERSION_5_6_0_5 < bfgLibPrefix.BFGLIB_VERSION_6_0_0_0);
    }

    @Test
    public void notificationsReachObserversByMethodNameAndSelfRemovalStopsDelivery() {
        startGame();
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        // first is registered twice for ping with different methods, second twice with the same
        // method; second logs ping once, so a repeated registration does not double delivery, and
        // "other" reaches neither.
        center.addObserver(first, "heardOnce", "ping", null);
        center.addObserver(first, "heard", "ping", null);
        center.addObserver(second, "heard", "ping", null);
        center.addObserver(second, "heard", "ping", null);
        center.postNotification(NSNotification.notificationWithName("ping", null), 0);
        center.postNotification(NSNotification.notificationWithName("other", null), 0);
        idle();
        assertEquals(List.of("once:ping"), first.heard);
        assertEquals(List.of("ping"), second.heard);
    }

    @Test
    public void settingsKeepTheirTypesOverARestartAndSkipWhatCantBeWritten() throws Exception {
        startGame();
        bfgSettings.set("a_long", 5L);
        bfgSettings.set("an_int", 7);
        // A list holding a plain Object cannot be written, so this key lives in memory only and is
        // gone after the reload.
        bfgSettings.set("in_memory_only", new ArrayList<>(List.of(new Object())));
        bfgSettings.set("data_url", null);
        bfgSettings.write();

        // Clearing sFile and the sSettings map leaves bfgSettings as a new process would find it,
        // so the values checked next can only come from the written file and bfgconfig.json.
        Field file = bfgSettings.class.getDeclaredField("sFile");
        file.setAccessible(true);
        file.set(null, null);
        ((java.util.Map<?, ?>) getStatic(bfgSettings.class, "sSettings")).clear();
        bfgSettings.initializeWithContext(bfgManager.getBaseContext());

        // The long and the int come back as Long and Integer, each keeping its own type.
        assertEquals(Long.valueOf(5L), bfgSettings.get("a_long"));
        assertEquals(Integer.valueOf(7), bfgSettings.get("an_int"));
        assertEquals(null, bfgSettings.get("in_memory_only"));
        // This test never set game_service_identifier, so it comes from the config.
        assertEquals("bfg-sample-game", bfgSettings.getString("game_service_identifier", null));
        // A key removed before the write comes back from bfgconfig.json.
        assertEquals("http://localhost:8000/", bfgSettings.getString("data_url", null));
    }

    /**
     * Reads a static field by reflection, private ones included.
     */
    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
