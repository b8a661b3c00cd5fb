/*
 * Singleton that subscribes to NOTIFICATION_PURCHASE_SUCCEEDED when it is first created. It passes
 * the notification's object, read as a price string, to logPurchaseFB.
 */
package com.telvator.bfgunityandroid;

import android.app.Activity;
import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;

/**
 * Listens for the NOTIFICATION_PURCHASE_SUCCEEDED event.
 * The object of NSNotification should be the price paid.
 */


public class ByBPurchaseController {
    private final static String TAG = "ByBPurchaseController";
    private static ByBPurchaseController instance = null;


    /**
     * Synchronized so that concurrent first calls create one instance and so register one
     * observer.
     */
    public synchronized static ByBPurchaseController getInstance() {
        if (instance == null) {
            instance = new ByBPurchaseController();
        }
        return instance;
    }

    private ByBPurchaseController() {
        Log.d(TAG, "Create instance");

        NSNotificationCenter.defaultCenter().addObserver(this, "onPurchaseSucceeded", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
    }


    public void onPurchaseSucceeded(NSNotification notification) {
        Log.d(TAG, "onPurchaseSucceeded");
        // The notification object is cast to String, so any other type throws ClassCastException
        // here.
        String price = (String)notification.getObject();

        logPurchaseFB(price);
    }

    /**
     * Only logs; creation and subscription happen in getInstance.
     */
    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
    }

    private void logPurchaseFB(String price) {

    }


}
