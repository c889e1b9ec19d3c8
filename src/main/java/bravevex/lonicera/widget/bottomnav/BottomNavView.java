package bravevex.lonicera.widget.bottomnav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部导航栏：addItem 添加各项，build 生成各项的 BottomNavItemView，点击某项即选中它
 */
public class BottomNavView extends LinearLayout {
    private final List<NavItem> items = new ArrayList<>();
    private final List<BottomNavItemView> itemViews = new ArrayList<>();
    private OnItemSelectedListener listener;
    private int selectedPosition = -1;

    private int iconTintColor;
    private int itemTextColor;
    private int itemSelectedColor;
    private int itemBackground;
    private int itemDotColor;
    private int itemBadgeColor;
    private int itemBadgeTextColor;
    private float itemBadgeTextSize;

    public BottomNavView(Context context) {
        this(context, null);
    }

    public BottomNavView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addItem(int iconResId, int titleResId) {
        items.add(new NavItem(iconResId, titleResId));
    }

    /**
     * Creates one view per item, with equal widths, and selects the first.
     */
    public void build() {
        removeAllViews();
        itemViews.clear();
        for (int i = 0; i < items.size(); i++) {
            final NavItem item = items.get(i);
            final BottomNavItemView itemView = new BottomNavItemView(getContext());
            itemView.setPosition(i);
            itemView.setIcon(item.iconResId);
            itemView.setText(item.titleResId);
            if (itemBackground != 0) {
                itemView.setItemBackground(itemBackground);
            }
            itemView.setDotColor(itemDotColor);
            itemView.setBadgeColor(itemBadgeColor);
            itemView.setBadgeTextColor(itemBadgeTextColor);
            if (itemBadgeTextSize > 0) {
                itemView.setBadgeTextSize(itemBadgeTextSize);
            }
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(itemView.getPosition(), true);
                }
            });
            addView(itemView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            itemViews.add(itemView);
        }
        if (!items.isEmpty()) {
            selectItem(0, false);
        }
    }

    /**
     * Marks the item as selected; with notify, the listener hears of it.
     */
    public void selectItem(int position, boolean notify) {
        selectedPosition = position;
        for (int i = 0; i < itemViews.size(); i++) {
            BottomNavItemView itemView = itemViews.get(i);
            if (i == position) {
                itemView.setSelectedColor(itemSelectedColor);
            } else {
                itemView.setIconTintColor(iconTintColor);
                itemView.setTextColor(itemTextColor);
            }
        }
        if (notify && listener != null) {
            listener.onItemSelected(itemViews.get(position), items.get(position));
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getBottomNavItemCount() {
        return items.size();
    }

    public String getItemTitle(int position) {
        return getContext().getString(items.get(position).titleResId);
    }

    /**
     * Shows the red dot on the item.
     */
    public void showBadge(int position) {
        itemViews.get(position).showDot();
    }

    public void hideBadge(int position) {
        itemViews.get(position).hideDot();
        itemViews.get(position).hideBadge();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setIconTintColor(int iconTintColor) {
        this.iconTintColor = iconTintColor;
    }

    public void setItemTextColor(int itemTextColor) {
        this.itemTextColor = itemTextColor;
    }

    public void setItemSelectedColor(int itemSelectedColor) {
        this.itemSelectedColor = itemSelectedColor;
    }

    public void setItemBackground(int itemBackground) {
        this.itemBackground = itemBackground;
    }

    public void setItemDotColor(int itemDotColor) {
        this.itemDotColor = itemDotColor;
    }

    public void setItemBadgeColor(int itemBadgeColor) {
        this.itemBadgeColor = itemBadgeColor;
    }

    public void setItemBadgeTextColor(int itemBadgeTextColor) {
        this.itemBadgeTextColor = itemBadgeTextColor;
    }

    public void setItemBadgeTextSize(float itemBadgeTextSize) {
        this.itemBadgeTextSize = itemBadgeTextSize;
    }

    public static class NavItem {
        public final int iconResId;
        public final int titleResId;

        public NavItem(int iconResId, int titleResId) {
            this.iconResId = iconResId;
            this.titleResId = titleResId;
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(BottomNavItemView selectedView, NavItem item);
    }
}
