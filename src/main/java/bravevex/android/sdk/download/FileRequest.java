/*
 * Describes one file download: its url, a listener, and the FileCache and key the data is saved
 * under, together with fixed connect and read timeouts and its own RetryPolicy. getFile looks up
 * the cached file, and getRange turns its current length into the offset at which the remaining
 * bytes begin.
 */
package bravevex.android.sdk.download;

import java.io.File;

import bravevex.android.sdk.http.RetryPolicy;

/**
 * 一次文件下载请求：地址、保存的缓存及其键、进度回调和超时重试设置。
 * 缓存中已有部分数据时，从其末尾续传。
 */
public class FileRequest {

    private static final int CONNECTION_TIMEOUT = 15 * 1000;
    private static final int SO_TIMEOUT = 30 * 1000;

    private String url;
    private DownloadListener fileResponseListener;
    private String cacheKey;
    private FileCache cache;
    private final RetryPolicy retryPolicy = new RetryPolicy();

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public DownloadListener getFileResponseListener() {
        return fileResponseListener;
    }

    public void setFileResponseListener(DownloadListener fileResponseListener) {
        this.fileResponseListener = fileResponseListener;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public FileCache getCache() {
        return cache;
    }

    public void setCache(FileCache cache) {
        this.cache = cache;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /**
     * 缓存中保存该请求数据的文件
     */
    public File getFile() {
        return cache != null ? cache.get(cacheKey) : null;
    }

    /**
     * 续传的起点：已下载的字节数
     */
    public long getRange() {
        File file = getFile();
        // No cache, no file yet, or a path that does not exist all give 0, meaning start from the
        // beginning; a 1024-byte partial file gives 1024.
        return file != null && file.exists() ? file.length() : 0;
    }

    public int getConnectionTimeout() {
        return CONNECTION_TIMEOUT;
    }

    public int getSoTimeout() {
        return SO_TIMEOUT;
    }
}
