/*
 * Holds an HTTP status code and raw body bytes; the one-argument constructor assumes status 200.
 */
package bravevex.android.sdk.http;

public class Response {
    public int responseCode;
    public byte[] data;

    public Response(byte[] data) {
        this(200, data);
    }

    public Response(int statusCode, byte[] data) {
        this.responseCode = statusCode;
        this.data = data;
    }
}
