/*
 * Report data that adds no fields to the standard params.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgMktTrackingEventParams extends bfgStandardParams {
}
