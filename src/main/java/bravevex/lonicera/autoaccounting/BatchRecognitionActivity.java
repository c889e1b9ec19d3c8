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

import unnamed.AccountNavigator;
import unnamed.AsyncCallback;
import unnamed.AsyncTasks;
import unnamed.ClickListener;
import unnamed.DataObserver;
import unnamed.DensityUtil;
import unnamed.DrawableUtils;
import unnamed.FileUtils;
import unnamed.IdGenerator;
import unnamed.NumberFormatUtils;
import unnamed.ShareHelper;
import unnamed.StoragePermission;
import unnamed.TransactionDao;
import unnamed.TransactionOptions;
import unnamed.TransactionViews;
import unnamed.Transaction;

/**
 * 批量交易识别界面
 */
public class BatchRecognitionActivity extends TitleActivity {
    /**
     * Holds every recognized transaction. Only the entries with checked set are saved; the header
     * count uses the full list.
     */
    public final List<Transaction> items = new ArrayList<>();
    public BaseAdapter adapter;
    public TextView headerText;

    @Override
    public boolean isNeedGuard() {
        return false;
    }

    /**
     * Keeps the list order, so ids are handed out in the order the rows are shown.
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

    /**
     * Replaces the current list. A null intent closes the screen, and a missing or empty "ts"
     * extra leaves the list empty.
     */
    private void loadItems(Intent intent) {
        if (intent == null) {
            finish();
            return;
        }

        items.clear();
        // The extra must be an ArrayList of Transaction. BillRecognitionActivity.createBatchIntent
        // copies its data into one for this reason.
        ArrayList<Transaction> ts = (ArrayList<Transaction>) intent.getSerializableExtra("ts");
        if (ts != null && !ts.isEmpty()) {
            items.addAll(ts);
        }
    }

    private void initView() {
        setTitle(R.string.com_batch_add);
        setBackVisible(false);

        final ImageView saveView = addRightImageButton(R.drawable.ic_action_sure_black, 0, null, getString(R.string.com_sure));
        saveView.setPadding(DensityUtil.dp(this, 16), 0, DensityUtil.dp(this, 16), 0);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If nothing is checked, the screen closes without writing anything.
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
        View header = LayoutInflater.from(this).inflate(R.layout.ac_add_bill_recognition_tip_item, null, false);
        headerText = header.findViewById(R.id.tip_tv);
        headerText.setSingleLine(false);
        int padding = DensityUtil.dp(this, 16);
        headerText.setPadding(padding, 0, padding, 0);
        listView.addHeaderView(header);

        adapter = new TransactionAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void updateViews() {
        super.updateViews();
        // The tip shows the total number of recognized items, not the number checked.
        headerText.setText(getString(R.string.com_batch_tip, items.size()));
        adapter.notifyDataSetChanged();
    }

    public final void saveItems(final List<Transaction> ts) {
        AsyncTasks.execute(new AsyncCallback<Void>() {
            @Override
            public void onPreExecute() {
                showProgress(R.string.com_operation_running);
            }

            // Runs off the main thread. It gives each transaction a new id, deletes its source
            // image, and then inserts the whole batch.
            @Override
            public Void doInBackground() {
                SQLiteDatabase db = getDatabase();
                //确保id一定是新增的，不会与已有数据重复
                Map<Long, Boolean> idMap = new LinkedHashMap<>();
                for (Transaction t : ts) {
                    long id = IdGenerator.next();
                    // Draws again until the id is unused both in this batch and in the database.
                    // For example, if the generator returns 7 twice, the second transaction gets
                    // the next id drawn, not 7.
                    while (idMap.containsKey(id) || TransactionDao.find(db, id) != null) {
                        id = IdGenerator.next();
                    }
                    t.id = id;
                    idMap.put(id, true);

                    // The image file is deleted only when a path is set and storage permission is
                    // granted. Any failure to delete is ignored, so it never stops the save.
                    if (!TextUtils.isEmpty(t.imagePath) && StoragePermission.isGranted(BatchRecognitionActivity.this)) {
                        try {
                            FileUtils.delete(t.imagePath);
                        } catch (Throwable ignore) {
                        }
                    }
                }
                // Inserts all rows in one database transaction, so a failure stores none of them.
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
            public void onPostExecute(Void result) {
                hideProgress();
                showToast(R.string.com_operation_success);
                // The observer is registered before notifyDataChanged so it sees the change this
                // save triggers. It removes itself on the first change, so the transaction list
                // opens only once.
                getDataManager().addObserver(new DataObserver() {
                    @Override
                    public void onDataCleared() {

                    }

                    @Override
                    public void onDataChanged() {
                        getDataManager().removeObserver(this);
                        TransactionOptions transactionOptions = new TransactionOptions();
                        List<Long> idList = new ArrayList<>();
                        for (Transaction t : ts) {
                            idList.add(t.id);
                        }
                        // The saved ids are joined with commas. For example, ids 11 and 12 become
                        // "11,12", which limits the opened list to this batch.
                        transactionOptions.ids = NumberFormatUtils.join(idList, ",");
                        AccountNavigator.openTransactions(BatchRecognitionActivity.this, transactionOptions);
                    }

                    @Override
                    public void onDataLoaded() {

                    }
                });
                notifyDataChanged(true);
                finish();

            }
        }, 0);
    }

    /**
     * Looks only at the first item's raw text. It does nothing if there are no items, the text is
     * empty, or showing recognition text is turned off in settings.
     */
    public final void showRecognitionTip() {
        if (items.isEmpty()) {
            return;
        }

        final Transaction first = items.get(0);
        if (TextUtils.isEmpty(first.rawText)) {
            return;
        }

        if (!getSettings().isRecognitionTextVisible()) {
            return;
        }

        showConfirmDialog(getString(R.string.ac_ai_recognize), first.rawText, getString(R.string.ac_permission_deny), false,
                getString(R.string.com_send), true, new ClickListener() {
                    @Override
                    public void handleClick(View v) {
                        dismissDialog();
                        // The confirm button shares the raw recognized text through the system
                        // share sheet.
                        ShareHelper.share(BatchRecognitionActivity.this, null, first.rawText);
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_add_bill_recognition_layout);
        initView();
        loadItems(getIntent());
        showRecognitionTip();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadItems(getIntent());
        updateViews();
    }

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
            // Row ids are list positions, not transaction ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Transaction transaction = items.get(position);
            TransactionOptions options = new TransactionOptions();
            options.mode = TransactionOptions.Mode.EDIT;
            options.editable = true;
            Drawable defaultIcon = DrawableUtils.getDefault(BatchRecognitionActivity.this);
            View view = TransactionViews.create(BatchRecognitionActivity.this, null, transaction,
                    defaultIcon, options, false);
            // Removes the long-press handler from each row, since these rows are not saved
            // transactions yet.
            view.setOnLongClickListener(null);
            return view;
        }
    }

}
