/*
 * Shows one year of monthly statement balances for a credit account and opens the transactions of
 * a chosen period. onCreate reads the account id and year from the intent and wires up the list.
 * onPageRefresh then reloads the account, resolves its currency and keeps only the visible periods
 * from AccountDao.calculateMonthlyBalances. The adapter and the item click both read the shared
 * bills list. A tap builds a TransactionFilter from that period's bounds.
 */
package bravevex.lonicera.activity.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountTimeBalance;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * 历史账单：按账单周期列出信用账户一年内每月的账单，点击打开该期的流水。
 * Extras: "id" the account id, "year" the year (-1 for the current year).
 */
public class HistoricalBillActivity extends TitleActivity {
    private ListView listView;
    private TextView emptyTv;
    private BaseAdapter adapter;

    private long accountId;
    private int year;
    private Account account;
    private Currency currency;
    /**
     * Rebuilt on every refresh. List position i maps to index i here, which the item click relies
     * on.
     */
    private List<AccountTimeBalance> bills = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_hidden_list);

        accountId = getIntent().getLongExtra("id", -1);
        year = getIntent().getIntExtra("year", -1);
        // Both the missing-extra default of -1 and a value of 0 fall back to the current calendar
        // year. For example, a year of -1 becomes the device's current year.
        if (year <= 0) {
            year = Calendar.getInstance().get(Calendar.YEAR);
        }

        setTitleText(MoneyFormatter.formatYear(getApplicationContext(), year));
        setMoreEnabled(false);
        emptyTv = (TextView) findViewById(R.id.empty_tv);
        emptyTv.setText(R.string.account_no_billing_day_hint);
        listView = (ListView) findViewById(R.id.lv);
        adapter = new BillAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openBillTransactions(bills.get(position));
            }
        });
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        bills.clear();
        // The account is looked up again on each refresh. An unknown id shows a toast and leaves
        // the list empty.
        account = AccountDao.findById(getBackupDatabase(), accountId);
        if (account == null) {
            showToastRes(R.string.account_not_exists);
        } else {
            // Set only when the account exists. The adapter reads currency.symbol only when bills
            // is non-empty, which also requires the account, so currency is never read while null.
            currency = CurrencyRepository.getByCode(getApplicationContext(), account.remark);
            List<AccountTimeBalance> balances = AccountDao.calculateMonthlyBalances(getBackupDatabase(), account, year);
            // A null result is handled the same as no periods.
            if (balances != null) {
                // Periods that start in the future or lie before the account was opened are not
                // visible and are left out.
                for (AccountTimeBalance balance : balances) {
                    if (balance.visible) {
                        bills.add(balance);
                    }
                }
            }
        }
        // The hint and the list swap visibility, so exactly one of them is shown.
        emptyTv.setVisibility(bills.isEmpty() ? View.VISIBLE : View.GONE);
        listView.setVisibility(bills.isEmpty() ? View.GONE : View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Same filter as the current bill on the account page, over this bill's period.
     */
    private void openBillTransactions(AccountTimeBalance bill) {
        TransactionFilter filter = new TransactionFilter();
        filter.name = getString(R.string.account_bills_of, MoneyFormatter.formatMonth(getApplicationContext(), bill.month));
        // The filter covers the period from its startTime up to time, the period's closing
        // instant.
        filter.minDate = bill.startTime;
        filter.maxDate = bill.time;
        filter.budgetId = account.id;
        // Matches rows where the account appears in any of the three account columns, so transfers
        // in and out are included.
        filter.rawWhere = "accountId=" + account.id + " or outAccountId=" + account.id + " or inAccountId=" + account.id;
        filter.scope = TransactionFilter.Scope.ACCOUNT;
        ActivityNavigator.openTransactions(this, filter);
    }

    private class BillAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return bills.size();
        }

        @Override
        public Object getItem(int position) {
            return bills.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(HistoricalBillActivity.this).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            AccountTimeBalance bill = bills.get(position);
            TextView nameTv = (TextView) convertView.findViewById(android.R.id.text1);
            TextView amountTv = (TextView) convertView.findViewById(android.R.id.text2);
            nameTv.setText(getString(R.string.account_bills_of, MoneyFormatter.formatMonth(getApplicationContext(), bill.month)));
            // The balance is shown to two decimals with the symbol of the account's currency.
            amountTv.setText(MoneyFormatter.format(getApplicationContext(), bill.balance, 2, currency.symbol));
            return convertView;
        }
    }
}
