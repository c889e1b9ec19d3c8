/*
 * Caps how many times Transport repeats a timed-out request.
 */
package bravevex.android.sdk.http;

public class RetryPolicy {
    public static final int DEFAULT_MAX_RETRIES = 3;

    private int currentRetryCount;

    private final int maxNumRetries;

    public RetryPolicy() {
        this(DEFAULT_MAX_RETRIES);
    }

    public RetryPolicy(int maxNumRetries) {
        this.maxNumRetries = maxNumRetries;
    }

    /**
     * With the default of 3, calls return true, true, true, then false every time after, and the
     * count stops at 4; a max of zero or less never allows a retry.
     */
    public boolean retry() {
        if (currentRetryCount <= maxNumRetries) {
            currentRetryCount++;
            return currentRetryCount <= maxNumRetries;
        }
        return false;
    }
}
