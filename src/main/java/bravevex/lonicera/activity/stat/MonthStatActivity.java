/*
 * Shows a year of per-month statistics for one transaction type, or the balance when no type is
 * picked, optionally narrowed to one account. onPageRefresh reloads the month summaries from the
 * backup database into items, sums them into total, keeps the months with at least one transaction
 * in countedItems, then calls refreshViews. refreshViews redraws the filter labels, the sized
 * total, the bar chart built from items and the list built from countedItems. The type and account
 * dialogs, the year arrows and restored instance state all change type, accountId or year and then
 * call onPageRefresh. Tapping a list row opens the transaction list filtered to that month, type
 * and account.
 */
package bravevex.lonicera.activity.stat;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.TransactionStatistics;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.DayStat;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.BarChartView;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 月度统计界面
 *
 */
public class MonthStatActivity extends TitleActivity {

    /**
     * 交易类型，null表示结余
     */
    private TransactionType type;

    /**
     * 账户id，如果是账户转账的话，如果参与转账的其中一个是这个账户也会统计
     */
    private long accountId;

    /**
     * 记账新的开始
     */
    private int startDay;

    /**
     * Filled from the current account book's getMonthStart and passed, with startDay, to the
     * statistics queries; the row click also passes it to the month date-range helpers.
     */
    private int startMonth;

    /**
     * 当前显示的年
     */
    private int year;

    /**
     * 月度统计
     */
    private List<DayStat> items = new ArrayList<DayStat>();

    /**
     * 非空的月度统计项目
     */
    private List<DayStat> countedItems = new ArrayList<DayStat>();

    /**
     * 显示的总额
     */
    private double total;

    private TextView typeTextView;

    private TextView accountTextView;

    private TextView dateTextView;

    private LinearLayout typeLayout;

    private LinearLayout accountLayout;

    private ImageView lastMonthView;

    private ImageView nextMonthView;

    private ListView statListView;

    /**
     * A StatAdapter, so its rows come from countedItems, not items.
     */
    private BaseAdapter adapter;

    private BarChartView barChartView;

    private TextView totalAmountView;

    private TextView totalDescView;

    /**
     * Kept so an open dialog can be dismissed before a new one replaces it and when the activity
     * is destroyed.
     */
    private ListDialog typeDialog;

    private ListDialog accountDialog;

    /**
     * The fields are reset first, so repeated refreshes after a filter or year change never add to
     * earlier results.
     */
    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        items.clear();
        countedItems.clear();
        this.total = 0;

        TransactionType type = this.type;

        // The query depends on type: null selects the summaries without transfers, which are used
        // as the balance; any other type selects that type's summaries, for accountId and year.
        SQLiteDatabase db = getBackupDatabase();
        List<DayStat> monthlyStats = null;
        if (type == null) {
            monthlyStats = TransactionStatistics.getMonthlyNonTransferSummaries(db, accountId, year, startDay, startMonth);
        } else {
            monthlyStats = TransactionStatistics.getMonthlyTypeSummaries(db, this.type, accountId, year, startDay, startMonth);
        }

        // A null or empty result leaves items empty, so total stays 0 and the chart and list are
        // drawn empty.
        if (monthlyStats != null && !monthlyStats.isEmpty()) {
            items.addAll(monthlyStats);
        }

        // The loop walks backwards, so countedItems holds the non-empty months in reverse order of
        // items: with months 0..11 returned in order, the list shows month 11 first. total still
        // adds every month, including those with a count of 0.
        for (int i = items.size() - 1; i >= 0; i--) {
            DayStat daily = items.get(i);
            total += daily.amount;
            if (daily.count > 0) {
                countedItems.add(daily);
            }
        }

        refreshViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.stat_month);

        // initData runs first because initViews' chart formatter and later refreshes read type,
        // which initData sets.
        initData(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialogs here keeps them from outliving the activity's window.
        super.onDestroy();

        if (this.typeDialog != null) {
            this.typeDialog.dismiss();
        }

        if (this.accountDialog != null) {
            this.accountDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // A null type is stored as -1, the same marker initData treats as the balance.
            // accountId is saved only when non-zero and year only when positive; otherwise a
            // restore falls back to initData's defaults.
            outState.putInt("type", type != null ? type.code : -1);
            if (accountId != 0) {
                outState.putLong("accountId", accountId);
            }
            if (year > 0) {
                outState.putInt("year", year);
            }
        }
    }

    private void initData(Bundle savedInstanceState) {
        AccountBook config = getCurrentAccountBook();
        // getYearStart goes into startDay and getMonthStart into startMonth; the code only passes
        // both on to the helpers below and to the statistics queries.
        startDay = config.getYearStart();
        startMonth = config.getMonthStart();

        Calendar calendar = Calendar.getInstance();
        // The default year comes from a calendar adjusted by DateUtils.setMonthAndDay with these
        // two values, not straight from today's date. It is used only when neither saved state nor
        // the intent supplies one.
        DateUtils.setMonthAndDay(calendar, startDay, startMonth);
        int year = DateUtils.getYear(calendar.getTimeInMillis());

        if (savedInstanceState != null) {
            int type = savedInstanceState.getInt("type", -1);
            this.type = type != -1 ? TransactionType.fromCode(type) : null;
            // A missing account id becomes -1, which refreshViews and the row click treat as all
            // accounts because both check for a value above 0.
            this.accountId = savedInstanceState.getLong("accountId", -1);
            this.year = savedInstanceState.getInt("year", year);
        } else {
            int type = getIntent().getIntExtra("type", -1);
            this.type = type != -1 ? TransactionType.fromCode(type) : null;
            this.accountId = getIntent().getLongExtra("accountId", -1);
            this.year = getIntent().getIntExtra("year", year);
        }
    }

    private void initViews() {
        setTitle(R.string.main_stat_month_bar);
        setSwipeBackEnabled(true);

        setMoreEnabled(true);
        setShareEnabled(true);

        typeTextView = (TextView) findViewById(R.id.type_tv);
        accountTextView = (TextView) findViewById(R.id.account_tv);
        dateTextView = (TextView) findViewById(R.id.date_tv);
        typeLayout = (LinearLayout) findViewById(R.id.type_ll);
        accountLayout = (LinearLayout) findViewById(R.id.account_ll);

        totalDescView = (TextView) findViewById(R.id.total_desc_tv);
        statListView = (ListView) findViewById(R.id.stat_month_lv);
        // The chart and total sit in a list header, so they scroll with the month rows.
        View header = LayoutInflater.from(this).inflate(R.layout.stat_month_list_header, null);
        statListView.addHeaderView(header);
        barChartView = (BarChartView) header.findViewById(R.id.month_chart);
        totalAmountView = (TextView) header.findViewById(R.id.total_amount_tv);
        // This lookup replaces the earlier one on the activity layout, so refreshViews writes the
        // description into the header's view.
        totalDescView = (TextView) header.findViewById(R.id.total_desc_tv);
        barChartView.setYValueDescriptor(new BarChartView.YValueFormatter() {
            @Override
            public String format(double y) {
                // Expense bars are drawn with the sign flipped in refreshViews, so the labels flip
                // them back. The cast truncates: y = 12.7 gives "12", and under EXPENSE y = -12.7
                // gives "12".
                return (type == TransactionType.EXPENSE ? -(int) y : (int) y) + "";
            }
        });
        barChartView.setYLineThickness(1);
        barChartView.setXAxisThickness(1);
        barChartView.setYLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
        barChartView.setAxisColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        barChartView.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 8));
        barChartView.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 32));
        barChartView.setLabelFontSize(8);
        barChartView.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6));
        barChartView.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4));
        barChartView.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        // With selection off, a tapped bar is not highlighted; opening a month's transactions is
        // left to the list rows.
        barChartView.setBarSelected(false);

        adapter = new StatAdapter();
        statListView.setAdapter(adapter);

        typeLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showTypeDialog();
            }
        });
        accountLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showAccountDialog();
            }
        });
        lastMonthView = (ImageView) findViewById(R.id.last_month_iv);
        nextMonthView = (ImageView) findViewById(R.id.next_month_iv);
        lastMonthView.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextMonthView.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ((ImageView) findViewById(R.id.type_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ((ImageView) findViewById(R.id.account_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        lastMonthView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                previousMonth();
            }
        });
        nextMonthView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                nextMonth();
            }
        });
    }

    private void previousMonth() {
        // Both arrows move the displayed year by one, not the month, and reload the whole year.
        --year;
        onPageRefresh();
    }

    private void nextMonth() {
        ++year;
        onPageRefresh();
    }

    /**
     * Transfers are always sky blue; any other type or the balance is green at zero or above and
     * red below. refreshViews passes the raw amount, before the expense sign flip.
     */
    private int barColor(double y) {
        if (type == TransactionType.TRANSFER) {
            return getResources().getColor(R.color.sky_blue);
        } else {
            return y >= 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red);
        }
    }

    private void refreshViews() {
        if (type == null) {
            typeTextView.setText(getString(R.string.app_surplus));
        } else {
            typeTextView.setText(type.getName(getApplicationContext()));
        }

        // Any id of 0 or below means all accounts. An id that no longer matches a stored account
        // shows the invalid-account label instead of failing.
        if (accountId <= 0) {
            accountTextView.setText(getString(R.string.app_all_accounts));
        } else {
            Account account = AccountDao.findById(getBackupDatabase(), accountId);
            if (account != null) {
                accountTextView.setText(account.name);
            } else {
                accountTextView.setText(getString(R.string.app_invalid_account));
            }
        }

        if (type == null) {
            totalDescView.setText(getString(R.string.app_total_amount, getString(R.string.app_surplus)));
        } else {
            totalDescView.setText(getString(R.string.app_total_amount, type.getName(getApplicationContext())));
        }
        totalAmountView.setTextColor(totalColor());
        // fitTextSize sets the text itself after choosing a size, so the total is not set anywhere
        // else.
        fitTextSize(totalAmountView, MoneyFormatter.format(this, total, 2, getCurrentCurrencySymbol()));

        dateTextView.setText(MoneyFormatter.formatYear(getApplicationContext(), year));

        // One bar per entry in items, empty months included. The x label is month + 1, so month 0
        // is labelled "1". Expense values are negated, so -80 is drawn as 80.
        BarChartView.BarSet barSet = new BarChartView.BarSet();
        for (int i = 0; i < items.size(); i++) {
            DayStat daily = items.get(i);
            double y = daily.amount;
            if (type == TransactionType.EXPENSE) {
                y = -y;
            }
            barSet.add(new BarChartView.BarItem((daily.month + 1) + "", y, barColor(daily.amount), barColor(daily.amount), daily));
        }
        barChartView.setBarSet(barSet);
        barChartView.invalidate();
        adapter.notifyDataSetChanged();
    }

    /**
     * For the balance, only a positive total is green; zero or below uses the plain foreground
     * color. Income is green, transfers sky blue, and any other type plain foreground.
     */
    private int totalColor() {
        if (type == null) {
            if (total > 0) {
                return getResources().getColor(R.color.green);
            } else {
                return getResources().getColor(R.color.skin_content_foreground);
            }
        }

        if (type == TransactionType.INCOME) {
            return getResources().getColor(R.color.green);
        } else if (type == TransactionType.TRANSFER) {
            return getResources().getColor(R.color.sky_blue);
        } else {
            return getResources().getColor(R.color.skin_content_foreground);
        }
    }

    /**
     * Null or empty text throws. The size is moved in 1sp steps between 16sp and 32sp so the text
     * fits the screen width minus 32dp. The first measurement uses the view's own paint; later
     * ones use a bold copy of it.
     */
    private void fitTextSize(TextView tv, String text) {
        if (text == null || text.isEmpty()) {
            throw new NullPointerException();
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        float maxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics());
        float diff = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        int maxWidth = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(this, 32);
        float currentSize = tv.getTextSize();
        float currentWidth = tv.getPaint().measureText(text);
        TextPaint tp = new TextPaint();
        tp.set(tv.getPaint());
        tp.setFakeBoldText(true);
        // Too wide: shrink one step at a time until the bold text fits or the next step would go
        // below 16sp. At a scale of 2, sizes run 64px, 62px, 60px and so on down to 32px.
        if (currentWidth > maxWidth) {
            while (currentSize - diff >= minSize) {
                currentSize -= diff;
                tp.setTextSize(currentSize);
                currentWidth = tp.measureText(text);
                if (currentWidth <= maxWidth) {
                    break;
                }
            }
        } else if (currentWidth < maxWidth) {
            // grow only while the larger size still fits
            while (currentSize + diff <= maxSize) {
                tp.setTextSize(currentSize + diff);
                currentWidth = tp.measureText(text);
                if (currentWidth > maxWidth) {
                    break;
                }
                currentSize += diff;
            }
        }

        // The size is applied in pixels because every value above was converted from sp to pixels.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
        tv.setText(text);
    }

    private void showTypeDialog() {
        // Any earlier dialog is dismissed so only one type dialog is open, and typeDialog always
        // points at the visible one.
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        typeDialog = new ListDialog(this);
        typeDialog.setCancelable(true);
        typeDialog.setCanceledOnTouchOutside(true);
        typeDialog.setTitle(R.string.com_type);
        // The balance entry comes first and sets type to null, the same value initData and
        // onSaveInstanceState use for the balance.
        typeDialog.add(getString(R.string.app_surplus), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                type = null;
                onPageRefresh();
            }
        });

        TransactionType[] types = TransactionType.values();
        for (int i = 0; i < types.length; i++) {
            // This local shadows the field, which is why the listener assigns through
            // MonthStatActivity.this; each listener captures its own loop value.
            final TransactionType type = types[i];
            // PUBLIC is left out of the choices; every other value of TransactionType is listed in
            // declaration order.
            if (type == TransactionType.PUBLIC) {
                continue;
            }
            typeDialog.add(type.getName(getApplicationContext()), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    MonthStatActivity.this.type = type;
                    onPageRefresh();
                }
            });
        }
        typeDialog.show();
    }

    private void showAccountDialog() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new ListDialog(this);
        accountDialog.setCancelable(true);
        accountDialog.setCanceledOnTouchOutside(true);
        accountDialog.setTitle(R.string.app_account);
        accountDialog.add(getString(R.string.app_all_accounts), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // -1 means all accounts, matching the default in initData.
                accountId = -1;
                onPageRefresh();
            }
        });

        // Accounts are offered in the order listAccessTime returns them, after the all-accounts
        // entry; a null or empty list leaves only that entry.
        List<Account> accounts = AccountDao.listByAccessTime(getBackupDatabase());
        if (accounts != null && !accounts.isEmpty()) {
            for (int i = 0; i < accounts.size(); i++) {
                final Account account = accounts.get(i);
                accountDialog.add(account.name, new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        accountId = account.id;
                        onPageRefresh();
                    }
                });
            }
        }

        accountDialog.show();
    }

    /**
     * Used with the row's percentage. Under EXPENSE the sign rule is reversed, and getView has
     * already negated expense percentages: amount -50 with total -200 gives -0.25, negated to
     * 0.25, which is shown red.
     */
    private int amountColor(double amount) {
        if (type == TransactionType.EXPENSE) {
            return amount >= 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.green);
        } else if (type == TransactionType.TRANSFER) {
            return getResources().getColor(R.color.sky_blue);
        } else {
            return amount >= 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red);
        }
    }

    /**
     * Rows come from countedItems only, so months with no transactions get no row, and getItemId
     * is simply the position.
     */
    private class StatAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return countedItems.size();
        }

        @Override
        public Object getItem(int i) {
            return countedItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row view is reused as is; every field and listener is set again below, so
            // nothing from its previous month is left behind.
            if (view == null) {
                view = LayoutInflater.from(MonthStatActivity.this).inflate(R.layout.stat_month_list_item, null);
            }
            TextView monthView = (TextView) view.findViewById(R.id.month_tv);
            TextView amountView = (TextView) view.findViewById(R.id.amount_tv);
            ProgressChartView progressChartView = (ProgressChartView) view.findViewById(R.id.month_chart);
            progressChartView.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2));
            progressChartView.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2));

            final DayStat item = countedItems.get(position);

            // The month label is followed by the transaction count in brackets, e.g. "(3)".
            monthView.setText(MoneyFormatter.formatMonth(getApplicationContext(), item.month) + " (" + item.count + ")");
            amountView.setText(MoneyFormatter.format(getApplicationContext(), item.amount, 2, getCurrentCurrencySymbol()));

            progressChartView.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 20));
            progressChartView.setBarBackgroundColor(getResources().getColor(R.color.skin_content_divider));
            progressChartView.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
            progressChartView.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1));
            progressChartView.setDrawMarkLine(false);
            progressChartView.setDrawMarkLineComment(false);
            progressChartView.setDrawProgressComment(true);
            progressChartView.setProgressCommentFontBold(true);
            progressChartView.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 10));
            progressChartView.setProgressCommentColor(getResources().getColor(R.color.white));
            progressChartView.setProgressCommentSize(11);
            progressChartView.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
            progressChartView.setFirstDrawWithAniming(false);

            // Each month's share is taken against the absolute total: amount 300 with total 1200
            // gives 0.25. A zero total leaves 0, which avoids dividing by zero.
            double percent = 0;
            if (total != 0) {
                percent = item.amount / Math.abs(total);
            }
            // Expense shares are negated before coloring and labelling; the bar length uses the
            // absolute value, so the sign changes only color and text.
            if (type == TransactionType.EXPENSE && percent != 0) {
                percent = -percent;
            }
            progressChartView.setActualProgressColor(amountColor(percent));
            progressChartView.setActualProgress((float) Math.abs(percent));
            progressChartView.setProgressComment(MoneyFormatter.formatPercent(percent, 2, false));
            progressChartView.invalidate();

            // The listener captures this row's item, so a reused view opens the month it now
            // shows.
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    TransactionFilter filter = new TransactionFilter();
                    filter.name = MoneyFormatter.formatYearMonth(getApplicationContext(), item.year, item.month);
                    filter.type = type;
                    // The range covers the item's year and month, using startMonth in the same way
                    // as the statistics queries.
                    filter.minDate = DateUtils.getDayOfMonthStartMillis(item.year, item.month, startMonth);
                    filter.maxDate = DateUtils.getDayOfMonthEndMillis(item.year, item.month, startMonth);
                    // The balance view excludes transfers in the transaction list, the same way
                    // its statistics do.
                    if (type == null) {
                        filter.rawWhere = "type!=" + TransactionType.TRANSFER.code;
                    }

                    // For the balance, expense and income, the filter limits the list to the
                    // account. For transfers it instead matches the account on either side and
                    // replaces rawWhere.
                    if (accountId > 0) {
                        if (type == null || type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                            filter.accountId = accountId;
                        } else if (type == TransactionType.TRANSFER) {
                            filter.rawWhere = "outAccountId=" + accountId + " or " + "inAccountId=" + accountId;
                        }
                    }
                    ActivityNavigator.openTransactions(MonthStatActivity.this, filter);
                }
            });
            return view;
        }
    }

}
