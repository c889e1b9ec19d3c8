/*
 * Keeps a list of configuration entries as one JSON array string, each entry tagged with a
 * "_config_id" key. Callers pass the stored string in and get a new string back, and nothing is
 * held between calls. putConfig inserts or replaces an entry by id, findConfig looks one up, and
 * removeConfig filters entries out. On blank or unparsable input, putConfig starts from an empty
 * list and findConfig returns null. removeConfig returns null for blank input and "[]" for
 * unparsable input.
 */
package bravevex.lonicera.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置方案数据的json封装以及相应的操作方法
 *
 */
public class ConfigJsonUtils {
    /**
     * A null item returns the input unchanged. Example: with
     * [{"_config_id":"a"},{"_config_id":"b"}], an item with id "b" replaces index 1 in place and
     * keeps the order, while an item with id "c" is appended at the end.
     */
    public static String putConfig(String json, ConfigItem item) {
        if (item == null) {
            return json;
        }
        JSONArray array;
        if (TextUtils.isEmpty(json)) {
            array = new JSONArray();
        } else {
            try {
                array = new JSONArray(json);
            } catch (JSONException e) {
                array = new JSONArray();
            }
        }
        JSONObject newConfigJson;
        try {
            // put adds the id to the object returned by getConfigJson and returns that same
            // object. A JSONException here is rethrown unchecked.
            newConfigJson = item.getConfigJson().put("_config_id", item.getConfigId());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        int existConfigIdIndex = -1;
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not objects are skipped, not removed, so they survive in the
            // returned array.
            JSONObject existConfigJson = array.optJSONObject(i);
            if (existConfigJson == null) {
                continue;
            }
            String existConfigId = existConfigJson.optString("_config_id");

            // Only the first matching entry is replaced; any later entry with the same id stays as
            // it was.
            if (item.getConfigId().equals(existConfigId)) {
                existConfigIdIndex = i;
                break;
            }
        }

        if (existConfigIdIndex != -1) {
            try {
                array.put(existConfigIdIndex, newConfigJson);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        } else {
            array.put(newConfigJson);
        }
        return array.toString();
    }

    public static JSONObject findConfig(String json, String configId) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        JSONArray array;
        try {
            array = new JSONArray(json);
        } catch (JSONException e) {
            return null;
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject configJson = array.optJSONObject(i);
            if (configJson == null) {
                continue;
            }
            String existConfigId = configJson.optString("_config_id");

            // Returns the first entry whose id matches. A null configId matches nothing, because
            // equals(null) is false, so the method returns null.
            if (existConfigId.equals(configId)) {
                return configJson;
            }
        }
        return null;
    }

    /**
     * Unlike putConfig, blank input returns null here rather than a new array.
     */
    public static String removeConfig(String json, String configId) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }

        JSONArray array;
        if (TextUtils.isEmpty(json)) {
            array = new JSONArray();
        } else {
            try {
                array = new JSONArray(json);
            } catch (JSONException e) {
                array = new JSONArray();
            }
        }

        // Builds a new array, so non-object elements are dropped, and so is every entry whose id
        // equals configId, not just the first.
        JSONArray newArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            JSONObject configJson = array.optJSONObject(i);
            if (configJson == null) {
                continue;
            }
            String existConfigId = configJson.optString("_config_id");

            if (TextUtils.equals(existConfigId, configId)) {
                continue;
            }
            newArray.put(configJson);
        }

        return newArray.toString();
    }

    /**
     * Implemented by anything stored through putConfig. getConfigId must not return null there,
     * since equals is called on it.
     */
    public interface ConfigItem {
        /**
         * 获取配置方案的id
         *
         * @return 配置方案的id
         */
        String getConfigId();

        /**
         * 获取封装了配置方案数据的json对象
         *
         * @return 封装了配置方案数据的json对象
         */
        JSONObject getConfigJson();
    }
}
