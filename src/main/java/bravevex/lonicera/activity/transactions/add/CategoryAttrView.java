/*
 * Shows up to a capped number of categories as a three-column grid of chips, followed by an "all"
 * chip, and tracks one selected category. A category counts as selected when its hidden field is
 * true, and that field is set on the caller's Category objects themselves. The adapter reads the
 * flag to stroke and colour the selected chip by transaction type. setCategories builds the list
 * and should run before setCategory, which places the choice relative to the trailing "all" entry.
 * Tapping a chip calls setCategory and then the select listener; tapping the "all" chip (id -2)
 * only calls onAllSelected.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.MonoLinearView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 分类属性编辑View
 */
public class CategoryAttrView extends LinearLayout {

    private TextView nameView;
    private MonoLinearView categoryView;

    private View dividerView;

    private BaseAdapter adapter;

    /**
     * The working list holds at most maxCount supplied categories, plus an inserted selection,
     * with the id -2 "all" entry kept last once setCategories has run.
     */
    private List<Category> categories = new ArrayList<>();

    private CategorySelectListener selectListener;

    /**
     * Set by setCategories; used as the type of the "no category" placeholder that setCategory
     * creates for a null choice.
     */
    private TransactionType categoryType;

    /**
     * Defaults to 9. setMaxCount affects only later calls to setCategories and setCategory.
     */
    private int maxCount = 9;

    /**
     * Built once in the constructor and reused as the background of the "all" chip on every bind.
     */
    private final Drawable allBackground;

    public CategoryAttrView(Context context) {
        this(context, null);
    }

    public CategoryAttrView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoryAttrView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.transaction_add_attr_category, this, true);

        // Built before initViews, which attaches the adapter whose getView reads allBackground.
        this.allBackground = getAllBackground();

        initViews();
    }


    private void initViews() {
        dividerView = findViewById(R.id.divider);

        nameView = (TextView) findViewById(R.id.name_tv);

        categoryView = (MonoLinearView) findViewById(R.id.category_lv);

        int space = DensityUtils.dpToPx(getContext(), 16);
        categoryView.setColumnCount(3);
        categoryView.setDividerHorizontal(space);
        categoryView.setDividerVertical(space);
        adapter = new CategoryAdapter();
        categoryView.setAdapter(adapter);

    }

    /**
     * The hidden field serves as the selection mark, so this returns true once any entry in the
     * working list has been selected.
     */
    private boolean hasSelection() {
        for (int i = 0; i < this.categories.size(); i++) {
            if (this.categories.get(i).hidden) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by id rather than equals. On a match it flags the entry and swaps it to the front:
     * selecting id 7 at index 3 of [a,b,c,7,all] gives [7,b,c,a,all]. Returns false for null or
     * when nothing matches.
     */
    private boolean selectExisting(Category category) {
        if (category == null) {
            return false;
        }
        for (int i = 0; i < this.categories.size(); i++) {
            Category c = this.categories.get(i);
            if (c.id == category.id) {
                c.hidden = true;
                Collections.swap(this.categories, 0, i);
                return true;
            }
        }
        return false;
    }


    /**
     * Pressed state is filled with the divider colour; the default state only has a 1px stroke of
     * it; both have 16dp corners. The pressed state is added first because StateListDrawable picks
     * the first matching set, and the empty set matches every state.
     */
    private Drawable getAllBackground() {
        StateListDrawable drawable = new StateListDrawable();

        GradientDrawable pressedShape = new GradientDrawable();
        pressedShape.setCornerRadius(DensityUtils.dpToPx(getContext(), 16));
        pressedShape.setColor(getContext().getResources().getColor(R.color.skin_content_divider));
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressedShape);

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(DensityUtils.dpToPx(getContext(), 16));
        shape.setStroke(1, getContext().getResources().getColor(R.color.skin_content_divider));
        drawable.addState(new int[]{}, shape);

        return drawable;
    }


    public void setCategories(List<Category> categories, TransactionType type) {
        this.categoryType = type;
        // Copies only the first maxCount entries. For example, 12 supplied with maxCount 9 keeps
        // indices 0–8, and appending the "all" entry gives 10 items. A null or empty list leaves
        // just the "all" entry.
        this.categories.clear();
        if (categories != null && !categories.isEmpty()) {
            for (int i = 0; i < Math.min(this.maxCount, categories.size()); i++) {
                this.categories.add(categories.get(i));
            }
        }
        Category allCategory = new Category();
        allCategory.id = -2;
        allCategory.name = getContext().getResources().getString(R.string.com_whole);
        this.categories.add(allCategory);

        adapter.notifyDataSetChanged();
    }

    public void setCategory(Category category) {
        // Read before any change, because selectExisting itself sets a hidden flag.
        boolean hasSelected = hasSelection();

        // On the first selection of a category already in the list, this flags it, moves it to the
        // front and stops. Once something is selected, later choices go through the
        // insert-and-reflag path below.
        if (!hasSelected && selectExisting(category)) {
            adapter.notifyDataSetChanged();
            return;
        }

        // A null choice becomes a placeholder with id -1 and the "no category" name.
        if (category == null) {
            category = new Category();
            category.id = -1;
            category.name = getContext().getResources().getString(R.string.app_no_category);
            category.type = this.categoryType;
        }

        // contains uses Category.equals, unlike the id match in selectExisting.
        if (!this.categories.contains(category)) {
            if (!hasSelected) {
                this.categories.add(0, category);
            } else {
                // Keeps the list size steady once it is full. With maxCount 9 and 10 items, index
                // 7 is removed (leaving 9), and the new category goes in at index 8 just before
                // "all", making 10 again.
                if (this.categories.size() >= this.maxCount) {
                    this.categories.remove(maxCount - 2);
                }
                this.categories.add(this.categories.size() - 1, category);
            }
        }

        // Reflags every entry so only those equal to the choice stay marked. It also drops the id
        // -1 placeholder whenever a real category is chosen; i-- makes up for the shift after a
        // removal.
        for (int i = 0; i < this.categories.size(); i++) {
            Category c = this.categories.get(i);
            c.hidden = c.equals(category);
            if ((c.id == -1) && (category.id != -1)) {
                this.categories.remove(i);
                i--;
            }
        }

        adapter.notifyDataSetChanged();
    }

    public void setDivider(boolean visible) {
        dividerView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDividerHeight(int height) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (dividerView.getLayoutParams());
        params.height = height;
        dividerView.setLayoutParams(params);
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setName(int nameResId) {
        nameView.setText(nameResId);
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setOnCategorySelectedListener(CategorySelectListener listener) {
        this.selectListener = listener;
    }

    public interface CategorySelectListener {
        void onCategorySelected(Category category);

        void onAllSelected();
    }

    /**
     * Builds chip views straight from the working list; getItemId is just the position.
     */
    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new view on every call and ignores convertView. Inflating with a null
            // parent means the item root's layout_* attributes are not applied.
            View itemView = LayoutInflater.from(getContext()).inflate(R.layout.transaction_add_attr_category_item, null);

            final Category category = categories.get(position);

            TextView categoryTextView = (TextView) itemView.findViewById(R.id.category_tv);
            categoryTextView.setText(category.name);

            // A tap on the "all" chip reports onAllSelected and returns without touching the
            // selection.
            itemView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (category.id == -2) {
                        if (selectListener != null) {
                            selectListener.onAllSelected();
                        }
                        return;
                    }

                    setCategory(category);
                    if (selectListener != null) {
                        selectListener.onCategorySelected(category);
                    }
                    // setCategory has already refreshed the grid; this second refresh runs after
                    // the listener, so any list changes the listener makes also show.
                    adapter.notifyDataSetChanged();
                }
            });

            // mutate() gives this chip its own drawable state, so setting its stroke does not
            // affect other chips that use the same resource.
            GradientDrawable shape = (GradientDrawable) getResources().getDrawable(R.drawable.app_shape_stroke_round).mutate();
            if (category.id == -2) {
                ViewCompat.setBackground(categoryTextView, allBackground);
                categoryTextView.setTextColor(getContext().getResources().getColor(R.color.skin_content_foreground_hint));
            } else {
                // A selected chip takes its stroke and text colour from the category type: green
                // for INCOME, sky blue for TRANSFER and red for any other type.
                if (category.hidden) {
                    int shapeColor = getContext().getResources().getColor(
                            category.type == TransactionType.INCOME ? R.color.green
                                    : category.type == TransactionType.TRANSFER ? R.color.sky_blue : R.color.red
                    );
                    shape.setStroke(1, shapeColor);
                    categoryTextView.setTextColor(shapeColor);
                } else {
                    shape.setStroke(1, getContext().getResources().getColor(R.color.skin_content_divider));
                    categoryTextView.setTextColor(getContext().getResources().getColor(R.color.skin_content_foreground));
                }
                ViewCompat.setBackground(categoryTextView, shape);
            }

            return itemView;
        }

    }
}
