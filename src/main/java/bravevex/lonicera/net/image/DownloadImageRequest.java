/*
 * Fetches one stored image for the user in AppSettings. It reads back the Base64 text held under
 * "image".data into a DownloadImageResponse.
 */
package bravevex.lonicera.net.image;

import android.content.Context;

import bravevex.lonicera.net.ApiRequest;
import bravevex.lonicera.settings.AppSettings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads an image stored on the server, for the signed-in user.
 */
public class DownloadImageRequest extends ApiRequest<DownloadImageResponse> {

    public DownloadImageRequest(Context context) {
        // User id and token are taken from AppSettings once, when the request is built.
        AppSettings settings = AppSettings.getInstance(context);
        setUserId(settings.getUserId());
        setToken(settings.getUserToken());
    }

    /**
     * The image's id, or the URL the server gave for it.
     */
    public void setUrl(String url) {
        // Sent as the "id" parameter, whatever the method name says.
        addParam("id", url);
    }

    @Override
    public DownloadImageResponse parseResponse(int resultCode, Object content) throws JSONException {
        Object image = getResult(resultCode, content, "image");
        // Null unless the "image" result is a JSONObject.
        if (!(image instanceof JSONObject)) {
            return null;
        }
        DownloadImageResponse response = new DownloadImageResponse();
        // getString throws JSONException when "data" is absent, so an image object without data
        // fails instead of giving an empty response.
        response.data = ((JSONObject) image).getString("data");
        return response;
    }

    @Override
    public String getPath() {
        return "/image/download";
    }
}
