/*
 * Acts on the choice picked from the more-actions list that MoreClickListener shows. Index 0 opens
 * the add-category dialog on the current page with no parent and position -1, so no scroll
 * follows. Index 1 opens the batch-name dialog titled with the chosen tag. Any other index asks
 * for confirmation and hands off to ConfirmCallback.
 */
package bravevex.lonicera.activity.category;


import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;


public class MenuCallback implements BaseActivity.ChoiceListener {

    public final MoreClickListener listener;

    public MenuCallback(MoreClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChoice(String tag, int index) {
        CategoryActivity activity = listener.activity;
        if (index == 0) {
            activity.pagerAdapter.getPage(activity.typePager.getCurrentItem()).showAddDialog(null, -1);
        } else {
            if (index == 1) {
                activity.openNameDialog(tag);
                return;
            }
            // 删除序号
            activity.showConfirm(tag, activity.getString(R.string.cat_category_delete_name_hint),
                    activity.getString(R.string.comm_ok), true, new ConfirmCallback(this));
        }
    }
}
