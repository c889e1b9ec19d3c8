/*
 * Shows the accounts of the given types from one book database in a list dialog and hands the one
 * the user taps to OnAccountSelectedListener. The constructor fills the shared accounts list,
 * builds the views and then shows either the list or an empty message; the inner adapter reads
 * that same list by position. The new-account action starts another screen with request code 1001
 * and closes the dialog. onActivityResult later passes the created account to the same listener if
 * its type is among the allowed ones.
 */
package bravevex.lonicera.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
 * 账户选择对话框
 *
 */
public class AccountDialog extends WideTitleDialog {
    private ListView listView;
    private BaseAdapter adapter;
    private BaseActivity activity;
    private TextView emptyView;
    private SQLiteDatabase database;
    private OnAccountSelectedListener listener;

    /**
     * Backing list of the adapter; it is filled by loadAccounts, which only the constructor calls.
     */
    private List<Account> accounts = new ArrayList<Account>();
    /**
     * The types passed to the constructor. They also filter a newly created account in
     * onActivityResult, where the binary search needs them sorted by nativeInt.
     */
    private AccountType[] accountTypes;

    /**
     * 构造器
     *
     * @param baseActivity 活动Activity
     * @param database     数据库，一般为是当前帐本
     * @param accountTypes 支持的帐户类型
     */
    public AccountDialog(BaseActivity baseActivity, SQLiteDatabase database, AccountType... accountTypes) {
        super(baseActivity);
        this.activity = baseActivity;
        this.database = database;
        this.accountTypes = accountTypes;
        // Order matters. Accounts are loaded first, initViews then creates listView and emptyView,
        // and showListOrEmptyView needs both views.
        loadAccounts();
        initViews();
        showListOrEmptyView();
    }

    /**
     * Loads the accounts of the given types. A null or empty result leaves the list empty.
     */
    private void loadAccounts() {
        accounts.clear();

        List<Account> dbAccounts = AccountDao.listByTypes(database, accountTypes);

        if ((dbAccounts != null) && (!dbAccounts.isEmpty())) {
            accounts.addAll(dbAccounts);
        }
    }

    /**
     * Shows exactly one of the two views: the message when accounts is empty, otherwise the list.
     */
    private void showListOrEmptyView() {
        if (accounts.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        setTitle(activity.getString(R.string.app_account));
        setContentView(R.layout.account_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        listView = (ListView) findViewById(R.id.account_lv);
        emptyView = (TextView) findViewById(R.id.empty_tv);

        adapter = new AccountAdapter();
        listView.setAdapter(adapter);

        emptyView.setText(activity.getString(R.string.account_no_accounts));
        //新建账户
        TextView newTv = (TextView) findViewById(R.id.done_tv);
        newTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1001 has to match the check in onActivityResult. The dialog closes
                // right away, so the new account reaches the listener only through that callback.
                ActivityNavigator.startAddAccountForResult(activity, 1001);
                dismiss();
            }
        });
    }

    /**
     * 处理Activity回调函数
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A dialog gets no activity results on its own, so this runs only when the owning activity
        // forwards its result. Anything but an OK result for request 1001 that carries data is
        // ignored.
        if ((requestCode != 1001) || (resultCode != Activity.RESULT_OK) || data == null) {
            return;
        }

        // The created account is expected as a Serializable extra under the key "account".
        Account account = (Account) data.getSerializableExtra("account");

        if (account == null) {
            return;
        }

        //过滤类型
        if (Arrays.binarySearch(accountTypes, account.accountType, new Comparator<AccountType>() {
            @Override
            public int compare(AccountType v1, AccountType v2) {
                // Arrays.binarySearch is only reliable when accountTypes is sorted ascending by
                // nativeInt, the same key this comparator uses.
                return Integer.compare(v1.nativeInt, v2.nativeInt);
            }
        }) < 0) {
            // A negative search result means the account's type is not one of this dialog's types,
            // so no callback is made. With no types at all, the search is always negative.
            return;
        }

        if (listener != null) {
            listener.onAccountSelected(account);
        }
    }

    /**
     * 设置账户选择监听器参数
     *
     * @param listener 待设置的监听器参数
     */
    public void setOnAccountSelectedListener(OnAccountSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * 账户选择监听器
     * 
     * 
     */
    public interface OnAccountSelectedListener {
        /**
         * 账户选择回调
         * 
         * @param account
         *            选择的账户对象
         */
        void onAccountSelected(Account account);
    }

    /**
     * Adapter over the accounts list; the item id is simply the position.
     */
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
        public View getView(int position, View convertView, ViewGroup parent) { //渲染列表项
            final Account account = accounts.get(position);

            // Rows are recycled, so each bind below resets visibility, text and the click listener
            // instead of relying on the inflated state.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.account_dialog_list_item, null);
            }

            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView balanceTv = (TextView) convertView.findViewById(R.id.balance_tv);
            ImageView iconIv = (ImageView) convertView.findViewById(R.id.shift_iv);
            iconIv.setVisibility(View.GONE); //去掉箭头

            nameTv.setText(account.name);
            //显示帐户余额
            if (!activity.getPreferenceManager().isDisplayAccountBalance()) {
                balanceTv.setVisibility(View.GONE);
            } else {
                balanceTv.setVisibility(View.VISIBLE);
                // The balance is formatted with 2 decimals and the symbol of the currency looked
                // up by the account's remark field.
                balanceTv.setText(MoneyFormatter.format(getContext(), account.balance, 2,
                        CurrencyRepository.getByCode(activity, account.remark).symbol));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the dialog before notifying, so the listener runs after dismiss has
                    // been requested.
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
