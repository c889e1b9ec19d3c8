/*
 * Builds a version-checkout request to the shared server's version host, sending the app id and
 * version code as string parameters. An OK result whose content is a JSON object is turned into an
 * AppVersion by ParseUtils. Any other result code, or content that is not a JSON object, yields
 * null.
 */
package bravevex.lonicera.request.version;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Task;
import bravevex.lonicera.request.ParseUtils;
import bravevex.lonicera.request.YouBoheRequest;
import bravevex.lonicera.versionupdate.AppVersion;

import org.json.JSONObject;

public class AppCheckoutRequest extends YouBoheRequest<AppVersion> {

    @Override
    public String getHost() {
        return Task.getServerUrl() + "/version";
    }

    @Override
    public String getPath() {
        return "/version/checkout";
    }

    public void setAppId(long appId) {
        addParam("appId", String.valueOf(appId));
    }

    public void setVersionCode(long versionCode) {
        addParam("versionCode", String.valueOf(versionCode));

    }

    @Override
    public AppVersion createFrom(int resultCode, Object content) throws Exception {
        if (resultCode == ResultCode.RC_OK) {
            if (content != null && content instanceof JSONObject) {
                return ParseUtils.parseAppVersion((JSONObject) content);
            }
        }
        return null;
    }

}
