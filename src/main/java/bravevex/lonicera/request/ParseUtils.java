/*
 * Helpers that pull an optional nested object out of a server JSON reply and wrap it in a model
 * object.
 */
package bravevex.lonicera.request;

import bravevex.lonicera.bean.User;
import bravevex.lonicera.versionupdate.AppVersion;

import org.json.JSONObject;

/**
 * 解析工具类
 */
public class ParseUtils {

    public static AppVersion parseAppVersion(JSONObject jsonObject) throws Exception {
        // A missing key gives null, not an exception; a present key whose value is not a JSON
        // object makes getJSONObject throw.
        if (!jsonObject.has("appVersion")) {
            return null;
        }
        return new AppVersion(jsonObject.getJSONObject("appVersion"));
    }

    public static User parseUser(JSONObject jsonObject) throws Exception {
        if (!jsonObject.has("user")) {
            return null;
        }

        return new User(jsonObject.getJSONObject("user"));
    }
}
