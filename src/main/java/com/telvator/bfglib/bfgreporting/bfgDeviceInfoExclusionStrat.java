package com.telvator.bfglib.bfgreporting;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * What the stored event queue leaves out: the in-flight state, which belongs to this run only.
 */
public class bfgDeviceInfoExclusionStrat implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getDeclaringClass() == bfgReportableEvent.class && f.getName().equals("mInFlight");
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        return false;
    }
}
