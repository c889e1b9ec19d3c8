/*
 * Lets the user pick a transaction category from a searchable list that holds recently used
 * categories and all categories of one transaction type. refreshData loads both lists from the
 * database. updateView then merges them, filtered by the search text, into filterCategories, with
 * Integer markers for the "Recents" and "All Categories" headers, and CategoryAdapter renders that
 * list. Tapping a category marks it selected, reports it to the listener and closes the dialog.
 * Each constructor loads data before building views, because initView ends by calling updateView,
 * which reads the loaded lists.
 */
package bravevex.lonicera.activity.transactions;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.db.CategoryDao;
import bravevex.lonicera.utils.TextSpannableUtils;
import bravevex.lonicera.widget.TitleDialog;

/**
 * 分类选择对话框
 *
 */
public class CategoryDialog extends TitleDialog {

    //完整分类列表
    private List<Category> categories = new ArrayList<>();
    //过滤后的分类列表，包括显示Recent，All Categories等项目
    private List<Object> filterCategories = new ArrayList<>();
    //最近使用的分类列表
    private List<Category> recentCategories = new ArrayList<>();
    /**
     * Upper limit on how many recent categories are requested from the database.
     */
    private static final int RECENT_MAX_COUNT = 5;

    /**
     * Header marker values stored boxed in filterCategories; the two values must differ so the
     * adapter can tell the headers apart.
     */
    public final int recent = 1;//Recent
    public final int all = 2;//All Categories


    private ListView categoryLV;//分类列表
    private BaseAdapter adapter;
    private EditText searchET;//搜索
    private OnCategorySelectedListener categorySelectedListener;

    private Activity activity;
    private TextView doneTV;

    private SQLiteDatabase database;//数据库对象

    /**
     * Overwritten by every constructor; it picks which categories CategoryDao returns.
     */
    private TransactionType type = TransactionType.EXPENSE;

    //构造方法
    public CategoryDialog(Activity context, int theme, SQLiteDatabase database, TransactionType type) {
        super(context, theme);
        this.activity = context;
        this.database = database;
        this.type = type;
        // Must run before initView, whose final updateView reads the lists filled here.
        refreshData();
        initView();
    }

    //构造方法
    public CategoryDialog(Activity context, SQLiteDatabase database, TransactionType type) {
        super(context);
        this.activity = context;
        this.database = database;
        this.type = type;
        refreshData();
        initView();
    }

    //构造方法
    public CategoryDialog(Activity context, boolean cancelable, DialogInterface.OnCancelListener cancelListener,
                          SQLiteDatabase database, TransactionType type) {
        super(context, cancelable, cancelListener);
        this.activity = context;
        this.database = database;
        this.type = type;
        refreshData();
        initView();
    }

    /**
     * 设置分类类型
     *
     * @param type 分类类型
     */
    public void setType(TransactionType type) {
        // Only stores the type; the shown lists keep the old type until refreshView is called.
        this.type = type;
    }

    //刷新数据
    private void refreshData() {
        // Builds categories as each top-level category followed directly by its children, an order
        // that updateView depends on to pair children with their parent.
        categories.clear();
        List<Category> oriCategories = CategoryDao.getTopCategories(database, type);//一级分类
        if (oriCategories != null && !oriCategories.isEmpty()) {
            for (int j = 0; j < oriCategories.size(); j++) {
                Category parent = oriCategories.get(j);
                categories.add(parent);
                if (isUseSecondaryCategory()) {//获取二级分类
                    List<Category> childList = CategoryDao.getChildren(database, parent.id);
                    if (childList == null || childList.isEmpty()) {
                        continue;
                    }

                    categories.addAll(childList);
                }
            }
        }

        recentCategories.clear();
        //最近使用的类别
        List<Category> recents = CategoryDao.getRecents(database, type, RECENT_MAX_COUNT, isUseSecondaryCategory());
        if (recents == null || recents.isEmpty()) {//没有最近使用的分类
            // recentCategories was already cleared, so it stays empty in this case.
            return;
        }
        recentCategories.addAll(recents);
    }

    /**
     * 刷新视图
     */
    public void refreshView() {
        refreshData();
        updateView();
    }

    //初始化视图
    private void initView() {
        setTitle(R.string.app_category);
        setContentView(R.layout.transaction_category_dialog);
        // Keeps the soft keyboard closed when the dialog opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        categoryLV = (ListView) findViewById(R.id.category_lv);
        searchET = (EditText) findViewById(R.id.search_et);

        adapter = new CategoryAdapter();
        categoryLV.setAdapter(adapter);

        searchET.addTextChangedListener(new TextWatcher() {//搜索内容变化
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters the list after every edit of the search text.
                updateView();
            }
        });

        doneTV = (TextView) findViewById(R.id.done_tv);
        doneTV.setOnClickListener(new View.OnClickListener() {//跳转到分类管理页面
            @Override
            public void onClick(View v) {
                PageRouter.jumpToCategory(activity);
                dismiss();
            }
        });
        updateView();//更新视图
    }

    /**
     * 是否使用二级分类
     *
     * @return true表示使用
     */
    public boolean isUseSecondaryCategory() {
        // The activity must be a BaseActivity even though the constructors accept any Activity, or
        // this cast throws.
        return ((BaseActivity) activity).getPersonalizedPrefs().isUseSecondaryCategory();
    }

    /**
     * Trimmed search text shared by updateView and the row highlighting; it is null after dismiss.
     */
    private String pattern;//搜索内容

    //更新视图
    private void updateView() {
        filterCategories.clear();
        // An empty pattern matches every name, since contains("") is always true.
        pattern = searchET.getText().toString().trim();

        int recentCategoriesFilterIndex = 0;//最近访问的分类，匹配的分类数
        for (int i = 0; i < recentCategories.size(); ++i) {//遍历最近访问的分类
            Category category = recentCategories.get(i);
            category.mRecent = true;
            String filterName;
            //显示父级分类名,  名称+父级分类名称 Supermarket    Food
            if (category.mRecent && !TextUtils.isEmpty(category.nParentName)) {
                filterName = category.name + "    " + category.nParentName;
            } else {//显示分类名, 分类名称  Food
                filterName = category.name;
            }
            // This match is case-sensitive: "food" does not match "Food".
            if (filterName.contains(pattern)) {//当前分类和搜索内容匹配，则放入最近访问过的分类中
                ++recentCategoriesFilterIndex;
                filterCategories.add(category);
            }
        }

        if (recentCategoriesFilterIndex > 0) {//有最近使用过的分类
            // The Recents header goes at index 0 only when at least one recent category matched,
            // which shifts those rows down by one.
            filterCategories.add(0, recent);//Recents
        }

        // Position for the All Categories header, right after the recents block; with two matching
        // recents the list is [Recents, r1, r2], so this is 3.
        int allCategoriesFilterIndex = filterCategories.size();//All Categories标题的插入位置
        Category parentCategory = null;//父级分类
        boolean hasParentMatched = false;//父级分类与搜索内容是否匹配
        for (int i = 0; i < categories.size(); ++i) {//遍历所有分类
            Category category = categories.get(i);

            // A positive parentId marks a child category, which always comes after its parent in
            // categories.
            if (category.parentId > 0) {//该分类是二级分类
                if (hasParentMatched) {//父级分类与搜索内容匹配，则其子分类全部显示
                    filterCategories.add(category);
                } else if (category.name.contains(pattern)) {//如果父级分类和搜索内容不匹配，则当前分类的名称中有匹配内容的将显示出来
                    if (parentCategory != null && !filterCategories.contains(parentCategory)) {
                        filterCategories.add(parentCategory);
                        parentCategory = null;
                    }
                    filterCategories.add(category);
                }
            } else {//该分类为一级分类
                // Each top-level category resets the parent state, so matches never carry over to
                // the next group.
                hasParentMatched = false;
                parentCategory = null;
                if (category.name.contains(pattern)) {//搜索内容和一级分类匹配,则该一级分类及其子分类将显示
                    filterCategories.add(category);
                    hasParentMatched = true;
                } else {//搜索内容和一级分类不匹配，将该一级分类暂不显示
                    parentCategory = category;
                    hasParentMatched = false;
                }
            }
        }

        // The All Categories header is added only when the Recents header exists and at least one
        // category follows the recents block; without recents no header is shown.
        if (filterCategories.size() > allCategoriesFilterIndex && filterCategories.contains(recent)) {//有Recents分类
            filterCategories.add(allCategoriesFilterIndex, all);//All Categories
        }

        adapter.notifyDataSetChanged();
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filterCategories.size();
        }

        @Override
        public Object getItem(int i) {
            return filterCategories.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View item;
            Object obj = filterCategories.get(i);
            if (obj instanceof Category) {//分类项
                item = initCategoryItemView(view, (Category) obj);
            } else if (obj instanceof Integer) {//分组标题项
                item = initGroupItemView(view, (Integer) obj);
            } else {
                // filterCategories holds only Category objects and Integer header markers;
                // anything else is an error.
                throw new InternalError("unknown item:" + obj);
            }
            return item;
        }

        //添加分类项子项视图
        private View initCategoryItemView(View convertView, final Category category) {
            View item;

            // Only rows inflated for categories carry a tag, so header rows are never recycled as
            // category rows.
            if (convertView != null && convertView.getTag() != null &&
                    (convertView.getTag() instanceof Category)) {
                item = convertView;
            } else {
                item = LayoutInflater.from(getContext()).inflate(R.layout.transaction_category_list_item, null);
                item.setTag(category);
            }
            TextView nameTV = (TextView) item.findViewById(R.id.name_tv);// 分类名称
            ImageView shiftIV = (ImageView) item.findViewById(R.id.shift_iv);
            TextView rightTV = (TextView) item.findViewById(R.id.right_tv);// 确认图标

            String category_name;
            //显示父级分类名,  名称+父级分类名称 Supermarket    Food
            if (category.mRecent && !TextUtils.isEmpty(category.nParentName)) {
                category_name = category.name + "    " + category.nParentName;
            } else {// 显示分类名, 分类名称  Food
                category_name = category.name;
            }
            // With no search text, recent rows show only the category-name part in bold, the first
            // name.length() characters.
            if (TextUtils.isEmpty(pattern)) {
                if (category.mRecent) {
                    SpannableString ss = new SpannableString(category_name);
                    TextSpannableUtils.setTextStyle(ss, 0, category.name.length(), Typeface.BOLD);
                    nameTV.setText(ss);

                } else {
                    nameTV.setText(category_name);
                }
            } else {
                // Highlighting is case-insensitive in the default locale; "Supermarket    Food"
                // with pattern "food" gives index 15, and 4 characters are highlighted.
                int firstIndex = category_name.toUpperCase(Locale.getDefault()).indexOf(pattern.toUpperCase(Locale.getDefault()));// pattern匹配的首次位置
                if (firstIndex >= 0) {
                    SpannableString ss = new SpannableString(category_name);
                    TextSpannableUtils.setBackgroundColor(ss, firstIndex, pattern.length(), getContext().getResources().getColor(R.color.trans_filter_pattern_bg));
                    if (category.mRecent) {
                        TextSpannableUtils.setTextStyle(ss, 0, category.name.length(), Typeface.BOLD);
                    }
                    nameTV.setText(ss);
                } else {
                    // Rows with no match, such as a parent shown only because a child matched, get
                    // no highlight.
                    if (category.mRecent) {
                        SpannableString ss = new SpannableString(category_name);
                        TextSpannableUtils.setTextStyle(ss, 0, category.name.length(), Typeface.BOLD);
                        nameTV.setText(ss);
                    } else {
                        nameTV.setText(category_name);
                    }
                }
            }
            // Only children in the full list are marked as indented; recent rows show their parent
            // name instead.
            if (category.parentId > 0 && !category.mRecent) {// 二级分类显示缩进标志
                shiftIV.setVisibility(View.VISIBLE);
            } else {
                shiftIV.setVisibility(View.GONE);
            }
            if (category.mSelected) {//选中
                rightTV.setVisibility(View.VISIBLE);
                rightTV.setText("√");
                item.setBackgroundResource(R.color.list_item_selected_bg);
            } else {
                rightTV.setVisibility(View.GONE);
                item.setBackgroundResource(R.drawable.app_dialog_confirm_btn_bg);
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection state is updated before the listener is told, and the dialog
                    // closes even when no listener is set.
                    setSelected(category.id);
                    if (categorySelectedListener != null) {
                        categorySelectedListener.onCategorySelected(category);
                    }
                    dismiss();
                }
            });
            return item;
        }

        //添加分组标题子项视图
        private View initGroupItemView(View convertView, Integer value) {
            // Header rows are inflated fresh every time and never reuse convertView.
            View item = LayoutInflater.from(getContext()).inflate(R.layout.transaction_category_group_item, null);
            TextView groupTV = (TextView) item.findViewById(R.id.group_tv);// 分组名称
            // The Integer is unboxed here, so plain value comparison applies.
            if (value == recent) {
                groupTV.setText(R.string.trans_recents);//最近访问的
            } else if (value == all) {
                groupTV.setText(R.string.trans_all_categories);//所有分类
            } else {
                throw new InternalError("unknown item value:" + value);
            }
            return item;
        }
    }

    /**
     * 设置选中状态
     *
     * @param categoryID 分类ID
     */
    public void setSelected(long categoryID) {
        // Once a recent category matches, the list scrolls to the top, where the Recents block
        // sits, and the scroll in the full-list loop is skipped.
        boolean hasSelected = false;//recentCategories中有选中项
        // 1.  更新最近访问的分类选中状态，所有分类选中状态
        // 2. 选中分类移动到可显示区域
        for (int j = 0; j < recentCategories.size(); ++j) {//遍历最近访问的分类
            Category recentCategory = recentCategories.get(j);
            // Every entry is reassigned, so at most the entries with this id stay selected; an
            // unknown id clears the selection.
            recentCategory.mSelected = recentCategory.id == categoryID;
            if (recentCategory.mSelected) {//最近访问的分类中有选中的
                hasSelected = true;
                categoryLV.setSelection(0);//第一项
            }
        }

        for (int j = 0; j < categories.size(); ++j) {//遍历所有分类
            Category category = categories.get(j);
            category.mSelected = category.id == categoryID;

            if (category.mSelected && !hasSelected) {//最近访问的分类中没有选中项，定位到选中项
                // Scrolls so the row three above the selected one is at the top; a selected row at
                // position 10 gives setSelection(7), while positions below 3 or a filtered-out row
                // (indexOf gives -1) do not scroll.
                int index = filterCategories.indexOf(category) - 3;//选中项在过滤后的列表中的位置
                if (index >= 0) {
                    categoryLV.setSelection(index);
                }
            }
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the text fires afterTextChanged, which runs updateView with an empty pattern,
        // so the next time the dialog opens it shows the full list.
        searchET.setText(null);//重置搜索框
        pattern = null;//重置过滤条件
    }

    public interface OnCategorySelectedListener {

        /**
         * 选中某个分类事件
         *
         * @param category 选中的分类
         */
        void onCategorySelected(Category category);

    }

    //添加选中分类监听器
    public void setOnCategorySelectedListener(OnCategorySelectedListener categorySelectedListener) {
        // May be null; taps then still select the category and close the dialog.
        this.categorySelectedListener = categorySelectedListener;
    }

}
