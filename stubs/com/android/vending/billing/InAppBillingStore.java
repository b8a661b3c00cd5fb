// Stand-in for the app store's in-app billing service, which is not rebuilt here. It answers
// product details from its own small catalogue and answers every purchase unpaid: the result
// intent carries purchaseState 1 (not purchased). Only a test's own call to
// paidPurchaseResultForTest gives a paid result.
package com.android.vending.billing;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingStore {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    private static final Map<String, String> CATALOGUE = new LinkedHashMap<>();

    static {
        CATALOGUE.put("com.telvator.coins.small", "$0.99");
        CATALOGUE.put("com.telvator.coins.large", "$4.99");
    }

    /**
     * @return one json per known product: productId, type, price; unknown ids are left out
     */
    public static List<String> getSkuDetails(List<String> productIds) {
        List<String> details = new ArrayList<>();
        for (String productId : productIds) {
            String price = CATALOGUE.get(productId);
            if (price != null) {
                try {
                    details.add(new JSONObject().put("productId", productId).put("type", "inapp").put("price", price).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return details;
    }

    /**
     * The result intent that a purchase of the product hands back: always unpaid.
     */
    public static Intent purchaseResult(String productId) {
        return result(productId, 1);
    }

    /**
     * For tests only: the result of a purchase that was paid.
     */
    public static Intent paidPurchaseResultForTest(String productId) {
        return result(productId, 0);
    }

    private static Intent result(String productId, int purchaseState) {
        Intent data = new Intent();
        if (!CATALOGUE.containsKey(productId)) {
            data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
            return data;
        }
        try {
            data.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            data.putExtra("INAPP_PURCHASE_DATA", new JSONObject().put("productId", productId)
                    .put("purchaseState", purchaseState).put("purchaseTime", System.currentTimeMillis()).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return data;
    }
}
