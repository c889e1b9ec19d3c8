/*
 * Dialog that collects two numbers. Done checks each field in turn for empty text and a parseable
 * double, shows a toast and focuses the first field that fails, and otherwise passes both values
 * to OnValuesConfirmedListener, hides the keyboard and dismisses. Clicking or focusing a field
 * opens one shared CalculatorDialog preloaded with that field's text, and its result is written
 * back to the field. While the calculator shows, the window is anchored to the bottom and slid up
 * through the dialogLocation property so the calculator does not cover it, and back closes the
 * calculator and slides the window down instead of dismissing.
 */
package bravevex.lonicera.widget;

import android.animation.ObjectAnimator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.calculator.CalculatorDialog;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.utils.ViewUtils;

/**
 * 编辑两个数值的窗口
 */
public class EditDoubleValueDialog extends TitleDialog {

    /**
     * The same field setValuesListener writes.
     */
    public OnValuesConfirmedListener valuesListener;
    private BaseActivity activity;
    private TextView cancelView;
    private TextView doneView;
    private EditText oneEdit;
    private EditText twoEdit;
    private TextView oneLabel;
    private TextView twoLabel;
    /**
     * Created on first use and shared by both fields; showCalculator points its result at the
     * field that opened it last.
     */
    private CalculatorDialog calculatorDialog;

    public EditDoubleValueDialog(BaseActivity context) {
        super(context);
        this.activity = context;

        initViews();
    }

    private void initViews() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // The layout must be set before the findViewById calls below.
        setTitle(R.string.app_input_value);
        setContentView(R.layout.app_edit_double_value_dialog);

        oneLabel = (TextView) findViewById(R.id.one_tv);
        oneEdit = (EditText) findViewById(R.id.one_et);

        twoLabel = (TextView) findViewById(R.id.two_tv);
        twoEdit = (EditText) findViewById(R.id.two_et);

        cancelView = (TextView) findViewById(R.id.cancel_tv);
        doneView = (TextView) findViewById(R.id.done_tv);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oneTxt = oneEdit.getText().toString().trim();
                String twoTxt = twoEdit.getText().toString().trim();
                if (TextUtils.isEmpty(oneTxt)) {
                    activity.showToast(activity.getString(R.string.com_please_enter_what,
                            oneLabel.getText().toString()));
                    oneEdit.requestFocus();
                    return;
                }

                if (TextUtils.isEmpty(twoTxt)) {
                    activity.showToast(activity.getString(R.string.com_please_enter_what,
                            twoLabel.getText().toString()));
                    twoEdit.requestFocus();
                    return;
                }

                // If either text fails to parse, the listener is not called, a toast names its
                // label, the field takes focus and the dialog stays open.
                EditText parsing = oneEdit;
                try {
                    double oneValue = Double.valueOf(oneTxt);
                    parsing = twoEdit;
                    double twoValue = Double.valueOf(twoTxt);
                    if (valuesListener != null) {
                        valuesListener.onValuesConfirmed(oneValue, twoValue);
                    }
                } catch (NumberFormatException e) {
                    TextView label = parsing == oneEdit ? oneLabel : twoLabel;
                    activity.showToast(activity.getString(R.string.com_please_enter_what,
                            label.getText().toString()));
                    parsing.requestFocus();
                    return;
                }

                // Hides the keyboard for whichever field still has focus before the window goes
                // away.
                if (oneEdit.hasFocus()) {
                    KeyboardUtils.hideKeyboard(oneEdit);
                }
                if (twoEdit.hasFocus()) {
                    KeyboardUtils.hideKeyboard(twoEdit);
                }
                dismiss();
            }
        });

        // A click covers the case where the field already has focus, so the focus listener would
        // not fire again.
        oneEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalculator(oneEdit);
            }
        });

        oneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCalculator(oneEdit);
                }
            }
        });

        twoEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalculator(twoEdit);
            }
        });

        twoEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCalculator(twoEdit);
                }
            }
        });

        // If the first field gains focus here, the focus listener above opens the calculator for
        // it.
        if (!oneEdit.hasFocus()) {
            oneEdit.requestFocus();
        }
    }

    /**
     * Does nothing once the activity is finishing. The result listener is replaced on each call so
     * results go to the field that asked last; a hidden calculator is shown after 200 ms, while
     * one already showing just reloads the new field's text.
     */
    private void showCalculator(EditText editText) {
        if (activity.isFinishing()) {
            return;
        }

        if (calculatorDialog == null) {
            calculatorDialog = new CalculatorDialog(activity);
        }
        calculatorDialog.setResultListener(new CalculatorDialog.ResultListener() {
            @Override
            public void onResult(String result) {
                ViewUtils.setTextAndSelectEnd(editText, result);
            }
        });
        if (!calculatorDialog.isShowing()) {
            editText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    calculatorDialog.setExpression(editText.getText().toString().trim());
                    calculatorDialog.show();
                    moveDialogForCalculator();
                }
            }, 200);
        } else {
            calculatorDialog.setExpression(editText.getText().toString().trim());
        }
    }

    private void hideCalculator() {
        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    private void restoreDialogPosition() {
        // distanceFromBottom is the gap under a vertically centred dialog: a 1920 px screen and a
        // 600 px dialog give 660, so a calculator 800 px tall animates the window from 800 back to
        // 660.
        int height = calculatorDialog.getCalculatorHeight();
        int distanceFromBottom = (getContext().getResources().getDisplayMetrics().heightPixels -
                getWindow().getDecorView().getHeight()) / 2;
        if (height > distanceFromBottom) {
            animateDialogLocation(height, distanceFromBottom);
        }
    }

    private void moveDialogForCalculator() {
        // With a 660 px gap and an 800 px calculator, the window jumps to 768 (800 - 32) and eases
        // up to 800; nothing moves when the gap is already at least the calculator's height.
        int distanceFromBottom = (getContext().getResources().getDisplayMetrics().heightPixels -
                getWindow().getDecorView().getHeight()) / 2;
        int calculatorHeight = calculatorDialog.getCalculatorHeight();
        if (distanceFromBottom < calculatorHeight) {
            animateDialogLocation(Math.max(distanceFromBottom,
                    calculatorHeight - 32), calculatorHeight);
        }
    }

    public void setOneValue(double value) {
        // String.valueOf prints doubles such as 12 as 12.0.
        ViewUtils.setTextAndSelectEnd(oneEdit, String.valueOf(value));
    }

    public void animateDialogLocation(int from, int to) {
        // ObjectAnimator calls setDialogLocation by its property name; the values are offsets from
        // the screen bottom.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "dialogLocation", from, to);
        animator.setDuration(150);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    public void setOneLabel(String text) {
        oneLabel.setText(text);
    }

    public void setValuesListener(OnValuesConfirmedListener listener) {
        this.valuesListener = listener;
    }

    public void setTwoValue(double value) {
        ViewUtils.setTextAndSelectEnd(twoEdit, String.valueOf(value));
    }

    public void setTwoLabel(String text) {
        twoLabel.setText(text);
    }

    @Override
    public void dismiss() {
        // The calculator is dismissed too, so it does not stay on screen without this dialog.
        super.dismiss();

        if (calculatorDialog != null) {
            calculatorDialog.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes only the calculator while it shows; the dialog itself closes on the next
        // press.
        if (calculatorDialog != null && calculatorDialog.isShowing()) {
            hideCalculator();
            restoreDialogPosition();
            return;
        }

        super.onBackPressed();
    }

    public void setDialogLocation(int value) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // BOTTOM gravity makes y an offset measured up from the bottom edge of the screen.
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.y = value;
        window.setAttributes(layoutParams);
    }

    public interface OnValuesConfirmedListener {
        void onValuesConfirmed(double value1, double value2);
    }
}
