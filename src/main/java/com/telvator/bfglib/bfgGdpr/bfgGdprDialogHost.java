package com.telvator.bfglib.bfgGdpr;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An activity used internally by the SDK GDPR flow.
 */
public class bfgGdprDialogHost extends bfgActivity {
    private static final String TAG = bfgGdprDialogHost.class.getSimpleName();

    /**
     * Settings key holding the {@link Vector} of policy configs to show when the activity is created.
     */
    static final String SHOW_POLICIES_FLAG = "gdpr_show_policies";

    /**
     * The name of a {@link NSNotification} to post in order to show the policies dialog flow.
     * Provide a {@link Bundle} as an argument {@link Object} with key {@link #DIALOG_CONFIGS_ARG} to {@link Vector} of {@link bfgGdprConfig.bfgGdprPolicyConfig}
     */
    static final String SHOW_POLICIES_NOTIFICATION = SHOW_POLICIES_FLAG;

    /**
     * The {@link Bundle} key of a provided {@link Vector} of {@link bfgGdprConfig.bfgGdprPolicyConfig} to use in client-side dialog flow
     */
    public static final String DIALOG_CONFIGS_ARG = "gdpr_dialog_configs";

    /**
     * The name of a {@link NSNotification} to post in order to show an error dialog.
     * Provide a {@link Hashtable} as an argument {@link Object} with keys {@link #DIALOG_TITLE_KEY} and {@link #DIALOG_MESSAGE_KEY}.
     * Also used as the settings key of an error to show when the activity is created.
     */
    static final String SHOW_ERROR_NOTIFICATION = "gdpr_show_error";

    /**
     * Key in the error {@link Hashtable} holding the title of the error dialog
     */
    static final String DIALOG_TITLE_KEY = "title";

    /**
     * Key in the error {@link Hashtable} holding the message of the error dialog
     */
    static final String DIALOG_MESSAGE_KEY = "message";

    /**
     * The name of a {@link NSNotification} to post to finish the dialog gracefully.
     * No arguments needed.
     */
    static final String FINISH_DIALOG_NOTIFICATION = "gdpr_finish_dialog";

    /**
     * The name of a {@link NSNotification} that is posted after the dialog has been completed.
     * No arguments provided.
     */
    public static final String POLICIES_COMPLETED_NOTIFICATION = "gdpr_policies_completed";

    /**
     * Settings flag that makes the activity finish immediately when created.
     */
    static final String FINISH_DIALOG_FLAG = FINISH_DIALOG_NOTIFICATION;

    /**
     * The name of a {@link NSNotification} that is posted after the dialog has been destroyed.
     * A {@link Boolean} is provided as an argument with a value of true if a configuration change caused the dialog to be destroyed, false otherwise.
     */
    static final String DIALOG_DESTROYED_NOTIFICATION = "gdpr_dialog_destroyed";

    private static final String SHOWING_PROGRESS_KEY = "gdpr_showing_progress";
    private static final String POLICY_INDEX_KEY = "gdpr_policy_index";
    private static final String DIALOG_FRAGMENT_KEY = "gdpr_dialog_fragment";
    private static final String GDPR_DIALOG_FRAGMENT_TAG = "gdpr_dialog_tag";

    /**
     * A map of {@link #hashCode()} keys for each instance of {@link bfgGdprDialogHost} that is in a {@link #isShowing()} state {@link #onStart()}-{@link #onStop()}.
     * Used in determining if the dialog is in a "showing" state and to track activity lifecycle.
     */
    private static final SparseArray<Object> sHashesOfShowingDialogs = new SparseArray<>();

    /**
     * A dialog added while activities were not resumed; it is added again in {@link #onResume()}.
     */
    private static Fragment sPendingDialog = null;

    // Views
    private FrameLayout mRootLayout;

    // States
    private boolean mWasShowPoliciesCalled = false;
    private Fragment mCurrentDialog;
    private boolean mIsShowingProgress = false;
    private Vector<bfgGdprConfig.bfgGdprPolicyConfig> mDialogConfigs = new Vector<>();
    private int mCurrentDialogIndex;

    /**
     * @return True if the activity is currently in a "showing" state. Otherwise, false
     */
    public static boolean isShowing() {
        return (sHashesOfShowingDialogs.size() > 0);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (NSNotificationCenter.defaultCenter() == null) {
            // The activity may be recreated after the app was removed from memory,
            // in which case the SDK singletons used below are gone.
            bfgLog.e(TAG, "Aborting dialog - SDK singletons were lost due to app being removed from memory");
            finishActivity();
            return;
        }
        // Marked before the finish check, so isShowing is true even for an instance that finishes
        // at once.
        setShowing(true);
        // The flag is cleared inside the runnable, so only this one creation is cut short. The
        // early return comes before any observer is registered, so this instance never receives
        // notifications.
        if (bfgSettings.getBoolean(FINISH_DIALOG_FLAG, false)) {
            bfgUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgSettings.set(FINISH_DIALOG_FLAG, false);
                    finishActivity();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
            return;
        }

        NSNotificationCenter.defaultCenter().addObserver(this, "on_finish_dialog", FINISH_DIALOG_NOTIFICATION, null);
        NSNotificationCenter.defaultCenter().addObserver(this, "on_show_policies", SHOW_POLICIES_NOTIFICATION, null);
        NSNotificationCenter.defaultCenter().addObserver(this, "on_show_error", SHOW_ERROR_NOTIFICATION, null);

        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mRootLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.gdpr_host, null);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Touches outside the window do not finish it; together with onBackPressed this keeps the
        // dialog modal.
        setFinishOnTouchOutside(false);
        // The content is sized to the full display in pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
        setContentView(mRootLayout, params);
        @SuppressWarnings("unchecked")
        Hashtable<String, String> errorInfo = (Hashtable<String, String>) bfgSettings.get(SHOW_ERROR_NOTIFICATION);

        // On recreation the saved bundle is used and the settings are not read for policies.
        if (savedInstanceState != null) {
            mCurrentDialog = getSupportFragmentManager().getFragment(savedInstanceState, DIALOG_FRAGMENT_KEY);
            mCurrentDialogIndex = savedInstanceState.getInt(POLICY_INDEX_KEY, 0);
            Serializable obj = savedInstanceState.getSerializable(DIALOG_CONFIGS_ARG);
            if (obj != null && obj instanceof Vector) {
                //noinspection unchecked
                mDialogConfigs = (Vector<bfgGdprConfig.bfgGdprPolicyConfig>) obj;
            } else {
                mDialogConfigs = new Vector<>();
            }
            mIsShowingProgress = savedInstanceState.getBoolean(SHOWING_PROGRESS_KEY, false);
            // Registered here without conditions because onDestroy drops all observers and
            // showPolicies is not called on this path. This is the only place where a recreated
            // instance subscribes to answers.
            NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_accepted", "gdpr_policy_accepted", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_declined", "gdpr_policy_declined", null);
            if (mIsShowingProgress) {
                showProgress();
            }
        } else {
            // Stored policies take priority over a stored error. If neither exists, a progress
            // spinner is shown until a notification arrives.
            Serializable obj = (Serializable) bfgSettings.get(SHOW_POLICIES_FLAG);
            if (obj != null && obj instanceof Vector) {
                //noinspection unchecked
                Vector<bfgGdprConfig.bfgGdprPolicyConfig> policies = (Vector<bfgGdprConfig.bfgGdprPolicyConfig>) obj;
                Bundle args = new Bundle();
                args.putSerializable(DIALOG_CONFIGS_ARG, policies);
                showPolicies(args);
            } else if (errorInfo != null) {
                // Cleared before showing so that a later creation does not show the same error
                // again.
                bfgSettings.set(SHOW_ERROR_NOTIFICATION, null);
                showError(errorInfo.get(DIALOG_TITLE_KEY), errorInfo.get(DIALOG_MESSAGE_KEY));
                bfgLog.e(TAG,"Unable to show GDPR policies (client) - no policies provided to dialog");
            } else {
                showProgress();
            }
        }
    }

    /**
     * Callback for {@link #SHOW_POLICIES_NOTIFICATION}. Begins the showing of policies dialogs if not already showing.
     * @param notification The provided notification
     */
    public void on_show_policies(@NonNull NSNotification notification) {
        // A show request after the flow has started is dropped by showPolicies.
        showPolicies((Bundle) notification.getObject());
    }

    /**
     * Callback for {@link #SHOW_ERROR_NOTIFICATION}. Shows an error dialog.
     * @param notification The provided notification
     */
    public void on_show_error(@NonNull NSNotification notification) {
        @SuppressWarnings("unchecked")
        Hashtable<String, String> args = (Hashtable<String, String>) notification.getObject();
        showError(args.get(DIALOG_TITLE_KEY), args.get(DIALOG_MESSAGE_KEY));
    }

    /**
     * Callback for {@link #FINISH_DIALOG_NOTIFICATION}. Finishes the dialog activity.
     * @param notification The provided notification
     */
    public void on_finish_dialog(@NonNull NSNotification notification) {
        // Observers are removed first so that no further notification reaches an instance that is
        // finishing.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        finishActivity();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Callback for the policy accepted notification. Shows the next policy if any are left, otherwise completes dialog flow.
     * @param notification The provided notification
     */
    public void on_policy_accepted(@NonNull NSNotification notification) {
        // The index moves before the check. With 3 configs, the third answer moves it from 2 to 3,
        // which ends the flow: completion is posted and then the activity finishes.
        mCurrentDialogIndex += 1;
        if (mCurrentDialogIndex < mDialogConfigs.size()) {
            showNextPolicy();
        } else {
            // Cleared so onSaveInstanceState stores no fragment for a finished flow.
            mCurrentDialog = null;
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(POLICIES_COMPLETED_NOTIFICATION, null), 0);
            finishActivity();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Callback for the policy declined notification. Shows the next policy if any are left, otherwise completes dialog flow.
     * @param notification The provided notification
     */
    public void on_policy_declined(@NonNull NSNotification notification) {
        // Same flow as acceptance: a decline still advances to the next policy.
        mCurrentDialogIndex += 1;
        if (mCurrentDialogIndex < mDialogConfigs.size()) {
            showNextPolicy();
        } else {
            mCurrentDialog = null;
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(POLICIES_COMPLETED_NOTIFICATION, null), 0);
            finishActivity();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Finishes the activity if it's not already in a finishing state.
     */
    private void finishActivity() {
        // Guards against finishing twice, for example when a finish notification arrives after
        // completion has already finished the activity.
        if (!isFinishing()) {
            bfgAppUtils.finishActivity(this);
        }
    }

    /**
     * Runs at most once per instance, and later show requests are ignored. A Bundle without a
     * Vector leaves an empty list: no observers are added, no dialog appears, and completion is
     * never posted from here.
     */
    private synchronized void showPolicies(@NonNull Bundle args){
        if (mWasShowPoliciesCalled) {
            return;
        }

        mWasShowPoliciesCalled = true;
        // Clear the stored configs so they aren't processed again upon recreation
        bfgSettings.set(SHOW_POLICIES_FLAG, null);
        Serializable obj = args.getSerializable(DIALOG_CONFIGS_ARG);
        if (obj != null && obj instanceof Vector) {
            //noinspection unchecked
            mDialogConfigs = (Vector<bfgGdprConfig.bfgGdprPolicyConfig>) args.getSerializable(DIALOG_CONFIGS_ARG);
        } else {
            mDialogConfigs.clear();
        }
        mCurrentDialogIndex = 0;
        if (mCurrentDialogIndex < mDialogConfigs.size()) {
            NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_accepted", "gdpr_policy_accepted", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_declined", "gdpr_policy_declined", null);
            showNextPolicy();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POLICY_INDEX_KEY, mCurrentDialogIndex);
        outState.putSerializable(DIALOG_CONFIGS_ARG, mDialogConfigs);
        outState.putBoolean(SHOWING_PROGRESS_KEY, mIsShowingProgress);
        // putFragment needs a fragment attached to this FragmentManager, so a dialog that is not
        // added is skipped.
        if (mCurrentDialog != null && mCurrentDialog.isAdded()) {
            getSupportFragmentManager().putFragment(outState, DIALOG_FRAGMENT_KEY, mCurrentDialog);
        }
    }

    /**
     * super is not called, so the back key never finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // we ignore back key press, dialog is modal
        bfgLog.debug(TAG, "back-key pressed - ignoring (dialog is modal)");
    }


    @Override
    protected void onStart() {
        super.onStart();
        setShowing(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setShowing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setShowing(false);
        // As in onCreate, the singletons may be gone, so cleanup and notifications are skipped in
        // that case.
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().removeObserver(this);
            // The manager is told about the configuration change before listeners receive the
            // destroyed notification.
            bfgGdprManager.onDialogHostDestroyed(isChangingConfigurations());
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(DIALOG_DESTROYED_NOTIFICATION, isChangingConfigurations()), 0);
        }
    }

    /**
     * Keyed by hashCode, so each instance is counted once no matter how often it is marked; the
     * stored Object is only a marker. isShowing stays true while any instance is marked.
     */
    private void setShowing(boolean isShowing) {
        if (isShowing) {
            if (sHashesOfShowingDialogs.get(hashCode()) == null) {
                sHashesOfShowingDialogs.put(hashCode(), new Object());
            }
        } else {
            if (sHashesOfShowingDialogs.get(hashCode()) != null) {
                sHashesOfShowingDialogs.remove(hashCode());
            }
        }
    }

    private void showNextPolicy() {
        bfgGdprPolicyDialog newDialog = new bfgGdprPolicyDialog();
        Bundle args = new Bundle();
        bfgGdprConfig.bfgGdprPolicyConfig config = mDialogConfigs.get(mCurrentDialogIndex);
        bfgLog.debug(TAG, "showing policy " + config.id);
        args.putSerializable("config", config);
        // Only flows with more than one policy get a counter. For the second of three policies,
        // the index placeholder becomes "2" and the count placeholder becomes "3".
        if(mDialogConfigs.size() > 1) {
            String dialogNum = getString(R.string.policy_number_template);
            dialogNum = dialogNum.replace(getString(R.string.policy_index_placeholder), Integer.toString(mCurrentDialogIndex + 1));
            dialogNum = dialogNum.replace(getString(R.string.policies_placeholder), Integer.toString(mDialogConfigs.size()));
            args.putSerializable("dialog_num", dialogNum);
        }
        newDialog.setArguments(args);

        addDialog(newDialog);
    }

    /**
     * Shows the error dialog inside this activity
     * @param title The dialog title
     * @param message The dialog message
     */
    private void showError(@NonNull String title, @NonNull String message) {
        bfgGdprErrorDialog newDialog = new bfgGdprErrorDialog();
        Bundle args = new Bundle();
        bfgLog.debug(TAG, "showing error ");
        args.putSerializable("gdpr_error_dialog_title", title);
        args.putSerializable("gdpr_error_dialog_message", message);
        newDialog.setArguments(args);
        addDialog(newDialog);
    }

    private void showProgress() {
        mIsShowingProgress = true;

        FragmentManager fm = getSupportFragmentManager();
        Fragment dialog = fm.findFragmentByTag(GDPR_DIALOG_FRAGMENT_TAG);
        if (dialog != null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.remove(dialog);
            // Allows the commit even after state has been saved; in that case the removal may be
            // lost on restore.
            fragmentTransaction.commitAllowingStateLoss();
            mCurrentDialog = null;
        }

        View progressView = findViewById(R.id.gdpr_progress);
        if(progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            bfgLog.w(TAG, "Unable to show progress - layout is missing progress view");
        }

        TextView progressMessageView = findViewById(R.id.gdpr_progress_message);
        if(progressMessageView != null) {
            progressMessageView.setVisibility(View.VISIBLE);
            progressMessageView.setText(R.string.loading_message);
        } else {
            bfgLog.w(TAG, "Unable to show progress - layout is missing message view");
        }
    }

    private void hideProgress() {
        mIsShowingProgress = false;
        View progressView = findViewById(R.id.gdpr_progress);
        if (progressView != null) {
            // INVISIBLE keeps the views' layout space, unlike GONE.
            progressView.setVisibility(View.INVISIBLE);
        } else {
            bfgLog.w(TAG, "Unable to hide progress spinner - layout is missing spinner view");
        }
        View progressMessageView = findViewById(R.id.gdpr_progress_message);
        if (progressMessageView != null) {
            progressMessageView.setVisibility(View.INVISIBLE);
        } else {
            bfgLog.w(TAG, "Unable to hide progress message - layout is missing progress message view");
        }
    }

    private void addDialog(@NonNull Fragment dialog) {
        hideProgress();
        mCurrentDialog = dialog;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // The shared tag lets showProgress find and remove whichever dialog is current.
        fragmentTransaction.replace(R.id.gdpr_fragment_container, dialog, GDPR_DIALOG_FRAGMENT_TAG);
        // The deferred dialog lives in a static field, so only the latest one is kept. A second
        // addDialog before any resume replaces the first, and whichever instance resumes next adds
        // it with its own fragment manager.
        if (bfgManager.activitiesStateResumed()) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            // Activities aren't resumed; defer the dialog until onResume
            sPendingDialog = dialog;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Add a dialog deferred by addDialog
        if (sPendingDialog != null) {
            bfgLog.debug(TAG, "Adding pending dialog on resume");
            Fragment dialog = sPendingDialog;
            sPendingDialog = null;
            addDialog(dialog);
        }
    }
}
