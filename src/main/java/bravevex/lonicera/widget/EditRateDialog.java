/*
 * Dialog for entering a rate either directly or as the amount that equals the rate times
 * baseValue, with each row edited through a shared CalculatorDialog. Tapping or focusing a row
 * sets amountFocused, restyles both rows and opens the calculator on that EditText. The
 * calculator's result is written back and the other row is recomputed from it using baseValue.
 * Done turns whichever row is active into a rate and passes it to resultListener. The calculator's
 * height drives an animated bottom offset that keeps the dialog above it, and dismissing this
 * dialog also dismisses the calculator.
 */
package bravevex.lonicera.widget;

import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import bravevex.android.sdk.math.ExpressionEvaluator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.calculator.CalculatorDialog;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.math.parser.core.CalculatorException;

/**
 * 编辑汇率对话框
 */
public class EditRateDialog extends TitleDialog {
    private BaseActivity activity;
    private ImageView amountIcon;
    private TextView amountText;
    private EditText amountEdit;
    private ImageView rateIcon;
    private TextView rateText;
    private EditText rateEdit;
    private TextView cancelText;
    private TextView doneText;
    private CalculatorDialog calculatorDialog;
    /**
     * Receives the rate when Done succeeds; it can also be set through setOnResultListener, and
     * when it is null Done just closes the dialog.
     */
    public EditRateDialog.OnResultListener resultListener;

    /**
     * True while the amount row is the active one; it decides both the highlighting and, in
     * getInputValue, which field is read on Done. Starts true because initViews focuses the amount
     * field.
     */
    private boolean amountFocused;
    /**
     * Stored as an absolute value, so a base of -100 is treated as 100; a value equal to zero
     * turns off the amount-to-rate conversion.
     */
    private double baseValue;
    private final String fromUnit;
    private final String toUnit;

    public EditRateDialog(BaseActivity activity, double baseValue, String fromUnit, String toUnit) {
        super(activity);
        this.amountFocused = true;
        this.activity = activity;
        this.baseValue = Math.abs(baseValue);
        this.fromUnit = fromUnit;
        this.toUnit = toUnit;
        initViews();
        // Runs after initViews because it restyles the row views that initViews looks up.
        highlightFocusedRow();
    }

    private void initViews() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setTitle(R.string.app_input_value);
        setContentView(R.layout.app_edit_rate_dialog);
        amountIcon = findViewById(R.id.amount_iv);
        amountText = findViewById(R.id.amount_tv);
        amountEdit = findViewById(R.id.amount_et);
        rateIcon = findViewById(R.id.rate_iv);
        rateText = findViewById(R.id.rate_tv);
        rateEdit = findViewById(R.id.rate_et);

        // Tapping an icon only moves focus; the EditText's focus listener then does the
        // highlighting and opens the calculator.
        amountIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amountEdit.requestFocus();
            }
        });

        rateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateEdit.requestFocus();
            }
        });

        amountText.setText(activity.getResources().getString(R.string.app_amount_of, toUnit));
        rateText.setText(activity.getResources().getString(R.string.app_rate_of, fromUnit + "/" + toUnit));

        cancelText = findViewById(R.id.cancel_tv);
        doneText = findViewById(R.id.done_tv);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditRateDialog.this.dismiss();
            }
        });

        // Closes the dialog only when getInputValue yields a rate; on null the dialog stays open,
        // and getInputValue has already shown any error toast.
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Double value = getInputValue();
                if (value == null) {
                    return;
                }
                if (resultListener != null) {
                    resultListener.onResult(value);
                }
                EditRateDialog.this.dismiss();
            }
        });

        // Each EditText has both a click and a focus listener: the focus listener fires when focus
        // moves to the field, and the click listener covers a tap on a field that already has
        // focus, which causes no focus change.
        amountEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amountFocused = true;
                highlightFocusedRow();
                EditRateDialog.this.showCalculator(amountEdit);
            }
        });
        amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    amountFocused = true;
                    highlightFocusedRow();
                    EditRateDialog.this.showCalculator(amountEdit);
                }
            }
        });
        rateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amountFocused = false;
                highlightFocusedRow();
                EditRateDialog.this.showCalculator(rateEdit);
            }
        });
        rateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    amountFocused = false;
                    highlightFocusedRow();
                    EditRateDialog.this.showCalculator(rateEdit);
                }
            }
        });

        // Gives the amount row focus after its focus listener is attached, so the amount row is
        // the one that starts out active.
        if (!amountEdit.hasFocus()) {
            amountEdit.requestFocus();
        }
    }

    /**
     * Reuses one lazily created CalculatorDialog for both rows, replacing its listener on each
     * call so results go to the row passed in last. Does nothing while the activity is finishing.
     */
    private void showCalculator(final EditText target) {
        if (this.activity.isFinishing()) {
            return;
        }

        if (calculatorDialog == null) {
            calculatorDialog = new CalculatorDialog(this.activity);
        }
        CalculatorDialog.ResultListener listener = new CalculatorDialog.ResultListener() {
            @Override
            public void onResult(String result) {
                ViewUtils.setTextAndSelectEnd(target, result);
                // Amount to rate: with baseValue 100 and a result of 725 the rate field is set to
                // 7.25. When baseValue is zero the rate field is left unchanged.
                if (target == amountEdit) {
                    try {
                        Double amount = parseAmountText();

                        if (amount != null && !DecimalUtils.isEqual(baseValue, 0)) {
                            double rate = DecimalUtils.roundScale(
                                    DecimalUtils.divide(amount, baseValue),
                                    6);
                            rateEdit.setText(String.valueOf(rate));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (target == rateEdit) {
                    // Rate to amount: with baseValue 100 and a rate of 7.25 the amount field
                    // becomes 725.0. Parse errors in either branch are only printed, leaving the
                    // other field as it was.
                    try {
                        Double rate = parseRateText();
                        if (rate != null) {
                            double amount = DecimalUtils.roundScale(
                                    DecimalUtils.multiply(rate, baseValue),
                                    6);
                            amountEdit.setText(String.valueOf(amount));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        calculatorDialog.setResultListener(listener);

        // The calculator starts from the field's current text, so an existing expression can be
        // continued.
        calculatorDialog.setExpression(target.getText().toString().trim());
        // When the calculator is already showing it is only retargeted; otherwise it opens after a
        // 200 ms delay posted on the target view, and then the dialog is lifted above it.
        if (!calculatorDialog.isShowing()) {
            target.postDelayed(new Runnable() {
                @Override
                public void run() {
                    calculatorDialog.show();

                    moveAboveCalculator();
                }
            }, 200);
        }
    }

    /**
     * The active row gets the _015 icon and the foreground colour, the other row the _000 icon and
     * the hint colour, applied alike to icon tint, label and field.
     */
    private void highlightFocusedRow() {
        if (amountFocused) {
            amountIcon.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
            rateIcon.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
            amountIcon.setColorFilter(
                    activity.getResources().getColor(R.color.skin_content_foreground));
            amountText.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground));
            amountEdit.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground));
            rateIcon.setColorFilter(
                    activity.getResources().getColor(R.color.skin_content_foreground_hint));
            rateText.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground_hint));
            rateEdit.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground_hint));
        } else {
            amountIcon.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
            rateIcon.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
            amountIcon.setColorFilter(
                    activity.getResources().getColor(R.color.skin_content_foreground_hint));
            amountText.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground_hint));
            amountEdit.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground_hint));
            rateIcon.setColorFilter(
                    activity.getResources().getColor(R.color.skin_content_foreground));
            rateText.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground));
            rateEdit.setTextColor(activity.getResources().getColor(R.color.skin_content_foreground));
        }
    }

    /**
     * Returns the rate to report, or null when nothing usable was entered.
     */
    @Nullable
    private Double getInputValue() {
        // With the amount row active and a non-zero base, the rate is the amount divided by
        // baseValue, for example 725 over 100 gives 7.25. Empty amount text returns null with no
        // toast and no refocus.
        if (amountFocused && !DecimalUtils.isEqual(baseValue, 0)) {
            try {
                Double amount = parseAmountText();
                if (amount == null) {
                    return null;
                }
                double rate = DecimalUtils.divideAbs(
                        amount,
                        baseValue
                );
                return rate;
            } catch (ArithmeticException e) {
                Toast.makeText(getContext(),
                        R.string.calculator_error_div_zero,
                        Toast.LENGTH_SHORT
                ).show();
            } catch (CalculatorException e) {
                Toast.makeText(getContext(),
                        R.string.calculator_error_format,
                        Toast.LENGTH_SHORT
                ).show();
            }
            // Reached only after an evaluation error; the toast shows the kind of error and focus
            // is requested for the amount row.
            amountEdit.requestFocus();
            return null;
        }

        // Used when the rate row is active or baseValue is zero. Empty rate text returns null
        // straight away, with no toast and no refocus.
        try {
            return parseRateText();
        } catch (ArithmeticException e) {
            Toast.makeText(getContext(),
                    R.string.calculator_error_div_zero,
                    Toast.LENGTH_SHORT
            ).show();
        } catch (CalculatorException e) {
            Toast.makeText(getContext(),
                    R.string.calculator_error_format,
                    Toast.LENGTH_SHORT
            ).show();
        }
        rateEdit.requestFocus();
        return null;
    }

    /**
     * Evaluates the rate field as an expression through ExpressionEvaluator and drops its sign;
     * blank text gives null, and evaluation errors propagate as CalculatorException.
     */
    @Nullable
    private Double parseRateText() throws CalculatorException {
        String rateString = rateEdit.getText().toString().trim();
        if (TextUtils.isEmpty(rateString)) {
            return null;
        }

        return Math.abs(ExpressionEvaluator.evaluate(rateString));
    }

    /**
     * Same as parseRateText, but reads the amount field.
     */
    @Nullable
    private Double parseAmountText() throws CalculatorException {
        String amountString = amountEdit.getText().toString().trim();
        if (TextUtils.isEmpty(amountString)) {
            return null;
        }

        return Math.abs(ExpressionEvaluator.evaluate(amountString));
    }

    private void dismissCalculator() {
        if (this.calculatorDialog != null) {
            this.calculatorDialog.dismiss();
        }
    }

    /**
     * Reverses moveAboveCalculator, animating the bottom offset from the calculator height back to
     * diff, the gap a vertically centred dialog leaves below it; it runs only when the calculator
     * is taller than that gap.
     */
    private void restoreDialogLocation() {
        int calculatorTop = calculatorDialog.getCalculatorHeight();
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int diff = (displayMetrics.heightPixels - getWindow().getDecorView().getHeight()) / 2;
        if (calculatorTop > diff) {
            animateDialogLocation(calculatorTop, diff);
        }
    }

    /**
     * Lifts the dialog when the calculator is taller than the gap below it. Example: a 2000 px
     * screen, an 800 px dialog and a 900 px calculator give diff 600, so the offset animates from
     * max(600, 868) = 868 to 900.
     */
    private void moveAboveCalculator() {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        int diff = (displayMetrics.heightPixels - getWindow().getDecorView().getHeight()) / 2;
        int min = calculatorDialog.getCalculatorHeight();
        if (diff < min) {
            animateDialogLocation(Math.max(diff, min - 32), min);
        }
    }

    /**
     * Writes the absolute amount rounded to 6 decimal places; the rate field is recomputed only
     * from calculator results, not here.
     */
    public void setAmount(double amount) {
        ViewUtils
                .setTextAndSelectEnd(this.amountEdit, String.valueOf(DecimalUtils.roundScale(Math.abs(amount), 6)));
    }

    /**
     * ObjectAnimator drives the property named dialogLocation, which resolves to setDialogLocation
     * by the setter naming rule, so that method must stay public with that name and an int
     * parameter.
     */
    public void animateDialogLocation(int from, int to) {
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "dialogLocation", from, to);
        animator.setDuration(150);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    public void setOnResultListener(EditRateDialog.OnResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Rate counterpart of setAmount, also absolute and rounded to 6 places.
     */
    public void setRate(double rate) {
        ViewUtils.setTextAndSelectEnd(this.rateEdit, String.valueOf(DecimalUtils.roundScale(Math.abs(rate), 6)));
    }

    /**
     * Closes the calculator together with this dialog so it is not left on screen.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    /**
     * The first back press closes only the calculator and lowers the dialog again; a press with no
     * calculator showing closes the dialog.
     */
    @Override
    public void onBackPressed() {
        if (this.calculatorDialog != null && this.calculatorDialog.isShowing()) {
            dismissCalculator();
            restoreDialogLocation();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Anchors the window to the bottom of the screen and sets its y offset in pixels; with bottom
     * gravity a larger y raises the dialog.
     */
    public void setDialogLocation(int paramInt) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.y = paramInt;
        window.setAttributes(layoutParams);
    }

    /**
     * Receives the rate confirmed with Done.
     */
    public interface OnResultListener {
        void onResult(double value);
    }
}
