/*
 * Sets the currency's symbol from a text dialog, saving and redrawing the rows when the input
 * differs from the current symbol.
 */
package bravevex.lonicera.activity.currency;

import android.text.TextUtils;

import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.util.StringUtils;

public class NoteInputListener implements EditDialog.TextInputListener {

    public final ItemClickListener itemClickListener;

    public NoteInputListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onInput(String input) {
        if (!StringUtils.equalsNullSafe(input, itemClickListener.activity.currency.symbol)) {
            itemClickListener.activity.currency.symbol = input;
            // Null or empty input falls back to the currency's code. Because the comparison uses
            // the raw input, clearing a symbol that already equals the code still saves again.
            if (TextUtils.isEmpty(itemClickListener.activity.currency.symbol)) {
                itemClickListener.activity.currency.symbol = itemClickListener.activity.currency.code;
            }
            itemClickListener.activity.persistCurrency();
            itemClickListener.activity.updateGroupingItems();
        }
    }
}
