package bravevex.android.sdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on worker threads and hands their results to the main thread.
 */
public final class TaskExecutor
{
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(4, 8, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128), new ThreadFactory()
    {
        @Override
        public Thread newThread(Runnable runnable)
        {
            Thread thread = new Thread(runnable, "TaskExecutor");
            thread.setDaemon(true);
            return thread;
        }
    });

    private TaskExecutor()
    {
    }

    private static void postToMain(Runnable runnable, long delayMillis)
    {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    /**
     * Called on the main thread, the task runs on a worker thread and null is returned. Called on
     * any other thread, it runs at once and its result is returned. Either way its callback, if
     * any, gets the result on the main thread.
     */
    public static <T> TaskResult<T> execute(final Task<T> task)
    {
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            TaskResult<T> result = run(task);
            deliver(task, result);
            return result;
        }
        try
        {
            EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    deliver(task, TaskExecutor.run(task));
                }
            });
        }
        catch (RejectedExecutionException e)
        {
            deliver(task, new TaskResult<T>(-1, -1, null, e));
        }
        return null;
    }

    /**
     * onStart runs now, getResult on a worker thread after delayMillis, and onResult on the main
     * thread.
     */
    public static <T> void execute(final AsyncCallback<T> callback, long delayMillis)
    {
        callback.onStart();
        final Runnable work = new Runnable()
        {
            @Override
            public void run()
            {
                final T result = callback.getResult();
                postToMain(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onResult(result);
                    }
                }, 0);
            }
        };
        if (delayMillis > 0)
        {
            postToMain(new Runnable()
            {
                @Override
                public void run()
                {
                    EXECUTOR.execute(work);
                }
            }, delayMillis);
        }
        else
        {
            EXECUTOR.execute(work);
        }
    }

    public static void execute(Runnable runnable)
    {
        EXECUTOR.execute(runnable);
    }

    /**
     * Runs the runnable on the main thread after delayMillis.
     */
    public static void runDelayed(Runnable runnable, long delayMillis)
    {
        postToMain(runnable, delayMillis);
    }

    private static <T> TaskResult<T> run(Task<T> task)
    {
        RetryPolicy retryPolicy = new RetryPolicy(task.getRetryCount());
        HttpResponse response;
        while (true)
        {
            try
            {
                response = new HttpClient().execute(task);
                break;
            }
            catch (Exception e)
            {
                if (!(e instanceof IOException) || !retryPolicy.retry())
                {
                    byte[] cached = task.getCachedResponse();
                    if (cached == null)
                    {
                        return new TaskResult<T>(-1, -1, null, e);
                    }
                    response = new HttpResponse(200, cached);
                    break;
                }
            }
        }
        try
        {
            T content = task.parseResponse(response.status, response.body);
            return new TaskResult<T>(response.status, getCode(task, response.status), content, null);
        }
        catch (Exception e)
        {
            return new TaskResult<T>(response.status, -1, null, e);
        }
    }

    /**
     * A JSON request's code is the resultCode of its envelope; any other task's is the status.
     */
    private static int getCode(Task<?> task, int status)
    {
        if (status != 200)
        {
            return -1;
        }
        return task instanceof JsonRequest ? ((JsonRequest<?>) task).resultCode : status;
    }

    private static <T> void deliver(Task<T> task, final TaskResult<T> result)
    {
        final ResponseCallback<T> callback = task.getCallback();
        if (callback == null)
        {
            return;
        }
        postToMain(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onResponse(result.status, result.content, result.error);
            }
        }, 0);
    }
}
