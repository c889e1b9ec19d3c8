/*
 * Holds one week's summary: shows the week's date range and stacks three child fragments in a
 * single container. These are the category pie chart, the top projects and the daily spending
 * chart. On the first refresh each child is created with the range and added in one transaction.
 * On later refreshes each child gets the new range and reloads itself.
 */
package bravevex.lonicera.activity.summary;

import androidx.fragment.app.FragmentTransaction;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.utils.FormatUtils;

/**
 * 周总结
 */
public class SummaryFragment extends BaseFragment {
    private long startTime;
    private long endTime;

    private TextView timeFrameTV;

    private PieChartFragment pieChartFragment;
    private TopProjectFragment projectFragment;
    private DaySpendingFragment daySpendingFragment;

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
    public void initViews() {
        timeFrameTV = (TextView) findView(R.id.time_frame_tv);
    }

    @Override
    protected void loadData() {
        refreshView();
    }

    private void refreshView() {
        // Range text is rewritten on every refresh, so it follows the parent's setters.
        timeFrameTV.setText(FormatUtils.formatWeekRange(startTime, endTime));

        // One transaction collects all three adds; after the first refresh it holds no operations,
        // but it is still committed.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        //饼图
        if (pieChartFragment == null) {
            pieChartFragment = new PieChartFragment();
            pieChartFragment.setStartTime(startTime);
            pieChartFragment.setEndTime(endTime);
            // Children are added to the same container in this order, so the pie comes first, then
            // projects, then daily spending.
            transaction.add(R.id.fragment_container, pieChartFragment);
        } else {
            // The range has to be set before refresh so the child reloads with the new bounds.
            pieChartFragment.setStartTime(startTime);
            pieChartFragment.setEndTime(endTime);
            pieChartFragment.refresh();
        }

        //项目
        if (projectFragment == null) {
            projectFragment = new TopProjectFragment();
            projectFragment.setStartTime(startTime);
            projectFragment.setEndTime(endTime);
            transaction.add(R.id.fragment_container, projectFragment);
        } else {
            projectFragment.setStartTime(startTime);
            projectFragment.setEndTime(endTime);
            projectFragment.refresh();
        }

        //日消费额
        if (daySpendingFragment == null) {
            daySpendingFragment = new DaySpendingFragment();
            daySpendingFragment.setStartTime(startTime);
            daySpendingFragment.setEndTime(endTime);
            transaction.add(R.id.fragment_container, daySpendingFragment);
        } else {
            daySpendingFragment.setStartTime(startTime);
            daySpendingFragment.setEndTime(endTime);
            daySpendingFragment.refresh();
        }

        // commitAllowingStateLoss lets the adds go ahead even after the state has been saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public int getLayoutId() {
        return R.layout.summary_fragment;
    }
}
