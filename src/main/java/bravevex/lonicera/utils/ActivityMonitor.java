/*
 * Treats the app as foreground while no more than 3000 ms have passed since an activity last
 * reported a pause. Both methods lock the class, so the shared timestamp is read and written
 * consistently.
 */
package bravevex.lonicera.utils;

/**
 * 监控Activity的生命周期
 */
public class ActivityMonitor {
    private static final int ACTIVITY_STARTUP_DURATION = 3000;//Activity重新启动的间隔
    /**
     * Starts at 0, so before the first pause the elapsed time is far above 3000 ms and the app
     * reads as background; example: a pause at 10000 ms and a check at 12500 ms give 2500 ≤ 3000,
     * so foreground.
     */
    private static long lastPauseTime = 0L;

    /**
     * 通知Activity已经pause，如果指定时间内，还没有新的Activity start，则可以判断为应用已经进入后台
     */
    public synchronized static void notifyActivityPause() {
        lastPauseTime = System.currentTimeMillis();
    }

    /**
     * 检测应用是否在前台
     */
    public synchronized static boolean isAppRunningForeground() {
        long currentTime = System.currentTimeMillis();
        return currentTime - lastPauseTime <= ACTIVITY_STARTUP_DURATION;
    }


}
