/*
 * Removes a stored image document by its id through a POST to the document delete path; the reply
 * always parses to null.
 */
package bravevex.lonicera.request.image;

import android.content.Context;

/**
 * 删除图片
 */
public class DeleteImageRequest extends MongoRequest<Void> {

    public DeleteImageRequest(Context ctx) {
        super(ctx);
    }

    public void setId(String id) {
        addParam("id", id);
    }

    @Override
    public Void createFrom(int resultCode, Object netJSONValue) throws Exception {
        return null;
    }

    @Override
    public String getPath() {
        return "/document/delete";
    }
}
