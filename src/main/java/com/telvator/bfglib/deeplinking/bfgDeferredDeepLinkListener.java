package com.telvator.bfglib.deeplinking;

public interface bfgDeferredDeepLinkListener {
    /**
     * @param elapsedMs milliseconds from the launch that brought the link until now
     */
    void didReceiveDeferredDeepLink(String deepLink, String errorMessage, int providerId, long elapsedMs);
}
