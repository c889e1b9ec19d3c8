/*
 * Stores dialog text as the currency's remark, then saves and redraws the rows.
 */
package bravevex.lonicera.activity.currency;

import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.util.StringUtils;

public class RemarkInputListener implements EditDialog.TextInputListener {
    public final ItemClickListener itemClickListener;

    public RemarkInputListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onInput(String input) {
        // The comparison is null-safe. Unlike the symbol, empty input is stored as it is, with no
        // fallback.
        if (!StringUtils.equalsNullSafe(input, itemClickListener.activity.currency.remark)) {
            itemClickListener.activity.currency.remark = input;
            itemClickListener.activity.persistCurrency();
            itemClickListener.activity.updateGroupingItems();
        }
    }
}
