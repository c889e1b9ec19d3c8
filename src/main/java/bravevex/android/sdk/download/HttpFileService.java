/*
 * Performs one GET for a FileRequest and wraps the status, body stream, length and range support
 * in a FileResponse. The request asks for bytes from the request's range offset to the end with
 * identity encoding. The body is unwrapped if the server still sends gzip.
 */
package bravevex.android.sdk.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpFileService {

    public static FileResponse performRequest(FileRequest request) throws Exception {
        String url = request.getUrl();

        URL fileURL = new URL(url);
        HttpURLConnection conn = openConnection(fileURL, request);
        // getResponseCode runs first and reads the status and headers; getContentLength gives -1
        // when no length is sent.
        FileResponse resp = new FileResponse(conn.getResponseCode(), getInputStream(conn), conn.getContentLength());

        resp.acceptRanges = "bytes".equals(conn.getHeaderField("Accept-Ranges"));
        return resp;
    }

    private static HttpURLConnection openConnection(URL url, FileRequest request)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(request.getConnectionTimeout());
        conn.setReadTimeout(request.getSoTimeout());
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setRequestMethod("GET");
        // An open-ended range: an offset of 1024 asks for byte 1024 to the end, which the server
        // may answer with 206, 200 or 416.
        conn.setRequestProperty("RANGE", "bytes=" + request.getRange() + "-");
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.connect();
        return conn;
    }

    private static InputStream getInputStream(HttpURLConnection conn) throws IOException {
        InputStream inStream;
        try {
            inStream = conn.getInputStream();
        } catch (IOException e) { // handle error code
            // Error statuses make getInputStream throw, so the body comes from getErrorStream,
            // which can be null.
            inStream = conn.getErrorStream();
        }

        // get content encoding
        String encoding = conn.getHeaderField("Content-Encoding");
        if ("gzip".equalsIgnoreCase(encoding)) {
            inStream = new GZIPInputStream(inStream);
        }
        return inStream;
    }
}
