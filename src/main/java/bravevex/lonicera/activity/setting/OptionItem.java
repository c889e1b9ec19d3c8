/*
 * One advanced-settings option row, shown by OptionAdapter. The name, note and listener are fixed,
 * and checkable and checked can change.
 */
package bravevex.lonicera.activity.setting;

import android.view.View;

/**
 * 高级设置中的一个选项
 */
class OptionItem {
    final AdvancedActivity activity;
    final String name;
    final String note;
    boolean checkable;
    /**
     * The adapter flips this in place when the user taps a checkable row.
     */
    boolean checked;
    final View.OnClickListener listener;

    OptionItem(AdvancedActivity activity, String name, String note, boolean checkable, boolean checked, View.OnClickListener listener) {
        this.activity = activity;
        this.name = name;
        this.note = note;
        this.checkable = checkable;
        this.checked = checked;
        this.listener = listener;
    }
}
