/*
 * Gives every Robolectric test a fresh SDK. Before each test, resetProcess walks the static fields
 * of each class in STATEFUL by reflection and empties them, so singletons and queues left by an
 * earlier test in the same JVM are gone. Subclasses then call startGame to run the game activity
 * through its full start and drain the main looper. They use idle or waitFor to let posted work
 * run; waitFor mixes simulated looper time with real sleeps so that background threads, such as
 * HTTP calls, can finish.
 */
package com.telvator.bfglib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.SparseArray;

import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgEventReporter;
import com.telvator.bfglib.bfgreporting.bfgKTCustomEventManager;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgMTSEventQueueManager;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;
import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;
import com.telvator.bfgunityandroid.BFGWrapperActivity;
import com.telvator.bfgunityandroid.ByBPurchaseController;
import com.telvator.bfgunityandroid.notifications.delegates.BfgDeeplinkListenerWrapper;
import com.telvator.bfgunityandroid.notifications.delegates.BfgPolicyDelegate;
import com.unity3d.player.UnityPlayer;

import co.ravesocial.sdk.RaveSocial;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Each test starts from a process with no SDK: Robolectric keeps static state between tests, so
 * the singletons are cleared here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * Classes whose statics are reset before each test; a class not listed here keeps its static
     * values from one test to the next.
     */
    private static final Class<?>[] STATEFUL = {bfgManager.class, bfgManagerInternal.class, NSNotificationCenter.class,
            bfgSettings.class, bfgLocalNotificationManager.class, bfgReachability.class, bfgTimeManager.class,
            bfgReporting.class, bfgEventReporter.class, bfgMTSEventQueueManager.class, bfgKontagent.class,
            bfgKTCustomEventManager.class, bfgRave.class, bfgRaveInternal.class, bfgGameTokenManager.class,
            bfgGdprManager.class, bfgGdprDialogHost.class, bfgPurchase.class, bfgDeferredDeepLinkTracker.class,
            bfgDownload.class, BFGWrapperActivity.class, ByBPurchaseController.class, BfgPolicyDelegate.class,
            BfgDeeplinkListenerWrapper.class, RaveSocial.class, UnityPlayer.class};

    @Before
    public void resetProcess() throws Exception {
        for (Class<?> type : STATEFUL) {
            for (Field field : type.getDeclaredFields()) {
                // Non-static fields, public non-final ones and synthetic ones are skipped; public
                // final fields still go through, so a public final collection is emptied.
                int modifiers = field.getModifiers();
                // Public settable statics are the game's to set, such as DEFAULT_PRODUCTID.
                if (!Modifier.isStatic(modifiers) || (Modifier.isPublic(modifiers) && !Modifier.isFinal(modifiers)) || field.isSynthetic()) continue;
                field.setAccessible(true);
                Object value = field.get(null);
                // The branches are tried in order, so a Gateway or a container is reset in place
                // whether or not its field is final; only a value that is none of these, null
                // included, reaches the reassignment at the end.
                if (value instanceof Gateway) {
                    // A Gateway is reset by setting its private mOpen flag to false on the same
                    // instance instead of replacing it, so every holder of that instance sees the
                    // change.
                    Field open = Gateway.class.getDeclaredField("mOpen");
                    open.setAccessible(true);
                    open.set(value, false);
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (value instanceof SparseArray) {
                    ((SparseArray<?>) value).clear();
                } else if (!Modifier.isFinal(field.getModifiers())) {
                    Class<?> t = field.getType();
                    // boolean becomes false, int 0 and long 0L; other primitives are written back
                    // with their current value, since a primitive field cannot take null; every
                    // reference type becomes null, so a non-final String static holding "x" ends
                    // as null.
                    field.set(null, t == boolean.class ? false : t == int.class ? 0 : t == long.class ? 0L : t.isPrimitive() ? field.get(null) : null);
                }
            }
        }
    }

    protected static ActivityController<BFGUnityPlayerNativeActivity> startGame() {
        // setup() takes the activity through create, start, post-create, resume and becoming
        // visible; the idle afterwards runs what those steps posted, so the SDK's start-up work is
        // done when this returns.
        ActivityController<BFGUnityPlayerNativeActivity> game = Robolectric.buildActivity(BFGUnityPlayerNativeActivity.class).setup();
        idle();
        return game;
    }

    protected static void idle() {
        // Runs the tasks already due on the main looper, including ones they post for now, without
        // moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The ten-second bound comes from the real sleeps, 200 rounds of 50 ms; the looper clock
        // moves only 10 ms a round, 2 seconds in all, while the sleeps give background threads
        // time to post their results.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }
}
