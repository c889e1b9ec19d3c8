/*
 * Shows how spending in a time range splits across categories. It draws a ring-shaped pie chart,
 * puts the total amount in an auto-sized text view and lists up to four of the categories.
 * loadData asks the DAO for at most as many categories as there are pie colors and sums their
 * amounts into totalAmount, then refreshView fills the chart and the list. A category's index
 * picks its color from pieColors for both its slice and its list row, so the two match. Tapping
 * the top-category area opens the week category page, and tapping a row opens that category's
 * expense transactions.
 */
package bravevex.lonicera.activity.summary;

import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.data.bean.CategoryStat;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.TransactionView;
import bravevex.lonicera.data.db.WeekSummaryDao;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.LinearView;
import bravevex.lonicera.widget.PieChartView;

public class PieChartFragment extends BaseFragment {

    /**
     * Only caps the list rows; the pie itself shows every category returned, up to the number of
     * colors.
     */
    private static final int TOP_CATEGORY_COUNT = 4;

    private long startTime;
    private long endTime;

    private LinearLayout topCategoryLL;
    private TextView emptyTV;
    private LinearLayout dataLL;
    private PieChartView pieChart;
    private TextView sumTV;
    private LinearView topLV;

    /**
     * Sum of the signed category amounts; it is shown as an absolute value.
     */
    private double totalAmount;

    /**
     * Color resource ids, resolved with getResources().getColor when used. Their count is the
     * limit passed to the query, because pieColors[i] is indexed by each stat's position.
     */
    private final int pieColors[] = new int[]{R.color.pie_color_1, R.color.pie_color_2, R.color.pie_color_3, R.color.pie_color_4,
            R.color.pie_color_5, R.color.pie_color_6, R.color.pie_color_7, R.color.pie_color_8,
            R.color.pie_color_9, R.color.pie_color_10};

    private List<CategoryStat> categoryStats;

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public void initListeners() {
    }

    @Override
    protected void loadData() {
        // The last argument caps the returned categories at pieColors.length, ten here.
        categoryStats = WeekSummaryDao.getCategorySpendingStats(((BaseActivity) getActivity()).getBackupDatabase(), startTime, endTime, pieColors.length);
        // Reset before summing so a reload does not add to the previous week's total.
        totalAmount = 0;

        if (categoryStats != null && !categoryStats.isEmpty()) {
            for (int i = 0; i < categoryStats.size(); i++) {
                totalAmount += categoryStats.get(i).amount;
            }
        }

        refreshView();
    }

    private void refreshView() {
        if (categoryStats == null || categoryStats.isEmpty()) {
            emptyTV.setVisibility(View.VISIBLE);
            dataLL.setVisibility(View.GONE);
            // Removing the listener keeps a tap on the empty area from opening the category page.
            topCategoryLL.setOnClickListener(null);
            return;
        }

        emptyTV.setVisibility(View.GONE);
        dataLL.setVisibility(View.VISIBLE);

        topCategoryLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToWeekCategory(getActivity(), startTime, endTime);
            }
        });

        // Clearing first keeps a refresh from adding new slices on top of the previous ones.
        pieChart.clear();
        for (int i = 0; i < categoryStats.size(); i++) {
            CategoryStat categoryStat = categoryStats.get(i);
            // Slice size is the absolute amount, and the CategoryStat is attached to its block.
            pieChart.addColorBlock(new PieChartView.ColorBlock(getResources().getColor(pieColors[i]),
                    Math.abs(categoryStat.amount), categoryStat));
        }
        pieChart.invalidate();

        // Total shown with zero decimals and sized to fit by setAutoText.
        setAutoText(sumTV, FormatUtils.formatCurrency(getActivity(), Math.abs(totalAmount), 0, ((BaseActivity) getActivity()).getCurrentCurrency().symbol));

        // A new adapter is set on each refresh, so the list always shows the current
        // categoryStats.
        topLV.setAdapter(new TopCategoryAdapter(categoryStats));
    }

    /**
     * 设置自动调整字体大小以适合控件大小的文本到TextView中
     * @param tv
     * @param text
     */
    private void setAutoText(TextView tv, String text) {
        // Empty or null text is rejected with a NullPointerException before any measuring.
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }
        // The limits are in sp or dp, turned into pixels: text size stays between 14sp and 44sp,
        // moves in 1sp steps and aims at a width of 130dp.
        final float MIN_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        final float BEST_SIZE = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 44, getResources().getDisplayMetrics());
        final float STEP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        final int expectWidth = DensityUtils.dpToPx(getActivity(), 130);

        // getTextSize and the limits above are all in pixels, so they can be compared directly.
        float currentSize = tv.getTextSize();
        float originalWidth = tv.getPaint().measureText(text);
        float newWidth;
        // Sizes are tried on a fake-bold copy of the view's paint, so trying sizes does not change
        // the view's own paint.
        TextPaint textPaint = new TextPaint();
        textPaint.set(tv.getPaint());
        textPaint.setFakeBoldText(true);
        // Shrinks while too wide. Example at one pixel per sp, size 20 and a text 150px wide: it
        // tries 19, 18 and so on, stops at the first size that fits in 130px, and never goes below
        // 14.
        if (originalWidth > expectWidth) {//文字加起来比较长时，就自适应变小
            do {
                // Checked before measuring, so a size already at or just above the floor is kept
                // unchanged.
                if (!(currentSize - STEP >= MIN_SIZE)) {
                    break;
                }
                textPaint.setTextSize(currentSize - STEP);
                newWidth = textPaint.measureText(text);
                currentSize -= STEP;
            } while (!(newWidth <= expectWidth));
        } else if (originalWidth < expectWidth) {//文字加起来较短时，就自适应增长
            // Grows while wider sizes still fit. Example from 20 with a 100px text: it moves to 21
            // if 21 fits in 130px, and stops at the last size that fits or at 44.
            for (; currentSize + STEP <= BEST_SIZE; currentSize += STEP) {
                textPaint.setTextSize(currentSize + STEP);
                newWidth = textPaint.measureText(text);
                if (!(newWidth <= expectWidth)) {
                    break;
                }
            }
        }
        // Set in pixel units because currentSize was worked out in pixels.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
        tv.setText(text);
    }

    @Override
    public void initViews() {
        topCategoryLL = (LinearLayout) findView(R.id.top_category_ll);
        emptyTV = (TextView) findView(R.id.empty_tv);
        dataLL = (LinearLayout) findView(R.id.data_ll);
        pieChart = (PieChartView) findView(R.id.pie_chart);
        sumTV = (TextView) findView(R.id.sum_tv);
        topLV = (LinearView) findView(R.id.top_category_lv);

        pieChart.setOutterCircleColor(getResources().getColor(R.color.pie_chart_bg));
        pieChart.setInnerCircleColor(getResources().getColor(R.color.white));
        // The inner white circle covers 80 percent of the radius, which leaves a ring; rotation
        // and the enabled state are turned off, so the chart is only for display.
        pieChart.setInnerCircleRadiusRatio(0.8f);
        pieChart.setRotatable(false);
        pieChart.setGravity(Gravity.CENTER);
        pieChart.setEnabled(false);

        // Rows are split by dividers one dp high and as wide as the list.
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                DensityUtils.dpToPx(getActivity(), 1));
        topLV.setDividerLayoutParams(dividerLayoutParams);
        topLV.setDividerEnabled(true);
        topLV.setDividerResource(R.color.home_divider_color);
    }

    @Override
    public int getLayoutId() {
        return R.layout.summary_pie_fragment;
    }

    private class TopCategoryAdapter extends BaseAdapter {

        private List<CategoryStat> items;

        public TopCategoryAdapter(List<CategoryStat> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            // Shows at most four rows, or fewer when there are fewer categories.
            return Math.min(items.size(), TOP_CATEGORY_COUNT);
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated every time and convertView is not reused; the cap of four rows
            // keeps this small.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.summary_pie_list_item, null);
            final CategoryStat categoryStat = items.get(position);

            View colorBox = v.findViewById(R.id.color_box);
            TextView categoryTV = (TextView) v.findViewById(R.id.category_tv);
            TextView amountTV = (TextView) v.findViewById(R.id.amount_tv);

            // Same color index as this category's pie slice, so the box matches the slice.
            colorBox.setBackgroundColor(getResources().getColor(pieColors[position]));

            // A category with an empty name is shown with the no-category string.
            if (!TextUtils.isEmpty(categoryStat.categoryName)) {
                categoryTV.setText(categoryStat.categoryName);
            } else {
                categoryTV.setText(R.string.app_no_category);
            }
            amountTV.setText(FormatUtils.formatCurrency(getActivity(), Math.abs(categoryStat.amount), 0, ((BaseActivity) getActivity()).getCurrentCurrency().symbol));

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the query for the transaction page: expense transactions in this
                    // range for this category and its subcategories, shown in the base amount
                    // view.
                    TransactionView qv = new TransactionView();
                    if (!TextUtils.isEmpty(categoryStat.categoryName)) {
                        qv.title = categoryStat.categoryName;
                    } else {
                        qv.title = getString(R.string.app_no_category);
                    }
                    qv.startTime = startTime;
                    qv.endTime = endTime;
                    qv.type = TransactionType.EXPENSE;
                    qv.addCategoryId(categoryStat.categoryId);
                    qv.isContainSubCategories = true;
                    qv.amountView = TransactionView.AmountView.BASE;
                    PageRouter.jumpToTransactions(getActivity(), qv);
                }
            });

            return v;
        }
    }
}
