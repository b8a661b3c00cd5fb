package com.telvator.bfglib.bfgutils;

public class bfgAssert {
    private static final String TAG = "bfgAssert";

    /**
     * Logs the message when the object is null.
     * @return true when the object is not null
     */
    public static boolean isNotNull(Object object, String message) {
        if (object == null) {
            bfgLog.e(TAG, message);
            return false;
        }
        return true;
    }
}
