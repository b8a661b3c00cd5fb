package com.telvator.bfgunityandroid.notifications.delegates;

/**
 * Created with the SDK; nothing passes Rave callbacks through it yet.
 */
public class BfgRaveADKDelegate {
    private static BfgRaveADKDelegate sInstance;

    public static synchronized BfgRaveADKDelegate sharedInstance() {
        if (sInstance == null) {
            sInstance = new BfgRaveADKDelegate();
        }
        return sInstance;
    }
}
