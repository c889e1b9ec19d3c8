/*
 * Shows a list of accounts in a dialog, each row with the account name and its balance formatted
 * in that account's currency, or a "+" for entries flagged as a create action. Rows come from the
 * inherited data list as AccountMenu entries. Tapping a row runs that entry's listener and then
 * closes the dialog.
 */
package bravevex.lonicera.activity.transactions;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.bean.Currencies;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.widget.ListDialog;

/**
 * 账户列表对话框
 *
 */
public class AccountListDialog extends ListDialog {

    //当前要显示的页面
    private BaseActivity activity;

    public AccountListDialog(BaseActivity activity, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(activity, cancelable, cancelListener);
        // Kept so the balance formatter can look up the currency symbol through this activity.
        this.activity = activity;
    }

    public AccountListDialog(BaseActivity activity, int theme) {
        super(activity, theme);
        this.activity = activity;
    }

    public AccountListDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected View getItemView(int i, View view, ViewGroup viewGroup) {
        // Reuses the recycled row when the list passes one in, and inflates a new row only when it
        // does not.
        View item;
        if (view != null) {
            item = view;
        } else {
            item = LayoutInflater.from(getContext()).inflate(R.layout.transaction_account_dialog_item, null);
        }
        // Every entry in the inherited data list must be an AccountMenu, or this cast throws.
        AccountMenu menu = (AccountMenu) data.get(i);
        TextView nameTV = (TextView) item.findViewById(R.id.name_tv);
        TextView balanceTV = (TextView) item.findViewById(R.id.balance_tv);

        nameTV.setText(menu.name);
        // Entries built with the name-only constructor have a null account, so they need isCreate
        // set before they are displayed.
        if (menu.isCreate) {
            balanceTV.setText("+");
        } else {
            // Shows the real balance with 2 decimals and the symbol found for the account's
            // currency code.
            balanceTV.setText(FormatUtils.formatCurrency(getContext(), menu.account.nRealBalance, 2,
                    Currencies.getCurrency(activity, menu.account.currencyCode).symbol));
        }
        // With one row or none the balance is hidden, and INVISIBLE keeps the row's space so the
        // layout does not shift.
        if (data.size() <= 1) {
            balanceTV.setVisibility(View.INVISIBLE);
        } else {
            balanceTV.setVisibility(View.VISIBLE);
        }

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row with no listener ignores taps and leaves the dialog open.
                if (menu.clickListener != null) {
                    menu.clickListener.onClick(v);
                    dismiss();
                }
            }
        });

        return item;
    }

    public static class AccountMenu extends Menu {

        public Account account;
        public boolean isCreate;

        public AccountMenu(String name, View.OnClickListener clickListener) {
            super(name, clickListener);
        }

        public AccountMenu(String name, Account account, View.OnClickListener clickListener) {
            super(name, clickListener);
            this.account = account;
        }

    }

}
