/*
 * Uploads an image file as a new stored document: the file's bytes are Base64-encoded and sent
 * with the image format inside one JSON document parameter, and the new document's id is returned.
 */
package bravevex.lonicera.request.image;

import android.content.Context;

import bravevex.android.sdk.http.ResultCode;
import bravevex.lonicera.utils.Base64Utils;
import bravevex.lonicera.utils.BitmapUtil;
import bravevex.lonicera.util.FileIoUtils;

import org.json.JSONObject;

/**
 * 增加图片
 */
public class AddImageRequest extends MongoRequest<String> {

    public AddImageRequest(Context ctx) {
        super(ctx);
    }

    public void setImagePath(String path) throws Exception {
        // The whole file is read into memory; a read failure propagates to the caller and no
        // document parameter is added.
        byte[] data = FileIoUtils.readBytes(path);
        String base64 = Base64Utils.encode(data);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("data", base64);
        jsonObject.put("format", BitmapUtil.getImagePathFormat(path));
        addParam("document", jsonObject.toString());
    }

    @Override
    public String createFrom(int resultCode, Object netJSONValue) throws Exception {
        if (resultCode != ResultCode.RC_OK || netJSONValue == null || !(netJSONValue instanceof JSONObject)) {
            return null;
        }
        // getString throws if the reply has no _id, so an OK reply without an id fails the parse
        // instead of returning null.
        return ((JSONObject) netJSONValue).getString("_id");
    }

    @Override
    public String getPath() {
        return "/document/add";
    }
}
