/*
 * Base for the app's server requests: each subclass asks for gzip responses and, unless it
 * overrides these methods, sends a GET to the server URL with a fixed path prefix added.
 */
package bravevex.lonicera.request;

import bravevex.android.sdk.http.BravevexRequest;
import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.Task;

/**
 * 有伯合请求抽象类
 */
public abstract class YouBoheRequest<T> extends BravevexRequest<T> {

    public YouBoheRequest() {
        addHeader("Accept-Encoding", "gzip");
    }

    @Override
    public int getMethod() {
        return Method.GET;
    }

    @Override
    public String getHost() {
        return Task.getServerUrl() + "/youbohe";
    }
}
