/*
 * Shows a searchable dialog that lists the unfinished transfers of one type, loaded through
 * RepaymentDao, and lets the user pick one or create one named after the search text. Every text
 * change reruns filterItems, which rebuilds groupedItems from items and the trimmed keyword.
 * GroupedAdapter reads that SparseArray directly, so the filter must run before
 * notifyDataSetChanged. Picking or creating a row calls the registered listener and then dismiss,
 * which clears the search text so the next showing starts unfiltered. The footer link opens the
 * management list for the type instead.
 */
package bravevex.lonicera.activity.repayment;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.data.dao.RepaymentDao;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.WideTitleDialog;

/**
 * 可搜索、可新建条目的选择对话框
 */
public class AccountSelectDialog extends WideTitleDialog {

    private ExpandableListView listView;
    private EditText searchEdit;
    private BaseExpandableListAdapter adapter;

    /**
     * Key 0 holds the single create row and key 1 the matching existing items. SparseArray orders
     * its keys ascending, so the create group is at group position 0 whenever it is present.
     */
    private SparseArray<List<Transfer>> groupedItems = new SparseArray<>();//keyword对应的分组数据
    /**
     * Unfiltered source list. filterItems reads it, and the create click puts newly saved items at
     * its front.
     */
    private List<Transfer> items;//所有数据

    /**
     * Trimmed search text from the last filter run. The create row's label reads it, and dismiss
     * resets it to null.
     */
    private String keyword;
    private OnItemSelectedListener listener;


    private SQLiteDatabase db;
    private Activity activity;
    private Transfer.TransferType type;

    /**
     * @param activity 对话框所属activity
     * @param db       数据库
     * @param type     条目类型
     */
    public AccountSelectDialog(Activity activity, SQLiteDatabase db, Transfer.TransferType type) {
        super(activity);
        this.db = db;
        this.activity = activity;
        this.type = type;
        // initView ends with refresh, so the dialog is already populated from the database when
        // construction returns.
        initView();
    }

    /**
     * Reloads before refiltering because filterItems reads items; the adapter is notified last so
     * it only sees the rebuilt groups.
     */
    private void refresh() {
        loadItems();
        filterItems();
        adapter.notifyDataSetChanged();
    }

    private void loadItems() {
        items = RepaymentDao.listUnfinishedByType(db, type);
    }

    /** 筛选数据 */
    private void filterItems() {
        keyword = searchEdit.getText().toString().trim();
        List<Transfer> groupedResults;
        boolean isSameNameAsKeyword = false;
        // Cleared on every run, so stale groups, including an earlier create row, never survive a
        // keyword change.
        groupedItems.clear();
        if (items != null && !items.isEmpty()) {
            groupedResults = null;
            for (int j = 0; j < items.size(); j++) {
                Transfer item = items.get(j);
                // Once an exact, case-sensitive name match is found the flag stays true, so later
                // items cannot reset it.
                if (!isSameNameAsKeyword) {
                    isSameNameAsKeyword = item.name.equals(keyword);
                }

                // The substring test is case-sensitive, and an empty keyword matches every name,
                // so with no search text all items land in group 1.
                if (item.name.contains(keyword)) {
                    // The group-1 list is fetched or created on the first match only, so no empty
                    // "all" group appears when nothing matches.
                    if (groupedResults == null) {
                        groupedResults = groupedItems.get(1);
                        if (groupedResults == null) {
                            groupedResults = new ArrayList<>();
                            groupedItems.put(1, groupedResults);
                        }
                    }
                    groupedResults.add(item);
                }
            }
        }

        // Example: with items Alice and Bob, keyword "Al" gives group 1 = [Alice] plus a create
        // row named "Al". Keyword "Alice" matches exactly and gets no create row, and an empty
        // keyword never offers creation.
        if (!isSameNameAsKeyword && !TextUtils.isEmpty(keyword)) {
            groupedResults = new ArrayList<>(1);
            // The placeholder gets a fresh id from RepaymentDao when it is built, but it is only
            // written to the database if the user taps it.
            Transfer transfer = new Transfer(RepaymentDao.generateId(db), keyword, type, -1);
            groupedResults.add(transfer);
            groupedItems.put(0, groupedResults);
        }
    }

    private void initView() {
        setTitle(type.getProjectLabel(activity));
        setContentView(R.layout.app_dialog_list_search);
        Window window = getWindow();
        if (window != null) {
            // The keyboard starts hidden, and the window pans rather than resizes when the
            // keyboard opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        listView = (ExpandableListView) findViewById(R.id.lv);
        listView.setGroupIndicator(null);
        // Consuming group clicks stops headers from collapsing. Groups are expanded by the
        // adapter's notifyDataSetChanged instead.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        adapter = new GroupedAdapter();
        listView.setAdapter((GroupedAdapter) adapter);

        searchEdit = (EditText) findViewById(R.id.search_et);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters on each edit; the adapter's notify also re-expands every group.
                filterItems();
                adapter.notifyDataSetChanged();
            }
        });
        // Caps the search text at 32 characters, and with it any name created from it.
        searchEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        searchEdit.setHint(activity.getString(R.string.com_search_or_create_of, type.getProjectLabel(activity)));

        TextView doneView = (TextView) findViewById(R.id.done_tv);
        doneView.setText(activity.getString(R.string.com_manage_of, type.getProjectLabel(activity)));
        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the management screen for this type and closes the dialog.
                ActivityNavigator.openRepaymentList(activity, type, -1);
                dismiss();
            }
        });

        refresh();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the text fires the TextWatcher, which refilters with an empty keyword so the
        // list is complete the next time the dialog is shown.
        searchEdit.setText(null);
        keyword = null;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(Transfer item);
    }

    private class GroupedAdapter extends BaseExpandableListAdapter {
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Group positions are SparseArray indices, not keys, so position 0 is key 0 only when
            // a create group exists.
            return groupedItems.valueAt(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_dialog_list_search_list_item, null);
            }

            View divider = convertView.findViewById(R.id.divider);

            // Hides the divider under the last child of each group.
            boolean isLast = childPosition >= (getChildrenCount(groupPosition) - 1);
            if (isLast) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            final Integer groupId = (Integer) getGroup(groupPosition);
            final Transfer item = (Transfer) getChild(groupPosition, childPosition);

            TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);

            View.OnClickListener clickListener;

            // Group 0 is the create row. It is shown in bold with the keyword in its label, and
            // its click saves the new transfer before reporting it.
            if (groupId == 0) {
                nameView.getPaint().setFakeBoldText(true);
                nameView.setText(getContext().getResources().getString(R.string.com_create_something, keyword));

                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEdit);

                        RepaymentDao.save(db, item);

                        // Prepending and refiltering makes the new name an exact match, so the
                        // create row disappears and the item shows under group 1.
                        items.add(0, item);
                        filterItems();
                        adapter.notifyDataSetChanged();

                        if (listener != null) {
                            listener.onItemSelected(item);
                        }
                        dismiss();
                    }
                };
            } else {
                nameView.getPaint().setFakeBoldText(false);
                nameView.setText(item.name);

                clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEdit);
                        if (listener != null) {
                            listener.onItemSelected(item);
                        }
                        dismiss();
                    }
                };
            }

            convertView.setOnClickListener(clickListener);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groupedItems.valueAt(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupedItems.keyAt(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groupedItems.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_dialog_list_search_group_item, null);
            }

            Integer groupId = (Integer) getGroup(groupPosition);
            TextView groupView = (TextView) convertView.findViewById(R.id.group_tv);
            if (groupId == 0) {
                groupView.setText(getContext().getResources().getString(R.string.com_create));
            } else if (groupId == 1) {
                groupView.setText(getContext().getResources().getString(R.string.com_all));
            }
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child taps are handled by the click listeners set in getChildView, not by list
            // selection.
            return false;
        }

        /**
         * Every group is expanded after each data change because group clicks are swallowed, which
         * leaves the user no other way to expand them.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            for (int i = 0; i < getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }
    }
}
