/*
 * Keeps two independent static values, a timestamp set by markTime and a counter changed by
 * acquire and release, all accessed under the class lock. isRecent equals isWithinMillis(3000):
 * after markTime at t, a check at t+2000 is true and at t+3001 false.
 */
package bravevex.lonicera.util;

public class RequestThrottle {

    private static long lastTimestamp;
    private static int pendingCount;

    public static synchronized void markTime() {
        lastTimestamp = System.currentTimeMillis();
    }

    public static synchronized boolean isWithinMillis(long millis) {
        long now = System.currentTimeMillis();
        return now - lastTimestamp <= millis;
    }

    public static synchronized void reset() {
        lastTimestamp = 0;
    }

    public static synchronized void release() {
        // Extra releases are ignored so the count never drops below zero; reset clears only the
        // timestamp, not this count.
        if (pendingCount <= 0) {
            return;
        }

        pendingCount--;
    }

    public static synchronized void acquire() {
        pendingCount++;
    }

    public static synchronized boolean isRecent() {
        long now = System.currentTimeMillis();
        return now - lastTimestamp <= 3000;
    }

    public static synchronized boolean isHeld() {
        return pendingCount > 0;
    }
}
