/*
 * Runs subclass work off the main thread and reports back to it. All instances share one
 * single-thread executor and the static future/current pair, so execute accepts a task only when
 * no earlier submission is still running. Toasts, dialog updates and listener callbacks go through
 * a Handler on the main looper, so they run on the UI thread whichever thread calls them. Tasks
 * chain through next, which runNext schedules on the main thread.
 */
package bravevex.lonicera.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;

/**
 * 异步执行后台任务
 * <br>每次只能执行一个任务。
 */
public abstract class BackgroundTask implements java.lang.Runnable {
    /**
     * 异步任务执行器，同一时间只允许一个任务
     */
    private static Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Static, so the busy check in execute spans every instance; null until the first submission.
     */
    private static FutureTask<Void> future = null;
    /**
     * Task last accepted by execute; its name fills the wait toast while it runs.
     */
    private static BackgroundTask current;

    protected TaskListener listener;
    private Handler handler;
    protected Context context;

    /**
     * 用于任务组条件下的执行下一个任务的情况
     */
    public BackgroundTask next;

    public BackgroundTask(Context context) {
        // Bound to the main looper, so each post below runs on the UI thread even when called from
        // the worker.
        handler = new Handler(context.getMainLooper());
        this.context = context;
    }

    private void showToast(final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static boolean isMainThread() {
        Looper myLooper = Looper.myLooper();
        return myLooper != null && myLooper == Looper.getMainLooper();
    }


    public abstract String getName();

    public interface TaskListener {
        /**
         * 任务执行进度通知
         *
         * @param currentProgress 当前进度
         */
        void onProgress(int currentProgress);

        void onComplete();
    }

    /**
     * 在主线程关闭Activity的加载对话框。
     *
     * @param activity 被回调用的Activity
     */
    public void refreshActivity(final BaseActivity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The activity may finish before this runnable runs, so the dialog is touched only
                // while the activity is still live.
                if (activity != null && !activity.isFinishing()) {
                    activity.dismissLoadingDialog();
                }
            }
        });
    }

    public void updateActivityProgress(final BaseActivity activity, final int progressMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    activity.showLoadingDialogRes(progressMsg);
                }
            }
        });
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public void notifyProgress(final int progress) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(progress);
                }
            });
        }
    }

    /**
     * 执行任务
     *
     * @return
     */
    public synchronized boolean execute() {
        // Accepted when nothing was submitted yet or the last submission has finished; otherwise
        // returns false and toasts the running task's name if it is non-empty.
        if ((future == null || future.isDone())) {
            current = this;
            future = new FutureTask<>(this, null);
            executor.execute(future);
            return true;
        } else {
            if (current != null && !TextUtils.isEmpty(current.getName())) {
                showToast(context.getString(R.string.com_execute_wait, current.getName()));
            }
            return false;
        }
    }

    protected void runNext() {
        if (next != null) {
            // next.execute runs on the main thread 50 ms later and its result is ignored; if the
            // executor is still busy then, next is not queued and only the wait toast appears.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    next.execute();
                }
            }, 50);
        }
    }

    public void notifyComplete() {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete();
                }
            });
        }
    }

}
