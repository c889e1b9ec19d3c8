/*
 * Writes transactions to a CSV file in the export directory on a TaskExecutor task, then offers to
 * share the file. export() shows a progress dialog in onStart and writes through
 * TransactionExporter in getResult, filtered when a TransactionFilter was given and complete
 * otherwise. It handles the outcome in onResult. A null file means failure: the dialog closes and
 * a failure toast replaces the share dialog.
 */
package bravevex.lonicera.activity.export;

import android.view.View;

import java.io.File;
import java.io.IOException;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.TransactionExporter;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.util.FileSharer;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.StorageDirs;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.ThrottledClickListener;

public class CsvExporter {

    private final BaseActivity activity;

    /**
     * Null when the one-argument constructor is used, which selects the unfiltered export.
     */
    private TransactionFilter filter;

    public CsvExporter(BaseActivity activity) {
        this.activity = activity;
    }

    public CsvExporter(BaseActivity activity, TransactionFilter filter) {
        this.activity = activity;
        this.filter = filter;
    }

    public void export() {
        TaskExecutor.execute(new AsyncCallback<File>() {
            @Override
            public void onStart() {
                activity.showLoadingDialogRes(R.string.export_processing);
            }

            @Override
            public void onResult(File result) {
                onExportFinished(result);
            }

            @Override
            public File getResult() {
                return exportInBackground();
            }

            private File createFile() {
                // The name is the app name, an underscore and the formatted current time, so each
                // export is named after the moment it was made.
                String fileName = activity.getString(R.string.app_name) + "_" +
                        MoneyFormatter.formatFileTime(activity, System.currentTimeMillis()) + ".csv";
                File dir = StorageDirs.getExportDir(activity);
                return new File(dir, fileName);
            }

            private File exportInBackground() {
                try {
                    File file = createFile();
                    if (filter != null) {
                        TransactionExporter.exportFiltered(activity, activity.getBackupDatabase(), file, filter);
                    } else {
                        TransactionExporter.export(activity, activity.getBackupDatabase(), file);
                    }
                    return file;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            private void onExportFinished(final File file) {
                // The loading dialog is closed on both success and failure.
                activity.dismissLoadingDialog();
                if (file != null) {
                    Analytics.logEvent(activity, "event_export_success");
                    String title = activity.getString(R.string.export_success);
                    String message = activity.getString(R.string.export_file_path,
                            StringUtils.stripStoragePrefix(file.getAbsolutePath()));
                    String buttonText = activity.getString(R.string.export_file_share);
                    activity.showTwoButtonDialog(title, message, buttonText,
                            new ThrottledClickListener() {
                                @Override
                                public void onThrottledClick(View v) {
                                    // Closes the confirm dialog before starting the share, so it
                                    // does not remain behind the share screen.
                                    activity.dismissConfirmDialog();
                                    FileSharer.share(activity, file);
                                }
                            });
                } else {
                    activity.showToastRes(R.string.export_failed);
                }
            }
        }, 0);
    }
}
