/*
 * Adapts ResponseCallback<Object> to one abstract onResult whose id is the HTTP status, and passes
 * the result and exception through unchanged.
 */
package bravevex.lonicera.activity.image;

import bravevex.android.sdk.http.ResponseCallback;

/**
 * 图库请求的结果：id 是 HTTP 状态，没有结果时 result 为 null
 */
public abstract class ResultCallback implements ResponseCallback<Object> {

    public abstract void onResult(int id, Object result, Exception exception);

    @Override
    public void onResponse(int status, Object result, Exception ex) {
        onResult(status, result, ex);
    }
}
