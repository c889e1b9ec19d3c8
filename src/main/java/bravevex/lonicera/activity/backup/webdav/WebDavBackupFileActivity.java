/*
 * Lists the WebDAV backups of one book, newest first, and lets the user restore or delete them.
 * Intent extras choose the backup setting, the book and the title. onPageRefresh loads the list
 * through WebDavBackupManager, sorts it, and shows either the list or the empty view. In each row,
 * the restore button (premium users only) opens a confirm dialog that starts RestoreTask, and a
 * long press opens a popup menu that leads to a delete dialog and DeleteTask. Both tasks do their
 * work in doInBackground, keep any thrown error in a field, and turn its type into a toast in
 * onPostExecute.
 */
package bravevex.lonicera.activity.backup.webdav;

import android.content.Intent;
import android.os.AsyncTask;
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
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.github.sardine.impl.SardineException;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.backup.BackupConfig2;
import bravevex.lonicera.backup.BackupCorruptedException;
import bravevex.lonicera.backup.BackupFile;
import bravevex.lonicera.backup.BackupFileFinder2;
import bravevex.lonicera.backup.UnsupportedBackupVersionException;
import bravevex.lonicera.backup.WebDavBackupManager;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.LongUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.PermissionRequester;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * WebDav备份文件列表页面
 */
public class WebDavBackupFileActivity extends TitleActivity {
    /**
     * Shown in place of the list when no backups are loaded.
     */
    private TextView emptyView;
    /**
     * Shared by the adapter and onPageRefresh, which clears and refills this same object in place,
     * so the adapter never needs a new list.
     */
    private List<BackupFile> backupFiles = new ArrayList<>();
    private BaseAdapter adapter;
    private ListView listView;
    private PopupMenu popupMenu;
    private ConfirmDialog restoreDialog;
    private ConfirmDialog deleteDialog;
    /**
     * Key of the backup config in the sync settings. When it is empty, loadBackupFiles returns
     * null and the empty view is shown.
     */
    private String settingId;
    /**
     * Passed unchanged to listBackupsFor to pick which book's backups are listed.
     */
    private String bookId;
    private String name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_file);
        // Must run before initViews, which sets the title from name.
        readIntent();
        initViews();
    }

    private void readIntent() {
        Intent intent = getIntent();
        settingId = intent.getStringExtra("settingId");
        bookId = intent.getStringExtra("bookId");
        name = intent.getStringExtra("name");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each popup or dialog still open is dismissed and its field nulled when the activity is
        // destroyed, so none is left showing over a destroyed activity.
        if (restoreDialog != null) {
            restoreDialog.dismiss();
            restoreDialog = null;
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
            popupMenu = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // Cleared before loading, so a null or empty result leaves the list empty instead of
        // showing the previous entries.
        backupFiles.clear();
        List<BackupFile> localBackupFiles = loadBackupFiles();
        if (localBackupFiles != null && !localBackupFiles.isEmpty()) {
            backupFiles.addAll(localBackupFiles);
            Collections.sort(backupFiles, new Comparator<BackupFile>() {
                @Override
                public int compare(BackupFile o1, BackupFile o2) {
                    return compareByTime(o1, o2);
                }

                private int compareByTime(BackupFile o1, BackupFile o2) {
                    // The arguments are passed as (o2, o1), which reverses the order compareLongs
                    // gives for (o1, o2). The sort is therefore by time descending, with the
                    // newest backup first.
                    return LongUtils.compareLongs(o2.time, o1.time);
                }
            });
        }
        if (backupFiles == null || backupFiles.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns null when no setting id was passed or its config no longer exists; onPageRefresh
     * treats null the same as an empty list.
     */
    private List<BackupFile> loadBackupFiles() {
        if (TextUtils.isEmpty(settingId)) {
            return null;
        }
        WebDavBackupManager webDavManager = createWebDavManager();
        if (webDavManager == null)
            return null;
        return webDavManager.listBackupsFor(bookId);
    }

    private WebDavBackupManager createWebDavManager() {
        // Looked up again on every call, so a config removed from the settings since the page
        // opened yields null here.
        BackupConfig2 backupConfig = getSyncSettings().getBackupConfig(settingId);
        if (backupConfig == null)
            return null;
        return new WebDavBackupManager(getApplicationContext(), backupConfig);
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitleText(name);
        listView = (ListView) findViewById(R.id.backup_file_lv);
        emptyView = (TextView) findViewById(R.id.empty_tv);
        adapter = new BackupAdapter();
        listView.setAdapter(adapter);
    }

    private class BackupAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return backupFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return backupFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused; a new row is inflated only when none is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(WebDavBackupFileActivity.this).inflate(R.layout.backup_file_list_item, null);
            }
            // Rows are recycled, so both listeners below are set again on every call to capture
            // this row's backup file. Otherwise a reused row would act on the file it showed
            // before.
            final BackupFile backupFile = backupFiles.get(position);
            ImageView iconIv = (ImageView) convertView.findViewById(R.id.icon_iv);
            iconIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
            TextView dateTv = (TextView) convertView.findViewById(R.id.date_tv);
            TextView countTv = (TextView) convertView.findViewById(R.id.count_tv);
            TextView recoverTv = (TextView) convertView.findViewById(R.id.recover_tv);
            recoverTv.setBackground(DrawableFactory.createGreenButtonBackground());

            String dateText = MoneyFormatter.formatDateTime(getApplicationContext(), backupFile.time);
            // Automatic backups get the localized auto label appended after the date, in
            // parentheses.
            if (backupFile.automatic) {
                dateText += ("(" + getString(R.string.backup_by_auto) + ")");
            }
            dateTv.setText(dateText);
            countTv.setText(getString(R.string.app_transaction_count_of, backupFile.transactionCount));
            recoverTv.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Restoring requires a VIP membership
                    if (!getPreferenceManager().isPremium()) {
                        ActivityNavigator.openVipMember(WebDavBackupFileActivity.this);
                        return;
                    }
                    showRestoreDialog(backupFile);
                }
            });
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showPopupMenu(v, backupFile);
                    return true;
                }
            });
            return convertView;
        }
    }

    private void showPopupMenu(View view, final BackupFile backupFile) {
        // Dismisses a popup left open by an earlier long press before a new one replaces the
        // field.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        popupMenu = new PopupMenu(this);
        popupMenu.addItem(getString(R.string.com_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(backupFile);
            }
        });
        // For example, if dpToPx gives 48 on a 1080-pixel-wide screen, the popup is shifted right
        // by 1080 × 0.45 − 48 = 438 px. It is also moved up by the row height minus 48, so it
        // overlaps the pressed row.
        int offsetX = DensityUtils.dpToPx(getApplicationContext(), 16.0f);
        double width = getResources().getDisplayMetrics().widthPixels;
        popupMenu.showAsDropDown(view, (int) (width * 0.45f - offsetX), -view.getHeight() + offsetX);
        // Resizes the shown popup to half the screen width, 540 px in the example above, with its
        // height wrapping the content.
        popupMenu.getPopupWindow().update((int) (width * 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void showRestoreDialog(final BackupFile backupFile) {
        // Only one restore dialog is kept; any earlier one is dismissed before the field is
        // overwritten.
        if (restoreDialog != null) {
            restoreDialog.dismiss();
        }
        restoreDialog = new ConfirmDialog(this);
        restoreDialog.setTitle(MoneyFormatter.formatDateTime(getApplicationContext(), backupFile.time));
        restoreDialog.setMessage(getString(R.string.backup_restore_hint));
        restoreDialog.setDoneButton(R.string.backup_restore, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The dialog closes before the task starts, and only the backup's file is handed
                // to RestoreTask.
                restoreDialog.dismiss();
                new RestoreTask(backupFile.file).execute();
            }
        });
        restoreDialog.show();
    }

    private void showDeleteDialog(final BackupFile backupFile) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(MoneyFormatter.formatDateTime(getApplicationContext(), backupFile.time));
        deleteDialog.setMessage(getString(R.string.backup_delete_hint));
        deleteDialog.setDoneButton(R.string.app_delete, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                deleteDialog.dismiss();
                // Deletion is skipped silently when the backup config can no longer be found;
                // DeleteTask builds its own manager again in its constructor.
                if (createWebDavManager() == null) return;
                new DeleteTask(backupFile.file).execute();
            }
        });
        deleteDialog.show();
    }

    private class RestoreTask extends AsyncTask<Void, Void, Void> {
        private File file;
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned; null means the restore succeeded.
         */
        private Throwable error;

        RestoreTask(File file) {
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            showWaitDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                BackupFileFinder2.restore((LoniceraApplication) getApplication(), file);
            } catch (Throwable e) {
                e.printStackTrace();
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissWaitDialog();
            if (error == null) {
                showToastRes(R.string.backup_restored);
            } else if (error instanceof FileNotFoundException) {
                showToastRes(R.string.backup_error_file_not_exists);
            } else if (error instanceof BackupCorruptedException) {
                showToastRes(R.string.backup_error_file_corrupted);
            } else if (error instanceof UnsupportedBackupVersionException) {
                showToastRes(R.string.backup_error_file_unknown_version);
            } else if (error instanceof IOException && !PermissionRequester.hasStoragePermissions(WebDavBackupFileActivity.this)) {
                showToastRes(R.string.com_lack_storage_permission);
            } else {
                showToastRes(R.string.com_unknown_error);
            }
        }
    }

    /**
     * Delete the backup file
     */
    private final class DeleteTask extends AsyncTask<Void, Void, Void> {
        private WebDavBackupManager manager;
        private File file;
        private Throwable error;

        public DeleteTask(File file) {
            this.file = file;
            // The manager is built in the constructor, on the calling thread before execute, and
            // may be null if the config has just disappeared.
            this.manager = createWebDavManager();
        }

        @Override
        protected void onPreExecute() {
            showWaitDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // With no manager, the task returns early without recording an error.
                if (manager == null) {
                    return null;
                }
                manager.deleteBackup(file);
            } catch (Throwable e) {
                e.printStackTrace();
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissWaitDialog();
            // Refreshes the list after every attempt, failed or not, but not while the activity is
            // finishing.
            if (!isFinishing()) onPageRefresh();
            if (error == null) {
                showToastRes(R.string.com_deleted);
            } else {
                showError(error);
            }
        }

        private void showError(Throwable error) {
            // A missing network connection takes precedence over any exception type, since it is
            // checked first and then shown as the no-network toast.
            if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
                showToastRes(R.string.app_no_network);
            } else if (error instanceof SocketTimeoutException) {
                showToastRes(R.string.backup_webdav_connect_timeout);
            } else if (error instanceof SardineException) {
                showToastRes(R.string.backup_webdav_connect_failed);
            } else if (error instanceof IOException && !PermissionRequester.hasStoragePermissions(WebDavBackupFileActivity.this)) {
                showToastRes(R.string.com_lack_storage_permission);
            } else {
                showToastRes(R.string.com_unknown_error);
            }
        }
    }
}
