/*
 * One instance serves one option in the frequency dialog, and a click on it stores that option's
 * frequency on the activity and shows its name.
 */
package bravevex.lonicera.activity.billreminder;

import android.view.View;

/**
 * 选中一个重复频率。频率从1开始，对应数组的下标加1。
 */
class FrequencySelectListener implements View.OnClickListener {
    private final BrEditActivity activity;
    private final int index;
    private final String[] names;

    FrequencySelectListener(BrEditActivity activity, int index, String[] names) {
        this.activity = activity;
        this.index = index;
        this.names = names;
    }

    @Override
    public void onClick(View v) {
        // Frequencies count from 1, one above the array index: index 0 stores 1, and index 2
        // stores 3.
        activity.frequencyIndex = index + 1;
        activity.frequencyView.setText(names[index]);
    }
}
