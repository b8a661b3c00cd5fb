package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;

/**
 * Keeps the first Rave id seen (the volatile one) until a session end has reported it.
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
        if (volatileId == null && !bfgSettings.getBoolean("volatile_rave_id_cleared", false)) {
            volatileId = bfgRave.sharedInstance().currentRaveId();
            bfgSettings.set(VOLATILE_RAVE_ID_KEY, volatileId);
        }
        return volatileId;
    }

    public void clearVolatileId() {
        bfgSettings.set(VOLATILE_RAVE_ID_KEY, null);
        bfgSettings.set("volatile_rave_id_cleared", true);
    }

    public String nonNullRaveId() {
        String raveId = bfgRave.sharedInstance().currentRaveId();
        return raveId == null ? "" : raveId;
    }
}
