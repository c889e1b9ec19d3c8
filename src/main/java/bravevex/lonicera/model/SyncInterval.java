/*
 * Three sync intervals whose labels come from a string array indexed by ordinal, so the constant
 * order matters.
 */
package bravevex.lonicera.model;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 自动同步的间隔，按名称保存在设置中；第一项为默认值
 */
public enum SyncInterval {
    HOURLY, EVERY_6_HOURS, DAILY;

    public String getLabel(Context context) {
        return context.getResources().getStringArray(R.array.sync_interval_names)[ordinal()];
    }
}
