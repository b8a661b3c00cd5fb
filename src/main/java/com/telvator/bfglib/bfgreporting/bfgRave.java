/*
 * One shared instance for the player's Rave state: whether RaveSocial is initialized and the
 * current user's Rave id, both read from RaveSocial on each call.
 */
package com.telvator.bfglib.bfgreporting;

import co.ravesocial.sdk.RaveSocial;

/**
 * The Rave account of the player.
 */
public class bfgRave {
    private static bfgRave sInstance;

    public static synchronized bfgRave sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgRave();
        }
        return sInstance;
    }

    public boolean isRaveInitialized() {
        return RaveSocial.isInitialized();
    }

    public String currentRaveId() {
        return RaveSocial.getCurrentUserRaveId();
    }
}
