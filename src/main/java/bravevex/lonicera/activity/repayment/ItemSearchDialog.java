/*
 * Shows every Blender record loaded from the database in an expandable list and narrows it as the
 * user types, so the user can pick one or create a new one from the typed text. Each text change
 * runs filterItems, which rebuilds groupedResults from allItems, and SearchAdapter draws that
 * shared map. Key 0 holds one unsaved Blender named after the keyword, present only when no name
 * equals the keyword exactly; key 1 holds every name that contains it. Picking an existing row
 * hands it to the listener and dismisses; picking the create row first saves it through
 * BlenderDao.
 */
package bravevex.lonicera.activity.repayment;

import android.annotation.SuppressLint;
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
import bravevex.lonicera.data.dao.BlenderDao;
import bravevex.lonicera.model.Blender;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.WideTitleDialog;

/**
 * 项目搜索对话框
 */
public class ItemSearchDialog extends WideTitleDialog {
    private EditText searchEdit;
    private ExpandableListView listView;
    private BaseExpandableListAdapter adapter;
    /**
     * 输入的搜索关键字
     */
    private String keyword;
    /**
     * 分组结果集合
     */
    private SparseArray<List<Blender>> groupedResults = new SparseArray<>();
    private SQLiteDatabase database;
    private String title;
    private Activity activity;
    /**
     * Every Blender read by loadAllItems. filterItems only scans this list, and a newly created
     * Blender is put at its front so later filtering sees it without another query.
     */
    private List<Blender> allItems;

    public ItemSearchDialog(Activity activity, SQLiteDatabase database,String title) {
        super(activity);
        this.database = database;
        this.activity = activity;
        this.title = title;
        // initView also loads the data, so the list is filled before the dialog is first shown.
        initView();
    }

    /**
     * Must run after initView has created searchEdit and adapter. With empty text the first pass
     * lists every item under group 1 and adds no create row.
     */
    private void initData() {
        loadAllItems();

        filterItems();

        adapter.notifyDataSetChanged();

    }

    private void loadAllItems() {
        allItems = BlenderDao.listAll(database);

    }

    /**
     * 根据输入文字进行分类筛选
     */
    private void filterItems() {
        // Trimming means a keyword of only spaces counts as empty, so it lists everything and
        // offers no create row.
        this.keyword = searchEdit.getText().toString().trim();

        groupedResults.clear();

        // Holds the group 1 list once fetched, so the map is looked up only on the first match.
        // Since the map was just cleared, that lookup finds nothing and a new list is put under
        // key 1.
        List<Blender> filterList = null;

        boolean exists = false;
        if (allItems != null && !allItems.isEmpty()) {
            for (int i = 0; i < allItems.size(); i++) {
                Blender blender = allItems.get(i);
                // The check stops after the first exact match, and an exact match suppresses the
                // create row. For items "tea" and "green tea", keyword "tea" gives only group 1
                // with both, while "te" also gives a create row for "te".
                if (!exists) {
                    exists = blender.name.equals(keyword);
                }
                // An empty keyword is contained in every name, so the whole list shows when
                // nothing is typed.
                if (blender.name.contains(keyword)) {
                    if (filterList == null) {
                        filterList = groupedResults.get(1);
                        if (filterList == null) {
                            filterList = new ArrayList<>();
                            groupedResults.put(1, filterList);
                        }
                    }
                    filterList.add(blender);
                }
            }
        }

        // The new Blender is only built here, not saved; saving happens when its row is clicked.
        // SparseArray keeps its keys sorted, so this group at key 0 is listed above the matches at
        // key 1.
        if (!exists && !TextUtils.isEmpty(keyword)) {
            Blender blender = new Blender(database, keyword);
            List<Blender> zone = new ArrayList<>(1);
            zone.add(blender);
            groupedResults.put(0, zone);
        }
    }

    private void initView() {
        setTitle(title);

        setContentView(R.layout.app_dialog_list_search);

        Window window = getWindow();
        if (window != null) {
            // Keeps the keyboard hidden when the dialog opens, and pans the window instead of
            // resizing it when the keyboard appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        setCancelable(true); //可以用"返回键"取消
        setCanceledOnTouchOutside(true);

        listView = findViewById(R.id.lv);
        listView.setGroupIndicator(null);
        //禁用group点击
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // Consuming every group click keeps groups from collapsing, so the expansion done
                // in notifyDataSetChanged stays in place.
                return true;
            }
        });
        adapter = new SearchAdapter();
        listView.setAdapter(adapter);

        searchEdit = findViewById(R.id.search_et);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit rebuilds both groups from the cached allItems without querying the
                // database again.
                filterItems();
                adapter.notifyDataSetChanged();
            }
        });
        // Caps the keyword at 32 characters, which also caps the name of any Blender created from
        // it.
        searchEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

        //管理按钮
        TextView doneTv = findViewById(R.id.done_tv);
        doneTv.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Opens the full Blender list screen and closes this dialog without passing a
                // choice to the listener.
                ActivityNavigator.openBlenderList(activity);
                dismiss();
            }
        });

        initData();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the text fires the watcher, which refilters with an empty keyword, so the next
        // showing starts from the full list.
        searchEdit.setText(null);
        keyword = null;
    }

    /**
     * 设置搜索结果选择监听
     */
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }


    private ItemSearchDialog.OnItemSelectedListener listener;


    public interface OnItemSelectedListener {

        void onItemSelected(Blender blender);

    }

    private class SearchAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return groupedResults.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Groups are addressed by index, not key. With both groups present, index 0 is key 0
            // and index 1 is key 1; with only matches, index 0 is key 1.
            return groupedResults.valueAt(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Returns the map key (0 or 1), which getGroupView and getChildView use to tell the
            // create group from the match group.
            return groupedResults.keyAt(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groupedResults.valueAt(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_dialog_list_search_group_item, null);
            }

            Integer group = (Integer) getGroup(groupPosition);

            TextView titleView = convertView.findViewById(R.id.group_tv);

            if (group == 0) {//创建

                titleView.setText(getContext().getResources().getString(R.string.com_create));
            } else if (group == 1) {//全部

                titleView.setText(getContext().getResources().getString(R.string.com_all));
            }

            return convertView;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_dialog_list_search_list_item, null);
            }

            View divider = convertView.findViewById(R.id.divider);
            // Hides the divider below the last row of each group.
            if (childPosition >= (getChildrenCount(groupPosition) - 1)) {
                divider.setVisibility(View.GONE);
            } else {
                divider.setVisibility(View.VISIBLE);
            }

            Integer group = (Integer) getGroup(groupPosition);

            final Blender blender = (Blender) getChild(groupPosition, childPosition);

            TextView nameView = convertView.findViewById(R.id.name_tv);

            View.OnClickListener listener;
            // Any key other than 0 is treated as an existing item. The bold flag is set on each
            // bind because row views are reused between the two groups.
            if (group != 0) {
                nameView.getPaint().setFakeBoldText(false);
                nameView.setText(blender.name);
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEdit);

                        if (ItemSearchDialog.this.listener != null) {
                            ItemSearchDialog.this.listener.onItemSelected(blender);
                        }
                        dismiss();
                    }
                };
            } else {
                nameView.getPaint().setFakeBoldText(true);
                // The create row shows the typed keyword through a format string rather than the
                // Blender's own name.
                nameView.setText(getContext().getResources().getString(R.string.com_create_something, keyword));

                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEdit);

                        //保存新项目
                        BlenderDao.save(database, blender);

                        // Adding the saved Blender to the cache and refiltering makes it an exact
                        // match, so the create row drops out of the list.
                        allItems.add(0, blender);
                        filterItems();
                        adapter.notifyDataSetChanged();


                        if (ItemSearchDialog.this.listener != null) {
                            ItemSearchDialog.this.listener.onItemSelected(blender);
                        }
                        dismiss();
                    }
                };
            }

            convertView.setOnClickListener(listener);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are not selectable; clicks go through the listener set on each row view in
            // getChildView instead.
            return false;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Expands every group after each data change so all rows stay visible. Group clicks
            // are consumed, so the user has no other way to open them.
            for (int i = 0; i < getGroupCount(); i++) {
                listView.expandGroup(i);
            }
        }
    }


}
