/*
 * Performs one request and returns its status and body, or throws.
 */
package bravevex.android.sdk.http;

public interface HttpService {
    public Response performRequest(Request<?> req) throws Exception;
}
