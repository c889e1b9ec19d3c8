/*
 * Replaces a stored image document: the given id and the new file's Base64 data and format are
 * sent as one JSON document, and the reply always parses to null.
 */
package bravevex.lonicera.request.image;

import android.content.Context;

import bravevex.lonicera.utils.Base64Utils;
import bravevex.lonicera.utils.BitmapUtil;
import bravevex.lonicera.util.FileIoUtils;

import org.json.JSONObject;

/**
 * 更新图片
 */
public class UpdateImageRequest extends MongoRequest<Void> {

    public UpdateImageRequest(Context ctx) {
        super(ctx);
    }

    public void setImagePath(String id, String path) throws Exception {
        // A read failure propagates to the caller before any document parameter is added.
        byte[] data = FileIoUtils.readBytes(path);
        String base64 = Base64Utils.encode(data);
        JSONObject jsonObject = new JSONObject();
        // Unlike AddImageRequest, the payload carries the caller's id under _id next to data and
        // format.
        jsonObject.put("_id", id);
        jsonObject.put("data", base64);
        jsonObject.put("format", BitmapUtil.getImagePathFormat(path));
        addParam("document", jsonObject.toString());
    }

    @Override
    public Void createFrom(int resultCode, Object netJSONValue) throws Exception {
        return null;
    }

    @Override
    public String getPath() {
        return "/document/update";
    }
}
