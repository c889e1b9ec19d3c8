/*
 * Base for the image document requests: each one sends POST with fixed database and collection
 * name parameters added at construction, so subclasses add only their own fields.
 */
package bravevex.lonicera.request.image;

import android.content.Context;

import bravevex.android.sdk.http.Method;
import bravevex.lonicera.request.AuthorizeRequest;

/**
 * Mongo请求
 */
public abstract class MongoRequest<T> extends AuthorizeRequest<T> {

    public MongoRequest(Context ctx) {
        addParam("databaseName", "youbohe");
        addParam("collectionName", "accountbook_image");
    }

    @Override
    public int getMethod() {
        return Method.POST;
    }
}
