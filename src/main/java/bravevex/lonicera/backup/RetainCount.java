/*
 * Lists the fixed numbers of automatic backups that may be kept, each with a localized label built
 * from its count.
 */
package bravevex.lonicera.backup;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 自动备份保留的数量
 */
public enum RetainCount {
    COUNT_3(3),
    COUNT_5(5),
    COUNT_10(10),
    COUNT_20(20),
    COUNT_50(50);

    public final int count;

    RetainCount(int count) {
        this.count = count;
    }

    public String getLabel(Context context) {
        return context.getString(R.string.com_number_of_ge, count);
    }
}
