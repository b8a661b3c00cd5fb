/*
 * Adds no fields, so an SDK event's json carries only the standard device data.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgSDKReportingParams extends bfgStandardParams {
}
