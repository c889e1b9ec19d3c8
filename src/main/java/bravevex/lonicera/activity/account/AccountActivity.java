/*
 * Shows the user's visible accounts as a list under a total balance, and as the navigation screen
 * for accounts it adds an add-account menu entry. onPageRefresh reloads the shared accounts list
 * from AccountDao, then refreshView sums balances, notifies the adapter, and swaps between the
 * list and an empty-state text. The adapter reads that same list, so it must be changed only
 * before notifyDataSetChanged. Tapping a row opens that account's detail page.
 */
package bravevex.lonicera.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.NavigationActivity;
import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.db.AccountDao;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.ListPopupWindow;

/**
 * 账户
 */
public class AccountActivity extends NavigationActivity {

    private View content;
    private TextView amountTV;
    private TextView emptyTV;
    private ListView lv;
    private BaseAdapter adapter;

    /**
     * Backing list for the adapter; it is refilled in place so the adapter always sees the same
     * instance.
     */
    private List<Account> accounts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same label, so every page start is closed.
        StatManager.onPageStart(this, getString(R.string.stat_account));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_account));
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Cleared first so that a null or empty DAO result leaves the list empty rather than
        // showing stale rows.
        this.accounts.clear();

        List<Account> accounts = AccountDao.getVisibleAccounts(getBackupDatabase());
        if (accounts != null && !accounts.isEmpty()) {
            this.accounts.addAll(accounts);
        }

        refreshView();
    }

    private void initView() {
        setTitle(R.string.app_account);

        addMenu(0, new ListPopupWindow.Menu(getString(R.string.app_add_account), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToAccountAdd(AccountActivity.this);
            }
        }));

        // Marks the accounts entry as selected in the inherited drawer.
        setNavSelection(2);

        content = findViewById(R.id.content);

        lv = (ListView) findViewById(R.id.account_lv);


        amountTV = (TextView) findViewById(R.id.amount_tv);
        amountTV.setTypeface(getLanTing());

        emptyTV = (TextView) findViewById(R.id.empty_tv);
        // The empty-state text doubles as a shortcut to adding the first account.
        emptyTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToAccountAdd(AccountActivity.this);
            }
        });

        adapter = new AccountAdapter();
        lv.setAdapter(adapter);
    }

    private void refreshView() {
        double amount = 0;
        // Example: balances 120.5 and -20 sum to 100.5, shown with two decimals in the current
        // currency symbol.
        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);
            amount += account.nBaseRealBalance;
        }

        amountTV.setText(FormatUtils.formatCurrency(getApplicationContext(), amount, 2, getCurrentCurrencySymbol()));

        adapter.notifyDataSetChanged();

        // Exactly one of the empty text and the content is visible at a time.
        if (accounts.isEmpty()) {
            emptyTV.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
        } else {
            emptyTV.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
    }

    private class AccountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across refreshes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v;
            // Recycled rows are reused, so every field is reset below for the current account.
            if (convertView != null) {
                v = convertView;
            } else {
                v = LayoutInflater.from(getApplicationContext()).inflate(R.layout.account_list_item, null);
            }

            TextView nameTV = (TextView) v.findViewById(R.id.name_tv);
            TextView balanceTV = (TextView) v.findViewById(R.id.balance_tv);
            TextView typeTV = (TextView) v.findViewById(R.id.type_tv);
            TextView updateDateTV = (TextView) v.findViewById(R.id.update_date_tv);

            nameTV.setTypeface(getLanTing());
            balanceTV.setTypeface(getLanTing());

            final Account account = accounts.get(position);

            nameTV.setText(account.name);
            balanceTV.setText(FormatUtils.formatCurrency(getApplicationContext(), account.nBaseRealBalance, 2, getCurrentCurrencySymbol()));
            typeTV.setText(account.type.getName(getApplicationContext()));
            // Multiplying by 1000L does the arithmetic in long, so the product cannot overflow int
            // before it reaches formatUpdateTime.
            updateDateTV.setText(FormatUtils.formatUpdateTime(getApplicationContext(), account.accessTime * 1000L));

            // The listener is attached again on every bind so that a recycled row opens its
            // current account, not the one it showed before.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PageRouter.jumpToAccountDetail(AccountActivity.this, account.id);
                }
            });

            return v;
        }
    }
}
