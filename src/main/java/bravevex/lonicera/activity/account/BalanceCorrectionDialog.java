/*
 * Dialog for entering a corrected account balance as a calculator expression, with two check
 * images that act as one two-way choice. Focusing or tapping the input field opens a
 * CalculatorDialog, whose result is written back into the field. The dialog window is lifted above
 * the calculator and lowered again by animating a "balanceDialogLocation" property. Done evaluates
 * the text with ExpressionEvaluator, passes the number and the choice to the listener, then
 * dismisses this dialog and the calculator together.
 */
package bravevex.lonicera.activity.account;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bravevex.android.sdk.math.ExpressionEvaluator;
import bravevex.math.parser.core.CalculatorException;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.calculator.CalculatorDialog;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.BaseDialog;

/**
 * 余额修正对话框
 */
public class BalanceCorrectionDialog extends BaseDialog {

    private Activity activity;

    private EditText valueEditText;
    private TextView cancelTextView;
    private TextView doneTextView;
    private ImageView diffCheckImageView;
    private ImageView initCheckImageView;
    private CalculatorDialog calculatorDialog;
    /**
     * Starts true, so the diff image is drawn checked first; this flag is the second argument
     * passed to the listener.
     */
    private boolean diffChecked = true;
    /**
     * May stay null; Done then just dismisses without reporting.
     */
    public BalanceCorrectionListener correctionListener;

    public BalanceCorrectionDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;
        // Views are built in the constructor, so setBalanceValue can be called right after
        // construction.
        setupViews();
    }

    private void setupViews() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setTitle(R.string.account_balance_correction);
        setContentView(R.layout.account_blaance_correction_dialog);

        calculatorDialog = new CalculatorDialog(activity);
        calculatorDialog.setResultListener(new CalculatorDialog.ResultListener() {
            @Override
            public void onResult(String result) {
                // The calculator result replaces the whole field text and puts the cursor at the
                // end.
                ViewUtils.setTextAndSelectEnd(valueEditText, result);
            }
        });

        valueEditText = (EditText) findViewById(R.id.value_et);
        cancelTextView = (TextView) findViewById(R.id.cancel_tv);
        doneTextView = (TextView) findViewById(R.id.done_tv);
        diffCheckImageView = (ImageView) findViewById(R.id.diff_check_iv);
        initCheckImageView = (ImageView) findViewById(R.id.init_check_iv);

        // Both images flip the same flag, so tapping either one, even the one already checked,
        // swaps which image shows as checked.
        diffCheckImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diffChecked = !diffChecked;
                if (diffChecked) {
                    diffCheckImageView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
                    initCheckImageView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
                } else {
                    diffCheckImageView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
                    initCheckImageView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
                }
            }
        });

        initCheckImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                diffChecked = !diffChecked;
                if (diffChecked) {
                    diffCheckImageView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
                    initCheckImageView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
                } else {
                    diffCheckImageView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
                    initCheckImageView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
                }
            }
        });

        // Draws the starting state so the images match diffChecked before any tap.
        if (diffChecked) {
            diffCheckImageView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
            initCheckImageView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
        } else {
            diffCheckImageView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
            initCheckImageView.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
        }

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputBalance = valueEditText.getText().toString().trim();
                // Input is trimmed first, so whitespace-only text counts as empty; requesting
                // focus then reopens the calculator through the focus listener.
                if (TextUtils.isEmpty(inputBalance)) {
                    Toast.makeText(getContext(), R.string.account_input_balance_hint, Toast.LENGTH_SHORT).show();
                    valueEditText.requestFocus();
                    return;
                }

                double inputValue;
                try {
                    // Division by zero and malformed expressions each show their own message and
                    // leave the dialog open for correction.
                    inputValue = ExpressionEvaluator.evaluate(inputBalance);
                } catch (ArithmeticException e) {
                    Toast.makeText(getContext(), R.string.calculator_error_div_zero, Toast.LENGTH_SHORT).show();
                    valueEditText.requestFocus();
                    return;
                } catch (CalculatorException e) {
                    Toast.makeText(getContext(), R.string.calculator_error_format, Toast.LENGTH_SHORT).show();
                    valueEditText.requestFocus();
                    return;
                }

                if (correctionListener != null) {
                    correctionListener.onBalanceCorrected(inputValue, diffChecked);
                }
                dismiss();
            }
        });

        // A tap on a field that already has focus fires no focus change, so the click handler
        // reopens the calculator.
        valueEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalculator();
            }
        });

        valueEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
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

    private void moveUpIfHidden() {
        // visibleBottom is the gap below a vertically centred dialog: with a 1920 px screen and an
        // 800 px window, it is (1920-800)/2 = 560. A 700 px calculator exceeds that, so the window
        // animates from y=700 down to 560.
        int calculatorHeight = calculatorDialog.getCalculatorHeight();
        int visibleBottom = (getContext().getResources().getDisplayMetrics().heightPixels - getWindow().getDecorView().getHeight()) / 2;
        if (calculatorHeight > visibleBottom) {
            animateLocation(calculatorHeight, visibleBottom);
        }
    }

    private void restoreLocation() {
        // Despite its name, this runs when the calculator opens. It raises the window so its
        // bottom sits at the calculator height: with a 560 gap and a 700 calculator, y animates
        // from max(560, 668) = 668 to 700. When the gap is already at least the calculator height,
        // nothing moves.
        int visibleBottom = (getContext().getResources().getDisplayMetrics().heightPixels - getWindow().getDecorView().getHeight()) / 2;
        int calculatorHeight = calculatorDialog.getCalculatorHeight();
        if (visibleBottom < calculatorHeight) {
            animateLocation(Math.max(visibleBottom, calculatorHeight - 32), calculatorHeight);
        }
    }

    private void showCalculator() {
        String input = valueEditText.getText().toString().trim();
        // The calculator starts from the field's current text, so an expression can be edited
        // further.
        calculatorDialog.setExpression(input);
        calculatorDialog.show();
        restoreLocation();
    }

    private void hideCalculator() {
        if (calculatorDialog != null && calculatorDialog.isShowing()) {
            calculatorDialog.dismiss();
        }
    }

    public void setBalanceValue(double balanceValue) {
        // Four decimal places keep the existing balance precise when it is shown for editing.
        int decimalPlace = 4;
        ViewUtils.setTextAndSelectEnd(valueEditText, MoneyFormatter.format(balanceValue, decimalPlace, false));
    }

    public void animateLocation(int fromTop, int toTop) {
        // ObjectAnimator finds setBalanceDialogLocation by this property name, so renaming that
        // setter stops the movement.
        ObjectAnimator animator = ObjectAnimator.ofInt(this,
                "balanceDialogLocation", fromTop, toTop);
        animator.setDuration(150);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    public interface BalanceCorrectionListener {
        /**
         * setBalance is the evaluated input; bias is the state of diffChecked when Done was
         * tapped.
         */
        void onBalanceCorrected(double setBalance, boolean bias);
    }

    public void setCorrectionListener(BalanceCorrectionListener correctionListener) {
        this.correctionListener = correctionListener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Closing the calculator here keeps it from staying on screen after the balance dialog is
        // gone.
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the calculator and lowers the window; a second press
        // dismisses the dialog.
        if (calculatorDialog != null && calculatorDialog.isShowing()) {
            hideCalculator();
            moveUpIfHidden();
        } else {
            super.onBackPressed();
        }
    }

    public void setBalanceDialogLocation(int y) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Gravity is reset on every call, so y always counts pixels up from the bottom of the
        // screen.
        lp.gravity = Gravity.BOTTOM;
        lp.y = y;
        window.setAttributes(lp);
    }
}
