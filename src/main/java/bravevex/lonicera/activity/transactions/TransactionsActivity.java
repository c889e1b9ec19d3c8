/*
 * Shows the transactions that match a filter and offers filter, export, delete and sort actions on
 * them. onCreate inflates the layout, builds the filter from intent extras, then wires the title
 * actions. The same filter instance is handed to the embedded fragment, the filter screen, the CSV
 * exporter and the delete queries. Sorting changes filter.order and re-registers the fragment's
 * listener. A page refresh rewrites the title from filter.name and asks the fragment to reload.
 */
package bravevex.lonicera.activity.transactions;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.export.CsvExporter;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.DateRange;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 交易记录
 */
public class TransactionsActivity extends TitleActivity {

    /**
     * Shared by every action on this screen; set in initFilter before any action or the fragment
     * can use it.
     */
    private TransactionFilter filter;

    private TransactionsFragment transactionsFragment;
    private PopupMenu sortPopup;
    private ConfirmDialog deleteDialog;

    /**
     * Starts from the serialized "transactionView" extra or a default filter. A "dateRange" extra
     * other than -1 replaces the date range and names the filter from that range's label through
     * the app_transaction_of format. The filter is always marked selected.
     */
    private void initFilter() {
        filter = (TransactionFilter) getIntent().getSerializableExtra("transactionView");
        if (filter == null) {
            filter = new TransactionFilter();
        }
        int dateRangeValue = getIntent().getIntExtra("dateRange", -1);
        if (dateRangeValue != -1) {
            filter.dateRange = DateRange.fromValue(dateRangeValue);
            filter.name = getString(R.string.app_transaction_of, filter.dateRange.getLabel(this));
        }
        filter.selected = true;
    }

    /**
     * Does nothing when the chosen order equals the current one, so picking the active entry again
     * causes no reload. A hidden fragment is not re-registered here.
     */
    private void setSortOrder(TransactionFilter.SortOrder sortOrder) {
        if (filter.order != sortOrder) {
            filter.order = sortOrder;
            if (transactionsFragment != null && transactionsFragment.isVisible()) {
                transactionsFragment.registerListener();
            }
        }
    }

    private void initTitleAndActions() {
        setTitle(R.string.app_all_transactions);

        addTitleMenuItem(getString(R.string.com_filter), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openFilter(TransactionsActivity.this, filter);
            }
        });
        addTitleMenuItem(getString(R.string.app_export), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                new CsvExporter(TransactionsActivity.this, filter).export();
            }
        });
        addTitleMenuItem(getString(R.string.com_delete), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showDeleteDialog();
            }
        });

        // Looked up in the inflated layout, so setContentView must already have run, which
        // onCreate ensures.
        transactionsFragment = (TransactionsFragment) getSupportFragmentManager().findFragmentById(R.id.transactions);
        if (transactionsFragment != null) {
            transactionsFragment.setFilter(filter);
        }
        ImageView sortIcon = addIconAction(R.drawable.ic_sort_black_24dp, 0, null, getString(R.string.com_sort));
        sortIcon.setPadding(DensityUtils.dpToPx(this, 12.0F), 0, DensityUtils.dpToPx(this, 12.0F), 0);
        sortIcon.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        // The popup is created just below; this is safe because a click can only come after this
        // method has finished.
        sortIcon.setOnClickListener(new ThrottledClickListener(500) {
            @Override
            public void onThrottledClick(View v) {
                int padding = DensityUtils.dpToPx(getApplicationContext(), 8.0F);
                double screenWidth = getResources().getDisplayMetrics().widthPixels;
                // Anchors the popup under the title bar, shifted right by 45% of the screen width
                // less 8dp and pulled up by the title height less 8dp. For example, on a 1080px
                // screen at density 3 the x offset is 486 - 24 = 462px.
                sortPopup.showAsDropDown(getTitleView(),
                        (int) (screenWidth * 0.45f - padding),
                        -getTitleView().getHeight() + padding);
                // Resizes the shown popup to 55% of the screen width (594px on that screen), so it
                // spans the right part of the title.
                sortPopup.getPopupWindow().update(((int) (screenWidth * 0.55f)),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        sortPopup = new PopupMenu(this);
        sortPopup.addItem(getString(R.string.app_sort_date_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortOrder(TransactionFilter.SortOrder.DATE_DESC);
            }
        });
        sortPopup.addItem(getString(R.string.app_sort_date_asc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortOrder(TransactionFilter.SortOrder.DATE_ASC);
            }
        });
        sortPopup.addItem(getString(R.string.app_sort_amount_desc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortOrder(TransactionFilter.SortOrder.AMOUNT_DESC);
            }
        });
        sortPopup.addItem(getString(R.string.app_sort_amount_asc), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSortOrder(TransactionFilter.SortOrder.AMOUNT_ASC);
            }
        });
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        updateTitle();
        transactionsFragment.refresh();
    }

    public TransactionFilter getFilter() {
        return filter;
    }

    public void updateTitle() {
        // Falls back to the generic title when there is no filter or its name is empty.
        String title = filter == null || TextUtils.isEmpty(filter.name) ? getResources().getString(R.string.app_transaction) : filter.name;
        setTitleText(title);
    }

    /**
     * Any earlier dialog is dismissed first, so at most one is open.
     */
    public void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(R.string.trans_delete_dialog_title);
        // The count is read once when the dialog is built, so the message shows the size of the
        // match at that moment.
        int count = TransactionDao.countByFilter(getBackupDatabase(), filter);
        deleteDialog.setMessage(getString(R.string.trans_delete_dialog_hint, count));
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                // Deletes every row matching the current filter, then refreshes all pages so that
                // other views drop those rows too.
                TransactionDao.deleteByFilter(getBackupDatabase(), filter);
                refreshAll(true);
            }
        });
        deleteDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactions);
        initFilter();
        initTitleAndActions();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses an open dialog so its window does not outlive the activity.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }
}
