package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A value per app store, such as a product id or a store URL.
 */
@SuppressWarnings({"WeakerAccess"})
public class bfgInterstitialStoreParam implements JsonValidator {

    @SerializedName("google") @Expose
    public String google;
    @SerializedName("amazon") @Expose
    public String amazon;

    // Valid when at least one store has a non-empty value.
    @Override
    public boolean jsonIsValid() {
        return (google != null && google.length() > 0) || (amazon != null && amazon.length() > 0);
    }
}
