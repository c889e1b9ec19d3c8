package bravevex.android.sdk.http;

/**
 * Receives a task's outcome on the main thread.
 */
public interface ResponseCallback<T>
{
    /**
     * status is -1 when no HTTP status was obtained; ex is set in that case.
     */
    void onResponse(int status, T result, Exception ex);
}
