/*
 * On each unlock, decides whether to remind the user that no transaction has been recorded for
 * over a day. It uses the reminder type and the last transaction and reminder times from
 * PersonalizedPrefs. When due, it saves the reminder time, logs a stat event and posts
 * notification 197, whose click handler dismisses it and reopens the launch page.
 */
package bravevex.lonicera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateUtils;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.data.bean.ReminderType;
import bravevex.lonicera.data.prefs.PersonalizedPrefs;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.utils.AnswerUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.utils.NotificationUtils;

/**
 * 用户解锁广播接收器，用于检查用户解锁后没有记账的提醒
 */
public class StaticUserPresentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent == null || !Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
            return;

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Nothing is shown if the screen is off when the unlock broadcast arrives.
        if (!pm.isScreenOn())
            return;

        ReminderType reminderType = PersonalizedPrefs.getInstance(context).getReminderType();
        long lastAddTransactionTime = PersonalizedPrefs.getInstance(context).getLastAddTransactionTime();
        long lastReminderTime = PersonalizedPrefs.getInstance(context).getLastReminderTime();
        long baseTime = System.currentTimeMillis();
        long duration = baseTime - lastAddTransactionTime;
        // Skips when reminders are off, when the last transaction was at most a day ago, or when a
        // FRIENDLY reminder was already shown today; other types can remind again on the same day.
        // For example, a last transaction 30 hours ago under FRIENDLY with the last reminder
        // yesterday fails all three tests, so a reminder is posted.
        if (reminderType == ReminderType.NONE
                || duration <= DateUtils.DAY_IN_MILLIS
                || (bravevex.lonicera.util.DateUtils.isSameDay(lastReminderTime, baseTime)
                && reminderType == ReminderType.FRIENDLY)) {
            return;
        }

        String tickerText = AnswerUtils.getAnswer(context, baseTime);
        String notifyTitle = context.getResources().getString(R.string.notify_just_now);
        String notifyText;
        // A time of zero or less means no transaction was ever recorded; duration then equals the
        // current time, so the one-day test above always passes.
        if (lastAddTransactionTime <= 0) {
            notifyText = context.getResources().getString(R.string.notify_content_no_charge);
        } else {
            notifyText = context.getResources().getString(R.string.notify_content,
                    FormatUtils.formatDuration(context, duration, false, false));
        }
        StatManager.onEvent(context, "4001", context.getResources().getString(R.string.stat_event_reminder));
        // Saved before notifying so the FRIENDLY once-per-day check sees this reminder on the next
        // unlock.
        PersonalizedPrefs.getInstance(context).setLastReminderTime(baseTime);
        NotificationUtils.notify(context, 197, R.drawable.app_icon, tickerText, notifyTitle
                , notifyText, new NotificationClickReceiver.NotificationClickListener() {
                    @Override
                    public void onNotificationClick() {
                        // Uses the same id 197 as the notify call, so the posted notification is
                        // the one removed.
                        NotificationUtils.cancel(context, 197);
                        NotificationUtils.collapseStatusBar(context);
                        LoniceraApplication application = (LoniceraApplication) context.getApplicationContext();
                        // Only when the app's activities are suspended does it broadcast the close
                        // action, then open the launch page after a 100 ms delay; otherwise the
                        // click just dismisses the notification.
                        if (application.getActivityState().isSuspended()) {
                            context.sendBroadcast(new Intent("bravevex.lonicera.close"));
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    PageRouter.jumpToLaunch(context);
                                }
                            }, 100);
                        }
                    }
                });

    }

}
