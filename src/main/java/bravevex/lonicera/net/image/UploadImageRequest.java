/*
 * Reads a local file, Base64-encodes it into the "data" parameter and returns the id the server
 * assigns. Credentials come from AppSettings at construction. setImagePath must be called before
 * the request runs.
 */
package bravevex.lonicera.net.image;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import bravevex.lonicera.net.ApiRequest;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.util.Base64Utils;
import bravevex.lonicera.util.FileIoUtils;

import org.json.JSONException;

/**
 * Stores an image file on the server for the signed-in user; the result is the image's id.
 */
public class UploadImageRequest extends ApiRequest<String> {

    public UploadImageRequest(Context context) {
        // User id and token are read once, here.
        AppSettings settings = AppSettings.getInstance(context);
        setUserId(settings.getUserId());
        setToken(settings.getUserToken());
    }

    public void setImagePath(String path) throws IOException {
        InputStream in = new FileInputStream(new File(path));
        try {
            // The whole file is loaded into memory and encoded, which grows it by about a third: a
            // 300 KB image becomes a 400 KB string.
            addParam("data", Base64Utils.encodeBase64(FileIoUtils.readBytes(in)));
        } finally {
            // Closes the stream even when reading or encoding throws.
            in.close();
        }
    }

    @Override
    public String parseResponse(int resultCode, Object content) throws JSONException {
        Object id = getResult(resultCode, content, "id");
        // toString lets a numeric id come back as text, so 42 becomes "42"; an absent id gives
        // null.
        return id == null ? null : id.toString();
    }

    @Override
    public String getPath() {
        return "/image/upload";
    }
}
