package bravevex.lonicera.activity.transactions.add;

import android.view.View;

/**
 * 流水编辑信息项接口，由AttrListView排列
 */
public interface AttrItem2 {

    /**
     * Shows the item's value from its transaction.
     */
    void refreshValue();

    /**
     * Position of the attribute row in the list; -1 appends.
     */
    int getItemId();

    AttrItem2 showDivider(boolean visibility);

    /**
     * Position of the handle among the handles; -1 appends.
     */
    int getGroupId();

    /**
     * The standalone checkable handle, or null.
     */
    View getCheckableView();

    View getHandleItemView();

    View getAttrItemView();
}
