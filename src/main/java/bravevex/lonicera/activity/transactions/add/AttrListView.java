/*
 * Shows a transaction's attribute rows in one container and their handle or checkable views in a
 * second, wrapping container. addAttr inserts each view at the index given by its item or group
 * id, clamped to the current child count. refresh re-reads every item's value and then runs
 * updateDividers. updateDividers walks the visible content children in order and hides dividers
 * that would be first, last or not preceded by visible content. clear empties both containers and
 * the item list.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.AutoLinefeedLayout;

/**
 * 流水的属性列表
 */
public class AttrListView extends LinearLayout {
    /**
     * Kept in the order added; checkable items are counted too.
     */
    private List<AttrItem2> attrs = new ArrayList<AttrItem2>();
    private LinearLayout attrContainer;
    private AutoLinefeedLayout handleLayout;

    public AttrListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.transaction_add_attr_list, this, true);
        findViews();
    }

    /**
     * Returns null for views whose id has no resource entry name, which is how unnamed views are
     * recognised.
     */
    private String getResourceName(View view) {
        try {
            return getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException er) {
            return null;
        }
    }

    private void addViewAt(ViewGroup viewGroup, View view, int index) {
        // Example: index 5 with 2 children appends at position 2.
        viewGroup.addView(view, ((index > viewGroup.getChildCount()) ? viewGroup.getChildCount() : index));
    }

    private void findViews() {
        attrContainer = (LinearLayout) findViewById(R.id.attr_ll);
        handleLayout = (AutoLinefeedLayout) findViewById(R.id.handle_ll);
        handleLayout.setDividerHorizontal(DensityUtils.dpToPx(getContext(), 12.0F));
        handleLayout.setDividerVertical(DensityUtils.dpToPx(getContext(), 12.0F));
    }

    /**
     * 是否含有显示图片
     */
    private boolean hasVisibleImage() {
        // Only the first ImageAttrView found decides the result.
        for (int k = 0; k < attrContainer.getChildCount(); k++) {
            View view = attrContainer.getChildAt(k);
            if (view instanceof ImageAttrView) {
                ImageAttrView imageAttrView = (ImageAttrView) view;
                return imageAttrView.hasImages();
            }
        }
        return false;
    }

    /**
     * 所有可见属性项中可见内容里的子控件
     */
    private List<View> getViews() {
        // Each child of attrContainer is cast to a ViewGroup whose first child is its content
        // group. Only children of visible rows with visible content are collected, in layout
        // order.
        List<View> views = new ArrayList<View>();
        for (int k = 0; k < attrContainer.getChildCount(); k++) {
            ViewGroup attrLL = (ViewGroup) attrContainer.getChildAt(k);
            if (attrLL.getVisibility() != View.VISIBLE) {
                continue;
            }
            ViewGroup contentLL = (ViewGroup) attrLL.getChildAt(0);
            if (contentLL.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < contentLL.getChildCount(); i++) {
                    views.add(contentLL.getChildAt(i));
                }
            }
        }
        return views;
    }

    /**
     * 刷新
     */
    public void refresh() {
        for (int i = 0; i < attrs.size(); i++) {
            AttrItem2 itemLayout = attrs.get(i);
            itemLayout.refreshValue();
        }

        updateDividers();
    }

    /**
     * 增加属性项
     */
    public void addAttr(AttrItem2 attr) {
        // A checkable view goes only into the handle layout and gets no divider handling.
        if (attr.getCheckableView() != null) {
            addViewAt(handleLayout, attr.getCheckableView(), attr.getGroupId());
        } else {
            addViewAt(attrContainer, attr.getAttrItemView(), attr.getItemId());
            if (attr.getHandleItemView() != null) {
                addViewAt(handleLayout, attr.getHandleItemView(), attr.getGroupId());
            }
            // 第一个属性项不显示分割线
            if (attrs.isEmpty()) {
                // The first-row rule depends on attrs being empty, so a row added after a
                // checkable item keeps its divider.
                attr.showDivider(false);
            }
        }
        attrs.add(attr);
    }

    public void addItem(AttrItem2 attr) {
        addAttr(attr);
    }

    /**
     * 隐藏重复的以及最开头、最结尾的分隔线
     */
    public void updateDividers() {
        // preView holds the last visible non-divider view since the last divider shown; a divider
        // is shown only when preView is set and it is neither first nor last. Example: [a,
        // x_divider, y_divider, b] shows x_divider, resets preView and hides y_divider. A visible
        // image block with images, or the category content, also resets preView, so a divider
        // directly after them is hidden.
        boolean hasVisibleImage = hasVisibleImage();
        List<View> components = getViews();
        View preView = null;
        for (int i = 0; i < components.size(); i++) {
            View view = components.get(i);

            if ("image_ll".equals(getResourceName(view)) && hasVisibleImage) {
                preView = null;
                continue;
            }

            if ("category_attr_content_ll".equals(getResourceName(view))) {
                preView = null;
                continue;
            }

            String resourceName;
            try {
                resourceName = getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException er) {
                // A view without a named id counts as content when visible.
                if (view.getVisibility() == View.VISIBLE) {
                    preView = view;
                }
                continue;
            }

            if (TextUtils.isEmpty(resourceName)) {
                if (view.getVisibility() == View.VISIBLE) {
                    preView = view;
                }
                continue;
            }

            // Any view whose id name ends with "divider" is treated as a divider.
            if (resourceName.endsWith("divider")) {
                if (i == 0 || i == components.size() - 1 || preView == null) {
                    view.setVisibility(GONE);
                } else {
                    view.setVisibility(VISIBLE);
                    preView = null;
                }
            } else {
                if (view.getVisibility() == View.VISIBLE) {
                    preView = view;
                }
            }
        }
    }

    /**
     * 容器内内容清空
     */
    public void clear() {
        // Views and items are dropped together so later addAttr calls start from empty positions
        // and hide the first row's divider again.
        attrContainer.removeAllViews();
        handleLayout.removeAllViews();
        attrs.clear();
    }

}
