/*
 * Shows a batch of recognized transactions passed in under the "ts" extra, lets the user tick
 * which ones to keep, and stores the ticked ones. The shared items list backs both the header
 * count and TransactionAdapter, so loadItems must fill it before a refresh redraws them. The
 * confirm action collects the checked items and hands them to saveItems, which assigns fresh ids
 * and inserts them on a background task, then opens the transaction list filtered to those ids and
 * closes this screen. When the first item carries raw recognized text and the preference allows
 * it, a dialog on start offers to share that text.
 */
package bravevex.lonicera.autoaccounting;


import bravevex.lonicera.R;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.activity.TitleActivity;

import bravevex.lonicera.ActivityNavigator;
import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.state.ActivityCallback;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.util.FileUtils;
import bravevex.lonicera.util.IdGenerator;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.FileSharer;
import bravevex.lonicera.util.PermissionRequester;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.TransactionOptions;
import bravevex.lonicera.activity.transactions.TransactionItemView;
import bravevex.lonicera.model.Transaction;

/**
 * 批量交易识别界面
 */
public class BatchRecognitionActivity extends TitleActivity {
    /**
     * Recognized transactions in intent order; the adapter reads this list directly, so changes
     * only show after notifyDataSetChanged.
     */
    public final List<Transaction> items = new ArrayList<>();
    public BaseAdapter adapter;
    public TextView headerText;

    @Override
    public boolean shouldCheckAccount() {
        return false;
    }

    /**
     * Keeps the original order and returns an empty list when nothing is ticked, which the confirm
     * action treats as "close without saving".
     */
    private List<Transaction> getCheckedItems() {
        List<Transaction> checkedItems = new ArrayList<>();
        for (Transaction item : items) {
            if (item.checked) {
                checkedItems.add(item);
            }
        }
        return checkedItems;
    }

    private void loadItems(Intent intent) {
        // With no intent there is nothing to show, so the screen closes.
        if (intent == null) {
            finish();
            return;
        }

        // Cleared first so a new intent replaces the previous batch instead of appending to it.
        items.clear();
        ArrayList<Transaction> ts = (ArrayList<Transaction>) intent.getSerializableExtra("ts");
        if (ts != null && !ts.isEmpty()) {
            items.addAll(ts);
        }
    }

    private void initView() {
        setTitle(R.string.com_batch_add);
        // The title bar offers no back button; the confirm action either saves the checked items
        // or finishes when none are checked.
        getTitleView().setBackEnabled(false);

        final ImageView saveView = addIconAction(R.drawable.ic_action_sure_black, 0, null, getString(R.string.com_sure));
        saveView.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Transaction> checkedItems = getCheckedItems();
                if (checkedItems.isEmpty()) {
                    finish();
                    return;
                }
                saveItems(checkedItems);
            }
        });
        saveView.setColorFilter(getResources().getColor(R.color.com_text_normal));

        ListView listView = findViewById(R.id.main_lv);
        // The tip header sits above the rows; ListView offsets header rows itself, so adapter
        // positions still index items directly.
        View header = LayoutInflater.from(this).inflate(R.layout.ac_add_bill_recognition_tip_item, null, false);
        headerText = header.findViewById(R.id.tip_tv);
        headerText.setSingleLine(false);
        int padding = DensityUtils.dpToPx(this, 16);
        headerText.setPadding(padding, 0, padding, 0);
        listView.addHeaderView(header);

        adapter = new TransactionAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // The header is formatted with the total number of items, not the number checked.
        headerText.setText(getString(R.string.com_batch_tip, items.size()));
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs in three phases: onStart shows a loading dialog, getResult does the database work off
     * the main thread, and onResult updates the UI and navigates.
     */
    public final void saveItems(final List<Transaction> ts) {
        TaskExecutor.execute(new AsyncCallback<Void>() {
            @Override
            public void onStart() {
                showLoadingDialogRes(R.string.com_operation_running);
            }

            @Override
            public Void getResult() {
                SQLiteDatabase db = getBackupDatabase();
                //确保id一定是新增的，不会与已有数据重复
                Map<Long, Boolean> idMap = new LinkedHashMap<>();
                // A candidate id is redrawn while it was already used in this batch or already
                // exists in the database, so each inserted row gets a distinct id even if the
                // generator repeats a value.
                for (Transaction t : ts) {
                    long id = IdGenerator.nextId();
                    while (idMap.containsKey(id) || TransactionDao.getById(db, id) != null) {
                        id = IdGenerator.nextId();
                    }
                    t.id = id;
                    idMap.put(id, true);

                    // The recognition image is deleted once its transaction is being saved, only
                    // when a path is set and storage permission is held; a failed delete is
                    // ignored so it cannot stop the save.
                    if (!TextUtils.isEmpty(t.imagePath) && PermissionRequester.hasStoragePermissions(BatchRecognitionActivity.this)) {
                        try {
                            FileUtils.deleteFile(t.imagePath);
                        } catch (Throwable ignore) {
                        }
                    }
                }
                // All rows go in within one database transaction: if insertAll throws,
                // setTransactionSuccessful is skipped and endTransaction rolls the whole batch
                // back.
                db.beginTransaction();
                try {
                    TransactionDao.insertAll(db, ts);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return null;
            }

            @Override
            public void onResult(Void result) {
                dismissLoadingDialog();
                showToastRes(R.string.com_operation_success);
                // The callback is registered before refreshAll(true) and removes itself on its
                // first onDataChanged, so the filtered list opens once; for saved ids 5 and 9 the
                // filter string is "5,9".
                getActivityState().addCallback(new ActivityCallback() {
                    @Override
                    public void onBeforeChange() {

                    }

                    @Override
                    public void onDataChanged() {
                        getActivityState().removeCallback(this);
                        TransactionOptions transactionOptions = new TransactionOptions();
                        List<Long> idList = new ArrayList<>();
                        for (Transaction t : ts) {
                            idList.add(t.id);
                        }
                        transactionOptions.ids = StringUtils.joinList(idList, ",");
                        ActivityNavigator.openTransactions(BatchRecognitionActivity.this, transactionOptions);
                    }

                    @Override
                    public void onAfterChange() {

                    }
                });
                refreshAll(true);
                // Finishing right after the refresh leaves opening the next screen to the callback
                // above.
                finish();

            }
        }, 0);
    }

    /**
     * Each early return skips the dialog: no items, no raw text on the first item, or the
     * preference turning the text display off. Only the first item's text is offered.
     */
    public final void showRecognitionTip() {
        if (items.isEmpty()) {
            return;
        }

        final Transaction first = items.get(0);
        if (TextUtils.isEmpty(first.rawText)) {
            return;
        }

        if (!getPreferenceManager().isRecognitionTextVisible()) {
            return;
        }

        showTwoButtonDialog(getString(R.string.ac_ai_recognize), first.rawText, getString(R.string.com_send), new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        dismissConfirmDialog();
                        // Send closes the dialog and passes the raw text to the share flow.
                        FileSharer.shareText(BatchRecognitionActivity.this, null, first.rawText);
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_add_bill_recognition_layout);
        initView();
        // Items load after the views exist, and showRecognitionTip then reads the loaded list.
        loadItems(getIntent());
        showRecognitionTip();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadItems(intent);
        // A reused instance reloads the batch and redraws the header and rows.
        onPageRefresh();
    }

    /**
     * Exposes items to the ListView without view recycling: getView builds a fresh editable item
     * view on each call and ignores convertView.
     */
    public class TransactionAdapter extends BaseAdapter {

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
            // The position doubles as the id, since unsaved items have no row id yet.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Transaction transaction = items.get(position);
            TransactionOptions options = new TransactionOptions();
            options.mode = TransactionOptions.Mode.EDIT;
            options.editable = true;
            Drawable defaultIcon = DrawableFactory.createPlainPressableBackground(BatchRecognitionActivity.this);
            View view = TransactionItemView.createItemView(BatchRecognitionActivity.this, null, transaction,
                    defaultIcon, options);
            // Any long-click listener that createItemView attached is removed from the row.
            view.setOnLongClickListener(null);
            return view;
        }
    }

}
