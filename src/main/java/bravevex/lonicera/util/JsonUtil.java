/*
 * Reads and writes single keys in JSON object strings and pulls typed values out of a JSONObject.
 * Missing keys and parse or type errors become defaults (null, "", 0 or false) instead of
 * exceptions.
 */
package bravevex.lonicera.util;

import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonUtil {

    /**
     * 将对象从字符串中读出
     */
    public static Object optValue(String string, String key) {
        // Empty input, text that does not parse as an object, or an absent key all return null.
        if (TextUtils.isEmpty(string)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(string);
            return jsonObject.opt(key);
        } catch (Throwable e) {
            //ignore
        }

        return null;
    }


    /**
     * 将对象存储进字符串中
     */
    public static String putValue(String origin, String key, Object value) {
        // Origin text that fails to parse is replaced by an empty object, so its earlier content
        // is dropped and the result holds only the new key. If put throws, the object is returned
        // without the key. Example: putValue("{\"a\":1}", "b", 2) gives an object holding a=1 and
        // b=2.
        JSONObject jsonObject;
        if (TextUtils.isEmpty(origin)) {
            jsonObject = new JSONObject();
        } else {
            try {
                jsonObject = new JSONObject(origin);
            } catch (Throwable e) {
                jsonObject = new JSONObject();
            }
        }

        try {
            jsonObject.put(key, value);
        } catch (JSONException ignore) {
        }

        return jsonObject.toString();
    }


    public static String getStringValue(JSONObject jsonObject, String key) {
        if (!jsonObject.has(key)) {
            return "";
        }
        try {
            String str = jsonObject.getString(key);
            // A value whose string form is "null" in any case, including the text "NULL", is
            // returned as empty.
            if ("null".equalsIgnoreCase(str)) {
                str = "";
            }
            return str;
        } catch (JSONException e) {
            //do nothing
        }
        return "";
    }

    public static boolean containsValue(String jsonString, Object value) {
        if (TextUtils.isEmpty(jsonString)) {
            return false;
        }
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            return false;
        }
        // Only top-level values are compared, using CommonUtils.equal, so a match nested inside an
        // inner object or array is not found.
        for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            if (CommonUtils.equal(value, jsonObject.opt(key))) {
                return true;
            }
        }

        return false;
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, String key) {
        if (!jsonObject.has(key)) {
            return null;
        }

        try {
            return jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            //do nothing
        }

        return null;
    }

    /**
     * Missing keys and values JSONObject cannot convert to a long both give 0, so a stored 0 and
     * an absent key look the same; getIntValue below follows the same rule.
     */
    public static long getLongValue(JSONObject jsonObject, String key) {
        if (!jsonObject.has(key)) {
            return 0;
        }

        try {
            return jsonObject.getLong(key);
        } catch (JSONException e) {
            //do nothing
        }
        return 0;
    }

    public static int getIntValue(JSONObject jsonObject, String key) {
        if (!jsonObject.has(key)) {
            return 0;
        }

        try {
            return jsonObject.getInt(key);
        } catch (JSONException e) {
            //do nothing
        }
        return 0;
    }

}
