/*
 * Looks up an app download address from an app-store endpoint. The whole address, query string
 * included, comes from getBaseUrl, and getPath supplies none. The raw reply is decoded as UTF-8
 * JSON, and the address is returned only when the body's own code is 200 and a "value" object is
 * present.
 */
package bravevex.lonicera.n.version;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

import bravevex.android.sdk.http.Task;
import bravevex.lonicera.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查询魅族手机应用市场的下载地址
 */
public class MeizuDownloadRequest extends Task {

    @Override
    public Object parseResponse(int statusCode, byte[] rawValue) throws UnsupportedEncodingException, JSONException {
        return parseDownloadUrl(statusCode, rawValue);
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public String getBaseUrl() {
        return getServerUrl() + "/apps/public/download.json?app_id=APP_ID";
    }

    @Override
    public String getPath() {
        return null;
    }

    /**
     * For example, {"code":200,"value":{"downloadUrl":"u"}} returns "u". An HTTP status other than
     * 200, an empty body, a body code such as 404, or a missing "value" all give null. Malformed
     * JSON throws JSONException.
     */
    public String parseDownloadUrl(int statusCode, byte[] rawValue) throws UnsupportedEncodingException, JSONException {
        if (statusCode == HttpURLConnection.HTTP_OK &&
                rawValue != null && rawValue.length > 0) {
            String responseStr = new String(rawValue, "utf-8");
            JSONObject object = new JSONObject(responseStr);
            int code = JsonUtil.getIntValue(object, "code");
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            JSONObject value = JsonUtil.getJSONObject(object, "value");
            if (value == null) {
                return null;
            }
            return JsonUtil.getStringValue(value, "downloadUrl");

        }
        return null;
    }
}
