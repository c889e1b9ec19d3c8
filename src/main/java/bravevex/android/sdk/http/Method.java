/*
 * Integer codes for HTTP request methods; -1 marks a deprecated get-or-post choice.
 */
package bravevex.android.sdk.http;

public interface Method {
    int DEPRECATED_GET_OR_POST = -1;
    int GET = 0;
    int POST = 1;
    int PUT = 2;
    int DELETE = 3;
    int HEAD = 4;
    int OPTIONS = 5;
    int TRACE = 6;
}
