package com.telvator.bfgunityandroid.notifications.delegates;

/**
 * Created with the SDK; nothing passes Rave callbacks through it yet.
 */
public class BfgRaveDelegate {
    private static BfgRaveDelegate sInstance;

    public static synchronized BfgRaveDelegate sharedInstance() {
        if (sInstance == null) {
            sInstance = new BfgRaveDelegate();
        }
        return sInstance;
    }
}
