package com.telvator.bfglib.bfgGdpr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal representation of the GDPR config provided as a JSON array of policies.
 */
class bfgGdprConfig implements JsonValidator
{
    /**
     * Result codes: OK for conforming input, INVALID when JSON or mapping fails, UNCONFORMING when
     * the input parses but breaks a policy rule.
     */
    final static int OK = 1;
    final static int INVALID = 2;
    final static int UNCONFORMING = 3;

    private static final String TAG = "bfgGdprConfig";

    private boolean mIsValid;
    final ArrayList<bfgGdprPolicyConfig> mPolicyConfigs = new ArrayList<>();
    private String mDuplicatePolicyId = null;

    /**
     * Constructors
     */
    public bfgGdprConfig()
    {

    }

    public bfgGdprConfig(@Nullable String json)
    {
        fromJson(json);
    }

    public bfgGdprConfig(@NonNull JSONArray json)
    {
        setValuesFromJson(json);
    }

    /**
     * @return True if the GDPR config JSON passed validation rules, False otherwise.
     */
    boolean isValid()
    {
        return mIsValid;
    }

    @Override
    public boolean jsonIsValid()
    {
        return isValid();
    }

    /**
     * Fetches the parsed policy configs.
     * Note: If isValid() returns false this ArrayList could be empty or incomplete
     * @return The ArrayList of policy config objects
     */
    @NonNull
    ArrayList<bfgGdprPolicyConfig> getPolicyConfigs()
    {
        return mPolicyConfigs;
    }

    /**
     * Parses the GDPR 'json' JSONArray object and assigns config values to this instance.
     * @param configJson The JSONArray object representing GDPR policy config(s)
     * @return The parse result code; the config is marked valid only if every entry parsed without failure
     */
    int setValuesFromJson(@NonNull JSONArray configJson)
    {
        // Earlier contents are dropped. On failure, the policies parsed before the failing entry
        // stay in the list.
        mPolicyConfigs.clear();

        int i = 0;
        int code = OK;

        // An empty array leaves this true, so it is valid with no policies and code OK.
        boolean allValid = true;
        ArrayList<String> activePolicyIds = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        while (i < configJson.length())
        {
            boolean policyValid;
            try
            {
                // Pull JSON out of this array entry and turn it into a JSONObject
                JSONObject obj = configJson.getJSONObject(i);

                // Convert the JSONObject's string to a bfgGdprPolicyConfig object
                bfgGdprPolicyConfig config = mapper.readValue(obj.toString(), bfgGdprPolicyConfig.class);

                // The "optional" field must be present in the "config" object
                policyValid = config.jsonIsValid() && obj.getJSONObject("config").has("optional");
                if (policyValid)
                {
                    // Check duplicate Ids
                    String id = config.id;
                    // The first policy with a given id is kept. A repeat stops parsing, and its id
                    // stays available from getDuplicatePolicyId().
                    if (!activePolicyIds.contains(id))
                    {
                        activePolicyIds.add(id);
                        config.spannedPolicyText = bfgViewUtil.linkifyHtml(config.policyText, Linkify.WEB_URLS);
                        mPolicyConfigs.add(config);
                    }
                    else
                    {
                        allValid = false;
                        code = UNCONFORMING;
                        bfgLog.e(TAG, "Received multiple GDPR policies with the same policy ID. " +
                                "Failed policy requirements.");
                        mDuplicatePolicyId = id;
                        break;
                    }
                }
                else
                {
                    bfgLog.e(TAG, String.format(Locale.US, "Unable to parse GDPR policy #%d - aborting", i));

                    // Find out what code this config came back with
                    allValid = false;
                    // Takes the code the policy's own jsonIsValid() recorded.
                    code = config.getLastParseResultCode();
                    break;
                }
            }
            catch (Exception e)
            {
                bfgLog.e(TAG, String.format(Locale.US, "Unable to parse GDPR policy #%d - aborting", i));
                // Configs are no longer valid b/c parsing failed for config i.
                allValid = false;
                code = INVALID;
                break;
            }
            i++;
            allValid &= policyValid;
        }

        mIsValid = allValid;

        return code;

    }

    /**
     * Parses the GDPR config from a JSON array string.
     * @return Returns true if parsed properly, false on any failure
     */
    private boolean fromJson(@Nullable String value)
    {
        try
        {
            JSONArray configsArray = new JSONArray(value);
            // The code returned here is discarded; only mIsValid is kept.
            setValuesFromJson(configsArray);
        }
        catch (JSONException e)
        {
            bfgLog.e(TAG, "Unable to parse GDPR config");
            mIsValid = false;
        }

        return mIsValid;
    }


    /**
     * Reads the recorded duplicate id and, when clear is true, resets it to null.
     */
    protected String getDuplicatePolicyId(boolean clear)
    {
        String retVal = mDuplicatePolicyId;
        if(clear)
        {
            mDuplicatePolicyId = null;
        }
        return retVal;
    }


    /**
     * Unknown JSON fields are ignored, so extra server keys don't fail the mapping.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class bfgGdprPolicyConfig implements Serializable, JsonValidator
    {
        public String id;
        public String title;
        public String languageCode;
        public String policyText;
        public String instructionText;
        public ArrayList<String> optInText;
        public String acceptButtonText;
        public String declineButtonText;
        public String minimalAgeVerificationText;
        public bfgGdprDialogConfig config;
        public ArrayList<String> controls;

        // Transient so it's not serialized; rebuilt on read
        public transient Spanned spannedPolicyText;

        // Result code of the last jsonIsValid() call
        public transient int parseResultCode = INVALID;

        /**
         * The write order must match readObject() exactly. A new field has to be added to both
         * methods in the same position.
         */
        private void writeObject(@NonNull ObjectOutputStream out) throws IOException
        {
            out.writeObject(id);
            out.writeObject(title);
            out.writeObject(languageCode);
            out.writeObject(policyText);
            out.writeObject(instructionText);
            out.writeObject(optInText);
            out.writeObject(acceptButtonText);
            out.writeObject(declineButtonText);
            out.writeObject(minimalAgeVerificationText);
            out.writeObject(config);
            out.writeObject(controls);

            // don't add spanned html - fill on read
        }

        private void readObject(@NonNull ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            id = (String) in.readObject();
            title = (String) in.readObject();
            languageCode = (String) in.readObject();
            policyText = (String) in.readObject();
            instructionText = (String) in.readObject();
            optInText = (ArrayList<String>) in.readObject();
            acceptButtonText = (String) in.readObject();
            declineButtonText = (String) in.readObject();
            minimalAgeVerificationText = (String) in.readObject();
            config = (bfgGdprDialogConfig) in.readObject();
            controls = (ArrayList<String>) in.readObject();
            // The transient Spanned text is rebuilt from policyText because it is never written.
            spannedPolicyText = bfgViewUtil.linkifyHtml(policyText, Linkify.WEB_URLS);
        }

        @Override
        public boolean jsonIsValid()
        {
            // declineButtonText is not required here; its rules depend on config.optional below.
            boolean retVal = !TextUtils.isEmpty(id) &&
                    !TextUtils.isEmpty(title) &&
                    !TextUtils.isEmpty(policyText) &&
                    !TextUtils.isEmpty(acceptButtonText) &&
                    !TextUtils.isEmpty(instructionText) &&
                    optInText != null &&
                    controls != null &&
                    config != null &&
                    config.jsonIsValid();

            if (!retVal) {
                parseResultCode = UNCONFORMING;
                return false;
            }

            // An empty opt-in list passes; any empty entry fails.
            for (String opt : optInText)
            {
                if (TextUtils.isEmpty(opt))
                {
                    parseResultCode = UNCONFORMING;
                    return false; // False if ONE of these strings is empty
                }
            }

            // An optional dialog needs decline text and at least one non-empty control. A
            // non-optional dialog must have neither.
            if (config.optional)
            {
                retVal = !TextUtils.isEmpty(declineButtonText) &&
                        !controls.isEmpty();
                if (!retVal)
                {
                    parseResultCode = UNCONFORMING;
                    return false; // false if one of these is missing when it should exist
                }

                // Require at least one non-empty entry in the array of controls
                parseResultCode = UNCONFORMING;
                retVal = false;
                for(String s : controls)
                {
                    if(!TextUtils.isEmpty(s))
                    {
                        parseResultCode = OK;
                        retVal = true;
                        break;
                    }
                }
            }
            else
            {
                retVal = TextUtils.isEmpty(declineButtonText) &&
                        controls.isEmpty();

                if (!retVal)
                {
                    parseResultCode = UNCONFORMING;
                    return false; // false if one of these exists when it should be a dialog with no opt out button
                }
            }

            // The age check applies in both branches.
            if(config.ageVerification && TextUtils.isEmpty(minimalAgeVerificationText))
            {
                parseResultCode = UNCONFORMING;
                return false; // false if av is true and text is unusable
            }

            parseResultCode = retVal ? OK : UNCONFORMING;
            return retVal;
        }

        int getLastParseResultCode()
        {
            return parseResultCode;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class bfgGdprDialogConfig implements Serializable, JsonValidator
    {
        public boolean optional;
        public boolean ageVerification;
        public int minimalAge;
        public String userGroup;
        public String placementEvent;

        public transient int parseResultCode = OK;

        @Override
        public boolean jsonIsValid()
        {

            // minimalAge must be positive only when age verification is on; otherwise its value is
            // not checked.
            if (ageVerification)
            {
                if(minimalAge <= 0)
                {
                    parseResultCode = UNCONFORMING;
                    return false;
                }
            }

            return true;
        }

        int getLastParseResultCode()
        {
            return parseResultCode;
        }
    }




}
