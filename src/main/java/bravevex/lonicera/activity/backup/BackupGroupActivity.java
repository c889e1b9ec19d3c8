/*
 * Lists the backup groups found in the configured backup folder, newest first, and lets the user
 * create a new backup or delete a group. onPageRefresh refills the shared backups list from
 * BackupFileFinder.listGroups and switches between the list and the empty text, and BackupAdapter
 * draws rows straight from that list. The backup button runs BackupTask off the main thread. The
 * task builds backup files, trims the folder to the retain count, copies the new files in, stores
 * the backup time and then calls onPageRefresh. A long press opens a one-item menu that leads to a
 * delete confirmation, which removes the group's files and refreshes the list.
 */
package bravevex.lonicera.activity.backup;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.backup.BackupConfig;
import bravevex.lonicera.backup.BackupFileFinder;
import bravevex.lonicera.backup.BackupFileFinder2;
import bravevex.lonicera.backup.BackupGroupItem;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.LongUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.PermissionRequester;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 本地备份页面
 */
public class BackupGroupActivity extends TitleActivity {

    /**
     * Filled only by onPageRefresh and read by BackupAdapter by position, so the adapter must be
     * notified after every refill.
     */
    private List<BackupGroupItem> backups = new ArrayList<>();

    private ListView listView;
    private TextView emptyView;
    private BaseAdapter listAdapter;

    /**
     * Kept so that a second long press can close the earlier menu and so that onDestroy can close
     * it.
     */
    private PopupMenu itemMenu;//每条数据的操作菜单
    private ConfirmDialog deleteDialog;

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.backup_local);

        ImageView settingIv = addIconAction(R.drawable.ic_nav_settings_black, 0, null, getString(R.string.backup_settings));
        settingIv.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        settingIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openBackupSetting(BackupGroupActivity.this);
            }
        });

        listView = findViewById(R.id.backup_group_lv);
        emptyView = findViewById(R.id.empty_tv);

        listAdapter = new BackupAdapter();
        listView.setAdapter(listAdapter);

        Button backupBtn = findViewById(R.id.backup_btn);
        backupBtn.setBackground(DrawableFactory.createGreenButtonBackground());
        backupBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Creating a backup needs premium; other users are sent to the membership page and
                // no task starts.
                if (!getPreferenceManager().isPremium()) {
                    ActivityNavigator.openVipMember(BackupGroupActivity.this);
                    return;
                }

                // A new task instance is made on each click because an AsyncTask can execute only
                // once.
                new BackupTask().execute();
            }
        });

    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // Cleared first, so a null or empty result from the finder leaves the list empty and shows
        // the empty text.
        backups.clear();
        List<BackupGroupItem> list = BackupFileFinder.listGroups(getSyncSettings().getBackupConfig().getBackupPath(getApplicationContext(), getPreferenceManager().getBackupLocation()));
        if (list != null && !list.isEmpty()) {
            backups.addAll(list);
            // The arguments are swapped (i2 before i1), which sorts by time in descending order:
            // times 200 and 100 list 200 first.
            Collections.sort(backups, new Comparator<BackupGroupItem>() {
                @Override
                public int compare(BackupGroupItem i1, BackupGroupItem i2) {
                    return LongUtils.compareLongs(i2.time, i1.time);
                }
            });
        }

        // The adapter is notified only in the non-empty branch; when the list is empty it is
        // hidden, so stale rows are not visible.
        if (backups == null || backups.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before initViews, which looks up its views by id in this layout.
        setContentView(R.layout.backup_group);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closing the menu and dialog here keeps their windows from outliving the activity.
        if (itemMenu != null) {
            itemMenu.dismiss();
            itemMenu = null;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    /**
     * 备份操作
     */
    private final class BackupTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set in doInBackground and read in onPostExecute, which runs after it, to choose the
         * result toast.
         */
        private Throwable error;

        @Override
        protected void onPreExecute() {
            showWaitDialog();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                LoniceraApplication application = (LoniceraApplication) getApplication();
                List<File> files = BackupFileFinder2.createBackupFiles(application, false);
                // Nothing created ends the task with error still null, so the success toast is
                // still shown.
                if (files == null || files.isEmpty()) {
                    return null;
                }

                BackupConfig backupConfig = getSyncSettings().getBackupConfig();
                // Trimming runs before the copy, so the retain count is applied to the backups
                // already in the folder.
                BackupFileFinder.trimToRetainCount(
                        backupConfig.getBackupPath(getApplicationContext(), getPreferenceManager().getBackupLocation()),
                        backupConfig.getRetainCount());

                for (int i = 0; i < files.size(); i++) {
                    File file = files.get(i);
                    // Each file is copied into the backup folder and then deleted from where it
                    // was created.
                    BackupFileFinder.copyToDir(backupConfig.getBackupPath(getApplicationContext(), getPreferenceManager().getBackupLocation()), file);
                    file.delete();
                }

                //更新上次备份时间
                backupConfig.setLastBackupTime(System.currentTimeMillis());
                getSyncSettings().updateBackupConfig(backupConfig);
            } catch (Throwable e) {
                e.printStackTrace();
                error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            dismissWaitDialog();
            // The refresh touches this activity's views, so it is skipped once the activity is
            // finishing.
            if (!isFinishing()) {
                onPageRefresh();
            }

            if (error == null) {
                showToastRes(R.string.backup_data_backed_up);
            } else {
                // An IOException while storage permission is granted gives the generic error;
                // without the permission the message names the missing permission.
                if (error instanceof IOException) {
                    showToastRes(PermissionRequester.hasStoragePermissions(BackupGroupActivity.this) ?
                            R.string.com_unknown_error : R.string.com_lack_storage_permission);
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        }
    }

    /**
     * 备份列表项操作的菜单
     */
    private void showItemMenu(View v, final BackupGroupItem item) {
        if (itemMenu != null) {
            itemMenu.dismiss();
        }
        itemMenu = new PopupMenu(this);
        itemMenu.addItem(getString(R.string.com_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(item);
            }
        });

        int marginOffset = DensityUtils.dpToPx(getApplicationContext(), 16);
        double screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Example: on a 1080 px wide screen with a 48 px margin (16 dp at 3x), x = 486 − 48 = 438
        // and y = −rowHeight + 48, so the menu lies over the pressed row; the next line sets its
        // width to 540 px.
        itemMenu.showAsDropDown(v, (int) (0.45f * screenWidth - marginOffset),
                -v.getHeight() + marginOffset);
        itemMenu.getPopupWindow().update((int) (screenWidth * 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showDeleteDialog(final BackupGroupItem item) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(item.name);
        deleteDialog.setMessage(getString(R.string.backup_delete_all_hint));
        deleteDialog.setDoneButton(R.string.app_delete, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                deleteDialog.dismiss();
                // A group with no files deletes nothing and shows no toast or refresh.
                if (item.files == null || item.files.isEmpty()) {
                    return;
                }

                boolean deleteSuccess = true;
                // Stops at the first failed delete, so earlier files are already gone and later
                // ones remain; the refresh then shows whatever is left.
                for (int i = 0; i < item.files.size(); i++) {
                    if (!item.files.get(i).delete()) {
                        deleteSuccess = false;
                        break;
                    }
                }

                showToastRes(deleteSuccess ? R.string.com_deleted : R.string.backup_error_file_delete_failed);

                onPageRefresh();
            }
        });
        deleteDialog.show();
    }

    private class BackupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return backups.size();
        }

        @Override
        public Object getItem(int position) {
            return backups.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids change when the sorted list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated only when there is no recycled view; otherwise the given view is reused
                // and all of its fields are rebound below.
                convertView = LayoutInflater.from(BackupGroupActivity.this).inflate(R.layout.backup_group_list_item, null);
            }
            final BackupGroupItem item = backups.get(position);
            TextView nameTv = convertView.findViewById(R.id.name_tv);
            TextView dateTv = convertView.findViewById(R.id.date_tv);
            // Shows the name followed by the file count, e.g. "name(3)".
            nameTv.setText(item.name + "(" + item.count + ")");
            dateTv.setText(MoneyFormatter.formatDateTime(getApplicationContext(), item.time));

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ActivityNavigator.openBackupFile(BackupGroupActivity.this, item.id, item.name);
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showItemMenu(v, item);
                    // Returning true consumes the long press, so the row's click listener does not
                    // also fire.
                    return true;
                }
            });

            return convertView;
        }
    }

}
