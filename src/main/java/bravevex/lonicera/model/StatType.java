/*
 * Two statistics pages that a shortcut can open. Each constant picks its label and the activity
 * its Intent targets: DAY_TREND maps to the day screen and every other constant to the month
 * screen.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.stat.DayStatActivity;
import bravevex.lonicera.activity.stat.MonthStatActivity;

/**
 * 快捷方式可以打开的统计页面
 *
 */
public enum StatType {
    DAY_TREND, MONTH_TREND;

    /**
     * Returns all constants in declaration order, typed as Serializable.
     */
    public static List<Serializable> all() {
        // Builds a new list on each call, so a caller can modify it without affecting other
        // callers.
        List<Serializable> result = new ArrayList<>();
        for (StatType type : values()) {
            result.add(type);
        }
        return result;
    }

    public String getLabel(Context context) {
        return context.getString(this == DAY_TREND ? R.string.stat_type_day_trend : R.string.stat_type_month_trend);
    }

    public Intent getIntent(Context context) {
        return new Intent(context, this == DAY_TREND ? DayStatActivity.class : MonthStatActivity.class);
    }
}
