/*
 * Moves an amount from one budget to another within a month and keeps their parent budgets' totals
 * consistent. The two sides are picked through BudgetSelectActivity with request codes 100 (from)
 * and 200 (to). onActivityResult loads the choice and clears the opposite side if it is the same
 * budget; onPageRefresh then redraws both labels, recomputes the transfer limit and refreshes the
 * limit hint. transfer checks the typed expression against the source's left amount, budgeted
 * amount and limit, then writes every changed budget in one database transaction before finishing.
 * A calculator dialog, created on first use, edits the amount field.
 */
package bravevex.lonicera.activity.budget;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 转账
 */
public class BudgetTransferActivity extends TitleActivity {

    /**
     * Budget period passed on to the selector, -1 when absent.
     */
    private int year;
    private int month;
    private AccountBook book;
    private String currencySymbol;

    private TextView fromTv;
    private TextView toTv;
    private TextView limitTv;
    private EditText amountEt;

    /**
     * Source and target budgets; the two never share an id, because choosing one clears the other
     * when they match.
     */
    private Budget fromBudget;
    private Budget toBudget;

    /**
     * Created lazily by showCalculator and reused; dismissed on back press and in onDestroy.
     */
    private CalculatorDialog calculator;

    // 转账限制，也就是调出预算可调给其它预算的最大金额，为-1时表示不受限制
    private double transferLimit = -1;
    /**
     * Reserve amount from the source category's summary, shown in the limit hint; reset to 0 on
     * every updateTransferLimit.
     */
    private double carriedAmount = 0;

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.budget_transfer);

        LinearLayout fromLL = (LinearLayout) findViewById(R.id.from_ll);
        fromTv = (TextView) findViewById(R.id.from_tv);
        LinearLayout toLl = (LinearLayout) findViewById(R.id.to_ll);
        toTv = (TextView) findViewById(R.id.to_tv);
        limitTv = (TextView) findViewById(R.id.limit_tv);
        fromLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target's id is passed as the budget to exclude, so the selector hides it and
                // its parent and child budgets; -1 excludes nothing. The result arrives with
                // request code 100.
                ActivityNavigator.openBudgetSelectForResult(BudgetTransferActivity.this, 100, year, month, toBudget == null ? -1 : toBudget.id);
            }
        });

        toLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the source picker: excludes the source and its relatives, and returns
                // with request code 200.
                ActivityNavigator.openBudgetSelectForResult(BudgetTransferActivity.this, 200, year, month, fromBudget == null ? -1 : fromBudget.id);
            }
        });

        TextView currencyTv = (TextView) findViewById(R.id.currency_tv);
        currencyTv.setText(CurrencyRepository.getByCode(getApplicationContext(), book.currencyCode).symbol);

        findViewById(R.id.ok_tv).setBackground(DrawableFactory.createGreenButtonBackground());
        findViewById(R.id.ok_tv).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                transfer();
            }
        });

        amountEt = (EditText) findViewById(R.id.amount_et);
        amountEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalculator();
            }
        });
        // The calculator follows focus: gaining focus opens it, losing focus dismisses it.
        amountEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCalculator();
                } else {
                    hideCalculator();
                }
            }
        });
    }

    /**
     * 转账
     */
    private void transfer() {
        // Both sides must be chosen before anything else is checked; each failure shows a hint and
        // returns without changes.
        if (fromBudget == null) {
            showToastRes(R.string.budget_transfer_select_out_budget_hint);
            return;
        }

        if (toBudget == null) {
            showToastRes(R.string.budget_transfer_select_in_budget_hint);
            return;
        }

        String amountStr = amountEt.getText().toString().trim();
        if (TextUtils.isEmpty(amountStr)) {
            showToastRes(R.string.budget_transfer_amount_hint);
            amountEt.requestFocus();
            return;
        }

        double amount;
        try {
            // The field may hold an arithmetic expression, which is evaluated here. Zero and
            // negative results are rejected, division by zero and malformed input get their own
            // messages, and each failure refocuses the field, which reopens the calculator.
            amount = ExpressionEvaluator.evaluate(amountStr);
            if (amount <= 0) {
                showToastRes(R.string.budget_transfer_must_more_zero);
                amountEt.requestFocus();
                return;
            }
        } catch (ArithmeticException arithmeticException) {
            showToastRes(R.string.calculator_error_div_zero);
            amountEt.requestFocus();
            return;
        } catch (CalculatorException e) {
            showToastRes(R.string.calculator_error_format);
            amountEt.requestFocus();
            return;
        }

        // A rejected amount is explained by the same limit hint shown under the form.
        if (!canTransfer(amount)) {
            String hint = buildLimitHint();
            if (!TextUtils.isEmpty(hint)) {
                showToast(hint);
            }
            return;
        }

        // Amounts are changed on the in-memory budgets first, then persisted below.
        fromBudget.amount -= amount;
        toBudget.amount += amount;

        Budget fromParentBudget = null;
        Budget toParentBudget = null;
        // Parents are touched only when the two budgets sit under different parent categories;
        // between siblings of one parent, that parent's total does not change. Example: moving 100
        // from a child of A to a child of B lowers A's parent budget by 100 and raises B's by 100.
        if (toBudget.parentCategoryId != fromBudget.parentCategoryId) {
            if (fromBudget.hasParentBudget) {
                // 如果调出预算是子预算，也要更新其父预算总额
                fromParentBudget = BudgetDao.getVisibleByMonthCategory(getBackupDatabase(), fromBudget.year, fromBudget.month, fromBudget.parentCategoryId);
                if (fromParentBudget != null)
                    fromParentBudget.amount -= amount;
            }
            if (toBudget.hasParentBudget) {
                // 如果调入预算是子预算，也要更新其父预算总额
                toParentBudget = BudgetDao.getVisibleByMonthCategory(getBackupDatabase(), toBudget.year, toBudget.month, toBudget.parentCategoryId);
                if (toParentBudget != null)
                    toParentBudget.amount += amount;
            }
        }

        // All updates share one transaction, so either every changed budget is written or none is.
        SQLiteDatabase database = getBackupDatabase();
        database.beginTransaction();
        try {
            BudgetDao.update(database, fromBudget);
            BudgetDao.update(database, toBudget);
            if (fromParentBudget != null)
                BudgetDao.update(database, fromParentBudget);
            if (toParentBudget != null)
                BudgetDao.update(database, toParentBudget);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        showToastRes(R.string.budget_transferred);
        // After a successful write, the remote item "transfer_budget_amount" is removed, data is
        // reloaded and the screen closes.
        CloudListSync.removeRemoteItem("transfer_budget_amount");
        reload();

        finish();
    }

    /**
     * 刷新转账限制提示
     */
    private void refreshLimitHint() {
        String hint = buildLimitHint();
        if (TextUtils.isEmpty(hint)) {
            limitTv.setVisibility(View.GONE);
        } else {
            limitTv.setVisibility(View.VISIBLE);
            limitTv.setText(hint);
        }
    }

    /**
     * 构造转账限制提示
     */
    private String buildLimitHint() {
        // Returns null with no source, which hides the hint.
        if (fromBudget == null) {
            return null;
        }

        // Two special messages cover an unlimited transfer. When the left amount exceeds the
        // budgeted amount, the cap is the budgeted amount, matching canTransfer. When the left
        // amount is negative, the shown maximum is 0.
        String unlimitHint = getString(R.string.budget_transfer_max_hint2,
                fromBudget.categoryName, formatAmount(fromBudget.leftAmount), formatAmount(fromBudget.leftAmount < 0 ? 0 : fromBudget.leftAmount));
        String over = getString(R.string.budget_transfer_max_hint3,
                fromBudget.categoryName, formatAmount(fromBudget.amount), formatAmount(fromBudget.amount));
        if (transferLimit == -1 && fromBudget.leftAmount > fromBudget.amount) {
            return over;
        } else if (transferLimit == -1 && fromBudget.leftAmount < 0) {
            return unlimitHint;
        }

        // Otherwise the cap is the left amount, lowered to the transfer limit when one is set, and
        // never below 0. Example: left 200 with limit 700 shows 200; left -50 with limit 700 shows
        // 0.
        double limit = transferLimit == -1 ? fromBudget.leftAmount : Math.min(fromBudget.leftAmount, transferLimit);
        limit = Math.max(0, limit);
        return getString(R.string.budget_transfer_max_hint, fromBudget.categoryName,
                formatAmount(fromBudget.amount), formatAmount(fromBudget.leftAmount), formatAmount(carriedAmount),
                formatAmount(limit));
    }

    private void loadArguments(Bundle savedInstanceState) {
        // The caller may preset the source through "fromId"; only positive ids are loaded.
        long fromBudgetId = getIntent().getLongExtra("fromId", -1);
        if (fromBudgetId > 0) {
            fromBudget = BudgetDao.getById(getBackupDatabase(), fromBudgetId);
        }

        book = getCurrentAccountBook();
        currencySymbol = CurrencyRepository.getByCode(getApplicationContext(), book.currencyCode).symbol;

        // Year and month come from the saved state when the screen is recreated, else from the
        // Intent.
        if (savedInstanceState != null) {
            year = savedInstanceState.getInt("year", -1);
            month = savedInstanceState.getInt("month", -1);
        } else {
            Intent intent = getIntent();
            year = intent.getIntExtra("year", -1);
            month = intent.getIntExtra("month", -1);
        }
    }

    private boolean canTransfer(double amount) {
        // The amount must fit within the source's left amount, its budgeted amount and, when one
        // is set, the transfer limit. Example: budgeted 500, left 200, no limit: 150 passes and
        // 250 fails.
        if (amount > fromBudget.leftAmount) {
            return false;
        }
        if (amount > fromBudget.amount)
            return false;

        return transferLimit == -1 || amount <= transferLimit;
    }

    /**
     * 根据转出预算所属分类的预算汇总更新转账限制
     */
    private void updateTransferLimit() {
        // carriedAmount is cleared first so a reserve from an earlier source never shows for a new
        // one.
        carriedAmount = 0;
        if (fromBudget == null) {
            transferLimit = -1;
            return;
        }

        if (fromBudget.categoryId <= 0) {
            transferLimit = -1;
            return;
        }

        // Only a top-level budget (no parent budget and no parent category) can get a limit, taken
        // from its category summary; child and uncategorised budgets stay unlimited, as does a
        // budget whose category is not found.
        if (!fromBudget.hasParentBudget && fromBudget.parentCategoryId <= 0) {
            Category category = CategoryDao.findById(getBackupDatabase(), fromBudget.categoryId);
            if (category == null) {
                transferLimit = -1;
                return;
            }
            Allowance allowance = BudgetDao.summarizeForCategory(getBackupDatabase(), year, month, category);
            // With a reserve and a non-negative safe leftover, the limit keeps that leftover in
            // the budget: amount 1000 with a safe leftover of 300 allows moving at most 700.
            if (allowance.hasReserve && allowance.getSafeLeftover() >= 0) {
                transferLimit = fromBudget.amount - allowance.getSafeLeftover();
                carriedAmount = allowance.reserveAmount;
            } else {
                transferLimit = -1;
            }
            return;
        }

        transferLimit = -1;
    }

    private void showCalculator() {
        if (isFinishing()) {
            return;
        }

        // The dialog is built once; its result writes back into the amount field with the cursor
        // at the end.
        if (calculator == null) {
            calculator = new CalculatorDialog(this);
            calculator.setAutoDismiss(true);
            calculator.setResultListener(new CalculatorDialog.ResultListener() {
                @Override
                public void onResult(String expression) {
                    ViewUtils.setTextAndSelectEnd(amountEt, expression);
                }
            });
        }

        // Each opening starts from the field's current text, so the user continues the existing
        // expression.
        calculator.setExpression(amountEt.getText().toString().trim());
        calculator.show();
    }

    private void hideCalculator() {
        if (calculator != null) {
            calculator.dismiss();
        }
    }

    private String formatAmount(double amount) {
        return MoneyFormatter.format(getApplicationContext(), amount, 2, currencySymbol);
    }


    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Labels show each budget's name with its left amount in brackets, or are cleared when
        // that side is unset.
        if (fromBudget != null) {
            fromTv.setText(fromBudget.getDisplayName(getApplicationContext(), book) + " ( "
                    + MoneyFormatter.format(getApplicationContext(), fromBudget.leftAmount, 2, currencySymbol) + " )");
        } else {
            fromTv.setText(null);
        }

        if (toBudget != null) {
            toTv.setText(toBudget.getDisplayName(getApplicationContext(), book) + " ( "
                    + MoneyFormatter.format(getApplicationContext(), toBudget.leftAmount, 2, currencySymbol) + " )");
        } else {
            toTv.setText(null);
        }

        // The limit depends on the current source, so it is recomputed before the hint is rebuilt.
        updateTransferLimit();

        refreshLimitHint();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, missing data, an id of -1 or a budget no longer in the database leave
        // the selection unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (data == null) {
            return;
        }
        long selBudgetId = data.getLongExtra("id", -1);
        if (selBudgetId == -1) {
            return;
        }
        Budget selBudget = BudgetDao.getById(getBackupDatabase(), selBudgetId);
        if (selBudget == null) {
            return;
        }

        // Picking the same budget for both sides clears the other side instead of allowing a
        // transfer to itself.
        if (requestCode == 100) {
            fromBudget = selBudget;
            if (toBudget != null && toBudget.id == fromBudget.id) {
                toBudget = null;
            }
        } else if (requestCode == 200) {
            toBudget = selBudget;
            if (fromBudget != null && fromBudget.id == toBudget.id) {
                fromBudget = null;
            }
        }

        onPageRefresh();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open calculator; only a further press leaves the screen.
        if (calculator != null && calculator.isShowing()) {
            calculator.dismiss();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget_transfer);
        loadArguments(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (calculator != null) {
            calculator.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the period is saved here.
        outState.putInt("year", year);
        outState.putInt("month", month);
    }
}
