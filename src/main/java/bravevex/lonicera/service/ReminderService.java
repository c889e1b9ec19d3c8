/*
 * Sets and cancels an inexact hourly repeating alarm that broadcasts the alarm action to
 * AlarmReceiver; start and stop build equal PendingIntents, so stop cancels what start set.
 */
package bravevex.lonicera.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.receiver.AlarmReceiver;

/**
 * Schedules the hourly alarm that AlarmReceiver turns into the bookkeeping reminder and the week
 * report, and cancels it.
 */
public class ReminderService {
    public static final String ACTION_ALARM = "bravevex.lonicera.alarm";

    private final LoniceraApplication app;

    public ReminderService(LoniceraApplication app) {
        this.app = app;
    }

    private PendingIntent alarmIntent() {
        Intent intent = new Intent(ACTION_ALARM);
        intent.setClass(app, AlarmReceiver.class);
        // The same request code and explicit intent give an equal PendingIntent on every call;
        // FLAG_IMMUTABLE stops senders from altering it.
        return PendingIntent.getBroadcast(app, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void start() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // The first alarm comes about an hour after start; RTC does not wake a sleeping device.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, alarmIntent());
    }

    public void stop() {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(alarmIntent());
        }
    }
}
