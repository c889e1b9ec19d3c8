/*
 * Shows every StatChangeType as a single-choice list entry labelled from app resources, with the
 * entry matching the TransactionStat's current change type pre-selected. When the selection
 * changes, the chosen code is written back into that same config object.
 */
package bravevex.lonicera.datefilter.range;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.datefilter.StatChangeType;
import bravevex.lonicera.f.stat.TransactionStat;

/**
 * 数据变化类型对话框
 */
public class ChangeTypeDialog extends ListFilter {
    private TransactionStat config;

    public ChangeTypeDialog(TransactionStat config) {
        super(LoniceraApplication.getInstance().getString(R.string.app_stat_change));
        this.config = config;

        // Single selection means onChanged can read just the first selected item.
        setAllowMultiSelect(false);

        for (StatChangeType type : StatChangeType.values()) {
            FilterItem item = new FilterItem(type.code, type.getLabel(LoniceraApplication.getInstance()));
            item.setSelected(type == config.getStatChange());
            addItem(item);
        }
    }

    @Override
    protected void onChanged() {
        // The item's string value is the type's int code given to FilterItem, so parsing it and
        // passing it to StatChangeType.fromCode gives back the chosen enum.
        config.setStatChange(StatChangeType.fromCode(Integer.parseInt(getSelectedItems().get(0).getValue())));
    }

}
