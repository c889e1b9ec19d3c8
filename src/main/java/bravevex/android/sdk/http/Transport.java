/*
 * Runs requests and other work on a shared fixed thread pool and delivers results on the main
 * thread through one Handler. send queues a Worker, which calls the request's ProcessCallback and
 * then HttpUrlService.performRequest. The Worker repeats the call on socket timeouts while the
 * RetryPolicy allows, parses a 200 body with createFrom and posts the listener callback. sendSync
 * follows the same call and parse steps on the caller's thread. The execute overloads run
 * arbitrary work on the same pool, optionally posting a follow-up to the main thread.
 */
package bravevex.android.sdk.http;

import android.os.Handler;
import android.os.Looper;

import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Transport {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Pool size is twice the CPU count plus one, e.g. 9 threads on 4 cores; extra tasks wait in
     * the pool's unbounded queue, and threads are named TransportTask #1, #2 and so on.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(CPU_COUNT * 2 + 1,
            new ThreadFactory() {
                private final AtomicInteger count = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "TransportTask #" + count.getAndIncrement());
                }
            });
    /**
     * Runs the UI callbacks on the main thread, whichever thread first loads this class.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Returns at once; the result arrives later through the request's listener on the main thread.
     */
    public static final <T> void send(Request<T> req) {
        try {
            executor.execute(new Worker<T>(req));
        } catch (RejectedExecutionException e) {
            if (req.getResponseListener() != null) {
                req.getResponseListener().onResponse(-1, null, e);
            }
        }
    }

    /**
     * Sends the request on the calling thread and waits for its result; no listener is called.
     * Network and parse failures come back as the response's exception with code -1.
     */
    public static <T> BravevexResponse<T> sendSync(BravevexRequest<T> req) {
        try {
            Response response = new Worker<T>(req).call(req);
            if (response == null) {
                return new BravevexResponse<T>(-1, -1, null, new Exception("No response."));
            }
            if (response.responseCode != 200) {
                return new BravevexResponse<T>(response.responseCode, -1, null, null);
            }
            // createFrom also stores resultCode on req, which the next line reads.
            T data = req.createFrom(response.responseCode, response.data);
            return new BravevexResponse<T>(response.responseCode, req.resultCode, data, null);
        } catch (Exception e) {
            return new BravevexResponse<T>(-1, -1, null, e);
        }
    }

    /**
     * Unlike send, this lets a RejectedExecutionException from the pool reach the caller.
     */
    public static void execute(Runnable background) {
        executor.execute(background);
    }

    public static void execute(final Runnable background, final Runnable post) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (background != null) {
                    try {
                        background.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (post != null) {
                    // post runs on the main thread after background has finished.
                    handler.post(post);
                }
            }
        });
    }

    public static <Result> void execute(final BackgroundTask<Result> task, final long delayMillis) {
        if (task == null) throw new NullPointerException("Task is null.");
        // Runs on the calling thread before the task is queued.
        task.onPreExecute();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // An exception here ends the runnable, so onPostExecute is never posted.
                final Result r = task.doInBackground();
                // The delay counts from when doInBackground returns, e.g. 500 means onPostExecute
                // runs about half a second later on the main thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        task.onPostExecute(r);
                    }
                }, delayMillis);
            }
        });
    }

    /**
     * Carries one request from a pool thread to its main-thread callback; run is the send path,
     * and call is shared with sendSync.
     */
    static class Worker<T> implements Runnable {
        Request<T> req;

        public Worker(Request<T> req) {
            this.req = req;
        }

        @Override
        public void run() {
            try {
                if (req.getProcessCallback() != null) {
                    // Runs on the pool thread, once, before the first attempt; retries do not call
                    // it again.
                    req.getProcessCallback().onPreSendRequest();
                }

                Response response = call(req);
                if (response == null) {
                    // The UI listener treats this plain Exception as a connection failure.
                    response(-1, null, new Exception("No response."));
                } else {
                    int responseCode = response.responseCode;
                    if (responseCode != 200) {
                        // A non-200 status is reported with no result and no exception.
                        response(responseCode, null, null);
                    } else {
                        byte[] data = response.data;
                        T result = req.createFrom(responseCode, data);
                        response(responseCode, result, null);
                    }
                }
            } catch (Exception e) {
                // Every failure, including parse errors from createFrom and a timeout the policy
                // stopped retrying, arrives with code -1.
                response(-1, null, e);
            }
        }

        // Repeats the request on timeouts until the retry policy gives up.
        private Response call(Request<?> req) throws Exception {
            while (true) {
                try {
                    // Each attempt builds a new HttpUrlService; only SocketTimeoutException leads
                    // to another attempt, and other exceptions go straight to the caller.
                    return new HttpUrlService().performRequest(req);
                } catch (SocketTimeoutException e) {
                    retry(req, e);
                }
            }
        }

        /**
         * Returns normally to allow one more attempt and rethrows the timeout otherwise. Without a
         * policy there is no retry; the default policy allows three retries after the first
         * attempt, four attempts in all.
         */
        private void retry(Request<?> req, Exception e) throws Exception {
            if (req.getRetryPolicy() == null) {
                throw e;
            }

            if (!req.getRetryPolicy().retry()) {
                throw e;
            }
        }

        private void response(final int responseCode, final T result, final Exception e) {
            if (req.getResponseListener() != null) {
                // Posts to the main thread so listener code can update views; nothing is posted
                // when the request has no listener.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        req.getResponseListener()
                                .onResponse(responseCode, result, e);
                    }
                });
            }
        }
    }
}
