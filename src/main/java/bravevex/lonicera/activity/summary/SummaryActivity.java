/*
 * Weekly summary screen that works out the current week's bounds from server time and hosts one
 * SummaryFragment to show them. weekStart and weekEnd hold the week on screen, while thisWeekStart
 * and thisWeekEnd stay fixed at the week found at creation. The menu steps back one week at a time
 * or returns to the current week. Each change then calls onPageRefresh, which updates the menu and
 * passes the range to the fragment, creating the fragment on the first call.
 */
package bravevex.lonicera.activity.summary;

import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Calendar;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.NavigationActivity;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.widget.ListPopupWindow;

public class SummaryActivity extends NavigationActivity {
    private long weekStart;//周起始时间
    private long weekEnd;//周结束时间

    private long thisWeekStart;//本周起始时间
    private long thisWeekEnd;//本周结束时间

    private LinearLayout container;

    private SummaryFragment summaryFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.summary);

        initData();
        initView();
    }

    private void initData() {
        // Bounds come from server time rather than the device clock.
        long serverTime = getServerTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(serverTime);
        // Weeks start on Monday; the start is snapped to the first moment of Monday and the end to
        // the last moment of the week.
        DateUtils.setToWeekDayStart(calendar, Calendar.MONDAY);
        thisWeekStart = calendar.getTimeInMillis();
        DateUtils.setToWeekDayEnd(calendar, Calendar.MONDAY);
        thisWeekEnd = calendar.getTimeInMillis();

        weekStart = thisWeekStart;
        weekEnd = thisWeekEnd;
    }

    private void toLastWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(weekStart);
        // Both bounds move back seven days and are then snapped again to the start or end of their
        // day. Repeated taps keep going back with no lower limit.
        calendar.add(Calendar.DAY_OF_WEEK, -7);
        DateUtils.setToStartOfDay(calendar);
        weekStart = calendar.getTimeInMillis();

        calendar.setTimeInMillis(weekEnd);
        calendar.add(Calendar.DAY_OF_WEEK, -7);
        DateUtils.setToEndOfDay(calendar);
        weekEnd = calendar.getTimeInMillis();

        onPageRefresh();
    }

    private void toThisWeek() {
        weekStart = thisWeekStart;
        weekEnd = thisWeekEnd;
        onPageRefresh();
    }

    private boolean isInThisWeek() {
        // Counts as the current week only when both bounds match the fixed current-week bounds.
        return weekStart == thisWeekStart && weekEnd == thisWeekEnd;
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_weeksummary));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_weeksummary));
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        String thisWeekName = getString(R.string.app_this_week);
        // The "this week" entry is removed while the current week is shown and added back at
        // position 1 otherwise; containsMenu keeps it from being added twice.
        if (isInThisWeek()) {
            removeTitleMenuItem(thisWeekName);
        } else {
            if (!containsMenu(thisWeekName)) {
                addMenu(1, new ListPopupWindow.Menu(thisWeekName, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toThisWeek();
                    }
                }));
            }
        }

        // The first call creates and adds the fragment with the range already set; later calls
        // update that same fragment and ask it to reload.
        if (summaryFragment == null) {
            summaryFragment = new SummaryFragment();
            summaryFragment.setStartTime(weekStart);
            summaryFragment.setEndTime(weekEnd);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(container.getId(), summaryFragment);
            // commitAllowingStateLoss lets the add go ahead even after the activity's state has
            // been saved, at the risk of the add being lost if the state is restored.
            transaction.commitAllowingStateLoss();
        } else {
            summaryFragment.setStartTime(weekStart);
            summaryFragment.setEndTime(weekEnd);
            summaryFragment.refresh();
        }
    }

    private void initView() {
        setTitle(R.string.app_weekly_summary);
        setNavSelection(6);

        container = (LinearLayout) findViewById(R.id.fragment_container);

        addMenu(0, new ListPopupWindow.Menu(getString(R.string.app_last_week), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toLastWeek();
            }
        }));
        // Added at start-up as well; when onPageRefresh runs for the current week, it removes this
        // entry again.
        addMenu(1, new ListPopupWindow.Menu(getString(R.string.app_this_week), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toThisWeek();
            }
        }));
    }

}
