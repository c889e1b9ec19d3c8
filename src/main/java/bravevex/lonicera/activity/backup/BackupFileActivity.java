/*
 * Lists the local backup files of one backup, chosen by the "id" and "name" intent extras, with
 * the newest file first. onPageRefresh rebuilds backupFiles, which BackupAdapter reads directly,
 * and switches between the list and the empty view. Each row has a restore button: when the user
 * is logged in it leads to a confirm dialog and then RestoreTask, otherwise it opens the VIP
 * member page. A long press opens a menu whose delete entry confirms, deletes the file and
 * refreshes the page. RestoreTask runs off the main thread and turns the failure type into a
 * matching toast.
 */
package bravevex.lonicera.activity.backup;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.backup.BackupCorruptedException;
import bravevex.lonicera.backup.BackupFile;
import bravevex.lonicera.backup.BackupFileFinder;
import bravevex.lonicera.backup.BackupFileFinder2;
import bravevex.lonicera.backup.UnsupportedBackupVersionException;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.LongUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.PermissionRequester;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 选中的备份的备份文件
 */
public class BackupFileActivity extends TitleActivity {

    private String backupId;

    private String backupName;

    /**
     * One list instance is only cleared and refilled, never replaced, because BackupAdapter reads
     * this same object for counts and rows.
     */
    private List<BackupFile> backupFiles = new ArrayList<>();

    private ListView listView;

    private BaseAdapter backupAdapter;

    private TextView emptyView;

    private PopupMenu itemMenu;

    private ConfirmDialog restoreDialog;

    private ConfirmDialog deleteDialog;


    private void readIntentExtras() {
        Intent intent = getIntent();
        backupId = intent.getStringExtra("id");
        backupName = intent.getStringExtra("name");
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitleText(backupName);

        listView = findViewById(R.id.backup_file_lv);
        emptyView = findViewById(R.id.empty_tv);

        backupAdapter = new BackupAdapter();
        listView.setAdapter(backupAdapter);
    }

    /**
     * Replaces any open menu with one that has a single delete entry, shown near the pressed row.
     */
    private void showItemMenu(View view, final BackupFile backupFile) {
        if (itemMenu != null) {
            itemMenu.dismiss();
        }

        itemMenu = new PopupMenu(this);
        itemMenu.addItem(getString(R.string.com_delete), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog(backupFile);
            }
        });


        // The x offset is 45% of the screen width minus the margin, and the y offset pulls the
        // menu up over the row by its height less the margin. The menu is half the screen wide. If
        // the margin is 48 px on a 1080 px wide screen, x is 486 - 48 = 438 and the width is 540.
        int margin = DensityUtils.dpToPx(getApplicationContext(), 16);
        double width = getResources().getDisplayMetrics().widthPixels;
        itemMenu.showAsDropDown(view, (int) (width * 0.45f - margin), -view.getHeight() + margin);
        itemMenu.getPopupWindow().update((int) (width * 0.5f), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The dialog title is the backup's formatted time, so the user can confirm which snapshot will
     * be restored.
     */
    private void showRestoreDialog(final BackupFile backupFile) {
        if (restoreDialog != null) {
            restoreDialog.dismiss();
        }
        restoreDialog = new ConfirmDialog(this);
        restoreDialog.setTitle(MoneyFormatter.formatDateTime(getApplicationContext(), backupFile.time));
        restoreDialog.setMessage(getString(R.string.backup_restore_hint));
        restoreDialog.setDoneButton(R.string.backup_restore, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                restoreDialog.dismiss();
                // The dialog is dismissed first, then the restore starts; RestoreTask shows its
                // own wait dialog while it runs.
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
            public void onThrottledClick(View view) {
                deleteDialog.dismiss();
                // File.delete() returns false when the file could not be removed; the page is
                // refreshed in either case.
                if (backupFile.file.delete()) {
                    showToastRes(R.string.com_deleted);
                } else {
                    showToastRes(R.string.backup_error_file_delete_failed);
                }
                onPageRefresh();
            }
        });
        deleteDialog.show();
    }

    /**
     * Rebuilds the list from scratch. Files for backupId are looked up in the backup directory,
     * then sorted newest first.
     */
    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        backupFiles.clear();
        // The backup directory is worked out from the current backup config and the
        // backup-location preference, and is searched together with backupId.
        List<BackupFile> files = BackupFileFinder.findBackupFiles(
                getSyncSettings().getBackupConfig().getBackupPath(getApplicationContext(), getPreferenceManager().getBackupLocation()),
                backupId);
        if (files != null && !files.isEmpty()) {
            backupFiles.addAll(files);
            Collections.sort(backupFiles, new Comparator<BackupFile>() {
                @Override
                public int compare(BackupFile left, BackupFile right) {
                    // The arguments are swapped (right, left), so the sort is descending. Times
                    // 200 and 100 end up ordered 200, 100.
                    return LongUtils.compareLongs(right.time, left.time);
                }
            });
        }

        // The adapter is notified only in the non-empty branch. When there are no files the list
        // is hidden, so its old rows are never visible.
        if (backupFiles == null || backupFiles.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            backupAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_file);

        readIntentExtras();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (restoreDialog != null) {
            restoreDialog.dismiss();
            restoreDialog = null;
        }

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
     * The error is stored in doInBackground and read in onPostExecute on the UI thread. A null
     * error means the restore succeeded.
     */
    private class RestoreTask extends AsyncTask<Void, Void, Void> {
        private File file;
        private Throwable error;

        RestoreTask(File file) {
            this.file = file;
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
        protected void onPreExecute() {
            showWaitDialog();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            dismissWaitDialog();
            if (error == null) {
                showToastRes(R.string.backup_restored);
            } else {
                // FileNotFoundException is a subclass of IOException, so it must be tested before
                // the general IOException branch or its specific message would never be shown.
                if (error instanceof FileNotFoundException) {
                    showToastRes(R.string.backup_error_file_not_exists);
                } else if (error instanceof BackupCorruptedException) {
                    showToastRes(R.string.backup_error_file_corrupted);
                } else if (error instanceof UnsupportedBackupVersionException) {
                    showToastRes(R.string.backup_error_file_unknown_version);
                } else if (error instanceof IOException) {
                    // A generic IOException is reported as missing storage permission when that
                    // permission is not granted, and as an unknown error otherwise.
                    if (!PermissionRequester.hasStoragePermissions(BackupFileActivity.this)) {
                        showToastRes(R.string.com_lack_storage_permission);
                    } else {
                        showToastRes(R.string.com_unknown_error);
                    }
                } else {
                    showToastRes(R.string.com_unknown_error);
                }
            }
        }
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
            // The row id is the position, so ids shift when the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Every text and listener below is set again on each bind so that a
            // reused view never acts on the previous row's file.
            if (convertView == null) {
                convertView = LayoutInflater.from(BackupFileActivity.this).inflate(R.layout.backup_file_list_item, null);
            }

            final BackupFile backupFile = backupFiles.get(position);

            ImageView iconIv = convertView.findViewById(R.id.icon_iv);
            iconIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

            TextView dateTv = convertView.findViewById(R.id.date_tv);
            TextView countTv = convertView.findViewById(R.id.count_tv);
            TextView recoverTv = convertView.findViewById(R.id.recover_tv);
            recoverTv.setBackground(DrawableFactory.createGreenButtonBackground());

            // Automatic backups get a suffix after the formatted time.
            String date = backupFile.automatic ?
                    MoneyFormatter.formatDateTime(getApplicationContext(), backupFile.time) + "(" + getString(R.string.backup_by_auto) + ")" :
                    MoneyFormatter.formatDateTime(getApplicationContext(), backupFile.time);
            dateTv.setText(date);
            countTv.setText(getString(R.string.app_transaction_count_of, backupFile.transactionCount));

            recoverTv.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // Restoring requires a logged-in user; anyone else is sent to the VIP member
                    // page and no dialog opens.
                    if (!getPreferenceManager().isLoggedIn()) {
                        ActivityNavigator.openVipMember(BackupFileActivity.this);
                        return;
                    }

                    showRestoreDialog(backupFile);
                }
            });

            // Returning true consumes the long press, so no click follows it.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showItemMenu(view, backupFile);
                    return true;
                }
            });

            return convertView;
        }
    }

}
