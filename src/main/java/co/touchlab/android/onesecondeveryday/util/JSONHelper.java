package co.touchlab.android.onesecondeveryday.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper {
    private JSONHelper() {
    }

    /**
     * The string under key, or null when the key is missing or holds JSON null (optString would
     * give "" or "null" there).
     */
    public static String getNullableString(JSONObject object, String key) throws JSONException {
        if (!object.has(key) || object.isNull(key)) {
            return null;
        }
        return object.getString(key);
    }
}
