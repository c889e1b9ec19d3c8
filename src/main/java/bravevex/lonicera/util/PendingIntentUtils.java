/*
 * Builds PendingIntents with FLAG_UPDATE_CURRENT, so a matching existing one has its extras
 * replaced.
 */
package bravevex.lonicera.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * 创建 PendingIntent，Android 12 起必须声明是否可变
 */
public class PendingIntentUtils {

    public static PendingIntent getBroadcast(Context context, Intent intent, int requestCode) {
        // requestCode tells apart intents that are otherwise equal, so each distinct code gets its
        // own PendingIntent.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    public static PendingIntent getActivities(Context context, int requestCode, Intent[] intents) {
        return PendingIntent.getActivities(context, requestCode, intents,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
