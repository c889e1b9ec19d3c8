/*
 * Lists the auto-backup intervals in days; getLabel formats the day count through the
 * app_day_count string resource.
 */
package bravevex.lonicera.backup;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 自动备份的周期（天）
 */
public enum BackupCycle {
    DAY_1(1),
    DAY_3(3),
    DAY_7(7),
    DAY_15(15),
    DAY_30(30);

    public final int days;

    BackupCycle(int days) {
        this.days = days;
    }

    public String getLabel(Context context) {
        return context.getString(R.string.app_day_count, days);
    }
}
