/*
 * Applies a price typed into the amount dialog to the currency on the detail screen, then saves
 * the currency and redraws its rows.
 */
package bravevex.lonicera.activity.currency;

import bravevex.lonicera.widget.AmountDialog;

public class AmountInputListener implements AmountDialog.AmountListener {
    public final ItemClickListener itemClickListener;

    public AmountInputListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onAmount(double amount) {
        // Zero and an unchanged value are ignored. The absolute value is stored, so entering -3.5
        // saves 3.5.
        if (amount != 0 && amount != itemClickListener.activity.currency.price) {
            itemClickListener.activity.currency.price = Math.abs(amount);
            itemClickListener.activity.persistCurrency();
            itemClickListener.activity.updateGroupingItems();
        }
    }
}
