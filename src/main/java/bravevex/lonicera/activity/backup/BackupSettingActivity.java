/*
 * Shows the backup settings as a list that onPageRefresh rebuilds from the stored BackupConfig.
 * The rows are the backup folder and the auto-backup switch, plus the cycle and retain-count rows
 * while auto backup is on. Each row's listener changes the config, saves it through
 * updateBackupConfig and calls onPageRefresh, so the rows always reflect what was saved. The
 * folder row starts a file chooser with request code 100, and onActivityResult stores the chosen
 * folder. The cycle and retain choices come from dialogs built from the BackupCycle and
 * RetainCount values.
 */
package bravevex.lonicera.activity.backup;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.fs.FileListFragment;
import bravevex.lonicera.activity.fs.FileType;
import bravevex.lonicera.backup.BackupConfig;
import bravevex.lonicera.backup.BackupCycle;
import bravevex.lonicera.backup.RetainCount;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 备份设置页面
 */
public class BackupSettingActivity extends TitleActivity {
    /**
     * Rebuilt from scratch on each onPageRefresh and read by SettingAdapter by position.
     */
    private List<SettingItem> items = new ArrayList<>();
    private BaseAdapter listAdapter;

    /**
     * Kept so that reopening a dialog closes the earlier one and so that onDestroy can close both.
     */
    private ListDialog cycleDialog;
    private ListDialog retainDialog;

    private void initViews() {
        setTitle(R.string.backup_settings);
        setMoreEnabled(false);

        ListView settingsLv = findViewById(R.id.backup_setting_lv);

        // The adapter starts empty; rows appear only when onPageRefresh fills items and notifies
        // it.
        listAdapter = new SettingAdapter();
        settingsLv.setAdapter(listAdapter);
    }

    private void showCycleDialog() {
        if (cycleDialog != null) {
            cycleDialog.dismiss();
        }
        cycleDialog = new ListDialog(this);
        cycleDialog.setTitle(R.string.backup_cycle);

        // One entry per BackupCycle value, in declaration order; index is copied into a final
        // local so each listener saves its own value's days.
        final BackupCycle[] cycles = BackupCycle.values();
        for (int i = 0; i < cycles.length; i++) {
            final int index = i;
            cycleDialog.add(cycles[i].getLabel(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The config is read again at click time, so the save starts from the latest
                    // stored settings.
                    BackupConfig backupConfig = getSyncSettings().getBackupConfig();
                    backupConfig.setCycle(cycles[index].days);
                    getSyncSettings().updateBackupConfig(backupConfig);

                    // Rebuilds the rows so the cycle row shows the new day count.
                    onPageRefresh();
                }
            });
        }
        cycleDialog.setCancelable(true);
        cycleDialog.setCanceledOnTouchOutside(true);
        cycleDialog.show();
    }

    private void showRetainDialog() {
        if (retainDialog != null) {
            retainDialog.dismiss();
        }
        retainDialog = new ListDialog(this);
        retainDialog.setTitle(R.string.backup_retain_auto_count);

        // Same pattern as the cycle dialog: each entry saves its own RetainCount value's count.
        final RetainCount[] counts = RetainCount.values();
        for (int i = 0; i < counts.length; i++) {
            final int index = i;
            retainDialog.add(counts[i].getLabel(getApplicationContext()), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BackupConfig backupConfig = getSyncSettings().getBackupConfig();
                    backupConfig.setRetainCount(counts[index].count);
                    getSyncSettings().updateBackupConfig(backupConfig);

                    onPageRefresh();
                }
            });
        }
        retainDialog.setCancelable(true);
        retainDialog.setCanceledOnTouchOutside(true);
        retainDialog.show();
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        items.clear();

        // Captured as final and shared by the row listeners built below; the auto-backup listener
        // changes and saves this same instance.
        final BackupConfig config = getSyncSettings().getBackupConfig();

        // The row opens the folder chooser at the current path; the chosen folder comes back
        // through onActivityResult under request code 100.
        items.add(new SettingItem(getString(R.string.backup_path), config.getBackupPath(getApplicationContext(), getPreferenceManager().getBackupLocation()),
                true, false, false, new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        ActivityNavigator.openFileChooserForResult(BackupSettingActivity.this, getString(R.string.backup_path), FileType.DIRECTORY,
                                config.getBackupPath(getApplicationContext(), getPreferenceManager().getBackupLocation()), 100);
                    }
                }));

        // The only checkable row; its checked state is the current auto-backup flag.
        items.add(new SettingItem(getString(R.string.backup_auto), null, true, true, config.isAutoBackup(getBackupDatabase()),
                new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        // Toggling needs premium; other users are sent to the membership page and
                        // nothing is saved.
                        if (!getPreferenceManager().isPremium()) {
                            ActivityNavigator.openVipMember(BackupSettingActivity.this);
                            return;
                        }

                        // Flips and saves the flag, and the refresh then adds or removes the cycle
                        // and retain rows to match.
                        config.setAutoBackup(!config.isAutoBackup(getBackupDatabase()));
                        getSyncSettings().updateBackupConfig(config);

                        onPageRefresh();
                    }
                }));

        // The enabled argument of the two rows below is always true here, because they are added
        // only inside this check.
        if (config.isAutoBackup(getBackupDatabase())) {
            items.add(new SettingItem(
                    getString(R.string.backup_cycle), getString(R.string.app_day_count, config.getCycle()),
                    config.isAutoBackup(getBackupDatabase()), false, false, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    showCycleDialog();
                }
            }));
            items.add(new SettingItem(
                    getString(R.string.backup_retain_auto_count),
                    getString(R.string.com_number_of_ge, config.getRetainCount()),
                    config.isAutoBackup(getBackupDatabase()), false, false, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    showRetainDialog();
                }
            }));
        }

        listAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.backup_setting);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (cycleDialog != null) {
            cycleDialog.dismiss();
            cycleDialog = null;
        }

        if (retainDialog != null) {
            retainDialog.dismiss();
            retainDialog = null;
        }
    }

    /**
     * Plain row model: enabled sets the title color and the view's enabled state, checkable shows
     * the check icon, checked picks its image, and a null or empty note hides the second line.
     */
    private class SettingItem {
        String title;
        String note;
        boolean enabled;
        boolean checkable;
        boolean checked;
        View.OnClickListener listener;

        SettingItem(String title, String note, boolean enabled, boolean checkable, boolean checked, View.OnClickListener listener) {
            this.title = title;
            this.note = note;
            this.enabled = enabled;
            this.checkable = checkable;
            this.checked = checked;
            this.listener = listener;
        }
    }

    private class SettingAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(BackupSettingActivity.this).inflate(R.layout.backup_setting_list_item, null);
            }

            TextView nameTv = convertView.findViewById(R.id.name_tv);
            TextView noteTv = convertView.findViewById(R.id.note_tv);
            ImageView checkIv = convertView.findViewById(R.id.check_iv);
            // Tints the check icon with the content foreground color.
            checkIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

            SettingItem item = items.get(position);
            nameTv.setText(item.title);
            nameTv.setTextColor(getResources().getColor(item.enabled ? R.color.skin_content_foreground : R.color.skin_content_foreground_secondary));
            // Disabled rows get the secondary text color and do not take clicks.
            convertView.setEnabled(item.enabled);
            convertView.setOnClickListener(item.listener);

            int defaultHeight = DensityUtils.dpToPx(getApplicationContext(), 6);
            // With no note, the title gets 6 dp of top and bottom padding; with a note, the
            // padding is cleared so both lines fit the row.
            if (TextUtils.isEmpty(item.note)) {
                noteTv.setVisibility(View.GONE);
                nameTv.setPadding(0, defaultHeight, 0, defaultHeight);
            } else {
                noteTv.setVisibility(View.VISIBLE);
                noteTv.setText(item.note);
                nameTv.setPadding(0, 0, 0, 0);
            }

            if (item.checkable) {
                checkIv.setVisibility(View.VISIBLE);
            } else {
                checkIv.setVisibility(View.GONE);
            }
            // The image is set even when the icon is hidden, so a recycled view never keeps
            // another row's state.
            checkIv.setImageResource(item.checked ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);

            return convertView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs before the result checks, so the chooser's filter is reset even when the user
        // cancels.
        FileListFragment.fileFilter = null;//恢复默认值

        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case 100:
                // The chooser returns the folder as a serialized File under the key "file"; a
                // missing value changes nothing.
                File backupDir = (File) data.getSerializableExtra("file");
                if (backupDir == null) {
                    return;
                }

                BackupConfig config = getSyncSettings().getBackupConfig();
                // Stores the absolute path and refreshes, so the folder row shows the new
                // location.
                config.setBackupPath(backupDir.getAbsolutePath());
                getSyncSettings().updateBackupConfig(config);
                onPageRefresh();
                break;
        }
    }
}
