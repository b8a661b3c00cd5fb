/*
 * Session start event: the standard device data plus the start type and time, the retention day,
 * the channel source and its id, and the online and wifi states as ints.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgSessionStartParams extends bfgStandardParams {
    public int retentionDay;
    public String sessionStartedType;
    public String sessionStartTime;
    public long sessionStartTimestamp;
    public String channelSource;
    public String channelSourceId;
    public int online;
    public int wifiConnection;
}
