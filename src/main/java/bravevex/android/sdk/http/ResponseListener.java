/*
 * Receives the HTTP code, the parsed result, or the exception that ended a request.
 */
package bravevex.android.sdk.http;

public interface ResponseListener<T> {

    void onResponse(int responseCode, T result, Exception e);

}
