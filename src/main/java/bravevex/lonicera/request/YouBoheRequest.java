package bravevex.lonicera.request;

import bravevex.android.sdk.http.BravevexRequest;

/**
 * 有伯合请求抽象类
 */
public abstract class YouBoheRequest<T> extends BravevexRequest<T> {

    public YouBoheRequest() {
        addHeader("Accept-Encoding", "gzip");
    }

    @Override
    public int getMethod() {
        return 0;
    }

    @Override
    public String getHost() {
        return "http://203.0.113.10:14909/youbohe";
    }
}
