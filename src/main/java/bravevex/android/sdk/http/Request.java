package bravevex.android.sdk.http;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request that Transport sends: the URL is getHost() plus getPath(), the parameters go out as a
 * form, and createFrom turns the status and the body into T for the response listener. A request
 * can name the request or the background task that runs after it.
 */
public abstract class Request<T> {

    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new HashMap<>();
    private boolean encrypted = true;
    private ResponseListener<T> responseListener;
    private ProcessCallback processCallback;
    private final RetryPolicy retryPolicy = new RetryPolicy();
    private Request<?> next;
    private BackgroundTask<?> nextTask;

    public abstract String getHost();

    public abstract String getPath();

    public abstract T createFrom(int responseCode, byte[] content) throws Exception;

    /**
     * One of the Method codes. The default sends a POST when there are parameters, else a GET.
     */
    public int getMethod() {
        return Method.DEPRECATED_GET_OR_POST;
    }

    public void addParam(String name, String value) {
        if (value != null) {
            params.put(name, value);
        }
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Whether the response body is encrypted; true unless set otherwise.
     */
    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public ResponseListener<T> getResponseListener() {
        return responseListener;
    }

    public void setResponseListener(ResponseListener<T> responseListener) {
        this.responseListener = responseListener;
    }

    public ProcessCallback getProcessCallback() {
        return processCallback;
    }

    public void setProcessCallback(ProcessCallback processCallback) {
        this.processCallback = processCallback;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public Request<?> getNext() {
        return next;
    }

    public void setNext(Request<?> next) {
        this.next = next;
    }

    public BackgroundTask<?> getNextTask() {
        return nextTask;
    }

    public void setNextTask(BackgroundTask<?> nextTask) {
        this.nextTask = nextTask;
    }
}
