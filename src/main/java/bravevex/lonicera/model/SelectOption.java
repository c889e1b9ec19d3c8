/*
 * Wraps an id and a name as a Displayable entry in a multi-select list. setSelected writes a
 * mutable selected flag and isSelected reads it; the name is shown through getDisplayName, and the
 * id also serves as the key string.
 */
package bravevex.lonicera.model;

import android.content.Context;

/**
 * 多选列表中的一项：键和名称
 */
public class SelectOption implements Displayable {
    private final long id;
    private final String name;
    private boolean selected;

    public SelectOption(long id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The id as a decimal string, so 42 becomes "42".
     */
    public String getKey() {
        return String.valueOf(id);
    }

    @Override
    public long getId() {
        return id;
    }

    /**
     * An option has no description line.
     */
    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getDisplayName(Context context) {
        return name;
    }

    @Override
    public String getDescription(Context context) {
        return null;
    }

    @Override
    public boolean isEnabled() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public boolean isDeleted() {
        // Options are never reported as deleted.
        return false;
    }
}
