package bravevex.lonicera.net;

import bravevex.lonicera.versionupdate.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the version information from a version service response.
 */
public class VersionParser {

    /**
     * Returns null when the content holds no appVersion.
     */
    public static VersionInfo parse(JSONObject content) throws JSONException {
        if (!content.has("appVersion")) {
            return null;
        }
        return new VersionInfo(content.getJSONObject("appVersion"));
    }
}
