package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One overlay of a scenario, with its background images for landscape (HDL) and portrait (HDP).
 */
@SuppressWarnings({"WeakerAccess"})
public class bfgInterstitialOverlayParam implements JsonValidator {

    @SerializedName("id") @Expose
    public String id;
    @SerializedName("assets") @Expose
    public Assets assets;

    public static class Assets {
        @SerializedName("HDL") @Expose
        public Asset HDL;
        @SerializedName("HDP") @Expose
        public Asset HDP;
    }

    public static class Asset {
        @SerializedName("backgroundImageURL") @Expose
        public String backgroundImageURL;
    }

    // Valid with a non-empty id and at least one orientation whose image URL is non-empty.
    @Override
    public boolean jsonIsValid() {
        return id != null && id.length() > 0 && assets != null &&
                (hasImage(assets.HDL) || hasImage(assets.HDP));
    }

    private static boolean hasImage(Asset asset) {
        return asset != null && asset.backgroundImageURL != null && asset.backgroundImageURL.length() > 0;
    }
}
