/*
 * Builds a vertical list of views from a BaseAdapter, with an optional header and footer and
 * divider views between them. setAdapter registers an observer so each change or invalidation of
 * the adapter runs refreshChildren. refreshChildren removes all children and creates one new view
 * per item, reusing none. Divider settings are read only during that rebuild, so changing them
 * takes effect on the next adapter change or setAdapter call.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class LinearView extends LinearLayout {

    private View headerView;
    private View footerView;
    private boolean headerDividersEnabled;//允许头部分割线
    private boolean footerDividersEnabled;//允许底部分割线
    private Drawable dividerDrawable;//分割线Drawable
    private boolean dividerEnabled;//是否启用分割线
    private BaseAdapter adapter;
    /**
     * -1 is also the int value of opaque white, so dividerColorSet, not this value, records
     * whether a color was chosen.
     */
    private int dividerColor = -1;//分割线颜色
    private boolean dividerColorSet;
    /**
     * -1 means no resource is set.
     */
    private int dividerResource = -1;//分割线资源
    /**
     * One params object shared by every divider; on first use it is created to fill the cross axis
     * of the current orientation.
     */
    private LayoutParams dividerLayoutParams;//分割线布局参数
    private DataSetObserver dataSetObserver;

    public LinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyOrientation();
    }

    /**
     * 创建分割线
     *
     * @return 分割线视图
     */
    private View createDividerView() {
        // Creates a new divider view on each call. The color wins over the resource, which wins
        // over the drawable; each setter below clears the other two, and with none set the divider
        // has no background.
        View view = new View(getContext());
        if (dividerLayoutParams == null) {
            // Under wrap-content along the main axis the divider's thickness comes from its
            // background's minimum size, so a plain color needs explicit params to show.
            dividerLayoutParams = getOrientation() == VERTICAL ? new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT) :
                    new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        view.setLayoutParams(dividerLayoutParams);
        if (dividerColorSet) {
            view.setBackgroundColor(dividerColor);
        } else if (dividerResource != -1) {
            view.setBackgroundResource(dividerResource);
        } else if (dividerDrawable != null) {
            view.setBackgroundDrawable(dividerDrawable);
        }
        return view;
    }

    /**
     * 生成子视图
     */
    private void refreshChildren() {
        // Rebuilds in the order header, header divider, items with dividers between them, footer
        // divider, footer.
        removeAllViews();

        if (headerView != null) {
            addView(headerView);
            if (headerDividersEnabled) {
                addView(createDividerView());
            }
        }

        int childWidth;
        int childHeight;
        int gravity;
        if (getOrientation() == HORIZONTAL) {
            childWidth = LayoutParams.WRAP_CONTENT;
            childHeight = LayoutParams.MATCH_PARENT;
            gravity = Gravity.CENTER_VERTICAL;

        } else {
            childWidth = LayoutParams.MATCH_PARENT;
            childHeight = LayoutParams.WRAP_CONTENT;
            gravity = Gravity.CENTER_HORIZONTAL;
        }
        // All items share these params, filling the cross axis and centered on it.
        LayoutParams params = new LayoutParams(childWidth, childHeight);
        params.gravity = gravity;
        // adapter is non-null here because setAdapter returns before calling this when it is null.
        for (int i = 0; i < adapter.getCount(); i++) {
            // No convertView or parent is passed, so the adapter creates a fresh view for each
            // item.
            View view = adapter.getView(i, null, null);
            addView(view, params);

            // Dividers go only between items, never after the last; header and footer dividers
            // follow their own flags, not dividerEnabled.
            if (dividerEnabled && i != adapter.getCount() - 1) {
                addView(createDividerView());
            }
        }

        if (footerView != null) {
            if (footerDividersEnabled) {
                addView(createDividerView());
            }
            addView(footerView);
        }
    }

    public void setAdapter(BaseAdapter adapter) {
        // Detaches from the old adapter first so its changes stop rebuilding this view.
        if (this.adapter != null && dataSetObserver != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        // A null adapter leaves the view empty, header and footer included.
        if (adapter == null) {
            removeAllViews();
            return;
        }

        dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshChildren();
            }

            @Override
            public void onInvalidated() {
                refreshChildren();
            }
        };
        adapter.registerDataSetObserver(dataSetObserver);

        refreshChildren();
    }

    private void applyOrientation() {
        // Orientation is forced to vertical at construction, overriding the layout attributes.
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * 设置分割线
     *
     * @param divider 分割线Drawable
     */
    public void setDivider(Drawable divider) {
        this.dividerDrawable = divider;
        dividerResource = -1;
        dividerColor = -1;
        dividerColorSet = false;
    }

    /**
     * 设置分割线颜色
     *
     * @param color 颜色值
     */
    public void setDividerColor(int color) {
        dividerColor = color;
        dividerColorSet = true;
        dividerDrawable = null;
        dividerResource = -1;
    }

    /**
     * 设置分割线是否启用
     *
     * @param dividerEnabled 是否启用分割线
     */
    public void setDividerEnabled(boolean dividerEnabled) {
        this.dividerEnabled = dividerEnabled;
    }

    /**
     * 设置分割线布局参数
     *
     * @param dividerLayoutParams 布局参数
     */
    public void setDividerLayoutParams(LayoutParams dividerLayoutParams) {
        this.dividerLayoutParams = dividerLayoutParams;
    }

    /**
     * 设置分割线资源
     *
     * @param resource 资源ID
     */
    public void setDividerResource(int resource) {
        dividerResource = resource;
        dividerColor = -1;
        dividerColorSet = false;
        dividerDrawable = null;
    }

    /**
     * 设置底部分割线是否可用
     *
     * @param footerDividersEnabled 是否可用
     */
    public void setFooterDividersEnabled(boolean footerDividersEnabled) {
        this.footerDividersEnabled = footerDividersEnabled;
    }

    /**
     * 设置头部分割线是否可用
     *
     * @param headerDividersEnabled 是否可用
     */
    public void setHeaderDividersEnabled(boolean headerDividersEnabled) {
        this.headerDividersEnabled = headerDividersEnabled;
    }
}
