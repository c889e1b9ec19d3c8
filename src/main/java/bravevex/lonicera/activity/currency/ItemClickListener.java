/*
 * Routes taps on the detail screen's group 1 rows to an editor for each row. Name, symbol and
 * remark get text dialogs; the price gets an amount dialog; the pair opens the currency chooser;
 * the icon opens the picker; the code row shows a toast. Each editor listener is given this object
 * and reaches the shared activity and currency through its activity field.
 */
package bravevex.lonicera.activity.currency;


import bravevex.lonicera.R;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.widget.GroupingView;


public class ItemClickListener implements GroupingView.OnGroupingItemClickListener {

    public final CurrencyDetailActivity activity;

    public ItemClickListener(CurrencyDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(GroupingView.Item item) {
        if (item.groupId == 1 && item.itemId == 1) {
            activity.showTextInputDialog(item.title, 64, activity.currency.name, new NameInputListener(this));
            return;
        }

        if (item.groupId == 1 && item.itemId == 2) {
            // 130 must match the request code that CurrencyDetailActivity.onActivityResult checks.
            ActivityNavigator.openCurrencyChooserForResult(activity, 130,
                    false, 1, null);
            return;
        }

        if (item.groupId == 1 && item.itemId == 3) {
            // The current price is prefilled only when it is nonzero; otherwise null is passed.
            activity.showAmountDialog(item.title, 0, 0,
                    null,
                    activity.currency.price != 0 ? activity.currency.price : null,
                    new AmountInputListener(this));
            return;
        }

        if (item.groupId == 1 && item.itemId == 4) {
            activity.showTextInputDialog(item.title, 8, activity.currency.symbol, R.string.tip_currency_symbol, new NoteInputListener(this));
            return;
        }

        if (item.groupId == 1 && item.itemId == 5) {
            // The picker's result comes back through the remark callback set up in the activity's
            // initData.
            activity.pickerHelper.show(activity.currency.name);
            return;
        }

        if (item.groupId == 1 && item.itemId == 6) {
            activity.showTextInputDialog(item.title, 1024, activity.currency.remark,
                    null, new RemarkInputListener(this));
            return;
        }

        if (item.groupId == 1 && item.itemId == 10) {
            activity.showToastRes(R.string.share_currency_code_tip);
            return;
        }
    }

}
