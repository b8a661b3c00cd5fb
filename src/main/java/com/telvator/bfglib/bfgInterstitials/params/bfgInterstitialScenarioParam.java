/*
 * Holds one interstitial scenario read from JSON through Gson annotations, plus an in-memory
 * bitmap cache keyed by URL. jsonIsValid checks the scenario's own fields and then each overlay
 * and transition. allAssets, transitionMap, overlayMap and startTransition loop over the lists
 * without null checks, so they expect a scenario that has passed jsonIsValid.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import android.graphics.Bitmap;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "SameReturnValue"})
public class bfgInterstitialScenarioParam implements JsonValidator
{
    // Serialized data for scenario json

    @SerializedName("id") @Expose
    public String id;
    @SerializedName("language") @Expose
    public String language;
    @SerializedName("overlays") @Expose
    public List<bfgInterstitialOverlayParam> overlays;
    @SerializedName("transitions") @Expose
    public List<bfgInterstitialTransitionParam> transitions;
    @SerializedName("clientProperties") @Expose
    public bfgInterstitialClientPropertiesParam clientProperties;

    // Starts empty and is filled only through cacheImage, so getImage returns null for any URL not
    // yet cached.
    private Map<String,Bitmap> mImageCache = new HashMap<>();

    @Override
    public boolean jsonIsValid() {
        // A null or empty list already makes this false, so the loops below are skipped or break
        // at once.
        boolean jsonIsValid =
                id != null && id.length() > 0 &&
                language != null && language.length() > 0 &&
                overlays != null && overlays.size() > 0 &&
                transitions != null && transitions.size() > 0;

        if (overlays != null) {
            // Stops at the first invalid overlay: if the second of three fails, the third is never
            // checked and the transition loop breaks immediately.
            for (bfgInterstitialOverlayParam overlay : overlays) {
                if (!jsonIsValid) break;
                jsonIsValid = jsonIsValid && overlay.jsonIsValid();
            }
        }

        if (transitions != null) {
            for (bfgInterstitialTransitionParam transition : transitions) {
                if (!jsonIsValid) break;
                jsonIsValid = jsonIsValid && transition.jsonIsValid();
            }
        }

        return jsonIsValid;
    }

    // Takes the HDL and HDP background URLs of each overlay in list order and keeps duplicates, so
    // two overlays with both variants give four entries.
    public List<String> allAssets() {

        List<String> assets = new ArrayList<>();

        for (bfgInterstitialOverlayParam overlay : overlays) {
            if (overlay.assets != null) {
                if (overlay.assets.HDL != null) {
                    assets.add(overlay.assets.HDL.backgroundImageURL);
                }
                if (overlay.assets.HDP != null) {
                    assets.add(overlay.assets.HDP.backgroundImageURL);
                }
            }
        }

        return assets;
    }

    // If two transitions share an id, the later one in the list wins because HashMap.put replaces
    // the earlier entry.
    public Map<String,bfgInterstitialTransitionParam> transitionMap() {
        Map<String,bfgInterstitialTransitionParam> transitionMap = new HashMap<>();
        for (bfgInterstitialTransitionParam transition : transitions) {
            transitionMap.put(transition.id, transition);
        }
        return transitionMap;
    }

    public Map<String,bfgInterstitialOverlayParam> overlayMap() {
        Map<String,bfgInterstitialOverlayParam> overlayMap = new HashMap<>();
        for (bfgInterstitialOverlayParam overlay : overlays) {
            overlayMap.put(overlay.id, overlay);
        }
        return overlayMap;
    }

    // Returns the first SCENARIO_START transition in list order, or null if there is none; a null
    // type would throw here, which a passing jsonIsValid rules out.
    public bfgInterstitialTransitionParam startTransition() {
        for (bfgInterstitialTransitionParam transition : transitions) {
            if (transition.type.equals(bfgInterstitialTransitionParam.TRANSITION_TYPE_SCENARIO_START)) {
                return transition;
            }
        }
        return null;
    }

    // Image cache
    public void cacheImage(String url, Bitmap image) { mImageCache.put(url, image); }

    public Bitmap getImage(String url) { return mImageCache.get(url); }

}
