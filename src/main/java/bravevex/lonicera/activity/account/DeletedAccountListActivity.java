/*
 * Shows the accounts that AccountDao.listInvisible returns from the backup database, and lets the
 * user make one visible again or purge them all. onPageRefresh reloads the shared accounts list,
 * which AccountAdapter reads directly, and updateView switches between the empty text and the
 * list. Each row's button opens a confirm dialog that calls AccountDao.updateVisibility with
 * Visibility.VISIBLE, then refreshAll and onPageRefresh. The title-bar icon opens a dialog that
 * calls AccountDao.deleteInvisible. Both dialogs are held in fields, so a new one replaces an open
 * one and onDestroy can dismiss them.
 */
package bravevex.lonicera.activity.account;


import bravevex.lonicera.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;

import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;

/**
 * 已删账户（回收站）界面
 *
 */
public class DeletedAccountListActivity extends TitleActivity {

    /**
     * Backing data for AccountAdapter, which reads it by position. It is cleared and refilled in
     * place and never replaced, so the adapter always sees the same list object.
     */
    private final List<Account> accounts = new ArrayList<>();

    private TextView emptyView;
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Named for the row's delete button, but its action restores the account. It is kept so that a
     * second tap dismisses the first dialog and onDestroy can close it.
     */
    private ConfirmDialog deleteDialog;
    private ConfirmDialog clearDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deleted_account_list);
        initViews();
    }

    private void initViews() {
        setTitleText(getString(R.string.deleted_accounts_title));
        setMoreEnabled(false);

        ImageView clearIV = addIconAction(R.drawable.ic_clear, 0, null, getString(R.string.clear_deleted_accounts));
        clearIV.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        clearIV.setColorFilter(getResources().getColor(R.color.title_icon_tint));
        clearIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showClearDialog();
            }
        });

        emptyView = (TextView) findViewById(R.id.empty_tv);
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new AccountAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // Cleared before the query, so a null or empty result leaves the list empty instead of
        // showing stale rows.
        accounts.clear();
        List<Account> list = AccountDao.listInvisible(getBackupDatabase());
        if (list != null && !list.isEmpty()) {
            accounts.addAll(list);
        }
        updateView();
    }

    private void updateView() {
        // With no accounts only the empty text is shown, and the adapter is notified only on the
        // branch where the list is visible.
        if (accounts.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps an open dialog window from outliving the activity.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        if (clearDialog != null) {
            clearDialog.dismiss();
        }

    }

    private void showClearDialog() {
        if (clearDialog != null) {
            clearDialog.dismiss();
        }

        clearDialog = new ConfirmDialog(this);
        clearDialog.setMessage(R.string.clear_deleted_accounts_confirm);
        clearDialog.getMessageView().setTextColor(getResources().getColor(R.color.dialog_warning));
        clearDialog.setDoneButton(R.string.clear, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearDialog.dismiss();
                // With nothing to purge, the dialog just closes without touching the database.
                if (accounts.isEmpty()) {
                    return;
                }

                AccountDao.deleteInvisible(getBackupDatabase());
                refreshAll(true);
            }
        });
        clearDialog.show();
    }

    private void showDeleteDialog(final Account account) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(account.name);
        deleteDialog.setMessage(getString(R.string.restore_account_message));
        deleteDialog.setDoneButton(R.string.restore, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                deleteDialog.dismiss();

                //将账户恢复为可见
                AccountDao.updateVisibility(getBackupDatabase(), account.id, Visibility.VISIBLE);
                refreshAll(true);
                // Called after refreshAll so this screen reloads its own list right away and the
                // restored account drops out of it.
                onPageRefresh();

                showToastRes(R.string.restore_success);
            }
        });
        deleteDialog.show();
    }

    private class AccountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int i) {
            return accounts.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View contentView, ViewGroup viewGroup) {
            // Reuses a recycled row when one is given. The listener below is set again on every
            // call, so a reused row restores the account at its new position, not the one it
            // showed before.
            if (contentView == null) {
                contentView = LayoutInflater.from(DeletedAccountListActivity.this).inflate(R.layout.item_deleted_account, null);
            }
            ImageView typeIV = (ImageView) contentView.findViewById(R.id.type_iv);
            TextView nameTV = (TextView) contentView.findViewById(R.id.name_tv);
            TextView deleteTV = (TextView) contentView.findViewById(R.id.delete_tv);

            deleteTV.setBackground(DrawableFactory.createGreenButtonBackground());

            final Account account = accounts.get(i);
            typeIV.setImageResource(account.getIconResId());
            nameTV.setText(account.name);

            deleteTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDeleteDialog(account);
                }
            });

            return contentView;
        }
    }

}
