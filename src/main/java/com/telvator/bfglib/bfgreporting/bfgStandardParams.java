package com.telvator.bfglib.bfgreporting;

import android.os.Build;

import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * The data sent with every MTS event: the device it comes from.
 */
public class bfgStandardParams {
    public bfgDeviceInfo deviceInfo = new bfgDeviceInfo();

    public static class bfgDeviceInfo {
        public String platform = "android";
        public String osVersion = Build.VERSION.RELEASE;
        public String deviceModel = Build.MODEL;
        public String bfgudid = bfgUtils.bfgUDID();
        public String raveId = bfgRaveInternal.sharedInstance().nonNullRaveId();
        public String volatileRaveId;
    }
}
