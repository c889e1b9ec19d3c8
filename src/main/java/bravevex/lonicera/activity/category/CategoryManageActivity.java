/*
 * Runs the category management screen: a tab strip over a ViewPager, with one CategoryListFragment
 * page per tab. The shared tabs list feeds both TabAdapter and PageAdapter. It starts as the
 * expense, income and transfer tabs; addCategoryTab swaps it for a two-step breadcrumb of one type
 * tab plus a category tab, and loadPage swaps the three type tabs back. PageAdapter.setPrimaryItem
 * tracks the visible page in currentFragment, which every title-bar icon and the FAB act on.
 * Fragment callbacks switch the title bar among normal, selection and sort layouts through
 * showNormalMode, setImageCache and showSortMode.
 */
package bravevex.lonicera.activity.category;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.HorizontalListView;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

public class CategoryManageActivity extends TitleActivity {

    /**
     * Shared by showFab and hideFab so the enter and exit animations ease the same way.
     */
    private static final Interpolator fabInterpolator = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();
    /**
     * Positions in this list are the pager positions. After initData, code that changes the list
     * also calls notifyDataSetChanged on the pager adapter and notifyDataSetChanged on the tab adapter.
     */
    private final List<PageTab> tabs = new ArrayList<>();
    private HorizontalScrollView tabBackground;
    private HorizontalListView tabList;
    private BaseAdapter tabAdapter;
    private ViewPager pager;
    private PageAdapter pagerAdapter;
    private FloatingActionButton fab;
    private ImageView sortIv;
    private PopupMenu sortPopupMenu;
    private ImageView selectAllIv;
    private ImageView transactionIv;
    private ImageView moveIv;
    private ImageView renameIv;
    private ImageView deleteIv;
    private ImageView doneIv;
    private ConfirmDialog sortDialog;
    /**
     * Set only in PageAdapter.setPrimaryItem and null until the pager has made a page primary,
     * which is why most click handlers check it before use.
     */
    private CategoryListFragment currentFragment;

    /**
     * Both are read from the intent in initData; only an initParentCategoryId above zero makes
     * initViews open a category tab, so the default -1 opens none.
     */
    private int initPage = 0;
    private long initParentCategoryId = -1;

    /**
     * Kept as fields because addCategoryTab clears the list and loadPage must re-insert these same
     * objects; PageTab has no equals override, so indexOf and the selection loop match by identity
     * and fresh instances would not be found.
     */
    public CategoryManageActivity.PageTab expenseTab;
    public CategoryManageActivity.PageTab transferTab;
    public CategoryManageActivity.PageTab incomeTab;

    /**
     * Must run before initViews, whose loadPage call reads tabs and initPage. The list order
     * expense, income, transfer maps pager positions 0, 1, 2 to types 1, 2, 3.
     */
    private void initData() {
        initPage = getIntent().getIntExtra("initPage", 0);
        initParentCategoryId = getIntent().getLongExtra("initParentCategoryId", -1);

        // 类型：1 支出，2 收入，3 转账
        expenseTab = new CategoryManageActivity.PageTab(getString(R.string.app_expense), 1, false, null);
        incomeTab = new CategoryManageActivity.PageTab(getString(R.string.app_income), 2, false, null);
        transferTab = new PageTab(getString(R.string.app_transfer), 3, false, null);

        tabs.add(expenseTab);
        tabs.add(incomeTab);
        tabs.add(transferTab);
    }

    /**
     * Selects the tab at page and, if a category tab follows it, first restores the three type
     * tabs. Example: tabs [income, category] and loadPage(0, false) removes the category tab,
     * inserts expense at 0 and appends transfer, giving [expense, income, transfer], then selects
     * index 1. An out-of-range page does nothing.
     */
    private void loadPage(int page, boolean updatePager) {
        if (page < 0 || page >= tabs.size()) {
            return;
        }
        PageTab pageTab = tabs.get(page);
        PageTab subCategoryTab = null;
        int subPage = page + 1;
        if (subPage < tabs.size()) {
            subCategoryTab = tabs.get(subPage);
        }
        // 从子分类页返回时，恢复三个类型标签
        if (subCategoryTab != null && subCategoryTab.type == PageTab.TYPE_CATEGORY) {
            tabs.remove(subCategoryTab);
            switch (pageTab.type) {
                case 1:
                    tabs.add(incomeTab);
                    tabs.add(transferTab);
                    break;
                case 2:
                    tabs.add(0, expenseTab);
                    tabs.add(transferTab);
                    break;
                case 3:
                    tabs.add(0, expenseTab);
                    tabs.add(1, incomeTab);
                    break;
                case PageTab.TYPE_CATEGORY:
                    throw new IllegalStateException("impossible to reach pageType:" + pageTab.type);
                default:
                    throw new IllegalArgumentException("unknown pageType:" + pageTab.type);
            }
            // The pager is rebuilt for the restored list before moving to the kept tab's new
            // index, which shifts for income (0 to 1) and transfer (0 to 2).
            pagerAdapter.notifyDataSetChanged();
            pager.setCurrentItem(tabs.indexOf(pageTab));
        }
        // Leaves exactly one tab with selected set, which TabAdapter uses for its highlight colour
        // and to ignore taps.
        for (int i = 0; i < tabs.size(); ++i) {
            if (tabs.get(i).equals(pageTab)) {
                tabs.get(i).selected = true;
            } else {
                tabs.get(i).selected = false;
            }
        }
        // The arrow divider turns the strip into a breadcrumb only while a category tab is the
        // selected one.
        if (pageTab.type == PageTab.TYPE_CATEGORY) {
            tabList.setDividerEnabled(true);
        } else {
            tabList.setDividerEnabled(false);
        }
        tabAdapter.notifyDataSetChanged();
        // With updatePager true the call came from onPageSelected, so the pager is already on this
        // page and is not moved again.
        if (!updatePager) {
            pager.setCurrentItem(tabs.indexOf(pageTab));
        }
    }

    /**
     * Puts the title bar into selection mode for fragment: the title shows the selected count and
     * only the actions valid for the selection stay visible. Called from onSelectionChanged when
     * the count is above zero.
     */
    private void setImageCache(CategoryListFragment fragment) {
        setTitleText(String.valueOf(fragment.getSelectedCount()));

        if (fragment.isSingleSelected()) {
            renameIv.setVisibility(View.VISIBLE);
        } else {
            renameIv.setVisibility(View.GONE);
        }
        // Move visibility is driven by canDeleteSelected, and delete by isSelectionNotEmpty.
        if (fragment.canDeleteSelected()) {
            moveIv.setVisibility(View.VISIBLE);
        } else {
            moveIv.setVisibility(View.GONE);
        }
        if (fragment.isSelectionNotEmpty()) {
            deleteIv.setVisibility(View.VISIBLE);
        } else {
            deleteIv.setVisibility(View.GONE);
        }

        // Sort, select-all, transaction, done and the FAB are all hidden while items are selected;
        // showNormalMode brings them back.
        sortIv.setVisibility(View.GONE);
        selectAllIv.setVisibility(View.GONE);
        transactionIv.setVisibility(View.GONE);
        doneIv.setVisibility(View.GONE);
        hideFab();
    }

    /**
     * Drills into category: the list is cut to the current page's tab plus a new, already selected
     * category tab, e.g. [expense, income, transfer] while on income becomes [income, category].
     * Position 0 therefore holds the parent type tab, which onBackPressed and loadPage(0, false)
     * rely on to return.
     */
    private void addCategoryTab(Category category) {
        PageTab currentTab = tabs.get(pager.getCurrentItem());
        currentTab.selected = false;
        tabs.clear();
        tabs.add(currentTab);

        PageTab categoryTab = new PageTab(category.name, PageTab.TYPE_CATEGORY, true, category);
        tabs.add(categoryTab);

        tabList.setDividerEnabled(true);
        tabAdapter.notifyDataSetChanged();

        pagerAdapter.notifyDataSetChanged();
        // The page listener is detached while moving to page 1 so loadPage is not called for this
        // switch; the selection flags and divider were set here directly. A listener with the same
        // behaviour is attached afterwards.
        pager.setOnPageChangeListener(null);
        pager.setCurrentItem(1);
        if (currentFragment != null) {
            showNormalMode(currentFragment);
        }
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int state) {
                loadPage(state, true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }
        });
    }

    /**
     * Builds the two entries behind the sort icon: automatic ordering through a confirm dialog,
     * and manual ordering, which puts the current page into sort mode.
     */
    private void initSortPopupMenu() {
        sortPopupMenu = new PopupMenu(this);
        sortPopupMenu.addItem(getString(R.string.com_sort_intelligently), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showSortIntelligentlyDialog();
            }
        });

        sortPopupMenu.addItem(getString(R.string.com_sort_manually), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The fragment enters sort mode first, then the title bar switches to its
                // done-only layout.
                currentFragment.setSortMode(true);
                showSortMode(currentFragment);
            }
        });
    }

    /**
     * Wires the title bar, FAB, tab strip and pager, then shows the initial page and, if the
     * intent names a visible category, drills into it. Views are looked up here, so onCreate calls
     * it after setContentView.
     */
    private void initViews() {
        setTitle(R.string.app_category);
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        setMoreEnabled(false);

        initSortPopupMenu();

        // Sort, select-all and transaction get wider horizontal padding and are tinted with the
        // title foreground colour.
        sortIv = addIconAction(R.drawable.ic_sort_black_24dp, 0, null, getString(R.string.com_sort));
        sortIv.setPadding(DensityUtils.dpToPx(this, 12f), 0, DensityUtils.dpToPx(this, 12f), 0);
        sortIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        selectAllIv = addIconAction(R.drawable.ic_done_all_black_24dp, 0, null, getString(R.string.com_select_all));
        selectAllIv.setPadding(DensityUtils.dpToPx(this, 16f), 0, DensityUtils.dpToPx(this, 16f), 0);
        selectAllIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        transactionIv = addIconAction(R.drawable.ic_format_list_bulleted_black_24dp, 0, null, getString(R.string.app_transaction));
        transactionIv.setPadding(DensityUtils.dpToPx(this, 16f), 0, DensityUtils.dpToPx(this, 16f), 0);
        transactionIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));

        moveIv = addIconAction(R.drawable.ic_move_24dp, -1, null, getString(R.string.com_move));
        moveIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        renameIv = addIconAction(R.drawable.ic_action_edit, -1, null, getString(R.string.com_rename));
        deleteIv = addIconAction(R.drawable.ic_action_trash, -1, null, getString(R.string.com_delete));

        doneIv = addIconAction(R.drawable.ic_done_white_24dp, -1, null, getString(R.string.com_done));
        doneIv.setPadding(DensityUtils.dpToPx(this, 16f), 0, DensityUtils.dpToPx(this, 16f), 0);
        // Done is visible only in sort mode and asks the current page to save its manual order.
        doneIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFragment == null) return;
                currentFragment.saveSortOrder();
            }
        });

        renameIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFragment == null) return;
                currentFragment.showRenameDialog();
            }
        });
        // The whole selection is refused if any category has lastUsed at or below zero and
        // orderIndex above zero; a toast names the first such category and the move screen is not
        // opened. Otherwise it receives the page's type value, the selection and the page's parent
        // category.
        moveIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (currentFragment == null) return;
                ArrayList<Category> selectedCategories = currentFragment.getSelectedCategories();
                if (selectedCategories == null || selectedCategories.isEmpty()) {
                    return;
                }
                for (int i = 0; i < selectedCategories.size(); ++i) {
                    Category category = selectedCategories.get(i);
                    if (category.lastUsed <= 0 && category.orderIndex > 0) {
                        showToast(getString(R.string.category_include_child, category.name));
                        return;
                    }
                }
                ActivityNavigator.openCategoryMove(CategoryManageActivity.this, currentFragment.getCategoryTypeValue(), selectedCategories, currentFragment.getParentCategory());
            }
        });
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFragment == null) return;
                currentFragment.showDeleteDialog();
            }
        });
        sortIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup drops from the title view, shifted right and pulled up to overlap it,
                // then widened. Example: 1080 px screen, 8 dp = 24 px at density 3: x = 486 - 24 =
                // 462, width = 594, so its right edge sits at 1056, 24 px from the screen edge.
                int padding = DensityUtils.dpToPx(getApplicationContext(), 8f);
                double screenWidth = getResources().getDisplayMetrics().widthPixels;
                sortPopupMenu.showAsDropDown(getTitleView(), (int) (screenWidth * 0.45f - padding), -getTitleView().getHeight() + padding);
                sortPopupMenu.getPopupWindow().update((int) (screenWidth * 0.55f), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        // Toggles: a fully selected page is cleared, anything less becomes fully selected.
        selectAllIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFragment.isAllSelected()) {
                    currentFragment.clearSelection();
                } else {
                    currentFragment.selectAll();
                }
            }
        });
        // Acts only on a category tab that has a parent category: opens the transaction list
        // filtered to that category with includeParentCategories set, titled with its name or the
        // no-category string when the name is empty.
        transactionIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFragment == null) return;
                if (currentFragment.getCategoryType() != PageTab.TYPE_CATEGORY) return;
                Category category = currentFragment.getParentCategory();
                if (category == null) return;

                TransactionFilter filter = new TransactionFilter();
                filter.name = !TextUtils.isEmpty(category.name) ? category.name : getString(R.string.app_no_category);
                filter.addCategoryId(category.id);
                filter.includeParentCategories = true;
                ActivityNavigator.openTransactions(CategoryManageActivity.this, filter);
            }
        });
        // Rename, delete and done start hidden; after this the mode methods alone decide their
        // visibility.
        renameIv.setVisibility(View.GONE);
        deleteIv.setVisibility(View.GONE);
        doneIv.setVisibility(View.GONE);

        tabBackground = (HorizontalScrollView) findViewById(R.id.tab_bg_ll);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // New categories are added through the current page's dialog, so the FAB does nothing
        // before a page is primary.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFragment == null) return;
                currentFragment.showAddDialog();
            }
        });

        tabAdapter = new TabAdapter();
        tabList = (HorizontalListView) findViewById(R.id.tab_ll);
        tabList.setDividerEnabled(true);
        // The right-arrow divider is tinted with the unselected tab colour; SRC_ATOP keeps its
        // shape and replaces its colour.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.skin_title_tab_dark), PorterDuff.Mode.SRC_ATOP);
        Drawable divider = getResources().getDrawable(R.drawable.ic_action_arrow_right);
        divider.setColorFilter(porterDuffColorFilter);
        tabList.setDivider(divider);
        tabList.setAdapter(tabAdapter);
        // Runs on every global layout, so the strip's left padding tracks the back icon's measured
        // width minus 10 dp; e.g. a 144 px icon at density 3 gives 144 - 30 = 114 px.
        tabList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View backIv = findViewById(R.id.back_iv);
                int backWidth = backIv.getMeasuredWidth();
                tabList.setPadding(backWidth - DensityUtils.dpToPx(getApplicationContext(), 10f), 0, 0, 0);
            }
        });

        pager = (ViewPager) findViewById(R.id.pager);
        // Swipes go through loadPage with updatePager true, so the tab highlight follows the pager
        // without moving it again.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                loadPage(position, true);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pagerAdapter = new PageAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // For initPage 0, updatePager is true and the pager, which already starts at 0, is not
        // moved; any other valid page is selected with setCurrentItem. An out-of-range initPage
        // leaves every tab unselected.
        loadPage(initPage, initPage == 0);

        // The intent's category is opened only if it exists, its defaultVisibility is VISIBLE and
        // its selected flag is false; otherwise the screen stays on the type tabs.
        if (initParentCategoryId > 0) {
            Category category = CategoryDao.findById(getBackupDatabase(), initParentCategoryId);
            if (category != null) {
                if (category.defaultVisibility != Visibility.VISIBLE) {
                    return;
                }
                if (category.selected) {
                    return;
                }
                addCategoryTab(category);
            }
        }
    }

    /**
     * Restores the default title-bar layout: title, sort and select-all visible, the selection and
     * sort actions hidden, and the transaction icon only on a category tab.
     */
    private void showNormalMode(CategoryListFragment fragment) {
        setTitle(R.string.app_category);
        moveIv.setVisibility(View.GONE);
        renameIv.setVisibility(View.GONE);
        deleteIv.setVisibility(View.GONE);
        sortIv.setVisibility(View.VISIBLE);
        selectAllIv.setVisibility(View.VISIBLE);
        if (fragment != null && fragment.getCategoryType() == PageTab.TYPE_CATEGORY) {
            transactionIv.setVisibility(View.VISIBLE);
        } else {
            transactionIv.setVisibility(View.GONE);
        }

        // The FAB is shown only when the page reports canStartSort.
        if (fragment.canStartSort()) {
            showFab();
        } else {
            hideFab();
        }

        doneIv.setVisibility(View.GONE);
    }

    /**
     * Sort-mode layout: only done remains, under the sort title, and the FAB is hidden so adding
     * cannot start mid-sort.
     */
    private void showSortMode(CategoryListFragment fragment) {
        setTitle(R.string.com_sort);
        moveIv.setVisibility(View.GONE);
        renameIv.setVisibility(View.GONE);
        deleteIv.setVisibility(View.GONE);
        sortIv.setVisibility(View.GONE);
        selectAllIv.setVisibility(View.GONE);
        transactionIv.setVisibility(View.GONE);
        doneIv.setVisibility(View.VISIBLE);

        hideFab();
    }

    /**
     * After the base refresh, the current page reloads and the title bar returns to normal mode,
     * so any selection or sort layout is dropped.
     */
    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        if (currentFragment != null) {
            currentFragment.refresh();
            showNormalMode(currentFragment);
        }
    }

    /**
     * Any earlier dialog is dismissed and replaced, so at most one is open; it can be cancelled by
     * back or by touching outside.
     */
    public void showSortIntelligentlyDialog() {
        if (sortDialog != null) {
            sortDialog.dismiss();
        }

        sortDialog = new ConfirmDialog(this);
        sortDialog.setCancelable(true);
        sortDialog.setCanceledOnTouchOutside(true);
        sortDialog.setTitle(R.string.com_sort_intelligently);
        sortDialog.setMessage(R.string.category_dialog_sort_intelligently_hint);
        sortDialog.setDoneButton(R.string.app_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortDialog.dismiss();
                if (currentFragment == null) return;
                // Reorders, in the database, every category of the current page's type, then shows
                // a toast and calls refreshAll(true). If no page is current, the dialog just
                // closes.
                CategoryDao.reorderByType(getBackupDatabase(), currentFragment.getCategoryTypeValue());
                showToastRes(R.string.category_order_updated);
                refreshAll(true);
            }
        });
        sortDialog.show();
    }

    /**
     * Does nothing if the FAB is already visible. Otherwise it plays the 200 ms enter animation,
     * with fillAfter keeping the end frame, and makes the FAB clickable again after hideFab
     * disabled it.
     */
    public void showFab() {
        if (fab == null || fab.getVisibility() == View.VISIBLE) {
            return;
        }
        fab.show();
        Animation anim = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_in);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setInterpolator(fabInterpolator);
        fab.startAnimation(anim);

        fab.setClickable(true);
    }

    /**
     * Returns early when already gone. Clickability is dropped at once, so taps during the 200 ms
     * exit animation do nothing; hide() runs when the animation ends.
     */
    public void hideFab() {
        if (fab == null || fab.getVisibility() == View.GONE) {
            return;
        }
        Animation anim = android.view.animation.AnimationUtils.loadAnimation(getApplicationContext(), R.anim.design_fab_out);
        anim.setInterpolator(fabInterpolator);
        anim.setDuration(200);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fab.hide();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fab.startAnimation(anim);

        fab.setClickable(false);
    }

    /**
     * Back unwinds one level at a time: first it clears a selection, then it leaves sort mode and
     * reloads the page, then it returns from a category tab to the type tabs. Only when none apply
     * does the activity close.
     */
    @Override
    public void onBackPressed() {
        if (currentFragment != null) {
            if (currentFragment.hasSelection()) {
                currentFragment.clearSelection();
                return;
            }
            if (currentFragment.isSortMode()) {
                currentFragment.setSortMode(false);
                currentFragment.refresh();
                showNormalMode(currentFragment);
                return;
            }
            // Page 0 is always the parent type tab while a category tab is shown, so loadPage(0,
            // false) restores the three type tabs and moves the pager there.
            if (currentFragment.getCategoryType() == PageTab.TYPE_CATEGORY) {
                loadPage(0, false);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: views must exist before initViews looks them up, and initData must
        // fill tabs before initViews calls loadPage.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category);
        initData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Closes any open sort dialog and sort popup and drops the references so neither outlives
        // the activity.
        super.onDestroy();
        if (sortDialog != null) {
            sortDialog.dismiss();
            sortDialog = null;
        }
        if (sortPopupMenu != null) {
            sortPopupMenu.dismiss();
            sortPopupMenu = null;
        }
    }

    /**
     * One entry of the tab strip and pager: a type value, a display title, the highlight flag and,
     * for a drilled-in tab, its category.
     */
    private final class PageTab {
        /**
         * Kept apart from the transaction types 1 to 3 so loadPage and the fragments can tell a
         * drilled-in category page from a type page.
         */
        public static final int TYPE_CATEGORY = 4;

        public final String title;
        public final int type;
        /**
         * The only mutable field; loadPage and addCategoryTab keep it true on exactly one tab, and
         * TabAdapter reads it.
         */
        public boolean selected;
        /**
         * Null for the three type tabs and set only for tabs created by addCategoryTab.
         */
        public final Category category;

        public PageTab(String title, int type, boolean selected, Category category) {
            this.title = title;
            this.type = type;
            this.selected = selected;
            this.category = category;
        }
    }

    /**
     * Renders tabs as the breadcrumb strip, with positions matching the pager's.
     */
    private final class TabAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Object getItem(int position) {
            return tabs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so each notifyDataSetChanged builds fresh views whose
            // click listeners capture the current position and tab.
            View view = LayoutInflater.from(CategoryManageActivity.this).inflate(R.layout.category_tab_list_item, null);
            TextView tabTv = (TextView) view.findViewById(R.id.category_tab_tv);
            final PageTab tab = tabs.get(position);
            tabTv.setText(tab.title);
            if (tab.selected) {
                tabTv.setTextColor(getResources().getColor(R.color.skin_title_tab_light));
            } else {
                tabTv.setTextColor(getResources().getColor(R.color.skin_title_tab_dark));
            }
            tabTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the highlighted tab is ignored; any other tab goes through loadPage
                    // with updatePager false, so the pager follows the tap.
                    if (tab.selected) {
                        return;
                    }
                    loadPage(position, false);
                }
            });
            return view;
        }
    }

    /**
     * Pages come from the shared tabs list; getItemPosition returning POSITION_NONE makes every
     * notifyDataSetChanged rebind all pages against the changed list.
     */
    private class PageAdapter extends FragmentPagerAdapter {
        /**
         * The category type last seen on the primary page, or -1 before one is known; it lets
         * setPrimaryItem notice a reused fragment now showing a different tab.
         */
        private int lastType = -1;

        public PageAdapter(FragmentManager fm) {
            super(fm);
        }

        // 数据变化时重建所有页面
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Called only when the fragment manager has no fragment for this position yet, so it
            // is not the place to update a page for a changed tab.
            PageTab tab = tabs.get(position);
            return CategoryListFragment.newInstance(tab.type, tab.category);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // FragmentPagerAdapter may hand back the fragment already stored for this position,
            // which might have been built for another tab, so the current tab's type and category
            // are applied again here.
            CategoryListFragment item = (CategoryListFragment) super.instantiateItem(container, position);
            PageTab tab = tabs.get(position);
            item.setPageAndParent(tab.type, tab.category);
            // Replaced on every instantiation so the callbacks always reach this activity and its
            // currentFragment.
            item.setListener(new CategoryListFragment.CategoryListener() {
                @Override
                public void onSelectionChanged(CategoryListFragment fragment, int selectedCount) {
                    // A count above zero shows the selection layout; dropping back to zero
                    // restores normal mode.
                    if (selectedCount > 0) {
                        setImageCache(fragment);
                    } else {
                        showNormalMode(fragment);
                    }
                }

                @Override
                public void onSortModeExited(CategoryListFragment fragment, boolean before) {
                    // Normal mode is restored only when before is true.
                    if (before) {
                        showNormalMode(fragment);
                    }
                }

                @Override
                public void onCategoryClick(Category category) {
                    // A category with lastUsed at or below zero opens as a new category tab when
                    // the secondary-category setting is on; otherwise the click opens its
                    // transactions, filtered as in the transaction icon's handler.
                    if (category.lastUsed <= 0 && getSyncSettings().isSecondaryCategoryOpen()) {
                        addCategoryTab(category);
                        return;
                    }

                    TransactionFilter filter = new TransactionFilter();
                    filter.name = !TextUtils.isEmpty(category.name) ? category.name : getString(R.string.app_no_category);
                    filter.addCategoryId(category.id);
                    filter.includeParentCategories = true;
                    ActivityNavigator.openTransactions(CategoryManageActivity.this, filter);
                }

                @Override
                public void onCategoryAdded(boolean created) {
                    // Only a successful add resets the title bar; a cancelled add leaves the
                    // layout as it is.
                    if (created) {
                        showNormalMode(currentFragment);
                    }
                }

                @Override
                public void onSortSaved(boolean firstSort, boolean orderUpdated) {
                    if (!firstSort) {
                        currentFragment.setSortMode(false);
                        showNormalMode(currentFragment);
                    } else {
                        if (orderUpdated) {
                            showToastRes(R.string.category_order_updated);
                            currentFragment.setSortMode(false);
                            currentFragment.refresh();
                            showNormalMode(currentFragment);
                        } else {
                            showToastRes(R.string.app_unknown_error);
                        }
                    }
                }

                @Override
                public void onCategoriesDeleted(boolean beginDelete, boolean deleted) {
                    if (!beginDelete) {
                        showNormalMode(currentFragment);
                    } else {
                        if (deleted) {
                            showToastRes(R.string.com_deleted);
                            currentFragment.refresh();
                            showNormalMode(currentFragment);
                        } else {
                            showToastRes(R.string.app_unknown_error);
                        }
                    }
                }

                @Override
                public void onCategoryUpdated(boolean beginRename, boolean renamed) {
                    if (!beginRename) {
                        showNormalMode(currentFragment);
                    } else {
                        if (renamed) {
                            currentFragment.refresh();
                            showNormalMode(currentFragment);
                        }
                    }
                }
            });
            return item;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
            CategoryListFragment fragment = (CategoryListFragment) object;
            if (fragment != currentFragment) {
                if (currentFragment != null) {
                    // 离开当前tab时
                    currentFragment.exitSortMode(false);
                }

                // 进入新tab时
                if (fragment != null) {
                    fragment.refresh();
                    fragment.exitSortMode(true);
                }

                currentFragment = fragment;
                if (currentFragment != null) {
                    lastType = currentFragment.getCategoryType();
                }
            } else if (fragment != null) {
                // The first call for the same fragment only records its type; later calls refresh
                // and reset sort mode only when that type has changed.
                if (lastType == -1) {
                    lastType = fragment.getCategoryType();
                } else {
                    if (lastType != fragment.getCategoryType()) {
                        fragment.refresh();
                        fragment.exitSortMode(true);

                        lastType = fragment.getCategoryType();
                    }
                }
            }

        }
    }

}
