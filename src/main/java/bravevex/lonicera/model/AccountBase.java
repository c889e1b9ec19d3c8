/*
 * Base for items in a pick dialog, holding order, selection and lock flags; subclasses supply only
 * a display name. Selection is reported through both isSelected and isEnabled, and the locked flag
 * through isDeleted.
 */
package bravevex.lonicera.model;

import android.content.Context;

/**
 * 选择对话框中的项的基类：保存勾选、锁定和排序
 */
public abstract class AccountBase implements Displayable {

    public int order;

    private boolean selected;

    private boolean locked;

    /**
     * Items that keep no id share 0, so a sort by id keeps their list order.
     */
    @Override
    public long getId() {
        return 0;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public abstract String getDisplayName(Context context);

    /**
     * Defaults to the display name, so a subclass with no separate description needs to override
     * nothing more.
     */
    @Override
    public String getDescription(Context context) {
        return getDisplayName(context);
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

    /**
     * 是否代表一个具体的对象，而不是一组
     */
    public boolean isSpecific() {
        return false;
    }

    /**
     * 锁定的项不可点击
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public boolean isDeleted() {
        return locked;
    }
}
