/*
 * Runs tasks one at a time on a single shared background thread and refuses to start one while the
 * previous task is unfinished, toasting the running task's description instead. The executor, the
 * current FutureTask and the running task are static and shared by all instances, while each
 * instance posts listener callbacks and dialog updates to the main thread through its own Handler.
 * Tasks chain through next: a subclass calls executeNext from run, and the next task is started
 * from the main thread once the current one is done.
 */
package bravevex.lonicera.utils;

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
 * 所有的ExclusiveTask只会在一个后台线程中运行，除非ExclusiveTask完成或者被打断，否则后续的ExclusiveTask将无法执行
 */
public abstract class ExclusiveTask implements Runnable {

    /**
     * One worker thread, so tasks and the runnables queued by executeNext run strictly in
     * submission order.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();
    private static ExclusiveTask runningTask;
    /**
     * Null until the first run; execute starts a new task only when this is null or done, which
     * includes completed, failed and cancelled.
     */
    private static FutureTask<Void> task = null;
    public ExclusiveTask next;

    /**
     * Bound to the main looper, so every post from this class runs on the UI thread whatever
     * thread calls it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    protected Context context;
    protected TaskListener taskListener;

    public ExclusiveTask(Context context) {
        this.context = context;
    }

    public void setNext(ExclusiveTask next) {
        this.next = next;
    }

    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    /**
     * 尝试执行
     */
    public synchronized boolean execute() {
        boolean result = false;
        // An exception from run is captured by the FutureTask, which then counts as done, so it
        // does not block later tasks.
        if (task == null || task.isDone()) {
            runningTask = this;
            task = new FutureTask<Void>(this, null);
            executor.execute(task);
            result = true;
        } else {
            // The refusal is silent when the running task's description is null or empty.
            if (runningTask != null && !TextUtils.isEmpty(runningTask.description())) {
                Toast.makeText(context, context.getString(R.string.com_execute_wait, runningTask.description()), Toast.LENGTH_SHORT).show();
            }
        }
        return result;
    }

    /**
     * A null callback is ignored; otherwise it runs later on the main thread.
     */
    protected void executeCallBack(Runnable callback) {
        if (callback != null) {
            handler.post(callback);
        }
    }

    protected void executeNext() {
        if (next != null) {
            // When called from run(), the current FutureTask is not done yet, so an immediate
            // execute would be refused; queuing on the single worker thread waits until it
            // finishes. The return value is ignored, so a refusal ends the chain.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Hops back to the main thread, where next.execute can also show its refusal
                    // toast.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            next.execute();
                        }
                    });
                }
            });
        }
    }

    public void notifySuccess() {
        // The listener runs later on the main thread, after the calling code has moved on; without
        // a listener the call is dropped.
        if (taskListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    taskListener.onTaskSuccess();
                }
            });
        }
    }

    public void notifyFailed(final int error) {
        if (taskListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    taskListener.onTaskFailed(error);
                }
            });
        }
    }


    public void showProgressDialog(final BaseActivity activity, final int messageId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs, so an activity that finished in the meantime is
                // skipped.
                if (activity != null && !activity.isFinishing()) {
                    activity.showLoadingDialogRes(messageId);
                }
            }
        });
    }


    public void hideProgressDialog(final BaseActivity activity) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (activity != null && !activity.isFinishing()) {
                    activity.dismissLoadingDialog();
                }
            }
        });

    }

    public void toast(final BaseActivity activity, final int messageId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the dialog helpers, this does not check whether the activity is
                // finishing.
                Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Text for the refusal toast shown while this task runs; null or empty suppresses the toast.
     */
    public abstract String description();

    public interface TaskListener {

        void onTaskSuccess();

        void onTaskFailed(int error);


    }

    /**
     * 当前是否在主线程中运行
     */
    public static boolean isMainThread() {
        Looper myLooper = Looper.myLooper();
        // Threads without a looper get null from myLooper and count as not main.
        return myLooper != null && myLooper == Looper.getMainLooper();
    }

}
