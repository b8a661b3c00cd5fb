/*
 * Plain value object for a deferred deep link: the link, an error message, a provider id and the
 * launch time in milliseconds. All four are set in the constructor and can be changed through
 * setters. The tracker reads the launch time to work out how long after launch the link is
 * delivered. equals and hashCode cover all four fields.
 */
package com.telvator.bfglib.deeplinking;

@Deprecated
public class bfgDeferredDeepLinkHolder {

    private String mDeferredDeepLink;
    private String mErrorMessage;
    private int mProviderId;
    private long mLaunchTimeInMillis;

    public bfgDeferredDeepLinkHolder(String deferredDeepLink, String errorMessage, int providerId, long launchTimeInMillis) {
        this.mDeferredDeepLink = deferredDeepLink;
        this.mErrorMessage = errorMessage;
        this.mProviderId = providerId;
        this.mLaunchTimeInMillis = launchTimeInMillis;
    }

    public String getDeferredDeepLink() {
        return mDeferredDeepLink;
    }

    public void setDeferredDeepLink(String deferredDeepLink) {
        this.mDeferredDeepLink = deferredDeepLink;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    public int getProviderId() {
        return mProviderId;
    }

    public void setProviderId(int providerId) {
        this.mProviderId = providerId;
    }

    public long getLaunchTimeInMillis() {
        return mLaunchTimeInMillis;
    }

    public void setLaunchTimeInMillis(long launchTimeInMillis) {
        this.mLaunchTimeInMillis = launchTimeInMillis;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        bfgDeferredDeepLinkHolder that = (bfgDeferredDeepLinkHolder) o;

        if (mProviderId != that.mProviderId) return false;
        // Launch times are compared exactly, so holders from different launches differ even when
        // they carry the same link.
        if (mLaunchTimeInMillis != that.mLaunchTimeInMillis) return false;
        if (mDeferredDeepLink != null ? !mDeferredDeepLink.equals(that.mDeferredDeepLink) : that.mDeferredDeepLink != null)
            return false;
        return mErrorMessage != null ? mErrorMessage.equals(that.mErrorMessage) : that.mErrorMessage == null;

    }

    @Override
    public int hashCode() {
        int result = mDeferredDeepLink != null ? mDeferredDeepLink.hashCode() : 0;
        result = 31 * result + (mErrorMessage != null ? mErrorMessage.hashCode() : 0);
        result = 31 * result + mProviderId;
        // The long is folded into an int by XOR-ing its high and low 32 bits. For a launch time of
        // 5 this gives 5 ^ 0 = 5.
        result = 31 * result + (int) (mLaunchTimeInMillis ^ (mLaunchTimeInMillis >>> 32));
        return result;
    }
}
