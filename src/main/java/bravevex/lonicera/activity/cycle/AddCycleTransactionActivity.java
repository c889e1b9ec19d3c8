/*
 * Creates or edits a recurring transaction on three pages (expense, income, transfer) with a tab
 * row above the pager. restoreState reads the amount, currency and any existing transaction from
 * saved state or the intent and loads that transaction's tags and image paths; initViews then
 * builds the tabs and pager and opens the page that matches the existing type. The pager adapter
 * gives each page the existing transaction, a copy of it, or a new default, and records which
 * fragment is current. saveTransaction takes the transaction from that fragment, clears fields
 * hidden by the display preferences, writes the row and its attachments in one database
 * transaction, and finishes the activity.
 */
package bravevex.lonicera.activity.cycle;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.activity.transactions.add.TransactionAddFragment;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.data.dao.AttachmentDao;
import bravevex.lonicera.data.dao.CycleTransactionDao;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.model.EntityKind;
import bravevex.lonicera.model.RecurringTransaction;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.MonoLinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class AddCycleTransactionActivity extends TitleActivity {

    private ViewPager viewPager;
    private MonoLinearView tabLayout;
    private TabAdapter tabAdapter;

    private TransactionPagerAdapter pagerAdapter;

    /**
     * Taken from the intent's "value" extra and used only when a page needs a new default
     * transaction.
     */
    private double amount;
    private String currencyCode;
    private List<TransactionType> transactionTypes = new ArrayList<>();
    /**
     * The transaction being edited; it is null when a new one is being created.
     */
    private RecurringTransaction oldTransaction = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_add);
        // State must be restored before initViews, because both the page selection and the pager
        // adapter read oldTransaction, amount and currencyCode.
        restoreState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read back in restoreState; the old transaction is saved only when
        // present.
        outState.putDouble("amount", amount);
        outState.putString("currencyCode", currencyCode);
        if (oldTransaction != null) {
            outState.putSerializable("old", oldTransaction);
        }
    }

    private void initViews() {
        setMoreEnabled(false);
        setSwipeBackEnabled(false);

        setTitle(R.string.app_cycle);

        TextView settingView = findViewById(R.id.accounting_setting_tv);
        settingView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openDisplayOption(AddCycleTransactionActivity.this);
            }
        });

        ImageView doneView = addIconAction(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        doneView.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        // The toolbar icon and the bottom button both call saveTransaction through throttled
        // listeners, so a quick double tap does not save twice.
        doneView.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                saveTransaction();
            }
        });
        doneView.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        tabLayout = findViewById(R.id.tab);
        viewPager = findViewById(R.id.pager);

        tabAdapter = new TabAdapter();
        // One column per transaction type.
        tabLayout.setColumnCount(3);
        tabLayout.setDividerHorizontal(DensityUtils.dpToPx(getApplicationContext(), 16.0F));
        tabLayout.setAdapter(tabAdapter);

        // Keeping up to three pages on either side means all three fragments stay alive while
        // switching tabs.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int i) {
                // Redraws the tabs so that the highlight follows the selected page.
                tabAdapter.notifyDataSetChanged();

                KeyboardUtils.hideKeyboard(viewPager);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        pagerAdapter = new TransactionPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        Button saveBtn = findViewById(R.id.save_btn);
        saveBtn.setBackground(DrawableFactory.createGreenButtonBackground());
        saveBtn.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                saveTransaction();
            }
        });

        // Page indexes follow the order set in restoreState: 0 expense, 1 income, 2 transfer; any
        // other type leaves the pager on page 0.
        if (oldTransaction != null) {
            switch (oldTransaction.type) {
                case EXPENSE:
                    viewPager.setCurrentItem(0, false);
                    break;
                case INCOME:
                    viewPager.setCurrentItem(1, false);
                    break;
                case TRANSFER:
                    viewPager.setCurrentItem(2, false);
                    break;
            }
        }
    }

    /**
     * Only a stored transaction (id > 0) gets its tags reloaded from the database; a new one keeps
     * the tags it has.
     */
    private void loadAccount(Transaction transaction) {
        if (transaction.id > 0) {
            transaction.tags = TagDao.listByTransactionId(getBackupDatabase(), transaction.id);
        }
    }

    private void loadImages(Transaction transaction) {
        if (transaction.id > 0) {
            // Attachments are looked up by the id as text, as images of a cycle transaction.
            transaction.imagePaths = AttachmentDao.listPaths(getBackupDatabase(), String.valueOf(transaction.id),
                    EntityKind.Entity.CYCLE_TRANSACTION, EntityKind.Attachment.IMAGE);
        }
    }

    /**
     * Returns without a message when there is no adapter, no current fragment or no transaction;
     * the fragment is cast to TransactionAddFragment and its result to RecurringTransaction.
     */
    private void saveTransaction() {
        if (pagerAdapter == null) {
            return;
        }
        Fragment fragment = pagerAdapter.getCurrentFragment();
        if (fragment == null) {
            return;
        }
        RecurringTransaction transaction = ((RecurringTransaction) ((TransactionAddFragment) fragment).getTransaction());
        if (transaction == null) {
            return;
        }
        if (!isValidTransfer(transaction)) {
            return;
        }
        KeyboardUtils.hideKeyboard(getWindow().getDecorView());

        // The stored name is always replaced by the category name.
        transaction.name = transaction.getCategoryName(getApplicationContext());

        // Location is never kept for recurring transactions.
        transaction.latitude = -1;
        transaction.longitude = -1;
        transaction.address = null;

        // Values for features hidden in the preferences are reset to -1 or null so they are not
        // stored.
        if (!getPreferenceManager().isDisplayPicture()) {
            transaction.imagePaths = null;
        }
        if (!getPreferenceManager().isDisplayProject()) {
            transaction.projectId = -1;
        }

        if (!getPreferenceManager().isGroupEnabled()) {
            transaction.groupId = -1;
        }

        if (!getPreferenceManager().isDisplayTag()) {
            transaction.tags = null;
        }

        SQLiteDatabase db = getBackupDatabase();
        // Row and attachment writes share one database transaction; if anything throws before
        // setTransactionSuccessful, endTransaction in the finally block rolls all of it back.
        db.beginTransaction();
        try {
            // An id of zero or less marks a new row, so an id is generated before the insert and
            // the attachments can refer to it.
            if (transaction.id <= 0) {
                transaction.id = CycleTransactionDao.generateId(getBackupDatabase());
                CycleTransactionDao.insert(getBackupDatabase(), transaction);
                AttachmentDao.insertAttachments((LoniceraApplication) getApplication(), db, transaction);
            } else {
                CycleTransactionDao.save(getBackupDatabase(), transaction);
                AttachmentDao.updateAttachments((LoniceraApplication) getApplication(), db, transaction);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        recordSaveEvent();

        CloudListSync.removeRemoteItem("add_cycle_transaction");

        showToastRes(R.string.cycle_saved);

        // The app refreshes and the screen closes only after the write has committed.
        refreshAll(true);
        finish();
    }

    private void recordSaveEvent() {
        String event = "event_add_cycle_transaction";
        // Counts as an edit only when the old transaction has a stored id, so a new transaction is
        // logged as an add.
        if (oldTransaction != null && oldTransaction.id > 0)
            event = "event_edit_cycle_transaction";
        Analytics.logEvent(getApplicationContext(), event);
    }

    /**
     * Rejects a transfer whose out account is set and equals the in account, e.g. out 5 and in 5
     * shows a toast and returns false; out 0 and in 0 passes.
     */
    private boolean isValidTransfer(Transaction transaction) {
        if (transaction.type == TransactionType.TRANSFER
                && (transaction.outAccountId > 0 && transaction.outAccountId == transaction.inAccountId)) {
            showToastRes(R.string.trans_transfer_can_not_same_account);
            return false;
        }
        return true;
    }

    private void restoreState(Bundle savedInstanceState) {
        // The type list is rebuilt in a fixed order on every create, and the page indexes depend
        // on it.
        transactionTypes.clear();
        transactionTypes.add(TransactionType.EXPENSE);
        transactionTypes.add(TransactionType.INCOME);
        transactionTypes.add(TransactionType.TRANSFER);
        // Saved state takes priority over the intent, so after a recreate the values typed earlier
        // are used rather than the intent's.
        if (savedInstanceState != null) {
            amount = savedInstanceState.getDouble("amount");
            currencyCode = savedInstanceState.getString("currencyCode");
            oldTransaction = (RecurringTransaction) savedInstanceState.getSerializable("old");
        } else {
            Intent intent = getIntent();
            amount = intent.getDoubleExtra("value", 0);
            currencyCode = intent.getStringExtra("currencyCode");
            oldTransaction = (RecurringTransaction) intent.getSerializableExtra("old");
        }
        // An empty currency falls back to the app's current currency code.
        if (TextUtils.isEmpty(currencyCode)) {
            this.currencyCode = getCurrentCurrencyCode();
        }

        if (oldTransaction != null) {
            loadAccount(oldTransaction);
            loadImages(oldTransaction);
        }
    }

    /**
     * One tab per transaction type; the selected page's tab gets green and white colours, and
     * tapping a tab switches the page, which in turn redraws the tabs.
     */
    private class TabAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return transactionTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return transactionTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(AddCycleTransactionActivity.this);
            View view = inflater.inflate(R.layout.transaction_add_tab_item, null);
            TextView labelV = view.findViewById(R.id.tab_tv);
            TransactionType type = transactionTypes.get(position);
            labelV.setText(type.getName(getApplicationContext()));

            Drawable bgDrawable = null;
            if (position == viewPager.getCurrentItem()) {
                int themeColor = getResources().getColor(R.color.green);
                labelV.setTextColor(getResources().getColor(R.color.white));
                bgDrawable = DrawableFactory.createRoundedDrawable(getApplicationContext(), themeColor, 16);
            } else {
                labelV.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
                bgDrawable = DrawableFactory.createRoundedDrawable(getApplicationContext(), getResources()
                        .getColor(R.color.skin_layout_background), 16);
            }
            labelV.setBackground(bgDrawable);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(position);
                }
            });
            return view;
        }
    }

    /**
     * Builds one fragment per transaction type and tracks the primary one for saving.
     */
    private class TransactionPagerAdapter extends FragmentPagerAdapter {
        private Fragment currentFragment;

        private TransactionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged treat every existing fragment as changed.
            return FragmentPagerAdapter.POSITION_NONE;
        }

        /**
         * The page whose type matches the old transaction edits that object itself; the other
         * pages get a copy with tags reloaded for a stored id, or a new default when nothing is
         * being edited.
         */
        @Override
        public Fragment getItem(int i) {
            TransactionType type = transactionTypes.get(i);
            RecurringTransaction transaction = null;
            if (oldTransaction != null && oldTransaction.type == type) {
                transaction = oldTransaction;
            }
            if (transaction == null) {
                if (oldTransaction != null) {
                    transaction = (RecurringTransaction) oldTransaction.copy();
                    if (transaction != null && transaction.id > 0) {
                        transaction.tags = TagDao.listByTransactionId(getBackupDatabase(), transaction.id);
                    }
                } else {
                    transaction = createDefaultTransaction();
                }
            }

            CycleTransactionEditFragment fragment = null;
            switch (type) {
                case EXPENSE:
                    fragment = CycleExpenseFragment.newInstance(transaction);
                    break;
                case INCOME:
                    fragment = CycleIncomeFragment.newInstance(transaction);
                    break;
                case TRANSFER:
                    fragment = CycleTransferFragment.newInstance(transaction);
                    break;
                default:
                    throw new IllegalArgumentException("unknown type:" + type.getName(getApplicationContext()));
            }
            return fragment;
        }

        private RecurringTransaction createDefaultTransaction() {
            RecurringTransaction transaction = new RecurringTransaction();
            transaction.amount = amount;
            transaction.currencyCode = currencyCode;
            // Times are in seconds: creation is now and the posting date is the start of today;
            // new items repeat monthly, twelve times.
            transaction.createTime = (int) (System.currentTimeMillis() / 1000);
            transaction.datePosted = (int) (DateUtils.getStartOfToday() / 1000);
            transaction.cycle = RecurringTransaction.Cycle.MONTH;
            transaction.maxCount = 12;
            return transaction;
        }

        @Override
        public int getCount() {
            return transactionTypes.size();
        }

        /**
         * ViewPager calls this often for the same page, so an unchanged fragment returns early;
         * onActivityReady is sent only when the page changes, not for the first page shown.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);

            Fragment previous = currentFragment;
            if (previous != null && previous == object) {
                return;
            }

            currentFragment = (Fragment) object;
            // Only notify when switching away from an earlier page.
            if (previous != null && currentFragment != null) {
                ((TransactionAddFragment) currentFragment).onActivityReady();
            }
        }

        /**
         * Null until the pager has set a primary page, which saveTransaction checks.
         */
        Fragment getCurrentFragment() {
            return currentFragment;
        }
    }


}
