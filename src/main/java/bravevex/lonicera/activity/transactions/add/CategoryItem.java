/*
 * Wraps a CategoryAttrView, which starts visible and has no collapsed handle, as one row of the
 * transaction editor. The category list, selection listener and current category are passed
 * straight to the view. refreshValue hands this item and its transaction to the
 * CategoryItemListener when one is set. Nothing here sets the item or group id, so both report -1,
 * and the checkable and handle views are null.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.view.View;

import java.util.List;

import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * 流水编辑信息项——分类
 */
public class CategoryItem implements AttrItem2 {

    /**
     * 分类信息项视图
     */
    private CategoryAttrView categoryView;

    /**
     * Target of refreshValue; while it is null, refreshValue does nothing.
     */
    private CategoryItemListener listener;

    /**
     * 信息项对应的流水对象
     */
    private Transaction transaction;

    /**
     * No setter exists, so this stays -1.
     */
    private int itemId = -1;

    private int groupId = -1;


    public CategoryItem(Context context, Transaction transaction) {
        this.transaction = transaction;

        categoryView = new CategoryAttrView(context);
        categoryView.setVisibility(View.VISIBLE);
    }

    /**
     * Returns this so the call can be chained; showDivider relies on that.
     */
    public CategoryItem setDivider(boolean visible) {
        categoryView.setDivider(visible);
        return this;
    }


    /**
     * 触发信息项点击事件
     */
    @Override
    public void refreshValue() {
        if (listener != null) {
            listener.onItemClick(this, transaction);
        }
    }

    public void setName(String nameText) {
        if (categoryView != null) {
            categoryView.setName(nameText);
        }
    }

    /**
     * Passes the list and the transaction type to the view in one call.
     */
    public void setCategories(List<Category> categories, TransactionType transactionType) {
        categoryView.setCategories(categories, transactionType);
    }


    public void setCategorySelectedListener(CategoryAttrView.CategorySelectListener selectListener) {
        categoryView.setOnCategorySelectedListener(selectListener);
    }

    public void setListener(CategoryItemListener listener) {
        this.listener = listener;
    }

    public void setCategory(Category category) {
        categoryView.setCategory(category);
    }

    @Override
    public int getItemId() {
        return this.itemId;
    }

    @Override
    public AttrItem2 showDivider(boolean visibility) {
        return setDivider(visibility);
    }

    @Override
    public int getGroupId() {
        return this.groupId;
    }

    /**
     * A category row has no checkable form.
     */
    @Override
    public View getCheckableView() {
        return null;
    }

    /**
     * A category row has no collapsed handle, so getAttrItemView is its only view.
     */
    @Override
    public View getHandleItemView() {
        return null;
    }

    @Override
    public View getAttrItemView() {
        return categoryView;
    }

    public interface CategoryItemListener {

        void onItemClick(CategoryItem categoryItem, Transaction transaction);
    }
}
