/*
 * Callbacks that receive download progress, a failure with its response code, or the finished
 * file.
 */
package bravevex.android.sdk.download;

import java.io.File;

public interface DownloadListener {

    void onProgress(long bytesWritten, long totalSize);

    void onFailure(int responseCode, Exception e);

    void onSuccess(File file);
}
