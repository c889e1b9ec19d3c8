/*
 * Shows a searchable list of merchants in up to three groups, kept expanded, and reports the
 * chosen merchant to a MerchantSelectListener. loadMerchants reads active merchants from
 * MerchantDao and builds a recent list from the "none" entry plus the first five of them.
 * filterMerchants matches both lists against the search text into groups keyed 0 (create), 1
 * (recent) and 2 (all), which MerchantAdapter renders in key order. selectMerchant marks one
 * merchant through its deleted flag, which the rows show as a check mark. A name that no merchant
 * matches exactly brings up a create row, which saves the merchant when tapped.
 */
package bravevex.lonicera.activity.transactions;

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
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.data.dao.MerchantDao;
import bravevex.lonicera.model.Merchant;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.WideTitleDialog;

/**
 * @Description 交易商户选择对话框
 */
public class MerchantPickerDialog extends WideTitleDialog {
    /**
     * 所有的交易商户列表
     */
    private List<Merchant> allMerchants;

    /**
     * 最近使用的交易商户列表
     */
    private List<Merchant> recentMerchants;

    /**
     * “无”交易商户
     */
    private Merchant noMerchant;

    private BaseExpandableListAdapter adapter;
    /**
     * Optional; when it is null, a tapped row still dismisses the dialog and a created merchant is
     * still saved.
     */
    private MerchantSelectListener listener;
    /**
     * 排好组的交易商户数据
     */
    private SparseArray<List<Merchant>> groups = new SparseArray<>();
    /**
     * 搜索关键字
     */
    private String keyword;
    private SQLiteDatabase database;
    /**
     * 商户搜索框
     */
    private EditText searchEdit;
    /**
     * 商户列表控件
     */
    private ExpandableListView listView;
    private Activity activity;

    /**
     * 构造函数
     *
     * @param activity 界面
     * @param database 数据库
     */
    public MerchantPickerDialog(Activity activity, SQLiteDatabase database) {
        super(activity);
        this.database = database;
        this.activity = activity;
        // noMerchant must exist before initViews, whose reloadMerchants call puts it in the recent
        // list.
        initNoMerchant();
        initViews();
    }

    /**
     * 初始化“无”交易商户项
     */
    private void initNoMerchant() {
        noMerchant = new Merchant();
        // Id -1 marks the "none" entry; selectMerchant relies on this id not being positive.
        noMerchant.merchantId = -1;
        noMerchant.name = getContext().getString(R.string.trans_no_merchant);
        noMerchant.archived = false;
        // deleted serves as the selected flag behind the check mark, so the "none" entry starts
        // unmarked.
        noMerchant.deleted = false;
    }

    /**
     * 加载商户数据并刷新列表
     */
    private void reloadMerchants() {
        // Called at the end of initViews, after adapter and searchEdit exist.
        loadMerchants();
        filterMerchants();
        adapter.notifyDataSetChanged();
    }


    /**
     * 从本地数据库里查询出全部商户，并以“无”商户加上前5个商户作为最近使用
     */
    private void loadMerchants() {
        // The recent list holds the same objects as allMerchants, so a flag set through one list
        // shows in the other.
        allMerchants = MerchantDao.listActive(database);
        recentMerchants = new ArrayList<>();
        recentMerchants.add(noMerchant);
        // With 3 merchants the recent list has 4 entries; with 10 it has 6.
        for (int i = 0, size = Math.min(5, allMerchants.size()); i < size; i++) {
            recentMerchants.add(allMerchants.get(i));
        }
    }

    /**
     * 对商户进行关键字过滤，然后赋值给{groups}列表
     */
    private void filterMerchants() {
        keyword = searchEdit.getText().toString().trim();
        // Groups are rebuilt on each call and get a key only on their first match, so empty groups
        // never show.
        groups.clear();

        boolean containKeyword = false;

        if (recentMerchants != null && !recentMerchants.isEmpty()) {
            List<Merchant> groupMerchants = null;
            for (int i = 0; i < recentMerchants.size(); i++) {
                Merchant merchant = recentMerchants.get(i);
                if (!containKeyword) {
                    // Uses case-sensitive equality against both recent and all merchants,
                    // including the name of the "none" entry.
                    containKeyword = merchant.name.equals(keyword);
                }
                if (StringUtils.containsIgnoreCase(merchant.name, keyword)) {
                    if (groupMerchants == null) {
                        groupMerchants = groups.get(1);
                        if (groupMerchants == null) {
                            groupMerchants = new ArrayList<>();
                            groups.put(1, groupMerchants);
                        }
                    }
                    groupMerchants.add(merchant);
                }
            }
        }

        if (allMerchants != null && !allMerchants.isEmpty()) {
            List<Merchant> groupMerchants = null;
            for (int i = 0; i < allMerchants.size(); i++) {
                Merchant merchant = allMerchants.get(i);
                if (!containKeyword) {
                    containKeyword = merchant.name.equals(keyword);
                }
                if (StringUtils.containsIgnoreCase(merchant.name, keyword)) {
                    if (groupMerchants == null) {
                        groupMerchants = groups.get(2);
                        if (groupMerchants == null) {
                            groupMerchants = new ArrayList<>();
                            groups.put(2, groupMerchants);
                        }
                    }
                    groupMerchants.add(merchant);
                }
            }
        }

        // For example, "cafe" with only "Cafe" existing still gets a create row: an unsaved
        // Merchant named after the keyword.
        if (!containKeyword && !TextUtils.isEmpty(keyword)) {
            Merchant merchant = new Merchant(database, keyword);
            List<Merchant> groupMerchants = new ArrayList<>(1);
            groupMerchants.add(merchant);
            groups.put(0, groupMerchants);
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        setTitle(R.string.app_merchant);
        setContentView(R.layout.transaction_merchant_dialog);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        listView = findViewById(R.id.merchant_lv);
        // No group indicator is drawn; the group click listener and notifyDataSetChanged keep
        // every group open.
        listView.setGroupIndicator(null);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, so tapping a header never collapses its
                // group.
                return true;
            }
        });
        adapter = new MerchantAdapter();
        listView.setAdapter(adapter);

        searchEdit = findViewById(R.id.search_et);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                filterMerchants();
                // Each edit refilters and refreshes, which also expands any newly added groups.
                adapter.notifyDataSetChanged();
            }
        });
        // The search text, and with it any new merchant name, is capped at 32 characters.
        searchEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

        findViewById(R.id.done_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens merchant management and then closes the dialog.
                ActivityNavigator.openMerchant(activity);
                dismiss();
            }
        });


        reloadMerchants();
    }

    /**
     * 根据商户id在对话框中标记出选择的商户
     *
     * @param merchantId 商户id
     */
    public void selectMerchant(long merchantId) {
        // Marks entries by setting deleted; the scan of recents stops at the first match and
        // scrolls to the top.
        boolean isSelect = false;
        for (int i = 0; i < recentMerchants.size(); i++) {
            Merchant merchant = recentMerchants.get(i);
            // When both ids are zero or negative the entry is marked, so merchantId 0 marks the
            // "none" entry (id -1) at the first index.
            if (merchantId > 0 || merchant.merchantId > 0) {
                merchant.deleted = merchant.merchantId == merchantId;
            } else {
                merchant.deleted = true;
            }

            if (merchant.deleted) {
                isSelect = true;
                listView.setSelection(0);
                break;
            }
        }


        // Every merchant in allMerchants is reset or marked, which also sets the recents left
        // after the break, since they are the same objects.
        for (int i = 0; i < allMerchants.size(); i++) {
            Merchant merchant = allMerchants.get(i);
            merchant.deleted = merchant.merchantId == merchantId;
            if (merchant.deleted && !isSelect) {
                // Scrolls only when no recent entry matched; for example, 6 recent entries and a
                // match at index 2 give position 9.
                listView.setSelection(recentMerchants.size() + 1 + i);
                isSelect = true;
            }
        }

        // The refresh redraws the check marks.
        adapter.notifyDataSetChanged();
    }

    public void setOnMerchantSelectedListener(MerchantSelectListener listener) {
        this.listener = listener;
    }

    public interface MerchantSelectListener {
        /**
         * 某个交易商户被选择
         *
         * @param merchant 选择的交易商户
         */
        void onMerchantSelected(Merchant merchant);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the text fires the watcher, so the dialog opens next time with the unfiltered
        // groups.
        searchEdit.setText(null);
        keyword = null;
    }

    private class MerchantAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // valueAt indexes the SparseArray in key order, so group position 0 is the lowest key
            // present, not always the create group.
            return groups.valueAt(groupPosition).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.transaction_merchant_list_item, null);
            }

            View dividerView = view.findViewById(R.id.divider);
            // The divider is hidden on the last row of each group.
            if (childPosition >= getChildrenCount(groupPosition) - 1) {
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }

            Integer group = (Integer) getGroup(groupPosition);
            final Merchant merchant = (Merchant) getChild(groupPosition, childPosition);

            TextView merchantView = view.findViewById(R.id.merchant_tv);
            TextView selectedView = view.findViewById(R.id.selected_tv);
            View.OnClickListener listener;
            if (group == 0) {
                merchantView.getPaint().setFakeBoldText(true);
                selectedView.setVisibility(View.GONE);
                // The label uses the keyword field, which holds the text the placeholder merchant
                // was created with.
                merchantView.setText(getContext().getResources().getString(R.string.trans_create_merchant, keyword));
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEdit);
                        // The merchant is saved only at this point; putting it at the front of
                        // both lists and refiltering shows it without reading the database again.
                        MerchantDao.save(database, merchant);
                        recentMerchants.add(0, merchant);
                        allMerchants.add(0, merchant);
                        filterMerchants();
                        adapter.notifyDataSetChanged();

                        if (MerchantPickerDialog.this.listener != null) {
                            MerchantPickerDialog.this.listener.onMerchantSelected(merchant);
                        }
                        dismiss();
                    }
                };
            } else {
                merchantView.getPaint().setFakeBoldText(false);
                // deleted marks the merchant chosen through selectMerchant.
                if (merchant.deleted) {
                    selectedView.setVisibility(View.VISIBLE);
                    selectedView.setText("✓");
                } else {
                    selectedView.setVisibility(View.GONE);
                }

                merchantView.setText(merchant.name);
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        KeyboardUtils.hideKeyboard(searchEdit);
                        if (MerchantPickerDialog.this.listener != null) {
                            MerchantPickerDialog.this.listener.onMerchantSelected(merchant);
                        }
                        dismiss();
                    }
                };
            }

            view.setOnClickListener(listener);

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.valueAt(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Group objects are the SparseArray keys 0, 1 or 2, boxed as Integer.
            return groups.keyAt(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.transaction_merchant_group_item, null);
            }

            Integer group = (Integer) getGroup(groupPosition);
            TextView groupView = view.findViewById(R.id.group_tv);
            if (group == 0) {
                groupView.setText(getContext().getResources().getString(R.string.trans_create));
            } else if (group == 1) {
                groupView.setText(getContext().getResources().getString(R.string.trans_recent));
            } else if (group == 2) {
                groupView.setText(getContext().getResources().getString(R.string.trans_all_merchants));
            }
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are not selectable through the list; each row's own click listener handles
            // taps.
            return false;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            for (int i = 0, size = getGroupCount(); i < size; i++) {
                listView.expandGroup(i);
            }
        }
    }
}
