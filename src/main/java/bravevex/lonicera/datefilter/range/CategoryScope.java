/*
 * Offers a single-choice filter between top-level and all category scope, and writes the choice
 * back into the given statistic config as its flat-category flag. The constructor preselects the
 * item that matches the config's current flag, and onChanged maps the user's choice back into the
 * flag.
 */
package bravevex.lonicera.datefilter.range;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.datefilter.StatCategoryScope;
import bravevex.lonicera.f.stat.TransactionStat;

public class CategoryScope extends ListFilter {
    private TransactionStat scopeConfig;

    public CategoryScope(TransactionStat config) {
        super(LoniceraApplication.getInstance().getString(R.string.app_category_scope));
        this.scopeConfig = config;
        setAllowMultiSelect(false);
        FilterItem topItem = new FilterItem(StatCategoryScope.TOP.level, StatCategoryScope.TOP.getLabel(LoniceraApplication.getInstance()));
        FilterItem allItem = new FilterItem(StatCategoryScope.ALL.level, StatCategoryScope.ALL.getLabel(LoniceraApplication.getInstance()));
        addItem(topItem);
        addItem(allItem);
        if (config.isFlatCategory())
            allItem.setSelected(true);
        else
            topItem.setSelected(true);
    }

    @Override
    protected void onChanged() {
        List<FilterItem> selectedItems = getSelectedItems();
        // Only the first selected item is read, and an empty selection would throw here. Any value
        // other than TOP's level, such as ALL's, sets the flag to true.
        FilterItem selectedItem = selectedItems.get(0);
        if (selectedItem.getValue().equals(String.valueOf(StatCategoryScope.TOP.level)))
            scopeConfig.setFlatCategory(false);
        else
            scopeConfig.setFlatCategory(true);
    }
}
