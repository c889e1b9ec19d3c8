/*
 * Fetches a download URL with a plain GET to a fixed endpoint whose host string already carries
 * the full query, so no path is added. The body is decoded as UTF-8 JSON, and "downloadUrl" is
 * read from its "value" object.
 */
package bravevex.lonicera.request.version;

import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.Request;
import bravevex.lonicera.utils.JsonUtils;

import org.json.JSONObject;

public class GetDownloadUrlRequest extends Request<String> {

    @Override
    public int getMethod() {
        return Method.GET;
    }

    @Override
    public String getHost() {
        return "http://app.meizu.com/apps/public/download.json?app_id=YOUR_APP_ID";
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public String createFrom(int responseCode, byte[] content) throws Exception {
        // A missing or zero-length body returns null before any JSON parsing. The URL is returned
        // only when both the HTTP status and the JSON "code" are 200 and a "value" object is
        // present; every other case yields null.
        if (responseCode == 200 && content != null && content.length > 0) {
            String json = new String(content, "utf-8");
            JSONObject jsonObject = new JSONObject(json);
            int code = JsonUtils.getInt(jsonObject, "code");
            if (code == 200) {
                JSONObject jsonValue = JsonUtils.getJSONObject(jsonObject, "value");
                if (jsonValue != null) {
                    return JsonUtils.getString(jsonValue, "downloadUrl");
                }
            }
        }
        return null;
    }

}
