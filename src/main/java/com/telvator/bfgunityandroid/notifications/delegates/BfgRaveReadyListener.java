package com.telvator.bfgunityandroid.notifications.delegates;

/**
 * Created with the SDK; nothing passes Rave callbacks through it yet.
 */
public class BfgRaveReadyListener {
    private static BfgRaveReadyListener sInstance;

    public static synchronized BfgRaveReadyListener sharedInstance() {
        if (sInstance == null) {
            sInstance = new BfgRaveReadyListener();
        }
        return sInstance;
    }
}
