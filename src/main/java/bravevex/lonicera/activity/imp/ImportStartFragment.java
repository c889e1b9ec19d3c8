/*
 * Lets the user pick a CSV file, map its columns to transaction fields and import the rows into
 * the current book in the background. Each row's click handler opens a list or text dialog, writes
 * the chosen column index or label into the shared importConfig template and updates that row's
 * text. onActivityReady repaints every row from importConfig whenever the template is replaced or
 * changed as a whole. Two event-bus listeners swap in a new template or show a newly chosen file
 * path. ImportTask copies and parses the file, imports each record with throttled progress and
 * batched sync notices, then reports the result and offers to save an unsaved mapping as a named
 * template.
 */
package bravevex.lonicera.activity.imp;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.data.dao.SyncManager;
import bravevex.lonicera.data.sync.SyncOptions;
import bravevex.lonicera.importer.ColumnOutOfRangeException;
import bravevex.lonicera.importer.CsvImporter;
import bravevex.lonicera.importer.ImportRecord;
import bravevex.lonicera.importer.ImportTemplate;
import bravevex.lonicera.importer.ParsePolicy;
import bravevex.lonicera.importer.RecordImporter;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.Timeouts;
import bravevex.lonicera.util.UriUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * Column fields in importConfig share one encoding, read by columnName: a negative index shows the
 * select-column prompt, 0 means the field is ignored, and a positive N names column N.
 */
public class ImportStartFragment extends BaseFragment {

    private Button importBtn;
    private TextView filePathTv;

    private LinearLayout typeParsePolicyLl;
    private TextView typeParsePolicyTv;
    private LinearLayout typeLabelLl;
    private LinearLayout typeColumnLl;
    private TextView typeColumnValueTv;
    private LinearLayout expenseLabelLl;
    private TextView expenseLabelTv;
    private LinearLayout incomeLabelLl;
    private TextView incomeLabelTv;
    private LinearLayout amountColumnLl;
    private TextView amountColumnTv;
    private LinearLayout categoryColumnLl;
    private TextView categoryColumnTv;
    private LinearLayout parentCategoryColumnLl;
    private TextView parentCategoryColumnTv;
    private LinearLayout accountColumnLl;
    private TextView accountColumnTv;
    private LinearLayout noteColumnLl;
    private TextView noteColumnTv;
    private LinearLayout dateColumnLl;
    private TextView dateColumnTv;
    private LinearLayout projectColumnLl;
    private TextView projectColumnTv;
    private LinearLayout merchantColumnLl;
    private TextView merchantColumnTv;

    /**
     * Built in initViews; reportProgress posts through it because it runs on the task's worker
     * thread and must not touch views directly.
     */
    private Handler uiHandler;

    /**
     * The template being edited. Click handlers mutate it in place, the config event replaces it,
     * and ImportTask reads it to parse and to save. Only non-null values are ever assigned, so it
     * stays non-null after initViews.
     */
    private ImportTemplate importConfig;

    /**
     * Set just before an ImportTask starts and cleared in onPostExecute on success or failure, so
     * this button starts only one task at a time.
     */
    private boolean importing = false;

    /**
     * Each dialog is kept in a field so its show method can dismiss or reuse the old instance, and
     * so z() can dismiss all of them.
     */
    private ConfirmDialog importSuccessDialog;
    private EditDialog templateSaveDialog;
    private EditDialog accountNameDialog;
    private ListDialog typeParsePolicyDialog;
    private ListDialog columnChoiceDialog;
    private EditDialog labelInputDialog;

    @Override
    public int getLayoutId() {
        return R.layout.imp_start_fragment;
    }

    @Override
    public void initViews() {
        uiHandler = new Handler();
        // Falls back to a fresh template when no selection is saved. Only the two type labels get
        // defaults here, taken from the app's expense and income strings.
        importConfig = getSettings().getSelectedImportConfig(k());
        if (importConfig == null) {
            importConfig = new ImportTemplate();
            importConfig.expenseLabel = n().getString(R.string.app_expense);
            importConfig.incomeLabel = n().getString(R.string.app_income);
        }
    }

    @Override
    public void initListeners() {
        importBtn = findView(R.id.import_btn);
        importBtn.setBackground(DrawableFactory.createGreenButtonBackground());
        // Two guards run in order: no selected file stops here, then a running import only shows a
        // toast. The flag is set before execute, so any later tap is refused until the task
        // finishes.
        importBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                boolean fileOk = ((ImportActivity) CommonUtils.requireNonNull(m())).checkFileSelected();
                if (!fileOk) {
                    return;
                }
                if (importing) {
                    showToast(R.string.import_doing);
                    return;
                }
                importing = true;
                new ImportTask().execute();
            }
        });

        filePathTv = findView(R.id.file_tv);
        filePathTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ImportActivity) CommonUtils.requireNonNull(m())).openFilePicker();
            }
        });

        typeParsePolicyLl = findView(R.id.type_parse_policy_ll);
        typeParsePolicyTv = findView(R.id.type_parse_policy_tv);
        typeParsePolicyLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTypeParsePolicyDialog();
            }
        });

        ImageView arrowIv = findView(R.id.arrow_iv);
        arrowIv.setColorFilter(n().getColor(R.color.skin_content_foreground_secondary));

        typeLabelLl = findView(R.id.type_label_ll);
        typeColumnLl = findView(R.id.type_column_ll);
        typeColumnValueTv = findView(R.id.type_column_value_tv);
        typeColumnLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The final false hides the ignore entry, so the type column must point at a real
                // column. Amount is handled the same way, while the other fields pass true and
                // accept ignore.
                showColumnSelectDialog(n().getString(R.string.import_transaction_type_column), importConfig.typeColumn, new IndexCallback() {
                    @Override
                    public void onColumnSelected(int index) {
                        typeColumnValueTv.setText(columnName(index));
                        importConfig.typeColumn = index;
                    }
                }, false);
            }
        });

        expenseLabelLl = findView(R.id.expense_label_ll);
        expenseLabelTv = findView(R.id.expense_label_value_tv);
        expenseLabelLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A label is rejected, keeping the old value, when it is empty or equal to the
                // income label. The income handler below applies the mirror rule, so these dialogs
                // cannot make the two labels equal.
                showLabelInputDialog(n().getString(R.string.import_expense_label), importConfig.expenseLabel, new StringCallback() {
                    @Override
                    public void onTextConfirmed(String text) {
                        if (TextUtils.isEmpty(text)) {
                            showToast(R.string.import_type_label_can_not_null);
                            return;
                        }
                        if (text.equals(importConfig.incomeLabel)) {
                            showToast(R.string.import_type_label_can_not_same);
                            return;
                        }
                        expenseLabelTv.setText(text);
                        importConfig.expenseLabel = text;
                    }
                });
            }
        });

        incomeLabelLl = findView(R.id.imcome_label_ll);
        incomeLabelTv = findView(R.id.imcome_label_value_tv);
        incomeLabelLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLabelInputDialog(n().getString(R.string.import_income_label), importConfig.incomeLabel, new StringCallback() {
                    @Override
                    public void onTextConfirmed(String text) {
                        if (TextUtils.isEmpty(text)) {
                            showToast(R.string.import_type_label_can_not_null);
                            return;
                        }
                        if (text.equals(importConfig.expenseLabel)) {
                            showToast(R.string.import_type_label_can_not_same);
                            return;
                        }
                        incomeLabelTv.setText(text);
                        importConfig.incomeLabel = text;
                    }
                });
            }
        });


        amountColumnLl = findView(R.id.amount_column_ll);
        amountColumnTv = findView(R.id.amount_column_tv);
        amountColumnLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColumnSelectDialog(n().getString(R.string.app_amount), importConfig.amountColumn, new IndexCallback() {
                    @Override
                    public void onColumnSelected(int index) {
                        amountColumnTv.setText(columnName(index));
                        importConfig.amountColumn = index;
                    }
                }, false);
            }
        });

        categoryColumnLl = findView(R.id.category_column_ll);
        categoryColumnTv = findView(R.id.category_column_tv);
        categoryColumnLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColumnSelectDialog(n().getString(R.string.app_sub_category), importConfig.categoryColumn, new IndexCallback() {
                    @Override
                    public void onColumnSelected(int index) {
                        categoryColumnTv.setText(columnName(index));
                        importConfig.categoryColumn = index;
                    }
                }, true);
            }
        });

        parentCategoryColumnLl = findView(R.id.parent_category_column_ll);
        parentCategoryColumnTv = findView(R.id.parent_category_column_tv);
        parentCategoryColumnLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColumnSelectDialog(n().getString(R.string.app_top_category), importConfig.parentCategoryColumn, new IndexCallback() {
                    @Override
                    public void onColumnSelected(int index) {
                        parentCategoryColumnTv.setText(columnName(index));
                        importConfig.parentCategoryColumn = index;
                    }
                }, true);
            }
        });

        accountColumnLl = findView(R.id.account_column_ll);
        accountColumnTv = findView(R.id.account_column_tv);
        accountColumnLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a fixed account name is set, the row edits that name and no account column
                // is offered. onActivityReady likewise shows the name instead of a column in that
                // case.
                if (!TextUtils.isEmpty(importConfig.fixedAccountName)) {
                    showAccountNameDialog();
                } else {
                    showColumnSelectDialog(n().getString(R.string.app_account), importConfig.accountColumn, new IndexCallback() {
                        @Override
                        public void onColumnSelected(int index) {
                            accountColumnTv.setText(columnName(index));
                            importConfig.accountColumn = index;
                        }
                    }, true);
                }

            }
        });

        noteColumnLl = findView(R.id.note_column_ll);
        noteColumnTv = findView(R.id.note_column_tv);
        noteColumnLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColumnSelectDialog(n().getString(R.string.app_notes), importConfig.noteColumn, new IndexCallback() {
                    @Override
                    public void onColumnSelected(int index) {
                        noteColumnTv.setText(columnName(index));
                        importConfig.noteColumn = index;
                    }
                }, true);
            }
        });

        dateColumnLl = findView(R.id.date_column_ll);
        dateColumnTv = findView(R.id.date_column_tv);
        dateColumnLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColumnSelectDialog(n().getString(R.string.app_date_time), importConfig.datePostedColumn, new IndexCallback() {
                    @Override
                    public void onColumnSelected(int index) {
                        dateColumnTv.setText(columnName(index));
                        importConfig.datePostedColumn = index;
                    }
                }, true);
            }
        });
        projectColumnLl = findView(R.id.project_column_ll);
        projectColumnTv = findView(R.id.project_column_tv);
        projectColumnLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColumnSelectDialog(n().getString(R.string.app_project), importConfig.projectColumn, new IndexCallback() {
                    @Override
                    public void onColumnSelected(int index) {
                        projectColumnTv.setText(columnName(index));
                        importConfig.projectColumn = index;
                    }
                }, true);
            }
        });
        merchantColumnLl = findView(R.id.merchant_column_ll);
        merchantColumnTv = findView(R.id.merchant_column_tv);
        merchantColumnLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showColumnSelectDialog(n().getString(R.string.app_merchant), importConfig.merchantColumn, new IndexCallback() {
                    @Override
                    public void onColumnSelected(int index) {
                        merchantColumnTv.setText(columnName(index));
                        importConfig.merchantColumn = index;
                    }
                }, true);
            }
        });
        // onActivityReady runs last because it reads importConfig and every view field found
        // above; calling it earlier would dereference unset views.
        registerListener();
        registerUriListener();
        onActivityReady();
    }

    /**
     * Lists columns 1 to 20, plus entry 0 for ignore when ignore is true, and passes the picked
     * column index, not the list position, to callback. The preselected position is offset by one
     * when entry 0 is missing. With ignore false and defaultValue 3, the list holds columns 1..20
     * and position 2 is selected. With ignore true it is position 3. A negative defaultValue is
     * clamped to position 0.
     */
    private void showColumnSelectDialog(final String title, final int defaultValue, final IndexCallback callback, boolean ignore) {
        // Any earlier column dialog is dismissed first, so only one is open and the field refers
        // to the visible one.
        if (columnChoiceDialog != null) {
            columnChoiceDialog.dismiss();
        }
        columnChoiceDialog = new ListDialog(m());
        columnChoiceDialog.setCanceledOnTouchOutside(true);
        columnChoiceDialog.setTitle(title);
        for (int i = (ignore ? 0 : 1); i <= 20; i++) {
            final int index = i;
            columnChoiceDialog.add(columnName(i), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callback != null) {
                        callback.onColumnSelected(index);
                    }
                }
            });
        }
        columnChoiceDialog.setSelection(Math.max(0, ignore ? defaultValue : defaultValue - 1));
        columnChoiceDialog.show();
    }

    /**
     * Input is capped at 16 characters. On done, the dialog is dismissed and the raw text,
     * possibly empty, goes to callback, which does its own validation. The cursor is placed at the
     * end of a non-empty prefill.
     */
    private void showLabelInputDialog(String title, String text, final StringCallback callback) {
        if (labelInputDialog != null) {
            labelInputDialog.dismiss();
        }
        labelInputDialog = new EditDialog(m());
        labelInputDialog.setTitle(title);
        labelInputDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        labelInputDialog.setText(text);
        labelInputDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                labelInputDialog.dismiss();
                if (callback != null) {
                    callback.onTextConfirmed(labelInputDialog.getInputText());
                }
            }
        });
        if (!TextUtils.isEmpty(text)) {
            labelInputDialog.setSelection(text.length());
        }

        labelInputDialog.show();
    }

    /**
     * Non-null exactly while registered on the config-changed event. Both register and unregister
     * use it as the registration flag, so repeated calls neither register twice nor unregister a
     * missing listener.
     */
    private EventListener configListener;

    private void registerListener() {
        if (configListener != null) {
            return;
        }
        configListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Events without a config are ignored. The new template replaces the edited one
                // only while the host activity exists, is not finishing and the r() check passes.
                // onActivityReady then repaints every row, so edits to the previous template are
                // dropped.
                ImportTemplate config = (ImportTemplate) event.get("config");
                if (config == null) {
                    return;
                }
                if (m() != null && !m().isFinishing() && r()) {
                    importConfig = config;
                    onActivityReady();
                }
            }
        };
        EventBus.getInstance().register("event.import.config.changed", configListener);
    }

    private void unregisterListener() {
        if (configListener != null) {
            EventBus.getInstance().unregister("event.import.config.changed", configListener);
            configListener = null;
        }
    }

    /**
     * Follows the same register-once pattern as configListener, for the event that announces a
     * newly chosen file.
     */
    private EventListener uriListener;

    private void registerUriListener() {
        if (uriListener != null) {
            return;
        }
        uriListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                // The event carries the URI as a string. Only its path part is shown here; the URI
                // the import reads comes from the activity.
                String uriString = (String) event.get("uri");
                Uri uri = Uri.parse(uriString);
                filePathTv.setText(uri.getPath());
            }
        };
        EventBus.getInstance().register("event_import_uri_changed", uriListener);
    }

    private void unregisterUriListener() {
        if (uriListener != null) {
            EventBus.getInstance().unregister("event_import_uri_changed", uriListener);
            uriListener = null;
        }
    }

    /**
     * Unlike the other dialogs, this one is built once and reused, since its entries come from the
     * fixed ParsePolicy values. z() nulls it, so the next call after that rebuilds it.
     */
    private void showTypeParsePolicyDialog() {
        if (typeParsePolicyDialog != null) {
            typeParsePolicyDialog.show();
            return;
        }
        typeParsePolicyDialog = new ListDialog(m());
        typeParsePolicyDialog.setTitle(R.string.import_transaction_type_check);
        ParsePolicy[] policies = ParsePolicy.values();
        for (int i = 0; i < policies.length; i++) {
            final int index = i;
            typeParsePolicyDialog.add(policies[i].getPolicyName(CommonUtils.requireNonNull(k())), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list position plus one goes to ParsePolicy.fromCode, so the first listed
                    // policy maps to code 1. A full repaint is needed because the policy also
                    // decides whether the label rows are visible.
                    importConfig.parsePolicy = ParsePolicy.fromCode(index + 1);
                    onActivityReady();
                }
            });
        }
        typeParsePolicyDialog.setCancelable(true);
        typeParsePolicyDialog.setCanceledOnTouchOutside(true);
        typeParsePolicyDialog.show();
    }

    /**
     * Capped at 32 characters. An empty entry only shows the hint as a toast and leaves the dialog
     * open. A valid name is stored as fixedAccountName and all rows are repainted. An existing
     * name is prefilled with the cursor at its end.
     */
    private void showAccountNameDialog() {
        if (accountNameDialog != null) {
            accountNameDialog.dismiss();
        }
        accountNameDialog = new EditDialog(m());
        accountNameDialog.setTitle(R.string.import_fixed_account_name);
        accountNameDialog.setHint(R.string.import_fixed_account_name_hint);
        accountNameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        accountNameDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = accountNameDialog.getInputText();
                if (TextUtils.isEmpty(text)) {
                    showToast(R.string.import_fixed_account_name_hint);
                    return;
                }
                accountNameDialog.dismiss();
                importConfig.fixedAccountName = text;
                onActivityReady();
            }
        });
        if (!TextUtils.isEmpty(importConfig.fixedAccountName)) {
            ViewUtils.setTextAndSelectEnd(accountNameDialog.getEditText(), importConfig.fixedAccountName);
        }
        accountNameDialog.show();
    }

    @Override
    protected void onActivityReady() {
        super.onActivityReady();

        if (TextUtils.isEmpty(importConfig.name)) {
            ((ImportActivity) m()).setTitle(R.string.import_title);
        } else {
            ((ImportActivity) m()).setTitleText(importConfig.name);
        }

        // The expense and income label rows only matter when the type is read by label from a
        // column, so they are hidden under every other policy.
        typeLabelLl.setVisibility(importConfig.parsePolicy == ParsePolicy.COLUMN_LABEL ? View.VISIBLE : View.GONE);

        typeParsePolicyTv.setText(importConfig.parsePolicy.getPolicyName(k()));
        typeColumnValueTv.setText(columnName(importConfig.typeColumn));
        expenseLabelTv.setText(importConfig.expenseLabel);
        incomeLabelTv.setText(importConfig.incomeLabel);
        amountColumnTv.setText(columnName(importConfig.amountColumn));
        categoryColumnTv.setText(columnName(importConfig.categoryColumn));
        parentCategoryColumnTv.setText(columnName(importConfig.parentCategoryColumn));
        accountColumnTv.setText(TextUtils.isEmpty(importConfig.fixedAccountName) ? columnName(importConfig.accountColumn)
                : importConfig.fixedAccountName);
        noteColumnTv.setText(columnName(importConfig.noteColumn));
        dateColumnTv.setText(columnName(importConfig.datePostedColumn));
        projectColumnTv.setText(columnName(importConfig.projectColumn));
        merchantColumnTv.setText(columnName(importConfig.merchantColumn));
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void z() {
        super.z();
        if (typeParsePolicyDialog != null) {
            typeParsePolicyDialog.dismiss();
            typeParsePolicyDialog = null;
        }
        if (columnChoiceDialog != null) {
            columnChoiceDialog.dismiss();
            columnChoiceDialog = null;
        }
        if (labelInputDialog != null) {
            labelInputDialog.dismiss();
            labelInputDialog = null;
        }
        if (importSuccessDialog != null) {
            importSuccessDialog.dismiss();
            importSuccessDialog = null;
        }
        if (templateSaveDialog != null) {
            templateSaveDialog.dismiss();
            templateSaveDialog = null;
        }
        if (accountNameDialog != null) {
            accountNameDialog.dismiss();
            accountNameDialog = null;
        }
        unregisterListener();
        unregisterUriListener();
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
     * Fields set in onPreExecute are read in the background. rowCount, entries and error are
     * written there and read afterwards in onPostExecute.
     */
    private class ImportTask extends AsyncTask<Void, Void, Void> {

        private LoniceraApplication app;
        private String sourceTag;
        private CsvImporter parser;
        private AppSettings configDao;
        private List<ImportRecord> entries;
        private Throwable error;
        /**
         * Rows imported so far. It is also read by posted progress runnables and by the result
         * messages.
         */
        private int rowCount = 0;

        @Override
        protected void onPreExecute() {
            // The book tag is captured once on the UI thread, so every record of this run gets the
            // same tag.
            showLoadingDialogRes(R.string.import_parsing);
            sourceTag = getCurrentBook().tag;
            Analytics.logEvent(k(), "event_import_startup");

            // The selected URI is copied to a temporary file here, before doInBackground starts.
            // The parser reads that copy using the current importConfig.
            parser = new CsvImporter(k(), UriUtils.copyUriToTempFile(m(), ((ImportActivity) CommonUtils.requireNonNull(m())).getUri()),
                    importConfig);
            app = (LoniceraApplication) m().getApplication();
            configDao = getSettings();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            RecordImporter importer = new RecordImporter(k(), getDatabase());
            try {
                // A null or empty result ends the task with rowCount 0 and no sync notice.
                // onPostExecute then shows the result message with 0.
                entries = parser.readRecords();
                if (entries == null || entries.isEmpty()) {
                    return null;
                }

                int lastNotifyBatch = 0;
                for (int i = 0; i < entries.size(); i++) {
                    ImportRecord entry = entries.get(i);
                    importer.importRecord(entry, sourceTag);
                    rowCount++;

                    // 每导入 2000 条通知一次
                    int currentBatch = rowCount / 2000;
                    // Integer division gives the batch number: 1999 rows gives 0, 2000 gives 1 and
                    // 4000 gives 2. One notice is sent each time a multiple of 2000 is reached.
                    if (currentBatch > lastNotifyBatch) {
                        SyncManager.notifyChanged(app, getDatabase(), configDao.getUserId(), app.getAppConfig().id, SyncOptions.NotifyPriority.NORMAL);
                        lastNotifyBatch = currentBatch;
                    }

                    reportProgress();
                }

                // 最后一批不足 2000，手动再通知一次
                if (rowCount % 2000 != 0) {
                    // With 4500 rows, notices went out at 2000 and 4000, and this one covers the
                    // last 500. With exactly 4000 rows the remainder is 0, so no extra notice is
                    // sent.
                    SyncManager.notifyChanged(app, getDatabase(), configDao.getUserId(), app.getAppConfig().id, SyncOptions.NotifyPriority.NORMAL);
                }
            } catch (Throwable t) {
                // Throwable, not Exception, is caught so that an OutOfMemoryError is also kept in
                // error and mapped to a message in onPostExecute.
                t.printStackTrace();
                error = t;
            }
            return null;
        }

        /**
         * Called on the worker thread after each row. Lists over 1000 rows post an update every
         * 100 rows, smaller lists every 10, and the last row always posts. So 250 rows update at
         * 10, 20 … 250, and 1050 rows at 100 … 1000 and then 1050.
         */
        private void reportProgress() {
            if (entries == null || entries.isEmpty()) {
                return;
            }
            if (entries.size() > 1000) {
                if (rowCount % 100 != 0 && rowCount != entries.size()) {
                    return;
                }
            } else {
                if (rowCount % 10 != 0 && rowCount != entries.size()) {
                    return;
                }
            }
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // rowCount is read when the runnable runs on the UI thread, not when it was
                    // posted, so the shown count can be ahead of the row that triggered it.
                    updateLoadingMessage(getString(R.string.import_progress) + rowCount + "/" + entries.size());
                }
            });
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Cleared before any early return, so a failed import does not block the next tap.
            importing = false;
            dismissDialog();
            if (error != null) {
                // Only these three error kinds get their own message; any other Throwable still
                // logs the failure event and returns.
                if (error instanceof OutOfMemoryError) {
                    showToast(R.string.import_error_too_large);
                } else if (error instanceof IOException) {
                    showToast(R.string.import_error_io);
                } else if (error instanceof ColumnOutOfRangeException) {
                    ColumnOutOfRangeException cie = (ColumnOutOfRangeException) error;
                    // The row is shown plus one, so a row index of 0 appears as 1.
                    showError(getString(R.string.import_error_column_out, cie.getRow() + 1L, cie.getColumnCount(), cie.getColumn()));
                }
                Analytics.logEvent(k(), "event_import_failed");
                return;
            }

            if (rowCount > 0) {
                ((ImportActivity) CommonUtils.requireNonNull(m())).clearUri();
                filePathTv.setText(null);
                Analytics.logEvent(k(), "event_import_success");
                CloudListSync.removeRemoteItem("import_transaction");
                refreshAll();
                // A template counts as saved only when it has a positive templateId, is found in
                // settings and has a non-empty name. Otherwise the user is offered to save the
                // mapping. Else the result is shown, and the template is marked used and written
                // back.
                ImportTemplate config = configDao.findImportConfig(k(), importConfig.templateId);
                if (importConfig.templateId <= 0 || config == null || TextUtils.isEmpty(config.name)) {
                    // The success dialog is built from m(), so it is skipped when the activity is
                    // gone or finishing.
                    if (m() == null || m().isFinishing()) {
                        return;
                    }
                    showImportSuccessDialog();
                } else {
                    showError(getString(R.string.import_result, rowCount));
                    importConfig.hasUsed = true;
                    configDao.updateImportConfig(k(), importConfig);
                }
            } else {
                showError(getString(R.string.import_result, rowCount));
            }
        }

        /**
         * Shows the imported row count; its save button leads to showSaveTemplateDialog.
         * Cancelling only closes it and leaves the mapping unsaved.
         */
        public void showImportSuccessDialog() {
            if (importSuccessDialog != null) {
                importSuccessDialog.dismiss();
            }
            importSuccessDialog = new ConfirmDialog(m());
            importSuccessDialog.setTitle(R.string.import_success);
            importSuccessDialog.setCancelable(true);
            importSuccessDialog.setCanceledOnTouchOutside(true);
            importSuccessDialog.setMessage(getString(R.string.import_result_template, rowCount));
            importSuccessDialog.setDoneButton(R.string.app_save, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    importSuccessDialog.dismiss();
                    showSaveTemplateDialog();
                }
            });
            importSuccessDialog.show();
        }

        /**
         * Name capped at 16 characters; empty input keeps the dialog open with a toast. A valid
         * name sets a new templateId from Timeouts.getDefaultTimeout(), the name and the used flag
         * on importConfig, then adds it to settings.
         */
        private void showSaveTemplateDialog() {
            if (templateSaveDialog != null) {
                templateSaveDialog.dismiss();
            }
            templateSaveDialog = new EditDialog(m());
            templateSaveDialog.setTitle(R.string.import_save_template);
            templateSaveDialog.setHint(R.string.import_template_input_hint);
            templateSaveDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
            templateSaveDialog.setDoneButton(R.string.app_done, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    String text = templateSaveDialog.getInputText();
                    if (TextUtils.isEmpty(text)) {
                        showToast(R.string.import_template_input_hint);
                        return;
                    }
                    templateSaveDialog.dismiss();
                    importConfig.templateId = Timeouts.getDefaultTimeout();
                    importConfig.name = text;
                    importConfig.hasUsed = true;
                    getSettings().addImportConfig(k(), importConfig);
                    showToast(R.string.app_saved);
                }
            });
            templateSaveDialog.show();
        }

    }

    /**
     * Receives a column index in the encoding read by columnName, not a list position.
     */
    public interface IndexCallback {
        void onColumnSelected(int index);
    }

    /**
     * Receives the raw text from showLabelInputDialog, which may be empty.
     */
    public interface StringCallback {
        void onTextConfirmed(String text);
    }

    /**
     * Maps a column index to display text. A negative index gives the select-column prompt, 0
     * gives the ignore text, and any positive N gives the column text formatted with N.
     */
    private String columnName(int index) {
        if (index < 0) {
            return getString(R.string.import_select_column);
        } else if (index == 0) {
            return getString(R.string.import_column_ignore);
        } else {
            return getString(R.string.import_what_column, index);
        }
    }

}
