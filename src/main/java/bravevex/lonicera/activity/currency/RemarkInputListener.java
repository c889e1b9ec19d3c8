package bravevex.lonicera.activity.currency;

import unnamed.TextInputDialog;
import unnamed.NumberFormatUtils;

public class RemarkInputListener implements TextInputDialog.TextInputListener {
    public final ItemClickListener itemClickListener;

    public RemarkInputListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onInput(String input) {
        // Unlike name and symbol, an empty remark is accepted and replaces the stored one.
        // Unchanged input skips the save.
        if (!NumberFormatUtils.isEqual(input, itemClickListener.activity.currency.remark)) {
            itemClickListener.activity.currency.remark = input;
            itemClickListener.activity.persistCurrency();
            itemClickListener.activity.updateGroupingItems();
        }
    }
}
