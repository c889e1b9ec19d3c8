/*
 * Shows bill reminders grouped by billing period. onPageRefresh computes the current period from
 * server time and the period one month later, loads the reminders for each from the backup
 * database, and keeps only non-empty lists in billsByPeriod. BillAdapter is built with this
 * activity and is notified after each reload. initViews, called from onCreate, creates the
 * adapter, so it must run before onPageRefresh notifies it.
 */
package bravevex.lonicera.activity.billreminder;

import android.os.Bundle;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.db.BillDao;
import bravevex.lonicera.data.bean.Bill;
import bravevex.lonicera.data.bean.Month;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.util.DensityUtils;

/**
 * 账单提醒显示页面
 *
 */
public class BrActivity extends TitleActivity {

    private TextView emptyView;
    ExpandableListView listView;
    private BaseExpandableListAdapter adapter;

    Month thisPeriod;
    Month nextPeriod;
    /**
     * Insertion order keeps the current period ahead of the next one; a period with no reminders
     * is left out, so the map holds zero, one or two entries.
     */
    LinkedHashMap<Month, List<Bill>> billsByPeriod = new LinkedHashMap<>();

    /**
     * 如果是来自通知栏的点击，这里需要做个统计
     */
    private void trackNotificationEntry() {
        // A missing extra defaults to false, so a normal launch records no event.
        if (getIntent().getBooleanExtra("from_notification", false)) {
            StatManager.onEvent(this, "4021", getString(R.string.stat_event_bill_reminder_active));
        }
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        setTitle(R.string.app_bill_reminders);
        getTitleView().setBackEnabled(false);

        ImageView addBillIv = addIconAction(R.drawable.ic_add_black_24dp, 0,
                null, getString(R.string.com_add));
        // Sixteen dp of horizontal padding on each side, converted to pixels for the screen
        // density.
        addBillIv.setPadding(DensityUtils.dpToPx(this, 16.0F), 0,
                DensityUtils.dpToPx(this, 16.0F), 0);
        addBillIv.setColorFilter(getResources().getColor(R.color.white));
        addBillIv.setOnClickListener(new AddBillClickListener(this));

        listView = (ExpandableListView) findViewById(R.id.br_list);
        emptyView = (TextView) findViewById(R.id.empty_tv);
        emptyView.setText(R.string.br_no_br);
        // While the adapter reports no groups, the list shows this text instead.
        listView.setEmptyView(emptyView);

        adapter = new BillAdapter(this);
        listView.setAdapter(adapter);
        // Passing null hides the default expand indicators for both groups and children.
        listView.setGroupIndicator(null);
        listView.setChildIndicator(null);
        listView.setOnGroupClickListener(new GroupClickListener(this));
    }


    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        long currentTimeMillis = getServerTime();
        // The current period is based on server time rather than the device clock.
        thisPeriod = new Month(currentTimeMillis);

        //获得下个月的帐单统计周期
        Calendar nextPeriodCal = Calendar.getInstance();
        nextPeriodCal.setTimeInMillis(currentTimeMillis);
        // Calendar.add rolls over and clamps, so a time in December gives a January period of the
        // next year, and a time on January 31 lands on the last day of February.
        nextPeriodCal.add(Calendar.MONTH, 1);
        nextPeriod = new Month(nextPeriodCal.getTimeInMillis());

        // Cleared first so that a period emptied since the last refresh does not keep its old
        // group.
        billsByPeriod.clear();

        List<Bill> thisPeriodBills = BillDao.getReminders(getBackupDatabase(), thisPeriod.getStartTime(), thisPeriod.getEndTime());
        List<Bill> nexPeriodBills = BillDao.getReminders(getBackupDatabase(), nextPeriod.getStartTime(), nextPeriod.getEndTime());
        // A null or empty result is skipped, so no group is ever shown without children.
        if (thisPeriodBills != null && !thisPeriodBills.isEmpty()) {
            billsByPeriod.put(thisPeriod, thisPeriodBills);
        }
        if (nexPeriodBills != null && !nexPeriodBills.isEmpty()) {
            billsByPeriod.put(nextPeriod, nexPeriodBills);
        }

        adapter.notifyDataSetChanged();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.br);

        initViews();
        trackNotificationEntry();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_bill));
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_bill));
    }
}
