/*
 * Shows a dialog for choosing a merchant, creating one from the search text, or deleting one. At
 * construction a background task loads every merchant from the database and takes the first few as
 * the recent list. Each edit of the search field rebuilds a grouped view of matches (create,
 * recent, all), which the expandable list adapter reads by index with every group kept expanded.
 * Picking a row saves the merchant through MerchantDao, tells the listener, and dismisses the
 * dialog. The merchant lists stay null until loading ends, so code that reads them checks for
 * null.
 */
package bravevex.lonicera.activity.transactions;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.data.bean.Merchant;
import bravevex.lonicera.data.db.MerchantDao;
import bravevex.lonicera.widget.EmojiFilter;
import bravevex.lonicera.widget.NoTitleConfirmDialog;
import bravevex.lonicera.widget.TitleDialog;

/**
 * 选择、新建和删除商家的Dialog
 */
public class MerchantDialog extends TitleDialog {

    /**
     * Group keys in data. SparseArray keeps keys in ascending order, so groups always appear as
     * create, then recent, then all.
     */
    private static final int CREATE = 0;
    private static final int RECENT = 1;
    private static final int ALL = 2;

    //最多显示的最近的商家个数
    private static final int RECENT_MERCHANT_COUNT = 8;

    /**
     * Passed to every MerchantDao call, both in the load task and in the click handlers.
     */
    private SQLiteDatabase database;
    private OnMerchantSelectedListener merchantSelectedListener;
    private EditText searchET;
    private ProgressBar progressBar;
    private ExpandableListView merchantLV;
    /**
     * Live lists the UI reads; both stay null until LoadMerchantTask.onPostExecute assigns them.
     */
    private List<Merchant> recentMerchants;
    private List<Merchant> allMerchants;
    // Filled by loadData on the background thread and handed over in onPostExecute.
    private List<Merchant> loadedRecentMerchants;
    private List<Merchant> loadedAllMerchants;
    /**
     * Maps a group key to the merchants shown under it. A missing key hides that group. Only
     * updateData rebuilds it.
     */
    private SparseArray<List<Merchant>> data = new SparseArray<>();
    private BaseExpandableListAdapter adapter;
    /**
     * Trimmed search text from the last updateData; the create row's label uses it.
     */
    private String pattern;
    private NoTitleConfirmDialog deleteDialog;

    /**
     * Each constructor stores database before initView, because initView starts the load task that
     * reads it.
     */
    public MerchantDialog(Context context, int themeResId, SQLiteDatabase database) {
        super(context, themeResId);
        this.database = database;
        initView();
    }

    public MerchantDialog(Context context, SQLiteDatabase database) {
        super(context);
        this.database = database;
        initView();
    }

    public MerchantDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener, SQLiteDatabase database) {
        super(context, cancelable, cancelListener);
        this.database = database;
        initView();
    }

    /**
     * Runs on the background thread and writes only the loaded fields, never the live lists the UI
     * thread reads. Recent is the first RECENT_MERCHANT_COUNT entries in DAO order: 20 merchants
     * give 8 recents, 3 give 3, and none give an empty list.
     */
    private void loadData() {
        loadedAllMerchants = MerchantDao.getAllMerchants(database);
        loadedRecentMerchants = new ArrayList<>();
        int count = Math.min(RECENT_MERCHANT_COUNT, loadedAllMerchants.size());
        for (int i = 0; i < count; i++) {
            loadedRecentMerchants.add(loadedAllMerchants.get(i));
        }
    }

    /**
     * With empty text only the recent group is shown. Otherwise matching is a case-sensitive
     * substring test. For example, "Tea" with recents [Tea Shop] and all [Tea Shop, Milk Tea]
     * gives RECENT=[Tea Shop] and ALL=[Tea Shop, Milk Tea]. No name equals "Tea" exactly, so a
     * CREATE row is added too.
     */
    private void updateData() {
        pattern = searchET.getText().toString().trim();

        data.clear();

        if (TextUtils.isEmpty(pattern)) {
            if (recentMerchants != null && !recentMerchants.isEmpty()) {
                data.put(RECENT, recentMerchants);
            }
        } else {
            // Set once any name in either list equals the text exactly; an exact match suppresses
            // the create row.
            boolean fullMatch = false;

            if (recentMerchants != null && !recentMerchants.isEmpty()) {
                List<Merchant> recents = null;
                for (int i = 0; i < recentMerchants.size(); i++) {
                    Merchant merchant = recentMerchants.get(i);
                    if (!fullMatch) {
                        fullMatch = merchant.name.equals(pattern);
                    }
                    if (merchant.name.contains(pattern)) {
                        // A group list is made only on the first match, so groups with no matches
                        // are never added to data.
                        if (recents == null) {
                            recents = data.get(RECENT);
                            if (recents == null) {
                                recents = new ArrayList<>();
                                data.put(RECENT, recents);
                            }
                        }
                        recents.add(merchant);
                    }
                }
            }

            if (allMerchants != null && !allMerchants.isEmpty()) {
                List<Merchant> alls = null;
                for (int i = 0; i < allMerchants.size(); i++) {
                    Merchant merchant = allMerchants.get(i);
                    if (!fullMatch) {
                        fullMatch = merchant.name.equals(pattern);
                    }
                    if (merchant.name.contains(pattern)) {
                        if (alls == null) {
                            alls = data.get(ALL);
                            if (alls == null) {
                                alls = new ArrayList<>();
                                data.put(ALL, alls);
                            }
                        }
                        alls.add(merchant);
                    }
                }
            }

            // This merchant is only built in memory with the current time; nothing is stored until
            // its row is clicked. Before loading ends both lists are null, so any non-empty text
            // yields just this group.
            if (!fullMatch) {
                Merchant newMerchant = new Merchant(pattern, System.currentTimeMillis());
                List<Merchant> news = new ArrayList<>(1);
                news.add(newMerchant);
                data.put(CREATE, news);
            }
        }
    }

    private void initView() {
        setTitle(R.string.app_merchant);
        setContentView(R.layout.transaction_merchant_dialog);
        // Keeps the keyboard from popping up when the dialog first shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        merchantLV = findViewById(R.id.merchant_lv);
        merchantLV.setGroupIndicator(null);
        // Returning true consumes group clicks, so the groups that notifyDataSetChanged expands
        // cannot be collapsed.
        merchantLV.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                //禁止组的扩展和折叠
                return true;
            }
        });

        adapter = new MerchantAdapter();
        merchantLV.setAdapter(adapter);

        searchET = findViewById(R.id.search_et);
        progressBar = findViewById(R.id.progressBar);

        searchET.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-filters and refreshes the list right away.
                updateData();
                adapter.notifyDataSetChanged();
            }
        });
        // Caps input at 32 characters, which also bounds the names of created merchants.
        searchET.setFilters(new InputFilter[]{new EmojiFilter(), new InputFilter.LengthFilter(32)});

        // Loading starts as soon as the dialog is constructed, not when it is shown.
        new LoadMerchantTask().execute();
    }

    /**
     * 设置默认的商家
     *
     * @param name 商家
     */
    public void setMerchant(String name) {
        // setText fires the watcher, so the list immediately filters to this name.
        searchET.setText(name);
    }

    /**
     * One confirm dialog is reused. Its done button is rebound on each call so that it acts on the
     * merchant just tapped.
     */
    private void showDeleteMerchantDialog(final Merchant merchant) {
        if (deleteDialog == null) {
            deleteDialog = new NoTitleConfirmDialog(getContext());
            deleteDialog.setMessage(R.string.trans_delete_merchant_hint);
        }

        if (deleteDialog.isShowing()) {
            //如果当前已经在展示了，就不重复展示
            return;
        }

        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();

                // Removes the row from the database first, then from both in-memory lists, then
                // re-filters with the current text so the row disappears.
                MerchantDao.delete(database, merchant.id);

                recentMerchants.remove(merchant);
                allMerchants.remove(merchant);
                updateData();
                adapter.notifyDataSetChanged();
            }
        });
        deleteDialog.show();
    }

    @Override
    public void dismiss() {
        // Clearing the text fires the watcher, which rebuilds data with empty text so the next
        // showing starts on the recent group. pattern is then set to null after that rebuild.
        super.dismiss();
        searchET.setText(null);
        pattern = null;
    }

    public void setOnMerchantSelectedListener(OnMerchantSelectedListener merchantSelectedListener) {
        this.merchantSelectedListener = merchantSelectedListener;
    }

    public interface OnMerchantSelectedListener {
        void onMerchantSelected(Merchant merchant);
    }

    /**
     * onPreExecute shows the spinner, doInBackground loads off the UI thread, and onPostExecute
     * publishes the lists and refreshes the view back on the UI thread.
     */
    private class LoadMerchantTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The lists are handed over only here, on the UI thread, so updateData never sees a
            // half-filled list.
            allMerchants = loadedAllMerchants;
            recentMerchants = loadedRecentMerchants;
            updateData();
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadData();
            return null;
        }
    }

    /**
     * Group positions index data in key order; getGroup returns the Integer key, which the views
     * use to pick a header and row behaviour.
     */
    private class MerchantAdapter extends BaseExpandableListAdapter {

        @Override
        public int getGroupCount() {
            return data.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return data.valueAt(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return data.keyAt(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return data.valueAt(groupPosition).get(childPosition);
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

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A recycled view is reused when given; otherwise the layout is inflated without a
            // parent.
            View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.transaction_merchant_group_item, null);
            Integer value = (Integer) getGroup(groupPosition);
            TextView groupTV = v.findViewById(R.id.group_tv);

            // Auto-unboxing compares the key's value, not the Integer reference.
            if (value == CREATE) {
                groupTV.setText(getContext().getResources().getString(R.string.trans_create));
            } else if (value == RECENT) {
                groupTV.setText(getContext().getResources().getString(R.string.trans_recents));
            } else if (value == ALL) {
                groupTV.setText(getContext().getResources().getString(R.string.trans_all_merchants));
            }

            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.transaction_merchant_list_item, null);
            Integer value = (Integer) getGroup(groupPosition);
            final Merchant merchant = (Merchant) getChild(groupPosition, childPosition);

            TextView nameTV = v.findViewById(R.id.merchant_tv);
            TextView deleteTV = v.findViewById(R.id.delete_tv);

            // Existing merchants get a delete button and a row click. The click runs
            // MerchantDao.update, then notifies the listener, then dismisses.
            if (value != CREATE) {
                nameTV.setText(merchant.name);
                deleteTV.setVisibility(View.VISIBLE);
                deleteTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteMerchantDialog(merchant);
                    }
                });

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MerchantDao.update(database, merchant);

                        if (merchantSelectedListener != null) {
                            merchantSelectedListener.onMerchantSelected(merchant);
                        }

                        dismiss();
                    }
                });
            } else {
                deleteTV.setVisibility(View.GONE);
                // The label formats the current search text into the create string.
                nameTV.setText(getContext().getResources().getString(R.string.trans_create_merchant, pattern));

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the new merchant, then puts it at the front of both lists if they
                        // are loaded, before the listener runs and the dialog closes.
                        MerchantDao.addOrUpdate(database, merchant);
                        // The new merchant goes to the front of both lists, once they are loaded,
                        // before the listener runs and the dialog closes.
                        if (recentMerchants != null) {
                            recentMerchants.add(0, merchant);
                            // Keeps the recent list at most RECENT_MERCHANT_COUNT long: 8 entries
                            // plus the new one make 9, so the last is dropped.
                            while (recentMerchants.size() > RECENT_MERCHANT_COUNT) {
                                recentMerchants.remove(recentMerchants.size() - 1);
                            }
                        }
                        if (allMerchants != null) {
                            allMerchants.add(0, merchant);
                        }
                        updateData();
                        adapter.notifyDataSetChanged();

                        if (merchantSelectedListener != null) {
                            merchantSelectedListener.onMerchantSelected(merchant);
                        }

                        dismiss();
                    }
                });
            }

            return v;
        }

        /**
         * Re-expands every group after each data change, since group clicks are consumed and
         * groups could not be opened otherwise.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            //展开所有组
            for (int i = 0; i < getGroupCount(); i++) {
                merchantLV.expandGroup(i);
            }
        }

    }

}
