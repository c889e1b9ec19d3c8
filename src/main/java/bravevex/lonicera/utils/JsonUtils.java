/*
 * Reads single values from a JSONObject without throwing. Each getter returns the stored value,
 * converted to the requested type, when the key exists. Otherwise it returns a default: null for
 * arrays and objects, an empty string, 0 or false. A missing key and a JSONException from a type
 * mismatch both end in that default, so a caller cannot tell them apart from a stored default. The
 * JSONObject argument itself must not be null, since has is called on it.
 */
package bravevex.lonicera.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json转换工具类
 */
public abstract class JsonUtils {

    public static JSONArray getJSONArray(JSONObject jsonObject, String name) {
        JSONArray jsonArray = null;
        if (jsonObject.has(name)) {
            try {
                jsonArray = jsonObject.getJSONArray(name);
            } catch (JSONException e) {
                // nothing to do
            }
        }
        return jsonArray;
    }


    public static String getString(JSONObject jsonObject, String name) {
        String text = "";
        if (jsonObject.has(name)) {
            try {
                text = jsonObject.getString(name);
                // A JSON null comes back from getString as the text "null", so it maps to the
                // empty string; a real string "null" in any letter case maps the same way.
                if ("null".equalsIgnoreCase(text)) {
                    text = "";
                }
            } catch (JSONException e) {
                // nothing to do
            }
        }
        return text;
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String name) {
        JSONObject object = null;
        if (jsonObject.has(name)) {
            try {
                object = jsonObject.getJSONObject(name);
            } catch (JSONException e) {
                // nothing to do
            }
        }
        return object;
    }


    public static long getLong(JSONObject jsonObject, String name) {
        long value = 0;
        if (jsonObject.has(name)) {
            try {
                value = jsonObject.getLong(name);
            } catch (JSONException e) {
                // nothing to do
            }
        }
        return value;
    }

    public static int getInt(JSONObject jsonObject, String name) {
        int value = 0;
        if (jsonObject.has(name)) {
            try {
                value = jsonObject.getInt(name);
            } catch (JSONException e) {
                // nothing to do
            }
        }
        return value;
    }

    public static double getDouble(JSONObject jsonObject, String name) {
        double value = 0;
        if (jsonObject.has(name)) {
            try {
                value = jsonObject.getDouble(name);
            } catch (JSONException e) {
                // nothing to do
            }
        }
        return value;
    }

    public static boolean getBoolean(JSONObject jsonObject, String name) {
        boolean value = false;
        if (jsonObject.has(name)) {
            try {
                value = jsonObject.getBoolean(name);
            } catch (JSONException e) {
                // nothing to do
            }
        }
        return value;
    }
}
