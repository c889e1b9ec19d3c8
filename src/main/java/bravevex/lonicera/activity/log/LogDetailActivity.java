/*
 * Shows the entries of one change commit received in the intent. They are filtered by operation
 * type, by data name and by each entry's role visibility for the commit's account book, and sorted
 * newest first. onCreate reads the commit and any saved filters, builds the views, then loads the
 * matching data records in a task, attaches trackable entries to change trackers and rebuilds the
 * list. Tapping a row opens a menu to view its data or change its role; a long press enters edit
 * mode, where taps toggle selection and the edit bar hides or re-roles all selected entries. Every
 * role change backs up the commit and saves it through CommitUpdater. A failed save restores the
 * backup; a successful one sets hasUpdate, which is returned to the caller on back.
 */
package bravevex.lonicera.activity.log;


import bravevex.lonicera.R;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.member.MemberRole;
import bravevex.lonicera.data.sync.ChangeTracker;
import bravevex.lonicera.data.sync.DataInfo;
import bravevex.lonicera.data.sync.DataQuery;
import bravevex.lonicera.data.sync.EntryUtils;
import bravevex.lonicera.db.init.sqlcoding.SqlStatement;
import bravevex.lonicera.widget.AutoLinefeedLayout;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.CompareUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.OptionDialog;

public class LogDetailActivity extends TitleActivity {
    /**
     * Each menu field holds the dialog last shown. It is dismissed before a new one is built and
     * again in onDestroy.
     */
    public OptionDialog sqlTypeMenu;
    public OptionDialog dataNameMenu;
    public OptionDialog entryMenu;
    public OptionDialog batchMenu;

    /**
     * Deserialized from the "commit" extra; its entries list is the full, unfiltered source that
     * refreshList filters.
     */
    public ChangeTracker.Commit commit;
    /**
     * Becomes true after any successful save and is sent back as the "hasUpdate" result extra.
     */
    public boolean hasUpdate;
    /**
     * Filtered and sorted subset of commit.entries backing EntryAdapter; only refreshList rebuilds
     * it.
     */
    public final List<ChangeTracker.Entry> entries = new ArrayList<>();
    public EntryAdapter adapter;
    public ListView listView;
    public TextView emptyView;

    /**
     * Account book with the commit's bookId, passed to every role visibility and count check.
     */
    public AccountBook book = null;

    /**
     * Operation filter, where null shows every type. It is saved and restored across recreation
     * together with dataName and inEditMode.
     */
    public SqlStatement.SqlType sqlType = null;
    public TextView sqlTypeView;
    /**
     * Data name filter, where null or empty shows every name.
     */
    public String dataName = null;
    public TextView dataNameView;

    /**
     * While true, row taps toggle selection, rows show check boxes and the edit bar is visible.
     */
    public boolean inEditMode = false;
    public View editBar;
    public ImageView selectAllIcon;
    public TextView selectedCountView;

    /**
     * Only entries in the current filtered list are unselected. This is why refreshList calls it
     * before clearing and rebuilding entries.
     */
    private void clearSelection() {
        for (ChangeTracker.Entry entry : entries) {
            entry.selected = false;
        }
        selectAllIcon.setImageResource(R.drawable.ic_unchecked);
        selectedCountView.setText(R.string.select_all);
    }

    private int countSelected() {
        int count = 0;
        for (ChangeTracker.Entry entry : entries) {
            if (entry.selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a new list of the selected entries in display order, used as the target of batch
     * changes.
     */
    private List<ChangeTracker.Entry> collectSelected() {
        List<ChangeTracker.Entry> result = new ArrayList<>();
        for (ChangeTracker.Entry entry : entries) {
            if (entry.selected) {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * The intent must carry a Serializable "commit" extra, since commit.dataInfo is read straight
     * away. Saved state, when present, restores the two filters and edit mode.
     */
    private void readArguments(Bundle savedInstanceState) {
        Intent intent = getIntent();
        commit = (ChangeTracker.Commit) intent.getSerializableExtra("commit");
        this.book = AccountBookDao.findById(getUserDatabase(), commit.dataInfo.bookId);

        if (savedInstanceState != null) {
            this.sqlType = (SqlStatement.SqlType) savedInstanceState.getSerializable("sqlType");
            this.dataName = savedInstanceState.getString("dataName", null);
            this.inEditMode = savedInstanceState.getBoolean("isInEditMode", false);
        }
    }

    private void initViews() {
        showBackArrow();
        setBackClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                onBackPressed();
            }
        });
        setTitleText(commit.getTitle());

        emptyView = findViewById(R.id.empty);

        listView = findViewById(R.id.list);
        // The footer is inflated without a parent, so it is only attached when addFooterView adds
        // it to the list.
        View listFootView = LayoutInflater.from(LogDetailActivity.this).inflate(R.layout.list_footer, null, false);
        TextView tipsView = listFootView.findViewById(R.id.tips);
        // The tip padding is 16 dp in pixels: twice that on each side, that amount at the bottom
        // and none on top.
        int padding = DensityUtils.dpToPx(getApplicationContext(), 16);
        tipsView.setPadding(padding * 2, 0, padding * 2, padding);
        tipsView.setText(R.string.log_detail_tips);
        listView.addFooterView(listFootView);
        adapter = new EntryAdapter();
        listView.setAdapter(adapter);

        AutoLinefeedLayout tagsLayout = findViewById(R.id.tags_layout);
        tagsLayout.setDividerHorizontal(DensityUtils.dpToPx(this, 8));
        tagsLayout.setDividerVertical(DensityUtils.dpToPx(this, 8));

        sqlTypeView = findViewById(R.id.sql_type);
        sqlTypeView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showSqlTypeMenu();
            }
        });
        dataNameView = findViewById(R.id.data_name);
        dataNameView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showDataNameMenu();
            }
        });

        // These placeholder labels are replaced by refreshList once a filter is set.
        sqlTypeView.setText(R.string.operation);
        dataNameView.setText(R.string.data_name);

        editBar = findViewById(R.id.edit_bar);

        selectAllIcon = findViewById(R.id.select_all_icon);
        selectedCountView = findViewById(R.id.selected_count);

        TextView modifyView = findViewById(R.id.modify);
        TextView cancelView = findViewById(R.id.cancel);
        TextView deleteView = findViewById(R.id.delete);

        // Deleting gives the selected entries the INVISIBLE role after a confirm dialog. With
        // nothing selected it returns before any dialog.
        deleteView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                int count = countSelected();
                if (count <= 0) {
                    return;
                }

                showConfirm(
                        getString(R.string.delete),
                        getString(R.string.delete_logs_hint, count),
                        getString(R.string.delete),
                        true,
                        new ThrottledClickListener() {
                            @Override
                            public void onThrottledClick(View v) {
                                dismissConfirmDialog();
                                // The selection is collected when the user confirms, and the
                                // entries are passed as they are, without the root-entry expansion
                                // that applyEntryStatus does.
                                applyEntriesStatus(collectSelected(), MemberRole.INVISIBLE);
                            }
                        }
                );
            }
        });
        // Selects every entry unless all are already selected, in which case it clears. With 4
        // entries and 2 selected it selects all; with 4 of 4 it clears; with 0 entries, 0 < 0
        // fails and it clears.
        selectAllIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                int count = countSelected();
                int total = entries.size();
                if (count < total) {
                    selectAll();
                } else {
                    clearSelection();
                }
                // Row check icons are only drawn in getView, so the list must be redrawn after a
                // bulk change.
                adapter.notifyDataSetChanged();
            }
        });
        cancelView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                setEditMode(false);
            }
        });
        // The batch role menu opens only when at least one entry is selected.
        modifyView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                int count = countSelected();
                if (count <= 0) {
                    return;
                }

                showBatchMenu();
            }
        });

        // Applies the restored edit mode. When it is false this also hides the edit bar and clears
        // selection.
        setEditMode(inEditMode);
    }

    /**
     * Shows a checked icon with the select-all label only when the list is non-empty and every
     * entry is selected. Otherwise the icon is unchecked and the label shows the count only when
     * it is above 1 and below the total. With 5 entries: 0 or 1 selected shows the select-all
     * label, 3 shows "3" and 5 shows the checked state.
     */
    private void updateSelectionTitle() {
        int count = countSelected();
        int total = entries.size();

        if (total > 0 && count >= total) {
            selectAllIcon.setImageResource(R.drawable.ic_checked);
            selectedCountView.setText(R.string.select_all);
            return;
        }

        selectAllIcon.setImageResource(R.drawable.ic_unchecked);
        if (count > 1 && count < total) {
            selectedCountView.setText(String.valueOf(count));
        } else {
            selectedCountView.setText(R.string.select_all);
        }
    }

    /**
     * Rebuilds entries from scratch whenever a filter changes or loading ends. Every entry must
     * pass all three checks: operation type, data name and role visibility for book.
     */
    private void refreshList() {
        // Must run before entries.clear(), because clearSelection only walks the current list.
        clearSelection();

        if (sqlType == null) {
            sqlTypeView.setText(R.string.operation);
        } else {
            sqlTypeView.setText(sqlType.getName(this));
        }

        boolean hasDataName = !TextUtils.isEmpty(dataName);
        if (!hasDataName) {
            dataNameView.setText(R.string.data_name);
        } else {
            dataNameView.setText(dataName);
        }

        entries.clear();
        for (ChangeTracker.Entry entry : commit.entries) {
            if (!entry.matchesSqlType(sqlType)) {
                continue;
            }

            if (!entry.matchesDataName(this, dataName)) {
                continue;
            }

            if (!entry.role.isVisible(book)) {
                continue;
            }

            entries.add(entry);
        }
        if (!entries.isEmpty()) {
            // Newest first; entries with the same time are ordered by their sort keys.
            Collections.sort(entries, new Comparator<ChangeTracker.Entry>() {
                @Override
                public int compare(ChangeTracker.Entry o1, ChangeTracker.Entry o2) {
                    long value1 = o1.getTime();
                    long value2 = o2.getTime();
                    if (value1 == value2) {
                        return CompareUtils.compare(true,
                                o1.getSortName(), o1.getSortId(),
                                o2.getSortName(), o2.getSortId()
                        );
                    }
                    // Negated so larger times come first: times 200 and 100 give -compare(200,
                    // 100) = -1, so 200 sorts first.
                    return -Long.compare(value1, value2);
                }
            });
        }
        // The empty view replaces the list whenever the filters leave no entry, so the adapter is
        // not notified in that case.
        boolean isEmpty = entries.isEmpty();
        if (isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            adapter.notifyDataSetChanged();
            // After 50 ms the inherited handler scrolls the list back to its first row, so a new
            // filter starts at the top.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionFromTop(0, 0);
                }
            }, 50);
        }
    }

    /**
     * The caller must still notify the adapter for the row check icons to change.
     */
    private void selectAll() {
        for (ChangeTracker.Entry entry : entries) {
            entry.selected = true;
        }
        updateSelectionTitle();
    }

    /**
     * Leaving edit mode also drops every selection. In both cases the adapter redraws, so rows
     * switch between status bars and check boxes.
     */
    private void setEditMode(boolean isEditMode) {
        this.inEditMode = isEditMode;
        if (isEditMode) {
            editBar.setVisibility(View.VISIBLE);
        } else {
            editBar.setVisibility(View.GONE);
            clearSelection();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Called after a row's selection changes. The setEditMode(true) call is what lets a long press
     * start edit mode, and it also redraws the rows.
     */
    public void notifySelectionChanged() {
        updateSelectionTitle();
        setEditMode(true);
    }

    /**
     * Through TaskExecutor: onStart shows a wait dialog, getResult queries and attaches entries to
     * trackers, and onResult dismisses the dialog and calls refreshList.
     */
    private void loadEntries() {
        TaskExecutor.execute(new AsyncCallback<Void>() {
            @Override
            public void onStart() {
                showWaitDialog();
            }

            @Override
            public Void getResult() {
                List<DataInfo> dataInfos = queryEntries();
                // With no matching records no entry is tracked, but onResult still builds the
                // list.
                if (dataInfos == null || dataInfos.isEmpty()) {
                    return null;
                }

                // Attach every trackable entry of the commit to the first tracker that accepts it.
                Map<String, ChangeTracker> idChangeTrackers = new HashMap<>();
                for (ChangeTracker.Entry entry : commit.entries) {
                    // Entries with no statement, or with a statement that is not trackable, are
                    // never offered to a tracker.
                    if (entry.statement == null || !entry.statement.isTrackable()) {
                        continue;
                    }
                    for (DataInfo dataInfo : dataInfos) {
                        // Trackers are created on first use for each data id, so records sharing
                        // an id share one tracker. The search for an entry stops at the first
                        // tracker whose track returns true.
                        ChangeTracker tracker = idChangeTrackers.get(dataInfo.id);
                        if (tracker == null) {
                            tracker = new ChangeTracker(dataInfo);
                            idChangeTrackers.put(dataInfo.id, tracker);
                        }

                        if (tracker.track(entry)) {
                            break;
                        }
                    }
                }
                return null;
            }

            @Override
            public void onResult(Void result) {
                dismissWaitDialog();
                refreshList();
            }
        }, 0);
    }

    /**
     * Queries the database of the commit's book for records with the commit's dataInfo key, with
     * the other arguments passed as null, -1L and -1.
     */
    public final List<DataInfo> queryEntries() {
        SQLiteDatabase database = getBookDatabase(commit.dataInfo.bookId);
        DataInfo dataInfo = commit.dataInfo;
        return DataQuery.query(database, dataInfo.bookId, null, -1L, dataInfo.key, -1);
    }

    /**
     * Replaces any open entry menu. The view-data option is added only if the entry's role allows
     * opening for book; the role options follow.
     */
    public final void showEntryMenu(final ChangeTracker.Entry entry) {
        if (this.entryMenu != null) {
            this.entryMenu.dismiss();
        }
        this.entryMenu = new OptionDialog(this);
        this.entryMenu.setCancelable(true);
        this.entryMenu.setCanceledOnTouchOutside(true);
        this.entryMenu.setTitle(entry.getTitle(this));
        this.entryMenu.setShowCloseButton(true);

        if (entry.role.canOpenData(book)) {
            this.entryMenu.addOption(
                    getString(R.string.view_data),
                    getString(R.string.view_data_desc),
                    new EntryClickListener(this, entry)
            );
        }

        String[] descs = this.getResources().getStringArray(R.array.role_names);
        String[] details = this.getResources().getStringArray(R.array.role_descs);
        // The loop runs backwards so the last role name is listed first. Each option still passes
        // its own array index to MemberRole.fromValue, so role_names and role_descs must follow role
        // value order.
        for (int i = descs.length - 1; i >= 0; i--) {
            final int index = i;
            this.entryMenu.addOption(
                    descs[i],
                    details[i],
                    new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            // If the chosen role equals the entry's current role, applyEntryStatus
                            // returns without saving.
                            applyEntryStatus(entry, MemberRole.fromValue(index));
                        }
                    }
            );
        }
        this.entryMenu.show();
    }

    /**
     * Lists each data name of the commit with its entry count for book, then inserts an All option
     * at the top whose count is the sum. For example, names counted 3 and 2 show All as 5. Names
     * come in the order getDataNames returns them.
     */
    public void showDataNameMenu() {
        if (this.dataNameMenu != null) {
            this.dataNameMenu.dismiss();
        }
        this.dataNameMenu = new OptionDialog(this);
        this.dataNameMenu.setCancelable(true);
        this.dataNameMenu.setCanceledOnTouchOutside(true);
        this.dataNameMenu.setTitle(R.string.data_name);

        int total = 0;
        List<String> dataNames = commit.getDataNames(this);
        if (dataNames != null && !dataNames.isEmpty()) {
            for (int i = 0; i < dataNames.size(); i++) {
                final String dataName = dataNames.get(i);
                int count = commit.countByDataName(this, dataName, book);
                total += count;
                this.dataNameMenu.addOption(dataName, String.valueOf(count), new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Refreshes only when the choice differs from the current filter,
                        // comparing null-safely.
                        if (!StringUtils.equalsNullSafe(LogDetailActivity.this.dataName, dataName)) {
                            LogDetailActivity.this.dataName = dataName;
                            refreshList();
                        }
                    }
                });
            }
        }

        // The All option is inserted at position 0 after the loop, because only then is the total
        // known.
        this.dataNameMenu.insertOption(0, getString(R.string.all), String.valueOf(total), null, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // All clears the filter and refreshes only if a name filter was set.
                if (!TextUtils.isEmpty(LogDetailActivity.this.dataName)) {
                    LogDetailActivity.this.dataName = null;
                    refreshList();
                }
            }
        });

        this.dataNameMenu.show();
    }

    /**
     * Uses the same reversed role list as the entry menu, but each option applies its role
     * straight to the selected entries, without root expansion.
     */
    public final void showBatchMenu() {
        if (this.batchMenu != null) {
            this.batchMenu.dismiss();
        }

        this.batchMenu = new OptionDialog(this);
        this.batchMenu.setCancelable(true);
        this.batchMenu.setCanceledOnTouchOutside(true);
        this.batchMenu.setTitle(R.string.batch_modify);
        this.batchMenu.setShowCloseButton(true);

        String[] descs = this.getResources().getStringArray(R.array.role_names);
        String[] details = this.getResources().getStringArray(R.array.role_descs);
        for (int i = descs.length - 1; i >= 0; i--) {
            final int index = i;
            this.batchMenu.addOption(
                    descs[i],
                    details[i],
                    new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            applyEntriesStatus(collectSelected(), MemberRole.fromValue(index));
                        }
                    }
            );
        }
        this.batchMenu.show();
    }

    /**
     * Array index i maps to SqlType.fromValue(i + 1), so sql_type_names must follow type values
     * starting at 1. Index 0, for example, filters by value 1. The All option on top shows the sum
     * of the counts.
     */
    public void showSqlTypeMenu() {
        if (this.sqlTypeMenu != null) {
            this.sqlTypeMenu.dismiss();
        }
        this.sqlTypeMenu = new OptionDialog(this);
        this.sqlTypeMenu.setCancelable(true);
        this.sqlTypeMenu.setCanceledOnTouchOutside(true);
        this.sqlTypeMenu.setTitle(R.string.operation);

        int total = 0;
        String[] sqlTypeNames = this.getResources().getStringArray(R.array.sql_type_names);
        if (sqlTypeNames != null && sqlTypeNames.length > 0) {
            for (int i = 0; i < sqlTypeNames.length; i++) {
                final String sqlTypeName = sqlTypeNames[i];
                final int index = i;
                int count = commit.countBySqlType(SqlStatement.SqlType.fromValue(i + 1), book);
                this.sqlTypeMenu.addOption(sqlTypeName, String.valueOf(count), new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        SqlStatement.SqlType s = SqlStatement.SqlType.fromValue(index + 1);
                        // Refreshes only when the chosen type is not the one already set.
                        if (sqlType != s) {
                            sqlType = s;
                            refreshList();
                        }
                    }
                });
                total += count;
            }
        }

        this.sqlTypeMenu.insertOption(0, getString(R.string.all), String.valueOf(total), null, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (LogDetailActivity.this.sqlType != null) {
                    LogDetailActivity.this.sqlType = null;
                    refreshList();
                }
            }
        });

        this.sqlTypeMenu.show();
    }

    /**
     * Does nothing if the entry already has the target role. Otherwise the role goes to the root
     * entries that EntryUtils finds for it, not only to the tapped entry.
     */
    public final void applyEntryStatus(ChangeTracker.Entry entry, MemberRole targeRole) {
        if (entry.role == targeRole) {
            return;
        }

        List<ChangeTracker.Entry> rootEntries = EntryUtils.getRootEntries(entry);
        applyEntriesStatus(rootEntries, targeRole);
    }

    /**
     * A null or empty list returns before any backup is taken. The roles change in memory first,
     * then CommitUpdater saves the commit and reports through the callback.
     */
    public final void applyEntriesStatus(List<ChangeTracker.Entry> rootEntries, MemberRole targeRole) {
        if (rootEntries == null || rootEntries.isEmpty()) {
            return;
        }

        // The backup must come before setRole, so that restore can put back the old roles if the
        // save fails.
        commit.backup();
        for (ChangeTracker.Entry rootEntry : rootEntries) {
            rootEntry.setRole(targeRole);
        }
        CommitUpdater updater = new CommitUpdater(this, commit.dataInfo, commit);
        updater.setCallback(new CommitUpdater.Callback() {
            @Override
            public void onResult(boolean result) {
                if (!result) {
                    commit.restore();
                    return;
                }

                // The list is only redrawn, not refiltered, so an entry hidden with INVISIBLE
                // stays listed and is drawn in the disabled color.
                hasUpdate = true;
                adapter.notifyDataSetChanged();
            }
        });
        updater.execute();
    }

    /**
     * The first back press only leaves edit mode. A later one finishes with RESULT_OK and the
     * hasUpdate flag.
     */
    @Override
    public void onBackPressed() {
        if (inEditMode) {
            setEditMode(false);
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("hasUpdate", hasUpdate);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * The order matters: readArguments sets commit, book and the filters that initViews and
     * loadEntries read.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_detail);

        readArguments(savedInstanceState);

        initViews();

        loadEntries();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.sqlTypeMenu != null) {
            this.sqlTypeMenu.dismiss();
            this.sqlTypeMenu = null;
        }

        if (this.dataNameMenu != null) {
            this.dataNameMenu.dismiss();
            this.dataNameMenu = null;
        }

        if (this.entryMenu != null) {
            this.entryMenu.dismiss();
            this.entryMenu = null;
        }

        if (this.batchMenu != null) {
            this.batchMenu.dismiss();
            this.batchMenu = null;
        }
    }

    /**
     * Only non-default filters are written; for a missing key, readArguments falls back to null.
     * Edit mode is always written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (sqlType != null) {
            outState.putSerializable("sqlType", sqlType);
        }
        if (!TextUtils.isEmpty(dataName)) {
            outState.putString("dataName", dataName);
        }
        outState.putBoolean("isInEditMode", inEditMode);
    }

    /**
     * Draws each filtered entry. Item ids are list positions, so they change whenever refreshList
     * refilters.
     */
    public class EntryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled through convertView, so every color, text, listener and visibility
            // below is set on every call.
            if (view == null) {
                view = LayoutInflater.from(LogDetailActivity.this).inflate(R.layout.log_detail_item, null);
            }

            View statusView = view.findViewById(R.id.status);
            ImageView selectView = view.findViewById(R.id.select);

            TextView infoView = view.findViewById(R.id.info);
            TextView logView = view.findViewById(R.id.log);
            TextView dateView = view.findViewById(R.id.date);

            final TextView roleView = view.findViewById(R.id.role);

            final ChangeTracker.Entry entry = entries.get(position);
            MemberRole role = entry.role;

            // INVISIBLE entries get a grey status bar. Other entries use the positive color for
            // INSERT, the negative color for DELETE and the neutral color for any other statement
            // or none.
            int statusColor;
            if (role == MemberRole.INVISIBLE) {
                statusColor = getResources().getColor(R.color.text_disabled);
            } else {
                if (entry.statement != null && entry.statement.type == SqlStatement.SqlType.INSERT) {
                    statusColor = getResources().getColor(R.color.positive);
                } else if (entry.statement != null && entry.statement.type == SqlStatement.SqlType.DELETE) {
                    statusColor = getResources().getColor(R.color.negative);
                } else {
                    statusColor = getResources().getColor(R.color.neutral);
                }
            }
            statusView.setBackground(DrawableFactory.createRoundRect(statusColor, 0));

            infoView.setText(entry.getTitle(LogDetailActivity.this));
            logView.setText(entry.getLogText());
            dateView.setText(entry.getDateText(LogDetailActivity.this));

            // The role badge color follows the role, with the secondary text color for any role
            // not listed here.
            int roleColor;
            if (role == MemberRole.INVISIBLE) {
                roleColor = getResources().getColor(R.color.text_disabled);
            } else if (role == MemberRole.MANAGER) {
                roleColor = getResources().getColor(R.color.negative);
            } else if (role == MemberRole.MEMBER) {
                roleColor = getResources().getColor(R.color.positive);
            } else {
                roleColor = getResources().getColor(R.color.text_secondary);
            }
            roleView.setTextColor(roleColor);
            roleView.setBackground(DrawableFactory.createStrokedBackground(LogDetailActivity.this, roleColor, 16));

            roleView.setText(entry.role.getName(LogDetailActivity.this));

            if (role == MemberRole.INVISIBLE) {
                infoView.setTextColor(getResources().getColor(R.color.text_disabled));
                logView.setTextColor(getResources().getColor(R.color.text_disabled));
                dateView.setTextColor(getResources().getColor(R.color.text_disabled));
            } else {
                infoView.setTextColor(getResources().getColor(R.color.text_primary));
                logView.setTextColor(getResources().getColor(R.color.text_secondary));
                dateView.setTextColor(getResources().getColor(R.color.text_secondary));
            }

            // Listeners are rebound on each call so that a recycled row acts on its current entry.
            // In edit mode a tap flips selection; outside it, a tap opens the entry menu.
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (inEditMode) {
                        entry.selected = !entry.selected;
                        notifySelectionChanged();
                    } else {
                        showEntryMenu(entry);
                    }
                }
            });

            // Always consumes the long press. Outside edit mode it selects this entry and enters
            // edit mode; inside edit mode it does nothing.
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!inEditMode) {
                        entry.selected = true;
                        notifySelectionChanged();
                    }
                    return true;
                }
            });

            // The check icon is refreshed only in edit mode, because the select view is hidden
            // otherwise.
            if (inEditMode) {
                if (entry.selected) {
                    selectView.setImageResource(R.drawable.ic_checked);
                    selectView.setColorFilter(getResources().getColor(R.color.positive));
                } else {
                    selectView.setImageResource(R.drawable.ic_unchecked);
                    selectView.setColorFilter(getResources().getColor(R.color.text_secondary));
                }
            }

            if (inEditMode) {
                statusView.setVisibility(View.GONE);
                selectView.setVisibility(View.VISIBLE);
            } else {
                statusView.setVisibility(View.VISIBLE);
                selectView.setVisibility(View.GONE);
            }
            return view;
        }
    }
}
