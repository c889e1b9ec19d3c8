/*
 * Builds notifications with NotificationCompat and either returns them or posts them under a
 * caller-chosen id. Every builder comes from one of two factories that, on Android O and later,
 * register a "high" or "low" channel and bind the builder to it; below O the builder has no
 * channel. The returning variants wrap a caller Intent as an activity or broadcast PendingIntent,
 * while the notify variants post at once, so reusing an id replaces the earlier notification. Each
 * method stops early, returning null or posting nothing, when the notification service is
 * unavailable.
 */
package bravevex.lonicera.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.PatternMatcher;

import androidx.core.app.NotificationCompat;

import bravevex.lonicera.R;
import bravevex.lonicera.receiver.NotificationClickReceiver;

/**
 * 通知栏辅助
 */
public class NotificationHelper {

    /**
     * 构建通知
     *
     * @param context     context
     * @param title       标题
     * @param description 描述
     */
    public static Notification buildNotification(Context context, String title,
                                                 String description, String subDescription,
                                                 Intent intent, boolean ongoing) {
        // When the service lookup yields null nothing is built, so callers must handle a null
        // Notification.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means a later call whose Intent is equal under
        // filterEquals reuses this PendingIntent and replaces its extras, so an older notification
        // then opens with the newest extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder =
                createLowPriorityBuilder(context, notificationManager);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setSubText(subDescription);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(ongoing);
        builder.setAutoCancel(true);
        // The notification is returned without being posted; the caller decides how to show it.
        return builder.build();
    }

    /**
     * 构建通知，点击时发送广播 intent
     */
    public static Notification createNotification(Context context, String title,
                                                  String description, String subDescription,
                                                  Intent broadcastIntent, boolean ongoing) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }
        // The PendingIntent is immutable, so the Intent cannot be filled in when it fires; with
        // request code 0 again, equal Intents share a single PendingIntent.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0,
                broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder =
                createLowPriorityBuilder(context, notificationManager);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setSubText(subDescription);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(ongoing);
        // Auto-cancel is left off here, so a tap sends the broadcast but leaves the notification
        // showing.
        return builder.build();
    }

    public static NotificationCompat.Builder createHighPriorityBuilder(Context context, NotificationManager notificationManager) {
        // Channels exist only from Android O, so on older versions no importance is set and the
        // builder keeps its default priority.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(context);
        } else {
            // The channel's id and visible name are both "high"; creating it on each call makes
            // sure it exists before the builder uses its id.
            NotificationChannel channel = new NotificationChannel("high", "high",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            return new NotificationCompat.Builder(context, channel.getId());
        }
    }

    /**
     * 创建高优先级通知
     *
     * @param context     context
     * @param id          通知id
     * @param title       标题
     * @param description 描述
     * @param intent      点击通知后跳转的intent
     */
    public static void notifyWithIntent(Context context, String title,
                                        String description, String subDescription,
                                        Intent intent, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // Request code 0 is shared with buildNotification, so equal Intents reuse one
        // PendingIntent and its extras are overwritten.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = createHighPriorityBuilder(context, notificationManager);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setSubText(subDescription);
        builder.setContentIntent(contentIntent);
        builder.setColor(Color.WHITE);
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        Notification notification = builder.build();

        // Posting under an id that is already shown replaces that notification rather than adding
        // a second one.
        notificationManager.notify(id, notification);
    }

    /**
     * 创建高优先级通知
     *
     * @param context           context
     * @param title             标题
     * @param description       描述
     * @param onNotifyClickLisn 点击通知后的处理回调
     * @param id                通知id
     */
    public static void notifyWithClickListener(Context context, int id, String title,
                                               String description, String subDescription,
                                               NotificationClickReceiver.NotificationClickListener onNotifyClickLisn) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // The receiver stays registered on the given context until its notification is clicked,
        // then unregisters itself from that same context.
        NotificationClickReceiver receiver = new NotificationClickReceiver() {
            @Override
            public void handleIntent(Context receiverContext, Intent receivedIntent) {
                super.handleIntent(context, receivedIntent);
            }
        };
        receiver.setListener(onNotifyClickLisn);
        // For id 7 this builds the Uri notification:7, whose scheme is notification and whose
        // scheme-specific part is 7.
        Uri clickData = Uri.fromParts("notification", String.valueOf(id), null);
        IntentFilter intentFilter = new IntentFilter("bravevex.lonicera.intent.action.NotificationClick");
        intentFilter.addDataScheme(clickData.getScheme());
        // Literal matching means id 7 does not catch notification:70 or any other id that merely
        // starts with 7.
        intentFilter.addDataSchemeSpecificPart(clickData.getSchemeSpecificPart(), PatternMatcher.PATTERN_LITERAL);
        // The receiver is registered before the notification is posted, so a click never arrives
        // before a receiver is listening.
        context.registerReceiver(receiver, intentFilter);
        // The data carries the notification id, so each notification's click reaches only its
        // own receiver.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent("bravevex.lonicera.intent.action.NotificationClick", clickData),
                0);

        NotificationCompat.Builder builder = createHighPriorityBuilder(context, notificationManager);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setSubText(subDescription);
        builder.setContentIntent(pendingIntent);
        builder.setColor(Color.WHITE);
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        Notification notification = builder.build();

        notificationManager.notify(id, notification);
    }

    /**
     * 创建高优先级通知
     *
     * @param context     context
     * @param id          通知id
     * @param title       标题
     * @param description 描述
     */
    public static void notifyHighPriority(Context context, int id, String title,
                                          String description, String subDescription) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // No content intent is set, so tapping this notification opens nothing.
        NotificationCompat.Builder builder = createHighPriorityBuilder(context, notificationManager);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setSubText(subDescription);
        builder.setColor(Color.WHITE);
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        Notification notification = builder.build();

        notificationManager.notify(id, notification);
    }


    /**
     * 创建低优先级通知
     *
     * @param context     context
     * @param id          通知id
     * @param title       标题
     * @param description 描述
     */
    public static void notifyLowPriority(Context context, int id, String title,
                                         String description, String subDescription) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // Uses the low channel and sets no color; ongoing stays at the builder default.
        NotificationCompat.Builder builder = createLowPriorityBuilder(context, notificationManager);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setSubText(subDescription);
        builder.setAutoCancel(true);

        Notification notification = builder.build();

        notificationManager.notify(id, notification);
    }

    /**
     * 创建低优先级通知
     *
     * @param context     context
     * @param id          通知id
     * @param title       标题
     * @param description 描述
     * @param progress    当前进度（最大为100）
     */
    public static void notifyProgress(Context context, int id, String title,
                                      String description, String subDescription,
                                      int progress) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        NotificationCompat.Builder builder = createLowPriorityBuilder(context, notificationManager);
        builder.setSmallIcon(R.drawable.app_icon);
        builder.setContentTitle(title);
        builder.setContentText(description);
        builder.setSubText(subDescription);
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        // The bar is determinate and scaled to 100, so progress 45 fills 45 percent; calling again
        // with the same id redraws the bar in place.
        builder.setProgress(100, progress, false);

        Notification notification = builder.build();
        notificationManager.notify(id, notification);
    }


    public static NotificationCompat.Builder createLowPriorityBuilder(Context context, NotificationManager notificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(context);
        } else {
            // Same as the high builder, but the "low" channel uses IMPORTANCE_LOW, which shows the
            // notification without sound or a heads-up popup.
            NotificationChannel channel = new NotificationChannel("low", "low",
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            return new NotificationCompat.Builder(context, channel.getId());
        }
    }
}
