/*
 * Handles the "bravevex.lonicera.alarm" broadcast by trying a daily bookkeeping reminder and then
 * a weekly report notification. Each reads its last-sent time from the ReminderSettings given by
 * AppSettings.getUserSession and writes the new time before posting, so later alarms on the same
 * day return early. The two checks share no state, so one returning early does not stop the other.
 */
package bravevex.lonicera.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Calendar;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.stat.WeekExpenseStatActivity;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.ReminderTime;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.settings.ReminderSettings;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.NotificationHelper;
import bravevex.lonicera.util.RequestThrottle;

/**
 * 闹钟广播接收器
 */
public class AlarmReceiver extends BaseBroadcastReceiver {

    @Override
    public void handleIntent(Context context, Intent intent) {
        if (intent == null || !"bravevex.lonicera.alarm".equals(intent.getAction())) {
            return;
        }

        // While RequestThrottle's pending count is above zero the whole alarm is dropped; nothing
        // is kept for a later run.
        if (RequestThrottle.isHeld()) {
            return;
        }
        sendBookkeepingReminder(context);
        sendWeekReport(context);
    }

    /**
     * 发送记账提醒
     */
    private void sendBookkeepingReminder(Context context) {
        // Posts only if every check passes: reminder not NONE, last entry and last notice both
        // earlier than now and on another day, and the current hour at least reminderTime.hour.
        // Example: with hour 20 and no entry or notice today, an alarm at 19:40 returns and one at
        // 20:05 posts.
        LoniceraApplication appContext = LoniceraApplication.from(context);
        AppSettings appSettings = AppSettings.getInstance(context);
        ReminderSettings reminders = appSettings.getUserSession();

        //提醒功能没开启，不用发了
        ReminderTime reminderTime = reminders.getReminderTime();
        if (reminderTime == ReminderTime.NONE) {
            return;
        }

        long lastNotifyTime = reminders.getLastNotifyTime();
        long lastBookkeepingTime = reminders.getLastCreateTime();
        long now = System.currentTimeMillis();

        // A stored time at or after now is taken as already handled, so a clock set backwards does
        // not add a reminder.
        if (lastBookkeepingTime >= now) {
            return;
        }

        //如果今天已经记过帐了，当天就不提醒了
        if (DateUtils.isSameDay(lastBookkeepingTime, now)) {
            return;
        }

        if (lastNotifyTime >= now) {
            return;
        }

        //如果上次提醒是当天的，就不再提醒
        if (DateUtils.isSameDay(lastNotifyTime, now)) {
            return;
        }

        //如不到用户设定的提醒时间，那也不提醒了
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < reminderTime.hour) {
            return;
        }

        reminders.setLastNotifyTime(now);

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("from_notification", true);

        // Expense or income wording is picked from TransactionDao.isExpenseAtLeastIncome. Then the
        // "_2" string takes the display name as its format argument, or the "_1" string is used
        // when the name is empty. The same text is both ticker and content.
        String ticker;
        String userDisplayName = appSettings.getUserDisplayName();
        if (TransactionDao.isExpenseAtLeastIncome(appContext.getDatabase())) {
            if (!TextUtils.isEmpty(userDisplayName)) {
                ticker = context.getString(R.string.setting_option_bookkeeping_reminder_expense_2, userDisplayName);
            } else {
                ticker = context.getString(R.string.setting_option_bookkeeping_reminder_expense_1);
            }
        } else {
            if (!TextUtils.isEmpty(userDisplayName)) {
                ticker = context.getString(R.string.setting_option_bookkeeping_reminder_income_2, userDisplayName);
            } else {
                ticker = context.getString(R.string.setting_option_bookkeeping_reminder_income_1);
            }
        }
        String title = context.getString(R.string.setting_option_bookkeeping_reminder);
        // Request code is the current time in seconds cast to int plus 100; the week report uses
        // plus 3000 on the same base.
        int requestCode = (int) (System.currentTimeMillis() / 1000) + 100;
        NotificationHelper.notifyWithIntent(context, ticker, title, ticker, intent, requestCode);

        Analytics.logEvent(context, "event_notify_add_transaction");
    }

    /**
     * 发送周报
     */
    private void sendWeekReport(Context context) {
        // Posts at most once a day, only on the account book's default first day of the week and
        // only from 9:00 on. Example: with firstDayOfWeek Calendar.MONDAY, Monday 10:00 with no
        // report today posts; Monday 8:00 or Tuesday returns.
        AppSettings appSettings = AppSettings.getInstance(context);
        ReminderSettings reminders = appSettings.getUserSession();
        int firstDayOfWeek = LoniceraApplication.from(context).getCurrentAccountBook().getDefaultWeekStart(context);
        long lastWeekReportTime = reminders.getLastWeekReportTime();
        long now = System.currentTimeMillis();

        //上次发送周报的时间已在在当前时间之后，不重复发了
        if (lastWeekReportTime >= now) {
            return;
        }

        //如果当天已发过周报，当天就不重复发了
        if (DateUtils.isSameDay(lastWeekReportTime, now)) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        int day = calendar.get(Calendar.DAY_OF_WEEK); //获取当前是一周的第几天
        int hour = calendar.get(Calendar.HOUR_OF_DAY); //小时，24小之内

        //只在每个星期的第一天发周报
        //只在9点到23点之间发通知
        if (hour < 9 || hour > 23 || day != firstDayOfWeek) {
            return;
        }

        reminders.setLastWeekReportTime(now);


        // The range handed to WeekExpenseStatActivity runs from DateUtils.getPreviousWeekDayStart
        // for that week day to the sixth day after it, adjusted by DateUtils.setToEndOfDay.
        long weekStart = DateUtils.getPreviousWeekDayStart(now, firstDayOfWeek);
        calendar.setTimeInMillis(weekStart);
        calendar.add(Calendar.DAY_OF_WEEK, 6);
        DateUtils.setToEndOfDay(calendar);
        long weekEnd = calendar.getTimeInMillis();

        Intent intent = new Intent(context, WeekExpenseStatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("weekStart", weekStart);
        intent.putExtra("weekEnd", weekEnd);
        intent.putExtra("from_notification", true);

        String ticker = context.getString(R.string.notify_week_report_ticker);
        String title = context.getString(R.string.notify_week_report_title);
        String content = context.getString(R.string.notify_week_report_content);
        int requestCode = (int) (System.currentTimeMillis() / 1000) + 3000;
        NotificationHelper.notifyWithIntent(context, ticker, title, content, intent, requestCode);

        Analytics.logEvent(context, "event_notify_week_report");
    }

}
