/*
 * Tracks whether the app is alive and in front, from lifecycle calls fed in by the caller. Created
 * activities are pushed on a stack and removed when destroyed, so the stack tells whether any
 * activity is alive and which surviving one was created last. Resume and pause move a counter, and
 * the app counts as foreground from any resume until the count drops to zero or below.
 */
package bravevex.lonicera.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * app状态跟踪
 */
public class AppStatusTracker {
    //activity任务栈
    private Stack<Activity> stack = new Stack<>();
    //处于resumed状态的activity数量
    private int resumedCount = 0;
    //前台运行标识
    private boolean isForeground = false;

    /**
     * 是否正在前台运行
     *
     * @return
     */
    public boolean isForegroundRunning() {
        return isForeground;
    }

    /**
     * 是否正在后台运行
     *
     * @return
     */
    public boolean isBackgroundRunning() {
        // Background means some activity still exists but none is resumed.
        return !isForeground && !stack.isEmpty();
    }

    /**
     * 是否正在运行
     *
     * @return
     */
    public boolean isRunning() {
        return !stack.isEmpty();
    }

    /**
     * 获取栈顶任务
     *
     * @return
     */
    public Activity getTopActivity() {
        if (stack.isEmpty()) {
            return null;
        }
        // Returns the most recently created activity still alive, which need not be the one on
        // screen.
        return stack.peek();
    }

    /**
     * 当activity创建时通知
     *
     * @param activity
     */
    public void onActivityCreated(Activity activity) {
        stack.push(activity);
    }

    /**
     * 当activity销毁时通知
     *
     * @param activity
     */
    public void onActivityDestroyed(Activity activity) {
        // Removal matches by equality anywhere in the stack, so activities may be destroyed in any
        // order.
        stack.remove(activity);
    }

    /**
     * 当activity显示时通知
     *
     * @param activity
     */
    public void onActivityResumed(Activity activity) {
        isForeground = true;
        resumedCount++;
    }

    /**
     * 当activity隐藏时通知
     *
     * @param activity
     */
    public void onActivityPaused(Activity activity) {
        // With A resumed (count 1), then B resumed (2), then A paused (1), the app stays
        // foreground until B pauses too.
        resumedCount--;
        if (resumedCount <= 0) {
            isForeground = false;
        }
    }
}
