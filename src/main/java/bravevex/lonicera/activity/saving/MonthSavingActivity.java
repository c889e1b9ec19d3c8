/*
 * Shows one month of daily savings: a chart of each day's balance with an average line, the month
 * total, and a list of the days that have a savingTime above zero. The period starts on the
 * account book's month-start day, held in day. Tapping a list row opens the day page for that
 * date. The previous and next arrows shift year and month and then call onPageRefresh, which
 * reloads summaries from SavingDao, recomputes the total and average, and redraws through
 * refreshViews. Only year and month survive in the saved state; readArguments recomputes day from
 * the account book each time.
 */
package bravevex.lonicera.activity.saving;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.SavingDao;
import bravevex.lonicera.model.DateStamp;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.LineChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

public class MonthSavingActivity extends TitleActivity {
    private int year;
    private int month;
    /**
     * Holds the account book's month-start day, not a chosen day; it anchors the period bounds and
     * the month navigation.
     */
    private int day;
    /**
     * Sum of balance over every loaded summary, including days whose savingTime is zero.
     */
    private double totalAmount;
    /**
     * total divided by the count of positive summaries only; for balances 10, 20 and -5 where just
     * the first two have savingTime > 0, the total is 25 and the average is 12.5.
     */
    private double averageAmount;
    private String currencyCode;
    /**
     * Reused by showPrevMonth and showNextMonth so each step needs no new Calendar.
     */
    private final Calendar calendar;

    private TextView dateText;
    private LineChartView chartView;
    private TextView totalAmountText;
    private BaseAdapter adapter;

    private List<DateStamp> summaries = new ArrayList<>();
    /**
     * Filled in reverse order of summaries; it feeds the list, while summaries feeds the chart.
     */
    private List<DateStamp> positiveSummaries = new ArrayList<>();

    private TextView averageText;
    private View averageIcon;

    public MonthSavingActivity() {
        calendar = Calendar.getInstance();
    }

    private void showPrevMonth() {
        // The day is clamped first because Calendar is lenient by default: an unclamped April 31
        // would roll over to May 1, and stepping back one month would then land in April instead
        // of March.
        calendar.set(year, month, DateUtils.getClampedDayOfMonth(year, month, day));
        calendar.add(Calendar.MONTH, -1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        // Reloads data for the new year and month and redraws the whole page.
        onPageRefresh();
    }

    private void showNextMonth() {
        calendar.set(year, month, DateUtils.getClampedDayOfMonth(year, month, day));
        calendar.add(Calendar.MONTH, 1);
        year = DateUtils.getYear(calendar.getTimeInMillis());
        month = DateUtils.getMonth(calendar.getTimeInMillis());
        onPageRefresh();
    }

    private class SummaryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return positiveSummaries.size();
        }

        @Override
        public Object getItem(int position) {
            return positiveSummaries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, but the click listener is set again on each bind so it always
            // opens the summary at the current position.
            if (convertView == null) {
                convertView = LayoutInflater.from(MonthSavingActivity.this).inflate(R.layout.saving_month_list_item, null);
            }
            final DateStamp summary = positiveSummaries.get(position);

            TextView nameText = (TextView) convertView.findViewById(R.id.name_tv);
            TextView amountText = (TextView) convertView.findViewById(R.id.amount_tv);

            nameText.setText(MoneyFormatter.formatDate(getApplicationContext(), summary.year, summary.month, summary.day)
                    + " " + MoneyFormatter.formatWeekday(getApplicationContext(), summary.year, summary.month, summary.day, false));

            amountText.setTextColor(amountColor(summary.balance));
            // currencyCode actually holds the currency symbol, since readArguments fills it from
            // getCurrentCurrencySymbol.
            amountText.setText(MoneyFormatter.format(getApplicationContext(), summary.balance, 2, currencyCode));

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ActivityNavigator.openDaySaving(MonthSavingActivity.this, summary.year, summary.month, summary.day);
                }
            });

            return convertView;
        }
    }

    private void initViews() {
        setTitle(R.string.saving);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        dateText = (TextView) findViewById(R.id.date_tv);
        ListView lv = (ListView) findViewById(R.id.lv);
        View listHeaderView = LayoutInflater.from(this).inflate(R.layout.saving_month_list_header, null);
        // The header is added before setAdapter, which older ListView versions require; the chart
        // and total label live inside this header.
        lv.addHeaderView(listHeaderView);
        chartView = (LineChartView) listHeaderView.findViewById(R.id.chart);
        totalAmountText = (TextView) listHeaderView.findViewById(R.id.total_amount_tv);
        chartView.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double value) {
                // Axis labels drop the fraction, so 12.7 becomes "12".
                return "" + (int) value;
            }
        });
        chartView.setYLineThickness(1);
        chartView.setXAxisThickness(1);
        chartView.setYLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
        chartView.setAxisColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        chartView.setBarPaddingRight(DensityUtils.dpToPx(getApplicationContext(), 4));
        chartView.setBarPaddingLeft(DensityUtils.dpToPx(getApplicationContext(), 4));
        chartView.setLabelFontSize(8);
        chartView.setXLabelPosGap(DensityUtils.dpToPx(getApplicationContext(), 6));
        chartView.setXLabelNegGap(DensityUtils.dpToPx(getApplicationContext(), 4));
        chartView.setLabelFontColor(getResources().getColor(R.color.skin_content_foreground_secondary));
        chartView.setBarSelected(false);
        chartView.setMinBarWidth(DensityUtils.dpToPx(getApplicationContext(), 0));
        chartView.setMinBarGap(DensityUtils.dpToPx(getApplicationContext(), 0));
        chartView.setPolylineThickness(DensityUtils.dpToPx(getApplicationContext(), 1));
        chartView.setDotRadius(DensityUtils.dpToPx(getApplicationContext(), 2));
        lv.setAdapter(adapter = new SummaryAdapter());
        ImageView lastImageView = (ImageView) findViewById(R.id.last_iv);
        ImageView nextImageView = (ImageView) findViewById(R.id.next_iv);
        lastImageView.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextImageView.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        lastImageView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showPrevMonth();
            }
        });

        nextImageView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showNextMonth();
            }
        });

        averageText = (TextView) findViewById(R.id.average_amount_tv);
        averageIcon = findViewById(R.id.average_iv);
    }

    private void refreshViews() {
        totalAmountText.setTextColor(colorOfAmount(totalAmount));
        // fitTextToWidth throws if the formatted text is empty, so the formatter must always
        // return text.
        fitTextToWidth(totalAmountText, MoneyFormatter.format(MonthSavingActivity.this, totalAmount, 2, getCurrentCurrencySymbol()));

        // The shown range comes from year, month and the month-start day, so it may cross a
        // calendar month boundary.
        long startOfDay = DateUtils.getDayOfMonthStartMillis(year, month, day);
        long endOfDay = DateUtils.getDayOfMonthEndMillis(year, month, day);
        String startStr = MoneyFormatter.formatShortDate(getApplicationContext(), startOfDay);
        String endStr = MoneyFormatter.formatShortDate(getApplicationContext(), endOfDay);
        dateText.setText(startStr + " - " + endStr);

        averageText.setTextColor(colorOfAmount(averageAmount));
        averageText.setText(MoneyFormatter.format(getApplicationContext(), averageAmount, 2, currencyCode));
        averageIcon.setBackgroundColor(colorOfAmount(averageAmount));

        LineChartView.BarSet barSet = new LineChartView.BarSet();
        for (int i = 0; i < summaries.size(); i++) {
            DateStamp summary = summaries.get(i);
            double value = summary.balance;
            // Only even indexes get a label, so days at positions 0, 2, 4 and so on are named on
            // the axis and the rest are left blank.
            String label = (i % 2) == 0 ? ("" + summary.day) : "";
            int itemColor = colorOfSummary(summary);
            LineChartView.DataPoint item = new LineChartView.DataPoint(label, value, itemColor, itemColor, summary);
            barSet.addBar(item);
        }
        chartView.setBarSet(barSet);
        // Old indicator lines are removed first so repeated refreshes do not stack average lines;
        // the new one is inset 16 dp on each side.
        chartView.clearIndicatorLines();
        int dp16 = DensityUtils.dpToPx(getApplicationContext(), 16);
        chartView.addIndicatorLine(new LineChartView.IndicatorLine(averageAmount,
                DensityUtils.dpToPx(getApplicationContext(), 1), colorOfAmount(averageAmount), dp16, dp16));
        // Forces the chart to redraw with the new bars and average line.
        chartView.invalidate();

        adapter.notifyDataSetChanged();
    }

    private int colorOfAmount(double amount) {
        return getResources().getColor(amount >= 0 ? R.color.green : R.color.red);
    }

    private int colorOfSummary(DateStamp summary) {
        return getResources().getColor(R.color.green);
    }

    private void readArguments(Bundle savedInstanceState) {
        // The month-start day of the current account book; a change there takes effect on the next
        // launch or restore, because it is not saved.
        day = getCurrentAccountBook().getMonthStart();

        Calendar calendar = Calendar.getInstance();
        // Defaults for year and month are read after DateUtils.setDayOfMonthStart has moved this
        // local calendar using the start day.
        DateUtils.setDayOfMonthStart(calendar, day);
        int curYear = DateUtils.getYear(calendar.getTimeInMillis());
        int curMonth = DateUtils.getMonth(calendar.getTimeInMillis());
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", curYear);
            month = savedInstanceState.getInt("month", curMonth);
        } else {
            Intent intent = getIntent();
            year = intent.getIntExtra("year", curYear);
            month = intent.getIntExtra("month", curMonth);
        }
        currencyCode = getCurrentCurrencySymbol();
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Everything is reset before loading, so an empty or null result shows a zero total, a
        // zero average and an empty list.
        summaries.clear();
        positiveSummaries.clear();
        totalAmount = 0;
        averageAmount = 0;
        List<DateStamp> summaryList = SavingDao.listSavings(getBackupDatabase(), year, month, day);
        if (summaryList != null && !summaryList.isEmpty()) {
            summaries.addAll(summaryList);
            // The loop walks backwards, so positiveSummaries holds the days in reverse order of
            // the DAO list.
            for (int i = summaryList.size() - 1; i >= 0; i--) {
                DateStamp summary = summaryList.get(i);
                totalAmount += summary.balance;
                if (summary.savingTime > 0) {
                    positiveSummaries.add(summary);
                }
            }
            // Stops a division by zero; with no positive days the average stays 0.
            if (!positiveSummaries.isEmpty()) {
                averageAmount = totalAmount / positiveSummaries.size();
            }
        }
        refreshViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.saving_month);

        // Must precede initViews and any refresh, since the views depend on year, month, day and
        // currencyCode.
        readArguments(savedInstanceState);

        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // day is not saved because readArguments always recomputes it from the account book.
        outState.putInt("year", year);
        outState.putInt("month", month);
    }

    // Adjusts the text size in 1sp steps between 16sp and 32sp so that the bold text fits the available width.
    private void fitTextToWidth(TextView textView, String text) {
        // Null or empty text is rejected before any measuring takes place.
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }

        float currentTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        float maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics());
        float step = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        // The limit is the screen width less 32 dp, not the TextView's own measured width.
        int maxWidth = getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(this, 32);

        // The search starts from the view's current size, so each call adjusts from the result of
        // the last one.
        float textSize = textView.getTextSize();
        float width = textView.getPaint().measureText(text);

        // A bold copy of the view's paint measures the candidate sizes, while the first width
        // check uses the view's own paint.
        TextPaint textPaint = new TextPaint();
        textPaint.set(textView.getPaint());
        textPaint.setFakeBoldText(true);
        if (width > maxWidth) {
            // Shrinks one step at a time and stops at the first size that fits, but never goes
            // below 16 sp even if the text is still too wide.
            while ((textSize - step) >= currentTextSize) {
                textSize -= step;
                textPaint.setTextSize(textSize);
                if (textPaint.measureText(text) <= maxWidth) {
                    break;
                }
            }
        } else if (width < maxWidth) {
            // A larger size is tried before it is kept, so the result is the largest size up to 32
            // sp that still fits; when the width is exactly equal, the size is left alone.
            while ((textSize + step) <= maxTextSize) {
                textPaint.setTextSize(textSize + step);
                if (textPaint.measureText(text) > maxWidth) {
                    break;
                }
                textSize += step;
            }
        }
        // The size is already in pixels, so it is applied as COMPLEX_UNIT_PX to avoid scaling it
        // twice.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setText(text);
    }

    private int amountColor(double amount) {
        return getResources().getColor(amount >= 0 ? R.color.green : R.color.red);
    }
}
