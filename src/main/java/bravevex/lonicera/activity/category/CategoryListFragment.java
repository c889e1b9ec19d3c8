/*
 * Shows one page of categories in a RecyclerView and lets the user select, add, rename, delete,
 * merge and reorder them, reporting each outcome to a CategoryListener. The page is chosen by
 * pageType: 1, 2 and 3 list top-level expense, income or transfer categories, and 4 lists the
 * visible children of parentCategory. A long press toggles each category's hidden field, which
 * this class uses as its selection mark, and the host's public calls (rename, delete, select all)
 * act on the categories so marked. Entering sort mode snapshots each sortOrder into savedOrders,
 * DragCallback swaps sortOrder values as rows are dragged, and saveSortOrder compares against the
 * snapshot before writing. Database changes go through CategoryDao and TransactionDao on
 * getMainDatabase(), followed by refreshAll().
 */
package bravevex.lonicera.activity.category;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.EditDialog;

public class CategoryListFragment extends BaseFragment {

    /**
     * The list area; loadData hides it and shows emptyView when there are no categories.
     */
    private RecyclerView recyclerView;
    private TextView emptyView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private ItemTouchHelper itemTouchHelper;

    /**
     * 1 expense, 2 income, 3 transfer, 4 children of parentCategory; any other value makes
     * getCreateTitle, getCategoryTypeValue and loadCategories throw IllegalStateException.
     */
    private int pageType;
    /**
     * Only read when pageType is 4, for the parent id, the inherited transaction type and the
     * child list.
     */
    private Category parentCategory;
    /**
     * While true, rows show drag handles, taps and long presses are ignored and the footer shows
     * the sort hint.
     */
    private boolean sortMode;
    /**
     * 数据集合
     */
    private List<Category> categories = new ArrayList<>();
    /**
     * 创建/重命名分类对话框
     */
    private EditDialog editDialog;
    /**
     * 确认删除分类对话框
     */
    private ConfirmDialog deleteDialog;
    /**
     * May stay null; every callback in this class is guarded by a null check.
     */
    private CategoryListener listener;
    /**
     * 合并分类对话框
     */
    private ConfirmDialog mergeDialog;
    /**
     * Snapshot of category id to sortOrder taken on entering sort mode; hasOrderChanged requires
     * every listed category to have an entry here.
     */
    private Map<Long, Integer> savedOrders = new HashMap<>();

    /**
     * The values are stored in the arguments Bundle so onCreate can restore them, including after
     * the system re-creates the fragment.
     */
    public static CategoryListFragment newInstance(int pageType, Category parentCategory) {
        CategoryListFragment fragment = new CategoryListFragment();
        Bundle args = new Bundle();
        args.putInt("pageType", pageType);
        args.putSerializable("parentCategory", parentCategory);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments pageType stays 0, which every type switch in this class rejects.
        Bundle arguments = getArguments();
        if (arguments != null) {
            pageType = arguments.getInt("pageType");
            parentCategory = (Category) arguments.getSerializable("parentCategory");
        }
    }

    public void setListener(CategoryListener listener) {
        this.listener = listener;
    }

    public Category getParentCategory() {
        return parentCategory;
    }

    public int getCategoryType() {
        return pageType;
    }

    public boolean isSortMode() {
        return sortMode;
    }

    /**
     * The refresh makes bound rows pick up the new mode (handle visibility, footer hint); the
     * snapshot is cleared on both entry and exit and only refilled on entry.
     */
    public void setSortMode(boolean sortMode) {
        this.sortMode = sortMode;
        adapter.notifyDataSetChanged();

        // 保存每个item原始的序号，用于判断排序是否改变
        savedOrders.clear();
        if (this.sortMode) {
            cacheSortOrder();
        }
    }

    /**
     * Counts the categories whose hidden flag is set, i.e. the current selection.
     */
    public int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if (category.hidden) {
                count++;
            }
        }
        return count;
    }

    public ArrayList<Category> getSelectedCategories() {
        ArrayList<Category> result = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if (category.hidden) {
                result.add(category);
            }
        }
        return result;
    }

    /**
     * Clears every selection mark, redraws and reports a count of 0 to the listener.
     */
    public void clearSelection() {
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            category.hidden = false;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (listener != null) {
            listener.onSelectionChanged(this, getSelectedCount());
        }
    }

    /**
     * Returns true for an empty list as well, because no unselected category is found.
     */
    public boolean isAllSelected() {
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if (!category.hidden) {
                return false;
            }
        }

        return true;
    }

    /**
     * Marks every category as selected, redraws and reports the new count, which equals
     * categories.size().
     */
    public void selectAll() {
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            category.hidden = true;
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (listener != null) {
            listener.onSelectionChanged(this, getSelectedCount());
        }
    }

    /**
     * 是否能启动排序操作
     */
    public boolean canStartSort() {
        // Sorting cannot start while any category is selected or while sort mode is already on.
        return !hasSelection() && !sortMode;
    }

    /**
     * 是否有选择分类
     */
    public boolean hasSelection() {
        // Stops at the first selected category, so it is cheaper than comparing getSelectedCount()
        // with 0.
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if (category.hidden) {
                return true;
            }
        }
        return false;
    }

    /**
     * 选择的分类是否是单个
     */
    public boolean isSingleSelected() {
        return getSelectedCount() == 1;
    }

    public boolean isSelectionNotEmpty() {
        return getSelectedCount() > 0;
    }

    /**
     * Same test as isSelectionNotEmpty; both are true once at least one category is selected.
     */
    public boolean canDeleteSelected() {
        return getSelectedCount() > 0;
    }

    /**
     * Any earlier edit dialog is dismissed first, so at most one is open; names are limited to 32
     * characters.
     */
    public void showAddDialog() {
        if (editDialog != null) {
            editDialog.dismiss();
        }
        editDialog = new EditDialog(getActivity(), true);
        editDialog.setTitle(getCreateTitle());
        editDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        editDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before validation, so an empty name only produces a toast and
                // the user must reopen the dialog.
                editDialog.dismiss();
                String newName = editDialog.getInputText();
                if (TextUtils.isEmpty(newName)) {
                    showToastResource(R.string.category_create_not_null);
                    return;
                }

                // addCategory returns null only when a visible category of the same name already
                // exists at this level.
                Category category = addCategory(getCategoryTypeValue(), getParentId(), newName);
                if (category != null) {
                    showToast(getString(R.string.category_created));
                    // categories.size() is the footer's position in the list as it stood before
                    // the refresh, i.e. the last row.
                    recyclerView.smoothScrollToPosition(categories.size());
                    if (listener != null) {
                        listener.onCategoryAdded(true);
                    }
                    refreshAll();
                    String remoteKey;
                    // A positive lastUsed picks the secondary-category key; otherwise the
                    // top-level key is removed.
                    if (category.lastUsed > 0) {
                        remoteKey = "add_secondary_category";
                    } else {
                        remoteKey = "add_category";
                    }
                    CloudListSync.removeRemoteItem(remoteKey);
                } else {
                    showToast(getString(R.string.category_name_duplicate, newName));
                    if (listener != null) {
                        listener.onCategoryAdded(false);
                    }
                }
            }
        });
        editDialog.show();
    }

    /**
     * Top-level pages yield -1, which addCategory treats like any non-positive id, as a top-level
     * insert.
     */
    private long getParentId() {
        if (pageType == 4 && parentCategory != null) {
            return parentCategory.id;
        }
        return -1;
    }

    /**
     * Picks the dialog title from pageType, e.g. page 4 gives the create-child title.
     */
    private String getCreateTitle() {
        int titleResId;
        switch (pageType) {
            case 1:
                titleResId = R.string.category_create_expense;
                break;
            case 2:
                titleResId = R.string.category_create_income;
                break;
            case 3:
                titleResId = R.string.category_create_transfer;
                break;
            case 4:
                titleResId = R.string.category_create_child;
                break;
            default:
                throw new IllegalStateException("unknown pageType:" + pageType);
        }
        return getString(titleResId);
    }

    /**
     * Only the first selected category is renamed even if several are selected; it is kept as the
     * dialog tag and read back when Done is pressed.
     */
    public void showRenameDialog() {
        List<Category> selectedList = getSelectedCategories();
        if (selectedList == null || selectedList.isEmpty()) {
            return;
        }
        final Category category = selectedList.get(0);

        if (editDialog != null) {
            editDialog.dismiss();
        }
        editDialog = new EditDialog(getActivity(), true);
        editDialog.setTitle(R.string.com_rename);
        editDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        ViewUtils.setTextAndSelectEnd(editDialog.getEditText(), category.name);
        editDialog.setTag(category);
        editDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As in the add dialog, the dialog closes before validation, so an empty name ends
                // the rename with only a toast.
                editDialog.dismiss();
                String newName = editDialog.getInputText();
                if (TextUtils.isEmpty(newName)) {
                    showToastResource(R.string.category_create_not_null);
                    return;
                }

                Category category = (Category) editDialog.getTag();
                renameCategory(category, newName);
            }
        });
        editDialog.show();
    }

    /**
     * The message embeds the selection count as it is when the dialog opens.
     */
    public void showDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(getActivity());
        deleteDialog.setCancelable(true);
        deleteDialog.setCanceledOnTouchOutside(true);
        deleteDialog.setTitle(R.string.category_delete_dialog_title);
        deleteDialog.setMessage(getString(R.string.category_delete_dialog_hint, getSelectedCount()));
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                deleteSelected();
            }
        });
        deleteDialog.show();
    }

    /**
     * There are four outcomes: name unchanged (report success, no write), no clash (plain update),
     * clash with an invisible category (absorb it) or clash with a visible one (ask to merge).
     */
    private void renameCategory(Category category, String newName) {
        if (category.name.equals(newName)) {
            if (listener != null) {
                listener.onCategoryUpdated(true, true);
            }
            return;
        }

        Category sameName;
        // A positive lastUsed is passed as the parent id, so the clash check is limited to
        // siblings under that parent; otherwise it checks top-level names of the same type.
        if (category.lastUsed > 0) {
            sameName = CategoryDao.findByTypeParentName(getMainDatabase(), category.type, category.lastUsed, newName);
        } else {
            sameName = CategoryDao.findTopLevelByName(getMainDatabase(), category.type, newName);
        }

        if (sameName == null) {
            category.name = newName;
            // updateTime is stored in whole seconds since the epoch, narrowed to int.
            category.updateTime = (int) (System.currentTimeMillis() / 1000L);

            CategoryDao.update(getMainDatabase(), category);
            if (listener != null) {
                listener.onCategoryUpdated(true, true);
            }
            refreshAll();
            return;
        }

        // The steps run between beginTransaction and setTransactionSuccessful, so an exception
        // skips the success mark before endTransaction in finally runs.
        if (sameName.defaultVisibility.equals(Visibility.INVISIBLE)) {
            getMainDatabase().beginTransaction();
            try {
                //删除原来隐藏的分类
                CategoryDao.deleteById(getMainDatabase(), sameName.id);
                //同时把删除的分类交易信息转移到新名称的分类
                TransactionDao.reassignCategory(getMainDatabase(), category.id, sameName.id);

                category.name = newName;
                category.updateTime = (int) (System.currentTimeMillis() / 1000L);
                CategoryDao.update(getMainDatabase(), category);
                // Children are moved between the two only when both are top-level, since
                // second-level categories carry a positive lastUsed.
                if (sameName.lastUsed <= 0 && category.lastUsed <= 0) {
                    CategoryDao.reassignParent(getMainDatabase(), category.id, sameName.id);
                }
                getMainDatabase().setTransactionSuccessful();
            } finally {
                getMainDatabase().endTransaction();
            }

            if (listener != null) {
                listener.onCategoryUpdated(true, true);
            }
            refreshAll();
            return;
        }

        // The clashing category is visible, so instead of changing data the user is asked whether
        // to merge.
        showMergeDialog(category, sameName);
    }

    /**
     * Names are HTML-escaped before Html.fromHtml, so markup characters in a name show as text;
     * the target name fills the first and third placeholders.
     */
    private void showMergeDialog(final Category source, final Category target) {
        if (mergeDialog != null) {
            mergeDialog.dismiss();
        }
        mergeDialog = new ConfirmDialog(getActivity());
        mergeDialog.setCancelable(true);
        mergeDialog.setCanceledOnTouchOutside(true);
        mergeDialog.setTitle(R.string.category_merge_dialog_title);
        mergeDialog.setMessage(Html.fromHtml(getString(R.string.category_merge_dialog_hint,
                StringUtils.escapeHtml(target.name), StringUtils.escapeHtml(source.name),
                StringUtils.escapeHtml(target.name))));

        mergeDialog.setDoneButton(R.string.com_merge, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mergeDialog.dismiss();
                mergeCategories(source, target);
            }
        });

        mergeDialog.show();
    }

    /**
     * Page 4 inherits the type of parentCategory, so it must not be null there.
     */
    public TransactionType getCategoryTypeValue() {
        TransactionType type;
        switch (pageType) {
            case 1:
                // 支出目录
                type = TransactionType.EXPENSE;
                break;
            case 2:
                // 收入目录
                type = TransactionType.INCOME;
                break;
            case 3:
                // 转账类型
                type = TransactionType.TRANSFER;
                break;
            case 4:
                // 分类子目录
                type = parentCategory.type;
                break;
            default:
                throw new IllegalStateException("unknown pageType:" + pageType);
        }
        return type;
    }

    /**
     * On page 4 with no parentCategory the list stays empty and the empty view is shown.
     */
    private void loadCategories() {
        categories.clear();

        TransactionType categoryType;
        List<Category> categoryList = null;
        switch (pageType) {
            case 1:
                // 支出目录
                categoryType = TransactionType.EXPENSE;
                categoryList = CategoryDao.listTopLevelByType(getMainDatabase(), categoryType);
                break;
            case 2:
                // 收入目录
                categoryType = TransactionType.INCOME;
                categoryList = CategoryDao.listTopLevelByType(getMainDatabase(), categoryType);
                break;
            case 3:
                // 转账类型
                categoryType = TransactionType.TRANSFER;
                categoryList = CategoryDao.listTopLevelByType(getMainDatabase(), categoryType);
                break;
            case 4:
                // 分类子目录
                if (parentCategory != null) {
                    categoryList = CategoryDao.listVisibleChildren(getMainDatabase(), parentCategory.id);
                }
                break;
            default:
                throw new IllegalStateException("unknown pageType:" + pageType);
        }
        // A null or empty DAO result leaves categories cleared.
        if (categoryList != null && !categoryList.isEmpty()) {
            categories.addAll(categoryList);
        }


    }

    /**
     * Returns early on an empty list, so nothing is stored and the remote sync item is not
     * removed.
     */
    private void cacheSortOrder() {
        if (categories == null || categories.isEmpty()) {
            return;
        }

        savedOrders.clear();
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            savedOrders.put(category.id, category.sortOrder);
        }

        CloudListSync.removeRemoteItem("sort_category");
    }

    private boolean hasOrderChanged() {
        if (categories == null || categories.isEmpty()) {
            return false;
        }

        // For example, a snapshot {7:1, 9:2} against current orders 7→2, 9→1 returns true at the
        // first category.
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            Integer preOrder = savedOrders.get(category.id);
            if (preOrder == null) {
                throw new IllegalStateException("save order number missing:" + category.id);
            }

            // preOrder is an Integer and is unboxed here, so the comparison is by value.
            if (preOrder != category.sortOrder) {
                return true;
            }
        }

        return false;
    }

    /**
     * Selected categories are hidden through CategoryDao.hideAll; with nothing selected, the
     * listener gets (false, false) and nothing is written.
     */
    private void deleteSelected() {
        List<Category> selectedList = getSelectedCategories();
        if (selectedList == null || selectedList.isEmpty()) {
            if (listener != null) {
                listener.onCategoriesDeleted(false, false);
            }
            return;
        }

        CategoryDao.hideAll(getMainDatabase(), selectedList);
        if (listener != null) {
            listener.onCategoriesDeleted(true, true);
        }
        refreshAll();
    }

    /**
     * Deletes source, calls reassignCategory with the two ids and, when both are top-level,
     * reassignParent, all between beginTransaction and setTransactionSuccessful so an exception
     * skips the success mark.
     */
    private void mergeCategories(Category source, Category target) {
        getMainDatabase().beginTransaction();
        try {
            CategoryDao.deleteById(getMainDatabase(), source.id);
            TransactionDao.reassignCategory(getMainDatabase(), target.id, source.id);
            if (source.lastUsed <= 0 && target.lastUsed <= 0) {
                CategoryDao.reassignParent(getMainDatabase(), target.id, source.id);
            }
            getMainDatabase().setTransactionSuccessful();
        } finally {
            getMainDatabase().endTransaction();
        }

        if (listener != null) {
            listener.onCategoryUpdated(true, true);
        }
        refreshAll();
    }

    /**
     * Casts the host activity to BaseActivity, so this fragment must be hosted by one.
     */
    private boolean shouldShowCount() {
        return ((BaseActivity) getActivity()).getSyncSettings().isShowChildCount();
    }

    /**
     * Nothing is written when there are fewer than two categories or when no sortOrder differs
     * from the snapshot; both cases report (false, false).
     */
    public void saveSortOrder() {
        if (categories == null || categories.size() < 2) {
            if (listener != null) {
                listener.onSortSaved(false, false);
            }
            return;
        }

        if (!hasOrderChanged()) {
            if (listener != null) {
                listener.onSortSaved(false, false);
            }
            return;
        }

        // 持久化更新用户自定义的排序信息
        CategoryDao.updateAll(getMainDatabase(), categories);
        if (listener != null) {
            listener.onSortSaved(true, true);
        }
        refreshAll();

        CloudListSync.removeRemoteItem("sort_category");
    }

    /**
     * Names must be unique among siblings under parentId, or among top-level categories of the
     * type when parentId is not positive.
     */
    public Category addCategory(TransactionType transactionType, long parentId, String newName) {
        // 使用户新输入的类别标签在现有的类别中唯一
        Category same;
        if (parentId > 0) {
            same = CategoryDao.findByTypeParentName(getMainDatabase(), transactionType, parentId, newName);
        } else {
            same = CategoryDao.findTopLevelByName(getMainDatabase(), transactionType, newName);
        }
        if (same == null) {
            int maxOrder;
            if (parentId > 0) {
                maxOrder = CategoryDao.maxChildOrder(getMainDatabase(), parentId);
            } else {
                maxOrder = CategoryDao.maxTopLevelOrder(getMainDatabase());
            }
            // The new category goes last: with a current maximum order of 5 it gets 6.
            Category category = new Category(CategoryDao.generateUniqueId(getMainDatabase()),
                    newName, transactionType, maxOrder + 1, parentId);
            CategoryDao.insert(getMainDatabase(), category);
            return category;
        }

        // A same-named invisible category is made visible again and returned instead of inserting
        // a duplicate.
        if (same.defaultVisibility.equals(Visibility.INVISIBLE)) {
            same.defaultVisibility = Visibility.VISIBLE;
            same.updateTime = (int) (System.currentTimeMillis() / 1000L);
            CategoryDao.update(getMainDatabase(), same);
            return same;
        }

        // A visible duplicate yields null, which callers report as a duplicate name.
        return null;
    }

    @Override
    public int getLayoutId() {
        return R.layout.category_list_fragment;
    }

    @Override
    public void initListeners() {
    }

    /**
     * Views are looked up from the layout given by getLayoutId; tapping the empty view opens the
     * add dialog.
     */
    @Override
    public void initViews() {
        recyclerView = (RecyclerView) findView(R.id.category_lv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = (TextView) findView(R.id.empty_tv);
        emptyView.setText(R.string.category_no_categories);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });
        // Child pages show a different empty text.
        if (pageType == 4) {
            emptyView.setText(R.string.category_no_children);
        }
        adapter = new CategoryAdapter();
        recyclerView.setAdapter(adapter);

        // 创建ItemTouchHelper
        DragCallback callback = new DragCallback();
        // Dragging starts only from the handle's touch listener, because DragCallback disables
        // long-press dragging.
        itemTouchHelper = new ItemTouchHelper(callback);
        // 将RecyclerView和ItemTouchHelper绑定在一起
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Reloads categories from the database and switches between the empty view and the list.
     */
    @Override
    protected void loadData() {
        loadCategories();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (emptyView != null && recyclerView != null) {
            // The view checks guard against this running before initViews has set both views.
            if (categories.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Updates the fields and the existing arguments so a re-created fragment reads the new values
     * in onCreate; it does not reload the list.
     */
    public void setPageAndParent(int pageType, Category parentCategory) {
        this.pageType = pageType;
        this.parentCategory = parentCategory;

        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putInt("pageType", pageType);
            arguments.putSerializable("parentCategory", parentCategory);
        }
    }

    /**
     * Leaves sort mode without writing anything; savedOrders is left as it is.
     */
    public void exitSortMode(boolean hasChanged) {
        clearSelection();
        sortMode = false;
        if (listener != null) {
            listener.onSortModeExited(this, hasChanged);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Dismisses any open dialog so none outlives the fragment's view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (editDialog != null) {
            editDialog.dismiss();
            editDialog = null;
        }

        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }

        if (mergeDialog != null) {
            mergeDialog.dismiss();
            mergeDialog = null;
        }
    }

    /**
     * Shows one row per category plus a trailing footer with a hint.
     */
    private class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // The extra row is the footer: 3 categories give 4 rows, and position 3 is the footer.
            return categories.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the last position returns type 1 (footer); all others return 0 (category row).
            if (position + 1 == getItemCount()) {
                return 1;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = null;
            if (viewType == 0) {
                itemView = LayoutInflater.from(getActivity()).inflate(R.layout.category_list_item, null);
                return new ItemViewHolder(itemView);
            }
            if (viewType == 1) {
                itemView = LayoutInflater.from(getActivity()).inflate(R.layout.category_list_footer, null);
                return new FooterViewHolder(itemView);
            }
            // Not reached in practice, because getItemViewType only returns 0 or 1.
            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder vHold, int position) {
            if (vHold instanceof FooterViewHolder) {
                FooterViewHolder viewHolder = (FooterViewHolder) vHold;
                // The footer text follows the fragment's current sort mode.
                boolean sortMode = CategoryListFragment.this.sortMode;
                viewHolder.hintText.setText(sortMode ? R.string.category_sort_hint : R.string.category_select_hint);
                return;
            }

            if (vHold instanceof ItemViewHolder) {
                final ItemViewHolder holder = (ItemViewHolder) vHold;
                final Category category = categories.get(position);
                // Top-level rows append orderIndex in parentheses when the child-count setting is
                // on, e.g. "Food(3)".
                if (category.lastUsed <= 0 && shouldShowCount()) {
                    holder.titleText.setText(category.name + "(" + category.orderIndex + ")");
                } else {
                    holder.titleText.setText(category.name);
                }
                // colorIndex is the value formatted into the transaction-count text.
                holder.contentText.setText(getString(R.string.app_transaction_count_of, category.colorIndex));

                // 快速排序图标
                holder.reorderIcon.setColorFilter(Color.parseColor("#FFA1A1A1"));
                // 拖放图标按下监听
                holder.reorderIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Pressing the handle starts the drag at once; returning false lets the
                        // touch pass on to other handlers.
                        int action = MotionEventCompat.getActionMasked(event);
                        if (action == MotionEvent.ACTION_DOWN) {
                            itemTouchHelper.startDrag(vHold);
                        }
                        return false;
                    }
                });
                // 拖放图标显示
                if (sortMode) {
                    holder.reorderIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.reorderIcon.setVisibility(View.GONE);
                }

                // 项目点击监听
                holder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 如果处于分类排序状态
                        if (sortMode) {
                            return;
                        }

                        //如果处于分类选择状态
                        if (hasSelection()) {
                            category.hidden = !category.hidden;
                            adapter.notifyDataSetChanged();
                            if (listener != null) {
                                listener.onSelectionChanged(CategoryListFragment.this, getSelectedCount());
                            }
                            return;
                        }

                        if (listener != null) {
                            listener.onCategoryClick(category);
                        }
                    }
                });
                // 项目长按监听
                holder.container.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        //如果处于分类排序状态
                        if (sortMode) {
                            return false;
                        }

                        // A long press toggles selection; returning true consumes it.
                        category.hidden = !category.hidden;
                        adapter.notifyDataSetChanged();
                        if (listener != null) {
                            listener.onSelectionChanged(CategoryListFragment.this, getSelectedCount());
                        }
                        return true;
                    }
                });

                // Selected rows show the selected icon without a tint; others show a folder tinted
                // by level, with a positive lastUsed getting the secondary color.
                if (category.hidden) {
                    holder.folderIcon.clearColorFilter();
                    holder.folderIcon.setImageResource(R.drawable.ic_file_selected);
                } else {
                    holder.folderIcon.setImageResource(R.drawable.ic_folder_white_48dp);
                    int colorResId;
                    if (category.lastUsed > 0) {
                        colorResId = R.color.skin_content_foreground_secondary;
                    } else {
                        colorResId = R.color.skin_content_foreground_hint;
                    }
                    holder.folderIcon.setColorFilter(getResources().getColor(colorResId));
                }

            }
        }
    }

    /**
     * Caches the row's views; container is the whole row and takes the click and long-press
     * listeners.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView folderIcon;
        public TextView titleText;
        public TextView contentText;
        public ImageView reorderIcon;
        public View container;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.container = itemView;
            folderIcon = (ImageView) itemView.findViewById(R.id.folder_iv);
            titleText = (TextView) itemView.findViewById(R.id.title_tv);
            contentText = (TextView) itemView.findViewById(R.id.content_tv);
            reorderIcon = (ImageView) itemView.findViewById(R.id.reorder_iv);
        }
    }

    /**
     * Holds the footer's hint text.
     */
    private class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView hintText;

        public FooterViewHolder(View footerView) {
            super(footerView);
            hintText = (TextView) footerView.findViewById(R.id.hint_tv);
        }
    }

    /**
     * Callbacks to the host; where present, hasChanged tells whether stored data was modified.
     */
    public interface CategoryListener {
        /**
         * 退出排序模式
         *
         * @param hasChanged 排序状态是否改变过
         */
        void onSortModeExited(CategoryListFragment fragment, boolean hasChanged);

        /**
         * 保存排序
         *
         * @param hasChanged 排序状态是否改变过
         */
        void onSortSaved(boolean success, boolean hasChanged);

        /**
         * 新增分类
         */
        void onCategoryAdded(boolean success);

        void onCategoryClick(Category category);

        /**
         * 删除分类
         */
        void onCategoriesDeleted(boolean success, boolean hasChanged);

        /**
         * 更新分类
         */
        void onCategoryUpdated(boolean success, boolean hasChanged);

        void onSelectionChanged(CategoryListFragment fragment, int selectedCount);
    }

    // 拖放列表事件回调
    private class DragCallback extends ItemTouchHelper.Callback {

        /**
         * Only vertical drags are allowed, and a swipe flag of 0 disables swiping.
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            //拖动只有上下方向
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        /**
         * Swaps order numbers and list entries step by step between neighbours, so
         * list positions and order numbers stay in step. Example: dragging A (order 1) down onto B
         * (order 2) gives A order 2 and B order 1, and the list becomes [B, A]. Moves between
         * holders whose view types differ are refused.
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                RecyclerView.ViewHolder target) {
            // This stops a category from being dragged onto the footer row.
            if (viewHolder.getItemViewType() != target.getItemViewType()) {
                return false;
            }

            // Both positions are read before any swap, so the move is announced with the original
            // endpoints.
            int fromPos = viewHolder.getAdapterPosition();
            int toPos = target.getAdapterPosition();
            if (fromPos < toPos) {
                for (int i = fromPos; i < toPos; i++) {
                    Category catF = categories.get(i);
                    Category catT = categories.get(i + 1);
                    int preOrder = catF.sortOrder;
                    catF.sortOrder = catT.sortOrder;
                    catT.sortOrder = preOrder;
                    Collections.swap(categories, i, i + 1);
                }
            } else if (fromPos > toPos) {
                for (int i = fromPos; i > toPos; i--) {
                    Category catF = categories.get(i);
                    Category catT = categories.get(i - 1);
                    int preOrder = catF.sortOrder;
                    catF.sortOrder = catT.sortOrder;
                    catT.sortOrder = preOrder;
                    Collections.swap(categories, i, i - 1);
                }
            }

            // One move notification covers the whole chain of neighbour swaps, because the net
            // effect is that fromPos moved to toPos.
            adapter.notifyItemMoved(fromPos, toPos);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean isLongPressDragEnabled() {
            // Long-press drag is off because a long press toggles selection; drags start from the
            // handle instead.
            return false;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }
    }

}
