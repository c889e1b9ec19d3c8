/*
 * Asks the server to delete one image, named by its id. The user id and token come from
 * AppSettings when the request is built.
 */
package bravevex.lonicera.net.image;

import android.content.Context;

import bravevex.lonicera.net.ApiRequest;
import bravevex.lonicera.settings.AppSettings;

/**
 * Deletes an image stored on the server for the signed-in user.
 */
public class DeleteImageRequest extends ApiRequest<Void> {

    public DeleteImageRequest(Context context) {
        // Credentials are read once, in the constructor. Signing in or out after the request is
        // built does not change what it sends.
        AppSettings settings = AppSettings.getInstance(context);
        setUserId(settings.getUserId());
        setToken(settings.getUserToken());
    }

    public void setId(String id) {
        addParam("id", id);
    }

    @Override
    public Void parseResponse(int resultCode, Object content) {
        // The reply content is not read.
        return null;
    }

    @Override
    public String getPath() {
        return "/image/delete";
    }
}
