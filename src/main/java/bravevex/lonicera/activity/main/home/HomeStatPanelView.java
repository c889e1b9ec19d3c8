/*
 * Home-screen summary card for the statistic configured as the home stat. It shows a title from
 * the stat's period and type, the total with its change ratio, a line with the other flow totals,
 * and a chart. Loading runs asynchronously: loadData reads the config and computes both the period
 * summary and the chart data, and updateView then fills the text views and chart. updateView skips
 * every update while no chart data exists. Tapping the header opens the full statistics screen for
 * the same config.
 */
package bravevex.lonicera.activity.main.home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ChartType;
import bravevex.lonicera.datefilter.range.ListFilter;
import bravevex.lonicera.f.stat.FlowType;
import bravevex.lonicera.f.stat.TransactionStat;
import bravevex.lonicera.model.Summary;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.AbstractPanelView;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.StatChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 首页统计视图
 *
 */
public class HomeStatPanelView extends AbstractPanelView {

    private TextView titleTv;
    private TextView totalTv;
    private TextView ratioTv;
    private TextView secondTv;
    private StatChartView chartView;

    /**
     * Read fresh from prefs on each load, with its enabled flag set to false before use.
     */
    private TransactionStat book;
    private ChartData statData;
    private Summary summary;

    public HomeStatPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeStatPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HomeStatPanelView(BaseActivity activity) {
        super(activity);
    }

    /**
     * CJK locales join the period label and the type summary with no space; other locales put one
     * space between them.
     */
    private String getDataTitle() {
        String datePeriod = book.getDatePeriod().getLabel(activity);
        String type = ((ListFilter) book.getAttrValue(TransactionStat.TYPE)).getSummary();
        return LocaleUtils2.isCjkLocale(activity) ? datePeriod + type : datePeriod + " " + type;
    }

    /**
     * Lists the flows other than the one shown as the total. Zero income or expense is skipped,
     * but surplus is always shown. Magnitudes under 10000 print as whole numbers and larger ones
     * use the short form: 9999 prints in full, while 12000 goes to formatShort.
     */
    private String getSecondText() {
        FlowType transType = book.getTransType();

        List<FlowType> flowTypes = new ArrayList<>();
        flowTypes.add(FlowType.INCOME);
        flowTypes.add(FlowType.EXPENSE);
        if (transType != FlowType.TRANSFER) {
            flowTypes.add(FlowType.SURPLUS);
        }
        // For a TRANSFER stat nothing is removed, because transfer was never added, leaving income
        // and expense.
        flowTypes.remove(transType);

        StringBuilder secondTextBuilder = new StringBuilder();
        for (FlowType flowType : flowTypes) {
            double value = 0;
            // getPeriodStats keeps the income sum in transfer and the surplus (every non-transfer
            // amount, expenses being negative) in income.
            if (flowType == FlowType.INCOME) {
                value = summary.transfer;
            } else if (flowType == FlowType.EXPENSE) {
                value = summary.expense;
            } else if (flowType == FlowType.SURPLUS) {
                value = summary.income;
            }

            if (value == 0 && flowType != FlowType.SURPLUS) {
                continue;
            }

            // The separator is added only between written entries, so no leading bullet appears
            // even when earlier flows were skipped.
            if (secondTextBuilder.length() > 0) {
                secondTextBuilder.append(" • ");
            }

            secondTextBuilder.append(flowType.getLabel(activity));
            if (!LocaleUtils2.isCjkLocale(activity)) {
                secondTextBuilder.append(" ");
            }
            secondTextBuilder.append(Math.abs(value) < 10000 ? MoneyFormatter.formatNumber(value, 0) : MoneyFormatter.formatShort(value));
        }
        return secondTextBuilder.toString();
    }

    @Override
    protected void onInflated() {
        super.onInflated();
    }

    @Override
    protected void initViews() {
        titleTv = (TextView) findViewById(R.id.title_tv);
        totalTv = (TextView) findViewById(R.id.total_tv);
        ratioTv = (TextView) findViewById(R.id.ratio_tv);
        secondTv = (TextView) findViewById(R.id.second_tv);
        ImageView moreIv = (ImageView) findViewById(R.id.more_iv);
        chartView = (StatChartView) findViewById(R.id.stat_view);
        chartView.setAutoAdjustHeight(true);
        chartView.setShowFilled(true);
        chartView.setShowYLabels(false);
        chartView.setShowYLines(false);
        moreIv.setColorFilter(getResources().getColor(R.color.green));
        int radius = getResources().getDimensionPixelSize(R.dimen.font_note_size);
        moreIv.setBackground(DrawableFactory.createRoundRect(ColorUtils.withAlpha(getResources().getColor(R.color.green), 50), radius));

        findViewById(R.id.header_ll).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (book == null) {
                    return;
                }

                ActivityNavigator.openStatDetail(activity, book, true, "local_stat_home");
            }
        });
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected synchronized void loadData() {
        book = (TransactionStat) getUserPrefsManager().getHomeStatConfig();
        book.setEnabled(false);

        try {
            summary = TransactionDao.getPeriodStats(getWorkDatabase(), book.getDatePeriod());
            statData = book.newListData();
        } catch (Exception e) {
            activity.refreshAll(true);
        }
    }

    @Override
    protected synchronized void updateView() {
        // Nothing has loaded yet, or every load so far has failed.
        if (statData == null) {
            return;
        }

        titleTv.setText(getDataTitle());
        secondTv.setText(getSecondText());
        totalTv.setText(statData.getValueFormatter().formatValue(statData.getTotal()));
        totalTv.setTextColor(statData.getIndexer().getColorOf(statData.getTotal()));
        ratioTv.setText(MoneyFormatter.formatPercent(statData.getChangeRatio(), 1, true));
        ratioTv.setTextColor(statData.getIndexer().getColorOfChange(statData.getTotal(), statData.getChangeRatio()));

        // Horizontal grid lines are set for line and bar charts only; other chart types leave the
        // previous setting in place.
        if (statData.getEffectiveChartType() == ChartType.LINE) {
            chartView.setShowXLines(false);
        } else if (statData.getEffectiveChartType() == ChartType.BAR) {
            chartView.setShowXLines(true);
        }
        chartView.showChart(statData);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.home_panel_month_expense;
    }

}
