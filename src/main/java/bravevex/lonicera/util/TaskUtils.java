package bravevex.lonicera.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * 在主线程延时执行任务，同一个 token 的任务只保留最后一次
 */
public class TaskUtils {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void postDelayed(int token, long delayMillis, Runnable runnable) {
        // Tokens are matched by identity, so the same interned string stands for the same id.
        Object key = String.valueOf(token).intern();
        handler.removeCallbacksAndMessages(key);
        handler.postAtTime(runnable, key, SystemClock.uptimeMillis() + delayMillis);
    }
}
