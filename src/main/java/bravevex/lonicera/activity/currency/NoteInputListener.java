package bravevex.lonicera.activity.currency;

import android.text.TextUtils;

import unnamed.TextInputDialog;
import unnamed.NumberFormatUtils;

public class NoteInputListener implements TextInputDialog.TextInputListener {

    public final ItemClickListener itemClickListener;

    public NoteInputListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onInput(String input) {
        if (!NumberFormatUtils.isEqual(input, itemClickListener.activity.currency.symbol)) {
            itemClickListener.activity.currency.symbol = input;
            // Clearing the symbol falls back to the currency code, so this path never stores an
            // empty symbol.
            if (TextUtils.isEmpty(itemClickListener.activity.currency.symbol)) {
                itemClickListener.activity.currency.symbol = itemClickListener.activity.currency.code;
            }
            itemClickListener.activity.persistCurrency();
            itemClickListener.activity.updateGroupingItems();
        }
    }
}
