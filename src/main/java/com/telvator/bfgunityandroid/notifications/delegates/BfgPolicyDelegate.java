/*
 * Sends onPoliciesCompleted, with an empty message, to the game's Unity object when the policy
 * flow ends. One shared instance is made on first request, and the deep link wrapper reuses its
 * object name.
 */
package com.telvator.bfgunityandroid.notifications.delegates;

import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.unity3d.player.UnityPlayer;

/**
 * Passes the end of the policy flow to the game's Unity object.
 */
public class BfgPolicyDelegate implements bfgPolicyListener {
    /**
     * Name of the game object that receives UnitySendMessage calls. It is package-visible so the
     * deep link wrapper sends to the same object.
     */
    static final String UNITY_OBJECT = "BFGUnityObject";
    private static BfgPolicyDelegate sInstance;

    public static synchronized BfgPolicyDelegate sharedInstance() {
        if (sInstance == null) {
            sInstance = new BfgPolicyDelegate();
        }
        return sInstance;
    }

    @Override
    public void onPoliciesCompleted() {
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "onPoliciesCompleted", "");
    }
}
