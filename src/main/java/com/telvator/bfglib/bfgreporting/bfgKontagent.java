/*
 * Turns custom analytics events into request URLs and queues them for upload. initialize creates
 * the single instance, registers it for advertising-ID and connectivity notifications, and only
 * then opens the gateway that sharedInstance waits on. logCustomEvent checks the settings-driven
 * date window and API keys, packs the standard fields into web-safe Base64 JSON, validates the
 * strings and fills the URL template. It queues one copy of the URL per configured key through a
 * background task that stores it and then starts the upload service. The advertising ID and cached
 * BFGUDID are shared state, refreshed by the notification handler and read while building each
 * event.
 */
package com.telvator.bfglib.bfgreporting;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.Base64;
import com.telvator.bfglib.bfgutils.Gateway;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class bfgKontagent {
    // Kontagent related static vars
    private static final String VAR_KT_SERVER = "VAR_KT_SERVER";
    /**
     * Placeholder tokens in the URL template, each swapped for its real value by String.replace in
     * replaceKTKeywords.
     */
    private static final String VAR_KT_TIME_EPOCH = "VAR_KT_TIME_EPOCH";
    private static final String VAR_KT_START_TIME_EPOCH = "VAR_KT_START_TIME_EPOCH";
    private static final String VAR_KT_API_KEY = "VAR_KT_API_KEY";
    private static final String VAR_KT_NAME = "VAR_KT_NAME";
    private static final String VAR_KT_VALUE = "VAR_KT_VALUE";
    private static final String VAR_KT_ST1 = "VAR_KT_ST1";
    private static final String VAR_KT_ST2 = "VAR_KT_ST2";
    private static final String VAR_KT_ST3 = "VAR_KT_ST3";
    private static final String VAR_KT_LEVEL = "VAR_KT_LEVEL";
    private static final String VAR_KT_DATA = "VAR_KT_DATA";
    private static final String KT_SERVER = "https://api.geo.kontagent.net";
    /**
     * Cap on name and detail lengths; a 40-character detail keeps only its first 32 characters.
     */
    private static final int KT_MAX_STRING = 32;
    /**
     * Levels from 0 to 255 inclusive pass unchanged; anything outside becomes 0.
     */
    private static final int KT_MAX_LEVEL_VALUE = 255;
    private static final int KT_MIN_LEVEL_VALUE = 0;
    /**
     * Length limit on a finished URL, checked per API key after the key is inserted; a longer URL
     * is logged and not queued.
     */
    private static final int KT_MAX_URL = 2000;

    /**
     * Keys inside the "kontagent" settings table; each non-empty key gets its own copy of every
     * event.
     */
    public static final String KT_SETTING_API_KEY1 = "api_key1";
    public static final String KT_SETTING_API_KEY2 = "api_key2";

    /**
     * Used both to look up an override in the settings table and as the field name written into
     * the standard params.
     */
    public static final String KT_SETTING_APP_VERSION = "appVersion";
    public static final String KT_SETTING_APP_BUILD_VERSION = "build";

    /**
     * Static, so it is shared by every instance; it is set only by advertisting_id_available, and
     * while it is empty no advertising ID field is added.
     */
    private static String mAdvertisingId;
    /**
     * Chooses the output field name: GAID when true, AAID otherwise.
     */
    private boolean mIsGoogle = false;

    // Cached BFGUDID; regenerated when unset or all zeros.
    private static String mCurrBFGUDID;

    private final static String TAG = "bfgKontagent";
    /**
     * Null until initialize runs, and in that state logCustomEvent returns false.
     */
    private static bfgKontagent sInstance = null;
    private static final Gateway sGateway = new Gateway(TAG);
    /**
     * Event URL template; VAR_USERID is the last token filled, after every VAR_KT_ token.
     */
    private static final String VAR_KT_SERVER_KEY
            = "VAR_KT_SERVER/api/v1/VAR_KT_API_KEY/evt/?s=VAR_USERID&ts=VAR_KT_TIME_EPOCH&n=VAR_KT_NAME&v=VAR_KT_VALUE&l=VAR_KT_LEVEL&st1=VAR_KT_ST1&st2=VAR_KT_ST2&st3=VAR_KT_ST3&data=VAR_KT_DATA";

    private bfgKontagent() {
    }

    /**
     * Calls waitUntilOpen before reading sInstance, because initialize opens the gateway only
     * after it has assigned the instance and registered the observers.
     */
    public static bfgKontagent sharedInstance() {
        sGateway.waitUntilOpen();
        return sInstance;
    }

    public static void initialize(){
        bfgLog.debug(TAG, "STARTUP: initialize called");
        // Each call creates a new instance. The selector strings below match the handler method
        // names at the end of the class, so those methods must keep exactly these names.
        sInstance = new bfgKontagent();

        NSNotificationCenter.defaultCenter().addObserver(
                sInstance,
                "advertisting_id_available",
                "BFG_NOTIFICATION_ADVERTISING_ID_AVAILABLE",
                null);

        NSNotificationCenter.defaultCenter().addObserver(
                sInstance,
                "notification_reachability_changed",
                "BFG_CONNECTIVITY_CHANGED_NOTIFICATION",
                null);

        bfgLog.debug(TAG, "STARTUP: initialize completed");
        // Opened last so that sharedInstance callers get a fully registered instance.
        sGateway.open();
    }

    public static boolean logCustomEvent(String name, Integer value, Integer level, String detail1, String detail2, String detail3, Hashtable<String, Object> params) {
        // Without an instance the event is dropped and false is returned, with nothing logged.
        if (sInstance != null) {
            return sInstance._logCustomEvent(name, value, level, detail1, detail2, detail3, params);
        }

        return false;
    }

    /**
     * A missing "kontagent" table or a missing entry both fall back to defaultValue.
     */
    public static Object getKTSetting(String key, Object defaultValue) {
        Hashtable ktSettings = (Hashtable)bfgSettings.get("kontagent");
        if(ktSettings != null && ktSettings.get(key) != null){
            return ktSettings.get(key);
        }

        return defaultValue;
    }

    /**
     * True only when the date window allows it and at least one key is non-null; an empty-string
     * key counts here but is skipped when sending.
     */
    public boolean isEnabled() {
        String start = (String)getKTSetting("start_datetime", null);
        String end = (String)getKTSetting("end_datetime", null);
        String apiKey1 = (String)getKTSetting(KT_SETTING_API_KEY1, null);
        String apiKey2 = (String)getKTSetting(KT_SETTING_API_KEY2, null);
        bfgLog.debug(TAG, "KT is enabled? = " + bfgUtils.isDateEnabled(start, end) + "\nKT apiKey1 = " + apiKey1 + "KT apiKey2 = " + apiKey2);
        return bfgUtils.isDateEnabled(start, end) && ((apiKey1 != null) || (apiKey2 != null));
    }

    /**
     * Fills the caller's table in place and ignores null. It also refreshes the cached BFGUDID,
     * which verifyEventParams later requires.
     */
    protected void addStandardParamsToTable(Hashtable<String, Object> table) {
        if (table == null) return;

        table.put("sessionId", (String) bfgSettings.get("session_id", ""));
        table.put("platform", "android");
        if (TextUtils.isEmpty(mCurrBFGUDID) || mCurrBFGUDID.equalsIgnoreCase("0000000000000000000000000000000000000000")) {
            mCurrBFGUDID = bfgUtils.bfgUDID();
        }

        table.put("bfgudid", mCurrBFGUDID);

        // A settings override wins and the manifest value is only the default; when the manifest
        // value is null the field is "" even if an override exists.
        if (bfgUtils.getAppVersionCode() != null) {
            table.put(KT_SETTING_APP_VERSION, (String)bfgKontagent.getKTSetting(KT_SETTING_APP_VERSION, bfgUtils.getAppVersionCode()));
        }
        else {
            bfgLog.e(TAG, "App Version is returning null, is the versionCode set properly in the AndroidManifest.xml?");
            table.put(KT_SETTING_APP_VERSION, "");
        }
        if (bfgUtils.getAppVersionName() != null) {
            table.put(KT_SETTING_APP_BUILD_VERSION, (String)bfgKontagent.getKTSetting(KT_SETTING_APP_BUILD_VERSION, bfgUtils.getAppVersionName()));
        }
        else {
            bfgLog.e(TAG, "App Build Version is returning null, is the versionName set properly in the AndroidManifest.xml?");
            table.put(KT_SETTING_APP_BUILD_VERSION, "");
        }

        if (!TextUtils.isEmpty(mAdvertisingId)) {
            if (mIsGoogle) {
                table.put("GAID", mAdvertisingId);
            } else {
                table.put("AAID", mAdvertisingId);
            }
        }
        // raveID is added on every call, with no emptiness check.
        table.put("raveID", bfgRaveInternal.sharedInstance().nonNullRaveId());
    }

    /**
     * Works on a shallow clone, so the caller's table is not changed by the standard fields.
     */
    protected String generateStandardParamsJSON(Hashtable<String, Object> params) {

        Hashtable<String, Object> table;
        if (params == null) {
            table = new Hashtable<>();
        } else {
            table = (Hashtable) params.clone();
        }
        addStandardParamsToTable(table);

        return bfgSettings.writeToJSON(table);
    }

    /**
     * Sends message as KT custom event.
     *
     * @param name
     *            event name
     * @param value
     *            event value
     * @param level
     *            event level
     * @param detail1
     *            string detail1
     * @param detail2
     *            string detail2
     * @param detail3
     *            string detail3
     * @param params
     *            Hashtable params
     * @return boolean result - true for success
     */
    private boolean _logCustomEvent(String name, Integer value, Integer level, String detail1, String detail2, String detail3, Hashtable<String, Object> params) {
        return _logDetailedEvent(VAR_KT_SERVER_KEY,name,value,level,detail1,detail2,detail3,params);
    }

    /**
     * Returns the outcome of the last non-empty key processed. For example, if key1 is sent and
     * key2's URL is too long, the result is false; if both keys are empty, it is also false.
     */
    private boolean _logDetailedEvent(String base_key, String name, Object value, Object level, String detail1, String detail2, String detail3, Hashtable<String, Object> params)  {
        boolean success = false;
        if (isEnabled()) {
            // Building the params here runs addStandardParamsToTable, which sets the BFGUDID
            // before verifyEventParams checks it; the JSON is Base64-encoded so it can sit in the
            // data query parameter.
            String encodedParams = Base64.encodeWebSafe(generateStandardParamsJSON(params).getBytes(),true);

            if (verifyEventParams(name, value, level, detail1, detail2, detail3, encodedParams)) {
                // If multiple API Keys are configured, then each KT event will be sent multiple times (one per API Key).
                String s = replaceKTKeywords(base_key, name, value, level, detail1, detail2, detail3, encodedParams);
                // Reads the key table straight from settings, so a missing table gives two null
                // keys and nothing is sent.
                Hashtable settings = (Hashtable) bfgSettings.get("kontagent", new Hashtable());

                String[] apiKeys = {(String) settings.get(KT_SETTING_API_KEY1), (String) settings.get(KT_SETTING_API_KEY2)};
                int i = 0;
                for (String apiKey : apiKeys) {
                    if (!TextUtils.isEmpty(apiKey)) {
                        String custom = s.replace(VAR_KT_API_KEY, apiKey);
                        if (custom.length() > KT_MAX_URL) {
                            bfgLog.e(TAG, String.format(Locale.US, "Event URL is too long. %s URL length = %d KT_MAX_URL = %d", custom, custom.length(), KT_MAX_URL));
                            success = false;
                        } else {
                            bfgLog.debug(TAG, "Adding event " + s + " to queue for api key " + apiKey);
                            sendEvent(custom);
                            success = true;
                        }
                    } else {
                        i++;
                        bfgLog.debug(TAG, "No value for KT key: " + apiKey);
                    }
                }

                // i counts empty keys, so success is forced to false only when none of the keys
                // was usable.
                if (apiKeys.length == i) {
                    success = false;
                }

            }
        }
        return success;
    }

    /**
     * Only the BFGUDID and the four strings are checked; value, level and parentForm are not
     * examined here.
     */
    private boolean verifyEventParams(String name, Object value, Object level, String detail1, String detail2, String detail3, String parentForm) {
        // Check that the BFGUDID has been set.
        if (mCurrBFGUDID == null) {
            bfgLog.e(TAG, "Kontagent custom event: Not sent -  BFGUDID not set.");
            return false;
        }

        // Verify that the strings are valid.
        if (!verifyStrings(name, detail1, detail2, detail3)) return false;

        return true;
    }

    /**
     * Details must be filled in order. For example, detail2 set while detail1 is null fails, and
     * detail3 requires detail2.
     */
    private boolean verifyStrings(String name, String detail1, String detail2, String detail3) {
        if (!containsOnlyValidCharacters(name) ||
                !containsOnlyValidCharacters(detail1) ||
                !containsOnlyValidCharacters(detail2) ||
                !containsOnlyValidCharacters(detail3)) {
            return false;
        }
        if (detail3 != null && detail2 == null) {
            bfgLog.e(TAG, "details 3 requires use of details 2.");
            return false;
        }
        if (detail2 != null && detail1 == null) {
            bfgLog.e(TAG, "details 2 requires use of details 1.");
            return false;
        }
        return true;
    }

    /**
     * Null passes. Only letters, digits, underscore and hyphen are allowed, and the empty string
     * matches because of the *, so "level_1" passes and "a b" fails.
     */
    private boolean containsOnlyValidCharacters(String string) {
        if (string == null) return true;

        Pattern pattern = Pattern.compile("([a-z\\d_\\-A-Z]*)");
        Matcher matcher = pattern.matcher(string);
        if (!matcher.matches()) {
            bfgLog.e(TAG, String.format("String contains invalid characters: %s", string));
            return false;
        }

        return matcher.matches();
    }

    private String replaceKTKeywords(String base_key, String name, Object value, Object level, String detail1, String detail2, String detail3, String parentForm) {
        // Shared URL keywords are filled by bfgUtils first, then the server token.
        String s = bfgUtils.replaceURLKeywords(null, null, base_key, null).replace(VAR_KT_SERVER, KT_SERVER);

        Date startDate = new Date();
        // Falls back to the current time when no session start is stored; times are divided by
        // 1000 to give epoch seconds, so 1,500,000 ms becomes 1500.
        startDate.setTime(bfgSettings.getLong("session_starttime", startDate.getTime()));

        Date nowDate = new Date();

        s = s.replace(VAR_KT_START_TIME_EPOCH, Long.toString(startDate.getTime() / 1000))
                .replace(VAR_KT_TIME_EPOCH, Long.toString(nowDate.getTime() / 1000));

        // Replace keys with values.
        if (value instanceof Integer) {
            s = s.replace(VAR_KT_VALUE, Integer.toString((Integer) value));
        } else if (value instanceof Double) {
            s = s.replace(VAR_KT_VALUE, Double.toString((Double) value));
        }

        // Ensure level range.
        if (level != null && ((level instanceof Integer) && (((Integer) level < KT_MIN_LEVEL_VALUE) || ((Integer) level > KT_MAX_LEVEL_VALUE)))
                || ((level instanceof Double) && (((Double) level < KT_MIN_LEVEL_VALUE) || ((Double) level > KT_MAX_LEVEL_VALUE)))) {
            // Reset to zero if out of range.
            bfgLog.e(TAG, "Kontagent custom event: The specified level isn't between 0 and 255. Defaulting level to 0.");
            level = 0;
        }

        // Replace more keys with values.
        if (level instanceof Integer) {
            s = s.replace(VAR_KT_LEVEL, Integer.toString((Integer) level));
        } else if (level instanceof Double) {
            s = s.replace(VAR_KT_LEVEL, Double.toString((Double) level));
        }

        // Validation already ran in verifyStrings, so the truncated prefixes still hold only
        // allowed characters.
        if (detail1 != null && detail1.length() > KT_MAX_STRING) {
            bfgLog.e(TAG, "details1 length > KT_MAX_STRING. Details string will be truncated.");
            detail1 = detail1.substring(0, KT_MAX_STRING);
        }
        if (detail2 != null && detail2.length() > KT_MAX_STRING) {
            bfgLog.e(TAG, "details2 length > KT_MAX_STRING. Details string will be truncated.");
            detail2 = detail2.substring(0, KT_MAX_STRING);
        }
        if (detail3 != null && detail3.length() > KT_MAX_STRING) {
            bfgLog.e(TAG, "details3 length > KT_MAX_STRING. Details string will be truncated.");
            detail3 = detail3.substring(0, KT_MAX_STRING);
        }

        if ((name != null) && (name.length() > KT_MAX_STRING)) {
            name = name.substring(0, KT_MAX_STRING);
            bfgLog.e(TAG, "Kontagent custom event: name is longer than 31 characters, truncating name value to: " + name);
        }

        // A null name is written as an empty string.
        s = s.replace(VAR_KT_NAME, (name == null) ? "" : name);

        if (detail1 == null || detail1.length() == 0) detail1 = "";
        s = s.replace(VAR_KT_ST1, detail1);

        if (detail2 == null || detail2.length() == 0) detail2 = "";
        s = s.replace(VAR_KT_ST2, detail2);

        if (detail3 == null || detail3.length() == 0) detail3 = "";
        s = s.replace(VAR_KT_ST3, detail3);

        if (parentForm == null || parentForm.length() == 0) parentForm = "";
        s = s.replace(VAR_KT_DATA, parentForm);

        // The user ID comes from bfgManager at send time, not from the standard params.
        s = s.replace("VAR_USERID", String.valueOf(bfgManager.sharedInstance().userID()));
        bfgLog.debug(TAG, "Final URL : " + s);
        return s;
    }

    /**
     * Each event gets its own task. The database write runs in the background, and the service is
     * started in onPostExecute, after the write, so the service finds the new row.
     */
    protected void sendEvent(final String url){
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                bfgKTCustomEventManager.writeKontagentEventToDatabase(url);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                bfgKTCustomEventManager.startService(bfgManager.getBaseContext());
            }
        };
        task.execute();
    }

    /**
     * Any connectivity change restarts the upload service so stored events are retried.
     */
    public void notification_reachability_changed(NSNotification n) {
        bfgKTCustomEventManager.startService(bfgManager.getBaseContext());
    }

    /**
     * The Google ID is preferred over the Amazon one; if neither is stored, the previous
     * advertising ID and flag stay as they were.
     */
    public void advertisting_id_available(NSNotification n) {
        // Refresh the BFGUDID now that an advertising ID is available.
        mCurrBFGUDID = bfgUtils.bfgUDID();
        if (bfgSettings.getString("GoogleAdvertisingID", null) != null) {
            mAdvertisingId = bfgSettings.getString("GoogleAdvertisingID", null);
            mIsGoogle = true;
        } else if (bfgSettings.getString("AmazonAdvertisingID", null) != null) {
            mAdvertisingId = bfgSettings.getString("AmazonAdvertisingID", null);
        }
    }
}
