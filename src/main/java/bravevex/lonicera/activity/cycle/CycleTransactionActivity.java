/*
 * Lists the recurring transactions stored in the backup database and offers actions for each one.
 * onPageRefresh reloads the list, sorts it by next run time, and refreshList switches between the
 * empty label and the list. Tapping a row opens an action dialog whose entries depend on whether
 * the item is finished. Skip, delete and execute-now write to the database and then call
 * refreshAll(true). Execute-now runs ExecuteCycleTask in the background, which generates every
 * remaining transaction inside one database transaction.
 */
package bravevex.lonicera.activity.cycle;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.AttachmentDao;
import bravevex.lonicera.data.dao.CycleTransactionDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.dao.TransactionLinkDao;
import bravevex.lonicera.model.EntityKind;
import bravevex.lonicera.model.RecurringTransaction;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ListDialog2;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 周期交易列表页面
 *
 */
public class CycleTransactionActivity extends TitleActivity {

    private TextView emptyTextView;
    private ListView listView;
    /**
     * Each dialog is kept in a field so that opening a new one dismisses the earlier one of the
     * same kind, and onDestroy can dismiss any that are still open.
     */
    private ListDialog2 actionDialog;
    private ConfirmDialog executeDialog;
    private ConfirmDialog deleteDialog;
    private ConfirmDialog restartDialog;

    private BaseAdapter adapter;

    /**
     * The adapter reads this same list object. onPageRefresh clears and refills it in place and
     * never replaces it.
     */
    private List<RecurringTransaction> cycleTransactions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cycle_transactions);
        initViews();
    }

    private void initViews() {
        setTitleText(getString(R.string.app_cycle));
        setMoreEnabled(false);

        // The add icon and the empty label both call openAddCycleTransaction with null, while the
        // edit and restart actions pass the selected item.
        ImageView addBtn = addIconAction(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.com_add));
        // 16 dp of horizontal padding is converted to pixels for the screen density on each side.
        addBtn.setPadding(DensityUtils.dpToPx(CycleTransactionActivity.this, 16.0F), 0, DensityUtils.dpToPx(CycleTransactionActivity.this, 16.0F), 0);
        addBtn.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        addBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openAddCycleTransaction(CycleTransactionActivity.this, null);
            }
        });

        emptyTextView = (TextView) findViewById(R.id.empty_tv);
        emptyTextView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openAddCycleTransaction(CycleTransactionActivity.this, null);
            }
        });

        listView = (ListView) findViewById(R.id.lv);
        adapter = new CycleTransactionAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Only the non-empty branch notifies the adapter. When the list is empty, the ListView is
     * hidden, so any rows it still holds are not seen.
     */
    private void refreshList() {
        if (cycleTransactions.isEmpty()) {
            emptyTextView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyTextView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // Clearing first means a null or empty result leaves the list empty and shows the empty
        // label, instead of keeping the previous entries.
        cycleTransactions.clear();
        List<RecurringTransaction> items = CycleTransactionDao.listAll(getBackupDatabase());
        if (items != null && !items.isEmpty()) {
            cycleTransactions.addAll(items);

            // Sorts by next run time, earliest first, and puts any item whose next time is -1
            // after all real times. Example: next times 500, -1 and 200 sort to 200, 500, -1. Two
            // -1 values are caught by the equality check first, so the -1 branches only ever see
            // one -1.
            Collections.sort(cycleTransactions, new Comparator<RecurringTransaction>() {
                @Override
                public int compare(RecurringTransaction t1, RecurringTransaction t2) {
                    long nextTime1 = t1.getNextTime();
                    long nextTime2 = t2.getNextTime();
                    if (nextTime1 == nextTime2) {
                        return 0;
                    }

                    if (nextTime1 == -1) {
                        return 1;
                    }

                    if (nextTime2 == -1) {
                        return -1;
                    }

                    // Equal values have already returned 0, so in practice this only returns -1
                    // when nextTime1 is strictly smaller.
                    if (nextTime1 <= nextTime2) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            });
        }
        refreshList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each dialog is dismissed and its field cleared, so no dialog stays attached to the
        // destroyed activity.
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }
        if (executeDialog != null) {
            executeDialog.dismiss();
            executeDialog = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        if (restartDialog != null) {
            restartDialog.dismiss();
            restartDialog = null;
        }
    }

    /**
     * The dialog is rebuilt on every tap so that its entries match the item's current state, such
     * as whether it is finished.
     */
    private void showActionDialog(final RecurringTransaction cycleTransaction) {
        if (actionDialog != null) {
            actionDialog.dismiss();
        }

        actionDialog = new ListDialog2(this);
        actionDialog.setCancelable(true);
        actionDialog.setCanceledOnTouchOutside(true);
        actionDialog.setTitle(cycleTransaction.name);
        actionDialog.addItem(getString(R.string.app_view_transaction), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The transaction list is filtered by both the item's name and its cycle id.
                TransactionFilter filter = new TransactionFilter();
                filter.name = cycleTransaction.name;
                filter.cycleId = cycleTransaction.id;
                ActivityNavigator.openTransactions(CycleTransactionActivity.this, filter);
            }
        });

        // Unfinished items offer edit, skip once and execute now. Finished items offer only
        // restart. View transactions and delete are added in both cases.
        if (!cycleTransaction.isFinished()) {//还未结束
            actionDialog.addItem(getString(R.string.com_edit), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ActivityNavigator.openAddCycleTransaction(CycleTransactionActivity.this, cycleTransaction);
                }
            });

            actionDialog.addItem(getString(R.string.com_skip_once), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // No transaction is inserted here. advance() changes the item in memory and
                    // update() stores it. The toast reads generatedCount after the advance.
                    cycleTransaction.advance();
                    CycleTransactionDao.update(getBackupDatabase(), cycleTransaction);
                    showToast(getString(R.string.cycle_skipped, cycleTransaction.name, cycleTransaction.generatedCount));
                    refreshAll(true);
                }
            });

            actionDialog.addItem(getString(R.string.com_execute_now), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    showExecuteDialog(cycleTransaction);
                }
            });
        } else {//已经结束
            actionDialog.addItem(getString(R.string.com_restart), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    showRestartDialog(cycleTransaction);
                }
            });
        }

        actionDialog.addItem(getString(R.string.com_delete), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showDeleteDialog(cycleTransaction);
            }
        });

        actionDialog.show();
    }

    //删除周期交易
    private void showDeleteDialog(final RecurringTransaction cycleTransaction) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(cycleTransaction.name);
        deleteDialog.setMessage(getString(R.string.cycle_delete_alert));
        deleteDialog.setDoneButton(R.string.com_delete, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The recurring row is deleted first, then its attachments are removed. The
                // attachments are matched by the id as a string together with the
                // CYCLE_TRANSACTION entity kind.
                deleteDialog.dismiss();
                CycleTransactionDao.deleteById(getBackupDatabase(), cycleTransaction.id);
                //删除相关附件
                AttachmentDao.deleteByEntity(getBackupDatabase(), String.valueOf(cycleTransaction.id), EntityKind.Entity.CYCLE_TRANSACTION);
                showToast(getString(R.string.cycle_deleted, cycleTransaction.name));
                refreshAll(true);
            }
        });

        deleteDialog.show();
    }

    //立即执行
    private void showExecuteDialog(final RecurringTransaction cycleTransaction) {
        if (executeDialog != null) {
            executeDialog.dismiss();
        }

        executeDialog = new ConfirmDialog(this);
        executeDialog.setCancelable(true);
        executeDialog.setCanceledOnTouchOutside(true);
        executeDialog.setTitle(cycleTransaction.name);
        // The message shows how many runs are left. Example: maxCount 12 with generatedCount 5
        // shows 7.
        executeDialog.setMessage(getString(R.string.cycle_execute_now, String.valueOf(cycleTransaction.maxCount - cycleTransaction.generatedCount)));
        executeDialog.setDoneButton(R.string.com_execute_now, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                executeDialog.dismiss();

                // Generation runs in ExecuteCycleTask off the main thread. A wait dialog covers
                // the screen until it finishes.
                new ExecuteCycleTask(cycleTransaction).execute();
            }
        });

        executeDialog.show();
    }

    //重新设置
    private void showRestartDialog(final RecurringTransaction cycleTransaction) {
        if (restartDialog != null) {
            restartDialog.dismiss();
        }

        restartDialog = new ConfirmDialog(this);
        restartDialog.setCancelable(true);
        restartDialog.setCanceledOnTouchOutside(true);
        restartDialog.setTitle(cycleTransaction.name);
        restartDialog.setMessage(R.string.cycle_restart_hint);
        restartDialog.setDoneButton(R.string.com_restart, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Restart makes no database change here. It only opens the editor with the
                // finished item so its schedule can be set again.
                restartDialog.dismiss();
                //编辑周期交易条目，重新设置
                ActivityNavigator.openAddCycleTransaction(CycleTransactionActivity.this, cycleTransaction);
            }
        });

        restartDialog.show();
    }

    /**
     * Fills in all remaining occurrences of one recurring item. onPreExecute and onPostExecute run
     * on the main thread around doInBackground. The item is captured when the task is created,
     * changed by generateNext, and saved at the end.
     */
    private class ExecuteCycleTask extends AsyncTask<Void, Integer, Void> {

        private RecurringTransaction cycleTransaction;

        private ExecuteCycleTask(RecurringTransaction cycleTransaction) {
            this.cycleTransaction = cycleTransaction;
        }

        @Override
        protected void onPreExecute() {
            showWaitDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            executeCycle();
            return null;
        }

        protected void executeCycle() {
            SQLiteDatabase db = getBackupDatabase();
            // All inserts and the final update share one SQLite transaction. If any step throws,
            // endTransaction runs in finally without setTransactionSuccessful, so every change
            // from this run is rolled back.
            db.beginTransaction();
            try {
                Transaction transaction;
                // The loop continues until generateNext returns null. Each generated transaction
                // is inserted with its items, may get a linked handling-charge transaction under
                // the current charge mode, and receives copies of the recurring item's
                // attachments.
                while ((transaction = cycleTransaction.generateNext(db, Long.MAX_VALUE)) != null) {
                    TransactionDao.insertWithItems(db, transaction);

                    TransactionLinkDao.createHandlingChargeTransaction((LoniceraApplication) getApplication(), db, transaction, getSyncSettings().getHandlingChargeMode());
                    //复制附件到流水
                    AttachmentDao.copyAttachments(db, cycleTransaction.id, transaction.id);
                }

                // Saves the recurring item as the generateNext calls left it. This happens inside
                // the same transaction, so its state matches the rows inserted above.
                CycleTransactionDao.update(db, cycleTransaction);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The wait dialog is dismissed before the refresh, so the refreshed page is not left
            // covered.
            dismissWaitDialog();

            refreshAll(true);
        }
    }

    /**
     * Reads directly from cycleTransactions. getItemId returns the row position, not the database
     * id.
     */
    private class CycleTransactionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cycleTransactions.size();
        }

        @Override
        public Object getItem(int i) {
            return cycleTransactions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup parent) {
            // A recycled row view is reused as it is. Every field below is set again on each bind,
            // so no values from the previous item carry over.
            if (view == null) {
                view = LayoutInflater.from(CycleTransactionActivity.this).inflate(R.layout.cycle_transaction_list_item, null);
            }

            ImageView iconIv = (ImageView) view.findViewById(R.id.icon_iv);
            // The icon is tinted white. Its background follows the type: red for expense, green
            // for income, blue for transfer. Any other type falls back to the income look.
            iconIv.setColorFilter(getResources().getColor(R.color.white));
            TextView nameTv = (TextView) view.findViewById(R.id.name_tv);
            TextView dateTv = (TextView) view.findViewById(R.id.date_tv);
            TextView amountTv = (TextView) view.findViewById(R.id.amount_tv);
            TextView timesTv = (TextView) view.findViewById(R.id.times_tv);

            final RecurringTransaction cycleTransaction = cycleTransactions.get(i);

            if (cycleTransaction.type == TransactionType.EXPENSE) {
                iconIv.setImageResource(R.drawable.ic_remove_black_24dp);
                iconIv.setBackgroundResource(R.drawable.app_shape_circle_red);
            } else if (cycleTransaction.type == TransactionType.INCOME) {
                iconIv.setImageResource(R.drawable.ic_add_black_24dp);
                iconIv.setBackgroundResource(R.drawable.app_shape_circle_green);
            } else if (cycleTransaction.type == TransactionType.TRANSFER) {
                iconIv.setImageResource(R.drawable.ic_swap_horiz_black_24dp);
                iconIv.setBackgroundResource(R.drawable.app_shape_circle_blue);
            } else {
                iconIv.setImageResource(R.drawable.ic_add_black_24dp);
                iconIv.setBackgroundResource(R.drawable.app_shape_circle_green);
            }

            nameTv.setText(cycleTransaction.name);
            amountTv.setText(cycleTransaction.formatAmount(getApplicationContext(), 2, false));
            // Shows generated runs over maximum runs, for example "3/12".
            timesTv.setText(cycleTransaction.generatedCount + "/" + cycleTransaction.maxCount);

            int timeFgColor;
            // A finished item replaces the type background with a hint-coloured oval, shows the
            // finished label instead of a date, and greys both the name and the amount.
            if (cycleTransaction.isFinished()) {//执行次序已经到了最大值，不会再继续发生交易了
                iconIv.setBackground(DrawableFactory.createOvalDrawable(getResources().getColor(R.color.skin_content_foreground_hint)));
                dateTv.setText(R.string.com_finished);

                nameTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
                timeFgColor = getResources().getColor(R.color.skin_content_foreground_hint);
            } else {
                // Unfinished items show their next run time. The amount colour follows the type:
                // green for income, blue for transfer, and the normal foreground colour for
                // expense and any other type.
                String nextTimeText = MoneyFormatter.formatDateTime(getApplicationContext(), cycleTransaction.getNextTime());
                dateTv.setText(getString(R.string.cycle_next_run_time, nextTimeText));

                nameTv.setTextColor(getResources().getColor(R.color.skin_content_foreground));

                if (cycleTransaction.type == TransactionType.INCOME) {
                    timeFgColor = getResources().getColor(R.color.green);
                } else if (cycleTransaction.type == TransactionType.EXPENSE) {
                    timeFgColor = getResources().getColor(R.color.skin_content_foreground);
                } else if (cycleTransaction.type == TransactionType.TRANSFER) {
                    timeFgColor = getResources().getColor(R.color.sky_blue);
                } else {
                    timeFgColor = getResources().getColor(R.color.skin_content_foreground);
                }
            }
            // The colour chosen above is applied to the amount text, not to the date.
            amountTv.setTextColor(timeFgColor);

            // The listener is set again on every bind so that a recycled view opens the dialog for
            // the item it now shows.
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    showActionDialog(cycleTransaction);
                }
            });
            return view;
        }
    }
}
