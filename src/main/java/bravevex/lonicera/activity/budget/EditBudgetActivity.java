/*
 * Screen for creating or editing one monthly spending budget, either for the whole month (the
 * synthetic category id -1) or for a single expense category. onCreate resolves the budget, year,
 * month and restored selection from saved state or the launching intent, then wires the views. The
 * category labels and the limit hint are filled when onPageRefresh calls loadCategories and then
 * refreshCategoryLabels. Fields such as categoryId, budgetLimit and autoTransferToNext are shared
 * state read by the label listeners, the hint builder and the save path. Amounts are typed through
 * a calculator dialog, evaluated as an expression, checked against the allowance bounds and
 * written through BudgetDao.
 */
package bravevex.lonicera.activity.budget;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import bravevex.math.parser.core.CalculatorException;
import bravevex.android.sdk.math.ExpressionEvaluator;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.calculator.CalculatorDialog;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.BudgetDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.Allowance;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.LabelSelectView;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 编辑进行预算的页面
 */
public class EditBudgetActivity extends TitleActivity {

    private AccountBook ledger;
    private Currency currency;
    private String budgetTitle;
    private LabelSelectView categoryLabels;
    private EditText amountEdit;
    private CalculatorDialog calculatorDialog;
    private TextView limitText;

    private LinearLayout transferLayout;
    private TextView transferNoteText;
    private ImageView transferCheck;

    /**
     * -1 means a new budget. Any other id is loaded in initArgs, and saving updates in place only
     * when that load returned a budget.
     */
    private long budgetId = -1;

    //形参传递进来
    private int year;
    private int month;
    // -2 表示尚未选择分类
    private long categoryId = -2L;

    /**
     * Set once the "more" label is tapped, and saved in the instance state so the full list stays
     * shown after recreation.
     */
    private boolean hasExpand = false;

    /**
     * Null when creating. When editing it holds the stored budget, whose fields are overwritten on
     * save.
     */
    private Budget budget = null;
    /**
     * Holds only Category objects, which the casts in indexOfCategory rely on. Position i here is
     * label position i in categoryLabels, and selection by position depends on that.
     */
    private List<Object> categories = new ArrayList<>();

    /**
     * Bounds for the selected category in this month. It is null when nothing is selected or the
     * category row is gone, which turns off both the hint and the limit check.
     */
    private Allowance budgetLimit = null;

    private boolean autoTransferToNext = false;

    /**
     * Rebuilds the label strip from categories and reselects categoryId, so it must run after
     * loadCategories. With an empty list, a single disabled label says every category already has
     * a budget.
     */
    private void refreshCategoryLabels() {
        categoryLabels.clearDisabled();
        categoryLabels.clearSelection();
        categoryLabels.clearLabels();
        if (categories.isEmpty()) {
            categoryLabels.addLabel(getString(R.string.budget_have_budget_all));
            categoryLabels.addDisabled(0);
        } else {
            // With more than eight categories and no expansion, only the first eight are shown,
            // unless the selected category lies beyond them. A
            // "more" label is added at index 8. Because these eight are a prefix of categories,
            // label positions and category indices match.
            if (categories.size() > 8 && !hasExpand && indexOfCategory(categoryId) < 8) {
                categoryLabels.addLabels(categories.subList(0, 8));
                categoryLabels.addLabel(getString(R.string.com_more));
                categoryLabels.addDisabled(8);
            } else {
                categoryLabels.addLabels(categories);
            }
        }
        // The selection is restored by position, which is correct only because the shown labels
        // are a prefix of categories.
        if (!categories.isEmpty()) {
            int index = indexOfCategory(categoryId);
            if (index >= 0) {
                categoryLabels.selectPosition(index);
            }
        }

        // The hint and transfer row are refreshed here too, because loadCategories may have
        // changed categoryId and budgetLimit.
        categoryLabels.rebuildLabelViews();
        refreshLimitHint();
        refreshTransferView();
    }

    /**
     * The checked look uses the end frame of the check drawable and shows the note; unchecked uses
     * the first frame and hides the note.
     */
    private void refreshTransferView() {
        if (autoTransferToNext) {
            transferCheck.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
            transferNoteText.setVisibility(View.VISIBLE);
        } else {
            transferCheck.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
            transferNoteText.setVisibility(View.GONE);
        }
    }

    /**
     * Refills categories with the month's expense categories, with a synthetic month-total entry
     * first. It then fixes categoryId and reloads budgetLimit; that last call must follow the
     * categoryId fix so the limit matches the selection.
     */
    private void loadCategories() {
        categories.clear();
        List<Category> fetchCategories = CategoryDao.listGroupedByParent(getBackupDatabase(), TransactionType.EXPENSE, getSyncSettings().isSecondaryCategoryOpen());
        // A null result from the DAO is treated as empty, so the synthetic entry can still be
        // inserted.
        if (fetchCategories == null) {
            fetchCategories = new ArrayList<>();
        }

        // The id -1 entry stands for the whole-month budget. Its label is the month title built in
        // initArgs, so initArgs must run first.
        Category allCategory = new Category();
        allCategory.id = -1L;
        allCategory.name = budgetTitle;
        fetchCategories.add(0, allCategory);

        // Categories that already have a budget this month are hidden, except the one the edited
        // budget belongs to. For example, if categories 5 and 7 both have budgets, editing the
        // budget on 5 keeps 5 and drops 7, while a new budget drops both.
        Map<Long, Budget> budgetList = BudgetDao.mapByCategory(getBackupDatabase(), year, month);
        for (int i = 0; i < fetchCategories.size(); i++) {
            Category category = fetchCategories.get(i);
            if (budgetList != null && budgetList.containsKey(category.id)) {
                //该分类预算已存在
                if (budget == null) {
                    continue;
                }
                if (category.id != budget.categoryId) {
                    continue;
                }
            }
            categories.add(category);
        }

        // A selection that is not in the list (including -2) falls back to the first entry, which
        // is the month-total one unless it was filtered out. An empty list resets it to -2, so
        // save and advice ask for a category.
        if (!categories.isEmpty()) {
            if (indexOfCategory(categoryId) < 0) {
                categoryId = ((Category) categories.get(0)).id;
            }
        } else {
            categoryId = -2;
        }

        budgetLimit = loadBudgetLimit();

    }

    /**
     * A null or empty hint hides the text view instead of showing blank space.
     */
    private void refreshLimitHint() {
        String hint = buildLimitHint();
        if (TextUtils.isEmpty(hint)) {
            limitText.setVisibility(View.GONE);
        } else {
            limitText.setVisibility(View.VISIBLE);
            limitText.setText(hint);
        }
    }

    /**
     * Linear search by id. It returns -1 when the id is not listed, and callers use that as "not
     * selected".
     */
    private int indexOfCategory(long categoryId) {
        for (int i = 0; i < categories.size(); i++) {
            Category category = (Category) categories.get(i);
            if (category.id == categoryId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two decimals with the ledger currency's symbol, as used in every limit hint.
     */
    private String formatAmount(double amount) {
        return MoneyFormatter.format(getApplicationContext(), amount, 2, currency.symbol);
    }

    private void initArgs(Bundle savedInstanceState) {
        ledger = getCurrentAccountBook();
        currency = CurrencyRepository.getByCode(getApplicationContext(), ledger.currencyCode);

        // The current year and month are read after DateUtils.setDayOfMonthStart applies the
        // book's month start. They act as defaults and decide how the title is worded.
        Calendar calendar = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(calendar, ledger.getMonthStart());
        int curYear = calendar.get(Calendar.YEAR);
        int curMonth = calendar.get(Calendar.MONTH);
        // Saved state takes priority over the intent. Only saved state carries categoryId, so a
        // fresh launch keeps -2 until the stored budget or loadCategories picks one.
        if (savedInstanceState != null) {
            budgetId = savedInstanceState.getLong("id", -1);
            year = savedInstanceState.getInt("year", curYear);
            month = savedInstanceState.getInt("month", curMonth);
            categoryId = savedInstanceState.getLong("categoryId", -2L);
            hasExpand = savedInstanceState.getBoolean("hasExpand", false);
            autoTransferToNext = savedInstanceState.getBoolean("autoTransferToNext", false);
        } else {
            Intent intent = getIntent();
            budgetId = intent.getLongExtra("id", -1);
            year = intent.getIntExtra("year", curYear);
            month = intent.getIntExtra("month", curMonth);
            hasExpand = intent.getBooleanExtra("hasExpand", false);
            autoTransferToNext = intent.getBooleanExtra("autoTransferToNext", false);
        }

        // For an existing budget, its stored year, month and transfer flag override the values
        // above. Its category is used only when no selection was restored, so a selection changed
        // before recreation is kept.
        if (budgetId != -1) {
            budget = BudgetDao.getById(getBackupDatabase(), budgetId);
            if (budget != null) {
                year = budget.year;
                month = budget.month;
                autoTransferToNext = budget.autoTransferToNext;
                if (categoryId == -2L) {
                    categoryId = budget.categoryId;
                }
            }
        } else {
            budget = null;
        }

        // Within the current year only the month is named; a budget from another year gets both
        // year and month in its title.
        if (year == curYear) {
            budgetTitle = getString(R.string.budget_month_total, MoneyFormatter.formatMonth(getApplicationContext(), month));
        } else {
            budgetTitle = getString(R.string.budget_month_total, MoneyFormatter.formatYearMonth(getApplicationContext(), year, month));
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget_edit);
        // initArgs must run before initViews, because the title, the prefilled amount and the
        // currency symbol read budget and ledger.
        initArgs(savedInstanceState);
        initViews();
    }

    private void initViews() {
        setTitle(budget == null ? R.string.budget_new_budget : R.string.budget_edit_budget);
        setMoreEnabled(false);
        // The title-bar action calls the same saveBudget as the bottom OK button.
        ImageView saveView = addIconAction(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_save));
        saveView.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        saveView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                saveBudget();
            }
        });

        categoryLabels = (LabelSelectView) findViewById(R.id.category_lsv);
        categoryLabels.setLabelTextSize(14);
        // Configured for single selection with a minimum selected count of one.
        categoryLabels.setSingleSelect(true);
        categoryLabels.setMinSelectCount(1);
        categoryLabels.setOnLabelCreateListener(new LabelSelectView.OnLabelCreateListener() {
            @Override
            public void onLabelCreate(TextView labelTextView, Object label, int position, boolean selected) {
                if (selected) {
                    return;
                }
                if (label == null) {
                    return;
                }
                if (!(label instanceof Category)) {
                    return;
                }
                Category category = (Category) label;
                if (category.id > 0 && category.lastUsed > 0) {
                    //所有二级分类名称都显示为灰色
                    labelTextView.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
                }
            }
        });
        categoryLabels.setOnLabelSelectedListener(new LabelSelectView.OnLabelSelectedListener() {
            @Override
            public void onLabelSelected(LabelSelectView labelSelectView, int position, Object label, View labelView, boolean selected) {
                // Tapping "more" removes that label and appends categories 8 to the end in order,
                // so positions still equal indices. With 12 categories, the new labels take
                // positions 8–11.
                if (label.equals(getString(R.string.com_more))) {
                    // 点击更多分类标签
                    hasExpand = true;
                    categoryLabels.clearDisabled();
                    categoryLabels.removeLabel(label);
                    categoryLabels.addLabels(categories.subList(8, categories.size()));
                    categoryLabels.rebuildLabelViews();
                } else {
                    // Deselected labels get the same grey rule as in onLabelCreate.
                    if (!selected && label instanceof Category) {
                        //所有非选中的二级分类名称都显示为灰色
                        Category category = (Category) label;
                        if (category.id > 0 && category.lastUsed > 0) {
                            ((TextView) labelView).setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
                        }
                    }
                    // A new selection updates categoryId and reloads the limit, so both the hint
                    // and the later save check use the new category's bounds.
                    if (selected && label instanceof Category) {
                        //分类标签一旦选中，刷新预算消费限制提示
                        Category category = (Category) label;
                        categoryId = category.id;
                        budgetLimit = loadBudgetLimit();
                        refreshLimitHint();
                        refreshTransferView();
                    }
                }
            }
        });
        // Built empty here; refreshCategoryLabels fills it once categories are loaded.
        categoryLabels.rebuildLabelViews();

        amountEdit = (EditText) findViewById(R.id.amount_et);
        // Both a tap and gaining focus open the calculator, and losing focus closes it.
        amountEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCalculator();
            }
        });
        amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showCalculator();
                } else {
                    dismissCalculator();
                }
            }
        });
        if (budget != null) {
            // String.valueOf of the stored double, so 500 is prefilled as "500.0".
            ViewUtils.setTextAndSelectEnd(amountEdit, String.valueOf(budget.amount));
        }

        findViewById(R.id.ok_tv).setBackground(DrawableFactory.createGreenButtonBackground());
        findViewById(R.id.ok_tv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                saveBudget();
            }
        });
        findViewById(R.id.manage_category_tv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openCategoryManage(EditBudgetActivity.this);
            }
        });

        findViewById(R.id.advice_tv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // Advice needs a chosen category. Request code 2000 is matched in
                // onActivityResult.
                if (categoryId == -2L) {
                    showToastRes(R.string.budget_select_category);
                    return;
                }
                ActivityNavigator.openBudgetAdviceForResult(EditBudgetActivity.this, 2000, categoryId, year, month);
            }
        });


        TextView currencyText = (TextView) findViewById(R.id.currency_tv);
        currencyText.setText(CurrencyRepository.getByCode(getApplicationContext(), ledger.currencyCode).symbol);

        limitText = (TextView) findViewById(R.id.limit_tv);

        transferLayout = (LinearLayout) findViewById(R.id.transfer_ll);
        transferCheck = (ImageView) findViewById(R.id.transfer_check_iv);
        // Dismisses the calculator first, flips the flag, and mirrors it onto the loaded budget
        // when editing, so a save stores the toggled value.
        transferLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissCalculator();
                autoTransferToNext = !autoTransferToNext;
                if (budget != null) {
                    budget.autoTransferToNext = autoTransferToNext;
                }
                refreshTransferView();
            }
        });
        transferCheck.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
        transferNoteText = (TextView) findViewById(R.id.transfer_note_tv);
    }

    /**
     * Returns null when there are no bounds, or when both leftovers are negative. For example,
     * leftover -1 with safe leftover 200 skips the max hint and gives the min hint for 200.
     */
    private String buildLimitHint() {
        if (budgetLimit == null) {
            return null;
        }
        if (!budgetLimit.hasReserve && !budgetLimit.hasLimit) {
            return null;
        }
        double maxAmount = budgetLimit.getLeftover();
        double minAmount = budgetLimit.getSafeLeftover();
        if (maxAmount < 0.0 && minAmount < 0.0) {
            return null;
        }

        Budget categoryBudget = budgetLimit.reserveInfo;
        // The max hint needs both a non-negative leftover and reserveInfo. It names that budget's
        // category and amount, the spent total and the leftover.
        if (maxAmount >= 0.0 && categoryBudget != null) {
            return getString(R.string.budget_max_hint, categoryBudget.categoryName, formatAmount(categoryBudget.amount), formatAmount(budgetLimit.spent), formatAmount(maxAmount));
        }
        if (minAmount >= 0.0) {
            return getString(R.string.budget_min_hint, formatAmount(minAmount), formatAmount(minAmount));
        }
        return null;
    }

    /**
     * No selection gives null. Ids at or below zero (the month-total entry) use the month-wide
     * summary, and a positive id whose category row is missing gives null.
     */
    private Allowance loadBudgetLimit() {
        if (categoryId == -2L) {
            return null;
        }
        SQLiteDatabase database = getBackupDatabase();
        if (categoryId <= 0) {
            return BudgetDao.summarize(database, year, month);
        }
        Category category = CategoryDao.findById(database, categoryId);
        if (category == null) {
            return null;
        }
        return BudgetDao.summarizeForCategory(getBackupDatabase(), year, month, category);
    }

    private void showCalculator() {
        // Skipped while the activity is finishing, so no dialog opens on a closing screen.
        if (isFinishing()) {
            return;
        }
        // The dialog is created once and reused. Each showing seeds it with the current field
        // text, and its results replace the field text with the cursor at the end.
        if (calculatorDialog == null) {
            calculatorDialog = new CalculatorDialog(this);
            calculatorDialog.setAutoCommit(true);
            calculatorDialog.setResultListener(new CalculatorDialog.ResultListener() {
                @Override
                public void onResult(String value) {
                    ViewUtils.setTextAndSelectEnd(amountEdit, value);
                }
            });
        }
        calculatorDialog.setExpression(amountEdit.getText().toString().trim());
        calculatorDialog.show();
    }

    private void dismissCalculator() {
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    /**
     * Checks run in order: a category is selected, the amount is non-empty, it evaluates, it is
     * positive, and it is within bounds. Each failure shows a message and returns without writing.
     */
    private void saveBudget() {
        if (categoryId == -2L) {
            showToastRes(R.string.budget_select_category);
            return;
        }
        String amountStr = amountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(amountStr)) {
            showToastRes(R.string.budget_input_amount);
            amountEdit.requestFocus();
            return;
        }
        double amount;
        try {
            // The text is evaluated as an expression, so input such as 200+50 saves 250. An
            // ArithmeticException gets the divide-by-zero message and a CalculatorException gets
            // the format message.
            amount = ExpressionEvaluator.evaluate(amountStr);
            if (amount <= 0) {
                showToastRes(R.string.budget_amount_must_more_zero);
                amountEdit.requestFocus();
                return;
            }
        } catch (ArithmeticException e) {
            showToastRes(R.string.calculator_error_div_zero);
            amountEdit.requestFocus();
            return;
        } catch (CalculatorException e) {
            showToastRes(R.string.calculator_error_format);
            amountEdit.requestFocus();
            return;
        }

        // Out-of-bounds amounts are rejected. The explaining dialog appears only when
        // buildLimitHint produces text, while the focus still returns to the amount field.
        if (!isAmountWithinLimit(amount)) {
            String limitHint = buildLimitHint();
            if (!TextUtils.isEmpty(limitHint)) {
                showTipDialog(limitHint);
            }
            amountEdit.requestFocus();
            return;
        }

        // Editing overwrites category, amount and transfer flag on the loaded budget and updates
        // its row.
        if (budget != null) {
            budget.categoryId = categoryId;
            budget.amount = amount;
            budget.autoTransferToNext = autoTransferToNext;
            BudgetDao.update(getBackupDatabase(), budget);
        } else {
            // A new budget gets a generated id and the book's month start. Any budget for the same
            // year, month and category is deleted before the insert, leaving just this one for
            // that combination.
            Budget newBudget = new Budget(BudgetDao.generateId(getBackupDatabase()), year, month, categoryId, amount, ledger.getMonthStart());
            newBudget.autoTransferToNext = autoTransferToNext;
            BudgetDao.deleteByMonthCategory(getBackupDatabase(), year, month, categoryId);
            BudgetDao.insert(getBackupDatabase(), newBudget);
            CloudListSync.removeRemoteItem("add_budget");
        }
        reload();
        finish();
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // Labels read both categories and categoryId, so loading must come before refreshing.
        loadCategories();
        refreshCategoryLabels();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful advice result fills the field. -1 is the default when the "amount"
        // extra is absent, and the value is shown with no decimals.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 2000 && data != null) {
            double amount = data.getDoubleExtra("amount", -1);
            if (amount != -1) {
                ViewUtils.setTextAndSelectEnd(amountEdit, MoneyFormatter.format(amount, 0, false));
                CloudListSync.removeRemoteItem("add_budget_with_advise");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open calculator; only the next one leaves the screen.
        if (calculatorDialog != null && calculatorDialog.isShowing()) {
            calculatorDialog.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the dialog so it does not outlive the activity.
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // id is written only for an existing budget, and restore defaults to -1 otherwise.
        // categoryId and hasExpand are saved so the selection and expanded list survive
        // recreation.
        if (budgetId != -1) {
            outState.putLong("id", budgetId);
        }
        outState.putInt("year", year);
        outState.putInt("month", month);
        outState.putLong("categoryId", categoryId);
        outState.putBoolean("hasExpand", hasExpand);
        outState.putBoolean("autoTransferToNext", autoTransferToNext);
    }


    /**
     * A negative bound is ignored. With leftover 500 and safe leftover 200, 600 fails the upper
     * check, 150 fails the lower check and 300 passes. With leftover -1, only the lower bound
     * applies.
     */
    private boolean isAmountWithinLimit(double amount) {
        if (budgetLimit == null) {
            return true;
        }
        if (!budgetLimit.hasReserve && !budgetLimit.hasLimit) {
            return true;
        }
        double maxAmount = budgetLimit.getLeftover();
        double minAmount = budgetLimit.getSafeLeftover();
        if (maxAmount >= 0 && amount > maxAmount) {
            return false;
        }
        if (minAmount >= 0 && amount < minAmount) {
            return false;
        }
        return true;
    }

}
