package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;

/**
 * Keeps the Rave id first seen (the volatile one) until a session end has reported it, so a
 * change of Rave id within a session is reported.
 */
public class bfgRaveInternal {
    private static final String VOLATILE_RAVE_ID_KEY = "volatile_rave_id";
    private static bfgRaveInternal sInstance;

    public static synchronized bfgRaveInternal sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgRaveInternal();
        }
        return sInstance;
    }

    public String getVolatileRaveId() {
        String volatileId = bfgSettings.getString(VOLATILE_RAVE_ID_KEY, null);
        if (volatileId == null) {
            volatileId = bfgRave.sharedInstance().currentRaveId();
            bfgSettings.set(VOLATILE_RAVE_ID_KEY, volatileId);
        }
        return volatileId;
    }

    public void clearVolatileId() {
        bfgSettings.set(VOLATILE_RAVE_ID_KEY, null);
    }

    public String nonNullRaveId() {
        String raveId = bfgRave.sharedInstance().currentRaveId();
        return raveId == null ? "" : raveId;
    }
}
