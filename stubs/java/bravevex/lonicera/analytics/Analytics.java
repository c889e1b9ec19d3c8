/*
 * Stand-in for the outside statistics service that the app reports pages, events and the user id
 * to. Nothing is sent anywhere: the calls are written to the log so that the code runs without the
 * service.
 */
package bravevex.lonicera.analytics;

import android.content.Context;
import android.util.Log;

public class Analytics {
    private static final String TAG = "Analytics";

    private static String userId = "";

    public static void setUserId(String id) {
        userId = id == null ? "" : id;
    }

    public static void onAppStart(Context context) {
        Log.d(TAG, "app start, user " + userId);
    }

    public static void onAppStop(Context context) {
        Log.d(TAG, "app stop, user " + userId);
    }

    public static void onPageStart(Context context, String pageName) {
        Log.d(TAG, "page start " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Log.d(TAG, "page end " + pageName);
    }

    public static void logEvent(Context context, String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        Log.d(TAG, "event " + eventId + " " + label);
    }
}
