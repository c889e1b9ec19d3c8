/*
 * Shows three sync settings: an auto-sync switch, a Wi-Fi-only switch and an interval row, all
 * read from and written to getSyncSettings(). The Wi-Fi and interval rows are disabled whenever
 * auto sync is off, both when the list is built and each time the auto switch is clicked. Tapping
 * the interval row opens a list dialog with one entry per SyncInterval value; choosing one stores
 * it and calls onPageRefresh.
 */
package bravevex.lonicera.activity.setting;

import android.view.View;

import bravevex.lonicera.R;
import bravevex.lonicera.model.SyncInterval;
import bravevex.lonicera.widget.ListDialog;

/**
 * 同步设置页面
 */
public class SyncActivity extends AbstractOptionActivity {

    /**
     * Built on first use and reused afterwards; dismissed and cleared in onDestroy so no dialog
     * outlives the activity.
     */
    private ListDialog intervalDialog;

    private void initViews() {
        // Later taps only re-show the dialog, so its entries are built once.
        if (intervalDialog != null) {
            intervalDialog.show();
            return;
        }

        intervalDialog = new ListDialog(this);
        intervalDialog.setTitle(R.string.setting_sync_interval);
        SyncInterval[] intervals = SyncInterval.values();

        for (int i = 0; i < intervals.length; i++) {
            // Copy of the loop index, since the anonymous listener can only capture an effectively
            // final local.
            final int index = i;
            intervalDialog.add(intervals[i].getLabel(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SyncInterval interval = intervals[index];
                    getSyncSettings().setSyncInterval(interval);
                    onPageRefresh();
                }
            });
        }

        intervalDialog.setCancelable(true);
        intervalDialog.setCanceledOnTouchOutside(true);
        intervalDialog.show();
    }

    @Override
    public String getOptionTitle() {
        return getString(R.string.setting_sync);
    }

    @Override
    public void loadOptions() {
        final OptionItem onlyWifiItem = new OptionItem(getString(R.string.setting_sync_only_wifi), null, true, getSyncSettings().isSyncOnlyWifi(), new OptionClickListener() {

            @Override
            public void onItemClick(View view, OptionItem item) {
                getSyncSettings().setSyncOnlyWifi(item.checked);
            }
        });

        final OptionItem intervalItem = new OptionItem(getString(R.string.setting_sync_interval),
                getSyncSettings().getSyncInterval().getLabel(getApplicationContext()),
                false, false, new OptionClickListener() {
            @Override
            public void onItemClick(View view, OptionItem item) {
                initViews();
            }
        });

        OptionItem autoItem = new OptionItem(getString(R.string.setting_sync_auto), getString(R.string.setting_sync_auto_hint), true, getSyncSettings().isAutoSync(), new OptionClickListener() {

            @Override
            public void onItemClick(View view, OptionItem item) {
                getSyncSettings().setAutoSync(item.checked);
                onlyWifiItem.disabled = !item.checked;
                intervalItem.disabled = !item.checked;
            }
        });
        // The initial state mirrors the stored auto-sync flag, e.g. auto sync off gives two
        // disabled rows before anything is tapped.
        onlyWifiItem.disabled = !autoItem.checked;
        intervalItem.disabled = !autoItem.checked;

        options.add(autoItem);
        options.add(onlyWifiItem);
        options.add(intervalItem);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (intervalDialog != null) {
            intervalDialog.dismiss();
            intervalDialog = null;
        }
    }

}
