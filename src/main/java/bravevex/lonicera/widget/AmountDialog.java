/*
 * Lets the user enter an amount, possibly as an expression, and passes the evaluated number to
 * AmountListener when Done is pressed. The field is given focus when the views are built, and
 * gaining focus schedules the CalculatorDialog 200 ms later. The calculator's result is written
 * back into the field. Done trims and evaluates the text; on failure it shows a toast and
 * refocuses the field. The window position is animated through animateDialogLocation and
 * setDialogLocation as the calculator opens and closes.
 */
package bravevex.lonicera.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bravevex.android.sdk.math.ExpressionEvaluator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.calculator.CalculatorDialog;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.math.parser.core.CalculatorException;

/**
 * 用于编辑金额的对话框
 */
public class AmountDialog extends TitleDialog {

    private Activity activity;

    private EditText valueEditText;
    private TextView cancelTv;
    private TextView doneTv;
    /**
     * Custom text for the empty-input toast. When it is null or empty, account_input_balance_hint
     * is shown instead.
     */
    private String emptyMessage;

    private CalculatorDialog calculatorDialog;

    public AmountDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;
        initViews();
    }

    public interface AmountListener {

        /**
         * 当金额编辑好并点击完成后
         *
         * @param value 金额
         */
        void onAmount(double value);
    }

    /**
     * Public and also settable with setListener. When it is null, Done still validates and
     * dismisses.
     */
    public AmountListener listener;

    private void initViews() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setTitle(R.string.app_amount);
        setContentView(R.layout.app_amount_dialog);
        // One calculator per dialog, reused on every show and closed by dismiss() and
        // onBackPressed().
        calculatorDialog = new CalculatorDialog(activity);

        calculatorDialog.setResultListener(new CalculatorDialog.ResultListener() {
            @Override
            public void onResult(String result) {
                ViewUtils.setTextAndSelectEnd(valueEditText, result);
            }
        });

        valueEditText = (EditText) findViewById(R.id.value_et);
        cancelTv = (TextView) findViewById(R.id.cancel_tv);
        doneTv = (TextView) findViewById(R.id.done_tv);
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String expression = valueEditText.getText().toString().trim();

                // Empty or whitespace-only input always produces a toast, since a fallback message
                // is supplied.
                if (TextUtils.isEmpty(expression)) {
                    Toast toast;
                    if (!TextUtils.isEmpty(emptyMessage)) {
                        toast = Toast.makeText(getContext(), emptyMessage, Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(getContext(), R.string.account_input_balance_hint, Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    valueEditText.requestFocus();
                    return;
                }

                double amount;
                try {
                    // Expression errors keep the dialog open: division by zero and a bad format
                    // each get their own toast, and the field is refocused.
                    amount = ExpressionEvaluator.evaluate(expression);
                } catch (ArithmeticException a) {
                    Toast.makeText(getContext(), R.string.calculator_error_div_zero, Toast.LENGTH_SHORT).show();
                    valueEditText.requestFocus();
                    return;
                } catch (CalculatorException c) {
                    Toast.makeText(getContext(), R.string.calculator_error_format, Toast.LENGTH_SHORT).show();
                    valueEditText.requestFocus();
                    return;
                }

                if (listener != null) {
                    listener.onAmount(amount);
                }
                dismiss();
            }
        });

        // Tapping a field that already has focus shows the calculator again, which a focus change
        // alone would not do.
        valueEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalculatorDelayed();
            }
        });

        valueEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCalculatorDelayed();
                } else {
                    hideCalculator();
                }
            }
        });

        // Gives the field focus when the dialog is built, unless it already holds it.
        if (!valueEditText.hasFocus()) {
            valueEditText.requestFocus();
        }
    }

    /**
     * Used after the calculator closes. It slides the window from calculatorHeight down to
     * middleOffset = (screenHeight − dialogHeight) / 2, but only when the calculator is taller
     * than that offset.
     */
    private void adjustLocation() {
        int calculatorHeight = calculatorDialog.getCalculatorHeight();
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        int dialogHeight = getWindow().getDecorView().getHeight();
        int middleOffset = (screenHeight - dialogHeight) / 2;
        if (calculatorHeight > middleOffset) {
            animateDialogLocation(calculatorHeight, middleOffset);
        }
    }

    /**
     * Lifts the window bottom to calculatorHeight, starting 32 pixels lower but not below
     * middleOffset. E.g. middleOffset 500 and calculatorHeight 900 animate from 868 to 900.
     */
    private void adjustCalculatorPosition() {
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        int dialogHeight = getWindow().getDecorView().getHeight();
        int middleOffset = (screenHeight - dialogHeight) / 2;
        int calculatorHeight = calculatorDialog.getCalculatorHeight();
        if (middleOffset < calculatorHeight) {
            animateDialogLocation(Math.max(middleOffset, calculatorHeight - 32), calculatorHeight);
        }
    }

    /**
     * Bound to the looper of the thread that builds the dialog, so posted runnables run on that
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * Because of the 200 ms delay, the field text, the calculator seed and the window heights are
     * read when the runnable runs, not when it is posted.
     */
    private void showCalculatorDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                String expression = valueEditText.getText().toString().trim();
                calculatorDialog.setExpression(expression);
                calculatorDialog.show();
                adjustCalculatorPosition();
            }
        }, 200L);
    }

    private void hideCalculator() {
        if (calculatorDialog != null && calculatorDialog.isShowing()) {
            calculatorDialog.dismiss();
        }
    }


    public void setAmount(double amount) {
        // Passes 6 as the second MoneyFormatter argument, where AmountCheckedDialog passes 4.
        String amountText = MoneyFormatter.format(amount, 6, false);
        ViewUtils.setTextAndSelectEnd(valueEditText, amountText);
    }

    /**
     * Resolves the string at once from the activity's resources.
     */
    public void setEmptyMessage(int resId) {
        this.emptyMessage = activity.getString(resId);
    }

    public void animateDialogLocation(int startY, int targetY) {
        // ObjectAnimator calls setDialogLocation(int) through the "dialogLocation" name on each
        // frame for 150 ms, so that method must stay public under that name.
        Animator animator = ObjectAnimator.ofInt(this, "dialogLocation", startY, targetY);
        animator.setDuration(150L);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    public void setEmptyMessage(String emptyErrorMessage) {
        this.emptyMessage = emptyErrorMessage;
    }

    public void setListener(AmountListener listener) {
        this.listener = listener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    /**
     * Back with the calculator open only closes it and moves the window back toward the centre;
     * otherwise the default behaviour runs.
     */
    @Override
    public void onBackPressed() {
        if (calculatorDialog != null && calculatorDialog.isShowing()) {
            hideCalculator();
            adjustLocation();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bottom gravity makes y the window's distance above the screen's bottom edge.
     */
    public void setDialogLocation(int y) {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.y = y;
        dialogWindow.setAttributes(layoutParams);
    }
}
