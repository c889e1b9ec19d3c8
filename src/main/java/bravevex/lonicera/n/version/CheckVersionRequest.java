/*
 * Asks the version service about an app id and a version code, sending both as decimal strings,
 * for example 42 as "42". A successful JSON object reply is handed to VersionParser, which builds
 * the VersionInfo.
 */
package bravevex.lonicera.n.version;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.net.LongParamRequest;
import bravevex.lonicera.net.VersionParser;
import bravevex.lonicera.versionupdate.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries version information for an app id and version code. It overrides getBaseUrl, so it goes
 * to the version service instead of the default path.
 */
public class CheckVersionRequest extends LongParamRequest<VersionInfo> {

    @Override
    public Object parseResponse(int resultCode, Object value) throws JSONException {
        return parseVersionInfo(resultCode, value);
    }

    @Override
    public String getBaseUrl() {
        return getServerUrl() + "/version";
    }

    @Override
    public String getPath() {
        return "/version/checkout";
    }

    public void setAppId(long appId) {
        addParam("appId", String.valueOf(appId));
    }

    /**
     * Fills the LongParamRequest hook so that the code is sent under "versionCode".
     */
    @Override
    public void setVersionCode(long versionCode) {
        addParam("versionCode", String.valueOf(versionCode));
    }

    /**
     * A result code other than RC_OK, or a body that is not a JSONObject, gives null instead of an
     * exception. Only VersionParser can throw from here.
     */
    public VersionInfo parseVersionInfo(int resultCode, Object value) throws JSONException {
        if (resultCode == ResultCode.RC_OK &&
                value != null && value instanceof JSONObject) {
            return VersionParser.parse((JSONObject) value);
        }
        return null;
    }
}
