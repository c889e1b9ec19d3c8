/*
 * Shows the saving summary for one day, with budget, used amount and balance, plus that day's
 * expense transactions, largest amount first. onCreate reads the date and currency, then builds
 * the views; onPageRefresh reloads from the backup database through loadData and then redraws
 * through refreshViews. When the day has no saving record, only the empty view is shown.
 * TransactionAdapter builds one row per loaded transaction, and tapping a row opens that
 * transaction for editing. The date is kept under the same "year", "month" and "day" keys that
 * readArguments reads back.
 */
package bravevex.lonicera.activity.saving;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.AttachmentDao;
import bravevex.lonicera.data.dao.SavingDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.DateStamp;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.LinearView;

public class DaySavingActivity extends TitleActivity {
    /**
     * Looked up once in readArguments from the current account book; its symbol is used for every
     * amount on the page.
     */
    private Currency currency;

    private int year;
    /**
     * Passed unchanged to Calendar.set in initViews, so it follows Calendar's zero-based month
     * numbering.
     */
    private int month;
    private int day;

    /**
     * Null when SavingDao has no record for the date; refreshViews then shows only the empty view.
     */
    private DateStamp summary;
    /**
     * The list object is kept and refilled in place, so the adapter always reads the current data.
     */
    private List<Transaction> transactions = new ArrayList<>();

    private TextView emptyView;
    private ScrollView contentView;
    private TextView budgetText;
    private TextView usedText;
    private TextView leftText;
    private LinearLayout transactionList;
    private TransactionAdapter adapter;

    private class TransactionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return transactions.size();
        }

        @Override
        public Object getItem(int position) {
            return transactions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused, so each row gets
            // its own click listener bound to its transaction.
            View view = LayoutInflater.from(DaySavingActivity.this).inflate(R.layout.main_home_transaction_item, null);
            final Transaction transaction = transactions.get(position);

            TextView merchantText = (TextView) view.findViewById(R.id.merchant_tv);
            TextView amountText = (TextView) view.findViewById(R.id.amount_tv);
            TextView categoryText = (TextView) view.findViewById(R.id.category_tv);
            TextView timeText = (TextView) view.findViewById(R.id.time_tv);
            ImageView imageView = (ImageView) view.findViewById(R.id.image_iv);
            imageView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

            // This runs one attachment lookup per row, and the icon shows only when the
            // transaction has attachments.
            imageView.setVisibility(AttachmentDao.hasAttachments(getBackupDatabase(), transaction.id)
                    ? View.VISIBLE : View.GONE);

            String currencySymbol = currency.symbol;
            amountText.setText(MoneyFormatter.format(getApplicationContext(), transaction.amount, 2, currencySymbol));
            // datePosted holds seconds and is widened to long before multiplying: 1,700,000,000 ×
            // 1000 would overflow an int, but as a long it gives 1,700,000,000,000 ms.
            timeText.setText(MoneyFormatter.formatTime(((long) transaction.datePosted) * 1000));
            amountText.setTextColor(getResources().getColor(R.color.skin_content_foreground));
            merchantText.setText(transaction.getCategoryShortName(getApplicationContext()));
            categoryText.setText(transaction.getDisplayTitle(getApplicationContext()));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityNavigator.openEditTransaction(DaySavingActivity.this, transaction.id);
                }
            });

            return view;
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Loading has to finish before the redraw, because refreshViews reads summary and
        // transactions.
        loadData();
        refreshViews();
    }

    private void loadData() {
        summary = SavingDao.findSaving(getBackupDatabase(), year, month, day);
        // The list is cleared before the null check, so a day with no summary ends with no
        // transactions.
        transactions.clear();
        if (summary != null) {
            // The filter keeps that day's expenses from start to end of day, leaves out unbudgeted
            // ones and sorts them by descending amount.
            TransactionFilter filter = new TransactionFilter();
            filter.minDate = DateUtils.getStartOfDayMillis(year, month, day);
            filter.maxDate = DateUtils.getEndOfDayMillis(year, month, day);
            filter.type = TransactionType.EXPENSE;
            filter.order = TransactionFilter.SortOrder.AMOUNT_DESC;
            filter.includeUnbudgeted = false;
            List<Transaction> transactionList = TransactionDao.listByFilter(getBackupDatabase(), filter);
            // A null or empty query result leaves the list empty.
            if (transactionList != null && !transactionList.isEmpty()) {
                transactions.addAll(transactionList);
            }
        }
    }

    private void refreshViews() {
        // Budget, used and left labels are not touched here, so they keep any earlier text while
        // hidden.
        if (summary == null) {
            emptyView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        budgetText.setText(MoneyFormatter.format(getApplicationContext(), summary.budgetAmount, 2, currency.symbol));
        usedText.setText(MoneyFormatter.format(getApplicationContext(), summary.usedAmount, 2, currency.symbol));
        leftText.setText(MoneyFormatter.format(getApplicationContext(), summary.balance, 2, currency.symbol));
        // A balance of exactly zero counts as non-negative and is shown in green.
        leftText.setTextColor(summary.balance >= 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red));
        // The field is never null, since it is initialised at declaration; only emptiness decides
        // whether the list block shows.
        if (transactions != null && !transactions.isEmpty()) {
            transactionList.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            transactionList.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.saving_day);

        // Must run before initViews, which builds the title from year, month and day.
        readArguments(savedInstanceState);

        initViews();
    }

    private void initViews() {
        setMoreEnabled(false);

        emptyView = (TextView) findViewById(R.id.empty_tv);
        contentView = (ScrollView) findViewById(R.id.content_sv);
        transactionList = (LinearLayout) findViewById(R.id.trans_ll);
        budgetText = (TextView) findViewById(R.id.budget_tv);
        usedText = (TextView) findViewById(R.id.used_tv);
        leftText = (TextView) findViewById(R.id.left_tv);

        // Each divider is 1 px high and spans the full width less 16 dp on each side.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        layoutParams.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16);
        layoutParams.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16);

        LinearView transactionListView = (LinearView) findViewById(R.id.trans_lv);
        transactionListView.setDividerLayoutParams(layoutParams);
        transactionListView.setDividerEnabled(true);
        transactionListView.setDividerResource(R.color.skin_content_divider);
        transactionListView.setAdapter(adapter = new TransactionAdapter());

        // Calendar.set changes only the date, so the time of day stays at now; only the date part
        // is used for the long-date title.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);
        String dateStr = MoneyFormatter.formatLongDate(getApplicationContext(), calendar.getTimeInMillis());
        setTitleText(dateStr);
    }

    private void readArguments(Bundle savedInstanceState) {
        currency = CurrencyRepository.getByCode(getApplicationContext(), getCurrentAccountBook().currencyCode);

        SimpleDate now = new SimpleDate(System.currentTimeMillis());
        // A saved state wins over the launching intent, and any missing key falls back to today's
        // value.
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", now.year);
            month = savedInstanceState.getInt("month", now.month);
            day = savedInstanceState.getInt("day", now.day);
        } else {
            Intent intent = getIntent();
            year = intent.getIntExtra("year", now.year);
            month = intent.getIntExtra("month", now.month);
            day = intent.getIntExtra("day", now.day);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("year", year);
        outState.putInt("month", month);
        outState.putInt("day", day);
    }

}
