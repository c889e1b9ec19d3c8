/*
 * Shows one report panel: a title, a subtitle, a formatted total and a filled chart with y-axis
 * labels, all taken from a ReportConfig and the ChartData it builds. The panel reports itself as
 * asynchronous, so loading happens in loadData, which fills statData, and drawing happens in
 * updateView, which reads it. Both methods are synchronized on the view, so a redraw never
 * overlaps a reload. Tapping the header opens the detail screen for the current config.
 */
package bravevex.lonicera.activity.main.stat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.widget.AbstractPanelView;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.StatChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 统计面板简单视图
 */
public class SimpleStatView extends AbstractPanelView {
    private TextView titleTv;
    private TextView totalTv;
    private TextView noteTv;
    private ImageView moreIv;
    private StatChartView chartView;
    private ReportConfig config;
    private ChartData statData;

    public SimpleStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleStatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor sets config. The layout constructors leave it null until setConfig is
     * called, and loadData dereferences it.
     */
    public SimpleStatView(BaseActivity activity, ReportConfig config) {
        super(activity);
        this.config = config;
    }

    @Override
    protected void initViews() {
        titleTv = findViewById(R.id.stat_title_tv);
        totalTv = findViewById(R.id.total_tv);
        noteTv = findViewById(R.id.note_tv);
        moreIv = findViewById(R.id.more_iv);
        chartView = findViewById(R.id.stat_view);
        chartView.setShowFilled(true);
        chartView.setShowYLabels(true);
        // The more icon gets a green tint over a green oval at alpha 50, with the oval sized to
        // the note font size.
        moreIv.setColorFilter(getResources().getColor(R.color.green));
        int ovalSize = getResources().getDimensionPixelSize(R.dimen.font_note_size);
        moreIv.setBackground(DrawableFactory.createSizedOvalDrawable(
                ColorUtils.withAlpha(getResources().getColor(R.color.green), 50), ovalSize));

        View header = findViewById(R.id.header_ll);
        header.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // This reads the config field when the header is tapped, so the detail screen gets
                // whatever setConfig last stored.
                ActivityNavigator.openStatDetailDefault(activity, config);
            }
        });
    }

    @Override
    protected boolean isAsync() {
        return true;
    }

    @Override
    protected synchronized void loadData() {
        try {
            statData = config.newListData();
        } catch (Exception e) {
            // On failure statData keeps its previous value, which may be null, and the whole
            // activity is asked to refresh.
            activity.refreshAll(true);
        }
    }

    @Override
    protected synchronized void updateView() {
        // statData is null until the first successful load, and the panel is left untouched until
        // then.
        if (statData == null) {
            return;
        }

        titleTv.setText(config.getTitle());
        noteTv.setText(config.getSubtitle());
        // The total is formatted by the chart data's own formatter, so its units match the chart.
        totalTv.setText(statData.getValueFormatter().formatValue(statData.getTotal()));
        chartView.showChart(statData);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.customstat_panel_simple_view;
    }

    public void setConfig(ReportConfig config) {
        this.config = config;
    }

}
