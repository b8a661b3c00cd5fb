/*
 * Caches store prices by product id and turns purchase results from the billing activity into a
 * success notification carrying that price. acquireProductInformation fills the cache from
 * InAppBillingStore's JSON product details. handleActivityResult filters a result by request code,
 * response and purchase state, fetches a missing price on the spot, and posts
 * NOTIFICATION_PURCHASE_SUCCEEDED. The cache lives in the one shared instance.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStore;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONObject;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * In-app purchases: product prices from the store, and the results the store hands back.
 */
public class bfgPurchase {
    private static final String TAG = "bfgPurchase";
    public static final String NOTIFICATION_PURCHASE_SUCCEEDED = "NOTIFICATION_PURCHASE_SUCCEEDED";
    public static final int PURCHASE_REQUEST_CODE = 10001;
    private static final int PURCHASE_STATE_PURCHASED = 0;
    private static bfgPurchase sInstance;

    /**
     * A Hashtable synchronizes single puts and gets; it holds no null keys or values.
     */
    private final Hashtable<String, String> mPrices = new Hashtable<>();

    public static synchronized bfgPurchase sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgPurchase();
        }
        return sInstance;
    }

    /**
     * Asks the store for the products' details and keeps their prices.
     */
    public void acquireProductInformation(List<String> productIds) {
        for (String details : InAppBillingStore.getSkuDetails(productIds)) {
            try {
                JSONObject product = new JSONObject(details);
                // A detail lacking productId or price throws and is skipped with a log; a repeated
                // id overwrites the earlier price.
                mPrices.put(product.getString("productId"), product.getString("price"));
            } catch (Exception e) {
                bfgLog.e(TAG, "Unreadable product details: " + details);
            }
        }
    }

    /**
     * A paid purchase result posts NOTIFICATION_PURCHASE_SUCCEEDED with the product's price.
     * @return true when the result belonged to a purchase
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code returns false, so the caller handles it.
        if (requestCode != PURCHASE_REQUEST_CODE || data == null) {
            return false;
        }
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        // Any one of the three failure signs ends here; true still marks the result as handled.
        if (resultCode != Activity.RESULT_OK || data.getIntExtra("RESPONSE_CODE", -1) != InAppBillingStore.BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            bfgLog.w(TAG, "Purchase failed with response " + data.getIntExtra("RESPONSE_CODE", -1));
            return true;
        }
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            String productId = purchase.getString("productId");
            // A missing purchaseState reads as -1 and so counts as not paid.
            if (purchase.optInt("purchaseState", -1) != PURCHASE_STATE_PURCHASED) {
                bfgLog.w(TAG, "Purchase of " + productId + " was not paid");
                return true;
            }
            if (!mPrices.containsKey(productId)) {
                // This lookup runs on the calling thread before posting; if it still finds no
                // price, the notification carries null.
                acquireProductInformation(Collections.singletonList(productId));
            }
            NSNotificationCenter.defaultCenter().postNotification(
                    NSNotification.notificationWithName(NOTIFICATION_PURCHASE_SUCCEEDED, mPrices.get(productId)), 0);
        } catch (Exception e) {
            // Unparsable JSON or a missing productId is logged, and the result still counts as
            // handled.
            bfgLog.e(TAG, "Unreadable purchase data: " + purchaseData, e);
        }
        return true;
    }
}
