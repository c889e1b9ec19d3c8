/*
 * Daily reminder hours from 19 to 23, plus NONE stored as -1 for no reminder.
 */
package bravevex.lonicera.model;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 提醒时间
 *
 */
public enum ReminderTime {
    H19(19), //19:00
    H20(20), //20:00
    H21(21), //21:00
    H22(22), //22:00
    H23(23), //23:00
    NONE(-1); //不提醒

    public final int hour;

    ReminderTime(int hour) {
        this.hour = hour;
    }

    /**
     * 从值获取对应的枚举
     *
     * @param hour 提醒小时
     * @return 对应的枚举
     */
    public static ReminderTime fromHour(int hour) {
        // Only the six stored hours map back to a constant; any other hour throws
        // IllegalArgumentException.
        switch (hour) {
            case 19:
                return H19;
            case 20:
                return H20;
            case 21:
                return H21;
            case 22:
                return H22;
            case 23:
                return H23;
            case -1:
                return NONE;
            default:
                throw new IllegalArgumentException("unknown value:" + hour);
        }
    }

    /**
     * 获取提醒小时的标签
     *
     * @param ctx Context
     * @return 提醒小时的标签
     */
    public String getLabel(Context ctx) {
        if (this == NONE) {
            return ctx.getResources().getString(R.string.setting_option_daily_bookkeeping_reminder_none);
        } else {
            // Label built from the hour, e.g. H21 gives "21:00"; NONE uses a localized string
            // instead.
            return hour + ":00";
        }
    }

}
