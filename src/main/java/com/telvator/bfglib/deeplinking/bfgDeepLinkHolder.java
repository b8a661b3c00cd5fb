/*
 * Holds the result of a deep-link lookup (the link, a copy of its conversion data, an error
 * message and a provider id) and converts it to and from JSON with Gson. serialize writes the
 * instance fields. deserialize rebuilds an instance, or returns null for null or malformed input.
 * Equality and hashing use only the link, the error message and the provider id, so two holders
 * that differ only in conversion data count as equal.
 */
package com.telvator.bfglib.deeplinking;

import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;

import java.util.Hashtable;
import java.util.Map;

public class bfgDeepLinkHolder {
    private final static String TAG = bfgDeepLinkHolder.class.getSimpleName();

    private String mDeepLink;
    private Map<String, String> mConversionData;
    private String mErrorMessage;
    private int mProviderId;

    public bfgDeepLinkHolder(String deepLink, Map<String, String> conversionData, String errorMessage, int providerId) {
        setDeepLink(deepLink);
        setErrorMessage(errorMessage);
        setProviderId(providerId);
        setConversionData(conversionData);
    }

    public String serialize() {
        // Gson skips the static TAG, so the JSON carries just the four instance fields.
        return new Gson().toJson(this);
    }

    @Nullable
    public static bfgDeepLinkHolder deserialize(String serializedObject) {
        if (serializedObject != null)
        {
            try
            {
                // Gson fills the fields directly, so setConversionData and its Hashtable copy are
                // not used on this path.
                return new Gson().fromJson(serializedObject, bfgDeepLinkHolder.class);
            } catch (Exception e)
            {
                bfgLog.e(TAG, "Exception while deserializing object", e);
                // Any parse failure is logged and turned into null, the same result a null
                // argument gets.
                return null;
            }
        }
        return null;
    }

    public String getDeepLink() {
        return mDeepLink;
    }

    public void setDeepLink(String deepLink) {
        this.mDeepLink = deepLink;
    }

    public Map<String, String> getConversionData() {
        return mConversionData;
    }

    public void setConversionData(Map<String, String> conversionData) {
        if (conversionData != null) {
            // The copy keeps the holder apart from later changes to the caller's map. Hashtable
            // rejects null keys and values, so a map containing one makes this throw
            // NullPointerException.
            mConversionData = new Hashtable<>(conversionData);
        } else {
            mConversionData = null;
        }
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        bfgDeepLinkHolder that = (bfgDeepLinkHolder) o;

        if (mProviderId != that.mProviderId) return false;
        if (mDeepLink != null ? !mDeepLink.equals(that.mDeepLink) : that.mDeepLink != null)
            return false;
        return mErrorMessage != null ? mErrorMessage.equals(that.mErrorMessage) : that.mErrorMessage == null;

    }

    @Override
    public int hashCode() {
        int result = mDeepLink != null ? mDeepLink.hashCode() : 0;
        result = 31 * result + (mErrorMessage != null ? mErrorMessage.hashCode() : 0);
        // Example: a null link, a null error and provider 3 give 0, then 31*0+0 = 0, then 31*0+3 =
        // 3.
        result = 31 * result + mProviderId;
        return result;
    }
}
