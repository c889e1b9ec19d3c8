/*
 * Runs a calculator screen for entering an amount. It reads the starting value, the currency and
 * the flow flags from the launching Intent and loads them into a Calculator object. Each key press
 * passes length checks, is sent into that calculator, and its text is redrawn with ×, ÷ and
 * thousands commas. OK either opens the add-transaction screen with the evaluated value and
 * currency code, or returns them as the result extras "value" and "currencyCode". The equals key
 * evaluates in place and replaces the expression with the formatted result.
 */
package bravevex.lonicera.activity.calculator;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import bravevex.java.syml.parser.ParseException;
import bravevex.android.sdk.calculator.Calculator;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.currency.CurrencyPickerDialog;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.lonicera.util.TextMeasureUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;

/**
 * 计算器
 */
public class CalculatorActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate and used only to post the delayed scroll-to-end runnable from the value
     * text watcher.
     */
    private Handler handler;

    // 计算器屏幕输出
    private TextView valueView;
    /**
     * Wraps valueView; it is scrolled to its right edge after every text change so the newest
     * input stays in view.
     */
    private HorizontalScrollView valueScroll;
    /**
     * Holds the expression being edited. Every key handler reads and writes through it, and its
     * getText() is what the display shows.
     */
    private Calculator calculator = Calculator.getInstance();
    /**
     * Its pattern gives a mantissa with eight fraction digits, using the locale's symbols;
     * formatNumber uses it only when String.valueOf already produced scientific notation.
     */
    private DecimalFormat decimalFormat;

    /**
     * 当前的记账id
     */
    private long accountId;

    //记录的货币单位
    private CurrencyPickerDialog currencyDialog;
    /**
     * Shows the currency symbol; tapping it opens the picker only when multiCurrency is true.
     */
    private TextView currencyView;
    /**
     * A null value makes updateCurrencyView and currencyCode fall back to the current currency.
     */
    private Currency currency;

    /**
     * Defaults to true from the Intent, but initData forces it to false when no currency could be
     * resolved, which disables the picker.
     */
    private boolean multiCurrency;
    /**
     * Decides whether OK opens the add-transaction screen instead of returning a result, and
     * whether the guide toast is shown.
     */
    private boolean hasNextStep;
    /**
     * Keeps the next-step guide toast to at most one showing per activity instance.
     */
    private boolean nextStepShown = false;
    /**
     * From the "copy" extra. It can supply the currency code, and when present submit opens the
     * copy flow instead of the account flow.
     */
    private Transaction copyRecord;
    /**
     * Only one of the two is visible at a time: showResult shows OK when the text parses as a
     * plain number, and equals otherwise.
     */
    private TextView equalButton, okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calculator);
        // Must be built before initData runs, because initData calls formatNumber, which may use
        // this formatter.
        decimalFormat = new DecimalFormat("0.00000000E0", new DecimalFormatSymbols(LocaleUtils2.getLocale(this)));
        handler = new Handler();
        // initData must come first, because initViews puts the calculator's text on screen and
        // reads the resolved currency.
        initData();
        initViews();
        setSwipeBackEnabled(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here stops a still-open picker from staying attached to the destroyed
        // activity.
        if (currencyDialog != null) {
            currencyDialog.dismiss();
            currencyDialog = null;
        }
    }

    /**
     * Resolves the currency in priority order: the explicit "currency" extra, then the copied
     * record's code, then the linked account's remark used as a code, then getCurrentCurrency().
     * It then loads the starting value into the calculator.
     */
    private void initData() {
        final Intent intent = getIntent();
        accountId = intent.getLongExtra("accountId", -1);
        copyRecord = (Transaction) intent.getSerializableExtra("copy");
        multiCurrency = intent.getBooleanExtra("isMultiCurrency", true);
        currency = (Currency) intent.getSerializableExtra("currency");
        if (currency == null) {
            if (copyRecord != null && !TextUtils.isEmpty(copyRecord.currencyCode)) {
                currency = CurrencyRepository.getByCode(getApplicationContext(), copyRecord.currencyCode);
            } else if (accountId > 0) {
                // The account's remark field is what gets looked up as a currency code; a missing
                // account falls back to the current currency.
                Account account = AccountDao.findById(getBackupDatabase(), accountId);
                if (account != null) {
                    currency = CurrencyRepository.getByCode(getApplicationContext(), account.remark);
                } else {
                    currency = getCurrentCurrency();
                }
            } else {
                currency = getCurrentCurrency();
            }

        }
        // Whichever branch ran, a null result ends up here and turns multi-currency off.
        if (currency == null) {
            multiCurrency = false;
        }
        hasNextStep = intent.getBooleanExtra("hasNextStep", false);
        // The value defaults to 0. formatNumber turns 3.0 into "3" and 12.5 into "12.5" before the
        // calculator receives it.
        double value = intent.getDoubleExtra("value", 0);
        // Cleared first so the display holds only the passed value; if accept rejects the string,
        // a single zero is entered so the screen is never blank.
        calculator.clear();
        boolean accepted = calculator.accept(formatNumber(value));
        if (!accepted) {
            calculator.inputZero();
        }
    }

    /**
     * Padding is recomputed after every symbol change because a wider or narrower symbol shifts
     * the centring.
     */
    private void updateCurrencyView() {
        if (currency != null) {
            currencyView.setText(currency.symbol);
        } else {
            currencyView.setText(getCurrentCurrency().symbol);
        }
        adjustCurrencyPadding();
    }

    //计算器键盘区
    private void layoutKeyboard() {
        // Key width bw is the screen width minus the keyboard's horizontal padding and three 1px
        // gaps, split over four columns. With a width of 1080 and no padding, bw is 269.25, the
        // left block is 809 px wide and the keyboard is (int)(0.618·269.25·5 + 4) = 835 px tall.
        View keyboard = findViewById(R.id.keyboard);
        View leftLayout = findViewById(R.id.left_layout);
        //按键宽高间隔
        int diver = 1;
        //左边数字键盘有三个键
        float bw = ((getResources().getDisplayMetrics().widthPixels - keyboard.getPaddingLeft()
                - keyboard.getPaddingRight() - 3 * diver) / 4f);
        // Weight is set to 0 so the fixed width takes effect instead of the weight share.
        LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
        leftLayoutParams.width = (int) (bw * 3 + 2 * diver);
        leftLayoutParams.weight = 0;
        leftLayout.setLayoutParams(leftLayoutParams);
        //数字键盘有五行按键,键盘高度
        float kh = 0.618f * bw * 5 + 4 * diver + keyboard.getPaddingBottom() + keyboard.getPaddingTop();
        LinearLayout.LayoutParams keyboardParams = (LinearLayout.LayoutParams) keyboard.getLayoutParams();
        keyboardParams.height = (int) kh;
        keyboard.setLayoutParams(keyboardParams);
        // Horizontal padding is cleared first so the measured width is the symbol text alone.
        currencyView.setPadding(0, currencyView.getPaddingTop(), 0, currencyView.getPaddingBottom());

        //计算"￥"的字体宽度
        ViewUtils.measureView(currencyView);
        float cw = currencyView.getMeasuredWidth();
        // The width of "0" in the value font; half of it is taken off the right padding so the
        // symbol sits closer to the digits.
        int totalPadding = (int) TextMeasureUtils.measureWidth(valueView.getPaint(), "0");
        //至少确保"￥"两边间距有8
        int curPadding = Math.max(DensityUtils.dpToPx(getApplicationContext(), 8), (int) ((bw - cw) / 2));
        currencyView.setPadding(keyboard.getPaddingLeft() + curPadding, currencyView.getPaddingTop(),
                curPadding - totalPadding / 2, currencyView.getPaddingBottom());
        ImageButton back = (ImageButton) findViewById(R.id.bt_backspace);
        // Tints the backspace icon with the skin's foreground colour.
        back.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
    }

    //调整"货币单位"
    private void adjustCurrencyPadding() {
        // Repeats layoutKeyboard's padding calculation for a new symbol, with the three 1px gaps
        // written as the literal 3.
        View keyboard = findViewById(R.id.keyboard);
        float bw = ((getResources().getDisplayMetrics().widthPixels - keyboard.getPaddingLeft()
                - keyboard.getPaddingRight() - 3) / 4f);
        currencyView.setPadding(0, currencyView.getPaddingTop(), 0, currencyView.getPaddingBottom());
        //计算"￥"的字体宽度
        ViewUtils.measureView(currencyView);
        float cw = currencyView.getMeasuredWidth();
        int totalPadding = (int) TextMeasureUtils.measureWidth(valueView.getPaint(), "0");
        int curPadding = Math.max(DensityUtils.dpToPx(getApplicationContext(), 8), (int) ((bw - cw) / 2));
        currencyView.setPadding(keyboard.getPaddingLeft() + curPadding, currencyView.getPaddingTop(),
                curPadding - totalPadding / 2, currencyView.getPaddingBottom());
    }

    private void initViews() {
        equalButton = (TextView) findViewById(R.id.bt_equal);
        okButton = (TextView) findViewById(R.id.bt_ok);
        // Both buttons get the same pressable sky-blue background, since they share one slot and
        // take turns being visible.
        equalButton.setBackground(DrawableFactory.createPressableBackground(getResources().getColor(R.color.sky_blue)));
        okButton.setBackground(DrawableFactory.createPressableBackground(getResources().getColor(R.color.sky_blue)));
        currencyView = (TextView) findViewById(R.id.currency_tv);
        valueView = (TextView) findViewById(R.id.tv_value);
        currencyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (multiCurrency) {
                    showCurrencyDialog();
                }
            }
        });
        // Needs currencyView and valueView to be found first, because it measures both.
        layoutKeyboard();
        valueScroll = (HorizontalScrollView) findViewById(R.id.value_wrapper);
        // Tapping the empty area above the calculator acts like the back key.
        findViewById(R.id.space).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        valueView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The 30 ms delay lets the new text be laid out first, so fullScroll reaches the
                // new right edge.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        valueScroll.fullScroll(View.FOCUS_RIGHT);
                    }
                }, 30);
            }
        });
        // The first text is set raw, without the ×/÷ and comma formatting that showResult applies
        // on later updates.
        valueView.setText(calculator.getText());
        // Starts in the OK state, since the starting value is a plain number.
        okButton.setVisibility(View.VISIBLE);
        equalButton.setVisibility(View.INVISIBLE);
        updateCurrencyView();
        bindKeyListeners();
    }

    /**
     * Returns true only when the whole expression parses as a Double. For example, "12.5" and
     * "1E5" pass, while "3+4" fails.
     */
    private boolean isValidNumber() {
        String value = calculator.getText();
        boolean valid = true;
        try {
            Double.valueOf(value);
        } catch (NumberFormatException e) {
            valid = false;
        }
        return valid;
    }

    /**
     * All twenty keys route to onClick below; parentheses share a single key.
     */
    private void bindKeyListeners() {
        findViewById(R.id.bt_00).setOnClickListener(this);
        findViewById(R.id.bt_01).setOnClickListener(this);
        findViewById(R.id.bt_02).setOnClickListener(this);
        findViewById(R.id.bt_03).setOnClickListener(this);
        findViewById(R.id.bt_04).setOnClickListener(this);
        findViewById(R.id.bt_05).setOnClickListener(this);
        findViewById(R.id.bt_06).setOnClickListener(this);
        findViewById(R.id.bt_07).setOnClickListener(this);
        findViewById(R.id.bt_08).setOnClickListener(this);
        findViewById(R.id.bt_09).setOnClickListener(this);
        findViewById(R.id.bt_dot).setOnClickListener(this);
        findViewById(R.id.bt_add).setOnClickListener(this);
        findViewById(R.id.bt_sub).setOnClickListener(this);
        findViewById(R.id.bt_mul).setOnClickListener(this);
        findViewById(R.id.bt_div).setOnClickListener(this);
        findViewById(R.id.bt_parenthesis).setOnClickListener(this);
        findViewById(R.id.bt_backspace).setOnClickListener(this);
        findViewById(R.id.bt_clear).setOnClickListener(this);
        findViewById(R.id.bt_ok).setOnClickListener(this);
        findViewById(R.id.bt_equal).setOnClickListener(this);
    }

    /**
     * On success it either navigates and finishes, or returns the value. A division by zero or a
     * parse failure instead puts an error message on the display and leaves the expression in the
     * calculator.
     */
    private void submit() {
        calculator.getText();
        String result = null;
        try {
            double value = calculator.eval();
            if (hasNextStep) {
                if (copyRecord != null) {
                    // A copied record takes priority over accountId when opening the
                    // add-transaction screen.
                    ActivityNavigator.openAddTransactionCopy(this, value, currencyCode(), shouldCheckAccount(), copyRecord);
                } else {
                    ActivityNavigator.openAddTransactionForAccount(this, value, currencyCode(), shouldCheckAccount(), accountId);
                }
                finish();
                return;
            }
            finishWithValue(value);
            return;
        } catch (ArithmeticException e) {
            result = getResources().getString(R.string.calculator_error_div_zero);
        } catch (ParseException e) {
            result = getResources().getString(R.string.calculator_error_format);
        }
        showResult(result);
    }

    /**
     * Falls back to the current currency code when none was resolved or picked.
     */
    private String currencyCode() {
        if (currency != null) {
            return currency.code;
        }
        return getCurrentCurrencyCode();
    }

    /**
     * An empty expression passes. At 100 or more characters a toast is shown and the key press is
     * dropped, so the expression stops growing at 100.
     */
    private boolean checkExpressionLength() {
        String expression = calculator.getText();
        if (TextUtils.isEmpty(expression)) {
            return true;
        }
        if (expression.length() >= 100) {
            showToast(getString(R.string.calculator_exp_too_length, 100));
            return false;
        }
        return true;
    }

    /**
     * Walks backward from the end to collect the last number, counting a sign only when it
     * directly follows E or e. For "12+3.5E-2" it collects "3.5E-2" and stops at '+'.
     */
    private boolean checkNumberLength() {
        String value = calculator.getText();
        if (TextUtils.isEmpty(value)) {
            return true;
        }
        String number = "";
        for (int i = value.length() - 1; i >= 0; i--) {
            char c = value.charAt(i);
            int prevChar = -1;
            if ((i - 1) >= 0) {
                prevChar = value.charAt(i - 1);
            }
            if (Character.isDigit(c) || '.' == c || 'E' == c || 'e' == c
                    || (('+' == c || '-' == c) && ('E' == prevChar || 'e' == prevChar))) {
                number = c + number;
            } else {
                break;
            }
        }
        if (number.length() <= 0) {
            return true;
        }
        String toast = null;
        // The check runs before a character is added, so a number tops out at 15 characters and at
        // 10 digits after the point. With 9 decimals a press passes; with 10, the next one is
        // refused.
        if (number.length() < 15) {
            int index = number.indexOf('.');
            if (index >= 0) {
                // The first condition ensures something follows the dot before the decimal part is
                // measured.
                if (number.length() > (index + 1) && number.substring(index + 1, number.length()).length() >= 10) {
                    toast = getString(R.string.calculator_dec_too_length, 10);
                }
            }
        } else {
            toast = getString(R.string.calculator_number_too_length, 15);
        }
        if (!TextUtils.isEmpty(toast)) {
            showToast(toast);
            return false;
        }
        return true;
    }

    //选择货币单位
    private void showCurrencyDialog() {
        // Any earlier picker is dismissed so only one is ever open.
        if (currencyDialog != null) {
            currencyDialog.dismiss();
        }
        currencyDialog = new CurrencyPickerDialog(this);
        currencyDialog.setListener(new CurrencyPickerDialog.OnCurrencySelectedListener() {
            @Override
            public void onCurrencySelected(Currency selectedCurrency) {
                // The picked currency replaces the resolved one and is used by currencyCode from
                // now on.
                currency = selectedCurrency;
                updateCurrencyView();
                CloudListSync.removeRemoteItem("modify_currency_unit_of_calculator");
            }
        });
        currencyDialog.setCurrentCode(getCurrentCurrencyCode());
        currencyDialog.show();
        // Currencies are loaded after show; onActivityResult calls this again to refresh an open
        // picker.
        currencyDialog.loadCurrencies();
    }

    private void finishWithValue(double value) {
        // The caller reads the result extras "currencyCode" and "value"; the exit animation
        // matches onBackPressed.
        Intent ret = new Intent();
        ret.putExtra("currencyCode", currencyCode());
        ret.putExtra("value", value);
        setResult(RESULT_OK, ret);
        finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.design_bottom_sheet_slide_out);
    }

    private void setFormattedText(String value, TextView tv) {
        tv.setText(formatExpression(value, tv));
    }

    /**
     * Plain decimals lose trailing zeros and then a trailing dot, so "3.0" becomes "3" and "12.50"
     * becomes "12.5". They are then cut to 10 decimals, so "1.23456789012" becomes "1.2345678901".
     * A scientific value such as 1.0E10 goes through decimalFormat as "1.00000000E10" and is left
     * unstripped.
     */
    private String formatNumber(double value) {
        String formatValue = String.valueOf(value);
        int e = formatValue.indexOf('E');
        if (e != -1) {
            formatValue = decimalFormat.format(value);
        }
        // 科学计数法的指数部分不能去掉末尾的0
        if (e == -1 && formatValue.indexOf('.') >= 0) {
            // The loop stops at the first character that is neither '0' nor '.', and once the dot
            // is removed.
            boolean removeMore;
            do {
                removeMore = false;
                char c = formatValue.charAt(formatValue.length() - 1);
                if (c == '.') {
                    formatValue = formatValue.substring(0, formatValue.length() - 1);
                    break;
                } else if (c == '0') {
                    formatValue = formatValue.substring(0, formatValue.length() - 1);
                    removeMore = true;
                }
            } while (removeMore);
        }
        int index = formatValue.indexOf('.');
        if (e == -1 && index != -1) {
            // exceed counts the digits beyond 10 after the dot; only those are cut from the end,
            // with no rounding.
            int exceed = formatValue.length() - index - 1 - 10;
            if (exceed > 0) {
                formatValue = formatValue.substring(0, formatValue.length() - exceed);
            }
        }
        return formatValue;
    }

    /**
     * The calculator's '*' and '/' become × and ÷ for display only, and then the digit runs are
     * grouped.
     */
    private String formatExpression(String expression, TextView text) {
        if (TextUtils.isEmpty(expression)) {
            return expression;
        }
        String formatResult = expression;
        // The asterisk is escaped because replaceAll treats its first argument as a regular
        // expression.
        formatResult = formatResult.replaceAll("\\*", "\u00D7");
        formatResult = formatResult.replaceAll("\\/", "\u00F7");
        formatResult = groupDigits(formatResult);
        return formatResult;
    }

    /**
     * After an error the calculator text is still an expression, so the equals button is shown
     * next to the message.
     */
    private void showResult(String result) {
        if (isValidNumber()) {
            okButton.setVisibility(View.VISIBLE);
            equalButton.setVisibility(View.INVISIBLE);
        } else {
            okButton.setVisibility(View.INVISIBLE);
            equalButton.setVisibility(View.VISIBLE);
        }
        setFormattedText(result, valueView);
    }

    /**
     * Splits the text into runs of digits and dots, groups each run, and copies every other
     * character as it is. "1234.5+67890" becomes "1,234.5+67,890". 'E' also breaks a run, so an
     * exponent is grouped apart from its mantissa.
     */
    private String groupDigits(String exp) {
        if (TextUtils.isEmpty(exp)) {
            return exp;
        }
        StringBuilder sb = new StringBuilder();
        int start = -1;
        for (int i = 0; i < exp.length(); i++) {
            char c = exp.charAt(i);
            if (Character.isDigit(c) || c == '.') {
                if (start == -1) {
                    start = i;
                }
            } else {
                if (start != -1) {
                    sb.append(groupThousands(exp.substring(start, i)));
                }
                sb.append(c);
                start = -1;
            }
        }
        if (start != -1) {
            sb.append(groupThousands(exp.substring(start, exp.length())));
        }
        return sb.toString();
    }

    /**
     * A comma follows a character when the count of integer digits to its right is a positive
     * multiple of 3. In "1234567.89" that happens after '1' and '4', giving "1,234,567.89";
     * characters after the dot have negative counts and are never grouped.
     */
    private String groupThousands(String numbers) {
        if (TextUtils.isEmpty(numbers)) {
            return numbers;
        }
        int dotIndex = numbers.indexOf('.');
        if (dotIndex < 0) {
            dotIndex = numbers.length();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numbers.length(); i++) {
            char c = numbers.charAt(i);
            sb.append(c);
            int leftCount = dotIndex - i - 1;
            if (leftCount > 0 && (leftCount % 3) == 0) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    @Override
    public boolean shouldCheckAccount() {
        return getIntent().getBooleanExtra("isNeedGuard", true);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 returns the chosen "currencies" list; their codes are stored as the common
        // codes, and a missing or empty list stores an empty one.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            ArrayList<Currency> currencies = (ArrayList<Currency>) data.getSerializableExtra("currencies");
            List<String> currencyCodes = new ArrayList<>();
            if (currencies != null && !currencies.isEmpty()) {
                for (int i = 0; i < currencies.size(); i++) {
                    currencyCodes.add(currencies.get(i).code);
                }
            }
            getSyncSettings().setCommonCurrencyCodes((currencyCodes));
            // Refreshes a picker that is still showing so it reflects the new common currencies.
            if (currencyDialog != null && currencyDialog.isShowing()) {
                currencyDialog.loadCurrencies();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so the close uses the bottom-sheet slide-out, as finishWithValue
        // does.
        overridePendingTransition(R.anim.activity_close_enter, R.anim.design_bottom_sheet_slide_out);
    }

    @Override
    public void onClick(View v) {
        // Digit and dot keys check both the expression and the trailing-number limits. Operators
        // and parentheses check only the expression limit, since they start a new number.
        switch (v.getId()) {
            case R.id.bt_00:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputZero();
                break;
            case R.id.bt_01:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputNonZeroDigit('1');
                break;
            case R.id.bt_02:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputNonZeroDigit('2');
                break;
            case R.id.bt_03:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputNonZeroDigit('3');
                break;
            case R.id.bt_04:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputNonZeroDigit('4');
                break;
            case R.id.bt_05:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputNonZeroDigit('5');
                break;
            case R.id.bt_06:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputNonZeroDigit('6');
                break;
            case R.id.bt_07:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputNonZeroDigit('7');
                break;
            case R.id.bt_08:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputNonZeroDigit('8');
                break;
            case R.id.bt_09:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputNonZeroDigit('9');
                break;
            case R.id.bt_add:
                if (!checkExpressionLength()) {
                    return;
                }
                calculator.inputOperator('+');
                break;
            case R.id.bt_sub:
                if (!checkExpressionLength()) {
                    return;
                }
                calculator.inputOperator('-');
                break;
            case R.id.bt_mul:
                if (!checkExpressionLength()) {
                    return;
                }
                calculator.inputOperator('*');
                break;
            case R.id.bt_div:
                if (!checkExpressionLength()) {
                    return;
                }
                calculator.inputOperator('/');
                break;
            case R.id.bt_dot:
                if (!checkExpressionLength()) {
                    return;
                }
                if (!checkNumberLength()) {
                    return;
                }
                calculator.inputDot();
                break;
            case R.id.bt_clear:
                // Clearing and backspace both refill an emptied calculator with a single zero, so
                // the display never goes blank.
                calculator.clear();
                if (calculator.isEmpty()) {
                    calculator.inputZero();
                }
                break;
            case R.id.bt_backspace:
                // After an equals result, isFinished is true and rollback runs one extra time
                // before the normal one.
                if (calculator.isFinished()) {
                    calculator.rollback();
                }
                calculator.rollback();
                if (calculator.isEmpty()) {
                    calculator.inputZero();
                }
                break;
            case R.id.bt_parenthesis:
                if (!checkExpressionLength()) {
                    return;
                }
                calculator.inputParenthesis();
                break;
            case R.id.bt_ok:
                submit();
                return;
            case R.id.bt_equal:
                String result = "0";
                try {
                    // On success the expression is replaced by the formatted result and marked
                    // finished. On error the expression stays and only the display shows the
                    // message.
                    double value = calculator.eval();
                    calculator.getText();
                    result = formatNumber(value);
                    calculator.clear();
                    calculator.accept(result);
                    calculator.finish();
                } catch (ArithmeticException e) {
                    result = getResources().getString(R.string.calculator_error_div_zero);
                } catch (ParseException e) {
                    result = getResources().getString(R.string.calculator_error_format);
                }
                showResult(result);
                return;
        }
        // Every key path that falls out of the switch redraws the display and the OK/equals state
        // from the calculator.
        showResult(calculator.getText());
    }

    /**
     * Tells the user that OK goes on to the add-transaction screen.
     */
    private Toast getNextStepGuide() {
        return Toast.makeText(this, R.string.calculator_next_step_guide, Toast.LENGTH_LONG);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on the first focus gain after the window appears, and only for next-step flows.
        if (hasFocus && hasNextStep && !nextStepShown) {
            nextStepShown = true;
            getNextStepGuide().show();
        }
    }

}
