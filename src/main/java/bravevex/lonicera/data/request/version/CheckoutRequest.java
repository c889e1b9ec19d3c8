/*
 * Version check that sends appId and versionCode to /version/checkout on its own host, the server
 * URL plus /version. An RC_OK JSON reply is parsed into an AppVersion, and anything else yields
 * null.
 */
package bravevex.lonicera.data.request.version;

import bravevex.android.sdk.http.ResultCode;
import bravevex.android.sdk.http.Task;
import bravevex.lonicera.data.request.ParseUtils;
import bravevex.lonicera.data.request.YouBoheRequest;
import bravevex.lonicera.versionupdate.AppVersion;

import org.json.JSONObject;

/**
 * 检查最新版本的请求
 */
public class CheckoutRequest extends YouBoheRequest<AppVersion> {

    public void setAppId(long appId) {
        addParam("appId", String.valueOf(appId));
    }

    public void setVersionCode(long versionCode) {
        addParam("versionCode", String.valueOf(versionCode));
    }

    @Override
    public AppVersion createFrom(int resultCode, Object data) throws Exception {
        AppVersion appVersion = null;
        if (resultCode == ResultCode.RC_OK && data != null && data instanceof JSONObject) {
            appVersion = ParseUtils.parseAppVersion((JSONObject) data);
        }
        return appVersion;
    }

    @Override
    public String getHost() {
        // Overrides the default host by appending /version to the server URL; getPath then adds
        // /version/checkout on top of it.
        return Task.getServerUrl() + "/version";
    }

    @Override
    public String getPath() {
        return "/version/checkout";
    }

}
