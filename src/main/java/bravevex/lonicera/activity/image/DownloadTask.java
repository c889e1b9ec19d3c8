/*
 * A GET Task for an exact, complete URL, such as a tracking address, whose reply is discarded.
 */
package bravevex.lonicera.activity.image;

import bravevex.android.sdk.http.Method;
import bravevex.android.sdk.http.Task;

/**
 * 请求一个完整网址(例如图库的下载统计地址)，不关心返回内容
 */
public class DownloadTask extends Task<Void> {
    private final String url;

    public DownloadTask(String url) {
        this.url = url;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getPath() {
        // The whole address already comes from getUrl, so no path is given.
        return null;
    }

    @Override
    public int getMethod() {
        return Method.GET;
    }

    @Override
    public Void parseResponse(int status, byte[] data) {
        // Status and body are both ignored; the result is always null.
        return null;
    }
}
