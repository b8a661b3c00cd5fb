/*
 * Push tracking report data that adds nothing to the standard params.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgPushTrackingParams extends bfgStandardParams {
}
