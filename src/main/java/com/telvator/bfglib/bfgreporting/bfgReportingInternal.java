package com.telvator.bfglib.bfgreporting;

import java.util.Hashtable;

public class bfgReportingInternal extends bfgReporting {

    /**
     * Reports the survey answers (1 yes, 0 no) and the free-form text as a bfgCustom event.
     */
    public static void updateRatingData(int gameReview, int gameRate, int gameContent, String freeForm) {
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("gameReview", gameReview);
        data.put("gameRate", gameRate);
        data.put("gameContent", gameContent);
        if (freeForm != null) {
            data.put("freeForm", freeForm);
        }
        sharedInstance().logBfgCustomEvent("survey", data);
    }
}
