/*
 * Records the player's age-gate answer: stores it as a boolean under ageRequirementMet, writes the
 * settings at once, and reports it in an ageGate custom event.
 */
package com.telvator.bfglib.bfgGdpr;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;

import java.util.Hashtable;

public class bfgAgeGate {
    static final String AGE_REQUIREMENT_MET_KEY = "ageRequirementMet";

    /**
     * Keeps the answer and reports it with ageRequirementMet as 1 or 0.
     */
    public static void ageRequirementHasBeenMet(boolean isOfAge) {
        bfgSettings.set(AGE_REQUIREMENT_MET_KEY, isOfAge);
        bfgSettings.write();
        Hashtable<String, Object> data = new Hashtable<>();
        data.put(AGE_REQUIREMENT_MET_KEY, isOfAge ? 1 : 0);
        bfgReporting.sharedInstance().logBfgCustomEvent("ageGate", data);
    }
}
