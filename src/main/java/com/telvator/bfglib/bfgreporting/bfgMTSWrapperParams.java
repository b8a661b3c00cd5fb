package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.UUID;

/**
 * The envelope of an MTS event: its type, when and where it comes from, and its data.
 */
public class bfgMTSWrapperParams {
    public String eventId;
    public String eventType;
    public String eventTimestamp;
    public String appIdentifier;
    public String appVersion;
    public int sdkVersion;
    public bfgStandardParams data;

    public void populateWithDefaultValues() {
        eventId = UUID.randomUUID().toString();
        eventTimestamp = bfgUtils.toUTCDateTime(new Date());
        appIdentifier = bfgUtils.getAppIdentifier();
        appVersion = bfgUtils.getAppVersionName();
        sdkVersion = bfgLibPrefix.BFGLIB_VERSION_CURRENT;
    }
}
