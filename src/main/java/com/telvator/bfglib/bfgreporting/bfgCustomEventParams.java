/*
 * Custom event report data: a name and a table of values.
 */
package com.telvator.bfglib.bfgreporting;

import java.util.Hashtable;

public class bfgCustomEventParams extends bfgStandardParams {
    public String eventName;
    public Hashtable<String, Object> eventData;
}
