/*
 * Builds the home-screen budget panel for the account book's current period: a title, the amount
 * spent, a ring chart, the amount left or a prompt to add a budget, the total and a per-day
 * average. The constructor fixes the period and an empty Totals. loadData fills in the day counts
 * and totals from BudgetDao, and updateView renders them while holding the same object lock. A
 * pre-draw listener keeps the ring square.
 */
package bravevex.lonicera.activity.main.home;

import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Totals;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.BudgetDao;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.AbstractPanelView;
import bravevex.lonicera.widget.RingProgressChartView;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 预算情况概览
 */
public class BudgetPanel extends AbstractPanelView {

    /**
     * Built once from the current time and the account book's month start; its year and month
     * drive both the query and the budget editor link.
     */
    private CalendarDay period;
    /**
     * Starts as an empty Totals so that updateView and the content click listener have an object
     * to read before the first load; loadData replaces it whole.
     */
    private volatile Totals budgetStats;
    private volatile int totalDays;
    private volatile int elapsedDays;

    private TextView titleView;
    private TextView expenseView;
    private RingProgressChartView ringChart;
    private TextView leftView;
    private TextView totalView;
    private TextView avgView;

    public BudgetPanel(BaseActivity activity) {
        super(activity);
        AccountBook accountBook = activity.getCurrentAccountBook();
        this.period = new CalendarDay(System.currentTimeMillis(), accountBook.getMonthStart());
        this.budgetStats = new Totals();
    }

    /**
     * Returns -1 for a negative budget, 1 when left is at most totalDays divided by elapsedDays,
     * and 0 otherwise; updateView maps these to red, green and yellow. Example: totalDays 10 and
     * elapsedDays 30 give 0.333, so left 0.2 yields 1 and left 0.5 yields 0.
     */
    private int budgetStatus(double budget, double left) {
        if (budget < 0) {
            return -1;
        }
        double daily = totalDays / (double) elapsedDays;
        if (left <= daily) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Makes the ring a centered square whose side is the smaller of 180dp in pixels and the ring's
     * current width.
     */
    private void updateRingSize() {
        int padding = DensityUtils.dpToPx(getContext(), 180.0F);
        int size = padding > ringChart.getWidth() ? ringChart.getWidth() : padding;
        FrameLayout.LayoutParams ringLayoutParams = new FrameLayout.LayoutParams(size, size);
        ringLayoutParams.gravity = Gravity.CENTER;
        ringChart.setLayoutParams(ringLayoutParams);
    }

    @Override
    protected void initViews() {
        titleView = findViewById(R.id.title_tv);
        expenseView = findViewById(R.id.expense_tv);
        ringChart = findViewById(R.id.ring_chart);
        leftView = findViewById(R.id.left_tv);
        totalView = findViewById(R.id.total_tv);
        avgView = findViewById(R.id.avg_tv);

        ImageView moreIV = findViewById(R.id.more_iv);
        moreIV.setColorFilter(getResources().getColor(R.color.green));
        int moreIvSize = getResources().getDimensionPixelSize(R.dimen.font_note_size);
        moreIV.setBackground(DrawableFactory.createSizedOvalDrawable(ColorUtils.withAlpha(getResources().getColor(R.color.green), 50), moreIvSize));

        findViewById(R.id.header_ll).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openBudget(getActivity());
            }
        });

        ringChart.setRingBackgroundColor(getResources().getColor(R.color.skin_layout_background));
        ringChart.setRingExpectColor(ColorUtils.withAlpha(getResources().getColor(R.color.green), 50));
        ringChart.setRingWidth(12);
        ringChart.setStartAngle(270.0F);
        ringChart.setGravity(Gravity.CENTER);

        // With no budget enabled, a tap opens the budget editor with id -1 for this period's year
        // and month; otherwise it opens the budget screen, as the header does.
        findViewById(R.id.content_ll).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (!budgetStats.enabled) {
                    ActivityNavigator.openEditBudget(activity, -1L, period.year, period.month);
                } else {
                    ActivityNavigator.openBudget(activity);
                }
            }
        });

        // Stays registered for every draw. While the ring isn't square, it resizes the ring and
        // returns false to cancel that draw so the frame is laid out again; once width equals
        // height, drawing goes ahead.
        this.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (ringChart.getWidth() == ringChart.getHeight()) {
                    return true;
                }
                updateRingSize();
                return false;
            }
        });
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    /**
     * Synchronized on the panel, the lock that updateView also takes, so a render never mixes day
     * counts from one load with totals from another. The secondary-category preference is read on
     * each load.
     */
    @Override
    protected synchronized void loadData() {
        this.totalDays = period.elapsedDays();
        this.elapsedDays = period.daysFromToday();

        this.budgetStats = BudgetDao.getTotal(getWorkDatabase(), period.year, period.month
                , getUserPrefsManager().isSecondaryCategoryOpen());
    }

    @Override
    protected void updateView() {
        // Average example: when totalDays is above 0, elapsedDays 30 and totalDays 10 give a
        // divisor of 30 - 10 + 1 = 21, so a balance of 2100 shows 100. Otherwise the balance is
        // divided by elapsedDays alone.
        synchronized (this) {
            titleView.setText(getFormattedString(R.string.budget_of, MoneyFormatter.formatMonth(getActivity(), period.month)));
            expenseView.setText(MoneyFormatter.formatNumber(budgetStats.expense, 0));

            // 余额按本期剩余天数平均
            this.avgView.setText(this.totalDays > 0 ?
                    MoneyFormatter.formatNumber(budgetStats.balance / (elapsedDays - totalDays + 1), 0) :
                    MoneyFormatter.formatNumber(budgetStats.balance / elapsedDays, 0));

            // Only an enabled budget shows its balance, in title-size text; otherwise the same
            // view shows the add prompt in smaller text.
            if (budgetStats.enabled) {
                leftView.setText(MoneyFormatter.formatNumber(budgetStats.balance, 0));
                leftView.setTextSize(DensityUtils.getTextSizeFromDimen(getContext(), R.dimen.font_title_size));
            } else {
                leftView.setText(getString(R.string.home_budget_click_to_add));
                leftView.setTextSize(DensityUtils.getTextSizeFromDimen(getContext(), R.dimen.font_content_size));
            }

            totalView.setText(getFormattedString(R.string.home_budget_total_amount, MoneyFormatter.formatNumber(budgetStats.income, 0)));

            int budgetStatus = budgetStatus(budgetStats.balance, budgetStats.remaining);
            int color;
            if (budgetStatus == 1) {
                color = getResources().getColor(R.color.green);
            } else if (budgetStatus == -1) {
                color = getResources().getColor(R.color.red);
            } else {
                color = getResources().getColor(R.color.yellow);
            }

            // The expected mark is totalDays over elapsedDays and appears only while the budget is
            // enabled and remaining is positive. Progress is remaining cast to float, whatever its
            // sign.
            if (budgetStats.enabled && budgetStats.remaining > 0) {
                ringChart.setRingExpectRatio((float) totalDays / elapsedDays);
            } else {
                ringChart.setRingExpectRatio(0.0F);
            }

            ringChart.setRingProgressColor(color);
            ringChart.setRingProgressRatio((float) budgetStats.remaining);
            ringChart.invalidate();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_panel_budget;
    }

}
