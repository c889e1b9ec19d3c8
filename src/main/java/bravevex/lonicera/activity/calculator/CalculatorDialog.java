package bravevex.lonicera.activity.calculator;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

import bravevex.android.sdk.calculator.Calculator;
import bravevex.java.syml.parser.ParseException;
import bravevex.lonicera.R;
import bravevex.lonicera.widget.BaseDialog;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.utils.ViewUtils;

/**
 * 金额计算器键盘：贴在屏幕底部，不遮挡上方的窗口。
 * The expression is edited with {@link Calculator}. OK hands the number to the result listener;
 * "=" replaces the expression with its value. With auto commit, every key also hands on the
 * current expression.
 */
public class CalculatorDialog extends BaseDialog implements View.OnClickListener {
    private final Calculator calculator = Calculator.getInstance();
    private TextView valueView;
    private HorizontalScrollView valueScroll;
    private TextView equalButton, okButton;
    private ResultListener resultListener;
    private boolean autoCommit = false;
    private boolean autoDismiss = false;
    private int calculatorHeight;

    public CalculatorDialog(Context context) {
        super(context, R.style.app_dialog_base_light);
        setContentView(R.layout.calculator_dialog);
        setCanceledOnTouchOutside(false);
        initViews();
        initWindow();
    }

    private void initViews() {
        valueView = (TextView) findViewById(R.id.tv_value);
        valueScroll = (HorizontalScrollView) findViewById(R.id.value_wrapper);
        equalButton = (TextView) findViewById(R.id.bt_equal);
        okButton = (TextView) findViewById(R.id.bt_ok);
        int buttonColor = getContext().getResources().getColor(R.color.sky_blue);
        equalButton.setBackground(DrawableFactory.createPressableBackground(buttonColor));
        okButton.setBackground(DrawableFactory.createPressableBackground(buttonColor));

        // Five rows of keys, each 0.618 of a key's width high, plus the dividers.
        View keyboard = findViewById(R.id.keyboard);
        float keyWidth = getContext().getResources().getDisplayMetrics().widthPixels / 4f;
        int keyboardHeight = (int) (0.618f * keyWidth * 5 + 5);
        LinearLayout.LayoutParams keyboardParams = (LinearLayout.LayoutParams) keyboard.getLayoutParams();
        keyboardParams.height = keyboardHeight;
        keyboard.setLayoutParams(keyboardParams);
        calculatorHeight = keyboardHeight + valueScroll.getLayoutParams().height;

        int[] keys = {R.id.bt_00, R.id.bt_01, R.id.bt_02, R.id.bt_03, R.id.bt_04, R.id.bt_05,
                R.id.bt_06, R.id.bt_07, R.id.bt_08, R.id.bt_09, R.id.bt_dot, R.id.bt_add,
                R.id.bt_sub, R.id.bt_mul, R.id.bt_div, R.id.bt_parenthesis, R.id.bt_backspace,
                R.id.bt_clear, R.id.bt_ok, R.id.bt_equal};
        for (int key : keys) {
            findViewById(key).setOnClickListener(this);
        }
    }

    /**
     * Full width at the bottom of the screen. Touches outside go on to the windows behind, so the
     * field that opened the keypad stays usable.
     */
    private void initWindow() {
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Height of the keypad window in pixels, from the bottom of the screen.
     */
    public int getCalculatorHeight() {
        return calculatorHeight;
    }

    /**
     * Starts a new expression. Text the calculator does not accept, and empty text, start at "0".
     */
    public void setExpression(String expression) {
        calculator.clear();
        if (expression == null || expression.isEmpty() || !calculator.accept(expression)) {
            calculator.clear();
            calculator.inputZero();
        }
        showExpression();
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Results are written into the input field, with the cursor at the end.
     */
    public void attachTo(final EditText input) {
        setResultListener(new ResultListener() {
            @Override
            public void onResult(String result) {
                ViewUtils.setTextAndSelectEnd(input, result);
            }
        });
    }

    /**
     * With auto commit, each key hands the current expression to the result listener.
     */
    public void setAutoCommit(boolean autoCommit) {
        this.autoCommit = autoCommit;
    }

    /**
     * With auto dismiss, OK also closes the keypad.
     */
    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    private void showExpression() {
        showText(calculator.getText());
    }

    /**
     * OK shows while the expression is a plain number, "=" otherwise.
     */
    private void showText(String text) {
        boolean number = true;
        try {
            Double.valueOf(calculator.getText());
        } catch (NumberFormatException e) {
            number = false;
        }
        okButton.setVisibility(number ? View.VISIBLE : View.INVISIBLE);
        equalButton.setVisibility(number ? View.INVISIBLE : View.VISIBLE);
        valueView.setText(text.replace('*', '\u00D7').replace('/', '\u00F7'));
        valueScroll.post(new Runnable() {
            @Override
            public void run() {
                valueScroll.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    private void commit() {
        if (resultListener != null) {
            resultListener.onResult(calculator.getText());
        }
    }

    /**
     * The value of the expression as plain text, rounded to 10 decimals without trailing zeros.
     */
    private static String formatValue(double value) {
        return BigDecimal.valueOf(value).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_ok) {
            commit();
            if (autoDismiss) {
                dismiss();
            }
            return;
        } else if (id == R.id.bt_equal) {
            try {
                String result = formatValue(calculator.eval());
                calculator.clear();
                calculator.accept(result);
                calculator.finish();
            } catch (ArithmeticException e) {
                showText(getContext().getString(R.string.calculator_error_div_zero));
                return;
            } catch (ParseException e) {
                showText(getContext().getString(R.string.calculator_error_format));
                return;
            }
        } else if (id == R.id.bt_00) {
            calculator.inputZero();
        } else if (id == R.id.bt_dot) {
            calculator.inputDot();
        } else if (id == R.id.bt_add) {
            calculator.inputOperator('+');
        } else if (id == R.id.bt_sub) {
            calculator.inputOperator('-');
        } else if (id == R.id.bt_mul) {
            calculator.inputOperator('*');
        } else if (id == R.id.bt_div) {
            calculator.inputOperator('/');
        } else if (id == R.id.bt_parenthesis) {
            calculator.inputParenthesis();
        } else if (id == R.id.bt_clear) {
            calculator.clear();
        } else if (id == R.id.bt_backspace) {
            // A finished expression first drops its end mark, so one press removes a character.
            if (calculator.isFinished()) {
                calculator.rollback();
            }
            calculator.rollback();
        } else {
            calculator.inputNonZeroDigit(((TextView) v).getText().charAt(0));
        }
        if (calculator.isEmpty()) {
            calculator.inputZero();
        }
        showExpression();
        if (autoCommit) {
            commit();
        }
    }

    public interface ResultListener {
        void onResult(String result);
    }
}
