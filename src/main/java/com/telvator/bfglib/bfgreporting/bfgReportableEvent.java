package com.telvator.bfglib.bfgreporting;

import com.google.gson.Gson;

/**
 * An MTS event, its url, and whether it is a KPI event (sent immediately, never throttled).
 */
public class bfgReportableEvent {
    private bfgMTSWrapperParams mParams;
    private String mUrl;
    private boolean mImmediate;
    /** Not stored: bfgDeviceInfoExclusionStrat leaves it out. */
    private boolean mInFlight;

    public bfgReportableEvent(bfgMTSWrapperParams params, String url, boolean immediate) {
        mParams = params;
        mUrl = url;
        mImmediate = immediate;
    }

    public String toJsonString() {
        return new Gson().toJson(mParams);
    }

    public boolean isKPI() {
        return mImmediate;
    }

    public synchronized boolean isInFlight() {
        return mInFlight;
    }

    synchronized void setInFlight(boolean inFlight) {
        mInFlight = inFlight;
    }

    public bfgMTSWrapperParams getParams() {
        return mParams;
    }

    public String getUrl() {
        return mUrl;
    }
}
