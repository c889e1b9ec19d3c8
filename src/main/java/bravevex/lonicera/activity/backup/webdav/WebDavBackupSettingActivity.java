/*
 * Edits the automatic-backup options of one backup configuration, chosen by the "id" intent extra.
 * onPageRefresh rebuilds settingItems from the config's current values and notifies the adapter.
 * Every click handler writes to the config and then calls onPageRefresh, so the rows reflect the
 * stored state after each change. The cycle and retain rows exist only while auto backup is
 * enabled. They are edited through list dialogs built from the BackupCycle and RetainCount enum
 * values.
 */
package bravevex.lonicera.activity.backup.webdav;

import android.content.Intent;
import android.content.res.Resources;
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

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.backup.BackupConfig2;
import bravevex.lonicera.backup.BackupCycle;
import bravevex.lonicera.backup.RetainCount;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

public class WebDavBackupSettingActivity extends TitleActivity {

    /**
     * Null when the extra is missing or no config has that id; onPageRefresh then returns early
     * and the list stays empty.
     */
    private BackupConfig2 backupGroup;

    private List<SettingItem> settingItems = new ArrayList<>();

    private BaseAdapter settingsAdapter;

    private ListDialog cycleDialog;
    private ListDialog retainDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_setting);

        initArguments();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.cycleDialog != null) {
            this.cycleDialog.dismiss();
            this.cycleDialog = null;
        }

        if (this.retainDialog != null) {
            this.retainDialog.dismiss();
            this.retainDialog = null;
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        if (backupGroup == null) {
            return;
        }

        // The list is rebuilt from scratch on every refresh, so rows appear or disappear as auto
        // backup is toggled.
        settingItems.clear();

        // Toggling requires premium. The row shows a check box whose state is the enabled value
        // read from the settings database at build time.
        settingItems.add(new SettingItem(getString(R.string.backup_auto), null, true, true, backupGroup.isAutoBackupEnabled(getSettingsDatabase()), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (!getPreferenceManager().isPremium()) {
                    ActivityNavigator.openVipMember(WebDavBackupSettingActivity.this);
                    return;
                }

                // Reads the stored flag again rather than the row's checked field, so the toggle
                // flips whatever is stored now.
                backupGroup.setAutoBackupEnabled(!backupGroup.isAutoBackupEnabled(getSettingsDatabase()));
                onPageRefresh();
            }
        }));

        // Both detail rows are added only under this condition, so the enabled argument passed to
        // them is always true.
        if (backupGroup.isAutoBackupEnabled(getSettingsDatabase())) {
            settingItems.add(new SettingItem(getString(R.string.backup_cycle), getString(R.string.app_day_count, backupGroup.getBackupCycleDays()), backupGroup.isAutoBackupEnabled(getSettingsDatabase()), false, false, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    showCycleDialog();
                }
            }));

            settingItems.add(new SettingItem(getString(R.string.backup_retain_auto_count), getString(R.string.com_number_of_ge, backupGroup.getRetainCount()), backupGroup.isAutoBackupEnabled(getSettingsDatabase()), false, false, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    showRetainDialog();
                }
            }));
        }

        settingsAdapter.notifyDataSetChanged();
    }

    private void initArguments() {
        Intent intent = getIntent();
        String id = intent.getStringExtra("id");
        if (!TextUtils.isEmpty(id)) {
            backupGroup = getSyncSettings().getBackupConfig(id);
        }
    }

    private void initViews() {
        if (this.backupGroup == null) {
            setTitle(R.string.backup_settings);
        } else {
            setTitleText(this.backupGroup.getName());
        }
        setMoreEnabled(false);
        ListView listView = (ListView) findViewById(R.id.backup_setting_lv);
        settingsAdapter = new SettingListAdapter();
        listView.setAdapter(settingsAdapter);
    }

    /**
     * Any previous dialog is dismissed first so only one is on screen. Each entry's listener reads
     * its enum through the captured index, stores that value's days, and rebuilds the list.
     */
    private void showCycleDialog() {
        if (this.cycleDialog != null) {
            this.cycleDialog.dismiss();
        }
        this.cycleDialog = new ListDialog(this);
        this.cycleDialog.setTitle(R.string.backup_cycle);
        BackupCycle[] cycles = BackupCycle.values();
        for (int i = 0; i < cycles.length; i++) {
            final int finalI = i;
            this.cycleDialog.add(cycles[i].getLabel(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backupGroup.setBackupCycleDays(cycles[finalI].days);
                    onPageRefresh();
                }
            });
        }
        this.cycleDialog.setCancelable(true);
        this.cycleDialog.setCanceledOnTouchOutside(true);
        this.cycleDialog.show();
    }

    /**
     * Follows the same pattern as the cycle dialog, but stores the chosen enum's count.
     */
    private void showRetainDialog() {
        if (this.retainDialog != null) {
            this.retainDialog.dismiss();
        }
        this.retainDialog = new ListDialog(this);
        this.retainDialog.setTitle(R.string.backup_retain_auto_count);
        RetainCount[] counts = RetainCount.values();
        for (int i = 0; i < counts.length; i++) {
            final int finalI = i;
            this.retainDialog.add(counts[i].getLabel(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backupGroup.setRetainCount(counts[finalI].count);
                    onPageRefresh();
                }
            });
        }
        this.retainDialog.setCancelable(true);
        this.retainDialog.setCanceledOnTouchOutside(true);
        this.retainDialog.show();
    }

    private class SettingListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return settingItems.size();
        }

        @Override
        public Object getItem(int position) {
            return settingItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows have every property set again, including visibility, padding and
            // listener, since a reused view may still carry another item's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(WebDavBackupSettingActivity.this).inflate(R.layout.backup_setting_list_item, null);
            }
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView noteTv = (TextView) convertView.findViewById(R.id.note_tv);

            ImageView checkIv = (ImageView) convertView.findViewById(R.id.check_iv);
            Resources resources = getResources();
            checkIv.setColorFilter(resources.getColor(R.color.skin_content_foreground));

            SettingItem item = settingItems.get(position);

            nameTv.setText(item.title);
            // Disabled rows use the secondary colour and are disabled along with their click
            // listener.
            nameTv.setTextColor(item.enabled ? getResources().getColor(R.color.skin_content_foreground) : getResources().getColor(R.color.skin_content_foreground_secondary));

            convertView.setEnabled(item.enabled);
            convertView.setOnClickListener(item.clickListener);

            // Rows with a note drop the name's padding. Rows without one pad the name by 6dp at
            // top and bottom.
            int paddingV = DensityUtils.dpToPx(getApplicationContext(), 6);
            if (!TextUtils.isEmpty(item.note)) {
                noteTv.setVisibility(View.VISIBLE);
                noteTv.setText(item.note);
                nameTv.setPadding(0, 0, 0, 0);
            } else {
                noteTv.setVisibility(View.GONE);
                nameTv.setPadding(0, paddingV, 0, paddingV);
            }

            if (item.showCheck) {
                checkIv.setVisibility(View.VISIBLE);
            } else {
                checkIv.setVisibility(View.GONE);
            }
            // The image is set even when the check box is hidden. It picks one of two check
            // drawables for the checked or unchecked state.
            checkIv.setImageResource(item.checked ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
            return convertView;
        }
    }

    /**
     * Describes one row. A null or empty note hides the second line, showCheck controls the check
     * box, and clickListener is attached to the row as given.
     */
    private class SettingItem {
        String title;

        String note;

        boolean enabled;

        boolean showCheck;
        boolean checked;

        View.OnClickListener clickListener;

        SettingItem(String title, String note, boolean enabled, boolean showCheck, boolean checked, View.OnClickListener clickListener) {
            this.title = title;
            this.note = note;
            this.enabled = enabled;
            this.showCheck = showCheck;
            this.checked = checked;
            this.clickListener = clickListener;
        }
    }

}
