/*
 * Manages batches of imported transactions, each represented by an active tag whose name begins
 * with "i:". onPageRefresh filters the tag list from the backup database down to those tags and
 * feeds them to ImportedAdapter. Each row shows the tag name without its prefix and a transaction
 * count taken from the tag's level field. Tapping a row opens the transaction list filtered by
 * that tag. The row's delete button asks for confirmation, then deletes the tag's transactions and
 * marks the tag deleted.
 */
package bravevex.lonicera.activity.imp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Category2;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;

public class ImportedManageActivity extends TitleActivity {
    /**
     * Holds only tags whose name starts with "i:", so every name here is at least two characters
     * long and substring(2) drops exactly that prefix.
     */
    private final List<Category2> records = new ArrayList<>();
    private ListView listView;
    private TextView emptyView;
    private BaseAdapter adapter;

    private ConfirmDialog deleteDialog;

    private void initView() {
        setMoreEnabled(false);
        setTitle(R.string.import_data_manager);

        listView = findViewById(R.id.lv);
        emptyView = findViewById(R.id.empty_tv);

        adapter = new ImportedAdapter();
        listView.setAdapter(adapter);
    }

    private void showDeleteDialog(final Category2 record) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmDialog(ImportedManageActivity.this);
        // The title drops the two-character prefix, e.g. "i:bank.csv" becomes "bank.csv".
        deleteDialog.setTitle(record.name.substring(2));
        deleteDialog.setMessage(getString(R.string.import_data_manager_delete_hint));
        deleteDialog.setDoneButton(R.string.com_delete, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                deleteDialog.dismiss();

                // Transactions carrying the tag are deleted first, through a filter on its id, and
                // only then is the tag itself marked deleted; both steps use the backup database.
                TransactionFilter filter = new TransactionFilter();
                filter.addTagId(record.categoryId);
                TransactionDao.deleteByFilter(getBackupDatabase(), filter);
                TagDao.markDeleted(getBackupDatabase(), record.categoryId);

                refreshAll(true);
            }
        });
        deleteDialog.show();

    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Records are rebuilt from scratch on each refresh; tags with any other name are skipped,
        // and a null or empty tag list leaves records empty.
        records.clear();
        List<Category2> tagList = TagDao.listActiveTags(getBackupDatabase());
        if (tagList != null && !tagList.isEmpty()) {
            for (Category2 tag : tagList) {
                if (tag.name.startsWith("i:")) {
                    records.add(tag);
                }
            }
        }

        // With no records the list is hidden and the empty text shown; the adapter is notified
        // only when there is something to show.
        if (!records.isEmpty()) {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_manage);
        initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes any confirmation dialog that is still open when the screen is destroyed.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }

    private class ImportedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; the text, the button background and both listeners are set
            // again on each call so they match the record at this position.
            if (convertView == null) {
                convertView = LayoutInflater.from(ImportedManageActivity.this).inflate(R.layout.import_manage_list_item, null);
            }

            final Category2 record = records.get(position);

            TextView nameTv = convertView.findViewById(R.id.name_tv);
            TextView countTv = convertView.findViewById(R.id.count_tv);
            TextView deleteTv = convertView.findViewById(R.id.delete_tv);
            deleteTv.setBackground(DrawableFactory.createGreenButtonBackground());

            nameTv.setText(record.name.substring(2));
            // The tag's level field fills the transaction-count string.
            countTv.setText(getString(R.string.app_transaction_count_of, record.level));

            deleteTv.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    showDeleteDialog(record);
                }
            });

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // The filter carries both the tag id and the tag name without its prefix
                    // before the transaction list is opened.
                    TransactionFilter filter = new TransactionFilter();
                    filter.addTagId(record.categoryId);
                    filter.name = record.name.substring(2);
                    ActivityNavigator.openTransactions(ImportedManageActivity.this, filter);
                }
            });

            return convertView;
        }
    }
}
