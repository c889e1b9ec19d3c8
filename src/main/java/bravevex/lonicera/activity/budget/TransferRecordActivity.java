/*
 * Lists the transfer records of one transfer group, with a bottom panel that shows the group's
 * name and summary and two buttons that step its range backwards or forwards. The group comes from
 * the intent's "group" extra. refresh fills in a missing range, loads the group's records from the
 * backup database into the shared records list, and then calls refreshViews to switch between the
 * empty view and the list and to update the panel. The step buttons replace group.range in place,
 * and the group picker replaces group; each then calls refresh. The dialog field holds the open
 * picker, which is dismissed when a new one opens or the activity is destroyed.
 */
package bravevex.lonicera.activity.budget;


import bravevex.lonicera.R;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.AutoLinefeedLayout;

import bravevex.lonicera.widget.OptionDialog;
import bravevex.lonicera.util.DecimalUtils;
import unnamed.TransferRecord;
import bravevex.lonicera.widget.ThrottledClickListener;
import unnamed.TransferRecordManager;
import bravevex.lonicera.util.MoneyFormatter;
import unnamed.AccountNavigator;
import unnamed.TransferGroup;
import bravevex.lonicera.util.DensityUtils;
import unnamed.GroupOption;
import unnamed.TransferGroupManager;
import bravevex.lonicera.widget.DrawableFactory;

/**
 * 转账记录Activity
 */
public class TransferRecordActivity extends TitleActivity {
    private ListView listView;
    /**
     * Created once in initViews; refreshViews notifies it after each reload.
     */
    private BaseAdapter adapter;
    private TextView emptyView;

    private final List<TransferRecord> records = new ArrayList<TransferRecord>();

    /**
     * Its range is changed in place by the step buttons; a null range is filled from its period in
     * refresh.
     */
    private TransferGroup group;

    private TextView dateView;
    private ImageView incomeFilterButton;
    private ImageView expenseFilterButton;
    private TextView amountView;

    private OptionDialog dialog;

    private void loadIntentExtras(Bundle savedInstanceState) {
        // savedInstanceState is not read; the group is taken from the serialized intent extra.
        group = (TransferGroup) getIntent().getSerializableExtra("group");
    }

    private void initViews() {
        setTitle(R.string.transfer_record_title);
        setMoreEnabled(false);

        listView = (ListView) findViewById(R.id.list_view);
        emptyView = (TextView) findViewById(R.id.empty_view);
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);

        AutoLinefeedLayout autoLinefeedLayout = (AutoLinefeedLayout) findViewById(R.id.bottom_panel);
        // Sets 8dp gaps between the panel's children, both horizontally and vertically.
        autoLinefeedLayout.setDividerHorizontal(DensityUtils.dpToPx(this, 8));
        autoLinefeedLayout.setDividerVertical(DensityUtils.dpToPx(this, 8));
        dateView = (TextView) findViewById(R.id.tv_date);
        // The tv_date_time view in this layout receives the group summary in refreshViews.
        amountView = (TextView) findViewById(R.id.tv_date_time);
        incomeFilterButton = (ImageView) findViewById(R.id.income_filter_button);
        expenseFilterButton = (ImageView) findViewById(R.id.expense_filter_button);

        dateView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showGroupPicker();
            }
        });

        incomeFilterButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The income filter button steps back: it does nothing when there is no range or
                // no previous one, otherwise it swaps in the previous range, computed with the
                // application preferences, and reloads.
                if (group.range == null || !group.range.hasPrevious()) {
                    return;
                }

                group.range = group.range.previous(LoniceraApplication.getInstance().getPreferences());
                refresh();
            }
        });

        expenseFilterButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Mirror of the previous handler: the expense filter button steps to the next
                // range when one exists.
                if (group.range == null || !group.range.hasNext()) {
                    return;
                }

                group.range = group.range.next(LoniceraApplication.getInstance().getPreferences());
                refresh();
            }
        });
    }

    private void showGroupPicker() {
        // Any earlier picker is dismissed first, so only the newest one stays on screen.
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = new OptionDialog(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setTitle(R.string.group_title);
        dialog.setShowDescription(true);

        // A null or empty option list still shows the dialog, just without options.
        List<GroupOption> options = TransferGroupManager.load(getBackupDatabase()).getOptions();
        if (options != null && !options.isEmpty()) {
            for (GroupOption option : options) {
                // Final copy so the listener can capture this option.
                final GroupOption c = option;
                dialog.addOption(option.group.getName(this), c.getDescription(this), new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // The chosen group replaces the current one; if its range is null, refresh
                        // fills it in.
                        group = c.group;
                        refresh();
                    }
                });
            }
        }

        dialog.show();
    }

    @Override
    public void refresh() {
        super.refresh();

        // Falls back to the intent extra if no group is set yet.
        if (group == null) {
            group = (TransferGroup) getIntent().getSerializableExtra("group");
        }

        if (group.range == null) {
            // A group without a range gets one created from its period before records are listed,
            // since the panel and queries use it.
            group.range = group.period.createRange(getPreferences());
        }

        // Cleared before loading, so a null or empty result leaves the list empty; the local list
        // below shadows the field.
        records.clear();
        List<TransferRecord> records = TransferRecordManager.listByGroup(getBackupDatabase(), group);
        if (records != null && !records.isEmpty()) {
            this.records.addAll(records);
        }
        refreshViews();
    }

    public void refreshViews() {
        // When empty, the list is hidden and the adapter is not notified; it is notified only when
        // there are rows to show.
        if (records.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }

        amountView.setText(group.getSummary(this));
        // Each button is tinted primary when a step that way is possible and tertiary otherwise,
        // matching the checks in their click handlers.
        if (group.range != null && group.range.hasPrevious()) {
            incomeFilterButton.setColorFilter(getResources().getColor(R.color.text_primary));
        } else {
            incomeFilterButton.setColorFilter(getResources().getColor(R.color.text_tertiary));
        }

        if (group.range != null && group.range.hasNext()) {
            expenseFilterButton.setColorFilter(getResources().getColor(R.color.text_primary));
        } else {
            expenseFilterButton.setColorFilter(getResources().getColor(R.color.text_tertiary));
        }
        dateView.setText(group.getName(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_transfer_record);

        loadIntentExtras(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private class RecordAdapter extends BaseAdapter {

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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated for each call, so colours not set below keep the layout
            // defaults.
            View convert = LayoutInflater.from(TransferRecordActivity.this).inflate(
                    R.layout.lv_transfer_record_item, null);
            ImageView categoryIconView = (ImageView) convert.findViewById(R.id.category_icon);
            TextView tvName = (TextView) convert.findViewById(R.id.tv_name);
            TextView tvDateTime = (TextView) convert.findViewById(R.id.tv_date_time);
            TextView tvAmountView = (TextView) convert.findViewById(R.id.tv_amount);
            TextView tvStatusView = (TextView) convert.findViewById(R.id.status_view);

            // The icon is a rectangle in the transfer colour with radius 0.
            categoryIconView.setImageDrawable(DrawableFactory
                    .createRoundRect(getResources().getColor(R.color.transfer_rect), 0));

            final TransferRecord record = records.get(position);
            tvName.setText(record.fromName + " → " + record.toName);
            // Only the magnitude is shown, so amounts of -50 and 50 look the same.
            tvAmountView.setText(MoneyFormatter.format(Math.abs(record.amount), 2, false));
            // A null or OK status shows no badge; any other status shows its name as a badge and
            // dims the name and amount.
            if (record.status != null && record.status != TransferRecord.Status.OK) {
                tvStatusView.setVisibility(View.VISIBLE);
                // The badge is outlined in the status text's own colour.
                tvStatusView.setBackground(DrawableFactory.createStrokedBackground(TransferRecordActivity.this, tvStatusView.getTextColors().getDefaultColor(), 16));
                tvStatusView.setText(record.status.getName(TransferRecordActivity.this));
                tvAmountView.setTextColor(getResources().getColor(R.color.text_tertiary));
                tvName.setTextColor(getResources().getColor(R.color.text_tertiary));
            } else {
                tvStatusView.setVisibility(View.GONE);
                tvName.setTextColor(getResources().getColor(R.color.text_primary));
            }

            // The note, if present, is appended after the formatted time with a bullet separator.
            String dateTime = MoneyFormatter.formatDateTime(TransferRecordActivity.this, record.time);
            if (!TextUtils.isEmpty(record.note)) {
                dateTime += " • " + record.note;
            }
            tvDateTime.setText(dateTime);

            convert.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Opens the tapped record together with the group as it is at click time.
                    AccountNavigator.showTransferRecord(TransferRecordActivity.this, group, record);
                }
            });

            return convert;
        }

    }

}
