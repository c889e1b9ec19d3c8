/*
 * Feeds an expandable list from the activity's billsByPeriod map. Each map key is a group, and
 * that key's bills are its children. Group positions are resolved by copying the map's keys into a
 * list, so group order is the map's iteration order and every lookup costs a copy. Rows are plain
 * padded TextViews created in code, and tapping a bill opens its edit page through PageRouter.
 * Every data change expands all groups again.
 */
package bravevex.lonicera.activity.billreminder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.data.bean.Bill;
import bravevex.lonicera.data.bean.Month;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.FormatUtils;

/**
 * 按账单周期分组的账单列表：组是周期，子项是该周期内要提醒的账单。点击账单打开它的编辑页。
 */
class BillAdapter extends BaseExpandableListAdapter {
    private final BrActivity activity;

    BillAdapter(BrActivity activity) {
        this.activity = activity;
    }

    private Month getPeriod(int groupPosition) {
        // keySet is copied on every call. Positions stay consistent only if the map's iteration
        // order does not change between calls, as with a sorted or linked map.
        return new ArrayList<>(activity.billsByPeriod.keySet()).get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return activity.billsByPeriod.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<Bill> bills = activity.billsByPeriod.get(getPeriod(groupPosition));
        // A period with no list counts as zero children.
        return bills == null ? 0 : bills.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getPeriod(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return activity.billsByPeriod.get(getPeriod(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are bill ids, but hasStableIds returns false, so the list does not rely on
        // them across changes.
        return ((Bill) getChild(groupPosition, childPosition)).id;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView, and that is the only kind of view
        // this adapter creates.
        TextView titleTv = convertView instanceof TextView ? (TextView) convertView : createTextView();
        titleTv.setText(getPeriod(groupPosition).toString());
        return titleTv;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        TextView billTv = convertView instanceof TextView ? (TextView) convertView : createTextView();
        final Bill bill = (Bill) getChild(groupPosition, childPosition);
        // The row text is the name, the amount to two decimals with the activity's current
        // currency symbol, and the reminder date, each separated by two spaces.
        billTv.setText(bill.name + "  " + FormatUtils.formatCurrency(activity, bill.amount, 2, activity.getCurrentCurrencySymbol())
                + "  " + MoneyFormatter.formatDate(activity, bill.mReminderTime));
        billTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToBrEdit(activity, bill.id);
            }
        });
        return billTv;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Every period stays expanded; GroupClickListener keeps them from being collapsed.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Expanding after super.notifyDataSetChanged uses the new group count, so groups added by
        // the change are expanded too.
        for (int i = 0; i < getGroupCount(); i++) {
            activity.listView.expandGroup(i);
        }
    }

    private TextView createTextView() {
        TextView textView = new TextView(activity);
        // Padding is 16dp on the sides and 8dp on top and bottom, converted to pixels for the
        // screen density.
        int padding = DensityUtils.dpToPx(activity, 16);
        textView.setPadding(padding, padding / 2, padding, padding / 2);
        return textView;
    }
}
