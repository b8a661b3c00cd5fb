/*
 * Unity-facing activity that starts the bfg SDK and its delegates, ties listener registration to
 * the activity lifecycle, and refreshes product information after activity results. The
 * constructor stores the newest instance in a static field, which currentInstance and
 * bfgRunOnUIThread use to reach the UI thread from other classes. Product ids gathered through
 * addProductId are fetched again after each activity result, once bfgPurchase has handled that
 * result.
 */
package com.telvator.bfgunityandroid;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import co.ravesocial.sdk.RaveSocial;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfgunityandroid.notifications.delegates.BfgDeeplinkListenerWrapper;
import com.telvator.bfgunityandroid.notifications.delegates.BfgPolicyDelegate;
import com.telvator.bfgunityandroid.notifications.delegates.BfgRaveADKDelegate;
import com.telvator.bfgunityandroid.notifications.delegates.BfgRaveDelegate;
import com.telvator.bfgunityandroid.notifications.delegates.BfgRaveLoginStatusListener;
import com.telvator.bfgunityandroid.notifications.delegates.BfgRaveReadyListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class BFGWrapperActivity extends bfgActivity {

    public static String DEFAULT_PRODUCTID = "DEFAULT_PRODUCTID";
    /**
     * Set on every constructor call, so it points at the most recently created activity.
     */
    private static BFGWrapperActivity instance;

    protected List<String> productIds = null;

    public bfgPolicyListener bfgPolicyListenerInstance = null;

    public BFGWrapperActivity() {
        super();
        instance = this;
    }

    public static BFGWrapperActivity currentInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeBFGSDKAndDelegates(savedInstanceState);
    }

    private void initializeBFGSDKAndDelegates(Bundle savedInstanceState) {
        // The delegate singletons are created before bfgManager.initializeWithActivity, and
        // BfgRaveReadyListener is the only one created after it.
        bfgPolicyListenerInstance = BfgPolicyDelegate.sharedInstance();
        BfgRaveLoginStatusListener.sharedInstance();
        BfgRaveDelegate.sharedInstance();
        BfgDeeplinkListenerWrapper.sharedInstance();
        BfgRaveADKDelegate.sharedInstance();
        bfgManager.initializeWithActivity(this, savedInstanceState);
        BfgRaveReadyListener.sharedInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on start and removed on stop, so policy callbacks reach this activity only
        // between those two lifecycle calls.
        bfgManager.addPolicyListener(bfgPolicyListenerInstance);
    }

    @Override
    protected void onStop() {
        super.onStop();
        bfgManager.removePolicyListener(bfgPolicyListenerInstance);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stopping and then starting RaveSocial on each resume (and again on a configuration
        // change below) reruns its start path with this activity.
        RaveSocial.onStop(this);
        RaveSocial.onStart(this);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data);

        if (productIds != null) {
            // The semaphore starts with zero permits, so acquireMutex below waits until the posted
            // runnable has requested product information and released it.
            final Semaphore productInfoMutex = new Semaphore(0);
            bfgRunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    bfgPurchase.sharedInstance().acquireProductInformation(productIds);
                    bfgUtilsUnityWrapper.releaseMutex(productInfoMutex);
                }
            });
            bfgUtilsUnityWrapper.acquireMutex(productInfoMutex);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RaveSocial.onStop(this);
        RaveSocial.onStart(this);
    }

    public static void bfgRunOnUIThread(Runnable target) {
        // Does nothing when no activity has been created yet or when the runnable is null.
        if (instance != null && target != null) {
            instance.runOnUiThread(target);
        }
    }

    /**
     * Call this to add additional product Id tags to be checked when the onActivityResult() method is called.
     *
     * @param productId The product Id tag to check when activity results are returned.
     */
    public void addProductId(String productId) {
        if (productIds == null) {
            // The list is created even if nothing gets added, and from then on onActivityResult
            // requests product information for it.
            productIds = new ArrayList<>();
        }
        // The DEFAULT_PRODUCTID sentinel is replaced by the iap_default_product_id setting,
        // lowercased with the default locale. If that setting is absent, nothing is added.
        if (DEFAULT_PRODUCTID.equals(productId)) {
            productId = bfgSettings.getString("iap_default_product_id", null);
            if (productId != null) {
                productId = productId.toLowerCase(Locale.getDefault());
            }
        }
        // Duplicate ids are skipped, so each id is requested once per result.
        if(productId != null && !productIds.contains(productId)){
            productIds.add(productId);
        }
    }
}
