package com.telvator.bfglib;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the SDK's activities: tells bfgManager when it is resumed and paused.
 */
public class bfgActivity extends FragmentActivity {
    @Override
    protected void onResume() {
        super.onResume();
        bfgManager.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        bfgManager.activityPaused();
    }
}
