package bravevex.android.sdk.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request that HttpClient sends and TaskExecutor runs: the URL is getBaseUrl() plus getPath(), the
 * parameters go out as a form body, and parseResponse turns the status and the body into T.
 */
public abstract class Task<T>
{
    /**
     * The server's address comes from the system property lonicera.api.url; without it the app
     * talks to a server on this machine.
     */
    public static final String SERVER_URL_PROPERTY = "lonicera.api.url";
    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:14909";

    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private final Map<String, String> headers = new HashMap<String, String>();
    private ResponseCallback<T> callback;

    public static String getServerUrl()
    {
        return System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
    }

    public abstract T parseResponse(int status, byte[] data) throws Exception;

    public String getBaseUrl()
    {
        return getServerUrl();
    }

    public abstract String getPath();

    public String getUrl()
    {
        String path = getPath();
        return path == null ? getBaseUrl() : getBaseUrl() + path;
    }

    /**
     * One of the Method codes. The default sends a POST when there are parameters, else a GET.
     */
    public int getMethod()
    {
        return Method.DEPRECATED_GET_OR_POST;
    }

    public void addParam(String name, String value)
    {
        if (value != null)
        {
            params.put(name, value);
        }
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public String getContentType()
    {
        return "application/x-www-form-urlencoded; charset=utf-8";
    }

    /**
     * The parameters as a UTF-8 form body, or null when there are none.
     */
    public byte[] getBody()
    {
        if (params.isEmpty())
        {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        try
        {
            for (Map.Entry<String, String> entry : params.entrySet())
            {
                if (builder.length() > 0)
                {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "utf-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "utf-8"));
            }
            return builder.toString().getBytes("utf-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public int getConnectTimeout()
    {
        return 15000;
    }

    public int getReadTimeout()
    {
        return 30000;
    }

    /**
     * How many times a request that failed with an I/O error is sent again.
     */
    public int getRetryCount()
    {
        return 1;
    }

    public boolean isResponseMirrored()
    {
        return false;
    }

    /**
     * A body kept from an earlier response, which TaskExecutor parses in place of one when the
     * server cannot be reached; null when the task keeps none.
     */
    public byte[] getCachedResponse()
    {
        return null;
    }

    public void setCallback(ResponseCallback<T> callback)
    {
        this.callback = callback;
    }

    public ResponseCallback<T> getCallback()
    {
        return callback;
    }
}
