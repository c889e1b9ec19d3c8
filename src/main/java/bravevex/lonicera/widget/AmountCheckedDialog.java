/*
 * Lets the user type or calculate an amount and pick one of two options, then passes both to
 * AmountCheckedListener when Done is pressed. When the amount field gains focus, a separate
 * CalculatorDialog opens with the current text. Its result is written back into the field, which
 * fires the text watcher and so notifyAmountChanged. The shared checked flag is read both by the
 * Done handler and by notifyAmountChanged. As the calculator opens, or is closed with Back, the
 * window slides through animateDialogLocation, which drives setDialogLocation.
 */
package bravevex.lonicera.widget;

import android.animation.Animator;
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
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.calculator.CalculatorDialog;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.math.parser.core.CalculatorException;

/**
 * 用于编辑金额并选定是否计入的对话框
 */
public class AmountCheckedDialog extends TitleDialog {

    private Activity activity;

    private EditText valueEditText;
    private TextView cancelTv;
    private TextView doneTv;

    private ImageView trueCheckIv;
    private ImageView falseCheckIv;
    private TextView trueTv;
    private TextView falseTv;

    /**
     * Starts true, so the first option shows as selected until a tap or setChecked changes it.
     */
    private boolean checked = true;

    /**
     * String resource for the empty-input toast. The default 0 means Done on empty input only
     * refocuses the field and shows no toast.
     */
    private int emptyMessageRes;

    /**
     * One calculator per dialog, reused on every show; dismiss() and onBackPressed() close it
     * along with this dialog.
     */
    private CalculatorDialog calculatorDialog;

    public AmountCheckedDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;
        initViews();
    }

    public interface AmountCheckedListener {

        /**
         * 当金额编辑好并点击完成后
         *
         * @param amount  金额
         * @param checked 选定是否计入
         */
        void onAmountChecked(double amount, boolean checked);
    }

    /**
     * Public as well as settable through setListener. When it is null, Done still validates and
     * dismisses.
     */
    public AmountCheckedListener listener;

    /**
     * 输入的金额或勾选变化时的回调
     */
    public interface OnAmountChangeListener {
        void onAmountChanged(double amount, boolean checked);
    }

    /**
     * Receives live updates while the user types or toggles, unlike listener, which fires only on
     * Done.
     */
    private OnAmountChangeListener changeListener;
    private TextView descriptionTv;
    private TextView finalAmountTv;

    private void initViews() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.app_amount_checked_dialog);
        calculatorDialog = new CalculatorDialog(activity);
        // A calculator result replaces the field text, and that in turn triggers the text watcher
        // below.
        calculatorDialog.setResultListener(new CalculatorDialog.ResultListener() {
            @Override
            public void onResult(String result) {
                ViewUtils.setTextAndSelectEnd(valueEditText, result);
            }
        });
        valueEditText = (EditText) findViewById(R.id.value_et);
        cancelTv = (TextView) findViewById(R.id.cancel_tv);
        doneTv = (TextView) findViewById(R.id.done_tv);
        trueCheckIv = (ImageView) findViewById(R.id.true_check_iv);
        falseCheckIv = (ImageView) findViewById(R.id.false_check_iv);
        trueTv = (TextView) findViewById(R.id.true_tv);
        falseTv = (TextView) findViewById(R.id.false_tv);
        descriptionTv = (TextView) findViewById(R.id.description_tv);
        finalAmountTv = (TextView) findViewById(R.id.final_amount_tv);
        // Only afterTextChanged does work here. Every edit, including calculator results and
        // setAmount, reports the new amount to changeListener.
        valueEditText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                notifyAmountChanged();
            }
        });

        // Tints both check icons with the skin foreground colour.
        trueCheckIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));
        falseCheckIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));

        // Each icon sets the flag, redraws both icons and reports the change, so the two options
        // exclude each other.
        trueCheckIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmountCheckedDialog.this.checked = true;
                updateCheckIcons();
                notifyAmountChanged();
            }
        });
        falseCheckIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AmountCheckedDialog.this.checked = false;
                updateCheckIcons();
                notifyAmountChanged();
            }
        });
        // Draws the icons for the initial checked = true state.
        updateCheckIcons();

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed, so input made only of whitespace counts as empty.
                String expression = valueEditText.getText().toString().trim();

                if (TextUtils.isEmpty(expression)) {
                    if (emptyMessageRes > 0) {
                        Toast.makeText(getContext(), emptyMessageRes, Toast.LENGTH_SHORT).show();
                    }
                    valueEditText.requestFocus();
                    return;
                }

                double amount;
                try {
                    // The field may hold an expression, not just a number. Division by zero and a
                    // bad format each get their own toast, and the dialog stays open with the
                    // field focused.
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
                    listener.onAmountChecked(amount, checked);
                }
                // Reached only after a successful evaluation, so an error never closes the dialog.
                dismiss();
            }
        });

        // A tap on a field that already has focus reopens the calculator, because the focus
        // listener fires only when focus changes.
        valueEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalculator();
            }
        });

        // Ties the calculator to focus: gaining focus shows it and losing focus closes it.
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

    /**
     * The selected side gets abc_btn_check_to_on_mtrl_015 and the other side
     * abc_btn_check_to_on_mtrl_000, so exactly one icon differs.
     */
    private void updateCheckIcons() {
        if (checked) {
            trueCheckIv.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
            falseCheckIv.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
        } else {
            trueCheckIv.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_000);
            falseCheckIv.setImageResource(R.drawable.abc_btn_check_to_on_mtrl_015);
        }
    }

    /**
     * Used after the calculator is hidden. middleOffset is the bottom offset that would centre the
     * dialog; if the calculator is taller than that, the window slides from calculatorHeight down
     * to middleOffset. E.g. screen 1920, dialog 600 and calculator 800 give middleOffset 660, so y
     * animates from 800 to 660.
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
     * Used when the calculator opens. It lifts the window so its bottom sits calculatorHeight
     * above the screen bottom, starting 32 pixels below that target but never below middleOffset.
     * E.g. middleOffset 660 and calculatorHeight 800 animate from 768 to 800. If middleOffset is
     * already at least calculatorHeight, nothing moves.
     */
    private void adjustLocationOnShow() {
        int screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        int dialogHeight = getWindow().getDecorView().getHeight();
        int middleOffset = (screenHeight - dialogHeight) / 2;
        int calculatorHeight = calculatorDialog.getCalculatorHeight();
        if (middleOffset < calculatorHeight) {
            animateDialogLocation(Math.max(middleOffset, calculatorHeight - 32), calculatorHeight);
        }
    }

    private void showCalculator() {
        // Seeds the calculator with the current field text, so editing continues from what is
        // shown.
        String expression = valueEditText.getText().toString().trim();
        calculatorDialog.setExpression(expression);
        calculatorDialog.show();
        adjustLocationOnShow();
    }


    private void hideCalculator() {
        if (calculatorDialog != null && calculatorDialog.isShowing()) {
            calculatorDialog.dismiss();
        }
    }

    /**
     * Writes through the text field, so changeListener is notified just as for a typed edit.
     */
    public void setAmount(double amount) {
        String amountText = MoneyFormatter.format(amount, 4, false);
        ViewUtils.setTextAndSelectEnd(valueEditText, amountText);
    }

    /**
     * 勾选项为"金额已含优惠"和"金额不含优惠"
     */
    public void showDiscountOption() {
        trueTv.setText(R.string.amount_include_discount);
        falseTv.setText(R.string.amount_exclude_discount);
    }

    /**
     * Null or empty text hides the view, so it takes no space.
     */
    public void setDescription(String description) {
        descriptionTv.setText(description);
        descriptionTv.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
    }

    /**
     * Follows the same rule as setDescription: null or empty text hides the line.
     */
    public void setFinalAmountText(String text) {
        finalAmountTv.setText(text);
        finalAmountTv.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * Passing null stops live updates, since notifyAmountChanged returns at once without a
     * listener.
     */
    public void setOnAmountChangeListener(OnAmountChangeListener listener) {
        this.changeListener = listener;
    }

    /**
     * 能算出金额时把金额和勾选交给 changeListener；输入不完整时不回调
     */
    private void notifyAmountChanged() {
        if (changeListener == null) {
            return;
        }
        String expression = valueEditText.getText().toString().trim();
        if (TextUtils.isEmpty(expression)) {
            return;
        }
        try {
            changeListener.onAmountChanged(ExpressionEvaluator.evaluate(expression), checked);
        } catch (ArithmeticException | CalculatorException e) {
            // 输入还不是完整的算式
        }
    }

    public void setTrueText(int resId) {
        trueTv.setText(resId);
    }

    /**
     * ObjectAnimator reaches the "dialogLocation" property by calling setDialogLocation(int) on
     * every frame over 150 ms. That method's name and public int signature must therefore stay as
     * they are.
     */
    public void animateDialogLocation(int startY, int targetY) {
        Animator animator = ObjectAnimator.ofInt(this, "dialogLocation", startY, targetY);
        animator.setDuration(150L);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    public void setListener(AmountCheckedListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws the icons but does not call notifyAmountChanged, so a choice set in code is not
     * reported to changeListener.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        updateCheckIcons();
    }

    public void setFalseText(int resId) {
        falseTv.setText(resId);
    }

    public void setEmptyMessageRes(int emptyMessageRes) {
        this.emptyMessageRes = emptyMessageRes;
    }


    /**
     * Closes the calculator too, since it is shown and dismissed on its own rather than as part of
     * this dialog's layout.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    /**
     * Back first closes an open calculator and moves the window back toward the centre. Only a
     * Back with no calculator showing reaches the default handling, which cancels the dialog.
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
     * Anchors the window to the bottom edge and makes y its distance above that edge. The animator
     * calls this repeatedly with the values in between.
     */
    public void setDialogLocation(int y) {
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.y = y;
        dialogWindow.setAttributes(layoutParams);
    }
}
