/*
 * Shows the change-log commits of one account book, filtered by book, selected authors and a date
 * range, and lets the user open a commit for editing or change its role. Startup runs
 * restoreState, initViews and then syncBook, which saves records from the work database on a
 * background task and then calls syncLogs. syncLogs syncs the book first when the user is logged
 * in and the book is not yet synced, and both of its paths end in loadLogsAsync. loadLogsAsync
 * runs queryLogs in the background, refills the shared logs list that LogAdapter reads, and calls
 * updateViews. The filter dialogs and date buttons change bookId, authorIds or dateValue and then
 * reload.
 */
package bravevex.lonicera.activity.log;


import bravevex.lonicera.R;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.SyncManager;
import bravevex.lonicera.data.member.AccountBookMember;
import bravevex.lonicera.data.member.AccountBookMemberDao;
import bravevex.lonicera.data.member.MemberRole;
import bravevex.lonicera.data.sync.ChangeTracker;
import bravevex.lonicera.data.sync.LogGroup;
import bravevex.lonicera.data.sync.SyncOptions;
import bravevex.lonicera.data.sync.SyncRecordStore;
import bravevex.lonicera.db.init.sqlcoding.SqlStatement;
import bravevex.lonicera.model.Displayable;
import bravevex.lonicera.model.MultiSelectModel;
import bravevex.lonicera.model.SelectOption;
import bravevex.lonicera.sync.BookSync;
import bravevex.lonicera.activity.transactions.BookPickerDialog;
import bravevex.lonicera.widget.AutoLinefeedLayout;
import bravevex.lonicera.widget.DateRangeDialogController;
import bravevex.lonicera.widget.MultiSelectDialog;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.datefilter.StatDateRange;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.config.AccountBook;
import bravevex.android.sdk.image.ImageLoadListener;
import bravevex.lonicera.util.ImageLoader;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.OptionDialog;
import bravevex.lonicera.utils.ViewUtils;

// 日志列表
public class LogListActivity extends TitleActivity {

    /**
     * Id of the book whose logs are shown. It is written to the saved state, and it falls back to
     * the current account book when it is empty or no longer found.
     */
    private String bookId;

    /**
     * User ids of the members chosen as authors. restoreState makes it non-null, and updateViews
     * treats an empty list as no author filter. The list is passed unchanged to
     * SyncRecordStore.query.
     */
    private ArrayList<Long> authorIds;

    /**
     * Selected date range. restoreState makes it non-null, with a by-month range as the default.
     * queryLogs, updateViews and both arrow buttons read it.
     */
    private DateFilter dateValue;

    /**
     * A new controller is built on every tap of the date text, seeded with the current dateValue.
     */
    private DateRangeDialogController datePopup;

    private BookPickerDialog bookDialog;

    private MultiSelectDialog authorDialog;

    private OptionDialog logDialog;

    /**
     * Single source for the list rows. loadLogsAsync's deliver clears and refills it, and
     * LogAdapter indexes into it directly, so any change must be followed by notifyDataSetChanged.
     */
    private final List<ChangeTracker.Commit> logs = new ArrayList<>();

    private TextView bookView;

    private TextView authorView;

    private TextView dateView;

    private ImageView prevDateButton;

    private ImageView nextDateButton;

    private ListView listView;

    private LogAdapter adapter;

    private TextView emptyView;

    private TextView countView;

    /**
     * Last value of getPreferenceManager().getUserId() that this screen saw. onPageRefresh
     * compares against it to detect a change that needs a reload.
     */
    private long lastUpdate;

    /**
     * Book record for bookId, used to decide visibility, edit rights and per-type counts of each
     * commit. It is null when the lookup fails.
     */
    private AccountBook book = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_list);
        // restoreState must run before syncBook, because the background sync and the later query
        // both read bookId and dateValue.
        restoreState(savedInstanceState);
        initViews();
        syncBook();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Empty or default values are not stored, and restoreState supplies defaults for any key
        // that is missing.
        if (!TextUtils.isEmpty(bookId)) {
            outState.putString("bookId", bookId);
        }
        if (authorIds != null && !authorIds.isEmpty()) {
            outState.putSerializable("authorIds", authorIds);
        }
        if (dateValue != null) {
            outState.putSerializable("dateValue", dateValue);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each open dialog is dismissed and released, so none stays attached to this activity's
        // window after it is destroyed.
        if (bookDialog != null) {
            bookDialog.dismiss();
            bookDialog = null;
        }

        if (authorDialog != null) {
            authorDialog.dismiss();
            authorDialog = null;
        }

        if (logDialog != null) {
            logDialog.dismiss();
            logDialog = null;
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // A changed user id forces a reload. In that case, and when the book has changed, the
        // author filter is also emptied, since its ids came from the old member list.
        long dataVersion = getPreferenceManager().getUserId();
        boolean needSync = false;
        if (dataVersion != lastUpdate) {
            lastUpdate = dataVersion;
            needSync = true;
        }

        // Falls back to the current account book when no book is set or the stored id no longer
        // resolves. Either case counts as a change that needs a reload.
        if (TextUtils.isEmpty(bookId)
                || AccountBookDao.findById(getUserDatabase(), bookId) == null) {
            bookId = getCurrentAccountBook().id;
            book = AccountBookDao.findById(getUserDatabase(), bookId);
            needSync = true;
        }

        if (needSync) {
            if (authorIds != null && !authorIds.isEmpty()) {
                authorIds.clear();
            }
            syncLogs();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null) {
            // Request code 309 is the one openLogActions passes to openLogEdit. A result with
            // hasUpdate reloads with refreshListTop false, so the scroll position is kept.
            if (requestCode == 309) {
                boolean hasUpdate = data.getBooleanExtra("hasUpdate", false);
                if (hasUpdate) {
                    loadLogsAsync(false);
                }
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The default applies when onSaveInstanceState skipped an empty bookId.
            bookId = savedInstanceState.getString("bookId", getCurrentAccountBook().id);
            // The unchecked cast mirrors how onSaveInstanceState stored the ArrayList. It is null
            // when no authors were saved and is replaced with an empty list below.
            authorIds = (ArrayList<Long>) savedInstanceState.getSerializable("authorIds");
            dateValue = (DateFilter) savedInstanceState.getSerializable("dateValue");
        } else {
            bookId = getCurrentAccountBook().id;
        }
        // The lookup can yield null. Role checks later receive that null book as is.
        book = AccountBookDao.findById(getUserDatabase(), bookId);

        if (authorIds == null) {
            authorIds = new ArrayList<>();
        }

        if (dateValue == null) {
            dateValue = new DateFilter(DateFilter.DateType.BY_MONTH);
        }

        // Sets the baseline, so the first onPageRefresh only reloads if the user id has changed
        // since creation or the book is missing.
        lastUpdate = getPreferenceManager().getUserId();
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.AL2);

        final SwipeRefreshLayout refreshLayout = findViewById(R.id.refresh_layout);
        // Pull-to-refresh hides its own spinner at once, marks that a sync is needed and forces a
        // sync of the current book. The logs are reloaded and scrolled to the top whether the sync
        // succeeds or fails, and only success shows a toast.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ViewUtils.hapticFeedback(refreshLayout);
                refreshLayout.setRefreshing(false);
                getSyncSettings().setNeedSync(true);
                syncBookData(bookId, true, new BookSync.SyncListener() {
                    @Override
                    public void onSuccess() {
                        showToastRes(R.string.sync_success);
                        loadLogsAsync(true);
                    }

                    @Override
                    public void onFailure(int resultCode) {
                        loadLogsAsync(true);
                    }
                });
            }
        });

        AutoLinefeedLayout linefeedLayout = findViewById(R.id.filter_parent);
        linefeedLayout.setDividerHorizontal(DensityUtils.dpToPx(this, 8));
        linefeedLayout.setDividerVertical(DensityUtils.dpToPx(this, 8));

        emptyView = findViewById(R.id.empty_view);

        listView = findViewById(R.id.list);
        // Pull-to-refresh is enabled only when scrolling stops with the list resting at its very
        // top. For example, first visible position 0 with its top at -20 px disables it. With no
        // child views the state is left as it was.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState != SCROLL_STATE_IDLE) {
                    return;
                }
                View firstView = view.getChildAt(0);
                if (firstView != null) {
                    boolean enabled = false;
                    int firstViewTop = firstView.getTop();
                    int firstViewPosition = view.getFirstVisiblePosition();
                    if (firstViewTop == 0 && firstViewPosition == 0) {
                        enabled = true;
                    }
                    refreshLayout.setEnabled(enabled);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The header row shows the commit count that updateViews fills in.
        View headerView = LayoutInflater.from(this).inflate(R.layout.activity_log_list_head, null, false);
        countView = headerView.findViewById(R.id.count);
        listView.addHeaderView(headerView);

        View footerView = LayoutInflater.from(this).inflate(R.layout.activity_log_list_foot, null, false);
        TextView desc = footerView.findViewById(R.id.desc);
        int padding = DensityUtils.dpToPx(getApplicationContext(), 16);
        // With 16 dp as the base, the footer text gets 32 dp of side padding and 16 dp of bottom
        // padding.
        desc.setPadding(padding * 2, 0, padding * 2, padding);
        desc.setText(R.string.AL7);
        listView.addFooterView(footerView);

        adapter = new LogAdapter();
        listView.setAdapter(adapter);

        bookView = findViewById(R.id.book);
        bookView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                openBookDialog();
            }
        });

        authorView = findViewById(R.id.author);
        authorView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                openAuthorDialog();
            }
        });

        dateView = findViewById(R.id.date_text);
        prevDateButton = findViewById(R.id.prev_date);
        nextDateButton = findViewById(R.id.next_date);

        dateView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                datePopup = new DateRangeDialogController(LogListActivity.this, dateValue);
                // The chosen range replaces dateValue and reloads from the top. The isFinishing
                // check stops a late callback from querying after the activity starts closing.
                datePopup.setOnChangeListener(new DateRangeDialogController.OnDateRangeChangedListener() {
                    @Override
                    public void onDateRangeChanged(DateRangeDialogController window, DateFilter dateValue) {
                        if (isFinishing()) {
                            return;
                        }
                        LogListActivity.this.dateValue = dateValue;
                        loadLogsAsync(true);
                    }
                });
                datePopup.showTypePicker(Arrays.asList(StatDateRange.values()));
            }
        });
        prevDateButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (isFinishing()) {
                    return;
                }
                // The left arrow steps the range with nextPeriod. A null result means there is no
                // further period, so the range and the list stay unchanged.
                DateFilter prev = dateValue.nextPeriod();
                if (prev != null) {
                    dateValue = prev;
                    loadLogsAsync(true);
                }
            }
        });
        nextDateButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (isFinishing()) {
                    return;
                }
                // The right arrow steps with previousRangePeriod. As with the left arrow, null
                // leaves everything as is.
                DateFilter next = dateValue.previousRangePeriod();
                if (next != null) {
                    dateValue = next;
                    loadLogsAsync(true);
                }
            }
        });
    }


    private void updateViews(boolean refreshListTop) {
        // The count is the number of commits left after the time and visibility filtering in
        // queryLogs.
        countView.setText(getString(R.string.BTL2, logs.size()));

        AccountBook currentBook = AccountBookDao.findById(getUserDatabase(), bookId);
        if (currentBook != null) {
            bookView.setText(currentBook.name);
        } else {
            bookView.setText(R.string.unknown_book);
        }

        // With no authors the label is the generic author text. With one author it is that
        // member's nickname, or the user's own display name when the id is not a member of the
        // book. With several it is the generic text formatted with the count, for example 3.
        if (authorIds == null || authorIds.isEmpty()) {
            authorView.setText(R.string.FT4);
        } else if (authorIds.size() == 1) {
            AccountBookMember authorCategory = AccountBookMemberDao.getMember(getMemberDatabase(), bookId, authorIds.get(0));
            if (authorCategory != null) {
                String authorName = authorCategory.getNickName();
                authorView.setText(authorName);
            } else {
                authorView.setText(getPreferenceManager().getUserDisplayName());
            }
        } else {
            String authorDesc = StringUtils.formatCount(getString(R.string.FT4), authorIds.size());
            authorView.setText(authorDesc);
        }

        dateView.setText(dateValue.getLabel(this));
        // Both arrows get the same tint from isRestricted: gray when the range is not restricted,
        // blue when it is.
        if (!dateValue.isRestricted()) {
            prevDateButton.setColorFilter(getResources().getColor(R.color.GRAY_28));
        } else {
            prevDateButton.setColorFilter(getResources().getColor(R.color.BLUE));
        }
        if (!dateValue.isRestricted()) {
            nextDateButton.setColorFilter(getResources().getColor(R.color.GRAY_28));
        } else {
            nextDateButton.setColorFilter(getResources().getColor(R.color.BLUE));
        }

        // The old click listener is cleared first, so the login action set on an earlier pass does
        // not remain on the other empty-state messages.
        emptyView.setOnClickListener(null);
        // Empty-state priority is: not logged in (tap opens login), then book not yet synced, then
        // no matching commits. Only when commits exist is the list shown and notified.
        if (!getPreferenceManager().isLoggedIn()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.AL10);
            emptyView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ActivityNavigator.openLogin(LogListActivity.this, getPreferenceManager().getUserEmail());
                }
            });
        } else if (!getSyncSettings().isSynced(bookId)) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.AL12);
        } else if (logs.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(R.string.AL8);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }

        if (refreshListTop) {
            // Scrolling to the top is posted with a 50 ms delay rather than done inline, which
            // gives the list a chance to process the data change first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setSelectionFromTop(0, 0);
                }
            }, 50);
        }
    }

    private void syncBook() {
        // Saves records from the work database for bookId under the current user id, off the UI
        // thread. Afterwards it dismisses the wait dialog and continues with syncLogs, which
        // performs the first load.
        TaskExecutor.execute(new AsyncCallback<Void>() {
            @Override
            public void onStart() {
                showWaitDialog();
            }

            @Override
            public Void getResult() {
                long version = getPreferenceManager().getUserId();
                SyncManager.saveRecordsFromWorkDb(LoniceraApplication.getInstance(),
                        version, bookId, SyncOptions.NotifyPriority.NORMAL);
                return null;
            }

            @Override
            public void onResult(Void result) {
                finish(result);
            }

            public void finish(Void result) {
                dismissWaitDialog();
                syncLogs();
            }
        }, 0);
    }

    private List<ChangeTracker.Commit> queryLogs(int maxCount) {
        // Returns null when logged out or when the book has not been synced. deliver treats null
        // the same as an empty result.
        if (!getPreferenceManager().isLoggedIn()
                || !getSyncSettings().isSynced(bookId)) {
            return null;
        }

        long startTime = dateValue.getStartTime();
        long endTime = dateValue.getEndTime();
        // maxCount comes from loadLogsAsync: -1 on the first attempt, and a capped number after an
        // OutOfMemoryError.
        List<SyncOptions> logGroups = SyncRecordStore.query(LoniceraApplication.getInstance().getSyncDatabase(getPreferenceManager().getUserId(), bookId), bookId, authorIds, startTime, endTime, maxCount);
        if (logGroups == null || logGroups.isEmpty()) {
            return null;
        }

        List<ChangeTracker.Commit> result = new ArrayList<>();
        // Each stored record expands into the commits of its LogGroup. A commit is kept only if
        // its time lies inside the range and its role is visible for the book. A start or end of
        // zero or less means no bound on that side. For example, with start 1000 and end 2000, a
        // commit at 2500 is dropped.
        for (SyncOptions group : logGroups) {
            LogGroup logGroup = new LogGroup(group);
            if (logGroup.entries.isEmpty()) {
                continue;
            }
            for (ChangeTracker.Commit child : logGroup.entries) {
                if (startTime > 0 && child.time < startTime) {
                    continue;
                }

                if (endTime > 0 && child.time > endTime) {
                    continue;
                }

                if (!child.role.isVisible(book)) {
                    continue;
                }

                // Links each kept commit to its source record. getView reads the record's read
                // flag and snapshotId from it.
                child.record = group;
                result.add(child);
            }
        }
        if (!result.isEmpty()) {
            Collections.sort(result, new Comparator<ChangeTracker.Commit>() {
                @Override
                public int compare(ChangeTracker.Commit o1, ChangeTracker.Commit o2) {
                    // Negating Long.compare sorts newest first. This cannot overflow, because
                    // Long.compare only returns -1, 0 or 1.
                    return -Long.compare(o1.time, o2.time);
                }
            });
        }
        return result;
    }

    private void loadLogsAsync(boolean refreshListTop) {
        TaskExecutor.execute(new AsyncCallback<List<ChangeTracker.Commit>>() {
            @Override
            public void onStart() {
                showWaitDialog();
            }

            @Override
            public List<ChangeTracker.Commit> getResult() {
                // If the full query runs out of memory, it is retried with a limit of a quarter of
                // the stored record count, capped at 500. For example, 1200 records give 300 and
                // 4000 records give 500.
                try {
                    return queryLogs(-1);
                } catch (OutOfMemoryError e) {
                    return queryLogs(Math.min(500, SyncRecordStore.count(LoniceraApplication.getInstance().getSyncDatabase(getPreferenceManager().getUserId(), bookId)) / 4));
                }
            }

            @Override
            public void onResult(List<ChangeTracker.Commit> result) {
                deliver(result);
            }

            // Replaces the whole contents of logs. A null or empty result leaves the list empty,
            // which makes updateViews show the no-logs message.
            public void deliver(List<ChangeTracker.Commit> result) {
                dismissWaitDialog();
                logs.clear();
                if (result != null && !result.isEmpty()) {
                    logs.addAll(result);
                }
                updateViews(refreshListTop);
            }
        }, 0);
    }

    private void openBookDialog() {
        // Any earlier picker is dismissed before a new one is created, so only one stays open.
        if (bookDialog != null) {
            bookDialog.dismiss();
        }
        bookDialog = new BookPickerDialog(this);
        bookDialog.setOnBookSelectListener(new BookPickerDialog.BookSelectListener() {
            @Override
            public void onBookSelected(AccountBook book) {
                // Picking the book already shown does nothing. A different book reloads its record
                // and goes through syncLogs, which may sync that book before loading.
                if (!book.id.equals(bookId)) {
                    bookId = book.id;
                    LogListActivity.this.book = AccountBookDao.findById(getUserDatabase(), bookId);
                    syncLogs();
                }
            }
        });
        bookDialog.setCancelable(true);
        bookDialog.setCanceledOnTouchOutside(true);
        bookDialog.show();
    }

    private void openLogActions(final ChangeTracker.Commit entry) {
        if (logDialog != null) {
            logDialog.dismiss();
        }

        logDialog = new OptionDialog(this);
        logDialog.setCancelable(true);
        logDialog.setCanceledOnTouchOutside(true);
        logDialog.setTitle(entry.getTitle());
        logDialog.setShowCloseButton(true);

        // The edit option appears only when the commit's role allows editing for this book. It
        // opens the editor with request code 309, which onActivityResult handles.
        if (entry.role.canEdit(book)) {
            logDialog.addOption(getString(R.string.EL1), getString(R.string.EL1_sub), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (isFinishing()) {
                        return;
                    }

                    ActivityNavigator.openLogEdit(LogListActivity.this, 309, entry);
                }
            });
        }

        // Adds one option per role name, in reverse order, so with four names the options are for
        // indices 3, 2, 1, 0. The index goes to MemberRole.fromValue, so both arrays must follow
        // the role values' order and roleDescs needs at least as many entries as roleNames.
        String[] roleNames = getResources().getStringArray(R.array.group_log_roles);
        String[] roleDescs = getResources().getStringArray(R.array.group_log_role_descs);
        for (int i = roleNames.length - 1; i >= 0; i--) {
            final int index = i;
            logDialog.addOption(roleNames[index], roleDescs[index], new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (isFinishing()) {
                        return;
                    }

                    applyLogRole(entry, MemberRole.fromValue(index));
                }
            });
        }
        logDialog.show();
    }

    private void openAuthorDialog() {
        if (authorDialog != null) {
            authorDialog.dismiss();
        }

        MultiSelectModel model = new MultiSelectModel(getString(R.string.FT4));
        model.setMultiSelect(true);

        // Builds one option per member of the book, keyed by user id and pre-selected when that id
        // is already in authorIds.
        List<AccountBookMember> authorCategories = AccountBookMemberDao.listByAccountBook(getMemberDatabase(), bookId);
        if (authorCategories != null && !authorCategories.isEmpty()) {
            for (int i = 0; i < authorCategories.size(); i++) {
                AccountBookMember authorCategory = authorCategories.get(i);
                SelectOption option = new SelectOption(authorCategory.userId, authorCategory.getNickName());
                option.setSelected(authorIds.contains(authorCategory.userId));
                model.add(option);
            }
        }
        authorDialog = new MultiSelectDialog(this);
        authorDialog.setTitle(model.getTitle());
        authorDialog.setConfirmText(getString(R.string.ok));
        authorDialog.setItems(model.getItems());
        if (!model.hasSelection()) {
            authorDialog.clearSelection();
        } else {
            authorDialog.setSelection(0);
        }

        authorDialog.setOnSelectedListener(new MultiSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(List<Displayable> selected) {
                // Confirming an empty selection while no filter is set does nothing. Otherwise the
                // selected keys, parsed as longs, replace authorIds and the list reloads from the
                // top.
                if (authorIds.isEmpty() && (selected == null || selected.isEmpty())) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }

                authorIds.clear();
                if (selected != null && !selected.isEmpty()) {
                    for (Displayable item : selected) {
                        SelectOption selectOption = (SelectOption) item;
                        authorIds.add(Long.parseLong(selectOption.getKey()));
                    }
                }
                loadLogsAsync(true);
            }
        });
        authorDialog.show();
    }

    private void syncLogs() {
        // A sync is attempted only for a logged-in user whose book is not yet marked synced.
        // Success sets the mark, while failure leaves it unset so the next syncLogs tries again.
        // Both paths, and the no-sync path, end in a reload.
        if (getPreferenceManager().isLoggedIn()
                && !getSyncSettings().isSynced(bookId)) {
            syncBookData(bookId, true, new BookSync.SyncListener() {
                @Override
                public void onSuccess() {
                    getSyncSettings().setSynced(bookId, true);
                    loadLogsAsync(true);
                }

                @Override
                public void onFailure(int resultCode) {
                    loadLogsAsync(true);
                }
            });
        } else {
            loadLogsAsync(true);
        }
    }

    private void applyLogRole(final ChangeTracker.Commit entry, MemberRole role) {
        // Choosing the role the commit already has is a no-op.
        if (entry.role == role) {
            return;
        }
        // The commit is backed up before its role changes, so a failed update can restore it.
        // Either way the list reloads with refreshListTop false, which keeps the scroll position.
        entry.backup();
        entry.setRole(role);

        CommitUpdater logActionDialog = new CommitUpdater(LogListActivity.this, entry.dataInfo, entry);
        logActionDialog.setCallback(new CommitUpdater.Callback() {
            @Override
            public void onResult(boolean success) {
                if (!success) {
                    entry.restore();
                }
                loadLogsAsync(false);
            }
        });
        logActionDialog.execute();
    }

    /**
     * Reads logs directly, with the item id equal to the position. Header and footer rows are
     * added by the ListView, so the positions here only cover commits.
     */
    private class LogAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return logs.size();
        }

        @Override
        public Object getItem(int position) {
            return logs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so every view, color and click listener is set again
            // on each call to avoid showing another commit's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(LogListActivity.this).inflate(R.layout.activity_log_list_item, null);
            }

            ImageView icon = convertView.findViewById(R.id.cover);
            TextView nameView = convertView.findViewById(R.id.title);
            TextView dot = convertView.findViewById(R.id.dot);
            TextView roleView = convertView.findViewById(R.id.role);
            TextView countView = convertView.findViewById(R.id.stats);
            TextView timeView = convertView.findViewById(R.id.date_text);

            dot.setBackground(DrawableFactory.createRoundedDrawable(LogListActivity.this, getResources().getColor(R.color.CYAN), 16));

            final ChangeTracker.Commit entry = logs.get(position);

            // The dot marks commits whose source record is not yet read.
            if (!entry.record.read) {
                dot.setVisibility(View.VISIBLE);
            } else {
                dot.setVisibility(View.GONE);
            }

            // Role colors: INVISIBLE is gray, MANAGER cyan, MEMBER green, and any other role
            // yellow.
            int role_color;
            if (entry.role == MemberRole.INVISIBLE) {
                role_color = getResources().getColor(R.color.GRAY_28);
            } else if (entry.role == MemberRole.MANAGER) {
                role_color = getResources().getColor(R.color.CYAN);
            } else if (entry.role == MemberRole.MEMBER) {
                role_color = getResources().getColor(R.color.GREEN);
            } else {
                role_color = getResources().getColor(R.color.YELLOW);
            }
            roleView.setTextColor(role_color);
            roleView.setBackground(DrawableFactory.createRoundedDrawable(LogListActivity.this, role_color, 16));
            roleView.setText(entry.role.getName(LogListActivity.this));


            // Invisible commits gray out the name, stats and time. Other commits use blue for the
            // name and yellow for the rest.
            if (entry.role == MemberRole.INVISIBLE) {
                nameView.setTextColor(getResources().getColor(R.color.GRAY_28));
                countView.setTextColor(getResources().getColor(R.color.GRAY_28));
                timeView.setTextColor(getResources().getColor(R.color.GRAY_28));
            } else {
                nameView.setTextColor(getResources().getColor(R.color.BLUE));
                countView.setTextColor(getResources().getColor(R.color.YELLOW));
                timeView.setTextColor(getResources().getColor(R.color.YELLOW));
            }

            // The author is the book member with the record's snapshotId. If that member is found,
            // the avatar loads with a blank fallback on failure. If not, a blank icon and the
            // user's own display name are shown.
            AccountBookMember category = AccountBookMemberDao.getMember(getMemberDatabase(), bookId, entry.record.snapshotId);
            if (category != null) {
                ImageLoader.loadImage(LogListActivity.this, category.avatarUri, icon, null, new ImageLoadListener() {
                    @Override
                    public void onLoadingFailed(Throwable exception, View view) {
                        icon.setImageResource(R.drawable.category_blank);
                    }

                    @Override
                    public void onLoadingComplete(Bitmap drawable, View view) {
                    }
                });
                nameView.setText(category.getNickName());
            } else {
                icon.setImageResource(R.drawable.category_blank);
                nameView.setText(getPreferenceManager().getUserDisplayName());
            }

            roleView.setText(entry.role.getName(LogListActivity.this));
            timeView.setText(MoneyFormatter.formatTime(LogListActivity.this, entry.time));

            // Stats show the commit's INSERT, UPDATE and DELETE counts, in that order, each
            // computed for this book.
            countView.setText(getString(R.string.LR_desc2,
                    entry.countBySqlType(SqlStatement.SqlType.INSERT, book),
                    entry.countBySqlType(SqlStatement.SqlType.UPDATE, book),
                    entry.countBySqlType(SqlStatement.SqlType.DELETE, book)));

            // The listener captures this row's entry, so a tap opens the actions for the commit
            // currently bound to the recycled view.
            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    openLogActions(entry);
                }
            });
            return convertView;
        }
    }

}
