/*
 * Fetches one stored image document by id and unpacks its Base64 data and its format into an
 * Image.
 */
package bravevex.lonicera.request.image;

import android.content.Context;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.utils.JsonUtils;

import org.json.JSONObject;

/**
 * 找图片
 */
public class FindImageRequest extends MongoRequest<Image> {

    public FindImageRequest(Context ctx) {
        super(ctx);
    }

    public void setId(String id) {
        addParam("id", id);
    }

    @Override
    public Image createFrom(int resultCode, Object netJSONValue) throws Exception {
        Image image = null;
        // Null covers a non-OK result code, a reply that is not a JSON object and, just below, a
        // reply without a document key.
        if (resultCode != ResultCode.RC_OK || netJSONValue == null || !(netJSONValue instanceof JSONObject)) {
            return image;
        }

        JSONObject jsonObject = (JSONObject) netJSONValue;
        if (!jsonObject.has("document")) return image;
        // The document arrives as a JSON string rather than a nested object, so it is read as text
        // and parsed a second time.
        String documentJson = jsonObject.getString("document");
        JSONObject document = new JSONObject(documentJson);
        image = new Image();
        image.data = JsonUtils.getString(document, "data");
        image.format = JsonUtils.getString(document, "format");

        return image;
    }

    @Override
    public String getPath() {
        return "/document/find";
    }
}
