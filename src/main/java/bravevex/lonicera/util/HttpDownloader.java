/*
 * Performs blocking HTTP GET requests with HttpURLConnection, either saving the body to a file or
 * returning it as bytes. Both methods take the same three steps: connect and require status 200,
 * open the input stream, then read it through a GZIPInputStream when the Content-Encoding header
 * is "gzip", case ignored. Failures come back as false or null instead of exceptions, and the
 * connection is disconnected on every exit path.
 */
package bravevex.lonicera.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class HttpDownloader {

    public static boolean download(String url, File toFile, int timeout) {
        InputStream inputStream;
        HttpURLConnection connection = null;
        try {
            URL httpUrl = new URL(url);
            connection = (HttpURLConnection) httpUrl.openConnection();
            // A negative timeout leaves the connect timeout at its default, while zero is passed
            // through, which HttpURLConnection treats as no timeout. Only the connect phase is
            // bounded here.
            if (timeout >= 0) {
                connection.setConnectTimeout(timeout);//设置请求的超时时间
            }
            connection.setRequestMethod("GET");
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Any status other than 200, such as 204 or 404, returns false before toFile is
            // opened.
            if (HttpURLConnection.HTTP_OK != responseCode) {
                connection.disconnect();
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
            return false;
        }

        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            connection.disconnect();
            return false;
        }

        try {
            String contentEncoding = connection.getHeaderField("Content-Encoding");
            boolean isGZIPed = "gzip".equalsIgnoreCase(contentEncoding);
            FileIoUtils.writeStream(toFile, isGZIPed ? new GZIPInputStream(inputStream) : inputStream, false);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * 从网上获取内容
     */
    public static byte[] fetchBytes(String url) {
        // Unlike download, no connect timeout is set, and every failure returns null rather than
        // false.
        HttpURLConnection connection = null;
        try {
            URL httpUrl = new URL(url);
            connection = (HttpURLConnection) httpUrl.openConnection();
            connection.connect();
            if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
                connection.disconnect();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }

        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            connection.disconnect();
            return null;
        }

        try {
            String contentEncoding = connection.getHeaderField("Content-Encoding");
            boolean isGZIPed = "gzip".equalsIgnoreCase(contentEncoding);
            return FileIoUtils.readBytes(isGZIPed ? new GZIPInputStream(inputStream) : inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            connection.disconnect();
        }
    }

}
