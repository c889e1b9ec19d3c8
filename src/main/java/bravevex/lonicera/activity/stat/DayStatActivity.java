/*
 * Shows one period's per-day totals of a transaction type, or of the surplus of non-transfer
 * transactions, for one account or all accounts. The period starts on the account book's
 * configured day of month. The data is drawn as a line chart in the list header, followed by a
 * list of the days that had transactions. onPageRefresh queries TransactionStatistics into
 * dayItems and derives the total, the active days and the daily average, then refreshViews pushes
 * them into the texts, the chart and the adapter. The type dialog, the account dialog and the
 * month arrows each change a field and then call onPageRefresh. The selection is saved to and
 * restored from the instance-state bundle.
 */
package bravevex.lonicera.activity.stat;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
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
import bravevex.lonicera.widget.LineChartView;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class DayStatActivity extends TitleActivity {

    /**
     * Selected transaction type; null stands for "surplus", which sums every non-transfer type.
     */
    private TransactionType type;
    /**
     * Selected account; any value of 0 or less means all accounts, and the code itself only ever
     * stores -1 for that case.
     */
    private long accountId;

    private int startYear;
    /**
     * Day of month on which each period starts, read from the current account book and passed to
     * every date and statistics call.
     */
    private int dayOfMonth;
    /**
     * Year of the displayed period.
     */
    private int year;
    /**
     * Month of the displayed period, passed straight to Calendar.set, so it follows Calendar's
     * numbering where January is 0.
     */
    private int month;

    private TextView typeText;
    private TextView accountText;
    private TextView dateText;
    private LinearLayout typeLayout;
    private LinearLayout accountLayout;
    private ListDialog typeDialog;
    private ListDialog accountDialog;
    private TextView totalAmountText;
    private TextView totalDescText;
    private ImageView lastMonthIcon;
    private ImageView nextMonthIcon;
    private ListView listView;
    private LineChartView chartView;

    private TextView averageAmountText;
    private TextView averageDescText;
    private View averageIcon;

    /**
     * Sum of all day amounts in the period, kept with its sign so surplus colouring and progress
     * ratios can use it.
     */
    private double total;
    /**
     * Daily average, equal to total divided by the number of days elapsed in the period.
     */
    private double average;

    private BaseAdapter adapter;

    private void previousMonth() {
        // Calendar is lenient by default, so a day past the month's end would roll into the next
        // month. The day comes from DateUtils.getClampedDayOfMonth before the month is shifted
        // back.
        calendar.set(year, month, DateUtils.getClampedDayOfMonth(year, month, dayOfMonth));
        calendar.add(Calendar.MONTH, -1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        // The month and year are re-read from the shifted calendar, so going back from January
        // lands on the previous year's last month.
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        onPageRefresh();
    }

    private void nextMonth() {
        // Same anchoring as previousMonth, but one month forward, so a year boundary is crossed
        // automatically.
        calendar.set(year, month, DateUtils.getClampedDayOfMonth(year, month, dayOfMonth));
        calendar.add(Calendar.MONTH, 1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        onPageRefresh();
    }

    private void initViews() {
        setTitle(R.string.main_stat_day_bar);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        typeText = findViewById(R.id.type_tv);
        accountText = findViewById(R.id.account_tv);
        dateText = findViewById(R.id.date_tv);
        typeLayout = findViewById(R.id.type_ll);
        accountLayout = findViewById(R.id.account_ll);

        listView = findViewById(R.id.stat_day_lv);
        // The header is inflated without a parent and added to the ListView, so the chart and
        // total scroll together with the day rows.
        View header = LayoutInflater.from(this).inflate(R.layout.stat_day_list_header, null);
        listView.addHeaderView(header);
        chartView = header.findViewById(R.id.day_chart);
        totalAmountText = header.findViewById(R.id.total_amount_tv);
        totalDescText = header.findViewById(R.id.total_desc_tv);

        // Expense bars are plotted negated, so this formatter negates the value back. An expense
        // bar at 120 is therefore labelled "-120", and the fraction is truncated by the int cast.
        chartView.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double v) {
                int value;
                if (type == TransactionType.EXPENSE) {
                    value = -(int) v;
                } else {
                    value = (int) v;
                }
                return value + "";
            }
        });
        chartView.setYLineThickness(1);
        chartView.setXAxisThickness(1);
        chartView.setYLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
        chartView.setAxisColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        chartView.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 4.0F));
        chartView.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 4.0F));
        chartView.setLabelFontSize(8.0F);
        chartView.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6.0F));
        chartView.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4.0F));
        chartView.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        chartView.setBarSelected(false);
        // Zero minimum bar width and gap let the chart fit a full month of points into the
        // available width.
        chartView.setMinBarWidth(DensityUtils.dpToPx(getApplicationContext(), 0.0F));
        chartView.setMinBarGap(DensityUtils.dpToPx(getApplicationContext(), 0.0F));
        chartView.setPolylineThickness(DensityUtils.dpToPx(getApplicationContext(), 1.0F));
        chartView.setDotRadius(DensityUtils.dpToPx(getApplicationContext(), 2.0F));

        adapter = new DayStatAdapter();
        listView.setAdapter(adapter);

        // Throttled listeners suppress rapid repeated taps, so one tap does not open several
        // dialogs.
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

        lastMonthIcon = findViewById(R.id.last_month_iv);
        nextMonthIcon = findViewById(R.id.next_month_iv);
        lastMonthIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextMonthIcon.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ((ImageView) findViewById(R.id.type_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ((ImageView) findViewById(R.id.account_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        lastMonthIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                previousMonth();
            }
        });

        nextMonthIcon.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                nextMonth();
            }
        });

        averageAmountText = findViewById(R.id.average_amount_tv);
        averageDescText = findViewById(R.id.average_desc_tv);
        averageIcon = findViewById(R.id.average_iv);
    }

    /**
     * Writes the current state into every view: selector labels, total, period, average, chart and
     * list. It must run after onPageRefresh has filled dayItems, total and average.
     */
    private void refreshViews() {
        if (type == null) {
            typeText.setText(getString(R.string.app_surplus));
        } else {
            typeText.setText(type.getName(getApplicationContext()));
        }

        if (accountId <= 0) {
            accountText.setText(getString(R.string.app_all_accounts));
        } else {
            // Looks the account up on every refresh, so a deleted account shows the "invalid
            // account" label instead of failing.
            Account account = AccountDao.findById(getBackupDatabase(), accountId);
            if (account != null) {
                accountText.setText(account.name);
            } else {
                accountText.setText(getString(R.string.app_invalid_account));
            }
        }

        if (type == null) {
            totalDescText.setText(getString(R.string.app_total_amount, getString(R.string.app_surplus)));
        } else {
            totalDescText.setText(getString(R.string.app_total_amount, type.getName(getApplicationContext())));
        }

        totalAmountText.setTextColor(getSummaryColor());
        // The total is formatted with two decimals and the current currency symbol, then sized to
        // fit the screen width.
        String totalAmountTextValue = MoneyFormatter.format(this, total, 2, getCurrentCurrencySymbol());
        setAutoSizeText(totalAmountText, totalAmountTextValue);

        dateText.setText(MoneyFormatter.formatYearMonth(getApplicationContext(), year, month));

        averageAmountText.setTextColor(getSummaryColor());
        averageAmountText.setText(MoneyFormatter.format(getApplicationContext(), average, 2, getCurrentCurrencySymbol()));
        averageIcon.setBackgroundColor(getSummaryColor());

        if (type == null) {
            averageDescText.setText(R.string.app_day_average_surplus);
        } else if (type == TransactionType.EXPENSE) {
            averageDescText.setText(R.string.app_day_average_expense);
        } else if (type == TransactionType.INCOME) {
            averageDescText.setText(R.string.app_day_average_income);
        } else if (type == TransactionType.TRANSFER) {
            averageDescText.setText(R.string.app_day_average_transfer);
        }

        // One data point is built per day in dayItems, including days without transactions, so the
        // x axis covers the whole period.
        LineChartView.BarSet barSet = new LineChartView.BarSet();
        for (int i = 0; i < dayItems.size(); i++) {
            DayStat dayStat = dayItems.get(i);
            double barValue = dayStat.amount;
            if (type == TransactionType.EXPENSE) {
                // Expense amounts are negated, which flips their sign on the chart.
                barValue = -barValue;
            }
            String xLabel = "";
            // Only even indices get a day label to avoid crowding: indices 0, 2 and 4 are
            // labelled, and 1 and 3 stay blank.
            if (i % 2 == 0) {
                xLabel = dayStat.day + "";
            }
            LineChartView.DataPoint bar = new LineChartView.DataPoint(xLabel, barValue, getBarColor(dayStat.amount), getBarColor(dayStat.amount), dayStat);
            barSet.addBar(bar);
        }
        chartView.setBarSet(barSet);
        // Old indicator lines are cleared before adding the new average line, otherwise lines from
        // earlier refreshes would accumulate.
        chartView.clearIndicatorLines();

        // The average is negated for expenses in the same way as the bars, so the indicator line
        // stays on the same scale.
        double averageValue = average;
        if (type == TransactionType.EXPENSE) {
            averageValue = -averageValue;
        }
        LineChartView.IndicatorLine indicatorLine = new LineChartView.IndicatorLine(averageValue, DensityUtils.dpToPx(getApplicationContext(), 1.0F), getSummaryColor(), DensityUtils.dpToPx(getApplicationContext(), 16.0F), DensityUtils.dpToPx(getApplicationContext(), 16.0F));
        chartView.addIndicatorLine(indicatorLine);
        chartView.invalidate();

        adapter.notifyDataSetChanged();
    }

    /**
     * Colours a progress value. For expenses the value has already been negated by the adapter, so
     * a non-negative value is drawn red and a negative one green. Transfers are always sky blue,
     * and other types use green for non-negative and red for negative.
     */
    private int getValueColor(double value) {
        if (type == TransactionType.EXPENSE) {
            return value >= 0 ? getResources().getColor(R.color.red) : getResources().getColor(R.color.green);
        } else if (type == TransactionType.TRANSFER) {
            return getResources().getColor(R.color.sky_blue);
        } else {
            return value >= 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red);
        }
    }

    /**
     * Restores the type, account, year and month from the bundle when one exists, and otherwise
     * starts on expenses, all accounts and the current period.
     */
    private void initState(Bundle savedInstanceState) {
        AccountBook accountBook = getCurrentAccountBook();
        startYear = accountBook.getYearStart();
        dayOfMonth = accountBook.getMonthStart();
        Calendar tmpCal = Calendar.getInstance();
        // The current period is found by moving a fresh calendar to the period start for
        // dayOfMonth. Early in a calendar month, before the start day, this can give the previous
        // month.
        DateUtils.setDayOfMonthStart(tmpCal, dayOfMonth);
        int initYear = DateUtils.getYear(tmpCal.getTimeInMillis());
        int initMonth = DateUtils.getMonth(tmpCal.getTimeInMillis());
        if (savedInstanceState != null) {
            int typeCode = savedInstanceState.getInt("type", -1);
            // A saved code of -1 marks the surplus selection and maps back to a null type.
            type = typeCode == -1 ? null : TransactionType.fromCode(typeCode);
            accountId = savedInstanceState.getLong("accountId", -1);
            year = savedInstanceState.getInt("year", initYear);
            month = savedInstanceState.getInt("month", initMonth);
        } else {
            type = TransactionType.EXPENSE;
            accountId = -1;
            year = initYear;
            month = initMonth;
        }
    }

    // Shrinks or grows the text size step by step so the bold text fits the available width.
    private void setAutoSizeText(TextView textView, String text) {
        // Empty text is rejected with an exception.
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16.0F, getResources().getDisplayMetrics());
        float maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32.0F, getResources().getDisplayMetrics());
        float stepTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0F, getResources().getDisplayMetrics());
        // The available width is the screen width in dp minus 32 dp, converted back to pixels.
        int viewWidth = DensityUtils.dpToPx(this, getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density - 32.0F);
        float currentSize = textView.getTextSize();
        // The starting width uses the view's own paint. Candidate sizes are then measured with a
        // fake-bold copy, so the chosen size leaves room for bold rendering.
        float currentTextWidth = textView.getPaint().measureText(text);
        TextPaint textPaint = new TextPaint();
        textPaint.set(textView.getPaint());
        textPaint.setFakeBoldText(true);
        if (currentTextWidth > viewWidth) {
            // Shrinks one sp at a time and stops at the first size that fits. If none fits down to
            // 16 sp, it stays at the last size tried, the smallest one not below 16 sp.
            for (float size = currentSize - stepTextSize; size >= minTextSize; size -= stepTextSize) {
                textPaint.setTextSize(size);
                float textWidth = textPaint.measureText(text);
                currentSize = size;
                if (textWidth <= viewWidth) {
                    break;
                }
            }
        } else if (currentTextWidth < viewWidth) {
            // Grows one sp at a time while the text still fits, up to 32 sp, and keeps the largest
            // fitting size. For example, starting at 20 sp, if 21 and 22 fit but 23 does not, the
            // result is 22 sp.
            for (float size = currentSize + stepTextSize; size <= maxTextSize; size += stepTextSize) {
                textPaint.setTextSize(size);
                float textWidth = textPaint.measureText(text);
                if (textWidth <= viewWidth) {
                    currentSize = size;
                } else {
                    break;
                }
            }
        }
        // The size is applied in pixels because every value above was computed in pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
        textView.setText(text);
    }

    /**
     * Colour for the total, the average and the indicator line. Surplus uses the sign of total,
     * for example green when total is 0 or positive. Income is green, transfer sky blue, and every
     * other type red.
     */
    private int getSummaryColor() {
        if (type == null) {
            return total >= 0 ? getResources().getColor(R.color.green) : getResources().getColor(R.color.red);
        } else if (type == TransactionType.INCOME) {
            return getResources().getColor(R.color.green);
        } else if (type == TransactionType.TRANSFER) {
            return getResources().getColor(R.color.sky_blue);
        } else {
            return getResources().getColor(R.color.red);
        }
    }

    private void showTypeDialog() {
        // Any dialog still showing is dismissed before a new one is built, so only one type dialog
        // exists at a time.
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        typeDialog = new ListDialog(this);
        typeDialog.setCancelable(true);
        typeDialog.setCanceledOnTouchOutside(true);
        typeDialog.setTitle(R.string.com_type);

        // The first entry selects surplus by clearing the type, then reloads.
        typeDialog.add(getString(R.string.app_surplus), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                type = null;
                onPageRefresh();
            }
        });

        TransactionType[] types = TransactionType.values();
        for (int i = 0; i < types.length; i++) {
            // The loop variable is copied into a final local so each anonymous listener captures
            // its own type.
            final TransactionType itemType = types[i];
            // PUBLIC is left out of the choices.
            if (itemType == TransactionType.PUBLIC) {
                continue;
            }
            typeDialog.add(itemType.getName(getApplicationContext()), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    type = itemType;
                    onPageRefresh();
                }
            });
        }

        typeDialog.show();
    }

    private void showAccountDialog() {
        // Same single-instance handling as the type dialog.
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
                accountId = -1;
                onPageRefresh();
            }
        });

        // Accounts are listed in the order returned by listByAccessTime. A null or empty result
        // leaves only the "all accounts" entry.
        List<Account> accountList = AccountDao.listByAccessTime(getBackupDatabase());
        if (accountList != null && !accountList.isEmpty()) {
            for (int i = 0; i < accountList.size(); i++) {
                final Account account = accountList.get(i);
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
     * Supplies list rows from activeDayItems, which holds only the days that have transactions.
     */
    private class DayStatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return activeDayItems.size();
        }

        @Override
        public Object getItem(int position) {
            return activeDayItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Reuses the recycled row when given one and inflates a new row only otherwise.
                convertView = LayoutInflater.from(DayStatActivity.this).inflate(R.layout.stat_day_list_item, null);
            }
            final TextView dayText = convertView.findViewById(R.id.day_tv);
            final TextView amountText = convertView.findViewById(R.id.amount_tv);
            final ProgressChartView progressView = convertView.findViewById(R.id.day_chart);
            progressView.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2.0F));
            progressView.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2.0F));
            final DayStat dayStat = activeDayItems.get(position);
            // The row label is the formatted date followed by the transaction count in
            // parentheses.
            dayText.setText(MoneyFormatter.formatDate(getApplicationContext(), dayStat.year, dayStat.month, dayStat.day) + " (" + dayStat.count + ")");
            amountText.setText(MoneyFormatter.format(getApplicationContext(), dayStat.amount, 2, getCurrentCurrencySymbol()));

            progressView.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 20.0F));
            progressView.setBarBackgroundColor(getResources().getColor(R.color.skin_content_divider));
            progressView.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
            progressView.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1.0F));
            progressView.setDrawMarkLine(false);
            progressView.setDrawMarkLineComment(false);
            progressView.setDrawProgressComment(true);
            progressView.setProgressCommentFontBold(true);
            progressView.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 10.0F));
            progressView.setProgressCommentColor(getResources().getColor(R.color.white));
            progressView.setProgressCommentSize(11.0F);
            progressView.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
            progressView.setFirstDrawWithAniming(false);

            // Progress is the day's share of the absolute total. It stays 0 when total is 0, which
            // avoids dividing by zero.
            double progress = 0;
            if (total != 0) {
                progress = dayStat.amount / Math.abs(total);
            }
            // For expenses the ratio is negated. With amount -50 and total -200 the ratio is
            // -0.25, which becomes 0.25 and is coloured red by getValueColor.
            if (type == TransactionType.EXPENSE && progress != 0) {
                progress = -progress;
            }
            progressView.setActualProgressColor(getValueColor(progress));
            // The bar length uses the absolute ratio, while the comment shows the signed value as
            // a percentage.
            progressView.setActualProgress((float) Math.abs(progress));
            progressView.setProgressComment(MoneyFormatter.formatPercent(progress, 2, false));
            progressView.invalidate();

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Tapping a row opens the transaction list filtered to that day, with the same
                    // type and account as this screen.
                    TransactionFilter filter = new TransactionFilter();
                    filter.name = MoneyFormatter.formatDate(getApplicationContext(), dayStat.year, dayStat.month, dayStat.day);
                    filter.type = type;
                    filter.year = dayStat.year;
                    filter.month = dayStat.month;
                    filter.day = dayStat.day;
                    if (type == null) {
                        // Surplus has no single type, so transfers are excluded through a raw SQL
                        // condition instead.
                        filter.rawWhere = "type!=" + TransactionType.TRANSFER.code;
                    }
                    if (accountId > 0) {
                        if (type == null || type == TransactionType.EXPENSE || type == TransactionType.INCOME) {
                            // For surplus, expense and income, the account filter is a plain
                            // account match.
                            filter.accountId = accountId;
                        } else if (type == TransactionType.TRANSFER) {
                            // Transfers carry separate source and target accounts, so both columns
                            // are matched.
                            filter.rawWhere = "outAccountId=" + accountId + " or inAccountId=" + accountId;
                        }
                    }
                    ActivityNavigator.openTransactions(DayStatActivity.this, filter);
                }
            });

            return convertView;
        }

    }

    /**
     * Chart point colour, chosen from the selected type alone: surplus and income green, transfer
     * sky blue, and every other type red.
     */
    private int getBarColor(double v) {
        if (type == null || type == TransactionType.INCOME) {
            return getResources().getColor(R.color.green);
        } else if (type == TransactionType.TRANSFER) {
            return getResources().getColor(R.color.sky_blue);
        } else {
            return getResources().getColor(R.color.red);
        }
    }

    /**
     * Shared by previousMonth and nextMonth for date arithmetic; its contents are overwritten on
     * each use.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Every day of the displayed period, in the order returned by TransactionStatistics.
     */
    private List<DayStat> dayItems = new ArrayList<>();
    /**
     * Days with at least one transaction, filled while walking dayItems backwards, so they are in
     * reverse order.
     */
    private List<DayStat> activeDayItems = new ArrayList<>();

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Both lists and both sums are reset first, so a failed or empty query shows zeros rather
        // than stale data.
        dayItems.clear();
        activeDayItems.clear();
        total = average = 0;

        // The type is read once into a local so the branch below uses a single value.
        TransactionType type = this.type;
        SQLiteDatabase db = getBackupDatabase();
        List<DayStat> dayItemsTmp;
        if (type == null) {
            // Surplus uses the non-transfer summary query, and a specific type uses the per-type
            // query.
            dayItemsTmp = TransactionStatistics.getDailyNonTransferSummaries(db, this.accountId, this.year, this.month, dayOfMonth);
        } else {
            dayItemsTmp = TransactionStatistics.getDailyTypeSummaries(db, this.type, this.accountId, this.year, this.month, dayOfMonth);
        }
        if (dayItemsTmp != null && !dayItemsTmp.isEmpty()) {
            dayItems.addAll(dayItemsTmp);
        }

        // Walks from the last day to the first, summing every amount but listing only the days
        // with transactions.
        for (int i = dayItems.size() - 1; i >= 0; i--) {
            DayStat item = dayItems.get(i);
            total += item.amount;
            if (item.count > 0) {
                activeDayItems.add(item);
            }
        }

        long dayOfMonthStartMillis = DateUtils.getDayOfMonthStartMillis(this.year, this.month, dayOfMonth);
        long dayOfMonthEndMillis = DateUtils.getDayOfMonthEndMillis(this.year, this.month, dayOfMonth);

        Calendar tmpCal = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(tmpCal, dayOfMonth);
        int currentYear = DateUtils.getYear(tmpCal.getTimeInMillis());
        int currentMonth = DateUtils.getMonth(tmpCal.getTimeInMillis());

        int days;
        // For the current period, days are counted up to now, capped at the period end, so the
        // average reflects the days elapsed. Other periods count their full length.
        if (this.year == currentYear && this.month == currentMonth) {
            days = DateUtils.getDaysDiff(dayOfMonthStartMillis, Math.min(dayOfMonthEndMillis, System.currentTimeMillis()));
        } else {
            days = DateUtils.getDaysDiff(dayOfMonthStartMillis, dayOfMonthEndMillis);
        }

        // For example, a total of 300 over 10 elapsed days gives an average of 30.
        average = total / days;

        refreshViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before initViews because initViews looks up views with findViewById.
        // initState runs first so the fields hold values before any listener can fire.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_day);
        initState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed so they do not outlive the activity.
        super.onDestroy();

        if (typeDialog != null) {
            typeDialog.dismiss();
        }

        if (accountDialog != null) {
            accountDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState == null) {
            return;
        }
        // The type is stored as its code, or -1 for surplus, which initState maps back to null.
        outState.putInt("type", this.type != null ? this.type.code : -1);
        // accountId is written only when it is non-zero. When it is absent, restoring falls back
        // to -1, which is all accounts.
        if (accountId != 0) {
            outState.putLong("accountId", this.accountId);
        }
        // Year and month are saved only when they look valid. Otherwise restoring falls back to
        // the current period.
        if (year > 0 && month >= 0) {
            outState.putInt("year", this.year);
            outState.putInt("month", this.month);
        }
    }

}
