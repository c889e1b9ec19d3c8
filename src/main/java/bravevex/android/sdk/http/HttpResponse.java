package bravevex.android.sdk.http;

/**
 * The status code and the decoded body that HttpClient read.
 */
public class HttpResponse
{
    public final int status;
    public final byte[] body;

    public HttpResponse(int status, byte[] body)
    {
        this.status = status;
        this.body = body;
    }
}
