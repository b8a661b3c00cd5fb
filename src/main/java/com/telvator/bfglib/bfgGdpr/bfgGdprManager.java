/*
 * Runs the privacy-policy flow as a singleton that listens on NSNotificationCenter. start() parses
 * the gdpr_policies setting and then shows an error, posts completion at once when every policy
 * has an answer, or hands the unanswered policies to bfgGdprDialogHost. A flag keeps a second flow
 * from starting while one is open. The dialogs' accept and decline notifications store answers in
 * gdpr_policy_answers. The completion notification clears the flag and calls
 * bfgManager.policiesCompleted, and a resume runs the check again.
 */
package com.telvator.bfglib.bfgGdpr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONArray;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Offers the policies of the "gdpr_policies" setting that the player has not answered yet, keeps
 * the answers, and tells the policy listeners when the flow is complete.
 */
public class bfgGdprManager {
    private static final String TAG = "bfgGdprManager";
    static final String POLICIES_SETTING = "gdpr_policies";
    static final String ANSWERS_SETTING = "gdpr_policy_answers";
    private static bfgGdprManager sInstance;

    /**
     * Set when start() shows something or posts completion. Cleared only by completion or by the
     * host's destruction outside a configuration change. While it is set, start() returns at once.
     */
    private boolean mFlowInProgress = false;

    /**
     * Must run after NSNotificationCenter.initializeDefaultCenter, since it registers on the
     * default center; bfgManager.initializeWithActivity calls it in that order. A second call
     * returns at once, so the observers are registered only once.
     */
    public static synchronized void initialize() {
        if (sInstance != null) {
            return;
        }
        sInstance = new bfgGdprManager();
        NSNotificationCenter center = NSNotificationCenter.defaultCenter();
        // These names must match the public methods below exactly, because the center looks them
        // up by reflection; a mismatch is only logged and never delivered.
        center.addObserver(sInstance, "on_policy_accepted", "gdpr_policy_accepted", null);
        center.addObserver(sInstance, "on_policy_declined", "gdpr_policy_declined", null);
        center.addObserver(sInstance, "on_policies_completed", bfgGdprDialogHost.POLICIES_COMPLETED_NOTIFICATION, null);
        center.addObserver(sInstance, "on_app_resume", "bfg_app_resume", null);
        sInstance.start();
    }

    /**
     * A flow cut short (not by a configuration change) is offered again at the next start.
     */
    static void onDialogHostDestroyed(boolean isChangingConfigurations) {
        // A configuration change recreates the host while the flow is still on screen, so the flag
        // stays set.
        if (sInstance != null && !isChangingConfigurations) {
            sInstance.mFlowInProgress = false;
        }
    }

    public void on_app_resume(NSNotification notification) {
        start();
    }

    public void on_policy_accepted(NSNotification notification) {
        // The notification's object is the policy id posted by bfgGdprPolicyDialog.
        keepAnswer((String) notification.getObject(), true);
    }

    public void on_policy_declined(NSNotification notification) {
        keepAnswer((String) notification.getObject(), false);
    }

    public void on_policies_completed(NSNotification notification) {
        mFlowInProgress = false;
        bfgManager.policiesCompleted();
    }

    @SuppressWarnings("unchecked")
    private void keepAnswer(String policyId, boolean accepted) {
        // The stored table is read, changed and written back, so each answer is kept even if the
        // flow stops before completion. A second answer for the same id replaces the first.
        Hashtable<String, Boolean> answers = (Hashtable<String, Boolean>) bfgSettings.get(ANSWERS_SETTING, new Hashtable<String, Boolean>());
        answers.put(policyId, accepted);
        bfgSettings.set(ANSWERS_SETTING, answers);
        bfgSettings.write();
    }

    private synchronized void start() {
        if (mFlowInProgress) {
            return;
        }
        // Nothing happens unless the setting holds a Vector, so a missing policy list leaves the
        // flow off.
        Object policies = bfgSettings.get(POLICIES_SETTING);
        if (!(policies instanceof Vector)) {
            return;
        }
        bfgGdprConfig config = new bfgGdprConfig();
        int code = config.setValuesFromJson(new JSONArray((Vector<?>) policies));
        // Set before the branches, so that an error screen and a policy screen both keep start()
        // from running again until the flow ends.
        mFlowInProgress = true;
        if (code != bfgGdprConfig.OK || !config.isValid()) {
            // getDuplicatePolicyId(true) gives a repeated id when there is one. For example, two
            // policies with id terms give "The policy terms is given more than once."; otherwise
            // the message carries the parse code.
            String duplicateId = config.getDuplicatePolicyId(true);
            Hashtable<String, String> error = new Hashtable<>();
            error.put(bfgGdprDialogHost.DIALOG_TITLE_KEY, "Privacy policies unavailable");
            error.put(bfgGdprDialogHost.DIALOG_MESSAGE_KEY, duplicateId != null
                    ? "The policy " + duplicateId + " is given more than once."
                    : "The privacy policies could not be read (error " + code + ").");
            bfgLog.e(TAG, error.get(bfgGdprDialogHost.DIALOG_MESSAGE_KEY));
            // The same error table serves as both the stored setting and the notification object.
            show(bfgGdprDialogHost.SHOW_ERROR_NOTIFICATION, error, error);
            return;
        }
        Hashtable<?, ?> answers = (Hashtable<?, ?>) bfgSettings.get(ANSWERS_SETTING, new Hashtable<String, Boolean>());
        Vector<bfgGdprConfig.bfgGdprPolicyConfig> due = new Vector<>();
        for (bfgGdprConfig.bfgGdprPolicyConfig policy : config.getPolicyConfigs()) {
            // Either answer counts, so a declined policy is not offered again.
            if (!answers.containsKey(policy.id)) {
                due.add(policy);
            }
        }
        if (due.isEmpty()) {
            // Completion goes through the center even here, so on_policies_completed clears the
            // flag and tells the listeners on a later main-loop turn.
            NSNotificationCenter.defaultCenter().postNotification(
                    NSNotification.notificationWithName(bfgGdprDialogHost.POLICIES_COMPLETED_NOTIFICATION, null), 0);
            return;
        }
        Bundle args = new Bundle();
        // A host that is already showing receives this Bundle; otherwise show() stores the Vector
        // itself under SHOW_POLICIES_FLAG.
        args.putSerializable(bfgGdprDialogHost.DIALOG_CONFIGS_ARG, due);
        show(bfgGdprDialogHost.SHOW_POLICIES_FLAG, due, args);
    }

    /**
     * Hands the content to a showing host by notification, else keeps it in settings for the
     * host that is started.
     */
    private void show(String key, Object setting, Object notificationObject) {
        if (bfgGdprDialogHost.isShowing()) {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(key, notificationObject), 0);
            return;
        }
        bfgSettings.set(key, setting);
        Context context = bfgManager.getBaseContext();
        // FLAG_ACTIVITY_NEW_TASK is needed because the base context is the application context,
        // not an activity.
        context.startActivity(new Intent(context, bfgGdprDialogHost.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
