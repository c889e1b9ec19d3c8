/*
 * Shows the signed-in user's app activity records in a list, or a no-data text when there are
 * none. onCreate sets up the views and then runs a RecordsTask on TaskExecutor, with the stored
 * user id and token, behind a wait dialog. RecordsLoadCallback fills the shared records list and
 * calls refresh. RecordAdapter reads that same list, so the list is only changed through this flow
 * before refresh redraws it. Tapping a row copies its content text to the clipboard.
 */
package bravevex.lonicera.appactivity;


import bravevex.lonicera.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;

import bravevex.lonicera.util.MoneyFormatter;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.utils.ClipboardUtils;
import bravevex.lonicera.widget.DrawableFactory;

/**
 * 应用活跃记录列表界面
 *
 */
public class AppActivityRecordListActivity extends TitleActivity {

    /**
     * Read by RecordAdapter at every bind.
     */
    public final List<AppActivityRecord> records = new ArrayList<>();

    public TextView emptyView;
    public ListView listView;
    public BaseAdapter adapter;

    public List<AppActivityRecord> getRecords() {
        return records;
    }

    public void refresh() {
        refreshView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_record_list);
        // The views must exist before loading starts, because the callback's refresh touches
        // emptyView, listView and adapter.
        initViews();
        loadRecords();
    }

    private void initViews() {
        setTitleDividerVisible(false);
        setTitle(R.string.app_activity_records);

        emptyView = findViewById(R.id.empty_text);
        emptyView.setText(getString(R.string.no_data_format, getString(R.string.app_activity_records)));

        listView = findViewById(R.id.list_view);
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
    }

    private void loadRecords() {
        RecordsTask task = new RecordsTask();
        task.setUserId(getPreferenceManager().getUserId());
        task.setToken(getPreferenceManager().getUserToken());
        // The activity is passed twice: once as the owner that receives the records, and once as
        // the BaseActivity the callback is bound to.
        task.setCallback(new RecordsLoadCallback(this, task, this));
        showWaitDialog();
        TaskExecutor.execute(task);
    }

    private void refreshView() {
        if (records.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Only the non-empty branch notifies the adapter; an empty list just hides the
            // ListView.
            adapter.notifyDataSetChanged();
        }
    }

    public class RecordAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change if the list is reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // The row is inflated with no parent, so its root layout parameters are not taken
                // from the ListView; recycled rows skip this step.
                view = LayoutInflater.from(AppActivityRecordListActivity.this).inflate(R.layout.app_activity_record_item, null);
            }

            final AppActivityRecord record = records.get(position);

            TextView titleTextView = view.findViewById(R.id.title_text);
            TextView subtitleTextView = view.findViewById(R.id.subtitle_text);
            TextView contentTextView = view.findViewById(R.id.content_text);
            TextView amountTextView = view.findViewById(R.id.amount_text);

            View splitLineView = view.findViewById(R.id.split_line);
            // Backgrounds are rebuilt on every bind, whether the row is new or recycled.
            splitLineView.setBackground(DrawableFactory.createRoundRect(getResources().getColor(R.color.theme_color), 0));
            subtitleTextView.setBackground(DrawableFactory.createRoundedDrawable(AppActivityRecordListActivity.this, getResources().getColor(R.color.theme_color), 16));

            titleTextView.setText(record.title);
            subtitleTextView.setText(record.subtitle);
            contentTextView.setText(record.content);
            amountTextView.setText(MoneyFormatter.formatNumber(record.amount, 2));

            // A new listener is set on each bind, so a recycled row copies the record now at its
            // position and not the one it first showed.
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ClipboardUtils.setText(AppActivityRecordListActivity.this, record.content);
                    showMessageDialog(R.string.app_activity_copied, R.string.app_activity_copied_hint);
                }
            });
            return view;
        }


    }

}
