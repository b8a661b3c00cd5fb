/*
 * Static alert helpers for Unity that show a simple OK dialog on the UI thread of the current
 * BFGWrapperActivity.
 */
package com.telvator.bfgunityandroid;

import android.app.AlertDialog;

public class bfgAlertUtilsUnityWrapper {

    public static void showCustomAlert(String title, String message){
        showAlert(title, message);
    }


    public static void fixFontSize() {
    }


    public static void showWithFixedSizeText() {
    }

    public static void showGenericErrorAlert(String message) {
        // A null title gives a dialog with only the message and the OK button.
        showAlert(null, message);
    }

    /**
     * Shows the alert on the current activity, on its UI thread.
     */
    private static void showAlert(final String title, final String message) {
        BFGWrapperActivity.bfgRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                // bfgRunOnUIThread runs this only when the stored activity is non-null, so the
                // builder always receives a non-null context.
                new AlertDialog.Builder(BFGWrapperActivity.currentInstance())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }
}
