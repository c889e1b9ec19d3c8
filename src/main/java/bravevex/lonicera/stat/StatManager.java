/*
 * Static pass-throughs that forward page start, page end and event reports to Analytics while the
 * STAT_OPENED switch is on.
 */
package bravevex.lonicera.stat;

import android.content.Context;

import bravevex.lonicera.analytics.Analytics;

/**
 * 统计管理器
 */
public class StatManager {
    //统计开关
    public static final boolean STAT_OPENED = true;

    public static void onPageStart(Context context, String pagename) {
        // STAT_OPENED is a compile-time constant, so setting it false makes every report here a
        // no-op.
        if (STAT_OPENED) {
            Analytics.onPageStart(context, pagename);
        }
    }

    public static void onPageEnd(Context context, String pagename) {
        if (STAT_OPENED) {
            Analytics.onPageEnd(context, pagename);
        }
    }

    public static void onEvent(Context context, String id, String label) {
        if (STAT_OPENED) {
            Analytics.onEvent(context, id, label);
        }
    }
}
