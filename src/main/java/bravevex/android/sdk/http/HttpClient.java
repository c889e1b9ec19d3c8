/*
 * Runs one Task as a blocking HttpURLConnection request and returns its status code and body
 * bytes. execute builds a URL from the task. openConnection sets timeouts, an Accept-Language
 * header and the task's headers, then applyRequest sets the verb and writes any body before
 * connect. readBody then reads the response, falling back to the error stream and unwrapping gzip.
 * All request headers and the body must be set before the connection is made, so the order
 * openConnection follows is required.
 */
package bravevex.android.sdk.http;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.util.FileIoUtils;
import bravevex.lonicera.util.LocaleUtils2;

public class HttpClient 
{
    /**
     * Maps the task's method constant to an HTTP verb; only POST, PUT and the legacy case write a
     * body, so a body on GET or DELETE is never sent, and an unrecognised constant throws
     * IllegalStateException.
     */
    private void applyRequest(HttpURLConnection connection,Task<?> task)throws IOException
    {
        switch(task.getMethod())
        {
            case Method.GET:
                connection.setRequestMethod("GET");
                break;
            case Method.POST:
                connection.setRequestMethod("POST");
                writeBody(connection,task);
                break;
            case Method.PUT:
                connection.setRequestMethod("PUT");
                writeBody(connection,task);
                break;
            case Method.DELETE:
                connection.setRequestMethod("DELETE");
                break;
            case Method.HEAD:
                connection.setRequestMethod("HEAD");
                break;
            case Method.OPTIONS:
                connection.setRequestMethod("OPTIONS");
                break;
            case Method.TRACE:
                connection.setRequestMethod("TRACE");
                break;
            // Legacy mode picks the verb from the body: with a body it sends POST, and without one
            // no verb is set, so HttpURLConnection keeps its default GET.
            case Method.DEPRECATED_GET_OR_POST:
                byte[] body = task.getBody();
                if(body != null)
                {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.addRequestProperty("Content-Type", task.getContentType());
                    DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
                    stream.write(body);
                    stream.close();
                }
                break;
            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }
        
    private HttpURLConnection openConnection(URL url,Task<?> task) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        // Both values are milliseconds, and HttpURLConnection treats 0 as no timeout.
        connection.setConnectTimeout(task.getConnectTimeout());
        connection.setReadTimeout(task.getReadTimeout());
        Locale locale = null;
        // Uses the application's own locale setting when the application singleton exists,
        // otherwise the JVM default locale.
        if(LoniceraApplication.getInstance() != null)
        {
            locale = LocaleUtils2.getLocale(LoniceraApplication.getInstance());
        }
        else
        {
            locale = Locale.getDefault();
        }
        // Sent as language-country, e.g. Locale en_US gives "en-US".
        connection.setRequestProperty("Accept-Language", locale.getLanguage() + "-" + locale.getCountry());
        // Turns off HttpURLConnection's response cache, so every call reaches the server.
        connection.setUseCaches(false);
        connection.setDoInput(true);
        // addRequestProperty appends rather than replaces, so a task header named Accept-Language
        // adds a second value next to the one set above.
        Map<String,String> headers = new HashMap<String,String>();
        headers.putAll(task.getHeaders());
        for(String key:headers.keySet())
        {
            connection.addRequestProperty(key, headers.get(key));
        }
                    
        // Must run before connect, because setRequestMethod and setDoOutput throw
        // IllegalStateException once the connection is open.
        applyRequest(connection,task);
        connection.connect();
        return connection;
    }
    
    private byte[] readBody(HttpURLConnection connection)throws IOException
    {
        InputStream stream = null;
        try
        {
            // getInputStream throws for 4xx and 5xx responses; the error stream then carries that
            // response's body.
            stream = connection.getInputStream();
        }
        catch(IOException ex)
        {
            stream = connection.getErrorStream();
        }
        // Decompresses only when the server declares gzip encoding, compared case-insensitively.
        if("gzip".equalsIgnoreCase(connection.getHeaderField("Content-Encoding")))
        {
            stream = new GZIPInputStream(stream);
        }
        return FileIoUtils.readBytes(stream);
    }
    
    private void writeBody(HttpURLConnection connection,Task<?> task)throws IOException 
    {
        byte[] body = task.getBody();
        if(body != null)
        {
            connection.setDoOutput(true);
            connection.addRequestProperty("Content-Type", task.getContentType());
            DataOutputStream stream = new DataOutputStream(connection.getOutputStream());
            stream.write(body);
            stream.close();
        }
    }
    
    /**
     * Blocks through connect and the full body read. A non-200 status still returns a response
     * holding the error body, while a bad URL or a connect or write failure propagates as
     * IOException.
     */
    public HttpResponse execute(Task<?> task)throws IOException
    {
        String url = task.getUrl();
        HttpURLConnection connection = openConnection(new URL(url),task);
        return new HttpResponse(connection.getResponseCode(),readBody(connection));
    }
}
