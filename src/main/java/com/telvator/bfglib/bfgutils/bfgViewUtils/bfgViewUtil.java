package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.telvator.bfglib.R;

public class bfgViewUtil {

    /**
     * Turns html into styled text, keeps its links and adds the links that Linkify finds with
     * the given mask, such as Linkify.WEB_URLS.
     */
    public static Spanned linkifyHtml(String html, int linkifyMask) {
        SpannableString text = new SpannableString(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
        URLSpan[] htmlLinks = text.getSpans(0, text.length(), URLSpan.class);
        int[][] bounds = new int[htmlLinks.length][];
        for (int i = 0; i < htmlLinks.length; i++) {
            bounds[i] = new int[] {text.getSpanStart(htmlLinks[i]), text.getSpanEnd(htmlLinks[i])};
        }
        // Linkify drops the links already in the text, so the html links are put back after it.
        Linkify.addLinks(text, linkifyMask);
        for (int i = 0; i < htmlLinks.length; i++) {
            text.setSpan(htmlLinks[i], bounds[i][0], bounds[i][1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    public static int getNotificationSmallIconId(Context context) {
        return R.drawable.bfg_notification_icon;
    }
}
