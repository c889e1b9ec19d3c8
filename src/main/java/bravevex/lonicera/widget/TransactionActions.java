package bravevex.lonicera.widget;

import android.view.View;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Transaction;

/**
 * 交易记录的操作菜单：编辑、复制
 */
public class TransactionActions {
    private final BaseActivity activity;

    public TransactionActions(BaseActivity activity) {
        this.activity = activity;
    }

    public void showMenu(final Transaction transaction) {
        ListDialog menu = new ListDialog(activity);
        menu.setTitle(R.string.app_transaction_actions);
        menu.setCanceledOnTouchOutside(true);
        menu.add(activity.getString(R.string.app_edit), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openEditTransaction(activity, transaction.id);
            }
        });
        menu.add(activity.getString(R.string.app_copy_transaction), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openAddTransactionCopy(activity, transaction.amount, transaction.currencyCode,
                        activity.shouldCheckAccount(), transaction);
            }
        });
        menu.show();
    }
}
