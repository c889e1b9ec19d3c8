/*
 * Horizontal LinearLayout that builds one child per adapter item, with an optional header and
 * footer and optional divider views between them. setAdapter registers a DataSetObserver, and
 * every data change removes all children and rebuilds them through layoutChildren. The divider and
 * gravity setters only store values, so they take effect on the next rebuild, such as a later
 * setAdapter call or a change notification.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

public class HorizontalListView extends LinearLayout {
    private BaseAdapter adapter;

    private View headerView;
    private View footerView;

    private boolean headerDividersEnabled;
    private boolean footerDividersEnabled;

    private Drawable dividerDrawable;
    /**
     * -1 means unset for resource; dividerColorSet marks the colour as set. Each divider setter
     * clears the other two, so only one source is set.
     */
    private int dividerColor = -1;
    /**
     * Needed because every int, -1 included, is a valid colour value.
     */
    private boolean dividerColorSet;
    private DataSetObserver dataSetObserver;
    private boolean dividerEnabled;
    private int dividerWidth = LayoutParams.WRAP_CONTENT;
    /**
     * Shared by every header and footer divider; built from dividerWidth the first time a divider
     * is created unless the caller has set it.
     */
    private LinearLayout.LayoutParams dividerLayoutParams;
    private int dividerResource = -1;
    private int gravity = Gravity.CENTER_VERTICAL;


    public HorizontalListView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HorizontalListView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
    }


    /**
     * A set colour wins over a resource, and a resource over a drawable; with none set the divider
     * is an empty ImageView.
     */
    private View createDivider() {
        ImageView divider = new ImageView(getContext());
        // dividerWidth is read only here while the params are still null, so setDividerWidth after
        // the first divider has no effect.
        if (dividerLayoutParams == null) dividerLayoutParams = new LayoutParams(dividerWidth, LayoutParams.WRAP_CONTENT);
        divider.setLayoutParams(dividerLayoutParams);

        if (dividerColorSet) {
            divider.setBackgroundColor(dividerColor);
        } else if (dividerResource != -1) {
            divider.setImageResource(dividerResource);
        } else if (dividerDrawable != null) {
            divider.setImageDrawable(dividerDrawable);
        }

        return divider;
    }

    /**
     * Rebuilds from scratch each time and needs a non-null adapter. With a header, header
     * dividers, item dividers and three items the order is header, divider, item 0, divider, item
     * 1, divider, item 2.
     */
    private void layoutChildren() {
        removeAllViews();

        if (headerView != null) {
            addView(headerView);
            if (headerDividersEnabled) addView(createDivider());
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            // Views are requested with no convertView and no parent, so nothing is recycled
            // between rebuilds.
            View child = adapter.getView(i, null, null);
            LayoutParams lps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lps.gravity = gravity;


            // Item dividers go only between items, and use the item's params with its gravity
            // rather than dividerLayoutParams.
            if (dividerEnabled && i > 0) addView(createDivider(), lps);
            addView(child, lps);
        }

        if (footerView != null) {
            if (footerDividersEnabled) addView(createDivider());
            addView(footerView);
        }
    }

    /**
     * Unregisters from the previous adapter before switching so its changes no longer rebuild this
     * view; a null adapter just clears all children.
     */
    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null && dataSetObserver != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
            dataSetObserver = null;
        }
        this.adapter = adapter;

        if (adapter == null) {
            removeAllViews();
        } else {
            dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    layoutChildren();
                }

                @Override
                public void onInvalidated() {
                    layoutChildren();
                }
            };
            adapter.registerDataSetObserver(dataSetObserver);

            layoutChildren();
        }
    }

    public void setDivider(Drawable drawable) {
        this.dividerDrawable = drawable;
        this.dividerResource = -1;
        this.dividerColor = -1;
        this.dividerColorSet = false;
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        this.dividerColorSet = true;
        this.dividerDrawable = null;
        this.dividerResource = -1;
    }

    public void setDividerEnabled(boolean dividerEnabled) {
        this.dividerEnabled = dividerEnabled;
    }

    public void setDividerLayoutParams(LayoutParams dividerLayoutParams) {
        this.dividerLayoutParams = dividerLayoutParams;
    }

    public void setDividerResource(int dividerResource) {
        this.dividerResource = dividerResource;
        this.dividerColor = -1;
        this.dividerColorSet = false;
        this.dividerDrawable = null;
    }

    public void setDividerWidth(int dividerWidth) {
        this.dividerWidth = dividerWidth;
    }


    public void setFooterDividersEnabled(boolean b) {
        this.footerDividersEnabled = b;
    }

    /**
     * Does not call super, so the layout's own gravity is left alone; the value goes into each
     * item's LayoutParams on the next rebuild.
     */
    @Override
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setHeaderDividersEnabled(boolean headerDividersEnabled) {
        this.headerDividersEnabled = headerDividersEnabled;
    }
}
