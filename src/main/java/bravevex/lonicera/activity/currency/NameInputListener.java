/*
 * Renames the detail screen's currency from a text dialog. A name already used by another currency
 * of the same type in the backup database is refused with a message, and nothing is saved.
 */
package bravevex.lonicera.activity.currency;


import bravevex.lonicera.R;
import android.text.TextUtils;

import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.data.dao.CurrencyDao;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.util.StringUtils;

public class NameInputListener implements EditDialog.TextInputListener {
    public final ItemClickListener itemClickListener;

    public NameInputListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onInput(String name) {
        // Empty input and the unchanged name are ignored.
        if (!TextUtils.isEmpty(name) && !name.equals(itemClickListener.activity.currency.name)) {
            Currency existedCurrency = CurrencyDao.findByName(itemClickListener.activity.getBackupDatabase(), itemClickListener.activity.currency.type, name);
            // A match means the name is taken, so the dialog shows that name and the method
            // returns before anything changes.
            if (existedCurrency != null) {
                itemClickListener.activity.showMessageDialog(name, StringUtils.fromHtml(itemClickListener.activity.getString(R.string.setting_currency_name_exist_error, name)));
                return;
            }

            // The field is set first because persistCurrency writes the whole currency, and the
            // rows are redrawn only after the save.
            itemClickListener.activity.currency.name = name;
            itemClickListener.activity.persistCurrency();
            itemClickListener.activity.updateGroupingItems();
        }
    }
}
