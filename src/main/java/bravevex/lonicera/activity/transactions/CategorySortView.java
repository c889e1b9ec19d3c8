/*
 * Shows a wrapping row of sort-option chips: the four SortType values in a fixed order, plus one
 * extra text chip whenever customItem is non-empty. refresh discards and recreates every chip
 * through createCategoryView. Each chip is highlighted when it equals selectedCategory. A click on
 * a chip records the selection, notifies either the CategorySelectListener (for a SortType chip)
 * or customClickListener (for the text chip), then rebuilds the row. setCurrent and setCustomItem
 * change this shared state and rebuild at once.
 */
package bravevex.lonicera.activity.transactions;


import bravevex.lonicera.R;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import bravevex.lonicera.widget.AutoLinefeedLayout;

import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.model.SortType;

/**
 * 类别排序视图
 *
 */
public class CategorySortView extends AutoLinefeedLayout {

    /**
     * Holds either a SortType or the customItem string; createCategoryView compares each chip
     * against it with equals, and null leaves every chip unhighlighted.
     */
    public Object selectedCategory;

    public String customItem;

    public OnClickListener customClickListener;

    public CategorySelectListener listener;

    public CategorySortView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategorySortView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setDividerHorizontal(DensityUtils.dpToPx(context, 8f));
        setDividerVertical(DensityUtils.dpToPx(context, 8f));
    }

    /**
     * Builds one chip. category must be a SortType or a String, since any other type fails the
     * String cast for the label. The text size depends only on whether customItem is set, so all
     * chips, SortType ones included, shrink to smallItemTextSize while the extra chip exists.
     */
    public final View createCategoryView(final Object category) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.categorysortitem, null);

        TextView categoryTextView = (TextView) view.findViewById(R.id.text);
        if (category instanceof SortType) {
            categoryTextView.setText(((SortType) category).getName(getContext()));
        } else {
            categoryTextView.setText((String) category);
        }
        // Called on category, so category must be non-null; selectedCategory may be null.
        if (category.equals(selectedCategory)) {
            categoryTextView.setTextColor(getContext().getResources().getColor(R.color.textPrimary));
            categoryTextView.setBackground(DrawableFactory.createRoundedDrawable(getContext(), getContext().getResources().getColor(R.color.selectedBackground)));
        } else {
            categoryTextView.setTextColor(getContext().getResources().getColor(R.color.textSecondary));
            categoryTextView.setBackground(null);
        }
        if (TextUtils.isEmpty(customItem)) {
            categoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.itemTextSize));
        } else {
            categoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.smallItemTextSize));
        }

        categoryTextView.setOnClickListener(new ThrottledClickListener() {

            @Override
            public void onThrottledClick(View v) {
                // The whole click is ignored while no CategorySelectListener is set, even on the
                // custom chip whose callback is customClickListener.
                if (listener != null) {
                    selectedCategory = category;
                    if (category instanceof SortType) {
                        listener.onCategorySelected((SortType) category);
                    } else if (customClickListener != null) {
                        customClickListener.onClick(v);
                    }
                    // Rebuilding is what moves the highlight to the chip just clicked, because
                    // highlight state is only applied when chips are created.
                    refresh();
                }
            }
        });

        return view;
    }

    /**
     * Chips are always added in the order COUNT, TIME, NAME, CUSTOM, with the custom text chip
     * last.
     */
    public void refresh() {
        removeAllViews();

        View countView = createCategoryView(SortType.COUNT);
        addView(countView);
        View timeView = createCategoryView(SortType.TIME);
        addView(timeView);
        View nameView = createCategoryView(SortType.NAME);
        addView(nameView);
        View custormView = createCategoryView(SortType.CUSTOM);
        addView(custormView);

        if (!TextUtils.isEmpty(customItem)) {
            View customSortView = createCategoryView(customItem);
            addView(customSortView);
        }
    }

    /**
     * A null or empty customItem removes the extra chip on this refresh and restores the larger
     * text size.
     */
    public void setCustomItem(String customItem, OnClickListener customClickListener) {
        this.customItem = customItem;
        this.customClickListener = customClickListener;
        refresh();
    }

    /**
     * 设置当前选中的类别
     */
    public void setCurrent(SortType category) {
        this.selectedCategory = category;
        refresh();
    }

    /**
     * 设置类别选择监听器
     */
    public void setListener(CategorySelectListener listener) {
        // Does not refresh; the click handlers read this field when clicked, so a listener set
        // after the chips exist still takes effect.
        this.listener = listener;
    }

    /**
     * 类别选择监听器
     */
    public interface CategorySelectListener {
        /**
         * 选择类别
         */
        void onCategorySelected(SortType category);
    }

}
