/*
 * Manages expense, income and transfer categories in a three-page ViewPager, with one CategoryPage
 * per page index; the page index plus one is the TransactionType code. refreshDataInternal reads
 * every category from the database into categoryMap. Each page's reloadItems copies its type's
 * list, computes percents, filters by the shared keyword and sorts. It then flattens parents and
 * expanded children into displayItems for CategoryAdapter. A long press starts a drag that also
 * selects the row and enters edit mode; the edit bar then renames, merges, hides or deletes the
 * selection through CategoryDao and TransactionDao, usually followed by refreshAll.
 */
package bravevex.lonicera.activity.category;


import bravevex.lonicera.R;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.archive.ArchiveController;
import bravevex.lonicera.activity.transactions.CategoryPickerDialog;
import bravevex.lonicera.widget.MonoLinearView;
import bravevex.lonicera.widget.TitleView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.util.MoneyFormatter;
import androidx.viewpager.widget.PagerAdapter;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.CategoryItem;
import bravevex.lonicera.util.TwoKeyMap;
import bravevex.lonicera.ai.CategoryNameService;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.model.Visibility;
import android.util.Log;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.ai.NameServiceCallback;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.data.dao.OrderPrefs;
import bravevex.lonicera.model.SortType;
import lib.text.match.StringSimilarity;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.util.ToastUtils;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;

/**
 * 分类管理页
 */

public class CategoryActivity extends TitleActivity {
    /**
     * 每个分类页面，ViewPage的适配器
     */
    public class CategoryPagerAdapter extends PagerAdapter {
        /**
         * Pages keyed by page index, filled as the ViewPager instantiates them; destroyItem does
         * not remove entries, so refreshPages also reaches pages whose views have left the
         * container.
         */
        public final Map<Integer, CategoryPage> pages = new HashMap<>();

        public CategoryPagerAdapter() {
        }

        @Override
        public int getCount() {
            // Fixed at three pages: page indexes 0, 1 and 2 pair with TransactionType codes 1, 2
            // and 3 everywhere in this class.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page's root view as the key object, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // -1 is PagerAdapter.POSITION_UNCHANGED, so a data-set change on this adapter keeps
            // existing pages in place; their contents are refreshed through reload() instead.
            return -1;
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // The CategoryPage constructor already loads its items, so the page appears filled;
            // re-instantiating a position replaces the earlier map entry.
            CategoryPage page = new CategoryPage(container.getContext(), position);
            // Match-parent layout params are supplied here because the page view was inflated
            // without a parent.
            container.addView(page.view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            pages.put(position, page);
            return page.view;
        }

        /**
         * Returns null for a page index the pager has not instantiated yet.
         */
        public CategoryPage getPage(int type) {
            return pages.get(type);
        }

        /**
         * scrollToTop is true after a search or a sort change so the best-ranked rows are in view;
         * onPageRefresh passes false to keep each page's scroll position.
         */
        public void refreshPages(boolean scrollToTop) {
            Collection<CategoryPage> collection = pages.values();
            for (CategoryPage page : collection) {
                if (scrollToTop) {
                    page.recyclerView.scrollToPosition(0);
                }
                page.reload();
            }
        }

    }

    /**
     * 每个分类对应的页面
     */
    public class CategoryPage {
        /**
         * Page index 0 to 2; TransactionType.fromCode(type + 1) gives the category type this page
         * shows.
         */
        public final int type;
        public final View view;
        public final RecyclerView recyclerView;
        public final TextView emptyView;
        public final CategoryAdapter adapter;
        public final View editBar;
        public final ImageView selectAllIcon;
        public final TextView actionButton;
        public final TextView moreButton;

        /**
         * 是否处于编辑模式
         */
        public volatile boolean expanded = false;

        /**
         * 编辑模式选中的分类id：{分类id：true}
         */
        public final HashMap<Long, Boolean> selectedIds = new HashMap<>();

        /**
         * 有子分类的父分类的展开状态：{父分类id：true}
         */
        public final HashMap<Long, Boolean> expandedIds = new HashMap<>();

        /**
         * 从分类缓存获取的分类项集合
         */
        public final List<CategoryItem> items = new ArrayList<>();

        /**
         * 用于显示的分类项集合，它与items的区别在于，子分类只在父分类展开时显示，并且根据expandedIds添加“添加子分类”虚拟项
         */
        public final List<CategoryItem> displayItems = new ArrayList<>();


        /**
         * Builds the page view and wires the edit-bar buttons. The edit bar starts hidden because
         * expanded is false at construction. The ItemTouchHelper hands long-press drags to
         * DragCallback. The final reload() fills the list from categoryMap at once.
         */
        public CategoryPage(Context context, int type) {
            this.type = type;
            view = LayoutInflater.from(context).inflate(R.layout.category_list_page, null);
            emptyView = (TextView) view.findViewById(R.id.empty_view);
            recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            adapter = new CategoryAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.addItemDecoration(new SpacingDecoration());
            recyclerView.setAdapter(adapter);

            DragCallback dragCallback = new DragCallback();
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(dragCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);

            editBar = view.findViewById(R.id.edit_bar);
            if (expanded) {
                editBar.setVisibility(View.VISIBLE);
            } else {
                editBar.setVisibility(View.GONE);
            }

            LinearLayout selectAll = (LinearLayout) view.findViewById(R.id.select_all);
            selectAllIcon = (ImageView) view.findViewById(R.id.select_all_icon);
            actionButton = (TextView) view.findViewById(R.id.action_button);
            moreButton = (TextView) view.findViewById(R.id.more_button);
            TextView deleteButton = (TextView) view.findViewById(R.id.delete_button);

            // The button in moreButton asks for confirmation and then passes the selected items to
            // CategoryDao.deleteAll, while the delete button only hides them. The selection is
            // captured before the dialog opens, so later selection changes do not alter what is
            // passed.
            moreButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    final List<CategoryItem> selectedItems = getSelectedItems();
                    if (selectedItems.isEmpty()) {
                        return;
                    }
                    showConfirm(getString(R.string.trans_move_trans_confirm_delete_title),
                            getString(R.string.conftext_delete,
                                    selectedItems.size(), getString(R.string.comm_category).toLowerCase()),
                            getString(R.string.trans_move_trans_confirm_delete_title), new ThrottledClickListener() {
                                @Override
                                public void onThrottledClick(View v) {
                                    dismissConfirmDialog();
                                    CategoryDao.deleteAll(getBackupDatabase(), selectedItems);
                                    showToastRes(R.string.comm_deleted);
                                    refreshAll(true);
                                }
                            });
                }
            });

            // Opens the hide dialog only when something is selected; an empty selection is ignored
            // without feedback.
            deleteButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    int selectCount = getSelectedCount();
                    if (selectCount <= 0) {
                        return;
                    }
                    showDeleteDialog();
                }
            });

            // Toggles selection. If fewer than all items are selected, everything is selected;
            // otherwise the selection is cleared. The count uses items, so children under
            // collapsed parents count too. Example: with 5 items and 3 selected, all 5 are
            // selected; with 5 selected, the selection is cleared.
            selectAll.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    int selectCount = getSelectedCount();
                    int itemCount = items.size();
                    if (selectCount < itemCount) {
                        selectAll();
                    } else {
                        clearSelection();
                    }
                }
            });

            // One selected category is renamed; two or more are merged into a category chosen from
            // a picker, matching the label that updateEditBar sets.
            actionButton.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    int selectCount = getSelectedCount();
                    if (selectCount <= 0) {
                        return;
                    }
                    if (getSelectedCount() == 1) {
                        showRenameDialog();
                    } else {
                        showMergeDialog();
                    }
                }
            });

            reload();
        }

        /**
         * Rebuilds items and displayItems, then either resets the adapter or shows the empty view.
         * When the list is empty, the empty view links to the archive screen for this type if
         * ArchiveController reports a nonzero count. Otherwise it shows a plain empty hint and has
         * no click action. updateEditBar runs in both cases so the select-all icon and action
         * label match the new items.
         */
        public void reload() {
            reloadItems();  //根据当前分类重新装载分类项

            if (!displayItems.isEmpty()) {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.reset();
            } else {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);

                // Page index 1 maps to INCOME, 2 to TRANSFER and anything else to EXPENSE;
                // CategoryAdapter repeats the same mapping for its footer row.
                ArchiveController.ArchiveType archiveType = ArchiveController.ArchiveType.EXPENSE;
                if (type == 1) {
                    archiveType = ArchiveController.ArchiveType.INCOME;
                } else if (type == 2) {
                    archiveType = ArchiveController.ArchiveType.TRANSFER;
                }
                // Final copy for the click listener; inside this block it shadows the page's int
                // type field.
                final ArchiveController.ArchiveType type = archiveType;
                ArchiveController controller = ArchiveController.create(CategoryActivity.this, getBackupDatabase(), archiveType);
                int wailCount = controller.getCount();
                if (wailCount > 0) {
                    emptyView.setText(controller.getHint());
                    emptyView.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            ActivityNavigator.openArchive(CategoryActivity.this, type);
                        }
                    });
                } else {
                    emptyView.setText(R.string.comm_empty_hint);
                    emptyView.setOnClickListener(null);
                }
            }

            updateEditBar();
        }

        /**
         * 根据type，从分类缓存中装载分类项
         */
        public final void loadItems() {
            // items holds the same CategoryItem objects as categoryMap, so fields set later
            // (matchScore, percent, order, parentId) also change the cached objects; a type with
            // no categories leaves items empty.
            items.clear();
            List<CategoryItem> items = categoryMap.get(TransactionType.fromCode(type + 1));
            if (items != null && !items.isEmpty()) {
                this.items.addAll(items);
            }
        }

        /**
         * Scores every item against keyword and removes items that neither match nor belong to a
         * family with a match. Pass one records, per top-level id, the best score of the parent
         * and its children (parentCategoryHits) and the best child score alone
         * (childCategoryHits). Pass two lifts each parent to its best child's score and drops
         * zero-score items whose family also scored zero. Example: for keyword coffee, parent Food
         * scores 0 and child Coffee 110; Food is lifted to 110 and kept.
         */
        public final void filterByKeyword() {
            if (!TextUtils.isEmpty(keyword) && !items.isEmpty()) {
                Map<Long, Integer> parentCategoryHits = new HashMap<>();
                Map<Long, Integer> childCategoryHits = new HashMap<>();
                for (CategoryItem item : items) {
                    // An exact case-insensitive name match gets the fixed score 110; every other
                    // name uses StringSimilarity.score.
                    if (item.name.equalsIgnoreCase(keyword)) {
                        item.matchScore = 110;
                    } else {
                        item.matchScore = StringSimilarity.score(item.name, keyword);
                    }

                    // Children are grouped under their parent's id and parents under their own id,
                    // so one key covers a whole family.
                    long parentId = item.parentId > 0 ? item.parentId : item.id;
                    Integer score = parentCategoryHits.get(parentId);
                    if (score == null) {
                        score = 0;
                    }
                    parentCategoryHits.put(parentId, Math.max(item.matchScore, score));

                    if (item.parentId > 0) {
                        Integer childScore = childCategoryHits.get(parentId);
                        if (childScore == null) {
                            childScore = 0;
                        }
                        childCategoryHits.put(parentId, Math.max(item.matchScore, childScore));
                    }
                }
                for (int i = 0; i < items.size(); i++) {
                    CategoryItem item = items.get(i);
                    if (item.parentId <= 0) {
                        Integer score = childCategoryHits.get(item.id);
                        // A parent whose best child scored at least as high as the parent itself
                        // is expanded. This happens only during a fresh search, because searching
                        // is true only while onSearch refreshes the pages, so later reloads keep
                        // the user's own expand state.
                        if (score != null && score > 0) {
                            item.matchScore = Math.max(item.matchScore, score);
                            if (score >= item.matchScore) {
                                if (searching) {
                                    expandedIds.put(item.id, true);
                                }
                            }
                        }
                    }

                    long parentId = item.parentId > 0 ? item.parentId : item.id;
                    Integer score = parentCategoryHits.get(parentId);
                    if (score == null) {
                        score = 0;
                    }

                    // A zero-score child survives when its parent or a sibling matched, which
                    // keeps matched families complete; i is stepped back after remove so the
                    // following item is not skipped.
                    if (item.matchScore <= 0 && score <= 0) {
                        items.remove(i);
                        i--;
                    }
                }
            }
        }

        /**
         * The denominator sums top-level amounts only, and children get a share of the same total.
         * Example: top-level amounts 300 and 100 give a total of 400, so 300 becomes 0.75 and a
         * child of 50 becomes 0.125, rounded to four decimals. A zero total sets every percent to
         * 0 instead of dividing.
         */
        public final void calculatePercents() {
            if (!items.isEmpty()) {
                double totalAmount = 0;
                for (CategoryItem item : items) {
                    if (item.parentId > 0) {
                        continue;
                    }
                    totalAmount += item.amount;
                }

                for (CategoryItem item : items) {
                    if (totalAmount != 0) {
                        item.percent = DecimalUtils.roundScale(item.amount / totalAmount, 4);
                    } else {
                        item.percent = 0;
                    }
                }
            }
        }

        /**
         * Sorts by match score descending first, so search hits lead, then by the stored SortType.
         * Afterwards the list is rebuilt so each top-level item is directly followed by its
         * children, both in sorted order. Example: a sorted [B, a1 (child of A), A, b1 (child of
         * B)] becomes [B, b1, A, a1].
         */
        public final void sortItems() {
            if (items.isEmpty()) {
                return;
            }

            final SortType sortType = OrderPrefs.getOrderType(getBackupDatabase());
            CategoryItem.prepareSort(items);
            Collections.sort(items, new Comparator<CategoryItem>() {
                @Override
                public int compare(CategoryItem i1, CategoryItem i2) {
                    if (i1.matchScore != i2.matchScore) {
                        return -Integer.compare(i1.matchScore, i2.matchScore);
                    }

                    // TIME, AMOUNT (by absolute value) and COUNT sort descending; NAME uses the
                    // locale Collator ascending; CUSTOM sorts ascending by the stored order value,
                    // the value that drag and drop edits.
                    switch (sortType) {
                        case TIME:
                            return -Long.compare(i1.time, i2.time);
                        case AMOUNT:
                            return -Double.compare(Math.abs(i1.amount), Math.abs(i2.amount));
                        case COUNT:
                            return -Integer.compare(i1.count, i2.count);
                        case NAME:
                            return Collator.getInstance().compare(i1.name, i2.name);
                        case CUSTOM:
                            return Double.compare(i1.order, i2.order);
                        default:
                            // An unknown SortType treats the items as equal, so the stable sort
                            // keeps the order left by the score comparison.
                            Log.e("CategoryActivity", "unknown order type:" + sortType);
                            return 0;
                    }
                }
            });

            //对父分类重新排序，让子分类更贴着父分类
            Map<Long, List<CategoryItem>> parentItems = new LinkedHashMap<>();
            // The LinkedHashMap keeps parents in their sorted order, and each parent's list starts
            // with the parent itself.
            for (int i = 0; i < items.size(); i++) {
                CategoryItem item = items.get(i);
                if (item.parentId > 0) {
                    continue;
                }
                List<CategoryItem> list = new ArrayList<>();
                list.add(item);
                parentItems.put(item.id, list);
            }
            // Children are appended in sorted order; a child whose parent is not in items finds no
            // list and is dropped from the result.
            for (int i = 0; i < items.size(); i++) {
                CategoryItem item = items.get(i);
                if (item.parentId <= 0) {
                    continue;
                }
                List<CategoryItem> children = parentItems.get(item.parentId);
                if (children == null) {
                    continue;
                }
                children.add(item);
            }
            List<CategoryItem> orderList = new ArrayList<>();
            Collection<List<CategoryItem>> colletion = parentItems.values();
            for (List<CategoryItem> item : colletion) {
                orderList.addAll(item);
            }

            items.clear();
            items.addAll(orderList);
        }

        /**
         * 清除已经不存在的分类id的展开状态
         */
        public final void cleanExpandedIds() {
            // Runs after sortItems so only categories still present stay expanded; an empty item
            // list clears every expand state.
            if (expandedIds.isEmpty()) {
                return;
            }
            if (items.isEmpty()) {
                expandedIds.clear();
                return;
            }
            Map<Long, Boolean> ids = new HashMap<>();
            for (CategoryItem item : items) {
                ids.put(item.id, true);
            }

            // Iterates a copy of the key set because entries are removed inside the loop.
            List<Long> removeIds = new ArrayList<>(expandedIds.keySet());
            for (Long id : removeIds) {
                if (!ids.containsKey(id)) {
                    expandedIds.remove(id);
                }
            }
        }

        /**
         * 清除已经不存在的分类id的选择项（可能因为移动父分类操作，导致子分类不存在）
         */
        public final void cleanSelectedIds() {
            if (selectedIds.isEmpty()) {
                return;
            }
            if (items.isEmpty()) {
                selectedIds.clear();
                return;
            }
            Map<Long, Boolean> ids = new HashMap<>();
            for (CategoryItem item : items) {
                ids.put(item.id, true);
            }

            // Iterates a copy of the key set because entries are removed inside the loop.
            List<Long> removeIds = new ArrayList<>(selectedIds.keySet());
            for (Long id : removeIds) {
                if (!ids.containsKey(id)) {
                    selectedIds.remove(id);
                }
            }
        }

        /**
         * Top-level items always appear, and children appear only when their parent id is in
         * expandedIds. After the last row of an expanded family, a virtual row with id -1 is added
         * that opens the add-subcategory dialog. Example: expanded P with children c1 and c2, plus
         * collapsed Q with child q1, gives [P, c1, c2, +, Q]. An expanded parent with no children
         * gets the virtual row right after it.
         */
        public final void buildDisplayItems() {
            displayItems.clear();
            if (!items.isEmpty()) {
                String unclassified = getString(R.string.trans_add_subcategory);
                for (int i = 0; i < items.size(); i++) {
                    CategoryItem item = items.get(i);
                    if (item.parentId <= 0 || expandedIds.containsKey(item.parentId)) {
                        displayItems.add(item);
                    }
                    long parentId = item.parentId > 0 ? item.parentId : item.id;
                    if (expandedIds.containsKey(parentId)) {
                        // 在展开的父分类的最后一个子分类后面追加“添加子分类”虚拟项
                        if (i + 1 == items.size() || items.get(i + 1).parentId <= 0) {
                            // The virtual row carries the family's parent id so findParent,
                            // detachChildren and onMove treat it as a family member; its order is
                            // the ceiling of the last row's order plus one, e.g. 4.5 gives 6.
                            CategoryItem child = new CategoryItem(-1, unclassified, item.type, Math.ceil(item.order) + 1, parentId);
                            child.virtual = true;
                            displayItems.add(child);
                        }
                    }
                }
            }
        }

        public final void reloadItems() {
            loadItems(); //装载

            // Runs before filtering, so percents are shares of the whole type rather than of the
            // search hits.
            calculatePercents();
            filterByKeyword();  //根据keyword过滤，并设置item的matchScore值，以方便排序
            sortItems();  //根据排序方式对items排序，并让子分类紧跟在父分类后面

            cleanSelectedIds();  //清除已经不存在的分类id的选择项（可能因为前面移动了父分类，导致子分类不存在）
            cleanExpandedIds();

            buildDisplayItems();  //重新装载displayItems

        }

        /**
         * Dismisses any open edit dialog before reusing the field. parent is null for a top-level
         * category. position is the row that asked for the add and is used to scroll after saving;
         * -1 means no scroll.
         */
        public void showAddDialog(CategoryItem parent, final int position) {
            if (categoryEditDialog != null) {
                categoryEditDialog.dismiss();
            }
            categoryEditDialog = new EditDialog(CategoryActivity.this, true);
            if (parent != null) {
                categoryEditDialog.setTitle(R.string.trans_add_subcategory);
            } else {
                categoryEditDialog.setTitle(R.string.trans_add_category);
            }
            categoryEditDialog.setHint(R.string.trans_category_default_name);
            categoryEditDialog.setAutoFocus(true);
            categoryEditDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
            categoryEditDialog.setDoneButton(R.string.comm_save, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String name = categoryEditDialog.getInputText();
                    // An empty name closes the dialog without saving; a rejected add (a visible
                    // duplicate name) keeps it open so the name can be edited.
                    if (TextUtils.isEmpty(name)) {
                        categoryEditDialog.dismiss();
                    } else {
                        if (addItemFrom(parent, TransactionType.fromCode(type + 1), name, position)) {
                            categoryEditDialog.dismiss();
                        }
                    }
                }
            });
            categoryEditDialog.show();
        }

        /**
         * @param parent   父分类，可空
         * @param type     分类类型
         * @param name     名称
         * @param position 父分类在列表中的位置
         * @return true-添加成功，false-添加失败
         */
        public final boolean addItemFrom(CategoryItem parent, TransactionType type, String name, int position) {
            // Looks for a same-named category at the same level: top-level when parent is null,
            // otherwise under parent. A visible match is rejected with a toast. A hidden match is
            // revived and keeps its id. Otherwise a new row gets the next id and order from
            // CategoryDao.
            SQLiteDatabase db = getBackupDatabase();
            CategoryItem existed = null;
            if (parent == null) {
                existed = CategoryDao.findByName(db, type, name);
            } else {
                existed = CategoryDao.findChildByName(db, type, parent.id, name);
            }
            if (existed != null && existed.visibility == Visibility.VISIBLE) {
                showToast(getString(R.string.trans_category_already_exists, name));
                return false;
            }
            CategoryItem added;
            if (existed == null) {
                // -1 marks a top-level category; for a subcategory the parent's childCount is
                // raised and saved before the child row is inserted.
                added = new CategoryItem(CategoryDao.nextId(db), name, type, CategoryDao.nextOrder(db), parent == null ? -1 : parent.id);
                if (parent != null) {
                    parent.childCount++;
                    added.parentName = parent.name;
                    CategoryDao.update(db, parent);
                }
                CategoryDao.insert(db, added);
            } else {
                existed.visibility = Visibility.VISIBLE;
                existed.deleted = false;
                if (parent != null) {
                    parent.childCount++;
                    CategoryDao.update(db, parent);
                }
                CategoryDao.update(db, existed);
                added = existed;
            }

            // The cache is updated in place instead of rereading everything, and a missing list
            // for the type is created, so reload() shows the new row immediately.
            List<CategoryItem> items = categoryMap.get(type);
            if (items == null) {
                items = new ArrayList<>();
                categoryMap.put(type, items);
            }
            items.add(added);

            // A revived top-level category also brings the rows CategoryDao.getChildren returns
            // for it back into the cache.
            if (existed != null && existed.parentId <= 0) {
                List<CategoryItem> children = CategoryDao.getChildren(db, existed.id);
                if (children != null && !children.isEmpty()) {
                    items.addAll(children);
                }
            }

            reload();

            getSyncSettings().setNeedSync(true);

            // Only a top-level add shows the saved toast; a subcategory add scrolls to the new row
            // instead.
            if (parent == null) {
                showToastRes(R.string.com_saved);
            }

            // Scrolls one row below the row that triggered the add; the 100 ms delay lets the list
            // rebuilt by reload() lay out first.
            if (parent != null && position >= 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(position + 1);
                    }
                }, 100);
            }

            return true;
        }

        /**
         * 打开合并对话框
         */
        public final void showMergeDialog() {
            // Opens a picker of this page's type. Once a target is chosen and the merge is
            // confirmed, mergeInto moves the whole selection into it. The picked Category is
            // wrapped in a CategoryItem for mergeInto.
            if (transactionDialog != null) {
                transactionDialog.dismiss();
            }
            transactionDialog = new CategoryPickerDialog(CategoryActivity.this, getBackupDatabase(), TransactionType.fromCode(type + 1), false);
            transactionDialog.setTitle(R.string.trans_category_move_hint);
            transactionDialog.setOnCategorySelectedListener(new CategoryPickerDialog.CategorySelectListener() {
                @Override
                public void onCategorySelected(Category picked) {
                    final CategoryItem parent = new CategoryItem(picked.id, picked.name, picked.type, picked.sortOrder, picked.lastUsed);
                    showConfirm(getString(R.string.trans_category_confirm_move_title),
                            getString(R.string.trans_category_confirm_move_message, getSelectedCount(), getString(R.string.comm_category), parent.name),
                            getString(R.string.trans_category_confirm_merge), new ThrottledClickListener() {
                                @Override
                                public void onThrottledClick(View v) {
                                    dismissConfirmDialog();

                                    mergeInto(parent);

                                    showToastRes(R.string.comm_moved);
                                }
                            });
                }
            });
            transactionDialog.show();
        }

        /**
         * 删除选中的分类
         */
        public void showDeleteDialog() {
            // Confirmation for hiding the selection. Its checkbox, shown in the warning color,
            // also deletes the transactions of the hidden categories. The dialog is dismissed
            // before hideSelected reads isChecked.
            if (categoryDeleteDialog != null) {
                categoryDeleteDialog.dismiss();
            }
            categoryDeleteDialog = new ConfirmDialog(CategoryActivity.this);
            categoryDeleteDialog.setCancelable(true);
            categoryDeleteDialog.setCanceledOnTouchOutside(true);
            categoryDeleteDialog.setTitle(R.string.trans_category_delete_title);
            categoryDeleteDialog.setMessage(getString(R.string.trans_category_delete_message, getSelectedCount()));
            categoryDeleteDialog.setCheckboxText(R.string.trans_category_delete_transactions);
            categoryDeleteDialog.getCheckBox().setTextColor(getResources().getColor(R.color.warning));
            categoryDeleteDialog.setDoneButton(R.string.comm_delete, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    categoryDeleteDialog.dismiss();
                    hideSelected(categoryDeleteDialog.isChecked());
                    showToastRes(R.string.trans_category_hidden);
                    refreshAll(true);
                }
            });
            categoryDeleteDialog.show();
        }

        /**
         * 重命名分类
         */
        public final void rename(CategoryItem item, String newName) {
            // Checks for a name clash among top-level categories for a top-level item, or among
            // siblings under the same parent. With no visible clash, a hidden category holding the
            // name is deleted first, then the item is saved and all pages refreshed. A visible
            // clash opens the merge dialog instead.
            SQLiteDatabase db = getBackupDatabase();

            CategoryItem sameName = null;
            if (item.parentId <= 0) {
                sameName = CategoryDao.findByName(db, item.type, newName);
            } else {
                sameName = CategoryDao.findChildByName(db, item.type, item.parentId, newName);
            }

            if (sameName == null || sameName.visibility != Visibility.VISIBLE) {
                if (sameName != null && sameName.visibility == Visibility.INVISIBLE) {
                    CategoryDao.deleteById(getBackupDatabase(), sameName.id);
                }
                item.name = newName;
                CategoryDao.update(getBackupDatabase(), item);
                refreshAll(true);
                return;
            }

            showMergeSameNameDialog(item, sameName);
        }

        /**
         * 合并同名分类
         */
        public void showMergeSameNameDialog(final CategoryItem source, final CategoryItem target) {
            if (mergeDialog != null) {
                mergeDialog.dismiss();
            }
            mergeDialog = new ConfirmDialog(CategoryActivity.this);
            mergeDialog.setCancelable(true);
            mergeDialog.setCanceledOnTouchOutside(true);
            mergeDialog.setTitle(getString(R.string.trans_category_already_exists_hint, getString(R.string.comm_category)));
            mergeDialog.setMessage(getString(R.string.trans_category_merge_message, target.name, source.name));
            mergeDialog.setDoneButton(R.string.trans_category_confirm_merge, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On confirm, source keeps its id but takes target's name, and target is
                    // deleted. When target is top-level, reassignParent is also called, and
                    // reassignCategory follows. Both calls get the surviving id first and the
                    // removed id second, the same order mergeInto uses. All writes share one
                    // database transaction, so a failure rolls back all of them.
                    mergeDialog.dismiss();

                    SQLiteDatabase db = getBackupDatabase();
                    db.beginTransaction();
                    try {

                        source.name = target.name;
                        CategoryDao.update(getBackupDatabase(), source);

                        CategoryDao.deleteById(getBackupDatabase(), target.id);

                        if (target.parentId <= 0) {
                            CategoryDao.reassignParent(getBackupDatabase(), source.id, target.id);
                        }

                        TransactionDao.reassignCategory(getBackupDatabase(), source.id, target.id);

                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    refreshAll(true);
                    showToastRes(R.string.comm_moved);
                }
            });
            mergeDialog.show();
        }

        public void showRenameDialog() {
            // Called only when exactly one category is selected, so element 0 is that item.
            final CategoryItem item = getSelectedItems().get(0);
            if (categoryEditDialog != null) {
                categoryEditDialog.dismiss();
            }
            categoryEditDialog = new EditDialog(CategoryActivity.this, true);
            categoryEditDialog.setTitle(R.string.comm_rename);
            categoryEditDialog.setHint(R.string.trans_category_default_name);
            categoryEditDialog.setAutoFocus(true);
            categoryEditDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
            ViewUtils.setTextAndSelectEnd(categoryEditDialog.getEditText(), item.name);
            categoryEditDialog.setDoneButton(R.string.comm_save, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Input is trimmed; an empty or unchanged name closes the dialog without
                    // writing anything.
                    String name = categoryEditDialog.getInputText().trim();
                    if (TextUtils.isEmpty(name) || name.equals(item.name)) {
                        categoryEditDialog.dismiss();
                        return;
                    }
                    categoryEditDialog.dismiss();
                    rename(item, name);
                }
            });
            categoryEditDialog.show();
        }

        /**
         * 把选择的分类合并到指定分类
         */
        public final void mergeInto(CategoryItem closedDialog) {
            // Each selected category other than the target is deleted and its data moved to the
            // target, all inside one database transaction. When the target is top-level,
            // reassignParent runs with the target id first. When the target is a child,
            // moveChildTransactions runs instead. reassignCategory then follows in both cases, and
            // every page is refreshed.
            final List<CategoryItem> selectItems = getSelectedItems();
            if (selectItems.isEmpty()) {
                return;
            }
            getBackupDatabase().beginTransaction();
            try {
                for (CategoryItem selectItem : selectItems) {
                    // The target may itself be selected; it is skipped so it is not deleted.
                    if (selectItem.id == closedDialog.id) {
                        continue;
                    }

                    CategoryDao.deleteById(getBackupDatabase(), selectItem.id);

                    long parentId = closedDialog.parentId;
                    if (parentId <= 0) {
                        CategoryDao.reassignParent(getBackupDatabase(), closedDialog.id, selectItem.id);
                    } else {
                        TransactionDao.moveChildTransactions(getBackupDatabase(), selectItem.id, closedDialog.id);
                    }

                    TransactionDao.reassignCategory(getBackupDatabase(), closedDialog.id, selectItem.id);
                }
                getBackupDatabase().setTransactionSuccessful();
            } finally {
                getBackupDatabase().endTransaction();
            }
            refreshAll(true);
        }

        /**
         * 在displayItems中查找指定分类的父分类
         */
        public final CategoryItem findParent(CategoryItem closedDialog) {
            // Searches displayItems, not items, so the parent is found only while its row is
            // shown; null otherwise, which addToParent and removeFromParent treat as a no-op.
            for (CategoryItem item : displayItems) {
                if (item.id == closedDialog.parentId) {
                    return item;
                }
            }
            return null;
        }

        /**
         * 隐藏选中的分类，可选同时删除其交易
         */
        public final void hideSelected(boolean deleteTransactions) {
            // Marks every selected id INVISIBLE and collects the ids into one filter. With
            // deleteTransactions, that filter, with includeParentCategories set, is passed to
            // TransactionDao.deleteByFilter. The selection itself is left as is, and the caller
            // refreshes afterwards.
            TransactionFilter filter = new TransactionFilter();
            for (Long id : selectedIds.keySet()) {
                long categoryId = id;
                CategoryDao.setVisibility(getBackupDatabase(), categoryId, Visibility.INVISIBLE);
                filter.addCategoryId(categoryId);
            }
            if (deleteTransactions) {
                filter.includeParentCategories = true;
                TransactionDao.deleteByFilter(getBackupDatabase(), filter);
            }
        }

        /**
         * A no-op when the mode does not change. Leaving edit mode clears the selection, and every
         * bound row is rebound so checkboxes and arrows switch at once.
         */
        public final void setEditMode(boolean expanded) {
            if (this.expanded == expanded) {
                return;
            }
            this.expanded = expanded;
            if (expanded) {
                editBar.setVisibility(View.VISIBLE);
            } else {
                selectedIds.clear();
                editBar.setVisibility(View.GONE);
            }
            adapter.rebindAll();
            updateEditBar();
        }

        /**
         * Virtual rows cannot be selected. Selecting outside edit mode enters it, and setEditMode
         * rebinds every row; otherwise only this row is rebound. position must be the row's
         * current adapter position, because rebind looks it up in viewHolders.
         */
        public final void select(CategoryItem item, boolean select, int position) {
            if (item.virtual) {
                return;
            }
            if (select) {
                selectedIds.put(item.id, true);
            } else {
                selectedIds.remove(item.id);
            }
            if (select && !expanded) {
                setEditMode(true);
            } else {
                adapter.rebind(position);
                updateEditBar();
            }
        }

        /**
         * Selects every item, including children of collapsed parents that are not displayed.
         */
        public final void selectAll() {
            for (CategoryItem item : items) {
                selectedIds.put(item.id, true);
            }
            updateEditBar();
            adapter.rebindAll();
        }

        public final void clearSelection() {
            selectedIds.clear();
            updateEditBar();
            adapter.rebindAll();
        }

        public final void updateEditBar() {
            // The select-all box is checked only when the selection covers every item; an empty
            // list always shows it unchecked.
            if (!items.isEmpty() && getSelectedCount() >= items.size()) {
                selectAllIcon.setImageResource(R.drawable.ic_check_box);
            } else {
                selectAllIcon.setImageResource(R.drawable.ic_check_box_outline_blank);
            }

            int selectCount = getSelectedCount();
            // Zero or one selected shows the rename label; more shows the merge label followed by
            // the count in parentheses.
            if (selectCount <= 1) {
                actionButton.setText(R.string.comm_rename);
            } else {
                actionButton.setText(getString(R.string.trans_category_confirm_merge) + "(" + getSelectedCount() + ")");
            }
        }

        public final int getSelectedCount() {
            return selectedIds.size();
        }

        /**
         * Returns the selected items in items order; a selected id that is no longer in items is
         * not returned.
         */
        public List<CategoryItem> getSelectedItems() {
            List<CategoryItem> selectItems = new ArrayList<>();
            for (CategoryItem item : items) {
                if (selectedIds.containsKey(item.id)) {
                    selectItems.add(item);
                }
            }
            return selectItems;
        }

        /**
         * 在displayItems中，找到指定id的分类项的位置
         */
        public final int indexOf(long id) {
            // Linear search returning -1 when the id is not displayed; rebind finds no holder for
            // -1 and then does nothing.
            for (int i = 0; i < displayItems.size(); i++) {
                if (displayItems.get(i).id == id) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Shows displayItems followed by one footer row (view type 2) that links to the archive
         * screen. viewHolders maps each position to the last holder bound there, so rows can be
         * redrawn by calling onBindViewHolder directly instead of through notify calls.
         */
        public class CategoryAdapter extends RecyclerView.Adapter {
            public final Map<Integer, RecyclerView.ViewHolder> viewHolders = new HashMap<>();

            @Override
            public int getItemCount() {
                // An empty list shows nothing, not even the footer; the page's empty view covers
                // that case.
                return displayItems.isEmpty() ? 0 : displayItems.size() + 1;
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                // Replaces any holder recorded earlier for this position.
                viewHolders.put(position, holder);

                if (holder instanceof AddHolder) {
                    AddHolder addHolder = (AddHolder) holder;
                    ArchiveController.ArchiveType archiveType = ArchiveController.ArchiveType.EXPENSE;
                    if (type == 1) {
                        archiveType = ArchiveController.ArchiveType.INCOME;
                    } else if (type == 2) {
                        archiveType = ArchiveController.ArchiveType.TRANSFER;
                    }
                    final ArchiveController.ArchiveType type = archiveType;
                    ArchiveController controller = ArchiveController.create(CategoryActivity.this, getBackupDatabase(), archiveType);
                    addHolder.addRecordView.setText(controller.getHint());
                    addHolder.addRecordView.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            ActivityNavigator.openArchive(CategoryActivity.this, type);
                        }
                    });
                    addHolder.hintView.setText(R.string.trans_category_add_tip);
                } else if (holder instanceof ItemHolder) {
                    ItemHolder itemHolder = (ItemHolder) holder;
                    final CategoryItem item = displayItems.get(position);
                    // Amounts use the current currency's symbol with two decimals, and percents
                    // use one decimal.
                    String amountPattern = getCurrentCurrency().symbol;
                    if (item.childCount <= 0) {
                        itemHolder.nameView.setText(item.name);
                    } else {
                        itemHolder.nameView.setText(item.name + "(" + item.childCount + ")");
                    }
                    itemHolder.amountView.setText(MoneyFormatter.format(CategoryActivity.this, item.amount, 2, amountPattern));
                    itemHolder.percentView.setText(MoneyFormatter.formatPercent(item.percent, 1, false));
                    itemHolder.countView.setText(getString(R.string.comm_item_count, item.count));
                    // Children show the link icon and top-level rows the expand control; the
                    // virtual add row has a parent id, so it shows the link icon too.
                    if (item.parentId > 0) {
                        itemHolder.linkView.setVisibility(View.VISIBLE);
                        itemHolder.expandView.setVisibility(View.GONE);
                    } else {
                        itemHolder.linkView.setVisibility(View.GONE);
                        itemHolder.expandView.setVisibility(View.VISIBLE);
                    }

                    if (item.virtual) {
                        itemHolder.amountView.setVisibility(View.GONE);
                        itemHolder.percentView.setVisibility(View.GONE);
                        itemHolder.countView.setVisibility(View.GONE);
                    } else {
                        itemHolder.amountView.setVisibility(View.VISIBLE);
                        itemHolder.percentView.setVisibility(View.VISIBLE);
                        itemHolder.countView.setVisibility(View.VISIBLE);
                    }

                    // The expand control toggles this row's expand state; the listener keeps
                    // position for the scroll made after expanding.
                    itemHolder.expandView.setOnClickListener(new ItemClickListener(item, position));

                    // selected is captured at bind time. A click toggles to its opposite, and
                    // select() rebinds the row so the next click sees the new value.
                    final boolean selected = selectedIds.containsKey(item.id);
                    itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item.virtual) {
                                showAddDialog(findParent(item), position);
                                return;
                            }
                            if (!expanded) {
                                // Outside edit mode, a tap opens the transaction list filtered to
                                // this category, named after it, with includeParentCategories set.
                                TransactionFilter filter = new TransactionFilter();
                                filter.name = item.name;
                                filter.addCategoryId(item.id);
                                filter.includeParentCategories = true;
                                ActivityNavigator.openTransactions(CategoryActivity.this, filter);
                                return;
                            }
                            // The holder's current adapter position is used rather than the bound
                            // one, because a drag can move the row without rebinding it.
                            select(item, !selected, holder.getAdapterPosition());
                        }
                    });

                    if (expanded) {
                        itemHolder.nextView.setVisibility(View.GONE);
                        itemHolder.checkView.setVisibility(View.VISIBLE);

                        // Virtual rows show an add icon with wider side padding in place of a
                        // checkbox; real rows show a checked or empty box.
                        int padding16 = DensityUtils.dpToPx(CategoryActivity.this.getApplicationContext(), 16);
                        int padding20 = DensityUtils.dpToPx(CategoryActivity.this.getApplicationContext(), 20);
                        int padding4 = DensityUtils.dpToPx(CategoryActivity.this.getApplicationContext(), 4);

                        if (item.virtual) {
                            itemHolder.checkView.setImageResource(R.drawable.ic_add_unfilled);
                            itemHolder.checkView.setColorFilter(getResources().getColor(R.color.trans));
                            itemHolder.checkView.setPadding(padding20, padding4, padding20, padding4);
                        } else if (selected) {
                            itemHolder.checkView.setImageResource(R.drawable.ic_check_box);
                            itemHolder.checkView.setColorFilter(getResources().getColor(R.color.theme));
                            itemHolder.checkView.setPadding(padding16, 0, padding16, 0);
                        } else {
                            itemHolder.checkView.setImageResource(R.drawable.ic_check_box_outline_blank);
                            itemHolder.checkView.setColorFilter(getResources().getColor(R.color.trans));
                            itemHolder.checkView.setPadding(padding16, 0, padding16, 0);
                        }
                    } else {
                        itemHolder.nextView.setVisibility(View.VISIBLE);
                        itemHolder.checkView.setVisibility(View.GONE);
                    }
                }
            }

            public void rebindAll() {
                // Iterates a copy of the holders. It skips a holder no longer bound to a position
                // (-1) and an item holder whose position now lies past the end of displayItems.
                if (viewHolders.isEmpty()) {
                    return;
                }
                List<RecyclerView.ViewHolder> temps = new ArrayList<>(viewHolders.values());
                for (RecyclerView.ViewHolder holder : temps) {
                    int position = holder.getAdapterPosition();
                    if (position < 0) {
                        continue;
                    }
                    if (holder instanceof ItemHolder && position >= displayItems.size()) {
                        continue;
                    }
                    onBindViewHolder(holder, position);
                }
            }

            /**
             * Clears the position map before a full notify, because every position will be bound
             * afresh.
             */
            public void reset() {
                viewHolders.clear();
                notifyDataSetChanged();
            }

            /**
             * Keeps viewHolders in step with notifyItemMoved by exchanging the two entries; the
             * caller swaps displayItems itself beforehand.
             */
            public final void swap(int startPosition, int endPosition) {
                RecyclerView.ViewHolder startHolder = viewHolders.get(startPosition);
                RecyclerView.ViewHolder endHolder = viewHolders.get(endPosition);
                viewHolders.put(startPosition, endHolder);
                viewHolders.put(endPosition, startHolder);
                notifyItemMoved(startPosition, endPosition);
            }

            public void rebind(int position) {
                RecyclerView.ViewHolder holder = viewHolders.get(position);
                if (holder != null) {
                    onBindViewHolder(holder, position);
                }
            }

            @Override
            public int getItemViewType(int position) {
                // Position equal to displayItems.size() is the footer, the one extra row
                // getItemCount adds.
                if (position == displayItems.size()) {
                    return 2;
                }
                return 1;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == 2) {
                    View view = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.comm_add_record_item, parent, false);
                    return new AddHolder(view);
                }

                View view = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.category_list_item, parent, false);
                return new ItemHolder(view);
            }

        }

        /**
         * 展开或收起父分类
         */
        public class ItemClickListener extends ThrottledClickListener {
            public final CategoryItem item;
            public final int position;

            public ItemClickListener(CategoryItem item, int position) {
                this.item = item;
                this.position = position;
            }

            @Override
            public void onThrottledClick(View v) {
                // Toggles this parent in expandedIds, and reload() rebuilds displayItems so its
                // children appear or disappear. On expand, a delayed scroll moves toward the
                // children: scrollNum is half the child count when above 2, then plus one.
                // Example: 5 children scroll to position + 3, 2 children also to position + 3, no
                // children to position + 1.
                boolean expanded = expandedIds.containsKey(item.id);
                if (expanded) {
                    expandedIds.remove(item.id);
                } else {
                    expandedIds.put(item.id, true);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //展开后向下滚动，让子分类尽量显示出来
                            int scrollNum = item.childCount;
                            if (scrollNum > 2) {
                                scrollNum = scrollNum / 2;
                            }
                            scrollNum += 1;
                            recyclerView.scrollToPosition(position + scrollNum);
                        }
                    }, 100);
                }
                reload();
            }
        }

        public class DragCallback extends ItemTouchHelper.Callback {
            public final List<CategoryItem> dragItems = new ArrayList<>();
            public CategoryItem dragParent;
            public boolean dragChanged = false;

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int type = viewHolder.getItemViewType();
                int position = viewHolder.getAdapterPosition();
                // The footer, virtual add rows and positions outside displayItems cannot move;
                // real rows drag only up and down, and swiping is off.
                if (type == 2 || position < 0 || position >= displayItems.size() || displayItems.get(position).virtual) {
                    return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
                }
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // A long press both starts the drag and, through onSelectedChanged, selects the
                // row.
                return true;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Any move leaves edit mode, which clears the selection made when the drag started
                // and rebinds all rows.
                setEditMode(false);
                if (viewHolder.getItemViewType() != target.getItemViewType()) {
                    return false;
                }
                if (displayItems.isEmpty()) {
                    return false;
                }
                // Reordering applies only under CUSTOM sort; in other modes the move is refused,
                // and clearView shows a hint if the row was dragged.
                if (OrderPrefs.getOrderType(getBackupDatabase()) != SortType.CUSTOM) {
                    return false;
                }
                int startPosition = viewHolder.getAdapterPosition();
                int endPosition = target.getAdapterPosition();
                if (startPosition < 0 || startPosition >= displayItems.size() || endPosition < 0 || endPosition >= displayItems.size()) {
                    return false;
                }

                CategoryItem startItem = displayItems.get(startPosition);
                CategoryItem endItem = displayItems.get(endPosition);
                if (startItem == null || endItem == null) {
                    return false;
                }
                if (startItem.virtual) { //“添加子分类”虚拟项不能拖动
                    return false;
                }
                // A parent cannot be dropped onto one of its own child rows.
                if (startItem.id == endItem.parentId) {
                    return false;
                }

                // swapParent is the parent the dragged row would join: the parent of a child
                // target, or of a virtual target only when moving up. It can also be an expanded
                // top-level target when moving down, because the row then lands just below it.
                CategoryItem swapParent = null;
                if (endItem.parentId > 0) {
                    if (!endItem.virtual || startPosition > endPosition) {
                        swapParent = findParent(endItem);
                    }
                } else {
                    if (expandedIds.containsKey(endItem.id) && startPosition < endPosition) {
                        swapParent = endItem;
                    }
                }

                //有子分类的父分类不能移入其他父分类，只提示
                if (startItem.parentId <= 0) {
                    // A parent that has children is never nested; dragChanged makes clearView show
                    // a hint once the drag ends.
                    if (startItem.childCount > 0) {
                        if (swapParent != null) {
                            dragChanged = true;
                            return false;
                        }
                    }
                }

                int mode = 0; //1-同级交换位置，2-移入父分类，3-移出原父分类
                long startPrevParentId = -1;
                // Mode 1 covers a top-level row moving among top-level rows and a child moving
                // within its own parent. The two rows swap their order values and both are saved.
                // Example: orders 2 and 5 become 5 and 2.
                if ((startItem.parentId <= 0 && swapParent == null) || (swapParent != null && swapParent.id == startItem.parentId)) {
                    double t = startItem.order;
                    startItem.order = endItem.order;
                    endItem.order = t;

                    CategoryDao.update(getBackupDatabase(), startItem);
                    CategoryDao.update(getBackupDatabase(), endItem);
                    mode = 1;
                } else if (swapParent != null) {
                    // Mode 2 joins swapParent. Moving down, the row is ordered before the row
                    // below the target, so position + 1 must exist. Moving up, it is ordered
                    // before the target itself. orderBefore takes the midpoint with the nearest
                    // earlier row of the same level.
                    if (endPosition > startPosition) {
                        int prevPosition = endPosition + 1;
                        if (prevPosition >= displayItems.size()) {
                            return false;
                        }
                        CategoryItem prev = displayItems.get(prevPosition);
                        startItem.order = orderBefore(prev, prevPosition);
                    } else {
                        CategoryItem prev = displayItems.get(endPosition);
                        startItem.order = orderBefore(prev, endPosition);
                    }

                    addToParent(swapParent, startItem);
                    mode = 2;
                } else {
                    // Mode 3 leaves the current parent. Moving down, the new order falls between
                    // the old parent and the next top-level row. Moving up, it falls before the
                    // target row.
                    if (endPosition > startPosition) {
                        CategoryItem startParent = findParent(startItem);
                        startItem.order = orderAfter(startParent, startPosition);
                    } else {
                        CategoryItem prev = displayItems.get(endPosition);
                        startItem.order = orderBefore(prev, endPosition);
                    }

                    CategoryItem prevParent = findParent(startItem);
                    if (prevParent != null) {
                        // The old parent's id is kept so its row can be redrawn with the lowered
                        // child count after the swap.
                        startPrevParentId = prevParent.id;
                        removeFromParent(prevParent, startItem);
                    }
                    mode = 3;
                }

                // The list and the holder map are swapped together so later onMove calls see the
                // new positions; rows whose parent or child count changed are then rebound in
                // place.
                Collections.swap(displayItems, startPosition, endPosition);
                adapter.swap(startPosition, endPosition);

                if (mode != 1) {
                    adapter.rebind(endPosition);
                }
                if (mode == 2) {
                    int parentPosition = indexOf(swapParent.id);
                    adapter.rebind(parentPosition);
                } else if (mode == 3) {
                    int parentPosition = indexOf(startPrevParentId);
                    adapter.rebind(parentPosition);
                }
                // Every accepted move has written order or parent changes to the database, so sync
                // is flagged.
                getSyncSettings().setNeedSync(true);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // Called when a drag starts and, with a null holder, when it ends.
                super.onSelectedChanged(viewHolder, actionState);
                if (viewHolder == null) {
                    return;
                }

                int type = viewHolder.getItemViewType();
                if (type != 1) {
                    return;
                }

                int position = viewHolder.getAdapterPosition();
                if (position < 0 || position >= displayItems.size()) {
                    return;
                }

                if (displayItems.get(position).virtual) {
                    return;
                }
                // Clears the pressed state left by the long press.
                viewHolder.itemView.setPressed(false);
                final CategoryItem item = displayItems.get(position);
                // For a real item row, its children are taken out of the list so the parent drags
                // alone; selecting the row then enters edit mode.
                detachChildren(item, position + 1);
                select(item, true, position);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // translationY must be read before super.clearView, which resets the drag
                // translation; a value of at least 1 px means the row was actually dragged.
                float ty = viewHolder.itemView.getTranslationY();

                super.clearView(recyclerView, viewHolder);

                if (Math.abs(ty) >= 1 && OrderPrefs.getOrderType(getBackupDatabase()) != SortType.CUSTOM) {
                    showToastRes(R.string.trans_category_order_type_hint);
                } else if (dragChanged) {
                    dragChanged = false;
                    showToastRes(R.string.trans_category_show_hint);
                }
                // Children are reinserted after the parent's new row, then the adapter is fully
                // reset so holders and positions agree again.
                attachChildren();
                adapter.reset();
            }

            //拖动父分类时，先把它的子分类从列表中移除
            public final void detachChildren(CategoryItem parent, int startPosition) {
                // Only real top-level rows detach. Rows from startPosition on are removed while
                // their parentId equals the parent's id, which includes the trailing virtual add
                // row. Example: dragging P in [P, c1, c2, +, Q] removes c1, c2 and + and leaves
                // [P, Q].
                if (parent == null) {
                    return;
                }
                if (parent.parentId > 0) {
                    return;
                }
                if (parent.virtual) {
                    return;
                }
                if (startPosition >= displayItems.size()) {
                    return;
                }

                dragItems.clear();
                while (startPosition < displayItems.size()) {
                    CategoryItem item = displayItems.get(startPosition);
                    if (item.parentId != parent.id) {
                        break;
                    }
                    dragItems.add(displayItems.remove(startPosition));
                }
                if (!dragItems.isEmpty()) {
                    dragParent = parent;
                    adapter.notifyItemRangeRemoved(startPosition, dragItems.size());
                }
            }

            //把移除的子分类添加回父分类后面
            public final void attachChildren() {
                if (dragParent == null) {
                    return;
                }
                if (dragParent.parentId > 0) {
                    return;
                }
                if (dragItems.isEmpty()) {
                    return;
                }
                // Nothing is reinserted when the parent row is not found in displayItems.
                int startPosition = indexOf(dragParent.id);
                if (startPosition < 0) {
                    return;
                }
                displayItems.addAll(startPosition + 1, dragItems);
                adapter.notifyItemRangeInserted(startPosition + 1, dragItems.size());
                dragParent = null;
                dragItems.clear();
            }

            /**
             * 把child移入parent并保存
             */
            public final void addToParent(CategoryItem parent, CategoryItem child) {
                // Moves the child's count, amount and percent into the parent's in-memory totals
                // and raises childCount, so rows redraw correctly without a reload. Parent, child
                // and the transactions' parent fields are then saved in one database transaction.
                // A child already under this parent is left as is.
                if (parent == null) {
                    return;
                }
                if (child == null) {
                    return;
                }
                if (parent.id == child.parentId) {
                    return;
                }
                parent.childCount++;
                parent.count += child.count;
                parent.amount += child.amount;
                parent.percent += child.percent;
                child.parentId = parent.id;
                child.parentName = parent.name;

                SQLiteDatabase db = getBackupDatabase();
                db.beginTransaction();
                try {
                    CategoryDao.update(db, parent);
                    CategoryDao.update(db, child);

                    TransactionDao.updateParent(db, child.id, child.parentId, child.parentName);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }

            //计算排在指定项之后的排序值
            public final double orderAfter(CategoryItem parent, int startPosition) {
                // Returns a value between parent.order and the next row after startPosition at the
                // same level, or the next whole number above parent.order when there is none. Same
                // level means equal parentId when either row is a child, or both rows top-level.
                // Example: parent order 3 and next top-level order 4 give 3.5; with no later row,
                // ceil(3) + 1 = 4.
                for (int i = startPosition + 1; i < displayItems.size(); i++) {
                    CategoryItem item = displayItems.get(i);
                    if (parent.parentId > 0 || item.parentId > 0) {
                        if (item.parentId != parent.parentId) {
                            continue;
                        }
                    }
                    return (parent.order + item.order) / 2;
                }
                return Math.ceil(parent.order) + 1;
            }

            //计算排在指定项之前的排序值
            public final double orderBefore(CategoryItem prev, int prevPosition) {
                // Mirrors orderAfter, searching backward from prevPosition. Example: prev order 4
                // with an earlier same-level order 2 gives 3; prev order 2.5 with none gives
                // floor(2.5) - 1 = 1.
                for (int i = prevPosition - 1; i >= 0; i--) {
                    CategoryItem item = displayItems.get(i);
                    if (prev.parentId > 0 || item.parentId > 0) {
                        if (item.parentId != prev.parentId) {
                            continue;
                        }
                    }
                    return (prev.order + item.order) / 2;
                }

                return Math.floor(prev.order) - 1;
            }

            //让item从它的父分类剔除
            public final void removeFromParent(CategoryItem parent, CategoryItem child) {
                // Reverses addToParent. It subtracts the child's totals from the parent, sets the
                // child's parentId to -1 and its parent name to empty, and saves all three writes
                // in one transaction. It does nothing unless child currently belongs to parent.
                if (parent == null) {
                    return;
                }
                if (child == null) {
                    return;
                }
                if (parent.id != child.parentId) {
                    return;
                }
                parent.childCount--;
                parent.count -= child.count;
                parent.amount -= child.amount;
                parent.percent -= child.percent;
                child.parentId = -1;
                child.parentName = "";

                SQLiteDatabase db = getBackupDatabase();
                db.beginTransaction();
                try {
                    CategoryDao.update(db, parent);
                    CategoryDao.update(db, child);

                    TransactionDao.updateParent(db, child.id, child.parentId, child.parentName);

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * 分类缓存：{分类类型：[分类项]}
     */
    public final Map<TransactionType, List<CategoryItem>> categoryMap = new HashMap<>();

    /**
     * Dialog fields are kept so reopening one dismisses the earlier instance and onDestroy can
     * dismiss whatever is still showing.
     */
    public CategoryPickerDialog transactionDialog;
    public EditDialog categoryEditDialog;
    public ConfirmDialog categoryDeleteDialog;
    public ConfirmDialog mergeDialog;
    public ConfirmDialog inputDialog;
    public CategoryPagerAdapter pagerAdapter;
    public PopupMenu popupMenu;

    public ViewPager typePager;

    /**
     * 搜索关键词
     */
    public String keyword;

    /**
     * True only while onSearch refreshes the pages; filterByKeyword expands matching parents only
     * then.
     */
    public boolean searching = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_list_activity);
        // The keyword is restored before initTitle creates the pager, so pages built afterwards
        // filter with it.
        restoreState(savedInstanceState);
        initTitle();

        showBatchNameTip();

    }

    public final void showBatchNameTip() {
        // Only the confirm button stores the shown flag, so the tip returns on the next create
        // until it is confirmed.
        if (!getPreferenceManager().isCategoryTipShown()) {
            showConfirm(R.string.comm_hint, R.string.trans_category_add_tip, R.string.app_not_show_again, new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    dismissConfirmDialog();
                    getPreferenceManager().setCategoryTipShown(true);
                }
            });
        }
    }

    private void initTitle() {
        setTitle(getString(R.string.comm_category));
        getTitleView().setBackEnabled(false);
        initTypePopup();

        final ImageView orderTypeIcon = addIconAction(R.drawable.ic_transactions_list, 0, null, getString(R.string.set_each_order));
        orderTypeIcon.setPadding(DensityUtils.dpToPx(this, 10), 0, DensityUtils.dpToPx(this, 8), 0);
        orderTypeIcon.setColorFilter(getResources().getColor(R.color.common));
        orderTypeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SortType.value minus one is used as the popup index of the current sort.
                int currOption = OrderPrefs.getOrderType(getBackupDatabase()).value - 1;
                popupMenu.setSelection(currOption);

                View anchorView = findViewById(R.id.title_bar);
                double screenWidth = getResources().getDisplayMetrics().widthPixels;
                // The popup drops from the title bar, shifted right by 55% of the screen width
                // minus 16 dp, and is then sized to 45% of the width. Example: a 1080 px screen at
                // 3x density gives an x offset of 594 - 48 = 546 px and a width of 486 px.
                int xOffset = (int) (screenWidth * 0.55f - DensityUtils.dpToPx(getApplicationContext(), 16));
                // Lifts the popup by half the height difference between the bar and the icon, plus
                // 12 dp.
                int yOffset = -(anchorView.getHeight() - orderTypeIcon.getHeight()) / 2 - DensityUtils.dpToPx(getApplicationContext(), 12);

                popupMenu.showAsDropDown(anchorView, xOffset, yOffset);
                popupMenu.getPopupWindow().update((int) (screenWidth * 0.45f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });

        final ImageView more = addIconAction(R.drawable.ic_more_circle, 0, null, getString(R.string.comm_more_operation));
        more.setPadding(DensityUtils.dpToPx(this, 10), 0, DensityUtils.dpToPx(this, 16), 0);
        more.setColorFilter(getResources().getColor(R.color.common));
        more.setOnClickListener(new MoreClickListener(this, more));

        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setOnSearchListener(new TitleView.OnSearchListener() {
            @Override
            public void onSearch(String kw) {
                // keyword is shared by all pages, so every page refreshes and scrolls to top;
                // searching is reset right after so later reloads do not auto-expand parents.
                keyword = kw;
                searching = true;
                pagerAdapter.refreshPages(true);
                searching = false;
            }
        });

        final MonoLinearView tabStrip = (MonoLinearView) findViewById(R.id.tab_strip);
        typePager = (ViewPager) findViewById(R.id.pager);
        tabStrip.setColumnCount(3);
        tabStrip.setDividerHorizontal(DensityUtils.dpToPx(getApplicationContext(), 16));
        tabStrip.setAdapter(new TypeAdapter());
        pagerAdapter = new CategoryPagerAdapter();
        typePager.setAdapter(pagerAdapter);
        // A limit of 3 keeps all three pages instantiated, so refreshPages reaches every one.
        typePager.setOffscreenPageLimit(3);
        typePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                // Redraws the tabs so the bold current tab follows swipes as well as taps.
                tabStrip.getAdapter().notifyDataSetChanged();
            }
        });

        // The optional type extra picks the starting page, using its code minus one as the page
        // index; EXPENSE or a missing extra leaves the pager where it is.
        TransactionType type = (TransactionType) getIntent().getSerializableExtra("type");
        if (type != null && type != TransactionType.EXPENSE) {
            typePager.setCurrentItem(type.code - 1, false);
        }
    }

    public final void initTypePopup() {
        popupMenu = new PopupMenu(this);
        // One popup item per SortType in declaration order. Choosing the current type does
        // nothing. Choosing another saves it, flags sync and rebuilds the cache, normalizing
        // orders under CUSTOM. Every page then reloads at the top.
        for (final SortType type : SortType.values()) {
            popupMenu.addItem(type.getName(this), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (type != OrderPrefs.getOrderType(getBackupDatabase())) {
                        OrderPrefs.setOrderType(getBackupDatabase(), type);
                        getSyncSettings().setNeedSync(true);
                        refreshDataInternal();
                        pagerAdapter.refreshPages(true);
                    }
                }
            });
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            keyword = savedInstanceState.getString("keyword", null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the keyword survives recreation; selection, edit mode and expand state start fresh.
        outState.putString("keyword", keyword);
    }

    @Override
    public void onDestroy() {
        // Dismisses any dialog or popup still open so none outlives the activity.
        super.onDestroy();
        if (categoryDeleteDialog != null) {
            categoryDeleteDialog.dismiss();
            categoryDeleteDialog = null;
        }
        if (categoryEditDialog != null) {
            categoryEditDialog.dismiss();
            categoryEditDialog = null;
        }
        if (transactionDialog != null) {
            transactionDialog.dismiss();
            transactionDialog = null;
        }
        if (mergeDialog != null) {
            mergeDialog.dismiss();
            mergeDialog = null;
        }
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves edit mode on the current page; only outside edit mode does it close
        // the screen.
        CategoryPage currentPage = pagerAdapter.getPage(typePager.getCurrentItem());
        if (currentPage != null) {
            if (currentPage.expanded) {
                currentPage.setEditMode(false);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // Rebuilds the cache before reloading, because pages read only from categoryMap; scroll
        // positions are kept.
        refreshDataInternal();
        pagerAdapter.refreshPages(false);
    }

    private void refreshDataInternal() {
        // Cleared first, so an empty result from the database leaves every page empty.
        categoryMap.clear();
        List<CategoryItem> items = CategoryDao.getAll(getBackupDatabase(), false);
        if (items == null || items.isEmpty()) {
            return;
        }

        // 自定义排序时，先修正重复的排序值
        if (OrderPrefs.getOrderType(getBackupDatabase()) == SortType.CUSTOM) {
            normalizeNames(items);
        }

        buildCategoryMap(items);
    }

    /**
     * Groups items by their type, keeping database order; per-page sorting happens later in
     * sortItems.
     */
    public final void buildCategoryMap(List<CategoryItem> items) {
        for (int i = 0; i < items.size(); i++) {
            CategoryItem item = items.get(i);
            List<CategoryItem> typeItems = categoryMap.get(item.type);
            if (typeItems == null) {
                typeItems = new ArrayList<>();
                categoryMap.put(item.type, typeItems);
            }
            typeItems.add(item);
        }
    }

    /**
     * Three tabs, one per page index, each labelled with TransactionType.fromCode(index + 1). A
     * fresh view is inflated on every call. The current pager item's tab is bold in the darkened
     * theme color, and tapping a tab switches the pager.
     */
    public class TypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int i) {
            return TransactionType.fromCode(i + 1);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            view = LayoutInflater.from(CategoryActivity.this).inflate(R.layout.list_filter_menu_item, null);
            TextView typeView = (TextView) view.findViewById(R.id.menu_name);
            typeView.setText(TransactionType.fromCode(i + 1).getName(getApplicationContext()));
            typeView.setBackground(DrawableFactory.createRoundedDrawable(getApplicationContext(), getResources().getColor(R.color.comm_dialog_button_text_highlight), 16));
            if (i == typePager.getCurrentItem()) {
                typeView.setTypeface(null, Typeface.BOLD);
                typeView.setTextColor(ColorUtils.darken(getResources().getColor(R.color.theme)));
            } else {
                typeView.setTypeface(null, Typeface.NORMAL);
                typeView.setTextColor(getResources().getColor(R.color.comm_text));
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    typePager.setCurrentItem(i);
                }
            });
            return view;
        }
    }

    /**
     * Strips the serial number from every category name that has one and saves the changes in one
     * transaction, then refreshes all pages.
     */
    public final void deleteNames() {
        List<CategoryItem> items = CategoryDao.getAll(getBackupDatabase(), false);
        if (items == null || items.isEmpty()) {
            return;
        }
        getBackupDatabase().beginTransaction();
        try {
            for (int i = 0; i < items.size(); i++) {
                CategoryItem item = items.get(i);
                if (StringUtils.hasSerialNumber(item.name)) {
                    item.name = StringUtils.removeSerialNumber(item.name);
                    CategoryDao.update(getBackupDatabase(), item);
                }
            }
            getBackupDatabase().setTransactionSuccessful();
        } finally {
            getBackupDatabase().endTransaction();
        }
        ToastUtils.showToast(this, getString(R.string.cat_category_del_serial_number));
        refreshAll(true);
    }

    /**
     * 修正同一类型、同一父分类下重复的排序值
     */
    public final void normalizeNames(List<CategoryItem> items) {
        // Needs at least two items. After Collections.sort, items are grouped by type and parent,
        // with top-level items under -1. Within a group, when two adjacent orders are equal, the
        // earlier one moves down: to floor minus one if it is first in the group, otherwise to the
        // midpoint with its predecessor. Example: [2, 2, 3] becomes [1, 2, 3] and [1, 4, 4]
        // becomes [1, 2.5, 4].
        if (items == null || items.size() <= 1) {
            return;
        }
        Collections.sort(items);

        // This local TwoKeyMap shadows the categoryMap field.
        TwoKeyMap<TransactionType, Long, List<CategoryItem>> categoryMap = new TwoKeyMap<>();
        for (CategoryItem item : items) {
            long parentId = item.parentId > 0 ? item.parentId : -1;
            List<CategoryItem> categoryItems = categoryMap.get(item.type, parentId);
            if (categoryItems == null) {
                categoryItems = new ArrayList<>();
                categoryMap.put(item.type, parentId, categoryItems);
            }
            categoryItems.add(item);
        }

        boolean updated = false;
        SQLiteDatabase db = getBackupDatabase();
        db.beginTransaction();
        try {
            Collection<Map<Long, List<CategoryItem>>> values = categoryMap.toMap().values();
            for (Map<Long, List<CategoryItem>> value : values) {
                Collection<List<CategoryItem>> typeItems = value.values();
                for (List<CategoryItem> list : typeItems) {
                    for (int i = 0; i < list.size() - 1; i++) {
                        CategoryItem item1 = list.get(i);
                        CategoryItem item2 = list.get(i + 1);
                        if (item1.order == item2.order) {
                            if (i == 0) {
                                item1.order = Math.floor(item1.order) - 1;
                            } else {
                                item1.order = (item1.order + list.get(i - 1).order) / 2;
                            }
                            CategoryDao.update(db, item1);
                            updated = true;
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Sync is flagged only when at least one order value changed.
        if (updated) {
            getSyncSettings().setNeedSync(true);
        }
    }

    /**
     * 批量处理名称：为分类名称加上服务返回的前缀
     */
    public final void batchUpdateNames(boolean overwrite) {
        // Sends distinct, non-empty category names to CategoryNameService. The prefix returned for
        // each name is put in front of the name with its serial number removed. Without overwrite,
        // names that already carry a serial number are left out. All writes happen in one
        // transaction when the result arrives.
        final List<CategoryItem> items = CategoryDao.getAll(getBackupDatabase(), false);
        if (items != null && !items.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                CategoryItem item = items.get(i);
                if (!overwrite && StringUtils.hasSerialNumber(item.name)) {
                    items.remove(i);
                    i--;
                }
            }
            if (items.isEmpty()) {
                showToastRes(R.string.comm_empty_hint);
                return;
            }
            List<String> names = new ArrayList<>();
            for (CategoryItem item : items) {
                String name = item.name;
                // Each name is sent once; results are looked up by name, so every item sharing a
                // name gets the same prefix.
                if (TextUtils.isEmpty(name) || names.contains(name)) {
                    continue;
                }
                names.add(name);
            }
            if (names.isEmpty()) {
                showToastRes(R.string.comm_empty_hint);
                return;
            }
            // Checked after names are collected, so a request with nothing to send never uses a
            // trial; one trial is used just before the request.
            if (!getPreferenceManager().isPremium() && !getPreferenceManager().hasTrial()) {
                ToastUtils.showToast(this, getString(R.string.vip_limit_hint, getPreferenceManager().getTrialLimit()));
                ActivityNavigator.openVipMember(this);
                return;
            }
            getPreferenceManager().useTrial();
            showWaitDialog();
            CategoryNameService.fetch(names, new NameServiceCallback() {
                @Override
                public void onError(Throwable e) {
                    showToastRes(R.string.comm_request_failed);
                    e.printStackTrace();
                    dismissWaitDialog();
                }

                @Override
                public void onSuccess(Map map) {
                    dismissWaitDialog();
                    if (map.isEmpty()) {
                        showToastRes(R.string.cat_category_batch_no_result);
                        return;
                    }
                    SQLiteDatabase db = getBackupDatabase();
                    db.beginTransaction();
                    int updatedCount;
                    try {
                        updatedCount = 0;
                        for (CategoryItem item : items) {
                            String prefix = (String) map.get(item.name);
                            // An empty prefix, or one equal to the name's current serial number,
                            // leaves the item unchanged. Example: prefix P and name N become "P N"
                            // after any serial number is stripped from N.
                            if (TextUtils.isEmpty(prefix)
                                    || StringUtils.equalsNullSafe(prefix, StringUtils.getSerialNumber(item.name))) {
                                continue;
                            }
                            item.name = prefix + " " + StringUtils.removeSerialNumber(item.name);
                            CategoryDao.update(db, item);
                            updatedCount++;
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                    // updatedCount counts only the items actually renamed.
                    ToastUtils.showToast(CategoryActivity.this, getString(R.string.cat_category_batch_updated, updatedCount));
                    refreshAll(true);
                }

                @Override
                public void onFailure(String message) {
                    // Both failure callbacks close the wait dialog; onFailure shows an
                    // unavailable-service dialog, while onError only shows a toast.
                    dismissWaitDialog();
                    showMessageDialog(R.string.comm_error, R.string.cat_category_batch_unavailable);
                }
            });
            return;
        }
        // Reached only when the database returns no categories at all.
        showToastRes(R.string.comm_empty_hint);
    }

    /**
     * 打开批量处理名称对话框
     */
    public final void openNameDialog(final String title) {
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        inputDialog = new ConfirmDialog(this);
        inputDialog.setCancelable(true);
        inputDialog.setCanceledOnTouchOutside(true);
        inputDialog.setTitle(title);
        inputDialog.setMessage(getString(R.string.cat_category_batch_modify_name_hint));
        inputDialog.setCheckboxText(R.string.cat_category_batch_overwrite);
        inputDialog.setDoneButton(R.string.comm_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox decides whether names that already carry a serial number are
                // processed again.
                inputDialog.dismiss();
                batchUpdateNames(inputDialog.isChecked());
            }
        });
        inputDialog.show();
    }

    public class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            parent.getChildAdapterPosition(view);
            // Every row, the footer included, gets the same bottom spacing and no other offset.
            outRect.set(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.category_decoration_spacing));
        }
    }

    public class AddHolder extends RecyclerView.ViewHolder {
        public TextView addRecordView;
        public final TextView hintView;

        public AddHolder(View itemView) {
            super(itemView);
            addRecordView = (TextView) itemView.findViewById(R.id.add_record);
            hintView = (TextView) itemView.findViewById(R.id.hint);
        }
    }

    public class ItemHolder extends RecyclerView.ViewHolder {
        public final ImageView nextView;
        public final ImageView checkView;
        public final TextView nameView;
        public final TextView amountView;
        public final TextView percentView;
        public final TextView countView;
        public final ImageView linkView;
        public final ImageView expandView;

        public ItemHolder(View itemView) {
            super(itemView);
            nextView = (ImageView) itemView.findViewById(R.id.next);
            checkView = (ImageView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            amountView = (TextView) itemView.findViewById(R.id.amount);
            percentView = (TextView) itemView.findViewById(R.id.percent);
            countView = (TextView) itemView.findViewById(R.id.count);
            linkView = (ImageView) itemView.findViewById(R.id.link);
            expandView = (ImageView) itemView.findViewById(R.id.expand);

            // The tints do not depend on the bound item, so they are applied once per holder.
            nextView.setColorFilter(ColorUtils.darken(getResources().getColor(R.color.theme)));
            countView.setBackground(DrawableFactory.createStrokedBackground(getApplicationContext(), getResources().getColor(R.color.trans), 16));
        }
    }
}
