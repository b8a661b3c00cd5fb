package com.telvator.bfglib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates adjusted by the server time offset ("server_time_offset" setting, in milliseconds).
 */
public class bfgTimeManager {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static bfgTimeManager sInstance;

    public static synchronized bfgTimeManager sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgTimeManager();
        }
        return sInstance;
    }

    public Date adjustedDate(long timeMs) {
        return new Date(timeMs + bfgSettings.getLong("server_time_offset", 0));
    }

    public String adjustedDateTimeWithFormat(long timeMs, String format) {
        return new SimpleDateFormat(format, Locale.US).format(adjustedDate(timeMs));
    }

    /**
     * Whole days from the first launch, whose time is kept on the first call.
     */
    public int getDaysSinceFirstLaunch(long timeMs) {
        long firstLaunch = bfgSettings.getLong("first_launch_time", -1);
        if (firstLaunch < 0) {
            firstLaunch = timeMs;
            bfgSettings.set("first_launch_time", firstLaunch);
        }
        return (int) ((timeMs - firstLaunch) / DAY_MS);
    }
}
