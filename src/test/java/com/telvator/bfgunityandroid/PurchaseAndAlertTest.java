/*
 * Checks the Unity activity's purchase and alert glue: which product ids addProductId keeps, how a
 * billing result handed back through the activity result is handled, and when the
 * purchase-succeeded notification posts a price. It also checks that the Unity alert calls show
 * their dialogs on the current activity.
 */
package com.telvator.bfgunityandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStore;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.SdkTestCase;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class PurchaseAndAlertTest extends SdkTestCase {

    /**
     * Observer called by name through NSNotificationCenter; it keeps each notification's object,
     * which is the price.
     */
    public static class Prices {
        final List<Object> heard = new ArrayList<>();

        public void purchased(NSNotification notification) {
            heard.add(notification.getObject());
        }
    }

    /**
     * Starts a billing request with the purchase request code, feeds the given result back as
     * RESULT_OK, then idles so the result is handled before the caller asserts.
     */
    private static void handBack(BFGUnityPlayerNativeActivity game, Intent result) {
        Intent purchase = new Intent("com.android.vending.billing.PURCHASE");
        game.startActivityForResult(purchase, bfgPurchase.PURCHASE_REQUEST_CODE);
        shadowOf(game).receiveResult(purchase, Activity.RESULT_OK, result);
        idle();
    }

    @Test
    public void aPaidPurchasePostsItsPriceAndUnpaidOrUnknownOnesPostNothing() throws Exception {
        BFGUnityPlayerNativeActivity game = startGame().get();
        Prices prices = new Prices();
        NSNotificationCenter.defaultCenter().addObserver(prices, "purchased", bfgPurchase.NOTIFICATION_PURCHASE_SUCCEEDED, null);
        game.addProductId(BFGWrapperActivity.DEFAULT_PRODUCTID);
        game.addProductId("com.telvator.coins.small");
        game.addProductId(null);
        // The default id and null add nothing, so only the known id is kept.
        assertEquals(List.of("com.telvator.coins.small"), game.productIds);

        // An unpaid result (purchaseState 1) posts no success, yet afterwards the price of the
        // added id is known.
        handBack(game, InAppBillingStore.purchaseResult("com.telvator.coins.small"));
        // The ids given to addProductId are asked again after the result.
        java.lang.reflect.Field priceField = bfgPurchase.class.getDeclaredField("mPrices");
        priceField.setAccessible(true);
        assertEquals("$0.99", ((java.util.Map<?, ?>) priceField.get(bfgPurchase.sharedInstance())).get("com.telvator.coins.small"));
        // An unknown product gets an item-unavailable response, so nothing is posted even though
        // the result is marked paid.
        handBack(game, InAppBillingStore.paidPurchaseResultForTest("com.telvator.unknown"));
        assertTrue(prices.heard.isEmpty());

        // The large coins id was never passed to addProductId, yet its paid purchase posts its
        // price.
        handBack(game, InAppBillingStore.paidPurchaseResultForTest("com.telvator.coins.large"));
        assertEquals(List.of("$4.99"), prices.heard);
    }

    @Test
    public void theDefaultProductIdWithoutItsSettingAddsNothing() {
        BFGUnityPlayerNativeActivity game = startGame().get();
        // With the setting cleared, the default id adds nothing.
        bfgSettings.set("iap_default_product_id", null);
        game.addProductId(BFGWrapperActivity.DEFAULT_PRODUCTID);
        assertTrue(game.productIds.isEmpty());
    }

    @Test
    public void unityAlertsAreShownOnTheCurrentActivity() {
        startGame();
        bfgAlertUtilsUnityWrapper.showCustomAlert("Title", "Message");
        AlertDialog custom = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog is showing straight after the call, with no idle before the check.
        assertTrue(custom.isShowing());
        assertEquals("Title", shadowOf(custom).getTitle());
        assertEquals("Message", ((TextView) custom.findViewById(android.R.id.message)).getText().toString());

        bfgAlertUtilsUnityWrapper.showGenericErrorAlert("Something failed");
        AlertDialog generic = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Something failed", ((TextView) generic.findViewById(android.R.id.message)).getText().toString());
    }
}
