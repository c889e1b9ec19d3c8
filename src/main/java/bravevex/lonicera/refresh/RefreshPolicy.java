/*
 * Throttles refreshes: canRefresh holds once more than the period, 10 seconds by default, has
 * passed since the last recorded success.
 */
package bravevex.lonicera.refresh;

/**
 * 刷新策略
 */
public class RefreshPolicy {
    public static final long DEFAULT_PERIOD = 10 * 1000;
    private final long period;
    private long lastRefreshTime;

    public RefreshPolicy() {
        this(DEFAULT_PERIOD);
    }

    public RefreshPolicy(long period) {
        this.period = period;
    }

    public boolean canRefresh() {
        // lastRefreshTime starts at 0, so the first check passes; with the default period and a
        // success at 1000, the check at 11000 fails and the one at 11001 passes.
        return Math.abs(System.currentTimeMillis() - lastRefreshTime) > period;
    }


    public void refreshSuccess() {
        lastRefreshTime = System.currentTimeMillis();
    }
}
