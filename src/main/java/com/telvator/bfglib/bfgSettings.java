/*
 * Keeps the SDK's settings in one static table shared by the whole process. initializeWithContext
 * must run first. It loads the bundled JSON asset through fromJSON and fromJSONValue, then lays
 * the values saved by an earlier write over it, so stored values win on equal keys. The typed
 * getters read straight from the table and fall back to the caller's default when a key is missing
 * or has another type. set changes memory only until write saves the table through a temporary
 * file.
 */
package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The SDK's settings: assets/bfgconfig.json, under the values stored by earlier runs. JSON
 * objects load as Hashtable and arrays as Vector. Values are stored with Java serialization, so
 * they keep their types; a value that can't be serialized stays in memory only.
 */
public class bfgSettings {
    private static final String TAG = "bfgSettings";
    private static final String CONFIG_ASSET = "bfgconfig.json";
    private static final String SETTINGS_FILE = "bfgsettings.ser";

    /**
     * A Hashtable synchronizes single gets and puts; write also locks it while copying, so no put
     * runs during that iteration.
     */
    private static final Hashtable<String, Object> sSettings = new Hashtable<>();
    /**
     * Null until initializeWithContext runs; both that method and write use it as the initialized
     * flag.
     */
    private static File sFile;

    public static synchronized void initializeWithContext(Context context) {
        // Later calls return at once, so the asset and stored file are read only once per process.
        if (sFile != null) {
            return;
        }
        sFile = new File(context.getFilesDir(), SETTINGS_FILE);
        try (InputStream in = context.getAssets().open(CONFIG_ASSET)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The whole asset is buffered in memory before parsing.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // A missing or unparsable asset is logged and adds nothing; the stored values below
            // still load.
            sSettings.putAll(fromJSON(new JSONObject(bytes.toString("UTF-8"))));
        } catch (Exception e) {
            bfgLog.e(TAG, "Unable to read " + CONFIG_ASSET, e);
        }
        if (sFile.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(sFile))) {
                @SuppressWarnings("unchecked")
                Map<String, Object> stored = (Map<String, Object>) in.readObject();
                // Loaded after the asset, so a stored value replaces the asset's value for the
                // same key, while keys never stored keep the asset's value.
                sSettings.putAll(stored);
            } catch (Exception e) {
                bfgLog.e(TAG, "Unable to read the stored settings", e);
            }
        }
    }

    private static Hashtable<String, Object> fromJSON(JSONObject json) throws Exception {
        Hashtable<String, Object> table = new Hashtable<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = fromJSONValue(json.get(key));
            // JSON nulls come back as null and are skipped, since a Hashtable cannot hold null:
            // {"a":null,"b":1} yields only b.
            if (value != null) {
                table.put(key, value);
            }
        }
        return table;
    }

    private static Object fromJSONValue(Object value) throws Exception {
        if (value instanceof JSONObject) {
            return fromJSON((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Vector<Object> vector = new Vector<>();
            for (int i = 0; i < array.length(); i++) {
                // Nulls inside arrays stay as null elements, since a Vector accepts them: [1,null]
                // becomes a two-element Vector.
                vector.add(fromJSONValue(array.get(i)));
            }
            return vector;
        }
        // Strings, numbers and booleans pass through as org.json parsed them, e.g. 5 as an Integer
        // and 5.5 as a Double.
        return value == JSONObject.NULL ? null : value;
    }

    public static Object get(String key) {
        return sSettings.get(key);
    }

    public static Object get(String key, Object defaultValue) {
        Object value = sSettings.get(key);
        // The table never holds null, so a missing key is the only case that returns the default.
        return value == null ? defaultValue : value;
    }

    /**
     * A null value removes the key.
     */
    public static void set(String key, Object value) {
        if (value == null) {
            sSettings.remove(key);
        } else {
            sSettings.put(key, value);
        }
    }

    public static String getString(String key, String defaultValue) {
        Object value = sSettings.get(key);
        // Any stored type is turned into text, so a stored 42 comes back as "42".
        return value == null ? defaultValue : value.toString();
    }

    public static long getLong(String key, long defaultValue) {
        Object value = sSettings.get(key);
        // Any Number converts, e.g. a stored Double 2.9 gives 2; a String "5" is not a Number and
        // gives the default.
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    public static int getInteger(String key, int defaultValue) {
        Object value = sSettings.get(key);
        // intValue narrows, so a long above Integer.MAX_VALUE wraps around.
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public static double getDouble(String key, double defaultValue) {
        Object value = sSettings.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        Object value = sSettings.get(key);
        // Only a Boolean counts; a String "true" gives the default.
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    @SuppressWarnings("unchecked")
    public static Vector<Hashtable<String, Object>> getDictionaryArray(String key, Vector<Hashtable<String, Object>> defaultValue) {
        Object value = sSettings.get(key);
        // Only the outer type is checked; the elements are cast only when the caller reads them.
        return value instanceof Vector ? (Vector<Hashtable<String, Object>>) value : defaultValue;
    }

    /**
     * Stores every value that can be serialized.
     */
    public static synchronized void write() {
        // Before initialization there is no file to write to, so nothing is stored.
        if (sFile == null) {
            bfgLog.e(TAG, "write skipped: settings are not initialized");
            return;
        }
        Hashtable<String, Object> writable = new Hashtable<>();
        synchronized (sSettings) {
            for (Map.Entry<String, Object> entry : sSettings.entrySet()) {
                Object value = entry.getValue();
                // Strings, numbers and booleans always serialize; only containers and other
                // objects, which may hold something that can't, are tried first.
                if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                    writable.put(entry.getKey(), value);
                    continue;
                }
                // The probe serializes into a throwaway buffer only to learn whether the value can
                // be serialized; the real write below serializes it again.
                try (ObjectOutputStream probe = new ObjectOutputStream(new ByteArrayOutputStream())) {
                    probe.writeObject(value);
                    writable.put(entry.getKey(), value);
                } catch (Exception e) {
                    bfgLog.debug(TAG, "Keeping '" + entry.getKey() + "' in memory only: " + e);
                }
            }
        }
        // Written to a .tmp file beside the target and then renamed over it, so a failed write
        // leaves the earlier stored settings in place.
        File temp = new File(sFile.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp))) {
            out.writeObject(writable);
        } catch (Exception e) {
            bfgLog.e(TAG, "Unable to write the settings", e);
            return;
        }
        // When the rename fails, the old file stays and the .tmp file remains beside it.
        if (!temp.renameTo(sFile)) {
            bfgLog.e(TAG, "Unable to replace the stored settings");
        }
    }

    public static String writeToJSON(Hashtable<String, Object> table) {
        // JSONObject wraps nested Hashtables and Vectors as JSON objects and arrays.
        return new JSONObject(table).toString();
    }
}
