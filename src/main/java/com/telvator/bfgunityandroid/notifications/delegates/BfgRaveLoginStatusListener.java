package com.telvator.bfgunityandroid.notifications.delegates;

/**
 * Created with the SDK; nothing passes Rave callbacks through it yet.
 */
public class BfgRaveLoginStatusListener {
    private static BfgRaveLoginStatusListener sInstance;

    public static synchronized BfgRaveLoginStatusListener sharedInstance() {
        if (sInstance == null) {
            sInstance = new BfgRaveLoginStatusListener();
        }
        return sInstance;
    }
}
