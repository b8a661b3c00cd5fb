package com.telvator.bfgunityandroid;

import android.os.Bundle;

/**
 * The game's activity, which Android starts; in a Unity build the Unity player runs inside it.
 */
public class BFGUnityPlayerNativeActivity extends BFGWrapperActivity {

    public static BFGUnityPlayerNativeActivity currentInstance() {
        return (BFGUnityPlayerNativeActivity) BFGWrapperActivity.currentInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ByBPurchaseController.getInstance().onCreate(this);
    }
}
