package com.telvator.bfglib.bfgGdpr;

public interface bfgPolicyListener {
    /**
     * The player has answered every policy that was due.
     */
    void onPoliciesCompleted();
}
