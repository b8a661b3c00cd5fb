/*
 * Describes one transition of an interstitial scenario as read from JSON through Gson annotations,
 * together with the eleven type names it accepts. jsonIsValid checks the fields and that type is
 * one of those names. isTracked and triggersPayload sort a transition by its type; both need a
 * non-null type, which a passing jsonIsValid guarantees.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"WeakerAccess"})
public class bfgInterstitialTransitionParam implements JsonValidator {

    // These are the type names that jsonIsValid accepts; matching is exact and case-sensitive, so
    // "repush" is rejected.
    public static final String TRANSITION_TYPE_HARD_CLOSE = "HARD_CLOSE";
    public static final String TRANSITION_TYPE_OPEN_APPSTORE = "OPEN_APPSTORE";
    public static final String TRANSITION_TYPE_OPEN_DEEPLINK = "OPEN_DEEPLINK";
    public static final String TRANSITION_TYPE_OPEN_EXTERNAL_URL = "OPEN_EXTERNAL_URL";
    public static final String TRANSITION_TYPE_OPEN_INTERNAL_URL = "OPEN_INTERNAL_URL";
    public static final String TRANSITION_TYPE_OPEN_REFERRAL_URL = "OPEN_REFERRAL_URL";
    public static final String TRANSITION_TYPE_OPEN_SURVEY = "OPEN_SURVEY";
    public static final String TRANSITION_TYPE_REPUSH = "REPUSH";
    public static final String TRANSITION_TYPE_SCENARIO_START = "SCENARIO_START";
    public static final String TRANSITION_TYPE_TRIGGER_OVERLAY = "TRIGGER_OVERLAY";
    public static final String TRANSITION_TYPE_TRIGGER_PURCHASE = "TRIGGER_PURCHASE";

    @SerializedName("id") @Expose
    public String id;
    @SerializedName("immutableId") @Expose
    public String immutableId;
    @SerializedName("sku") @Expose
    public bfgInterstitialStoreParam sku;
    @SerializedName("type") @Expose
    public String type;
    @SerializedName("fromOverlayId") @Expose
    public String fromOverlayId;
    @SerializedName("toOverlayId") @Expose
    public String toOverlayId;
    @SerializedName("triggerURL") @Expose
    public bfgInterstitialStoreParam triggerURL;
    @SerializedName("preventStart") @Expose
    public Boolean preventStart = false;

    @Override
    public boolean jsonIsValid() {
        // A value of -1 marks a missing field, so a null type or id fails the lower bound of 0;
        // for example, a 46-character type gives typeLength 46 and fails the limit of 45.
        int typeLength = type != null ? type.length() : -1;
        int idLength = id != null ? id.length() : -1;
        boolean lengthsValid =
                typeLength >= 0 && typeLength <= 45 &&
                idLength >= 0 && idLength <= 100 &&
                immutableId != null && immutableId.length() > 0;

        // This runs only when the type and id lengths are in range and immutableId is non-empty.
        if (triggerURL != null && lengthsValid) {
            // the trigger URL's validity does not affect the result
            triggerURL.jsonIsValid();
        }

        boolean jsonTypeValid  = false;
        // A switch on a null String throws NullPointerException, so null is mapped to the empty
        // string, which falls through to default.
        switch (type != null ? type : "") {
            case TRANSITION_TYPE_HARD_CLOSE:
            case TRANSITION_TYPE_OPEN_APPSTORE:
            case TRANSITION_TYPE_OPEN_DEEPLINK:
            case TRANSITION_TYPE_OPEN_EXTERNAL_URL:
            case TRANSITION_TYPE_OPEN_INTERNAL_URL:
            case TRANSITION_TYPE_OPEN_REFERRAL_URL:
            case TRANSITION_TYPE_OPEN_SURVEY:
            case TRANSITION_TYPE_REPUSH:
            case TRANSITION_TYPE_SCENARIO_START:
            case TRANSITION_TYPE_TRIGGER_OVERLAY:
            case TRANSITION_TYPE_TRIGGER_PURCHASE:
                jsonTypeValid = true;
                break;
            default:
                jsonTypeValid = false;
                break;
        }

        boolean jsonIsValid = false;
        // The result is true only when type is one of the eleven names and both id and immutableId
        // are non-empty; for example, type REPUSH, id t1 and immutableId abc give true.
        if (jsonTypeValid) {
            jsonIsValid =
                    id != null && id.length() > 0 &&
                    immutableId != null && immutableId.length() > 0;
        }

        return jsonIsValid;
    }

    public boolean isTracked() {
        // Unlike jsonIsValid, this switch has no null guard, so a null type throws. It lists the
        // same eleven names, so it returns true for any transition that passed jsonIsValid.
        switch (type) {
            case TRANSITION_TYPE_HARD_CLOSE:
            case TRANSITION_TYPE_OPEN_APPSTORE:
            case TRANSITION_TYPE_OPEN_DEEPLINK:
            case TRANSITION_TYPE_OPEN_EXTERNAL_URL:
            case TRANSITION_TYPE_OPEN_INTERNAL_URL:
            case TRANSITION_TYPE_OPEN_REFERRAL_URL:
            case TRANSITION_TYPE_OPEN_SURVEY:
            case TRANSITION_TYPE_REPUSH:
            case TRANSITION_TYPE_SCENARIO_START:
            case TRANSITION_TYPE_TRIGGER_OVERLAY:
            case TRANSITION_TYPE_TRIGGER_PURCHASE:
                return true;
            default:
                return false;
        }
    }

    public boolean triggersPayload() {
        // This lists the same names except HARD_CLOSE and SCENARIO_START, which return false; a
        // null type throws, as in isTracked.
        switch (type) {
            case TRANSITION_TYPE_OPEN_APPSTORE:
            case TRANSITION_TYPE_OPEN_DEEPLINK:
            case TRANSITION_TYPE_OPEN_EXTERNAL_URL:
            case TRANSITION_TYPE_OPEN_INTERNAL_URL:
            case TRANSITION_TYPE_OPEN_REFERRAL_URL:
            case TRANSITION_TYPE_OPEN_SURVEY:
            case TRANSITION_TYPE_REPUSH:
            case TRANSITION_TYPE_TRIGGER_OVERLAY:
            case TRANSITION_TYPE_TRIGGER_PURCHASE:
                return true;
            default:
                return false;
        }
    }

}
