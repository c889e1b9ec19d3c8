/*
 * Three statistics periods; getLabel maps DAY and MONTH to their strings, and every other
 * constant, here only YEAR, takes the default branch.
 */
package bravevex.lonicera.model;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 存钱统计的周期
 *
 */
public enum SavingPeriod {
    DAY, MONTH, YEAR;

    public String getLabel(Context context) {
        switch (this) {
            case DAY:
                return context.getString(R.string.app_day);
            case MONTH:
                return context.getString(R.string.app_month);
            default:
                return context.getString(R.string.app_year);
        }
    }
}
