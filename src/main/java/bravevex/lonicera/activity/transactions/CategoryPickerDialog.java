/*
 * Shows a searchable list of transaction categories for one transaction type and reports the
 * chosen one to a CategorySelectListener. loadCategories fills recentCategories (up to five,
 * chosen by amount closeness or by recent access) and allCategories from CategoryDao.
 * filterCategories combines those lists with the search text into displayItems, which holds every
 * match, and filteredItems, which holds only the rows shown, with Integer header values between
 * sections. The adapter renders filteredItems, and toggling a parent rebuilds filteredItems
 * through updateGroupVisibility. Picking the create row inserts or re-shows a top-level category
 * before reporting it. Category flags such as archived, dirty, locked, expanded and synced hold
 * per-row display state here.
 */
package bravevex.lonicera.activity.transactions;

import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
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

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.WideTitleDialog;

/**
 * @Description 交易类别选择对话框
 */
public class CategoryPickerDialog extends WideTitleDialog {
    /**
     * 最近使用的交易类别列表
     */
    private List<Category> recentCategories = new ArrayList<>();

    /**
     * 所有的交易类别列表（从本地数据库查询出来并分过组的）
     */
    private List<Category> allCategories = new ArrayList<>();

    /**
     * 与关键字匹配的全部项（包括已折叠的子类别）
     */
    private List<Object> displayItems = new ArrayList<>();

    /**
     * 实际显示在列表框中的项（不含已折叠的子类别）
     */
    private List<Object> filteredItems = new ArrayList<>();

    /**
     * Renders filteredItems; it is created in initViews before the first filterCategories call,
     * which notifies it.
     */
    private BaseAdapter adapter;
    private TransactionType type;
    /**
     * 分组标题项的类型值
     */
    private final int groupCreate = 0;
    /**
     * Header values are stored as boxed Integers in the item lists, so getView and
     * updateGroupVisibility tell headers from categories with instanceof.
     */
    private final int groupRecent = 1;
    private final int groupAll = 2;
    /**
     * Optional; when it is null, a click still dismisses the dialog and a created category is
     * still saved.
     */
    private CategorySelectListener listener;
    /**
     * 金额，根据金额进行类别的排序/过滤
     */
    private final double amount;
    /**
     * Passed unchanged to both recent-category queries; the short constructor passes null.
     */
    private final List<Long> ids;
    /**
     * 是否根据金额进行类别的排序/过滤
     */
    private final boolean filterByAmount;
    private EditText searchEdit;
    /**
     * 列表控件
     */
    private ListView listView;
    /**
     * Trimmed search text set by filterCategories; it also names the create row, and dismiss
     * resets it to null.
     */
    private String keyword;
    private BaseActivity activity;
    private SQLiteDatabase database;
    /**
     * 为true时展开箭头可单独点击，且查询最近类别时与非支出类型同样处理
     */
    private boolean allowAllTypes;

    /**
     * 构造函数
     *
     * @param activity     界面
     * @param database     数据库
     * @param type         交易类型
     * @param amount       金额，根据金额进行类别的排序/过滤
     * @param ids          查询最近类别时使用的id列表
     * @param filterByAmount 是否根据金额进行类别的排序/过滤
     * @param allowAllTypes  为true时展开箭头可单独点击，且查询最近类别时与非支出类型同样处理
     */
    public CategoryPickerDialog(final BaseActivity activity, SQLiteDatabase database, TransactionType type, double amount, List<Long> ids, boolean filterByAmount, boolean allowAllTypes) {
        // loadCategories must run before initViews, because initViews ends with filterCategories,
        // which reads both category lists.
        super(activity);
        this.activity = activity;
        this.database = database;
        this.type = type;
        this.amount = amount;
        this.ids = ids;
        this.filterByAmount = filterByAmount;
        this.allowAllTypes = allowAllTypes;
        loadCategories();
        initViews();
    }

    /**
     * 构造函数
     *
     * @param activity       界面
     * @param database       数据库
     * @param type           交易类型
     * @param allowAllTypes  为true时展开箭头可单独点击，且查询最近类别时与非支出类型同样处理
     */
    public CategoryPickerDialog(final BaseActivity activity, SQLiteDatabase database, TransactionType type, boolean allowAllTypes) {
        // Amount 0, no ids and filterByAmount false, so the recents come from
        // findRecentlyAccessed.
        this(activity, database, type, 0, null, false, allowAllTypes);
    }


    /**
     * 查找或创建类别
     *
     * @param type       类别类型
     * @param parent     父类别
     * @param categoryName 类别名称
     * @return 如果创建成功或将隐藏的类别恢复显示，则返回类别；如果重名，则返回null
     */
    private Category findOrCreateCategory(final TransactionType type, final long parent, final String categoryName) {
        // A positive parent searches among that parent's children; zero or negative searches the
        // top level, as the create row does with -1.
        Category category = parent > 0 ? CategoryDao.findByTypeParentName(database, type, parent, categoryName) : CategoryDao.findTopLevelByName(database, type, categoryName);
        if (category == null) {
            // The new category's index is the current sibling count; for example, 4 existing
            // top-level categories give index 4.
            int index = parent > 0 ? CategoryDao.countChildren(database, parent) : CategoryDao.countTopLevel(database);
            category = new Category(CategoryDao.generateUniqueId(database), categoryName, type, index, parent);
            CategoryDao.insert(database, category);
            return category;
        }

        // A hidden category with the same name is made visible instead of being duplicated, and
        // updateTime is stored in Unix seconds.
        if (category.defaultVisibility.equals(Visibility.INVISIBLE)) {
            category.defaultVisibility = Visibility.VISIBLE;
            category.updateTime = (int) (System.currentTimeMillis() / 1000);
            CategoryDao.update(database, category);
            return category;
        }

        // A visible category with this name already exists; the caller shows a duplicate-name
        // toast for this null.
        return null;
    }

    /**
     * 根据父类别的展开状态，从displayItems重新生成filteredItems列表
     *
     * @param changedCategory 展开状态被切换的父类别
     */
    private void updateGroupVisibility(Category changedCategory) {
        // Only categories flagged dirty can be toggled; filterCategories sets that flag on parents
        // that have children.
        if (changedCategory == null || !changedCategory.dirty || displayItems == null
                || displayItems.isEmpty()) {
            return;
        }

        filteredItems.clear();
        for (int i = 0; i < displayItems.size(); i++) {
            Object obj = displayItems.get(i);
            if (obj instanceof Integer) {
                // 分组标题
                filteredItems.add(obj);
                continue;
            }
            if (!(obj instanceof Category)) {
                continue;
            }
            Category category = (Category) obj;
            // A row whose lastUsed equals the toggled category's id takes its locked value, so the
            // children open when the parent is locked and close when it is not.
            if (category.lastUsed == changedCategory.id) {
                category.expanded = changedCategory.locked;
            }

            // Rows with lastUsed > 0 stay hidden while collapsed, unless they are the create row
            // (synced) or a recent row (archived).
            if (category.lastUsed > 0 && !category.expanded && !category.synced && !category.archived) {
                continue;
            }
            filteredItems.add(category);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 从本地数据库里查询出最近使用的5个以及全部类别，并分好组
     */
    private void loadCategories() {
        allCategories.clear();
        // isSecondaryCategoryOpen is passed to both list queries and is read from the activity's
        // sync settings.
        List<Category> categories = CategoryDao.listGroupedByParent(database, type, isSecondaryCategoryOpen());
        if (categories != null && !categories.isEmpty()) {
            allCategories.addAll(categories);
        }

        recentCategories.clear();
        List<Category> recentlyCategories;
        if (filterByAmount) {
            // The boolean argument is true when allowAllTypes is set or the type is not EXPENSE;
            // the limit 5 caps the recent section.
            recentlyCategories = CategoryDao.findClosestByAmount(database, type, 5, amount, isSecondaryCategoryOpen(), allowAllTypes || type != TransactionType.EXPENSE, ids);
        } else {
            recentlyCategories = CategoryDao.findRecentlyAccessed(database, type, 5, isSecondaryCategoryOpen(), allowAllTypes || type != TransactionType.EXPENSE, ids);
        }
        // A null or empty query result leaves the list empty rather than null, so filterCategories
        // can iterate without checks.
        if (recentlyCategories != null && !recentlyCategories.isEmpty()) {
            recentCategories.addAll(recentlyCategories);
        }
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        setTitle(R.string.app_category);
        setContentView(R.layout.transaction_category_dialog);
        // The window may be null, so the soft input mode is set only when a window exists: the
        // keyboard starts hidden and the layout pans.
        if (getWindow() != null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        listView = findViewById(R.id.category_lv);

        searchEdit = findViewById(R.id.search_et);
        adapter = new CategoryAdapter();
        listView.setAdapter(adapter);
        // Every edit re-runs filterCategories, so the list follows the search text on each
        // keystroke.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                filterCategories();
            }
        });

        findViewById(R.id.done_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens category management with parent -1 and then closes the dialog.
                ActivityNavigator.openCategoryManageForParent(activity, type, -1);
                dismiss();
            }
        });

        // Builds the first rows; it needs the adapter, searchEdit and both category lists to be
        // set.
        filterCategories();
    }

    /**
     * 对类别进行关键字过滤，然后赋值给{displayItems}和{filteredItems}列表
     */
    private void filterCategories() {
        // Both lists are rebuilt from scratch on each call, which also discards any expansion the
        // user chose earlier.
        displayItems.clear();
        filteredItems.clear();
        keyword = searchEdit.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            // 没有关键字时显示最近使用
            for (int i = 0; i < recentCategories.size(); i++) {
                Category category = recentCategories.get(i);
                category.archived = true; // 最近使用列表中的项，在其左侧不会显示周转按钮
                // Recent rows never get an expand arrow.
                category.dirty = false;
                // The match text joins name and groupName with four spaces.
                String name = !TextUtils.isEmpty(category.groupName) ? (category.name + "    " + category.groupName) : category.name;
                if (StringUtils.containsIgnoreCase(name, keyword)) {
                    displayItems.add(category);
                    filteredItems.add(category);
                }
            }
            // The Recent header is added only when at least one recent row was kept.
            if (!displayItems.isEmpty()) {
                displayItems.add(0, groupRecent);
                filteredItems.add(0, groupRecent);
            }
        }

        //搜索的起始索引
        int filterStartIndex = displayItems.size();

        //全部类别中是否已有与关键字同名的类别
        boolean containKeyword = false;
        Category lastGroup = null;
        boolean includeGroup = false;
        boolean hasKeyword = !TextUtils.isEmpty(keyword);
        for (int i = 0; i < allCategories.size(); i++) {
            Category category = allCategories.get(i);
            // With a keyword every parent starts locked (open), so matching children are visible;
            // without one every parent starts closed.
            category.locked = hasKeyword;
            category.dirty = false;

            category.expanded = false;

            // containKeyword checks exact case-insensitive names in allCategories only; the
            // recents are not checked.
            if (!containKeyword) {
                containKeyword = category.name.equalsIgnoreCase(keyword);
            }

            // A child is tied to lastGroup, the last parent row seen before it, so allCategories
            // must list each parent before its children.
            if (category.lastUsed > 0) {
                // 当前category为子类别，在其左侧会显示周转按钮
                if (includeGroup) {
                    // When the parent matched, the child goes into displayItems so that a later
                    // toggle can reveal it, and the parent gets an arrow.
                    displayItems.add(category);
                    if (lastGroup != null) {// 父类别有子类别，显示展开箭头
                        lastGroup.dirty = true;
                    }
                    // With no keyword the child stays out of filteredItems, that is, collapsed;
                    // with a keyword it falls through and is shown.
                    if (!hasKeyword) {
                        category.expanded = false;
                        continue;
                    }
                } else if (StringUtils.containsIgnoreCase(category.name, keyword)) {
                    //如果当前的子类别名称中包含搜索关键字，则需要将其父类别也添加到displayItems列表
                    if (lastGroup != null && !displayItems.contains(lastGroup)) {
                        displayItems.add(lastGroup);
                        filteredItems.add(lastGroup);
                    }
                    displayItems.add(category);
                    if (lastGroup != null) {// 父类别有子类别，显示展开箭头
                        lastGroup.dirty = true;
                    }
                } else {
                    // A child that matches neither by its own name nor through its parent is left
                    // out of both lists.
                    continue;
                }

                // 将子类别项赋值给filteredItems列表
                category.expanded = true;
                filteredItems.add(category);
            } else if (StringUtils.containsIgnoreCase(category.name, keyword)) {// 当前category为父类别，并且其名称中包含了搜索关键字
                displayItems.add(category);
                filteredItems.add(category);
                // includeGroup lets the children that follow join displayItems without matching
                // the keyword themselves.
                includeGroup = true;
                lastGroup = category;
            } else {
                includeGroup = false;
                // A non-matching parent still becomes lastGroup, so a matching child can pull it
                // in above itself.
                lastGroup = category;
            }
        }

        //如果没有与关键字同名的类别，那么可以创建新的类别
        boolean canCreate = !TextUtils.isEmpty(keyword) && !containKeyword;

        // 说明全部类别中有搜索对象，则需要添加全部类别标题
        if (displayItems.size() > filterStartIndex && (displayItems.contains(groupRecent) || canCreate)) {
            // The All header needs rows past filterStartIndex and another section above them; with
            // a keyword and an exact match, the results show without any header.
            displayItems.add(filterStartIndex, groupAll);
            filteredItems.add(filterStartIndex, groupAll);
        }

        if (canCreate) {
            // The Create header and row go to positions 0 and 1 after the All header has been
            // placed, so they sit above everything else.
            displayItems.add(0, groupCreate);
            filteredItems.add(0, groupCreate);
            Category category = new Category(keyword);
            // synced marks the placeholder as the create row for getView, updateGroupVisibility
            // and onCategoryClicked; it is not saved until it is clicked.
            category.synced = true;
            category.archived = false;
            category.hidden = false;
            category.dirty = false;
            displayItems.add(1, category);
            filteredItems.add(1, category);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 重新加载类别并刷新列表
     */
    public void reloadCategories() {
        // Reads the database again, then rebuilds the rows with the current search text.
        loadCategories();
        filterCategories();
    }


    public void setOnCategorySelectedListener(CategorySelectListener listener) {
        this.listener = listener;
    }

    public interface CategorySelectListener {
        /**
         * 某个交易类别被选择
         *
         * @param category 选择的交易类别
         */
        void onCategorySelected(Category category);
    }

    /**
     * 查询类别时使用的设置项
     */
    public boolean isSecondaryCategoryOpen() {
        // Read on each call, so a settings change takes effect at the next loadCategories.
        return activity.getSyncSettings().isSecondaryCategoryOpen();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the text fires the TextWatcher, which rebuilds the unfiltered list before the
        // dialog is shown again.
        searchEdit.setText(null);
        keyword = null;
    }

    private class CategoryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Counts only filteredItems, so collapsed children take no rows.
            return filteredItems.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            final Object item = filteredItems.get(position);
            if (item instanceof Category) {
                final Category category = (Category) item;
                // The tag only marks a view as a category row; it is not updated and is not read
                // as data, and header views carry none, so they are never reused here.
                if (view == null || view.getTag() == null || !(view.getTag() instanceof Category)) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.transaction_category_list_item, null);
                    view.setTag(category);
                }

                TextView nameView = view.findViewById(R.id.name_tv);
                ImageView shiftView = view.findViewById(R.id.shift_iv);
                ImageView arrowView = view.findViewById(R.id.arrow_iv);

                shiftView.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));
                arrowView.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_secondary));

                String text;
                // 最近使用的项以父类别名称为前缀；新建项显示为“新建”文字
                if (category.archived && !TextUtils.isEmpty(category.groupName)) {
                    text = category.groupName + " - " + category.name;
                } else if (category.synced) {
                    text = activity.getResources().getString(R.string.trans_create_category, category.name);
                } else {
                    text = category.name;
                }

                // Only the create row is drawn bold.
                nameView.getPaint().setFakeBoldText(category.synced);
                nameView.setText(text);

                // 最近使用的类别不会显示周转按钮
                if (category.lastUsed > 0 && !category.archived) {
                    shiftView.setVisibility(View.VISIBLE);
                } else {
                    shiftView.setVisibility(View.GONE);
                }

                // 如果当前项是有子类别的父类别，则其展开和收起箭头会显示出来
                if (category.dirty) {
                    arrowView.setVisibility(View.VISIBLE);
                    // The up icon shows while the parent is locked, that is, open.
                    arrowView.setImageResource(category.locked ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
                } else {
                    arrowView.setVisibility(View.GONE);
                }

                // With parent selection enabled or allowAllTypes set, the arrow toggles and the
                // row selects, so a parent can be chosen; otherwise a parent with children only
                // toggles.
                if (activity.getPreferenceManager().isParentCategorySelection() || allowAllTypes) {
                    // 展开箭头可单独点击，点击箭头展开或收起，点击列表项选择类别
                    arrowView.setEnabled(true);
                    arrowView.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            onExpandToggled(category, position);
                        }
                    });

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onCategoryClicked(category);
                        }
                    });
                } else {
                    arrowView.setEnabled(false);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (category.dirty) {//如果当前是父类别项，那么就触发其展开和收缩事件
                                onExpandToggled(category, position);
                            } else {
                                onCategoryClicked(category);
                            }
                        }
                    });
                }
            } else if (item instanceof Integer) {
                Integer group = (Integer) item;
                // Header rows are inflated on every call.
                view = LayoutInflater.from(activity).inflate(R.layout.transaction_category_group_item, null);
                TextView textView = view.findViewById(R.id.group_tv);

                int resourceId;
                if (group == groupCreate) {
                    resourceId = R.string.trans_create;
                } else if (group == groupRecent) {
                    resourceId = R.string.trans_recent;
                } else if (group == groupAll) {
                    resourceId = R.string.trans_all_categories;
                } else {
                    // Any other Integer, or any other item type, throws InternalError, so a new
                    // row kind needs a case here.
                    throw new InternalError("unknown item value:" + group);
                }
                textView.setText(resourceId);
            } else {
                throw new InternalError("unknown item:" + item);
            }
            return view;
        }

        /**
         * 类别项的点击事件处理
         *
         * @param category 当前选择的类别
         */
        private void onCategoryClicked(Category category) {
            // dismiss clears the search box and rebuilds the rows, but the clicked category object
            // is already held, so its name survives for creation.
            KeyboardUtils.hideKeyboard(searchEdit);
            dismiss();
            if (category.synced) {// 如果当前项是“新建项”，则创建一个新的类别项
                // Parent -1 makes the new category top-level, whatever rows were shown.
                Category newCategory = findOrCreateCategory(type, -1, category.name);
                if (newCategory == null) {
                    // A visible duplicate name only shows a toast; the listener is not called.
                    activity.showToast(activity.getString(R.string.category_name_duplicate, category.name));
                    return;
                } else {
                    // The listener receives the saved category, and the lists are then reloaded so
                    // it appears the next time the dialog opens.
                    if (listener != null) {
                        listener.onCategorySelected(newCategory);
                    }

                    // 刷新当前列表
                    reloadCategories();
                }
            } else if (listener != null) {
                listener.onCategorySelected(category);
            }
        }

        /**
         * 切换父类别的展开和收缩状态
         *
         * @param category 被展开或收缩的父类别项
         * @param position 该父类别项的索引
         */
        private void onExpandToggled(final Category category, final int position) {
            // locked must flip before updateGroupVisibility, which copies it onto the children.
            category.locked = !category.locked;
            updateGroupVisibility(category);

            if (category.locked) {// 如果当前是展开状态
                // If position + orderIndex lies past the last visible row, the list scrolls
                // forward by offset + 1 rows, capped so the parent row stays at or below the top.
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int firstPos = listView.getFirstVisiblePosition();
                        int lastPos = listView.getLastVisiblePosition();
                        // For example, position 10, orderIndex 3 and visible rows 2 to 11 give
                        // offset 2 and newFirstPos 5; an offset of 0 or less leaves the list where
                        // it is.
                        int offset = position + category.orderIndex - lastPos;
                        int newFirstPos = firstPos + offset + 1;
                        if (newFirstPos > position) {
                            newFirstPos = position;
                        }
                        if (offset > 0) {
                            listView.setSelection(newFirstPos);
                        }
                    }
                }, 30);
            }
        }

    }
}
