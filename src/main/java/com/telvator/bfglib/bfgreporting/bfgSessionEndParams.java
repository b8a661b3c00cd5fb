/*
 * Session end event: the standard device data plus the end type, the start and end times each as
 * text and as a number, play time and session duration.
 */
package com.telvator.bfglib.bfgreporting;

public class bfgSessionEndParams extends bfgStandardParams {
    public long playTime;
    public String sessionEndedType;
    public String sessionEndTime;
    public long sessionEndTimestamp;
    public String sessionStartTime;
    public long sessionStartTimestamp;
    public long sessionDuration;
}
