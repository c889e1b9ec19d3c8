/*
 * Sends a Request over HttpURLConnection. The parameters are URL-encoded into a single form
 * string, which goes in the query for methods without a body and in the body for POST and PUT. The
 * response body is read fully and unzipped when the server reports gzip, then returned with the
 * status as a Response. Once opened, the connection is disconnected in a finally block.
 */
package bravevex.android.sdk.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Sends a Request with HttpURLConnection and reads the status and the body.
 */
public class HttpUrlService implements HttpService {
    /**
     * Indexed by the Method code, so each code must equal the position of its verb name in this
     * array.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE"};

    @Override
    public Response performRequest(Request<?> req) throws Exception {
        String form = encodeForm(req.getParams());
        int method = req.getMethod();
        if (method == Method.DEPRECATED_GET_OR_POST) {
            // The legacy code sends POST only when there are parameters; a request with no
            // parameters becomes a GET.
            method = form.isEmpty() ? Method.GET : Method.POST;
        }
        boolean hasBody = method == Method.POST || method == Method.PUT;
        String url = req.getHost() + (req.getPath() == null ? "" : req.getPath());
        if (!hasBody && !form.isEmpty()) {
            // Uses & when the URL already has a query, so a path ending in ?x=1 plus the form a=b
            // becomes ?x=1&a=b.
            url += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setUseCaches(false);
            connection.setRequestMethod(METHODS[method]);
            for (Map.Entry<String, String> header : req.getHeaders().entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
            if (hasBody) {
                connection.setDoOutput(true);
                connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("utf-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // For a status of 400 or above the body is read from the error stream so the server's
            // error text is still returned; when that stream is null, the body is empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }
            return new Response(status, in == null ? new byte[0] : readAll(in));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Pairs are joined in the map's iteration order, with each name and value encoded as UTF-8, so
     * a space becomes + and & becomes %26.
     */
    private static String encodeForm(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "utf-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "utf-8"));
        }
        return form.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
