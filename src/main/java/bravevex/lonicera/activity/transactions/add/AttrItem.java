/*
 * Pairs an AttrView, which shows and edits one transaction field, with an optional collapsed
 * HandleView; the constructor makes exactly one of the two visible. Hiding the attr view reveals
 * the handle. For clearable, non-fixed items it also wipes the field through the ValueClearer and
 * blanks the view. Hiding the handle reveals the attr view and replays its click listener. Setting
 * a non-empty value on a clearable, non-fixed item forces it open. Items from createCheckable
 * carry only a CheckableHandleView, which the null-guarded setters such as setName, setHandleText
 * and setChecked still reach.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;

import bravevex.lonicera.model.Transaction;

/**
 * 流水编辑信息项
 */
public class AttrItem implements AttrItem2 {

    /**
     * 信息项视图
     */
    private AttrView attrView;

    /**
     * 折叠视图
     */
    private HandleView handleView;

    /**
     * 可复选的折叠视图
     */
    private CheckableHandleView checkableHandle;

    /**
     * 信息项对应的流水对象
     */
    private Transaction transaction;

    /**
     * 是否固定显示的信息项
     */
    private boolean fixed;

    /**
     * 信息项是否可清空
     */
    private boolean clearable;

    /**
     * 信息项清除器
     */
    private ValueClearer valueClearer;

    /**
     * Target of refreshValue; while it is null, refreshValue does nothing.
     */
    private AttrClickListener listener;

    /**
     * Stays -1 until setItemId is called; callers read it through AttrItem2.getItemId.
     */
    private int itemId = -1;

    /**
     * Stays -1 until setGroupId is called; callers read it through AttrItem2.getGroupId.
     */
    private int groupId = -1;

    /**
     * Used only by createCheckable, which fills in just checkableHandle and transaction, so
     * attrView and handleView stay null on such items.
     */
    private AttrItem() {
    }

    /**
     * Fixed items get no HandleView. The expanded flag picks whether the attr view or the handle
     * starts visible, and outstandingValue goes straight to the AttrView.
     */
    public AttrItem(Context context, Transaction transaction, boolean fixed, boolean outstandingValue, boolean expanded) {
        this.transaction = transaction;
        this.fixed = fixed;

        attrView = new AttrView(context);
        attrView.setFixed(fixed);
        attrView.setOutstanding(outstandingValue);
        if (!fixed) {
            handleView = new HandleView(context);
        } else {
            handleView = null;
        }

        attrView.setOnAttrHideListener(new AttrView.AttrHideListener() {
            @Override
            public void onAttrHide(AttrView attrView) {
                // handleView is null for fixed items, so there is nothing to reveal.
                if (handleView != null) {
                    handleView.setVisibility(View.VISIBLE);
                }
                // Fixed items, and items that never got setValueClearer, keep their value when
                // hidden. clearable only turns true together with a non-null clearer.
                if (fixed || !clearable || valueClearer == null) {
                    return;
                }
                // The transaction field is cleared first and the view blanked after.
                // setValue(null) runs updateVisibility, which returns early on the empty value, so
                // the item stays collapsed.
                valueClearer.clear(AttrItem.this.transaction);
                setValue((String) null);
            }
        });

        if (handleView != null) {
            handleView.setOnHandleHideListener(new HandleView.HandleHideListener() {
                @Override
                public void onHide(HandleView handleView) {
                    // Reopening through the handle also runs the attr view's own click listener,
                    // so the same action as tapping the row happens at once.
                    attrView.setVisibility(View.VISIBLE);
                    if (attrView.getAttrClickListener() != null) {
                        attrView.getAttrClickListener().onClick(attrView);
                    }
                }
            });
        }

        // Exactly one of the pair starts visible; for a fixed item that is not expanded, neither
        // view is shown because there is no handle.
        if (expanded) {
            attrView.setVisibility(View.VISIBLE);
            if (handleView != null) {
                handleView.setVisibility(View.GONE);
            }
        } else {
            attrView.setVisibility(View.GONE);
            if (handleView != null) {
                handleView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 创建具有可复选折叠视图的信息项
     */
    public static AttrItem createCheckable(Context context, Transaction transaction) {
        AttrItem item = new AttrItem();
        item.checkableHandle = new CheckableHandleView(context);
        item.transaction = transaction;
        return item;
    }

    /**
     * 刷新信息项显隐状态
     */
    private void updateVisibility() {
        // Fixed items have no handle to swap with, and this return also keeps the null handleView
        // from being touched.
        if (fixed) {
            return;
        }
        // Only clearable items with a non-empty value are forced open. For example,
        // setValue("12.50") on a collapsed clearable item shows the attr view and hides the
        // handle, while setValue("") leaves visibility as it was.
        if (!clearable) {
            return;
        }
        // Reads the value back from the view, so it reflects what the view actually holds after
        // the set.
        String value = attrView.getValue();
        if (TextUtils.isEmpty(value)) {
            return;
        }
        attrView.setVisibility(View.VISIBLE);
        handleView.setVisibility(View.GONE);
    }

    /**
     * 触发信息项点击事件
     */
    @Override
    public void refreshValue() {
        // Changes no view itself; it only hands this item and its transaction to the listener.
        if (listener != null) {
            listener.onAttrClick(this, transaction);
        }
    }

    /**
     * Like every value setter here, this runs updateVisibility afterwards, so a value set on a
     * collapsed clearable item opens it.
     */
    public void setValue(int resId) {
        attrView.setValue(resId);
        updateVisibility();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        attrView.setOnAttrClickListener(clickListener);
    }

    public void setValue(String value) {
        attrView.setValue(value);
        updateVisibility();
    }

    public void setValueChangedListener(AttrView.ValueChangedListener valueChangedListener) {
        attrView.setOnValueChangedListener(valueChangedListener);
    }

    public void setCheckedChangeListener(CheckableHandleView.CheckedChangeListener checkedChangeListener) {
        if (checkableHandle != null) {
            checkableHandle.setOnCheckedChangeListener(checkedChangeListener);
        }
    }

    /**
     * Null is rejected so that clearable always implies a usable clearer. No method resets
     * clearable, so an item cannot become unclearable again.
     */
    public void setValueClearer(ValueClearer valueClearer) {
        if (valueClearer == null) {
            throw new IllegalArgumentException("clearer is null.");
        }
        this.clearable = true;
        this.valueClearer = valueClearer;
    }

    public void setListener(AttrClickListener listener) {
        this.listener = listener;
    }

    public void setEditable(boolean editable) {
        attrView.setEditable(editable);
    }

    public void setFilters(InputFilter[] filters) {
        attrView.setFilters(filters);
    }

    public AttrView getAttrView() {
        return attrView;
    }

    public void setHint(int hintResId) {
        attrView.setHint(hintResId);
    }

    /**
     * Forwards to the view's silent setter but still runs updateVisibility, so visibility follows
     * the new value as with setValue.
     */
    public void setValueSilent(String value) {
        attrView.setValueSilent(value);
        updateVisibility();
    }

    public void setSingleLine(boolean singleLine) {
        attrView.setSingleLine(singleLine);
    }

    public HandleView getHandleView() {
        return handleView;
    }

    public void setHint(String hint) {
        attrView.setHint(hint);
    }

    /**
     * Returns this so calls can chain, as in createAccountAttr().setDivider(false).
     */
    public AttrItem setDivider(boolean visible) {
        if (attrView != null) {
            attrView.setDivider(visible);
        }
        return this;
    }

    /**
     * Applies the same label to whichever of the three views exist, so one call serves both normal
     * and checkable items.
     */
    public void setName(int resid) {
        if (attrView != null) {
            attrView.setName(resid);
        }

        if (handleView != null) {
            handleView.setHandleText(resid);
        }

        if (checkableHandle != null) {
            checkableHandle.setHandleText(resid);
        }
    }

    public CheckableHandleView getCheckableHandle() {
        return this.checkableHandle;
    }

    public void setName(String nameText) {
        if (attrView != null) {
            attrView.setName(nameText);
        }

        if (handleView != null) {
            handleView.setHandleText(nameText);
        }

        if (checkableHandle != null) {
            checkableHandle.setHandleText(nameText);
        }
    }

    /**
     * No-op for items that were not built by createCheckable.
     */
    public void setChecked(boolean checked) {
        if (this.checkableHandle != null) {
            checkableHandle.setChecked(checked);
        }
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    @Override
    public int getItemId() {
        return this.itemId;
    }

    /**
     * Delegates to setDivider and returns this same item.
     */
    @Override
    public AttrItem2 showDivider(boolean visibility) {
        return setDivider(visibility);
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Unlike setName, this leaves the attr view's label untouched and changes only the handle
     * texts.
     */
    public void setHandleText(String text) {
        if (handleView != null) {
            handleView.setHandleText(text);
        }
        if (checkableHandle != null) {
            checkableHandle.setHandleText(text);
        }
    }

    @Override
    public int getGroupId() {
        return this.groupId;
    }

    /**
     * Non-null only for items from createCheckable, since checkableHandle is assigned nowhere
     * else.
     */
    @Override
    public View getCheckableView() {
        return getCheckableHandle();
    }

    /**
     * Null for fixed items and for checkable items.
     */
    @Override
    public View getHandleItemView() {
        return getHandleView();
    }

    @Override
    public View getAttrItemView() {
        return getAttrView();
    }


}
