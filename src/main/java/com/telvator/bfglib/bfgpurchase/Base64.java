package com.telvator.bfglib.bfgpurchase;

public class Base64 {
    /**
     * Encodes with the url-safe alphabet ('-' and '_'), with or without '=' padding.
     */
    public static String encodeWebSafe(byte[] source, boolean doPadding) {
        java.util.Base64.Encoder encoder = java.util.Base64.getUrlEncoder();
        return (doPadding ? encoder : encoder.withoutPadding()).encodeToString(source);
    }
}
