/*
 * Shows every currency grouped by type, with one RecyclerView page per type in a ViewPager and a
 * tab strip above it. The screen works either to view and manage currencies or as a picker that
 * returns the chosen currencies in a result Intent. onCreate runs readArguments and then
 * initViews. readArguments must come first, because the view setup branches on selectMode and
 * limitType. reloadData picks the starting tab, then loadCurrencies fills currencyGroups through
 * TaskExecutor, syncs the selection flags and calls pagerAdapter.refreshPages. Each page then
 * copies its group, orders it by the search keyword and rebinds. The inner classes share the
 * activity's keyword, multiplier, selectedOrder, selectedCurrencies and currencyGroups.
 */
package bravevex.lonicera.activity.currency;


import bravevex.lonicera.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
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

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.AutoSizeTextView;
import bravevex.lonicera.widget.MonoLinearView;
import bravevex.lonicera.widget.StatChartView;
import bravevex.lonicera.widget.TitleView;

import unnamed.AccountNavigator;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import androidx.viewpager.widget.PagerAdapter;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.ColorUtils;
import unnamed.CurrencyDao;
import unnamed.CurrencyInfo;
import unnamed.DataManager;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import unnamed.DropdownMenu;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.StringUtils;
import unnamed.RateSettings;
import unnamed.RateSource;
import unnamed.RateSources;
import unnamed.RateUpdater;
import unnamed.SelectMode;
import unnamed.StringMatcher;

/**
 * “货币”页面
 */
public class CurrencyActivity extends TitleActivity {

    // 货币类型菜单
    public DropdownMenu typeMenu;
    // 货币类型的Tab列表
    public MonoLinearView typeListView;
    // 货币类型对应的货币列表的缓存
    public final Map<CurrencyInfo.Type, List<CurrencyInfo>> currencyGroups = new HashMap<>();
    // 主页面 ViewPager
    public ViewPager viewPager;
    /**
     * Built in initViews; the search listener, loadCurrencies and the amount dialog all refresh
     * pages through it, so it must exist before any data arrives.
     */
    public CurrencyPagerAdapter pagerAdapter;

    // 原始的货币数值的换算倍率，只有在 SYSTEM 分类下有效
    public double multiplier = 1.0;

    // 货币搜索的关键字
    public String keyword;

    // 刷新系统货币汇率的工具类
    public RateUpdater rateUpdater;

    // 页面的选择模式
    public SelectMode selectMode;
    // 外部指定的货币筛选类型
    public CurrencyInfo.Type limitType;
    // 初始显示的货币Tab类型
    public CurrencyInfo.Type initialType;
    /**
     * 外部传入的已选中货币缓存
     */
    public final Map<String, CurrencyInfo> selectedCurrencies = new HashMap<>();
    /**
     * 多选模式下下一个选中的货币的顺序编号
     */
    public int selectedOrder = 1;

    /**
     * Only keyword and multiplier come back from saved state; the mode, limit type and preselected
     * currencies are read from the Intent on every creation. Each non-excluded input currency is
     * numbered in list order from 1. For example, with three inputs where the second is excluded,
     * the first gets order 1, the third gets 2, and selectedOrder ends at 3, so later picks sort
     * after them.
     */
    private void readArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.keyword = savedInstanceState.getString("keyword", null);
            this.multiplier = savedInstanceState.getDouble("mul", 1.0);
        }
        // A fresh updater per creation; loadCurrencies uses it only in view mode.
        this.rateUpdater = new RateUpdater();

        // A missing extra falls back to NONE's value, so a plain launch opens the view-and-manage
        // mode.
        this.selectMode = SelectMode.fromValue(getIntent().getIntExtra("selectMode", SelectMode.NONE.value));

        this.limitType = (CurrencyInfo.Type) getIntent().getSerializableExtra("limitType");

        // Null when the caller passed no list; the checks below treat null and empty the same way.
        ArrayList<CurrencyInfo> currencies = (ArrayList<CurrencyInfo>) getIntent().getSerializableExtra("currencies");
        if (currencies != null && !currencies.isEmpty()) {
            for (CurrencyInfo currency : currencies) {
                // Excluded currencies are neither stored in the map nor given an order number, so
                // they never come back checked or locked.
                if (currency.excluded) {
                    continue;
                }
                // Keyed by code, so a duplicate code replaces the earlier entry but still uses up
                // an order number.
                selectedCurrencies.put(currency.code, currency);
                currency.selectOrder = selectedOrder;
                selectedOrder++;
            }
        }

        // Picks the starting tab: limitType first, then the type of the first passed currency
        // (taken from the raw list, excluded or not), then SYSTEM for any picker mode. In view
        // mode with no input it stays null, which makes selectCurrentTab use the saved last type
        // and lets tab changes be saved.
        if (this.limitType != null) {
            this.initialType = this.limitType;
        } else if (currencies != null && !currencies.isEmpty()) {
            this.initialType = currencies.get(0).type;
        } else if (selectMode != SelectMode.NONE) {
            this.initialType = CurrencyInfo.Type.SYSTEM;
        }
    }

    /**
     * Both branches depend on selectMode and limitType, so readArguments must already have run.
     */
    private void initViews() {
        if (this.selectMode == SelectMode.NONE) {
            setTitleText(getString(R.string.currency));
        } else {
            setTitleText(formatText(R.string.select_format, R.string.currency));
        }
        setTitleClickable(false);
        // Saving the keyword on the activity lets every page read it in sortCurrencies; passing
        // true returns each existing page to its first row as well as re-sorting it.
        setOnSearchListener(new TitleView.OnSearchListener() {
            @Override
            public void onSearch(String keyword) {
                CurrencyActivity.this.keyword = keyword;
                pagerAdapter.refreshPages(true);
            }
        });

        // NONE and SINGLE get the add menu; MUL gets a done button instead, so typeMenu stays null
        // in that mode.
        if (selectMode != SelectMode.MUL) {
            setupTypeMenu();
            final ImageView menuIcon = addIconAction(R.drawable.ic_add, 0, null,
                getString(R.string.add));

            menuIcon.setPadding(DensityUtils.dpToPx(this, 10), 0, DensityUtils.dpToPx(this, 16), 0);
            menuIcon.setColorFilter(getResources().getColor(R.color.title_icon));
            menuIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View anchorView = findViewById(R.id.title_bar);
                    double maxWidth = getResources().getDisplayMetrics().widthPixels;
                    // Offsets the popup from the title bar. For a 1080px-wide screen where 16dp is
                    // 48px, x is 594 − 48 = 546. y is negative: half the height difference between
                    // the bar and the icon, plus 12dp, lifting the menu up.
                    typeMenu.show(anchorView,
                            (int) (maxWidth * 0.55f - DensityUtils.dpToPx(getApplicationContext(), 16)),
                        -(anchorView.getHeight() - menuIcon.getHeight()) / 2 - DensityUtils.dpToPx(getApplicationContext(), 12));

                    // Resizes to 45% of the screen width. With the 55% x offset, that adds up to
                    // the full width minus 16dp: 546 + 486 = 1032 in the example above.
                    typeMenu.getPopupWindow().update((int) (maxWidth * 0.45f), ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            });
        } else {
            View view = addIconAction(R.drawable.ic_done, 0, null, getString(R.string.done));
            view.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The only way out of MUL mode with a result; the back key finishes without
                    // one.
                    returnSelectedCurrencies();
                }
            });
        }

        typeListView = (MonoLinearView) findViewById(R.id.type_list);

        pagerAdapter = new CurrencyPagerAdapter();
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // Three pages stay alive together when all types are shown; selectCurrentTab reads this
        // value to tell the three-page layout from the single-page one.
        viewPager.setOffscreenPageLimit(limitType == null ? 3 : 1);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void c(int state) {

            }

            // When the page changes, the tab strip is redrawn so the bold highlight follows the
            // new current item.
            @Override
            public void d(int position) {
                typeListView.getAdapter().notifyDataSetChanged();
                if (initialType == null) {
                    // The position + 1 mapping matches getPageType. The choice is saved only when
                    // no starting type was forced, so a picker never overwrites the user's last
                    // viewed tab.
                    CurrencyActivity.this.getPreferenceManager().setLastCurrencyType(CurrencyInfo.Type.fromValue(position + 1));
                }
            }
        });

        // The tab strip is needed only when all three types are shown. With a single type it is
        // hidden and gets no adapter, which is why callers check getAdapter() for null.
        if (this.limitType == null) {
            typeListView.setColumnCount(3);
            typeListView.setDividerHorizontal(DensityUtils.dpToPx(getApplicationContext(), 16));
            typeListView.setAdapter(new CurrencyTypeAdapter());
        } else {
            typeListView.setVisibility(View.GONE);
        }
    }

    /**
     * 加载所有的货币信息
     */
    private void loadCurrencies() {
        // onStart shows the wait dialog, getResult assembles the type-to-list map, and onResult
        // hides the dialog and pushes the map into the views. The 0L argument is passed straight
        // to TaskExecutor.
        TaskExecutor.execute(new AsyncCallback<Map<CurrencyInfo.Type, List<CurrencyInfo>>>() {
            @Override
            public void onStart() {
                showWaitDialog();
            }

            @Override
            public Map<CurrencyInfo.Type, List<CurrencyInfo>> getResult() {
                Map<CurrencyInfo.Type, List<CurrencyInfo>> map = new HashMap<>();
                // System currencies are loaded only when their type is shown, so a picker limited
                // to another type skips the rate work entirely.
                if (isTypeShown(CurrencyInfo.Type.SYSTEM)) {
                    List<CurrencyInfo> systemCurrencies = DataManager.getInstance().getSystemCurrencies();
                    // Both rate refreshes run only here; picker modes show stored rates as they
                    // are.
                    if (selectMode == SelectMode.NONE) {
                        // 非选择模式（即查看和管理模式）下才刷新汇率
                        // 刷新系统货币
                        rateUpdater.update(getPreferenceManager().getBaseCurrency(),
                            systemCurrencies, 30);
                        try {
                            // The stored settings are applied first, and then the configured
                            // source may update again against the base currency. An IOException is
                            // only printed, so the system list is still added to the map with
                            // whatever rates it holds.
                            RateSettings provider = RateSettings.load(CurrencyActivity.this);
                            provider.applyTo(systemCurrencies, getPreferenceManager().getBaseCurrency());

                            RateSource rateSource = RateSources.create(
                                LoniceraApplication.getInstance().getRateConfig(), provider.source);
                            // A null source means the configured choice has no updater; the
                            // settings step above has still run.
                            if (rateSource != null) {
                                rateSource.getUpdater().update(systemCurrencies,
                                    getPreferenceManager().getBaseCurrency());
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    map.put(CurrencyInfo.Type.SYSTEM, systemCurrencies);
                }
                // 取出非系统货币
                List<CurrencyInfo> currencies = CurrencyDao.getAll(getBackupDatabase(), false);
                if (currencies != null && !currencies.isEmpty()) {
                    for (CurrencyInfo currency : currencies) {
                        if (!isTypeShown(currency.type)) {
                            continue;
                        }
                        List<CurrencyInfo> temp = map.get(currency.type);
                        if (temp == null) {
                            temp = new ArrayList<>();
                            map.put(currency.type, temp);
                        }
                        temp.add(currency);
                    }
                }
                return map;
            }

            @Override
            public void onResult(final Map<CurrencyInfo.Type, List<CurrencyInfo>> result) {
                dismissWaitDialog();

                // Clearing first means a type that no longer has currencies disappears; a null or
                // empty result leaves every page empty, and each page then shows its empty hint.
                currencyGroups.clear();
                if (result != null && !result.isEmpty()) {
                    currencyGroups.putAll(result);
                    // The loaded objects are new instances, so selection state is copied by code
                    // from the Intent's list: matched ones get selected, locked and their order,
                    // and every other one is reset. Without this, rows would ignore what the
                    // caller passed in.
                    if (selectMode != SelectMode.NONE) {
                        // 检查已勾选的货币列表
                        for (List<CurrencyInfo> currencies : currencyGroups.values()) {
                            for (CurrencyInfo currency : currencies) {
                                CurrencyInfo temp = selectedCurrencies.get(currency.code);
                                if (temp != null) {
                                    currency.selected = true;
                                    currency.locked = temp.locked;
                                    currency.selectOrder = temp.selectOrder;
                                } else {
                                    currency.selected = false;
                                    currency.locked = false;
                                }
                            }
                        }
                    }
                }
                // Redraws the tab labels so the per-type selection counts match the loaded data.
                if (typeListView.getAdapter() != null) {
                    typeListView.getAdapter().notifyDataSetChanged();
                }
                // false keeps each page's scroll position, unlike a search.
                pagerAdapter.refreshPages(false);
            }
        }, 0L);
    }

    public final boolean isTypeShown(CurrencyInfo.Type type) {
        // With no limit every type is shown; otherwise only the one limited type is.
        return limitType == null ? true : limitType == type;
    }

    /**
     * Counts only in MUL mode; every other mode returns 0, so the tab labels never show a number
     * there. Returns 0 when the type has no loaded list.
     */
    public final int countSelected(CurrencyInfo.Type type) {
        if (selectMode != SelectMode.MUL) {
            return 0;
        }
        List<CurrencyInfo> currencies = currencyGroups.get(type);
        if (currencies == null || currencies.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (CurrencyInfo currency : currencies) {
            if (currency.selected) {
                ++count;
            }
        }
        return count;
    }

    /**
     * 初始化货币类型菜单
     */
    public final void setupTypeMenu() {
        // Adds one entry for every type except SYSTEM. In SINGLE mode the editor is opened for
        // result 126, so a newly created currency comes back through onActivityResult and is
        // returned at once. In NONE mode the editor just opens.
        typeMenu = new DropdownMenu(this);
        for (CurrencyInfo.Type t : CurrencyInfo.Type.values()) {
            if (t == CurrencyInfo.Type.SYSTEM) {
                continue;
            }
            // A final copy of the loop variable so each listener captures its own type.
            final CurrencyInfo.Type type = t;
            typeMenu.addItem(type.getLabel(this), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectMode == SelectMode.SINGLE) {
                        AccountNavigator.startCurrencyEditForResult(CurrencyActivity.this, 126, type);
                    } else {
                        AccountNavigator.startCurrencyEdit(CurrencyActivity.this, type);
                    }
                }
            });
        }
    }

    /**
     * 选中正确的货币分类Tab
     */
    public final void selectCurrentTab() {
        // Uses the forced starting type, or else the last one saved. It acts only in the
        // three-page layout and not for SYSTEM, and passes type.value − 1, the inverse of
        // getPageType's position + 1 (a value of 2 gives position 1), to viewPager.N.
        CurrencyInfo.Type type = this.initialType;
        if (type == null) {
            type = getPreferenceManager().getLastCurrencyType();
        }
        if (viewPager.getOffscreenPageLimit() > 1 && type != null && type != CurrencyInfo.Type.SYSTEM) {
            viewPager.N(type.value - 1, false);
        }
    }

    /**
     * Collects every selected currency from all groups, so picks made on different tabs come back
     * together. If nothing is selected, the activity finishes without calling setResult.
     */
    public final void returnSelectedCurrencies() {
        ArrayList<CurrencyInfo> selectedCurrencies = new ArrayList<>();
        for (List<CurrencyInfo> currencies : currencyGroups.values()) {
            for (CurrencyInfo currency : currencies) {
                if (currency.selected) {
                    selectedCurrencies.add(currency);
                }
            }
        }
        if (!selectedCurrencies.isEmpty()) {
            // 把已选货币的列表按选中的顺序进行排序
            Collections.sort(selectedCurrencies, new Comparator<CurrencyInfo>() {
                @Override
                public int compare(CurrencyInfo o1, CurrencyInfo o2) {
                    // Orders by selectOrder ascending, so picks numbered 3 and 1 come back as [1,
                    // 3], in the order they were chosen.
                    return Integer.compare(o1.selectOrder, o2.selectOrder);
                }
            });
            Intent data = new Intent();
            data.putExtra("currencies", selectedCurrencies);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Uses the same "currencies" list extra as the multi-select result, so callers read one format
     * whatever the mode.
     */
    public final void returnCurrency(CurrencyInfo currency) {
        ArrayList<CurrencyInfo> currencies = new ArrayList<>();
        currencies.add(currency);

        Intent data = new Intent();
        data.putExtra("currencies", currencies);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void reloadData() {
        super.reloadData();
        if (!KeyboardUtils.isNetworkAvailable(this)) {
            // 提醒用户没有网络
            showToastRes(R.string.no_network);
        }
        selectCurrentTab();
        loadCurrencies();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        switch (requestCode) {
            case 126: {
                // The editor opened from the SINGLE-mode menu returns the new currency under
                // "currency"; it is sent straight back to this screen's caller, which also closes
                // the picker.
                CurrencyInfo currency = (CurrencyInfo) data.getSerializableExtra("currency");
                if (currency != null) {
                    returnCurrency(currency);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The content view is set before initViews, whose findViewById calls need the layout in
        // place.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency);
        readArguments(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // typeMenu is null in MUL mode, hence the check; dismissing keeps the popup from outliving
        // the activity.
        if (this.typeMenu != null) {
            this.typeMenu.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only these two values survive recreation; the selections are rebuilt from the Intent
        // extras in readArguments.
        outState.putString("keyword", this.keyword);
        outState.putDouble("mul", this.multiplier);
    }

    /**
     * 货币分类适配器（TAB页适配器）
     */
    public class CurrencyPagerAdapter extends PagerAdapter {

        /**
         * One page per type; instantiateItem overwrites the entry when a page for the same type is
         * built again, so lookups always reach the newest page.
         */
        public final Map<CurrencyInfo.Type, CurrencyTypePage> pageHolders = new HashMap<>();

        @Override
        public int getCount() {
            // Must match CurrencyTypeAdapter.getCount and the offscreen limit chosen in initViews.
            return limitType == null ? 3 : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // −1 equals PagerAdapter.POSITION_UNCHANGED, so the pager keeps its existing pages
            // instead of rebuilding them when the data changes.
            return -1;
        }

        public final CurrencyInfo.Type getPageType(int position) {
            // Position 0 maps to the type with value 1, and so on; in limited mode the only
            // position maps to limitType.
            return limitType == null ? CurrencyInfo.Type.fromValue(position + 1) : limitType;
        }

        public CurrencyTypePage getPageHolder(int position) {
            return pageHolders.get(getPageType(position));
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            CurrencyInfo.Type type = getPageType(position);
            // The −1, −1 passed to addView are MATCH_PARENT width and height; the constructor
            // already fills the page from currencyGroups.
            CurrencyTypePage page = new CurrencyTypePage(container.getContext(), type);
            container.addView(page.view, -1, -1);
            pageHolders.put(type, page);
            return page.view;
        }

        /**
         * Touches only pages that have been instantiated; pages built later pick up the current
         * data in their constructor. With scrollToTop set, it passes 0 to each list's l1 before
         * refreshing.
         */
        public void refreshPages(boolean scrollToTop) {
            for (CurrencyTypePage page : pageHolders.values()) {
                if (scrollToTop) {
                    page.recyclerView.l1(0);
                }
                page.refresh();
            }
        }
    } // CurrencyPagerAdapter

    /**
     * Puts the item_spacing gap below every row. In limited mode the first row also gets the gap
     * above it, since no tab strip sits above the list then.
     */
    public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                      RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The row's position is taken from parent.f0(view).
            int position = parent.f0(view);
            int spacing = getResources().getDimensionPixelSize(R.dimen.item_spacing);

            if (limitType != null && position == 0) {
                outRect.set(0, spacing, 0, spacing);
            } else {
                outRect.set(0, 0, 0, spacing);
            }
        }
    } // ItemSpacingDecoration

    /**
     * Holds the trailing row, which the list adapter creates for view type 2 from
     * currency_footer_item.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public final TextView label;

        public HeaderViewHolder(View view) {
            super(view);
            this.title = (TextView) view.findViewById(R.id.title);
            this.label = (TextView) view.findViewById(R.id.label);
        }
    } // HeaderViewHolder

    /**
     * The chart is set up once, at creation, as a non-interactive sparkline with no axis labels,
     * so binding only has to supply data.
     */
    public class CurrencyViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView nameText;
        public final TextView codeText;
        public final StatChartView chart;
        public final AutoSizeTextView amountView;
        public final TextView rateText;
        public final ImageView checkIcon;
        public final LinearLayout container;

        public CurrencyViewHolder(View view) {
            super(view);
            this.icon = (ImageView) view.findViewById(R.id.icon);
            this.nameText = (TextView) view.findViewById(R.id.name);
            this.codeText = (TextView) view.findViewById(R.id.code);
            this.chart = (StatChartView) view.findViewById(R.id.chart);
            this.amountView = (AutoSizeTextView) view.findViewById(R.id.amount);
            this.rateText = (TextView) view.findViewById(R.id.rate);
            this.checkIcon = (ImageView) view.findViewById(R.id.check);
            this.container = (LinearLayout) view.findViewById(R.id.value_layout);

            // 不显示Y坐标轴文字
            this.chart.setShowYLabels(false);
            // 图表无需自适应高度
            this.chart.setAutoAdjustHeight(false);
            // 不显示X坐标轴文字
            this.chart.setShowXLabels(false);
            // 不允许交互点击效果
            this.chart.setTouchEnabled(false);
            // Bounds the auto-sized amount between the small and large text sizes so long numbers
            // shrink instead of being cut off.
            this.amountView.setMaxSize(getResources().getDimensionPixelSize(R.dimen.text_size_large));
            this.amountView.setMinSize(getResources().getDimensionPixelSize(R.dimen.text_size_small));

            this.rateText.setBackground(DrawableFactory.createRoundedDrawable(CurrencyActivity.this, getResources().getColor(R.color.rate_background), 16));
        }
    } // CurrencyViewHolder

    /**
     * 货币分类列表页
     */
    public class CurrencyTypePage {

        // 显示货币列表的 RecyclerView
        public final RecyclerView recyclerView;
        // 列表适配器
        public final CurrencyListAdapter adapter;

        /**
         * Decides which currencyGroups entry the page shows, its empty hint, its trailing label
         * and whether rows can be dragged.
         */
        public final CurrencyInfo.Type type;

        // 空页面的提示文案
        public final TextView emptyView;

        public final View view;

        public final Context context;

        // 当前页面显示的货币列表缓存。
        // 拖拽排序时只交换两个货币的排序号，并把排序号保存回数据库
        public final List<CurrencyInfo> currencies = new ArrayList<>();

        /**
         * Builds a page and fills it at once. A page created before loading finishes shows its
         * empty hint until refreshPages runs.
         */
        public CurrencyTypePage(Context context, CurrencyInfo.Type type) {
            this.context = context;
            this.type = type;
            this.view = LayoutInflater.from(context).inflate(R.layout.currency_page, null);
            this.emptyView = (TextView) view.findViewById(R.id.empty);
            int padding = DensityUtils.dpToPx(context, 32);
            this.emptyView.setPadding(padding, padding, padding, padding);
            this.emptyView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            this.emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.text_size_large));

            this.recyclerView = (RecyclerView) view.findViewById(R.id.list);
            this.adapter = new CurrencyListAdapter();
            this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
            this.recyclerView.h(new ItemSpacingDecoration());
            this.recyclerView.setAdapter(adapter);
            // Only non-SYSTEM pages get drag-to-reorder; system currencies have no stored sort
            // order to swap.
            if (type != CurrencyInfo.Type.SYSTEM) {
                CurrencyReorderCallback callback = new CurrencyReorderCallback();
                ItemTouchHelper helper = new ItemTouchHelper(callback);
                helper.attachToRecyclerView(this.recyclerView);
            }

            view.findViewById(R.id.summary).setVisibility(View.GONE);

            // SYSTEM clears the hint text; STOCK and GOODS get their own hint, and any other type
            // keeps the text from the layout.
            if (type == CurrencyInfo.Type.SYSTEM) {
                this.emptyView.setText(null);
            } else if (type == CurrencyInfo.Type.STOCK) {
                this.emptyView.setText(R.string.stock_hint);
            } else if (type == CurrencyInfo.Type.GOODS) {
                this.emptyView.setText(R.string.goods_hint);
            }

            // Fills from currencyGroups as they are at this moment.
            refresh();
        } // CurrencyTypePage#Constructor

        /**
         * 按搜索关键字给这一页的货币列表进行排序
         */
        public final void sortCurrencies() {
            // Sorts only when a keyword is set. Nothing is removed, so every currency stays and
            // only the order changes; with no keyword the list keeps its group order. The scores
            // are written on the shared CurrencyInfo objects.
            if (!TextUtils.isEmpty(keyword) && !currencies.isEmpty()) {
                // 给所有货币计算一个跟搜索有关的权重分值
                for (CurrencyInfo c : currencies) {
                    if (c.getName(context).equalsIgnoreCase(keyword)) {
                        // 110 puts an exact name match ahead of any scored match.
                        c.matchScore = 110; // 名称完全匹配，把匹配权重拉得最高
                    } else {
                        c.matchScore = Math.max(
                            StringMatcher.matchScore(c.getName(context), keyword),
                            StringMatcher.matchScore(c.code, keyword));
                    }
                }
                Collections.sort(currencies, new Comparator<CurrencyInfo>() {
                    @Override
                    public int compare(CurrencyInfo lhs, CurrencyInfo rhs) {
                        // Example: scores 110 and 40 put the exact match first. If two scores tie,
                        // system currencies order by code using the default-locale Collator, and
                        // others by sortOrder from high to low, so 5.0 comes before 2.0.
                        if (lhs.matchScore != rhs.matchScore) {
                            // 降序排列
                            return -Integer.compare(lhs.matchScore, rhs.matchScore);
                        } else if (type == CurrencyInfo.Type.SYSTEM) {
                            return Collator.getInstance().compare(lhs.code,
                                rhs.code);
                        } else {
                            // 降序排列
                            return -Double.compare(lhs.sortOrder, rhs.sortOrder);
                        }
                    }
                });
            }
        }

        /**
         * Must fill before sorting, since sorting works on the freshly copied list.
         */
        public final void reloadAndSort() {
            fillCurrencies();
            sortCurrencies();
        }

        /**
         * Shows either the empty hint or the list, never both; adapter.h() is called only when
         * there are rows.
         */
        public void refresh() {
            reloadAndSort();
            if (currencies.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                this.adapter.h();
            }
        }

        /**
         * 填充当前页所需要显示的货币列表数据
         */
        public final void fillCurrencies() {
            // Copies the references into the page's own list, so sorting and drag swaps reorder
            // this list without touching the group's order, while field changes still show in
            // both.
            currencies.clear();
            List<CurrencyInfo> noNullCurrencies = CurrencyActivity.this.currencyGroups.get(this.type);
            if (noNullCurrencies != null && !noNullCurrencies.isEmpty()) {
                currencies.addAll(noNullCurrencies);
            }
        }

        /**
         * The row count is currencies.size() + 1, with the last row as view type 2; an empty list
         * yields 0 rows, with no trailing row. Example: 4 currencies give 5 rows, and position 4
         * gets type 2.
         */
        public class CurrencyListAdapter extends RecyclerView.Adapter {
            @Override
            public int c() {
                return currencies.isEmpty() ? 0 : currencies.size() + 1;
            }

            @Override
            public int e(int position) {
                if (position == currencies.size()) {
                    return 2;
                }
                return 1;
            }

            @Override
            public void m(RecyclerView.ViewHolder holder, int position) {
                // The trailing row repeats the page's hint text under the list.
                if (holder instanceof HeaderViewHolder) {
                    HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                    int padding = DensityUtils.dpToPx(getApplicationContext(), 16);
                    headerHolder.label.setPadding(padding, 0, padding, 0);
                    if (type == CurrencyInfo.Type.SYSTEM) {
                        headerHolder.label.setText(null);
                    } else if (type == CurrencyInfo.Type.STOCK) {
                        headerHolder.label.setText(R.string.stock_hint);
                    } else if (type == CurrencyInfo.Type.GOODS) {
                        headerHolder.label.setText(R.string.goods_hint);
                    }
                } else if (holder instanceof CurrencyViewHolder) {
                    // 货币列表
                    CurrencyViewHolder viewHolder = (CurrencyViewHolder) holder;
                    // Indexing by position is safe because the only extra row is the last one,
                    // which binds as a HeaderViewHolder.
                    final CurrencyInfo currency = currencies.get(position);
                    // A case-insensitive comparison against the base currency code; the base row
                    // shows no change pill and no chart.
                    boolean isDefault = currency.code.equalsIgnoreCase(
                        getPreferenceManager().getBaseCurrency());
                    int rateChartColor = currency.getTrendColor(CurrencyActivity.this);

                    currency.loadIcon(CurrencyActivity.this, viewHolder.icon);
                    viewHolder.nameText.setText(currency.getName(CurrencyActivity.this));
                    // The second line shows the code for system currencies, symbol plus unit for
                    // goods, and balance plus unit for any other type.
                    if (currency.type == CurrencyInfo.Type.SYSTEM) {
                        // 系统货币显示货币代码
                        viewHolder.codeText.setText(currency.code);
                    } else if (currency.type == CurrencyInfo.Type.GOODS) {
                        viewHolder.codeText.setText(StringUtils.format(currency.symbol, currency.unitName));
                    } else {
                        // 非国际货币和商品，显示账户余额
                        viewHolder.codeText.setText(StringUtils.format(currency.balance, currency.unitName));
                    }
                    // Locked currencies show the check even when not selected, matching the tip
                    // shown when one is tapped.
                    if (selectMode != SelectMode.NONE
                        && (currency.selected || currency.locked)) {
                        viewHolder.checkIcon.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.checkIcon.setVisibility(View.GONE);
                    }

                    if (selectMode != SelectMode.NONE) {
                        // 非查看模式，就不显示后面的币值信息
                        viewHolder.container.setVisibility(View.GONE);
                    } else {
                        viewHolder.container.setVisibility(View.VISIBLE);
                        // System rates are scaled by the user's multiplier. Example: a rate of 7.1
                        // with multiplier 100 shows 710.
                        double rate = currency.getRate();
                        if (currency.type == CurrencyInfo.Type.SYSTEM) {
                            // 系统货币用户可以自定义账户原始的币值
                            rate = rate * multiplier;
                        }
                        if (currency.type == CurrencyInfo.Type.SYSTEM) {
                            viewHolder.amountView.setText(MoneyFormatter.formatNumber(rate, currency.getPrecision()));
                        } else {
                            // Other types are priced in their quote currency, and that currency's
                            // symbol comes from DataManager.
                            CurrencyInfo targetCurrency = DataManager.getInstance().getCurrency(CurrencyActivity.this, currency.quoteCode);
                            viewHolder.amountView.setText(MoneyFormatter.format(CurrencyActivity.this, rate, currency.getPrecision(), targetCurrency.symbol, false, true));
                        }
                        // Goods and the base system currency use the plain text color; the others
                        // take the trend color.
                        if (currency.type == CurrencyInfo.Type.GOODS
                            || (currency.type == CurrencyInfo.Type.SYSTEM && isDefault)) {
                            viewHolder.amountView.setTextColor(getResources().getColor(R.color.text_primary));
                        } else {
                            viewHolder.amountView.setTextColor(rateChartColor);
                        }

                        // The exact complement of the neutral-color case above: a change pill
                        // appears wherever the trend color is used.
                        if (currency.type != CurrencyInfo.Type.GOODS
                            && (currency.type != CurrencyInfo.Type.SYSTEM || !isDefault)) {
                            viewHolder.rateText.setVisibility(View.VISIBLE);
                            viewHolder.rateText.setText(currency.getChangeText());
                        } else {
                            viewHolder.rateText.setVisibility(View.GONE);
                        }
                    }

                    if (selectMode != SelectMode.NONE) {
                        viewHolder.chart.setVisibility(View.GONE);
                    } else {
                        viewHolder.chart.setVisibility(View.VISIBLE);

                        // System rows draw a chart only when there is rate history and the row is
                        // not the base currency; stock rows always draw one, and any other type
                        // hides it.
                        if (currency.type == CurrencyInfo.Type.SYSTEM) {
                            if (currency.rateHistory == null
                                || currency.rateHistory.isEmpty() || isDefault) {
                                viewHolder.chart.setVisibility(View.GONE);
                            } else {
                                viewHolder.chart.setChartData(currency.getChartData(CurrencyActivity.this, 30, true));
                            }
                        } else if (currency.type == CurrencyInfo.Type.STOCK) {
                            viewHolder.chart.setChartData(currency.getChartData(CurrencyActivity.this, 30, true));
                        } else {
                            viewHolder.chart.setVisibility(View.GONE);
                        }
                    }

                    // selectMode is fixed after readArguments, so a recycled row never needs the
                    // layout background restored.
                    if (selectMode != SelectMode.NONE) {
                        viewHolder.itemView.setBackgroundResource(R.drawable.bg_plain);
                    }
                    // NONE opens options for system currencies or detail for others; SINGLE
                    // returns the row at once. In MUL a tap toggles the row, and a new order
                    // number is assigned only on select. Example: select A (1), then B (2),
                    // deselect A and reselect it: A gets 3 and is returned after B.
                    viewHolder.itemView.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            if (selectMode == SelectMode.NONE) {
                                if (currency.type == CurrencyInfo.Type.SYSTEM) {
                                    showOptions(currency);
                                } else {
                                    AccountNavigator.startCurrencyDetail(CurrencyActivity.this,
                                        currency.code);
                                }
                            } else if (selectMode == SelectMode.SINGLE) {
                                returnCurrency(currency);
                            } else {
                                // 多选模式下切换选中状态，并记录选中的顺序
                                if (currency.locked) {
                                    CurrencyActivity.this.showTipDialog(
                                        getResources().getString(R.string.currency_locked,
                                            currency.getName(CurrencyActivity.this)));
                                    return;
                                }
                                currency.selected = !currency.selected;
                                if (currency.selected) {
                                    currency.selectOrder = selectedOrder;
                                    selectedOrder++;
                                }
                                // Redraws the tab labels so the selected count on the tab updates
                                // along with the check mark.
                                if (typeListView.getAdapter() != null) {
                                    typeListView.getAdapter().notifyDataSetChanged();
                                }
                                CurrencyListAdapter.this.h();
                            }
                        }
                    });
                }
            } // onBindViewHolder

            @Override
            public RecyclerView.ViewHolder o(ViewGroup parent, int viewType) {
                if (viewType == 2) {
                    // View type 2 gets the footer layout; every other row gets the currency item.
                    View view = LayoutInflater.from(CurrencyActivity.this).inflate(R.layout.currency_footer_item, parent, false);
                    return new HeaderViewHolder(view);
                } else {
                    View itemView = LayoutInflater.from(CurrencyActivity.this).inflate(R.layout.currency_item, parent, false);
                    return new CurrencyViewHolder(itemView);
                }
            }

            /**
             * Choice 0 opens detail, 1 asks for an amount that sets the multiplier, and 2 makes
             * this currency the base and reloads.
             */
            public final void showOptions(final CurrencyInfo currency) {
                final String title = currency.getName(CurrencyActivity.this);
                showChoiceDialog(title, getResources()
                    .getStringArray(R.array.currency_options),
                    new BaseActivity.ChoiceListener() {
                        @Override
                        public void onChoice(String item, int which) {
                            if (which == 0) {
                                AccountNavigator.startCurrencyDetail(CurrencyActivity.this,
                                    currency.code);
                            } else if (which == 1) {
                                String amountHint = getString(R.string.amount_format, title,
                                    getString(R.string.amount)).toLowerCase();
                                showAmountDialog(title, 0,
                                    formatText(R.string.input_format, amountHint), null,
                                    null, new AmountDialog.AmountListener() {
                                        @Override
                                        public void onAmount(double amount) {
                                            // Zero is ignored and negatives are made positive. The
                                            // multiplier is then chosen so this currency displays
                                            // exactly the amount. Example: a rate of 0.14 with 100
                                            // entered gives a multiplier of about 714.29, so this
                                            // row shows 100 and every other system row scales by
                                            // the same factor. Only the page at position 0 is
                                            // refreshed.
                                            if (amount == 0) {
                                                return;
                                            }
                                            amount = Math.abs(amount);

                                            // 通过换算倍率到原始数值的比例，来获取一个新倍率
                                            multiplier = (amount / currency.getRate());
                                            pagerAdapter.getPageHolder(0).refresh();
                                        }
                                    });

                            } else if (which == 2) {
                                // Skips the reload when the chosen code already equals the base.
                                if (!getPreferenceManager().getBaseCurrency().equals(currency.code)) {
                                    getPreferenceManager().setBaseCurrency(currency.code);
                                    // A full reload fetches rates again against the new base and
                                    // rebinds every page.
                                    CurrencyActivity.this.reloadData();
                                }
                            }
                        }
                    });
            } // showOptions
        } // CurrencyListAdapter

        /**
         * 处理货币拖动排序
         */
        public class CurrencyReorderCallback extends ItemTouchHelper.Callback {
            @Override
            public int k(RecyclerView recyclerView,
                         RecyclerView.ViewHolder viewHolder) {
                // 只有货币条目才可以拖动排序，末尾的说明项不需要移动
                if (viewHolder.l() == 2) {
                    return ItemTouchHelper.Callback.t(0, 0);
                } else {
                    return ItemTouchHelper.Callback.t(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
                }
            }

            @Override
            public boolean q() {
                return false;
            }

            @Override
            public boolean y(RecyclerView recyclerView,
                             RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                // 只允许同类型的条目之间交换
                if (source.l() != target.l()) {
                    return false;
                }

                if (currencies.isEmpty()) {
                    return false;
                }
                int fromPos = source.j();
                int toPos = target.j();
                final CurrencyInfo fC = currencies.get(fromPos);
                final CurrencyInfo tC = currencies.get(toPos);

                // Rejects the move rather than swap with a missing entry.
                if (fC == null || tC == null) {
                    return false;
                }

                // 交换两个货币的排序号
                double sortNo = fC.sortOrder;
                fC.sortOrder = tC.sortOrder;
                tC.sortOrder = sortNo;
                Collections.swap(currencies, fromPos, toPos);

                // 把交换后的排序号保存到数据库
                CurrencyDao.update(getBackupDatabase(), fC);
                CurrencyDao.update(getBackupDatabase(), tC);

                // Flags the app state as changed once the new order has been written.
                getAppState().setDataChanged(true);
                // Passes both positions to adapter.i after the data has already been swapped.
                adapter.i(fromPos, toPos);

                return true;
            }

            @Override
            public void B(RecyclerView.ViewHolder viewHolder, int direction) {

            }
        } // CurrencyReorderCallback
    } // CurrencyTypePage

    /**
     * 货币分类时的TAB栏目适配器
     */
    public class CurrencyTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Must match the pager's page count so each tab position is a page position.
            return limitType == null ? 3 : 1;
        }

        @Override
        public Object getItem(int position) {
            return limitType == null ? CurrencyInfo.Type.fromValue(position + 1) : limitType;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // Inflates a new view on every call rather than reusing convertView.
            convertView = LayoutInflater.from(CurrencyActivity.this).inflate(R.layout.currency_type_item, null);
            TextView typeLabel = (TextView) convertView
                .findViewById(R.id.type_label);
            // The same position + 1 mapping as getPageType, so tab i and page i show the same
            // type.
            CurrencyInfo.Type type = CurrencyInfo.Type.fromValue(position + 1);
            // 如果是多币种选择模式，就显示当前选中的数量
            int count = countSelected(type);
            // The count is non-zero only in MUL mode. Example: two picked currencies produce the
            // label followed by " 2".
            if (count > 0) {
                typeLabel.setText(type.getLabel(getApplicationContext())
                    + " " + count);
            } else {
                typeLabel.setText(type.getLabel(getApplicationContext()));
            }

            int color = getResources().getColor(R.color.tab_background);
            typeLabel.setBackground(DrawableFactory.createStrokedBackground(getApplicationContext(), color, 16));

            // Highlights the tab matching the pager's current item; the page-change listener
            // triggers the redraw that moves it.
            if (position == viewPager.getCurrentItem()) {
                typeLabel.setTypeface(null, Typeface.BOLD);
                typeLabel.setTextColor(ColorUtils.darken(getResources()
                    .getColor(R.color.accent)));
            } else {
                typeLabel.setTypeface(null, Typeface.NORMAL);
                typeLabel.setTextColor(getResources().getColor(
                    R.color.text_secondary));
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                    // As in the page listener, the chosen type is saved only when no starting type
                    // was forced.
                    if (initialType == null) {
                        getPreferenceManager().setLastCurrencyType(CurrencyInfo.Type.fromValue(position + 1));
                    }
                }
            });
            return convertView;
        } // getView
    } // CurrencyTypeAdapter
}
