/*
 * Builds a dialog for picking an account and reports the choice to an OnAccountSelectListener. The
 * account list is read once, at construction, from the shown accounts, with a leading null row
 * that means no account. Tapping a row dismisses the dialog and passes that row's account to the
 * listener. The add button starts an add-account screen for a result and dismisses the dialog. The
 * host must then forward its activity result to handleActivityResult, which hands the new account
 * to the same listener. With no listener set, either path drops the selection without notice.
 */
package bravevex.lonicera.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.WideTitleDialog;

/**
 * 账户选择对话框：第一行"无账户"回调null，底部可新建账户，新建的账户经handleActivityResult回调
 */
public class AccountSelectDialog extends WideTitleDialog {
    /**
     * Request code used by all three add-account launches and checked in handleActivityResult. A
     * host that uses 1002 for another request would have that result read as an account.
     */
    private static final int REQUEST_ADD_ACCOUNT = 1002;

    private final BaseActivity activity;
    /**
     * Set only by the fragment constructor. When it is non-null, the add button launches from the
     * fragment, and this takes precedence over nonDebt.
     */
    private Fragment fragment;
    private final SQLiteDatabase database;
    /**
     * 不含应收应付账户，新建账户也不可为应收应付
     */
    private final boolean nonDebt;
    private OnAccountSelectListener listener;
    /**
     * Index 0 always holds null. The accounts follow in the order listShownByOrder returns them,
     * without payable and receivable ones when nonDebt is set.
     */
    private final List<Account> accounts = new ArrayList<Account>();

    public AccountSelectDialog(BaseActivity activity, SQLiteDatabase database) {
        this(activity, database, false);
    }

    /**
     * The add-account page is started from the fragment, so its result reaches the fragment.
     */
    public AccountSelectDialog(Fragment fragment, SQLiteDatabase database) {
        // getActivity() is cast to BaseActivity, so the fragment must be attached to a
        // BaseActivity when the dialog is built. nonDebt is always false on this path.
        this((BaseActivity) fragment.getActivity(), database, false);
        this.fragment = fragment;
    }

    public AccountSelectDialog(BaseActivity activity, SQLiteDatabase database, boolean nonDebt) {
        super(activity);
        this.activity = activity;
        this.database = database;
        this.nonDebt = nonDebt;
        // Accounts must be loaded before initViews sets the adapter, because the adapter reads the
        // list directly.
        loadAccounts();
        initViews();
    }

    private void loadAccounts() {
        // Clearing first lets the method run again without adding a second null row or duplicate
        // accounts.
        accounts.clear();
        // null is the "no account" row.
        accounts.add(null);
        for (Account account : AccountDao.listShownByOrder(database)) {
            if (nonDebt && (account.accountType == AccountType.PAYABLE || account.accountType == AccountType.RECEIVABLE)) {
                continue;
            }
            accounts.add(account);
        }
    }

    private void initViews() {
        setTitle(activity.getString(R.string.app_account));
        setContentView(R.layout.account_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        ListView listView = (ListView) findViewById(R.id.account_lv);
        listView.setAdapter(new AccountAdapter());
        // The list always holds at least the no-account row, so the empty hint is hidden
        // unconditionally.
        findViewById(R.id.empty_tv).setVisibility(View.GONE);

        TextView newTv = (TextView) findViewById(R.id.done_tv);
        newTv.setText(R.string.app_add_account);
        newTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    ActivityNavigator.openAddAccountForFragmentResult(fragment, REQUEST_ADD_ACCOUNT);
                } else if (nonDebt) {
                    ActivityNavigator.openAddNonPayableAccountForResult(activity, REQUEST_ADD_ACCOUNT);
                } else {
                    ActivityNavigator.startAddAccountForResult(activity, REQUEST_ADD_ACCOUNT);
                }
                // The dialog closes at once. A new account comes back later through
                // handleActivityResult, not through the list.
                dismiss();
            }
        });
    }

    /**
     * The host forwards its activity results here; a newly added account is reported as selected.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled launches, other request codes and results with no data are ignored, so the
        // listener never gets null from this path. Null comes only from the no-account row.
        if (requestCode != REQUEST_ADD_ACCOUNT || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // Expects the add-account screen to return the saved Account as a serializable extra under
        // "account".
        Account account = (Account) data.getSerializableExtra("account");
        if (account != null && listener != null) {
            listener.onAccountSelected(account);
        }
    }

    public void setOnAccountSelectListener(OnAccountSelectListener listener) {
        this.listener = listener;
    }

    public interface OnAccountSelectListener {
        /**
         * @param account 选择的账户，null表示不选账户
         */
        void onAccountSelected(Account account);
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Account account = accounts.get(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.account_dialog_list_item, null);
            }
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView balanceTv = (TextView) convertView.findViewById(R.id.balance_tv);
            convertView.findViewById(R.id.shift_iv).setVisibility(View.GONE);

            if (account == null) {
                nameTv.setText(R.string.app_no_account);
                balanceTv.setVisibility(View.GONE);
            } else {
                nameTv.setText(account.name);
                // The balance preference is read again on every bind. The currency symbol is
                // looked up by treating the account's remark as a currency code.
                if (activity.getPreferenceManager().isDisplayAccountBalance()) {
                    balanceTv.setVisibility(View.VISIBLE);
                    balanceTv.setText(MoneyFormatter.format(getContext(), account.balance, 2,
                            CurrencyRepository.getByCode(activity, account.remark).symbol));
                } else {
                    balanceTv.setVisibility(View.GONE);
                }
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the listener runs. For the first row, the
                    // captured account is null.
                    dismiss();
                    if (listener != null) {
                        listener.onAccountSelected(account);
                    }
                }
            });
            return convertView;
        }
    }
}
