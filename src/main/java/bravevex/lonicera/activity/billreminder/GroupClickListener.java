/*
 * Returns true for every group click, so ExpandableListView treats each click as handled and a tap
 * never folds or unfolds a group.
 */
package bravevex.lonicera.activity.billreminder;

import android.view.View;
import android.widget.ExpandableListView;

/**
 * 账单周期的分组标题不可收起：点击被消费掉
 */
class GroupClickListener implements ExpandableListView.OnGroupClickListener {
    private final BrActivity activity;

    GroupClickListener(BrActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false would let the list toggle the group on each tap.
        return true;
    }
}
