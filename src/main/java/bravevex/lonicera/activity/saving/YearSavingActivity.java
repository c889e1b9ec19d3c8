/*
 * Shows one year's savings: onPageRefresh loads that year's monthly records from SavingDao using
 * the account book's year and month start, sums them, averages them over the months that have
 * data, and then calls refreshViews. refreshViews fills in the total, the period's date range, a
 * chart of every month with an average line, and a list of only the months with data. The year
 * comes from saved state or the "year" intent extra. The arrow buttons step it and reload.
 * onCreate runs initState before initViews, so periodConfig, year and every view exist before a
 * refresh reads them. Tapping a list row opens that month's saving page.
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
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.SavingDao;
import bravevex.lonicera.model.AmountRecord;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.LineChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 指定年度的储蓄情况页面
 */
public class YearSavingActivity extends TitleActivity {
    private TextView dateText;
    private TextView totalAmountText;
    private TextView averageText;
    private LineChartView chartView;
    private View averageIcon;
    /**
     * Rebuilt by refreshViews after each reload. It reads visibleRecords and currency from the
     * outer activity.
     */
    private BaseAdapter listAdapter;

    private int year;
    private String currency;
    private double totalAmount;
    private double average;
    private AccountBook periodConfig;

    /**
     * Every month returned by the DAO, in DAO order, including months flagged noData. It feeds the
     * chart bars.
     */
    private List<AmountRecord> savingRecords = new ArrayList<AmountRecord>();
    /**
     * Only the months with data, in reverse DAO order because onPageRefresh walks the list
     * backwards. It backs the list adapter.
     */
    private List<AmountRecord> visibleRecords = new ArrayList<AmountRecord>();


    /**
     * No lower or upper bound is applied to year. Each step reloads the whole page through
     * onPageRefresh.
     */
    private void previousYear() {
        year--;
        onPageRefresh();
    }

    private void nextYear() {
        year++;
        onPageRefresh();
    }

    private void initViews() {
        setTitle(R.string.saving);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        dateText = findViewById(R.id.date_tv);
        ListView listView = findViewById(R.id.lv);
        View headerView = LayoutInflater.from(this).inflate(R.layout.saving_year_list_header, null);
        // The header is added before setAdapter, which older ListView versions require. It makes
        // the chart and total scroll with the list.
        listView.addHeaderView(headerView);
        chartView = headerView.findViewById(R.id.chart);
        totalAmountText = headerView.findViewById(R.id.total_amount_tv);

        chartView.setYValueDescriptor(new LineChartView.ValueFormatter() {
            @Override
            public String format(double value) {
                // Axis labels cast to int, which truncates toward zero: 12.7 becomes "12" and -3.9
                // becomes "-3".
                return ((int) value) + "";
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

        listAdapter = new SavingItemAdapter();
        listView.setAdapter(listAdapter);

        ImageView lastIv = findViewById(R.id.last_iv);
        ImageView nextIv = findViewById(R.id.next_iv);

        lastIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        nextIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

        lastIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                previousYear();
            }
        });
        nextIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                nextYear();
            }
        });

        averageText = findViewById(R.id.average_amount_tv);
        averageIcon = findViewById(R.id.average_iv);
    }

    private void refreshViews() {
        totalAmountText.setTextColor(getSummaryColor(totalAmount));
        // The total uses a freshly fetched currency symbol and auto-sized bold text. The average
        // below uses the symbol cached in initState.
        setAutoSizeText(totalAmountText, MoneyFormatter.format(YearSavingActivity.this, totalAmount, 2, getCurrentCurrencySymbol()));

        // The displayed range comes from DateUtils, given the selected year and the account book's
        // year and month start.
        long startMillis = DateUtils.getFutureMonthOfYearMillis(year, periodConfig.getYearStart(), periodConfig.getMonthStart());
        long endMillis = DateUtils.getPreviousMonthDayMillisFrom(year, periodConfig.getYearStart(), periodConfig.getMonthStart());
        dateText.setText(MoneyFormatter.formatDate(getApplicationContext(), startMillis) + " - " + MoneyFormatter.formatDate(getApplicationContext(), endMillis));

        averageText.setTextColor(getSummaryColor(average));
        averageText.setText(MoneyFormatter.format(getApplicationContext(), average, 2, currency));
        averageIcon.setBackgroundColor(getSummaryColor(average));

        LineChartView.BarSet barset = new LineChartView.BarSet();
        // Months flagged noData still get a bar here. Fill and stroke both use the positive color
        // whatever the amount's sign.
        for (int i = 0; i < savingRecords.size(); i++) {
            AmountRecord amountRecord = savingRecords.get(i);
            double amount = amountRecord.amount;
            // The label is month + 1, so a record with month 0 is labelled "1" and month 11 is
            // labelled "12".
            String label = (amountRecord.month + 1) + "";
            barset.addBar(new LineChartView.DataPoint(
                    label, amount, getPositiveColor(), getPositiveColor(), amountRecord));
        }
        chartView.setBarSet(barset);

        // Clearing first stops a second average line from piling up on each refresh.
        chartView.clearIndicatorLines();
        chartView.addIndicatorLine(new LineChartView.IndicatorLine(average,
                DensityUtils.dpToPx(getApplicationContext(), 1),
                getSummaryColor(average),
                DensityUtils.dpToPx(getApplicationContext(), 16),
                DensityUtils.dpToPx(getApplicationContext(), 16)));

        chartView.invalidate();
        // The adapter reads visibleRecords directly, so it has to be notified after onPageRefresh
        // refills that list.
        listAdapter.notifyDataSetChanged();
    }

    private int getSummaryColor(double amount) {
        // Zero counts as non-negative and is shown in green.
        int color = amount >= 0 ? R.color.green : R.color.red;
        return getResources().getColor(color);
    }

    private void initState(Bundle savedInstanceState) {
        periodConfig = getCurrentAccountBook();
        // The default year is the current one as worked out from the account book's period start.
        // It is used only when neither source has a "year" value.
        int currentYear = DateUtils.getYearOfMonthDay(periodConfig.getYearStart(),
                periodConfig.getMonthStart());
        // Saved state takes precedence over the intent, so a restored page keeps the year the user
        // navigated to.
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", currentYear);
        } else {
            Intent intent = getIntent();
            year = intent.getIntExtra("year", currentYear);
        }

        currency = getCurrentCurrencySymbol();
    }

    /**
     * Fits text on one line within the screen width less 32dp. It steps the size in 1sp
     * increments, staying between 16sp and 32sp, and throws NullPointerException on null or empty
     * text.
     */
    private void setAutoSizeText(TextView textView, String text) {
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }

        final float minSize =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics());
        final float maxSize =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, getResources().getDisplayMetrics());
        final float step =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());

        // Width budget: the screen width in dp minus 32, passed through dpToPx. For a 320dp wide
        // screen that is dpToPx(288).
        final int maxLineWidthPx = DensityUtils.dpToPx(this, getResources().getDisplayMetrics().widthPixels
                / getResources().getDisplayMetrics().density - 32);

        // The first width check uses the view's own paint, but the trial measurements below use a
        // fake-bold copy, so the two can differ for the same size.
        float currSize = textView.getTextSize();
        float currNeededWidth = textView.getPaint().measureText(text);
        TextPaint paint = new TextPaint();
        paint.set(textView.getPaint());
        paint.setFakeBoldText(true);
        if (currNeededWidth > maxLineWidthPx) {
            // Shrinks one step at a time and stops at the first size that fits. If even 16sp is
            // too wide, it ends at the smallest step at or above 16sp. For example, 24sp that
            // overflows tries 23, then 22, and so on.
            while (currSize - step >= minSize) {
                paint.setTextSize(currSize - step);
                currSize -= step;
                if (paint.measureText(text) <= maxLineWidthPx) {
                    break;
                }
            }
        } else if (currNeededWidth < maxLineWidthPx) {
            // Each candidate is measured before it is committed. The result is the largest step up
            // to 32sp that still fits, and the current size stays if the next step already
            // overflows.
            while (currSize + step <= maxSize) {
                paint.setTextSize(currSize + step);
                if (paint.measureText(text) > maxLineWidthPx) {
                    break;
                }
                currSize += step;
            }
        }

        // currSize is in pixels, since getTextSize and applyDimension both return px, so the unit
        // must be COMPLEX_UNIT_PX.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currSize);
        textView.setText(text);
    }

    private int getPositiveColor() {
        return getResources().getColor(R.color.green);
    }

    private int getItemColor(double amount) {
        int color = amount >= 0 ? R.color.green : R.color.red;
        return getResources().getColor(color);
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Everything is reset before loading, so a null or empty result shows zero totals, an
        // average of 0 and an empty chart and list.
        savingRecords.clear();
        visibleRecords.clear();
        totalAmount = 0;
        average = 0;

        List<AmountRecord> list = SavingDao.listMonthlySavings(getBackupDatabase(), year,
                periodConfig.getYearStart(), periodConfig.getMonthStart());
        if (list != null && !list.isEmpty()) {
            savingRecords.addAll(list);
            for (int i = list.size() - 1; i >= 0; i--) {
                AmountRecord item = list.get(i);
                // Months without records still count toward the total.
                totalAmount += item.amount;

                if (item.noData) {
                    continue;
                }
                // Months with data are appended from the last record to the first, so the list
                // shows them in reverse DAO order.
                visibleRecords.add(item);
            }

            if (!visibleRecords.isEmpty()) {
                // The divisor counts only months with data, but the total includes every month.
                // For example, 100, 200 and 300 in months with data and 0 elsewhere give a total
                // of 600 and an average of 200.
                this.average = totalAmount / visibleRecords.size();
            }
        }

        refreshViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.saving_year);
        // initState must come first, because onPageRefresh and refreshViews read periodConfig,
        // year and currency.
        initState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key matches the one initState reads, so the year survives recreation.
        outState.putInt("year", year);
    }

    private class SavingItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return visibleRecords.size();
        }

        @Override
        public Object getItem(int i) {
            return visibleRecords.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Rows are recycled. Every field and the click listener are set again on each
                // bind, so a reused view never keeps an old record.
                view = LayoutInflater.from(YearSavingActivity.this).inflate(R.layout.saving_year_list_item, null);
            }

            final AmountRecord record = (AmountRecord) getItem(i);
            TextView nameTv = view.findViewById(R.id.name_tv);
            TextView amountTv = view.findViewById(R.id.amount_tv);

            nameTv.setText(MoneyFormatter.formatYearMonth(getApplicationContext(), record.year, record.month));

            amountTv.setTextColor(getItemColor(record.amount));
            amountTv.setText(MoneyFormatter.format(getApplicationContext(), record.amount, 2, currency));

            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // The listener is on the row view itself, so the ListView header's position
                    // offset plays no part in which month opens.
                    ActivityNavigator.openMonthSaving(YearSavingActivity.this, record.year, record.month);
                }
            });
            return view;
        }
    }
}
