/*
 * Robolectric tests for the reminder alarms. Each test signs in, brings up main and sends the app
 * to the background. It then fires the alarm that ShadowAlarmManager holds next and sorts the
 * posted notifications by the activity their content intent would open. One test picks a daily
 * reminder hour through the option screens; the other makes today the book's first weekday and
 * checks the weekly report's bounds. The default zone captured for each test instance is put back
 * after the test, so a zone set during one test does not carry into the next.
 */
package bravevex.lonicera.receiver;

import static bravevex.lonicera.PrefsSteps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.PrefsSteps;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.setting.BookkeepingReminderActivity;
import bravevex.lonicera.activity.setting.OptionActivity;
import bravevex.lonicera.activity.stat.WeekExpenseStatActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.model.ReminderTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The daily bookkeeping reminder and the weekly report: the alarm that the reminder service
 * schedules, and the notifications that the alarm receiver posts.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * JUnit builds a fresh instance for every test method, so this holds the default zone as it
     * was before that test ran.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    private static ShadowAlarmManager alarms() {
        return Shadows.shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** What the posted notifications open, in the order posted. */
    private static List<Intent> notifications() {
        List<Intent> opened = new ArrayList<>();
        for (Notification notification : Shadows.shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // contentIntent is a PendingIntent; its shadow returns the Intent it was built from,
            // which is what a tap on the notification would launch.
            opened.add(Shadows.shadowOf(notification.contentIntent).getSavedIntent());
        }
        return opened;
    }

    private static List<Intent> opening(Class<?> screen) {
        List<Intent> opening = new ArrayList<>();
        for (Intent intent : notifications()) {
            // Matches on the component's class name, so every posted notification must carry an
            // explicit component; without one, getComponent() gives null and the test ends with a
            // NullPointerException.
            if (intent.getComponent().getClassName().equals(screen.getName())) {
                opening.add(intent);
            }
        }
        return opening;
    }

    @Test
    public void theChosenTimeRemindsOnceADayAndOpensMain() throws Exception {
        PrefsSteps.logIn(7, "ann@mail.example");
        ActivityController<MainActivity> main = PrefsSteps.main();
        ActivityNavigator.openOption(main.get());
        OptionActivity options = PrefsSteps.next(main.get(), OptionActivity.class);
        PrefsSteps.click(PrefsSteps.option(options, R.string.setting_option_bookkeeping_reminder));
        BookkeepingReminderActivity reminder = PrefsSteps.next(options, BookkeepingReminderActivity.class);
        PrefsSteps.click(PrefsSteps.option(reminder, R.string.setting_option_daily_bookkeeping_reminder));
        PrefsSteps.choose("20:00");
        // The choice is checked twice: stored in the sync settings as H20, and shown as the note
        // of the same option row.
        assertEquals(ReminderTime.H20, app().getSyncSettings().getReminderTime());
        assertEquals("20:00", PrefsSteps.note(reminder, R.string.setting_option_daily_bookkeeping_reminder));

        // the app goes to the background; the alarm comes at 21:00
        PrefsSteps.background();
        // peekNextScheduledAlarm reads the alarm set while going to the background without
        // removing it, so that entry can still be fired after the clock moves.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        PrefsSteps.localHour(21);
        alarms().fireAlarm(alarm);
        PrefsSteps.settle();

        List<Intent> posted = opening(MainActivity.class);
        assertEquals(1, posted.size());
        // The false default means a missing extra fails the check, not just a false one.
        assertTrue(posted.get(0).getBooleanExtra("from_notification", false));

        // once a day
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        PrefsSteps.settle();
        // The count is taken again over every notification the shadow holds, not just those posted
        // since the second firing.
        assertEquals(1, opening(MainActivity.class).size());
    }

    @Test
    public void onTheFirstDayOfTheWeekTheReportOfTheLastWeekOpensItsStatistics() {
        PrefsSteps.logIn(7, "ann@mail.example");
        // The clock is set to 10:00 before today is read, so today carries that hour; DAY_OF_WEEK
        // runs from 1 for Sunday to 7, and storing today's value makes today the first day of the
        // book's week.
        PrefsSteps.localHour(10);
        Calendar today = Calendar.getInstance();
        PrefsSteps.main();
        AccountBook book = app().getCurrentAccountBook();
        book.setWeekStart(today.get(Calendar.DAY_OF_WEEK));
        // Written to the user database as well, not only changed on the object in memory.
        AccountBookDao.update(app().getUserDatabase(), book);
        PrefsSteps.background();

        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        PrefsSteps.settle();

        // One notification in all, and it opens the weekly statistics; get(0) throws if none does.
        assertEquals(1, notifications().size());
        Intent report = opening(WeekExpenseStatActivity.class).get(0);
        // Traced for a Wednesday at 10:00: start of day gives Wednesday 00:00; minus seven days
        // gives the previous Wednesday 00:00 as weekStart; plus seven gives today 00:00 again; one
        // millisecond less is the last instant of Tuesday as weekEnd. The default 0 makes a
        // missing extra fail.
        DateUtils.setToStartOfDay(today);
        today.add(Calendar.DATE, -7);
        assertEquals(today.getTimeInMillis(), report.getLongExtra("weekStart", 0));
        today.add(Calendar.DATE, 7);
        assertEquals(today.getTimeInMillis() - 1, report.getLongExtra("weekEnd", 0));
    }
}
