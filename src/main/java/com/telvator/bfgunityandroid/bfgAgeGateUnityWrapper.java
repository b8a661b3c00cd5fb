/*
 * Forwards the player's age-gate answer unchanged to bfgAgeGate.ageRequirementHasBeenMet.
 */
package com.telvator.bfgunityandroid;

import com.telvator.bfglib.bfgGdpr.bfgAgeGate;

public class bfgAgeGateUnityWrapper {

    public static void ageRequirementHasBeenMet(boolean isOfAge) {
        bfgAgeGate.ageRequirementHasBeenMet(isOfAge);
    }
}
