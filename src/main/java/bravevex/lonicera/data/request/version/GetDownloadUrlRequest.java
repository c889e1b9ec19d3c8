/*
 * Fetches the app's latest download URL with a GET whose full address comes from getHost, while
 * getPath returns null. The body is decoded as UTF-8 JSON, and the URL is read from
 * value.downloadUrl only when the HTTP status and the JSON code field are both 200.
 */
package bravevex.lonicera.data.request.version;

import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.Request;
import bravevex.android.sdk.http.Task;
import bravevex.lonicera.utils.JsonUtils;

import org.json.JSONObject;

/**
 * 从魅族手机市场里获取app最新的下载路径（耗时操作）
 */
public class GetDownloadUrlRequest extends Request<String> {

    @Override
    public String getHost() {
        return Task.getServerUrl() + "/apps/public/download.json?app_id=YOUR_APP_ID";
    }

    @Override
    public int getMethod() {
        return Method.GET;
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public String createFrom(int responseCode, byte[] data) throws Exception {
        String downloadUrl = null;
        // A missing or empty body, or any non-200 status, yields null without parsing.
        if (responseCode == 200 && data != null && data.length > 0) {
            String jsonString = new String(data, "utf-8");
            JSONObject json = new JSONObject(jsonString);
            int code = JsonUtils.getInt(json, "code");
            if (code == 200) {
                // A missing value object also leaves downloadUrl null rather than failing.
                JSONObject value = JsonUtils.getJSONObject(json, "value");
                if (value != null) {
                    downloadUrl = JsonUtils.getString(value, "downloadUrl");
                }
            }
        }
        return downloadUrl;
    }

}
