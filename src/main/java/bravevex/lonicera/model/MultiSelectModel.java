/*
 * Holds a dialog title together with a growing, ordered list of options.
 */
package bravevex.lonicera.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 多选弹窗的标题和选项
 */
public class MultiSelectModel {
    private final String title;
    private final List<SelectOption> items = new ArrayList<>();
    /**
     * Has only a setter and defaults to false.
     */
    private boolean multiSelect;

    public MultiSelectModel(String title) {
        this.title = title;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void add(SelectOption option) {
        items.add(option);
    }

    public String getTitle() {
        return title;
    }

    public List<SelectOption> getItems() {
        // Returns the live list, so changes made by a caller affect this model.
        return items;
    }

    public boolean hasSelection() {
        // Returns true as soon as any option reports isEnabled; an empty list gives false.
        for (SelectOption option : items) {
            if (option.isEnabled()) {
                return true;
            }
        }
        return false;
    }
}
