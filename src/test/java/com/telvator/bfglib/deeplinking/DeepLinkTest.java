/*
 * Checks deep-link holders. bfgDeepLinkHolder must survive a round trip through its serialized
 * form. bfgDeferredDeepLinkTracker sends a received link to Unity at once while the game is
 * resumed. In the background it caches links in the bfg_deferred_deep_link setting and sends them
 * in arrival order at the next resume, then empties the cache.
 */
package com.telvator.bfglib.deeplinking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telvator.bfglib.SdkTestCase;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfgunityandroid.BFGUnityPlayerNativeActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public class DeepLinkTest extends SdkTestCase {

    @Test
    public void aHolderSurvivesSerializeAndDeserialize() {
        bfgDeepLinkHolder holder = new bfgDeepLinkHolder("game://level/3", Map.of("campaign", "spring"), null, 2);
        bfgDeepLinkHolder copy = bfgDeepLinkHolder.deserialize(holder.serialize());
        assertEquals(holder, copy);
        assertEquals("spring", copy.getConversionData().get("campaign"));
        // Text that is not JSON yields null rather than an exception.
        assertNull(bfgDeepLinkHolder.deserialize("{not json"));
    }

    @Test
    public void aLinkReceivedWhileResumedReachesUnityWithItsElapsedTime() throws Exception {
        startGame();
        long launch = System.currentTimeMillis() - 3000;
        bfgDeferredDeepLinkTracker.getInstance().handleDeferredDeepLinkReceived(new bfgDeferredDeepLinkHolder("game://shop", null, 1, launch));
        String sent = UnityPlayer.sentMessages.get(0);
        assertTrue(sent, sent.startsWith("BFGUnityObject.onDeferredDeepLink("));
        // The message is a call text whose JSON argument lies between the first parenthesis and
        // the final character.
        JSONObject message = new JSONObject(sent.substring(sent.indexOf('(') + 1, sent.length() - 1));
        assertEquals("game://shop", message.getString("deepLink"));
        assertEquals(1, message.getInt("providerId"));
        // launch is three seconds back, so the elapsed time is at least 3000 ms.
        assertTrue(message.getLong("elapsedMs") >= 3000);
    }

    @Test
    public void linksReceivedInTheBackgroundAreCachedAndHandedOnInOrderAtTheNextResume() {
        ActivityController<BFGUnityPlayerNativeActivity> game = startGame();
        game.pause().stop();
        // Advances the main looper two seconds, running anything that the pause and stop posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        bfgDeferredDeepLinkTracker tracker = bfgDeferredDeepLinkTracker.getInstance();
        tracker.handleDeferredDeepLinkReceived(new bfgDeferredDeepLinkHolder("game://first", null, 1, 0));
        // A holder with a null link and a text as its second argument is still cached and later
        // sent.
        tracker.handleDeferredDeepLinkReceived(new bfgDeferredDeepLinkHolder(null, "no link", 1, 0));
        assertEquals(2, ((List<?>) bfgSettings.get("bfg_deferred_deep_link")).size());
        assertTrue(UnityPlayer.sentMessages.isEmpty());

        game.start().resume();
        idle();
        assertEquals(UnityPlayer.sentMessages.toString(), 2, UnityPlayer.sentMessages.size());
        assertTrue(UnityPlayer.sentMessages.get(0).contains("first"));
        assertTrue(UnityPlayer.sentMessages.get(1).contains("no link"));
        assertTrue(((List<?>) bfgSettings.get("bfg_deferred_deep_link")).isEmpty());
    }
}
