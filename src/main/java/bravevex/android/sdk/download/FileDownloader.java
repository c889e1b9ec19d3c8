package bravevex.android.sdk.download;

import android.content.Context;

import java.io.File;

import bravevex.lonicera.util.KeyboardUtils;

public class FileDownloader {
    private static final String FILE_DOWNLIAD_DIR = "/lonicera/download";

    public static void download(Context context, String url, DownloadListener downloadListener, final String ext) {
        final FileRequest req = new FileRequest();
        req.setUrl(url);
        req.setFileResponseListener(downloadListener);
        // The key is the URL together with the app version code, so each URL maps to its own
        // file within one version.
        req.setCacheKey(url + "_" + KeyboardUtils.getVersionCode(context));
        // Storage directory first, with the app's internal cache dir as the reserve.
        FileCache cache = new FileCache(new File(KeyboardUtils.getStorageRoot(context), FILE_DOWNLIAD_DIR), context.getCacheDir());
        cache.setFileNameGenerator(new Md5FileNameGenerator() {
            @Override
            public String extension(String key) {
                return ext;
            }
        });
        cache.setBufferSize(512 * 1024);
        req.setCache(cache);

        FileTransport.send(context, req);
    }
}
