/*
 * Shows a spending suggestion for one category, or for the whole budget when the category id is
 * not positive, in a chosen year and month. onCreate first reads the category, year and month from
 * saved state or from the launching intent. It then wires the views and starts LoadAdviceTask,
 * which builds an ExpenseForecast off the main thread. When the task finishes it stores the result
 * in advice and copies its transactions into the list that the row adapter reads. refresh redraws
 * the title and every formula from advice and the typed new expense; it runs after loading, after
 * each edit of the new-expense field, and when a row's check box is toggled. Accepting returns
 * advice.estimate(new expense) as the "amount" extra with RESULT_OK.
 */
package bravevex.lonicera.activity.budget;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import bravevex.android.sdk.math.ExpressionEvaluator;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.calculator.CalculatorDialog;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.ExpenseForecast;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.LinearView;

public class BudgetAdviceActivity extends TitleActivity {
    private AccountBook account;
    private Currency currencyInfo;

    private TextView estimatedAmountTv;

    private LinearLayout rewardsLl;
    private TextView rewardsTv;

    /**
     * Set to -1 when neither saved state nor the intent supplies it; updateTitle treats any value
     * of zero or below as the whole-budget view.
     */
    private long categoryId;
    private int year;
    /**
     * Uses the zero-based Calendar.MONTH numbering, since the default comes straight from
     * Calendar.get.
     */
    private int month;
    /**
     * Null until LoadAdviceTask finishes, or when the forecast yields nothing; refresh then shows
     * the empty text instead of the content.
     */
    private ExpenseForecast advice;
    /**
     * Shared by the adapter and the load task. It is cleared and refilled only in onPostExecute,
     * which runs on the main thread.
     */
    private List<Transaction> transactions = new ArrayList<>();

    private ScrollView contentSv;
    private TextView emptyTv;

    private LinearLayout recommendedLl;
    private TextView recommendedAmountTv;
    private TextView acceptTv;
    private EditText newExpenseEt;
    private CalculatorDialog calculatorDialog;

    private LinearLayout transLl;
    private LinearView transLv;
    private TransactionAdapter transactionAdapter;
    private TextView unconventionalTotalAmountTv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budget_advice);
        // Must run before initViews, because initViews reads account.currencyCode.
        restoreState(savedInstanceState);
        initViews();
        // Started after the views exist, because onPostExecute calls refresh, which writes to
        // them.
        new LoadAdviceTask().execute();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones restoreState reads back.
        outState.putLong("categoryId", categoryId);
        outState.putInt("year", year);
        outState.putInt("month", month);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the calculator so its dialog window does not outlive the activity.
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // A back press while the calculator is open only closes the calculator.
        if (calculatorDialog != null && calculatorDialog.isShowing()) {
            calculatorDialog.dismiss();
            return;
        }
        super.onBackPressed();
    }

    /**
     * 从记录中恢复状态
     */
    private void restoreState(Bundle savedInstanceState) {
        account = getCurrentAccountBook();
        currencyInfo = CurrencyRepository.getByCode(getApplicationContext(), account.currencyCode);

        // The default period is read from a calendar passed through DateUtils.setDayOfMonthStart
        // with the account's month start, not from the raw current date.
        Calendar calendar = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(calendar, account.getMonthStart());

        int defaultYear = calendar.get(Calendar.YEAR);
        int defaultMonth = calendar.get(Calendar.MONTH);

        // Saved state is used on recreation and intent extras on first launch. A missing key falls
        // back to -1 for the category or to the default year and month.
        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getLong("categoryId", -1);
            year = savedInstanceState.getInt("year", defaultYear);
            month = savedInstanceState.getInt("month", defaultMonth);
        } else {
            Intent intent = getIntent();
            categoryId = intent.getLongExtra("categoryId", -1);
            year = intent.getIntExtra("year", defaultYear);
            month = intent.getIntExtra("month", defaultMonth);
        }
    }

    private void initViews() {
        setMoreEnabled(false);

        emptyTv = findViewById(R.id.empty_tv);
        contentSv = findViewById(R.id.content_sv);

        recommendedLl = findViewById(R.id.recommended_ll);

        recommendedAmountTv = findViewById(R.id.recommended_amount_tv);
        acceptTv = findViewById(R.id.accept_tv);
        acceptTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps until a forecast is loaded. The returned amount equals the last
                // line of the formula, because both call estimate with the same new-expense value.
                if (advice == null) {
                    return;
                }
                double amount = advice.estimate(getNewExpenseAmount());
                Intent resultIntent = new Intent();
                resultIntent.putExtra("amount", amount);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        estimatedAmountTv = findViewById(R.id.estimated_amount_tv);

        transLl = findViewById(R.id.trans_ll);
        transLv = findViewById(R.id.trans_lv);
        // Dividers are one pixel high and inset 16dp on each side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.leftMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        params.rightMargin = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
        transLv.setDividerLayoutParams(params);
        transLv.setDividerEnabled(true);
        transLv.setDividerResource(R.color.skin_content_divider);
        unconventionalTotalAmountTv = findViewById(R.id.unconventional_total_amount_tv);

        transactionAdapter = new TransactionAdapter();
        transLv.setAdapter(transactionAdapter);

        rewardsLl = findViewById(R.id.rewards_ll);
        rewardsTv = findViewById(R.id.rewards_tv);

        TextView currencyTv = findViewById(R.id.currency_tv);
        Currency currency = CurrencyRepository.getByCode(getApplicationContext(), account.currencyCode);
        currencyTv.setText(currency.symbol);

        newExpenseEt = findViewById(R.id.new_expense_et);
        // Both a tap and gaining focus open the calculator; losing focus closes it.
        newExpenseEt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalculator();
            }
        });
        newExpenseEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCalculator();
                } else {
                    dismissCalculator();
                }
            }
        });
        newExpenseEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including text written by the calculator, recomputes the formulas.
                // Before loading finishes this only updates the title and keeps the empty view.
                refresh();
            }
        });
    }

    private void showCalculator() {
        if (isFinishing()) {
            return;
        }
        // The dialog is created once and reused. Its results are written into the field with the
        // cursor at the end, which fires afterTextChanged and so refresh.
        if (calculatorDialog == null) {
            calculatorDialog = new CalculatorDialog(this);
            calculatorDialog.setAutoCommit(true);
            calculatorDialog.setResultListener(new CalculatorDialog.ResultListener() {
                @Override
                public void onResult(String result) {
                    ViewUtils.setTextAndSelectEnd(newExpenseEt, result);
                }
            });
        }
        // Seeds the calculator with the current field text so editing continues from it.
        calculatorDialog.setExpression(newExpenseEt.getText().toString().trim());
        calculatorDialog.show();
    }

    private void dismissCalculator() {
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    private void refresh() {
        updateTitle();

        // The update methods below read advice without null checks, so they must be skipped while
        // it is null.
        if (advice == null) {
            emptyTv.setVisibility(View.VISIBLE);
            contentSv.setVisibility(View.GONE);
            return;
        } else {
            emptyTv.setVisibility(View.GONE);
            contentSv.setVisibility(View.VISIBLE);
        }

        updateFormulaText();
        updateDayAverageText();
        updateUnconventionalView();
        updateRewardsText();
    }

    private void updateTitle() {
        String title = "";

        // The lookup also runs when categoryId is not positive, but its result is used only in the
        // category branch.
        Category category = CategoryDao.findById(getBackupDatabase(), categoryId);

        if (categoryId <= 0) {
            int budgetYear = DateUtils.getYearOfMonthDay(account.getYearStart(), account.getMonthStart());
            // Only the month name is shown when the year matches the budget year from
            // DateUtils.getYearOfMonthDay; otherwise the year is added.
            if (year == budgetYear) {
                title = getString(R.string.budget_month_total, MoneyFormatter.formatMonth(getApplicationContext(), month));
            } else {
                title = getString(R.string.budget_month_total, MoneyFormatter.formatYearMonth(getApplicationContext(), year, month));
            }
        } else {
            if (category != null) {
                title = category.getDisplayName();
            } else {
                title = getString(R.string.budget_give_me_advice);
            }
        }

        setTitleText(title);
    }

    /**
     * Builds three lines: the label "daily average × days", then the numbers, then the product.
     * For example, a daily average of -30 over 31 days gives "30 × 31" and then 930, because the
     * sign is dropped by Math.abs.
     */
    private void updateDayAverageText() {
        String star = getString(R.string.calculator_symbol_multiply);
        String monthName = MoneyFormatter.formatMonth(getApplicationContext(), advice.getMonth());
        String dayAverageAmountText = formatAmount(Math.abs(advice.getDailyAverage()));
        String dayAverageCountText = "" + advice.getMonthDays();
        String action = getString(R.string.budget_day_average_expense_in, monthName)
                + " " + star + " " + dayAverageCountText;
        String expression = "= " + action + "\n\n"
                + "= " + dayAverageAmountText + " " + star + " " + advice.getMonthDays() + "\n\n"
                + "= " + formatAmount(Math.abs(advice.getDailyAverage()) * advice.getMonthDays());
        estimatedAmountTv.setText(expression);
    }

    private void updateUnconventionalView() {
        // The section is hidden when there are no transactions. notifyDataSetChanged redraws the
        // rows so toggled check marks show their new state.
        if (advice == null || !advice.hasTransactions()) {
            transLl.setVisibility(View.GONE);
            return;
        }

        transLl.setVisibility(View.VISIBLE);
        // The total uses the account currency symbol, while each row uses its own transaction's
        // currency.
        unconventionalTotalAmountTv.setText(MoneyFormatter.format(getApplicationContext(), advice.getRecurringAmount(), 2, currencyInfo.symbol));
        transactionAdapter.notifyDataSetChanged();
    }

    /**
     * Writes three lines: the named terms, the same terms as numbers, and the estimate. The
     * unconventional term appears only when there are transactions, the rewards term only when
     * isReserveNonNegative holds, and the new-expense term always.
     */
    private void updateFormulaText() {
        StringBuilder builder = new StringBuilder();
        builder.append("= ");
        builder.append(getString(R.string.budget_estimated_amount));
        if (advice.hasTransactions()) {
            builder.append(" - ");
            builder.append(getString(R.string.budget_unconventional_expenses));
        }
        if (advice.isReserveNonNegative()) {
            builder.append(" + ");
            builder.append(getString(R.string.budget_budget_performance_rewards));
        }
        builder.append(" + ");
        builder.append(getString(R.string.budget_new_expense));
        builder.append("\n\n");

        builder.append("= ");
        // Same product as the last line of updateDayAverageText, so both sections show one base
        // figure.
        builder.append(formatAmount(Math.abs(advice.getDailyAverage()) * advice.getMonthDays()));
        if (advice.hasTransactions()) {
            builder.append(" - ");
            builder.append(formatAmount(Math.abs(advice.getRecurringAmount())));
        }
        // For the numeric terms the sign is picked from each value and only the magnitude is
        // printed. For example, -50 typed as the new expense appears as " - 50".
        if (advice.isReserveNonNegative()) {
            double averageReserve = advice.getAverageAmount();
            if (averageReserve >= 0) {
                builder.append(" + ");
            } else {
                builder.append(" - ");
            }
            // The reward is the average reserve times the base rate, matching the last line of
            // updateRewardsText.
            builder.append(formatAmount(Math.abs(averageReserve) * ExpenseForecast.getBaseRate()));
        }
        double newAmount = getNewExpenseAmount();
        if (newAmount >= 0) {
            builder.append(" + ");
        } else {
            builder.append(" - ");
        }
        builder.append(formatAmount(Math.abs(newAmount)));
        builder.append("\n\n");

        builder.append("\u2248 ");
        // Comes from advice.estimate rather than from adding up the terms above, hence the
        // approximate sign.
        builder.append(formatAmount(advice.estimate(getNewExpenseAmount())));

        recommendedAmountTv.setText(builder.toString());
    }

    private void updateRewardsText() {
        // Hidden under the same condition that drops the rewards term from the formula.
        if (!advice.isReserveNonNegative()) {
            rewardsLl.setVisibility(View.GONE);
            return;
        }
        rewardsLl.setVisibility(View.VISIBLE);

        String star = getString(R.string.calculator_symbol_multiply);
        String monthName = MoneyFormatter.formatMonth(getApplicationContext(), advice.getMonth());
        String balanceText = getString(R.string.budget_left_in, monthName);
        // The rate is formatted as a percentage with no decimals. The reward amount keeps the sign
        // of the average, unlike the formula, which prints its magnitude.
        String rateText = MoneyFormatter.formatPercent(ExpenseForecast.getBaseRate(), 0, false);
        String averageText = formatAmount(advice.getAverageAmount());
        String amountText = formatAmount(advice.getAverageAmount() * ExpenseForecast.getBaseRate());
        String expression = "= " + balanceText + " " + star + " " + rateText + "\n\n"
                + "= " + averageText + " " + star + " " + rateText + "\n\n"
                + "= " + amountText;
        rewardsTv.setText(expression);
    }

    private String formatAmount(double amount) {
        return MoneyFormatter.formatNumber(amount, 2);
    }

    /**
     * Evaluates the field as an arithmetic expression and rounds the result to two decimals. If
     * parsing or evaluation throws, the catch leaves the value at 0, so a malformed entry counts
     * as no new expense.
     */
    private double getNewExpenseAmount() {
        double amount = 0.0;
        String value = newExpenseEt.getText().toString().trim();
        try {
            amount = ExpressionEvaluator.evaluate(value);
            amount = DecimalUtils.roundScale(amount, 2);
        } catch (Throwable ignored) {
        }
        return amount;
    }

    /**
     * Shows the shared transactions list. Each item id is simply its position.
     */
    private class TransactionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return transactions.size();
        }

        @Override
        public Object getItem(int i) {
            return transactions.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            view = LayoutInflater.from(BudgetAdviceActivity.this).inflate(R.layout.budget_advice_transaction_item, null);

            // Declared final so the click listeners below act on this row's transaction.
            final Transaction trans = transactions.get(i);

            TextView merchantTv = view.findViewById(R.id.merchant_tv);
            TextView amountTv = view.findViewById(R.id.amount_tv);
            TextView categoryTv = view.findViewById(R.id.category_tv);
            TextView timeTv = view.findViewById(R.id.time_tv);

            ImageView checkIv = view.findViewById(R.id.check_iv);
            checkIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

            // Each row is formatted in its own transaction's currency rather than the account
            // currency.
            Currency currencyInfo = CurrencyRepository.getByCode(getApplicationContext(), trans.currencyCode);
            amountTv.setText(MoneyFormatter.format(getApplicationContext(), trans.amount, 2, currencyInfo.symbol));
            // datePosted is multiplied by 1000 because the formatter is given milliseconds.
            timeTv.setText(MoneyFormatter.formatDate(getApplicationContext(), trans.datePosted * 1000L));

            amountTv.setTextColor(getResources().getColor(R.color.skin_content_foreground));

            merchantTv.setText(trans.getCategoryShortName(getApplicationContext()));
            categoryTv.setText(trans.getDisplayTitle(getApplicationContext()));

            // The check image mirrors extraFlag. Tapping it flips the flag on the shared
            // Transaction object and calls refresh, which recomputes the formulas and redraws the
            // rows.
            checkIv.setImageResource(trans.extraFlag ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
            checkIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trans.extraFlag = !trans.extraFlag;
                    refresh();
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the transaction editor by id. The forecast is not reloaded by this
                    // screen afterwards.
                    ActivityNavigator.openEditTransaction(BudgetAdviceActivity.this, trans.id);
                }
            });

            return view;
        }
    }

    /**
     * Loads the forecast off the main thread and then publishes it to advice and transactions on
     * the main thread.
     */
    private class LoadAdviceTask extends AsyncTask<Void, Void, Void> {
        private ExpenseForecast newAdvice;

        @Override
        protected void onPreExecute() {
            showWaitDialog();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a background thread, using the category, year, month and account month start
            // as they were fixed by restoreState.
            newAdvice = ExpenseForecast.forecast(getBackupDatabase(), categoryId, year, month, account.getMonthStart());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The wait dialog is closed before the finishing check, so it is also closed when the
            // activity is going away.
            dismissWaitDialog();

            // Skips the view updates when the activity is already finishing.
            if (isFinishing()) {
                return;
            }
            advice = newAdvice;
            // Clearing first means rows from an earlier result never stay on screen; the list is
            // refilled only when the new forecast has transactions.
            transactions.clear();
            if (advice != null && advice.hasTransactions()) {
                transactions.addAll(newAdvice.getTransactions());
            }
            refresh();
        }
    }

}
