/*
 * Shows every StatRatioType as a single-choice list entry with its localized name, with the
 * TransactionStat's current ratio pre-selected. When the selection changes, the chosen value is
 * written back into that config object.
 */
package bravevex.lonicera.datefilter.range;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.datefilter.StatRatioType;
import bravevex.lonicera.f.stat.TransactionStat;

/**
 * 占比类型对话框
 */
public class RatioDialog extends ListFilter {
    private TransactionStat config;

    public RatioDialog(TransactionStat config) {
        super(LoniceraApplication.getInstance().getString(R.string.app_ratio));
        this.config = config;

        // With one selection allowed, onChanged only needs the first selected item.
        setAllowMultiSelect(false);

        for (StatRatioType type : StatRatioType.values()) {
            FilterItem item = new FilterItem(type.value, type.getName(LoniceraApplication.getInstance()));
            item.setSelected(type == config.getRatio());
            addItem(item);
        }
    }

    @Override
    protected void onChanged() {
        // The item's value is the enum's int value as given to FilterItem; StatRatioType.fromValue
        // maps it back.
        config.setRatio(StatRatioType.fromValue(Integer.parseInt(getSelectedItems().get(0).getValue())));
    }

}
