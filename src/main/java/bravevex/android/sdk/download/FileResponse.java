/*
 * Holds one HTTP download result: status code, body stream, declared length and whether byte
 * ranges are accepted. The two-argument constructor assumes status 200. The three-argument
 * constructor leaves acceptRanges false.
 */
package bravevex.android.sdk.download;

import java.io.InputStream;

public class FileResponse {
    public int responseCode;
    /**
     * From getContentLength, so -1 when the server sends no length.
     */
    public long length;
    /**
     * True only when the server sent Accept-Ranges: bytes.
     */
    public boolean acceptRanges;
    public InputStream data;

    public FileResponse(InputStream data, long length) {
        this(200, data, length);
    }

    public FileResponse(int responseCode, InputStream data, long length) {
        this.responseCode = responseCode;
        this.data = data;
        this.length = length;
    }

    public FileResponse(int responseCode, InputStream data, long length, boolean acceptRanges) {
        this.responseCode = responseCode;
        this.data = data;
        this.length = length;
        this.acceptRanges = acceptRanges;
    }
}
