/*
 * The contract for items in a selection dialog: an id, display texts, and three separate states
 * for checked, highlighted and not clickable, with setSelected as the only setter.
 */
package bravevex.lonicera.model;

import android.content.Context;

/**
 * 可在选择对话框中显示和勾选的项
 */
public interface Displayable {

    long getId();

    /**
     * 说明文字，为空时不显示
     */
    String getName();

    String getDisplayName(Context context);

    String getDescription(Context context);

    /**
     * 是否勾选
     */
    boolean isEnabled();

    void setSelected(boolean selected);

    /**
     * 是否突出显示
     */
    boolean isSelected();

    /**
     * 不可点击的项
     */
    boolean isDeleted();
}
