/*
 * Lets the user choose which transaction attributes the add-transaction form uses. The saved
 * attributes come from preferences, and one checkable option is added per TransactionAttr value,
 * with AMOUNT and TYPE marked read-only. Each allowed toggle updates the list and saves it at
 * once.
 */
package bravevex.lonicera.activity.setting;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.data.bean.TransactionAttr;

public class TransactionAttrsActivity extends AbstractOptionActivity {

    private List<TransactionAttr> attrs = null;

    @Override
    public String getOptionTitle() {
        return getString(R.string.setting_option_use_transaction_attributes);
    }

    @Override
    public void loadOptions() {
        if (attrs != null)
            attrs.clear();
        // A null from preferences becomes an empty list, so the contains and add calls below have
        // a list to use.
        attrs = getPersonalizedPrefs().getAddTransactionAttrs();
        if (attrs == null)
            attrs = new ArrayList<TransactionAttr>();

        // This local array shadows the field: inside the loop attrs means the enum values, while
        // addOption works on the field list.
        TransactionAttr[] attrs = TransactionAttr.values();
        for (int i = 0; i < attrs.length; i++) {
            if (attrs[i] == TransactionAttr.AMOUNT || attrs[i] == TransactionAttr.TYPE)
                addOption(attrs[i], true);
            else
                addOption(attrs[i], false);
        }
    }

    private void addOption(final TransactionAttr attr, boolean isImmutable) {
        // setReadOnly is chained onto the new item, so the read-only flag is already set when the
        // item is added.
        options.add(new OptionItem(attr.getName(getApplicationContext()), null, true, attrs.contains(attr),
                new OptionClickListener() {
                    @Override
                    public void onItemClick(View v, OptionItem option) {
                        // Read-only items leave the list and preferences untouched.
                        if (option.readOnly) {
                            // 不可改变
                            return;
                        }
                        if (option.checked) {
                            if (!attrs.contains(attr))
                                attrs.add(attr);
                        } else {
                            attrs.remove(attr);
                        }
                        // The whole list is saved after every change, even when it ends up empty.
                        getPersonalizedPrefs().setAddTransactionAttrs(attrs);
                    }
                }).setReadOnly(isImmutable));
    }

}
