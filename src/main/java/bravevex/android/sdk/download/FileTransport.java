/*
 * Runs file requests on a fixed background thread pool and reports results to the request's
 * DownloadListener through a Handler. send queues a FileWorker, which fetches through
 * HttpFileService, retrying socket timeouts while the retry policy allows, then writes the body
 * into the request's FileCache. A 200 replaces the cached file and a 206 appends to it. A 416
 * counts as success when the request's file already has bytes. When a copy doesn't finish and the
 * network is available, the worker requests again.
 */
package bravevex.android.sdk.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import bravevex.lonicera.util.KeyboardUtils;

public abstract class FileTransport {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Twice the processor count plus one threads, for example 9 on four cores, each named with an
     * increasing counter.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(CPU_COUNT * 2 + 1,
            new ThreadFactory() {
                private final AtomicInteger count = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "TransportTask #"
                            + count.getAndIncrement());
                }
            }
    );
    /**
     * Created with the Looper of the thread that first initializes this class, so all callbacks
     * run on that thread, which must have a Looper.
     */
    private static final Handler handler = new Handler();

    public static final <T> void send(Context context, FileRequest req) {
        try {
            executor.execute(new FileWorker(context, req));
        } catch (RejectedExecutionException e) {
            if (req.getFileResponseListener() != null) {
                req.getFileResponseListener().onFailure(-1, e);
            }
        }
    }

    static class FileWorker implements Runnable {
        private Context context;
        FileRequest req;

        public FileWorker(Context context, FileRequest req) {
            this.context = context;
            this.req = req;
        }

        @Override
        public void run() {
            try {
                // Only an unfinished copy with the network up repeats the loop; every other path
                // posts one result and breaks.
                while (true) {
                    FileResponse response = call(req);
                    if (null == response) {
                        response(-1, null, new Exception("No response."));
                        break;
                    }
                    int responseCode = response.responseCode;
                    // 416 means the requested range starts at or past the end, so an existing
                    // non-empty file is treated as complete.
                    if (responseCode == 416) {
                        File file = req.getFile();
                        if (null != file && file.exists() && file.length() > 0) {
                            response(responseCode, req.getCache().get(req.getCacheKey()), null);
                        } else {
                            response(-1, null, new Exception("416 error."));
                        }
                        break;
                    } else if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                        response(responseCode, null, null);
                        break;
                    } else {
                        // A 206 partial body is appended to the cached file; a 200 full body
                        // replaces it.
                        boolean ok = req.getCache().put(req.getCacheKey(), response.data, response.length, responseCode == HttpURLConnection.HTTP_PARTIAL, new CopyListener() {
                            @Override
                            public boolean onBytesCopied(long totalBytesRead, long expectedLength) {
                                // write and callback progress
                                responseProgress(totalBytesRead, expectedLength);
                                return true;
                            }
                        });
                        // The listener below always returns true, so false here comes only from a
                        // read failure; a length mismatch throws to the outer catch instead.
                        if (ok) {
                            response(responseCode, req.getCache().get(req.getCacheKey()), null);
                            break;
                        } else {
                            // download undone
                            // continue get file
                            if (KeyboardUtils.isNetworkAvailable(context)) {
                                continue;
                            } else {
                                // undown, error
                                response(-1, null, new Exception("undone download."));
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Exceptions from the cache, the request or an exhausted timeout retry all end as
                // code -1.
                e.printStackTrace();
                response(-1, null, e);
            }
        }

        /**
         * Only SocketTimeoutException loops; retry either returns to try again or rethrows.
         */
        private FileResponse call(FileRequest req) throws Exception {
            while (true) {
                try {
                    return HttpFileService.performRequest(req);
                } catch (SocketTimeoutException e) {
                    retry(req, e);
                }
            }
        }

        /**
         * Without a retry policy, the first timeout fails the request.
         */
        private void retry(FileRequest req, Exception e) throws Exception {
            if (req.getRetryPolicy() == null) {
                throw e;
            }
            if (!req.getRetryPolicy().retry()) {
                throw e;
            }
        }

        /**
         * Success needs status 200, 206 or 416 and a non-null file; everything else, including -1,
         * goes to onFailure.
         */
        private void response(final int responseCode, final File file, final Exception e) {
            if (req.getFileResponseListener() != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if ((responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL || responseCode == 416) && file != null) {
                            req.getFileResponseListener().onSuccess(file);
                        } else {
                            req.getFileResponseListener().onFailure(responseCode, e);
                        }
                    }
                });
            }
        }

        /**
         * Called once before copying and once per written chunk, so each chunk posts one progress
         * callback.
         */
        final void responseProgress(final long bytesWritten, final long totalSize) {
            if (req.getFileResponseListener() != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        req.getFileResponseListener().onProgress(bytesWritten, totalSize);
                    }
                });
            }
        }
    }
}
