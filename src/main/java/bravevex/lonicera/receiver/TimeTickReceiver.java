/*
 * Decides, on each minute tick broadcast, whether to post one of two notifications: a weekly
 * expense report on the last day of the week, or an evening reminder to record expenses.
 * handleReceive runs the week report check first and tries the record reminder only when no report
 * was shown, so at most one notification is posted per tick. Both checks read timestamps from the
 * shared ReminderSettings and save a notify time before posting, so later ticks on the same day
 * fail the same-day test.
 */
package bravevex.lonicera.receiver;

import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.stat.WeekExpenseStatActivity;
import bravevex.lonicera.b.RemindType;
import bravevex.lonicera.i.AppSession;
import bravevex.lonicera.i.ReminderSettings;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.o.AppUtils;
import bravevex.lonicera.o.DateUtils;
import bravevex.lonicera.o.FirstDayUtils;
import bravevex.lonicera.o.NotificationHelper;

/**
 * 时刻变化广播接收器
 *
 */
public class TimeTickReceiver extends BaseBroadcastReceiver {

	@Override
	public void handleReceive(Context context, Intent intent) {
		// Any other action delivered here is ignored; Android sends ACTION_TIME_TICK once a
		// minute, so the checks below run about every minute.
		if (!intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
			return;
		}

		// While the app is locked, no notification is posted at all.
		if (AppUtils.isAppLocked()) {
			return;
		}

		// The week report wins a tick on which both could be shown; the record reminder then waits
		// for a later tick.
		if (tryShowWeekReport(context)) {
			return;
		}

		if (tryShowRecordReminder(context)) {
			return;
		}

	}

	/**
	 * 尝试显示每周报表的提醒
	 */
	private boolean tryShowWeekReport(Context context) {
		ReminderSettings reminderSettings = AppSession.getInstance(context).getSettings();
		long lastWeekReportTime = reminderSettings.getLastWeekReportTime();
		long now = System.currentTimeMillis();
		// A stored time at or after now, such as after the clock was set back, or one on today's
		// date, stops the report, which keeps it to one per day.
		if (lastWeekReportTime >= now) {
			return false;
		}
		if (DateUtils.isSameDay(lastWeekReportTime, now)) {
			return false;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now);
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// Only 9:00 to 22:59 qualifies: at 8:59 the hour is 8 and at 23:00 it is 23, so both fail.
		if (hour < 9 || hour > 22) {
			return false;
		}

		// With Monday as the first day, the report day is Sunday. Otherwise it is
		// getActualMaximum(DAY_OF_WEEK), which is Saturday in the Gregorian calendar, so the
		// report always falls on the last day of the current week.
		boolean isFirstDayMonday = FirstDayUtils.isFirstDayMonday(context);
		if (isFirstDayMonday) {
			if (day != Calendar.SUNDAY) {
				return false;
			}
		} else {
			if (day != calendar.getActualMaximum(Calendar.DAY_OF_WEEK)) {
				return false;
			}
		}

		// The time is saved before the notification is built, so the next tick a minute later
		// fails the same-day test.
		reminderSettings.setWeekReportTime(now);

		long weekStart;
		if (FirstDayUtils.isFirstDayMonday(context)) {
			weekStart = DateUtils.getWeekStart(now);
		} else {
			weekStart = DateUtils.getWeekStartSunday(now);
		}
		// The week end is the week start plus six days, passed through toEndOfDay, so a Monday
		// start gives the end of the following Sunday and the range spans seven days.
		calendar.setTimeInMillis(weekStart);
		calendar.add(Calendar.DAY_OF_WEEK, 6);
		DateUtils.toEndOfDay(calendar);
		long weekEnd = calendar.getTimeInMillis();

		Intent intent = new Intent(context, WeekExpenseStatActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("weekStart", weekStart);
		intent.putExtra("weekEnd", weekEnd);
		intent.putExtra("from_notification", true);
		NotificationHelper.show(context, context.getString(R.string.notify_week_report_ticker),
				context.getString(R.string.notify_week_report_title),
				context.getString(R.string.notify_week_report_content), intent);

		Analytics.logEvent(context, "4010",
				context.getString(R.string.stat_event_week_report));
		return true;
	}

	/**
	 * 尝试显示记账提醒
	 */
	private boolean tryShowRecordReminder(Context context) {
		ReminderSettings reminderSettings = AppSession.getInstance(context).getSettings();
		RemindType remindType = reminderSettings.getRemindType();
		long lastRecordTime = reminderSettings.getLastRecordTime();
		long lastRecordNotifyTime = reminderSettings.getLastRecordNotifyTime();
		long now = System.currentTimeMillis();
		// The checks run in order: reminder off, already notified today, then already recorded
		// today, where a stamp at or after now also counts as a refusal.
		if (remindType == RemindType.NONE) { // 如果未开启提醒功能
			return false;
		}
		if (lastRecordNotifyTime >= now) {
			return false;
		}
		if (DateUtils.isSameDay(lastRecordNotifyTime, now)) { // 如果同一天已经提醒过了
			return false;
		}
		if (lastRecordTime >= now) {
			return false;
		}
		if (DateUtils.isSameDay(lastRecordTime, now)) { // 如果新的一天已经记过账了
			return false;
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// Only hours 21 and 22 pass, so 21:00 to 22:59 qualifies while 20:59 and 23:05 do not.
		if (hour < 21 || hour > 22) {
			return false;
		}

		// Stored before the notification is shown, so the remaining ticks that evening are refused
		// by the same-day notify check.
		reminderSettings.setRecordNotifyTime(now);

		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("from_notification", true);
		NotificationHelper.show(context, context.getString(R.string.notify_record_ticker),
				context.getString(R.string.notify_record_title), context.getString(R.string.notify_record_content),
				intent);
		Analytics.logEvent(context, "4001", context.getString(R.string.stat_event_reminder));
		return true;
	}

}
