/*
 * Lists the fund records of one plan for the record type given in the intent extras. onPageRefresh
 * reloads them from the database each time. When isAllIn is set and the type is a plan type, it
 * also merges one other type's records (manual in for plan in, plan in for any other plan type)
 * and drops records that do not affect the plan. The list is then sorted by time, and rows are
 * drawn by SavingsPlanDetailActivity.createItemView.
 */
package bravevex.lonicera.activity.savingsplan;


import bravevex.lonicera.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;

import bravevex.lonicera.util.CompareUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.model.FundRecord;
import bravevex.lonicera.data.dao.FundRecordDao;
import bravevex.lonicera.model.SavingsPlan;
import bravevex.lonicera.data.dao.SavingsPlanDao;

/**
 * 基金记录列表
 */
public class FundRecordListActivity extends TitleActivity {
    public long planId;
    public SavingsPlan plan;
    public FundRecord.Type recordType;
    public boolean allIn;

    public final List<FundRecord> records = new ArrayList<>();
    public ListView listView;
    public BaseAdapter adapter;
    public TextView emptyView;


    private void loadArguments() {
        // A missing planId gives -1, and the plan lookup below uses that value.
        planId = getIntent().getLongExtra("planId", -1);
        // recordType must be present: initViews and onPageRefresh call methods on it directly.
        recordType = (FundRecord.Type) getIntent().getSerializableExtra("type");
        allIn = getIntent().getBooleanExtra("isAllIn", false);
        plan = SavingsPlanDao.findById(getBackupDatabase(), planId);
    }

    private void initViews() {
        // The shared "all records" title is used only for the merged plan-type listing; otherwise
        // the title is the type name.
        if (allIn && recordType.isPlanType()) {
            setTitle(R.string.all_records);
        } else {
            setTitleText(recordType.getTypeName(this));
        }
        setMoreEnabled(false);

        listView = (ListView) findViewById(R.id.list_view);
        View header = LayoutInflater.from(this).inflate(R.layout.list_header, null, false);
        TextView headerText = (TextView) header.findViewById(R.id.header_text);
        headerText.setSingleLine(false);
        int dp16 = DensityUtils.dpToPx(this, 16);
        headerText.setPadding(dp16, dp16, dp16, 0);
        headerText.setText(R.string.record_list_hint);
        // The hint is added as a list header, so it sits above the records and wraps over
        // several lines.
        listView.addHeaderView(header);

        emptyView = (TextView) findViewById(R.id.empty_view);
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // Cleared first so repeated refreshes do not duplicate rows.
        records.clear();
        List<FundRecord> recordList = FundRecordDao.listByPlan(getBackupDatabase(), planId, recordType);
        if (recordList != null && !recordList.isEmpty()) {
            records.addAll(recordList);
        }

        if (allIn && recordType.isPlanType()) {
            if (recordType == FundRecord.Type.PLAN_IN) {
                recordList = FundRecordDao.listByPlan(getBackupDatabase(), planId, FundRecord.Type.MANUAL_IN);
            } else {
                recordList = FundRecordDao.listByPlan(getBackupDatabase(), planId, FundRecord.Type.PLAN_IN);
            }
            if (recordList != null && !recordList.isEmpty()) {
                records.addAll(recordList);
            }
            // i is stepped back after each removal because the next record shifts into the freed
            // index: removing index 2 moves index 3 to 2.
            for (int i = 0; i < records.size(); i++) {
                if (!records.get(i).affectsPlan) {
                    records.remove(i);
                    i--;
                }
            }
        }

        if (!records.isEmpty()) {
            Collections.sort(records, new Comparator<FundRecord>() {
                @Override
                public int compare(FundRecord left, FundRecord right) {
                    // Wish expenses sort by an affects-plan key first (0 for records that affect
                    // the plan, 1 for others), then by time. All other types sort by time alone.
                    if (recordType == FundRecord.Type.WISH_OUT) {
                        return CompareUtils.compareChained(false, left.affectsPlan ? 0 : 1, left.time, right.affectsPlan ? 0 : 1, right.time);
                    }
                    return CompareUtils.compare(false, left.time, right.time);
                }
            });
        }
        refreshEmptyState();
    }

    /**
     * Swaps between the empty text and the list. The adapter is notified only when there is
     * something to show.
     */
    public void refreshEmptyState() {
        if (records.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_record_list);

        loadArguments();
        initViews();
    }

    /**
     * 列表项适配器
     */
    public class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int i) {
            return records.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row id is just the position in records.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            FundRecord record = records.get(i);
            // Rows are built by SavingsPlanDetailActivity.createItemView, which receives the
            // recycled view and a pressable background.
            return SavingsPlanDetailActivity.createItemView(FundRecordListActivity.this, view, plan, record, DrawableFactory.createPlainPressableBackground(FundRecordListActivity.this));
        }
    }

}
