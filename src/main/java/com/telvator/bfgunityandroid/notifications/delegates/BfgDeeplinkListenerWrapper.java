/*
 * Carries deferred deep links to Unity. The first sharedInstance() call creates the single
 * listener and registers it with bfgDeferredDeepLinkTracker, and each callback is packed into one
 * json object and sent to the Unity object named in BfgPolicyDelegate. Links reach Unity only once
 * sharedInstance() has been called.
 */
package com.telvator.bfgunityandroid.notifications.delegates;

import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkListener;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers with the deferred deep link tracker and passes each link to the game's Unity object
 * as json.
 */
public class BfgDeeplinkListenerWrapper implements bfgDeferredDeepLinkListener {
    private static BfgDeeplinkListenerWrapper sInstance;

    public static synchronized BfgDeeplinkListenerWrapper sharedInstance() {
        if (sInstance == null) {
            sInstance = new BfgDeeplinkListenerWrapper();
            // Registration sits inside the null check, so later calls never register a second
            // time.
            bfgDeferredDeepLinkTracker.getInstance().setDeferredDeepLinkListener(sInstance);
        }
        return sInstance;
    }

    @Override
    public void didReceiveDeferredDeepLink(String deepLink, String errorMessage, int providerId, long elapsedMs) {
        try {
            // JSONObject.put with a null value removes the key, so a null link or error is left
            // out of the message rather than sent as null.
            JSONObject message = new JSONObject().put("deepLink", deepLink).put("error", errorMessage)
                    .put("providerId", providerId).put("elapsedMs", elapsedMs);
            UnityPlayer.UnitySendMessage(BfgPolicyDelegate.UNITY_OBJECT, "onDeferredDeepLink", message.toString());
        } catch (JSONException e) {
            // The keys are constants and the values are strings, an int and a long, so put has
            // nothing to reject here; the checked exception is turned into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
