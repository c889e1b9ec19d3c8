/*
 * Shows one project's spending or income as a pie chart of top-level categories and a list of
 * category rows whose subcategory rows can be expanded. onCreate runs initArguments, initViews and
 * then loadData in that order, because loadData writes into views that initViews looks up and
 * reads the type, account and project that initArguments sets. The three selector dialogs each
 * change one of those fields and call loadData again, which rebuilds the shared lists allItems,
 * visibleItems, topLevelItems and categoryColors. CategoryAdapter reads those lists, changes
 * visibleItems when a row is expanded or collapsed, and opens a filtered transaction list when a
 * row is tapped.
 */
package bravevex.lonicera.activity.stat;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.ProjectDao;
import bravevex.lonicera.data.dao.TransactionStatistics;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.BudgetItem;
import bravevex.lonicera.model.Project;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.ColorUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.PieChartView;
import bravevex.lonicera.widget.ProgressChartView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 各项目分类统计界面
 */
public class ProjectCategoryStatActivity extends TitleActivity {

    /**
     * Current filters: the transaction type, the account id (-1 or any value <= 0 means all
     * accounts) and the project id (<= 0 means none chosen).
     */
    private TransactionType transactionType;
    private long accountId;
    private long projectId;

    private TextView typeView;
    private TextView accountView;
    private TextView projectView;
    private LinearLayout typeLayout;
    private LinearLayout accountLayout;
    private LinearLayout projectLayout;
    private ListView categoryListView;
    private PieChartView pieChartView;
    private TextView totalAmountView;
    private TextView totalDescView;
    private BaseAdapter adapter;
    private ListDialog transactionTypeDialog;
    private ListDialog accountDialog;
    private ListDialog projectDialog;


    /**
     * Every row returned by the statistics query, top-level and child alike; children are told
     * apart by createTime > 0.
     */
    private List<BudgetItem> allItems = new ArrayList<BudgetItem>();
    /**
     * Rows the adapter shows, in the order they appear in allItems; loadData fills it with
     * top-level rows only and refreshChildren adds or removes child rows.
     */
    private List<BudgetItem> visibleItems = new ArrayList<BudgetItem>();
    /**
     * Top-level rows only; their order sets both the palette index each one gets and the order of
     * the pie slices.
     */
    private List<BudgetItem> topLevelItems = new ArrayList<BudgetItem>();
    /**
     * Palette color per top-level row, keyed by its time value; child rows look up their parent's
     * color through their createTime, so every child's createTime must match a top-level row's
     * time.
     */
    private Map<Long, Integer> categoryColors = new HashMap<Long, Integer>();
    /**
     * Sum of sortValue over top-level rows only, so child amounts are not counted twice; used for
     * the header total and for the top-level percentages.
     */
    private double totalAmount;

    /**
     * 初始化视图对象
     */

    private void initViews() {
        setTitle(R.string.main_stat_project_pie);
        setSwipeBackEnabled(true);
        setMoreEnabled(true);
        setShareEnabled(true);

        typeView = (TextView) findViewById(R.id.type_tv);
        accountView = (TextView) findViewById(R.id.account_tv);
        projectView = (TextView) findViewById(R.id.project_tv);
        typeLayout = (LinearLayout) findViewById(R.id.type_ll);
        accountLayout = (LinearLayout) findViewById(R.id.account_ll);
        projectLayout = (LinearLayout) findViewById(R.id.project_ll);
        totalDescView = (TextView) findViewById(R.id.total_desc_tv);
        categoryListView = (ListView) findViewById(R.id.stat_category_lv);
        // The pie chart and total live in a list header, so they scroll with the rows and shift
        // every adapter position by the header count, which the expand handler in getView has to
        // allow for.
        View listHeaderView = LayoutInflater.from(this).inflate(R.layout.stat_category_list_header, null);
        categoryListView.addHeaderView(listHeaderView);

        pieChartView = listHeaderView.findViewById(R.id.pie_chart);
        totalAmountView = listHeaderView.findViewById(R.id.total_amount_tv);
        // Points totalDescView at the copy inside the list header, so loadData writes the
        // description there and not into the view found in the activity layout.
        totalDescView = listHeaderView.findViewById(R.id.total_desc_tv);


        pieChartView.setDrawOutterCircle(true);
        pieChartView.setOutterCircleColor(getResources().getColor(R.color.skin_content_divider));
        pieChartView.setInnerCircleColor(getResources().getColor(R.color.skin_content_background));
        pieChartView.setInnerCircleRadiusRatio(0.76f);
        // Rotation and touch are both turned off, so the chart only displays the data.
        pieChartView.setRotatable(false);
        pieChartView.setGravity(Gravity.CENTER);
        pieChartView.setEnabled(false);

        adapter = new CategoryAdapter();
        categoryListView.setAdapter(adapter);

        typeLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showTransactionTypeDialog();
            }
        });

        accountLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showAccountDialog();
            }
        });

        projectLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showProjectDialog();
            }
        });

        ((ImageView) findViewById(R.id.type_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ((ImageView) findViewById(R.id.account_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        ((ImageView) findViewById(R.id.project_arrow_iv)).setColorFilter(getResources().getColor(R.color.skin_content_foreground));
    }

    /**
     * 加载数据，并刷新视图对象
     */

    private void loadData() {
        // All four collections are cleared first so that repeated calls from the dialogs replace
        // the data and never append to it.
        allItems.clear();
        visibleItems.clear();
        topLevelItems.clear();
        categoryColors.clear();

        totalAmount = 0;
        List<BudgetItem> data = TransactionStatistics.getProjectCategorySummaries(getBackupDatabase(), transactionType, accountId, projectId, getSyncSettings().isSecondaryCategoryOpen());
        if (data != null && !data.isEmpty()) {
            allItems.addAll(data);
        }

        // Only top-level rows (createTime <= 0) count toward the total and are shown at first;
        // child rows stay in allItems until their parent is expanded.
        for (int i = 0; i < allItems.size(); i++) {
            BudgetItem item = allItems.get(i);
            if (item.createTime <= 0) {
                totalAmount += item.sortValue;
                topLevelItems.add(item);
                visibleItems.add(item);
            }
        }

        List<Integer> colors = ColorUtils.createPalette(getApplicationContext(), topLevelItems.size());
        for (int i = 0; i < topLevelItems.size(); i++) {
            BudgetItem item = topLevelItems.get(i);
            // When the palette has fewer colors than there are rows, the last color is reused; for
            // example, with 3 colors and 5 rows, rows 3 and 4 both get colors.get(2).
            categoryColors.put(item.time, colors.get(Math.min(i, colors.size() - 1)));
        }

        typeView.setText(transactionType.getName(getApplicationContext()));

        if (accountId <= 0) {
            accountView.setText(getString(R.string.app_all_accounts));
        } else {
            Account account = AccountDao.findById(getBackupDatabase(), accountId);
            if (account != null) {
                accountView.setText(account.name);
            } else {
                accountView.setText(getString(R.string.app_invalid_account));
            }
        }

        totalDescView.setText(getString(R.string.app_total_amount, transactionType.getName(getApplicationContext())));


        if (projectId > 0) {
            Project project = ProjectDao.findById(getBackupDatabase(), projectId);
            if (project != null) {
                projectView.setText(project.name);
            } else {
                projectView.setText(getString(R.string.app_no_project));
            }
        } else {
            projectView.setText(getString(R.string.app_no_project));
        }

        pieChartView.clear();
        for (int i = 0; i < topLevelItems.size(); i++) {
            BudgetItem item = topLevelItems.get(i);
            // Slice size uses the absolute value, so negative sums such as expense totals still
            // produce positive slices.
            PieChartView.ColorBlock colorBlock = new PieChartView.ColorBlock(categoryColors.get(item.time), Math.abs(item.sortValue), item);
            pieChartView.addColorBlock(colorBlock);
        }
        pieChartView.invalidate();


        // The total goes through setTextFitted, so its font size shrinks or grows to fit the
        // header width.
        setTextFitted(totalAmountView, MoneyFormatter.format(this, totalAmount, 2, getCurrentCurrencySymbol()));

        // Notifying last makes the list rebind against the freshly rebuilt visibleItems.
        adapter.notifyDataSetChanged();
    }

    /**
     * 显示交易类型选择对话框
     */

    private void showTransactionTypeDialog() {
        // Any open dialog is dismissed before a new one is built, so at most one type dialog
        // exists at a time; the account and project dialogs follow the same rule.
        if (transactionTypeDialog != null) {
            transactionTypeDialog.dismiss();
        }
        transactionTypeDialog = new ListDialog(this);
        transactionTypeDialog.setCancelable(true);
        transactionTypeDialog.setCanceledOnTouchOutside(true);
        transactionTypeDialog.setTitle(R.string.app_transaction_type);
        TransactionType[] transactionTypes = TransactionType.values();
        for (int i = 0; i < transactionTypes.length; i++) {
            final TransactionType type = transactionTypes[i];
            // PUBLIC is never offered as a choice.
            if (type == TransactionType.PUBLIC) {
                continue;
            }
            transactionTypeDialog.add(type.getName(getApplicationContext()), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Picking an entry only sets the field and reloads; the dialog itself is not
                    // dismissed here.
                    transactionType = type;
                    loadData();
                }
            });
        }
        transactionTypeDialog.show();
    }

    /**
     * 显示账户选择对话框
     */

    private void showAccountDialog() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new ListDialog(this);
        accountDialog.setCancelable(true);
        accountDialog.setCanceledOnTouchOutside(true);
        accountDialog.setTitle(R.string.app_account);

        // The all-accounts entry sets -1, which loadData shows as all accounts and the row click
        // leaves out of the filter.
        accountDialog.add(getString(R.string.app_all_accounts), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                accountId = -1;
                loadData();
            }
        });

        List<Account> list = AccountDao.listByAccessTime(getBackupDatabase());
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                final Account account = list.get(i);
                accountDialog.add(account.name, new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        accountId = account.id;
                        loadData();
                    }
                });
            }
        }
        accountDialog.show();
    }

    /**
     * Binds visibleItems to category rows; a row whose checked flag is set can be expanded, and
     * its ignored flag holds whether it is currently expanded.
     */
    private class CategoryAdapter extends BaseAdapter {


        /**
         * 刷新子条目
         */
        private void refreshChildren(BudgetItem pItem) {
            // Only rows that have children (checked) and allItems rows can change visibility, so
            // the early returns leave visibleItems untouched.
            if (pItem == null || !pItem.checked) {
                return;
            }

            if (allItems == null || allItems.isEmpty()) {
                return;
            }

            // visibleItems is rebuilt from allItems: children of pItem take pItem's expanded
            // state, and children of other parents keep their enabled flag, so several parents can
            // stay expanded at once.
            visibleItems.clear();
            for (int i = 0; i < allItems.size(); i++) {
                BudgetItem item = allItems.get(i);
                if (item.createTime == pItem.time) {
                    item.enabled = pItem.ignored;
                }

                if (item.createTime <= 0 || item.enabled) {
                    visibleItems.add(item);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return visibleItems.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids are not stable when rows are inserted by
            // expansion.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows keep whatever a previous item set on them, so every visibility, color,
            // text and listener below is set again on each call.
            if (convertView == null) {
                convertView = LayoutInflater.from(ProjectCategoryStatActivity.this).inflate(R.layout.stat_category_list_item, null);
            }
            final BudgetItem item = visibleItems.get(position);

            ImageView shiftView = (ImageView) convertView.findViewById(R.id.shift_iv);
            final ImageView arrowView = (ImageView) convertView.findViewById(R.id.arrow_iv);

            shiftView.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
            arrowView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));

            // The shift icon marks child rows, which indents them visually under their parent.
            if (item.createTime > 0) {
                shiftView.setVisibility(View.VISIBLE);
            } else {
                shiftView.setVisibility(View.GONE);
            }

            if (item.checked) {
                arrowView.setVisibility(View.VISIBLE);
                // The arrow icon reflects the expanded state: the up icon when ignored is true.
                arrowView.setImageResource(item.ignored ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
            } else {
                arrowView.setVisibility(View.GONE);
            }

            // A new listener is attached on each bind so that it captures this call's item and
            // position.
            arrowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is toggled before refreshChildren, which reads it to decide whether
                    // the children are shown.
                    item.ignored = !item.ignored;
                    refreshChildren(item);

                    // Scrolling only happens on expansion; collapsing leaves the scroll position
                    // alone.
                    if (item.ignored) {
                        int headerCount = categoryListView.getHeaderViewsCount();
                        int selection = position + headerCount;
                        int firstVisiblePosition = categoryListView.getFirstVisiblePosition();
                        // Counts how many of the newly shown child rows would fall below the last
                        // visible row, taking item.rank as that count. The visible range read here
                        // still reflects the layout from before the rows were inserted. Example:
                        // one header and position 3 give selection 4; with rank 5 and last visible
                        // row 6, 5 + 4 - 6 = 3 rows overflow.
                        int headerShouldMoveCount = (int) (item.rank + selection - categoryListView.getLastVisiblePosition());
                        // Scrolls down by the overflow but never past the tapped row itself.
                        // Example: first visible 2, overflow 3 gives 6, capped at selection 4, so
                        // the tapped row moves to the top; with first visible 0 and overflow 1 the
                        // result is 2.
                        selection = Math.min(firstVisiblePosition + headerShouldMoveCount + 1, selection);
                        if (headerShouldMoveCount > 0) {
                            categoryListView.setSelection(selection);
                        }
                    }
                }
            });

            TextView categoryView = convertView.findViewById(R.id.category_tv);
            TextView amountView = convertView.findViewById(R.id.amount_tv);
            ProgressChartView chartView = convertView.findViewById(R.id.category_chart);
            chartView.setRoundX(DensityUtils.dpToPx(getApplicationContext(), 2.0f));
            chartView.setRoundY(DensityUtils.dpToPx(getApplicationContext(), 2.0f));

            // An empty title falls back to the no-category text, and the row count is appended in
            // parentheses.
            String categoryTitle = "";
            if (!TextUtils.isEmpty(item.title)) {
                categoryTitle = categoryTitle + item.title;
            } else {
                categoryTitle = categoryTitle + getString(R.string.app_no_category);
            }
            categoryTitle = categoryTitle + " (" + item.count + ")";
            categoryView.setText(categoryTitle);

            amountView.setText(MoneyFormatter.format(getApplicationContext(), item.sortValue, 2, getCurrentCurrencySymbol()));

            chartView.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 20.0f));
            chartView.setBarBackgroundColor(getResources().getColor(R.color.skin_content_divider));
            chartView.setMarkLineColor(getResources().getColor(R.color.skin_content_foreground_hint));
            chartView.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1.0f));
            chartView.setDrawMarkLine(false);
            chartView.setDrawMarkLineComment(false);

            chartView.setDrawProgressComment(true);
            chartView.setProgressCommentFontBold(true);
            chartView.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 10.0f));
            chartView.setProgressCommentColor(getResources().getColor(R.color.white));
            chartView.setProgressCommentSize(11.0f);
            chartView.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
            chartView.setFirstDrawWithAniming(false);

            // Child rows divide by their own item.amount and top-level rows by the page total;
            // when that divisor is zero the progress stays 0. Example: sortValue -30 over
            // totalAmount -120 gives -0.25.
            double tempProgress = 0;
            if (item.amount != 0 && item.createTime > 0) {
                tempProgress = item.sortValue / Math.abs(item.amount);
            } else if (totalAmount != 0) {
                tempProgress = item.sortValue / Math.abs(totalAmount);
            }

            // For expenses the sign is flipped, so in the example above -0.25 becomes 0.25 and the
            // bar and percent read positive.
            if (transactionType == TransactionType.EXPENSE) {
                tempProgress = -tempProgress;
            }
            // The alpha scale is the progress clamped to the range: values under 0.1 become 0.3
            // and values over 1 become 1, so small children stay visible.
            double alphaScale = Math.abs(tempProgress);
            if (alphaScale < 0.1) {
                alphaScale = 0.3;
            } else if (alphaScale > 1) {
                alphaScale = 1;
            }
            int actualProgressColor;
            // Child bars use the parent's color faded by the alpha scale, while top-level bars use
            // their full palette color.
            if (item.createTime > 0) {
                actualProgressColor = ColorUtils.withAlphaScale(categoryColors.get(item.createTime), alphaScale);
            } else {
                actualProgressColor = categoryColors.get(item.time);
            }
            chartView.setActualProgressColor(actualProgressColor);
            chartView.setActualProgress((float) Math.abs(tempProgress));
            chartView.setProgressComment(MoneyFormatter.formatPercent(tempProgress, 2, false));

            chartView.invalidate();

            convertView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    TransactionFilter filter = new TransactionFilter();
                    filter.name = item.title;
                    filter.type = transactionType;
                    filter.addCategoryId(item.time);
                    // Top-level rows include parent categories in the filter; child rows filter on
                    // the single category id.
                    filter.includeParentCategories = (item.createTime <= 0);
                    filter.projectId = projectId;

                    // The account limits the filter only when one is chosen; transfers match the
                    // account on either the outgoing or the incoming side through a raw where
                    // clause.
                    if (accountId > 0) {
                        if (transactionType == TransactionType.EXPENSE || transactionType == TransactionType.INCOME) {
                            filter.accountId = accountId;
                        } else if (transactionType == TransactionType.TRANSFER) {
                            filter.rawWhere = "outAccountId=" + String.valueOf(accountId) + " or " + "inAccountId=" + String.valueOf(accountId);
                        }
                    }

                    ActivityNavigator.openTransactions(ProjectCategoryStatActivity.this, filter);
                }
            });
            return convertView;
        }
    }


    /**
     * 初始化属性参数
     */
    private void initArguments(Bundle savedInstanceState) {
        // Restored state wins; a key that was not saved falls back to expense or -1.
        if (savedInstanceState != null) {
            transactionType = TransactionType.fromCode(savedInstanceState.getInt("type", TransactionType.EXPENSE.code));
            accountId = savedInstanceState.getLong("accountId", -1);
            projectId = savedInstanceState.getLong("projectId", -1);
        } else {
            transactionType = TransactionType.EXPENSE;
            accountId = -1;
            projectId = -1;
        }
        // With no project chosen or restored, the first visible project is used; when there is
        // none, projectId stays <= 0 and loadData shows the no-project text.
        if (projectId <= 0) {
            Project project = ProjectDao.findFirstVisible(getBackupDatabase());
            if (project != null) {
                projectId = project.projectId;
            }
        }
    }

    /**
     * 按可用宽度调整字号后设置文本
     */
    private void setTextFitted(TextView label, String text) {
        // Null or empty text throws a NullPointerException before anything is measured.
        if (TextUtils.isEmpty(text)) {
            throw new NullPointerException();
        }

        // Limits and step are converted from sp to pixels, because getTextSize, measureText and
        // the final setTextSize all work in pixels.
        float minFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics());
        float maxFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 44,
                getResources().getDisplayMetrics());
        float spStep = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1,
                getResources().getDisplayMetrics());

        // The label is measured as if it were match_parent, so the available width is known even
        // before layout.
        ViewUtils.measureMatchParentWidth(label);
        int matchParentWidth = label.getMeasuredWidth();
        float curFontSize = label.getTextSize();
        float curTextWidth = label.getPaint().measureText(text);

        // Trial sizes are measured on a bold copy of the label's paint, so the label itself is not
        // changed until the final size is chosen.
        TextPaint labelPaint = new TextPaint();
        labelPaint.set(label.getPaint());
        labelPaint.setFakeBoldText(true);

        float targetFontSize = curFontSize;
        if (curTextWidth > matchParentWidth) {
            // Shrinks one sp at a time and stops at the first size that fits or at the 14sp floor.
            // Example: width 300 with text 360 wide at 40px tries 39px, 38px and so on until the
            // text measures 300 or less.
            while (targetFontSize - spStep >= minFontSize) {
                labelPaint.setTextSize(targetFontSize - spStep);
                float currentTextWidth = labelPaint.measureText(text);
                targetFontSize = targetFontSize - spStep;
                if (currentTextWidth <= matchParentWidth) {
                    break;
                }
            }
        } else if (curTextWidth < matchParentWidth) {
            // Grows one sp at a time up to 44sp and stops before the first size that would
            // overflow, so the result always fits.
            while (targetFontSize + spStep <= maxFontSize) {
                labelPaint.setTextSize(targetFontSize + spStep);
                float currentTextWidth = labelPaint.measureText(text);
                if (currentTextWidth <= matchParentWidth) {
                    targetFontSize = targetFontSize + spStep;
                } else {
                    break;
                }
            }
        }
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetFontSize);
        label.setText(text);
    }

    private void showProjectDialog() {
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        projectDialog = new ListDialog(this);
        projectDialog.setCancelable(true);
        projectDialog.setCanceledOnTouchOutside(true);
        projectDialog.setTitle(R.string.app_project);

        // Only visible projects are listed, and there is no entry for clearing the project.
        List<Project> list = ProjectDao.listVisibleByTransactionCount(getBackupDatabase());
        if (list != null && !list.isEmpty()) {
            for (int i = 0; i < list.size(); i++) {
                final Project project = list.get(i);
                projectDialog.add(project.name, new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        projectId = project.projectId;
                        loadData();
                    }
                });
            }
        }
        projectDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stat_project);
        initArguments(savedInstanceState);
        initViews();
        loadData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Open dialogs are dismissed so that no dialog window outlives the activity.
        if (transactionTypeDialog != null) {
            transactionTypeDialog.dismiss();
        }
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (transactionType != null) {
                outState.putInt("type", transactionType.code);
            }
            // Zero ids are not saved, so on restore they come back as the -1 default.
            if (accountId != 0) {
                outState.putLong("accountId", accountId);
            }
            if (projectId != 0) {
                outState.putLong("projectId", projectId);
            }
        }
    }
}
