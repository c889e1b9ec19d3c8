/*
 * Shows the backups stored for one WebDAV backup configuration, chosen by the "id" intent extra,
 * and runs three background jobs on them: uploading a fresh backup, downloading the remote state,
 * and deleting one backup group. onPageRefresh rebuilds groupItems from the manager's listing,
 * sorts it, and switches between the list and the empty label. Every task calls onPageRefresh
 * again when it finishes. The three volatile flags act as a single lock: each start path goes
 * through checkNoTaskRunning, sets its flag on the UI thread before execute(), and the task clears
 * it in onPostExecute. Errors are kept inside each task and turned into a toast by handleError.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.android.sdk.webdav.WebDavFileSystem;
import com.github.sardine.impl.SardineException;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.backup.BackupConfig2;
import bravevex.lonicera.backup.BackupFileFinder2;
import bravevex.lonicera.backup.BackupGroupItem;
import bravevex.lonicera.backup.WebDavBackupManager;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.FileUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.LongUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.PermissionRequester;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

public class WebDavBackupGroupActivity extends TitleActivity {
    private String groupId;

    private List<BackupGroupItem> groupItems = new ArrayList<>();

    private BaseAdapter backupGroupAdapter;

    private ListView listView;

    private TextView emptyView;

    private PopupMenu itemMenu;

    private ConfirmDialog deleteDialog;

    /**
     * Each flag is set just before its task's execute() and cleared in that task's onPostExecute.
     * At most one is true at a time, because every start path checks all three first.
     */
    private volatile boolean isBackingUp = false;
    private volatile boolean isDeleting = false;
    private volatile boolean isRefreshing = false;

    private ConfirmDialog exitDialog;

    /**
     * Consumed once by onPageRefresh. It is cleared before RefreshTask starts, so the
     * onPageRefresh call that task makes on completion does not start another download.
     */
    private boolean needRefresh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_group);

        initArguments();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any open popup or dialog is dismissed before the activity goes away, so none stays
        // attached to a destroyed window.
        if (itemMenu != null) {
            itemMenu.dismiss();
            itemMenu = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // The list is cleared first, so a null or empty listing leaves the empty view showing
        // rather than stale rows.
        groupItems.clear();
        List<BackupGroupItem> ret = loadGroupItems();
        if (ret != null && !ret.isEmpty()) {
            groupItems.addAll(ret);
            // The arguments are swapped, reversing compareLongs' order, so items with larger time
            // values sort first.
            Collections.sort(groupItems, new Comparator<BackupGroupItem>() {
                @Override
                public int compare(BackupGroupItem o1, BackupGroupItem o2) {
                    return LongUtils.compareLongs(o2.time, o1.time);
                }
            });
        }

        if (groupItems == null || groupItems.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            backupGroupAdapter.notifyDataSetChanged();
        }

        // This runs only for a page opened with isNeedRefresh=true. If another task is already
        // running, the flag is still consumed and no download starts.
        if (needRefresh) {
            needRefresh = false;
            if (!checkNoTaskRunning()) {
                return;
            }

            isRefreshing = true;
            new RefreshTask().execute();
        }
    }

    private void initArguments() {
        Intent intent = getIntent();
        this.groupId = intent.getStringExtra("id");
        this.needRefresh = intent.getBooleanExtra("isNeedRefresh", false);
    }

    private String getGroupName() {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        BackupConfig2 config = getSyncSettings().getBackupConfig(groupId);
        if (config == null) {
            return null;
        }
        return config.getName();
    }

    /**
     * Returns null when there is no id or its config is not found; onPageRefresh treats null the
     * same as an empty list.
     */
    private List<BackupGroupItem> loadGroupItems() {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }

        WebDavBackupManager backupManager = createBackupManager();
        if (backupManager == null) {
            return null;
        }

        return backupManager.listBackups();
    }

    private void initViews() {
        setMoreEnabled(true);
        setTitleText(getGroupName());

        // Refresh and exit are both refused while any task is running; the settings entry opens
        // regardless.
        clearTitleMenu();
        addTitleMenuItem(getString(R.string.app_refresh), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (!checkNoTaskRunning()) {
                    return;
                }

                isRefreshing = true;
                new RefreshTask().execute();
            }
        });

        addTitleMenuItem(getString(R.string.app_settings), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openWebDavBackupSetting(WebDavBackupGroupActivity.this, groupId);
            }
        });

        addTitleMenuItem(getString(R.string.com_exit), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (!checkNoTaskRunning()) {
                    return;
                }

                if (TextUtils.isEmpty(groupId)) {
                    return;
                }

                // The config is read again at click time, so a config that has since been removed
                // makes the click do nothing.
                final BackupConfig2 config = getSyncSettings().getBackupConfig(groupId);
                if (config == null) {
                    return;
                }

                showExitConfirm(config);
            }
        });


        this.listView = (ListView) findViewById(R.id.backup_group_lv);
        this.emptyView = (TextView) findViewById(R.id.empty_tv);
        this.backupGroupAdapter = new GroupListAdapter();
        this.listView.setAdapter(backupGroupAdapter);

        Button createBtn = (Button) findViewById(R.id.backup_btn);
        createBtn.setBackground(DrawableFactory.createGreenButtonBackground());
        createBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Non-premium users are sent to the membership page before the running-task check,
                // so they never reach the point of starting a backup.
                if (!getPreferenceManager().isPremium()) {
                    ActivityNavigator.openVipMember(WebDavBackupGroupActivity.this);
                    return;
                }

                if (!checkNoTaskRunning()) {
                    return;
                }

                isBackingUp = true;
                new BackupTask().execute();
            }
        });
    }

    /**
     * Called from doInBackground threads, so the dialog update is posted through handler to the UI
     * thread. type is a format string taking the current and total counts, e.g. 2 and 5 for the
     * second of five files.
     */
    private void showProgress(final int type, final int complete, final int total) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog(getString(type, complete, total));
            }
        });
    }

    private void showItemMenu(View v, final BackupGroupItem item) {
        if (this.itemMenu != null) {
            this.itemMenu.dismiss();
        }
        this.itemMenu = new PopupMenu(WebDavBackupGroupActivity.this);
        this.itemMenu.addItem(getString(R.string.com_delete), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm(item);
            }
        });
        // The menu is positioned relative to the long-pressed row. offsetX is 16dp in pixels,
        // offsetY lifts the popup by the row height minus that amount, and the x offset places it
        // near mid-screen. Example with offsetX 48 on a 1080px-wide screen: x = 0.45*1080 - 48 =
        // 438, and update() then sets the width to 540.
        int offsetX = DensityUtils.dpToPx(getApplicationContext(), 16);
        int offsetY = -v.getHeight() + offsetX;
        double screenWidth = getResources().getDisplayMetrics().widthPixels;
        this.itemMenu.showAsDropDown(v, (int) (0.45f * screenWidth - offsetX), offsetY);
        PopupWindow window = this.itemMenu.getPopupWindow();
        window.update((int) (screenWidth * 0.5), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * A missing network takes priority over the exception type. SocketTimeoutException is itself
     * an IOException, so it has to be tested before the IOException branch. An IOException while
     * storage permission is granted falls back to the unknown-error message.
     */
    private void handleError(Throwable t) {
        if (!KeyboardUtils.isNetworkAvailable(getApplicationContext())) {
            showToastRes(R.string.app_no_network);
            return;
        }

        int messageId = R.string.com_unknown_error;
        if (t instanceof SocketTimeoutException) {
            messageId = R.string.backup_webdav_connect_timeout;
        } else if (t instanceof SardineException) {
            messageId = R.string.backup_webdav_connect_failed;
        } else if (t instanceof IOException) {
            if (!PermissionRequester.hasStoragePermissions(this)) {
                messageId = R.string.com_lack_storage_permission;
            }
        }
        showToastRes(messageId);
    }

    private void showDeleteConfirm(final BackupGroupItem groupItem) {
        if (this.deleteDialog != null) {
            this.deleteDialog.dismiss();
        }
        this.deleteDialog = new ConfirmDialog(this);
        this.deleteDialog.setTitle(groupItem.name);
        this.deleteDialog.setMessage(getString(R.string.backup_delete_all_hint));
        this.deleteDialog.setDoneButton(R.string.app_delete, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The dialog closes even when a running task blocks the deletion.
                deleteDialog.dismiss();

                if (!checkNoTaskRunning()) {
                    return;
                }

                isDeleting = true;
                new DeleteTask(groupItem).execute();
            }
        });
        this.deleteDialog.show();
    }

    private void showExitConfirm(final BackupConfig2 config) {
        if (this.exitDialog != null) {
            this.exitDialog.dismiss();
        }
        this.exitDialog = new ConfirmDialog(this);
        this.exitDialog.setTitle(config.getName());
        this.exitDialog.setMessage(getString(R.string.backup_exit_message, config.getName()));
        this.exitDialog.setDoneButton(R.string.com_exit, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                exitDialog.dismiss();
                // A failure to delete the local directory is only logged. The config is removed
                // and the page closes regardless.
                try {
                    FileUtils.deleteFile(config.getLocalDirectory(getApplicationContext(), getPreferenceManager().getUserId()));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                config.remove();
                showToastRes(R.string.com_exited);

                finish();
            }
        });
        this.exitDialog.show();
    }

    /**
     * Reports the first busy task found by toast. The check order only decides which message
     * appears; any set flag blocks the caller.
     */
    private boolean checkNoTaskRunning() {
        if (this.isBackingUp) {
            showToastRes(R.string.backup_backup_doing);
            return false;
        }

        if (this.isDeleting) {
            showToastRes(R.string.backup_delete_doing);
            return false;
        }

        if (isRefreshing) {
            showToastRes(R.string.backup_refresh_doing);
            return false;
        }
        return true;
    }

    /**
     * The config is looked up fresh on each call. This returns null when no config is found, and
     * each task treats that as nothing to do.
     */
    private WebDavBackupManager createBackupManager() {
        BackupConfig2 config = getSyncSettings().getBackupConfig(groupId);
        if (config == null) {
            return null;
        }
        return new WebDavBackupManager(getApplicationContext(), config);
    }

    private class GroupListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return groupItems.size();
        }

        @Override
        public Object getItem(int position) {
            return groupItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the text and both listeners are set again on every bind. This
            // makes each listener capture the item at this position.
            if (convertView == null) {
                convertView = LayoutInflater.from(WebDavBackupGroupActivity.this).inflate(R.layout.backup_group_list_item, null);
            }

            final BackupGroupItem item = groupItems.get(position);
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView dateTv = (TextView) convertView.findViewById(R.id.date_tv);

            String name = item.name;
            // For example, name "Weekly" with count 3 shows as "Weekly(3)".
            nameTv.setText(name + "(" + item.count + ")");

            dateTv.setText(MoneyFormatter.formatDateTime(getApplicationContext(), item.time));

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ActivityNavigator.openWebDavBackupFile(WebDavBackupGroupActivity.this, groupId, item.id, item.name);
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showItemMenu(v, item);
                    return true;
                }
            });

            return convertView;
        }
    }

    private final class RefreshTask extends AsyncTask<Void, Void, Void> {

        public RefreshTask() {
            super();
        }

        /**
         * Built when the task is constructed on the UI thread, before execute(). If the config is
         * gone it is null, and the task then ends without error and still shows the refreshed
         * toast.
         */
        private WebDavBackupManager manager = createBackupManager();

        private Throwable t;

        @Override
        protected void onPreExecute() {
            showLoadingDialogRes(R.string.backup_dialog_download_prepare);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (manager == null) {
                    return null;
                }

                // Progress callbacks arrive on the worker thread and go through showProgress,
                // which posts the update to the UI.
                this.manager.download(new WebDavFileSystem.ProgressListener() {
                    @Override
                    public void onProgress(int progress, int max) {
                        showProgress(R.string.backup_dialog_download_progress, progress, max);
                    }
                });
            } catch (Throwable t) {
                t.printStackTrace();
                this.t = t;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The flag is cleared first, so new actions are accepted again whatever happens below.
            isRefreshing = false;
            dismissLoadingDialog();

            // The list is not rebuilt while the activity is finishing, but the result toast is
            // still shown.
            if (!isFinishing()) {
                onPageRefresh();
            }

            if (this.t == null) {
                showToastRes(R.string.com_refreshed);
            } else {
                handleError(t);
            }
        }
    }

    private final class DeleteTask extends AsyncTask<Void, Void, Void> {
        private WebDavBackupManager manager;

        private BackupGroupItem groupItem;

        public DeleteTask(BackupGroupItem item) {
            super();
            this.groupItem = item;
            // The manager is built on the calling UI thread at construction time, not in the
            // background.
            manager = createBackupManager();
        }

        private Throwable t;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if (manager == null) {
                    return null;
                }

                // This task has no onPreExecute, so its loading dialog first appears with the
                // first progress update, e.g. 1 of 3 for a group of three files. The first
                // deletion that throws stops the loop and leaves the later files in place.
                if (groupItem.files != null && !groupItem.files.isEmpty()) {
                    for (int i = 0; i < groupItem.files.size(); i++) {
                        showProgress(R.string.backup_dialog_delete_progress, i + 1, groupItem.files.size());
                        File file = groupItem.files.get(i);
                        manager.deleteBackup(file);
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                this.t = t;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            isDeleting = false;
            dismissLoadingDialog();

            if (!isFinishing()) {
                onPageRefresh();
            }

            if (t == null) {
                showToastRes(R.string.com_deleted);
            } else {
                handleError(t);
            }
        }
    }

    private final class BackupTask extends AsyncTask<Void, Void, Void> {
        private Throwable t;

        @Override
        protected void onPreExecute() {
            showLoadingDialogRes(R.string.backup_dialog_backup_prepare);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Builds the local backup files and then hands them to backupFiles. Any exception
                // from either step is stored for handleError.
                List<File> temps = BackupFileFinder2.createBackupFiles((LoniceraApplication) getApplication(), false);
                backupFiles(temps);
            } catch (Throwable t) {
                t.printStackTrace();
                this.t = t;
            }
            return null;
        }

        /**
         * The connection is checked and the remote directory ensured before any upload, so an
         * unreachable server fails before any file is sent. Each file is deleted right after its
         * upload. The last-backup time is recorded only when every upload finished without
         * throwing, because an exception skips that line and propagates to doInBackground.
         */
        private void backupFiles(List<File> files) throws IOException {
            if (files == null || files.isEmpty()) {
                return;
            }
            try {
                // Returning here still runs the finally block, so the generated files are removed
                // even when there is no config to upload to.
                if (TextUtils.isEmpty(groupId)) {
                    return;
                }

                BackupConfig2 config = getSyncSettings().getBackupConfig(groupId);
                if (config == null) {
                    return;
                }

                WebDavBackupManager manager = new WebDavBackupManager(getApplicationContext(), config);
                manager.checkConnection();
                manager.ensureRemoteDirectory();
                for (int i = 0; i < files.size(); i++) {
                    showProgress(R.string.backup_dialog_backup_progress, i + 1, files.size());
                    File file = files.get(i);
                    manager.upload(file);
                    file.delete();
                }
                //记录上次备份时间
                config.setLastBackupTime(System.currentTimeMillis());
            } finally {
                // Temporary backup files are removed even when the upload fails.
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            isBackingUp = false;
            dismissLoadingDialog();

            if (!isFinishing()) {
                onPageRefresh();
            }

            // t is also null when there were no files, no id or no config, since those paths
            // return without throwing.
            if (t == null) {
                showToastRes(R.string.backup_data_backed_up);
            } else {
                handleError(t);
            }
        }
    }
}
