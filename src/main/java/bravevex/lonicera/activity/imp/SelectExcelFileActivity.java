/*
 * Lets the user pick an xls, xlsx or csv file and import its bills into the database. Once storage
 * permission is granted it lists spreadsheet files found on the device and also handles a file
 * sent or opened into the activity through its launching intent. A chosen file passes a size check
 * and is parsed off the main thread into a BillImporter. Its contents are summarised in a confirm
 * dialog, and on confirmation they are written in database transactions with a backup merge after
 * each write step. The shared files list backs FileAdapter and is replaced only in loadFiles'
 * onResult.
 */
package bravevex.lonicera.activity.imp;

import android.Manifest;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.MerchantDao;
import bravevex.lonicera.data.dao.ProjectDao;
import bravevex.lonicera.data.dao.SyncManager;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.dao.TransactionTagDao;
import bravevex.lonicera.data.sync.SyncOptions;
import bravevex.lonicera.importer.BillImporter;
import bravevex.lonicera.importer.ExcelFileFinder;
import bravevex.lonicera.importer.ImportRecord2;
import bravevex.lonicera.importer.RecordParser;
import bravevex.lonicera.importer.SheetImporter;
import bravevex.lonicera.lifecycle.ActivityCallback;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.PermissionRequester;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.UriUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 选择Excel文件导入
 */
public class SelectExcelFileActivity extends TitleActivity {

    private ListView listView;
    private TextView emptyView;
    private BaseAdapter adapter;
    /**
     * Backing list for FileAdapter; loadFiles clears and refills it, so the adapter has to be
     * notified after each refill.
     */
    private final List<ExcelFileFinder.ExcelFile> files = new ArrayList<>();
    /**
     * Created in onCreate; onRequestPermissionsResult forwards the system's answer to it so its
     * callback can run.
     */
    private PermissionRequester permissionHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_select_file);

        permissionHelper = new PermissionRequester(this);
        initViews();
        // Files are listed and the intent handled only after both storage permissions are granted;
        // on denial nothing is loaded and a shared file is ignored.
        permissionHelper.request(
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        loadFiles();
                        handleIntent(getIntent());
                    }

                    @Override
                    public void onDenied() {
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears any title progress indicator each time the page comes back to the foreground.
        hideTitleProgress();
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.import_title);
        addTitleAction(getString(R.string.import_data_manager), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openImportedManage(SelectExcelFileActivity.this);
            }
        });

        listView = findViewById(R.id.lv);
        // The header is added before setAdapter, which older platform versions require for
        // ListView headers.
        View headerView = LayoutInflater.from(this).inflate(R.layout.import_select_file_header, null);
        listView.addHeaderView(headerView);

        emptyView = findViewById(R.id.empty_tv);
        adapter = new FileAdapter();
        listView.setAdapter(adapter);
    }

    private void loadFiles() {
        // getResult queries the device for spreadsheet files; onResult then replaces the list, and
        // a null or empty result hides the list and shows the empty view.
        TaskExecutor.execute(new AsyncCallback<List<ExcelFileFinder.ExcelFile>>() {

            @Override
            public void onStart() {
                showWaitDialog();
            }

            @Override
            public void onResult(List<ExcelFileFinder.ExcelFile> result) {
                dismissWaitDialog();

                files.clear();
                if (result != null && !result.isEmpty()) {
                    files.addAll(result);
                }
                if (!files.isEmpty()) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                    // The adapter is notified only when there are files; in the empty case the
                    // list is hidden, so its rows are not seen.
                    adapter.notifyDataSetChanged();
                } else {
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public List<ExcelFileFinder.ExcelFile> getResult() {
                return ExcelFileFinder.queryExcelFiles(getApplicationContext());
            }
        }, 0);
    }

    /**
     * Takes one file URI from the launching intent: for ACTION_SEND the first ClipData item, for
     * ACTION_VIEW the data URI. Any other action, or no URI, returns silently.
     */
    private void handleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        Uri uri = null;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                uri = intent.getClipData().getItemAt(0).getUri();
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
        }
        if (uri == null) {
            return;
        }

        DocumentFile file = DocumentFile.fromSingleUri(getApplicationContext(), uri);
        // Both length() and openFile are checked against the same 8 * 1024 * 1024 = 8,388,608 limit,
        // but this check runs before UriUtils.toFile copies anything. A null file skips this
        // check.
        if (file != null && file.length() >= 8 * 1024 * 1024) {
            showToastRes(R.string.import_error_too_large);
            return;
        }

        // The content is copied into the app cache so the parsers can read a local File; a null
        // result is reported as an I/O error.
        File localFile = UriUtils.copyUriToCacheFile(getApplicationContext(), uri);
        if (localFile == null) {
            showToastRes(R.string.import_error_io);
            return;
        }
        final ExcelFileFinder.ExcelFile excelFile = new ExcelFileFinder.ExcelFile(localFile);
        // A non-empty MIME type reported by the document provider replaces the one on the
        // ExcelFile before the format checks below run.
        if (file != null && !TextUtils.isEmpty(file.getType())) {
            excelFile.mimeType = file.getType();
        }
        // Only these three formats reach openFile; anything else ends with an unsupported-file
        // toast.
        if (excelFile.isXls() || excelFile.isCsv() || excelFile.isXlsx()) {
            openFile(excelFile);
        } else {
            showToastRes(R.string.import_file_unsupported);
        }
    }

    private void openFile(ExcelFileFinder.ExcelFile excelFile) {
        // For files picked from the list, this is the only size check: 8,388,608 bytes or more is
        // rejected.
        if (excelFile.size >= 8 * 1024 * 1024) {
            showToastRes(R.string.import_error_too_large);
            return;
        }

        // The start event is logged only for files that pass the size check.
        Analytics.logEvent(getApplicationContext(), "event_import_startup");

        parseFile(excelFile);
    }

    /**
     * Parses on the executor and reports on completion: a null importer means parsing failed, an
     * importer with no transactions means the file had nothing to import, and only then is the
     * summary shown.
     */
    private void parseFile(final ExcelFileFinder.ExcelFile excelFile) {
        TaskExecutor.execute(new AsyncCallback<BillImporter>() {

            @Override
            public void onStart() {
                showLoadingDialogRes(R.string.import_parsing);
            }

            @Override
            public void onResult(BillImporter importer) {
                dismissLoadingDialog();

                if (importer == null) {
                    showToastRes(R.string.import_failure_error_format);
                    return;
                }

                if (importer.transactions.isEmpty()) {
                    showToastRes(R.string.app_no_transactions);
                    return;
                }

                showImportSummary(excelFile, importer);
            }

            @Override
            public BillImporter getResult() {
                try {
                    // Each sheet parser runs parse() and then buildRecords(), in that order. Every
                    // record is handed to the importer, which gathers it into the maps later read
                    // by showImportSummary and importData; a null or empty parser list yields an
                    // empty importer.
                    List<RecordParser> parsers = SheetImporter.parseSource(excelFile);
                    SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
                    BillImporter importer = new BillImporter(excelFile.name);
                    if (parsers != null && !parsers.isEmpty()) {
                        for (RecordParser parser : parsers) {
                            parser.parse();
                            List<ImportRecord2> records = parser.buildRecords();
                            for (int i = 0; records != null && i < records.size(); i++) {
                                importer.importRecord(db, records.get(i));
                            }
                        }
                    }
                    return importer;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return null;
            }
        }, 0);
    }

    /**
     * Builds the confirm text. The first line counts transactions by type; a type other than
     * expense, income or transfer adds only to the total. Each non-empty map adds one line with
     * its size and label, so three categories and one account give two extra lines.
     */
    private void showImportSummary(ExcelFileFinder.ExcelFile excelFile, final BillImporter importer) {
        final String title = excelFile.name;
        String okText = getString(R.string.import_data_ok);

        StringBuilder messageBuilder = new StringBuilder();
        Collection<Transaction> transactions = importer.transactions.values();
        int transactionCount = transactions.size();
        int expenseCount = 0;
        int incomeCount = 0;
        int transferCount = 0;
        for (Transaction t : transactions) {
            if (t.type == TransactionType.EXPENSE) {
                expenseCount++;
            } else if (t.type == TransactionType.INCOME) {
                incomeCount++;
            } else if (t.type == TransactionType.TRANSFER) {
                transferCount++;
            }
        }
        messageBuilder.append("★ " + getString(R.string.import_data_new_transaction, transactionCount, expenseCount, incomeCount, transferCount) + "\n\n");
        if (!importer.categories.isEmpty()) {
            messageBuilder.append("★ " + getString(R.string.import_data_new_other, importer.categories.size(), getString(R.string.app_category)) + "\n\n");
        }
        if (!importer.accountsById.isEmpty()) {
            messageBuilder.append("★ " + getString(R.string.import_data_new_other, importer.accountsById.size(), getString(R.string.app_account)) + "\n\n");
        }
        if (!importer.tagsById.isEmpty()) {
            messageBuilder.append("★ " + getString(R.string.import_data_new_other, importer.tagsById.size(), getString(R.string.app_project)) + "\n\n");
        }
        if (!importer.merchantsById.isEmpty()) {
            messageBuilder.append("★ " + getString(R.string.import_data_new_other, importer.merchantsById.size(), getString(R.string.app_merchant)) + "\n\n");
        }
        if (!importer.projectsById.isEmpty()) {
            messageBuilder.append("★ " + getString(R.string.import_data_new_other, importer.projectsById.size(), getString(R.string.app_label)) + "\n\n");
        }
        final String message = messageBuilder.toString();
        // Nothing is written until the user confirms; the dialog is dismissed before importData
        // starts.
        showTwoButtonDialog(title, message, okText, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                dismissConfirmDialog();

                importData(importer);
            }
        });
    }

    /**
     * Supporting entities are written first, followed by a backup merge. Transactions are then
     * inserted in batches of 1000, each batch in its own database transaction followed by another
     * merge. A throw in a later batch therefore leaves earlier batches committed.
     */
    private void importData(final BillImporter importer) {
        TaskExecutor.execute(new AsyncCallback<Void>() {

            @Override
            public void onStart() {
                showLoadingDialogRes(R.string.import_progress);
            }

            @Override
            public void onResult(Void result) {
                dismissLoadingDialog();
                showToastRes(R.string.import_success);

                Analytics.logEvent(getApplicationContext(), "event_import_success");

                //页面回调触发后，跳转到本次导入的账目列表
                getActivityState().addCallback(new ActivityCallback() {
                    @Override
                    public void onPageStart() {
                    }

                    @Override
                    public void onPageStop() {
                        // Removes itself first, so the jump to the transaction list happens only
                        // once, on the first stop after the import.
                        getActivityState().removeCallback(this);

                        TransactionFilter filter = new TransactionFilter();
                        // The filter selects transactions linked to the importer's owner id and is
                        // titled with ownerKey.
                        filter.addTagId(importer.getOwnerProjectId());
                        filter.name = importer.ownerKey;
                        ActivityNavigator.openTransactions(SelectExcelFileActivity.this, filter);
                    }

                    @Override
                    public void onPageRefresh() {
                    }
                });
                // The callback is registered before refreshAll; navigation waits for the next
                // onPageStop instead of happening here.
                refreshAll(true);
            }

            @Override
            public Void getResult() {
                SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
                final LoniceraApplication app = LoniceraApplication.getInstance();
                final AppSettings settings = app.getPreferences();

                // All supporting maps are inserted in one transaction before any transaction rows.
                // If an insert throws, endTransaction runs without setTransactionSuccessful and
                // none of them are kept.
                db.beginTransaction();
                try {
                    if (!importer.categories.isEmpty()) {
                        CategoryDao.insertAll(db, new ArrayList<>(importer.categories.values()));
                    }
                    if (!importer.accountsById.isEmpty()) {
                        AccountDao.insertAll(db, new ArrayList<>(importer.accountsById.values()));
                    }
                    if (!importer.tagsById.isEmpty()) {
                        ProjectDao.insertAll(db, new ArrayList<>(importer.tagsById.values()));
                    }
                    if (!importer.merchantsById.isEmpty()) {
                        MerchantDao.insertAll(db, new ArrayList<>(importer.merchantsById.values()));
                    }
                    if (!importer.projectsById.isEmpty()) {
                        TagDao.insertAll(db, new ArrayList<>(importer.projectsById.values()));
                    }
                    if (!importer.projectLinks.isEmpty()) {
                        TransactionTagDao.insertAll(db, new ArrayList<>(importer.projectLinks.values()));
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                SyncManager.mergeIntoBackup(app, getBackupDatabase(), settings.getUserId(), app.getCurrentAccountBook().id, SyncOptions.NotifyPriority.NORMAL);

                final List<Transaction> transactions = new ArrayList<>(importer.transactions.values());

                final int total = transactions.size();
                // Shows 0/total before the first batch.
                updateProgress(total, 0);

                final int batchSize = 1000;
                int count = 0;
                for (int i = 0; i < transactions.size(); i += batchSize) {
                    // For 2,500 transactions the batches cover indexes 0–999, 1000–1999 and
                    // 2000–2499; count reaches 1000, 2000 and 2500, and progress reads 1000/2500,
                    // 2000/2500 and 2500/2500.
                    List<Transaction> batch = transactions.subList(i, Math.min(i + batchSize, transactions.size()));
                    db.beginTransaction();
                    try {
                        TransactionDao.insertAll(db, batch);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    SyncManager.mergeIntoBackup(app, getBackupDatabase(), settings.getUserId(), app.getCurrentAccountBook().id, SyncOptions.NotifyPriority.NORMAL);

                    count += batch.size();
                    updateProgress(total, count);
                }
                return null;
            }

            // getResult does not run on the main thread, so the dialog text is changed by posting
            // to handler; the text is the progress label followed by done/total.
            private void updateProgress(final int total, final int done) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showLoadingDialog(getString(R.string.import_progress) + done + "/" + total);
                    }
                });
            }
        }, 0);
    }

    /**
     * Adapts the files list to list rows; item ids are positions, so they change whenever the list
     * is reloaded.
     */
    private class FileAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int position) {
            return files.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; every view and the click listener are set again, so a row
            // always opens the file now bound to it.
            if (convertView == null) {
                convertView = LayoutInflater.from(SelectExcelFileActivity.this).inflate(R.layout.import_select_file_list_item, null);
            }
            final ExcelFileFinder.ExcelFile file = (ExcelFileFinder.ExcelFile) getItem(position);
            TextView nameView = convertView.findViewById(R.id.name_tv);
            TextView dateView = convertView.findViewById(R.id.date_tv);
            TextView pathView = convertView.findViewById(R.id.path_tv);
            TextView sizeView = convertView.findViewById(R.id.size_tv);

            nameView.setText(file.name);
            // modifiedTime is multiplied by 1000, so it holds seconds and is formatted as
            // milliseconds.
            dateView.setText(MoneyFormatter.formatDate(getApplicationContext(), file.modifiedTime * 1000L));
            // Shows the file's parent directory with the storage prefix stripped.
            pathView.setText(StringUtils.stripStoragePrefix(new File(file.path).getParent()));
            sizeView.setText(MoneyFormatter.formatSize(file.size));
            sizeView.setBackground(DrawableFactory.createRoundedDrawable(getApplicationContext(), getResources().getColor(R.color.skin_content_foreground_secondary), 16));

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    openFile(file);
                }
            });
            return convertView;
        }
    }
}
