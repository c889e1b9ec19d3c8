/*
 * Collects installment settings in one of two modes: a single total amount, or a period count plus
 * a rate. A two-column selector fed by the inner adapter switches the mode, and updateModeViews
 * shows only the inputs for that mode. Clicking or focusing any input opens a shared calculator
 * dialog after a short delay, and the window is animated upward so the calculator does not cover
 * it. On confirm, the visible inputs are evaluated as expressions and handed to the
 * ResultListener; any failed parse keeps the dialog open.
 */
package bravevex.lonicera.activity.installment;


import bravevex.lonicera.R;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.widget.MonoLinearView;

import bravevex.lonicera.widget.BaseDialog;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.math.parser.core.CalculatorException;
import bravevex.lonicera.activity.calculator.CalculatorDialog;
import android.util.Log;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.android.sdk.math.ExpressionEvaluator;

/**
 * 设置分期对话框
 */
public class EditPeriodDialog extends BaseDialog {
    private final BaseActivity activity;

    private PeriodAdapter adapter;
    private EditText totalInput;
    private EditText periodInput;
    private EditText rateInput;
    /**
     * Starts as TOTAL; initViews ends with updateModeViews so the visible inputs match this
     * default.
     */
    private PeriodMode mode = PeriodMode.TOTAL;

    private TextView modeLabel;
    private TextView cancelView;
    private TextView confirmView;

    private CalculatorDialog keyboard;


    private ResultListener listener;

    public EditPeriodDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;
        // Must run here, because setMode and fillValues rely on the adapter and inputs it creates.
        initViews();
    }

    private void initViews() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setTitle(R.string.n6);
        setContentView(R.layout.j3);

        // One calculator instance serves all three inputs; showKeyboard re-attaches it to
        // whichever input was touched.
        keyboard = new CalculatorDialog(activity);

        modeLabel = findViewById(R.id.F4);
        totalInput = findViewById(R.id.Wc);
        periodInput = findViewById(R.id.e9);
        rateInput = findViewById(R.id.P5);

        totalInput.setHint(activity.s0(R.string.kh, R.string.X8));
        periodInput.setHint(activity.s0(R.string.kh, R.string.F7));
        rateInput.setHint(activity.s0(R.string.kh, R.string.m6));

        cancelView = findViewById(R.id.x1);
        confirmView = findViewById(R.id.p3);

        MonoLinearView typeSelector = findViewById(R.id.qc);
        typeSelector.setColumnCount(2);
        typeSelector.setDividerHorizontal(DensityUtils.dpToPx(activity, 16));
        adapter = new PeriodAdapter();
        typeSelector.setAdapter(adapter);

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // parseText throws on empty or invalid text, and the catch returns before dismiss,
                // so the dialog stays open with focus on that input. In PI mode the listener is
                // called only after both period and rate parse.
                try {
                    if (mode == PeriodMode.TOTAL) {
                        double totalMoney = parseText(totalInput);
                        if (listener != null) {
                            listener.onTotalConfirmed(totalMoney);
                        }
                    } else {
                        double periodValue = parseText(periodInput);
                        double rateValue = parseText(rateInput);
                        if (listener != null) {
                            listener.onRangeConfirmed(periodValue, rateValue);
                        }
                    }
                } catch (Exception ie) {
                    return;
                }
                dismiss();
            }
        });

        // All three inputs are bound, including the ones hidden by the current mode, so switching
        // modes needs no rebinding.
        bindInputListeners(periodInput);
        bindInputListeners(rateInput);
        bindInputListeners(totalInput);

        updateModeViews();
    }

    private void updateModeViews() {
        // Forces the selector to redraw so the highlight moves to the new mode.
        adapter.notifyDataSetChanged();
        if (mode == PeriodMode.TOTAL) {
            periodInput.setVisibility(View.GONE);
            rateInput.setVisibility(View.GONE);
            totalInput.setVisibility(View.VISIBLE);
            modeLabel.setText(R.string.tl);
        } else {
            periodInput.setVisibility(View.VISIBLE);
            rateInput.setVisibility(View.VISIBLE);
            totalInput.setVisibility(View.GONE);
            modeLabel.setText(R.string.rl);
        }
    }

    public void setMode(PeriodMode mode) {
        // Skips the view refresh when the mode is unchanged.
        if (this.mode == mode) return;
        this.mode = mode;
        updateModeViews();
    }

    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * A zero period or total leaves that input untouched, but the rate is always written, even
     * when zero. The mode is TOTAL only for a nonzero total with zero period and rate. For
     * example, (method, 0, 0, 5000) gives TOTAL, while (non-AVG_PI method, 12, 0.5, 0) gives PI
     * through modeOf.
     */
    public void fillValues(Installment.Method method, double periodValue, double rateValue, double totalValue) {
        // 输入框显示数字的精度设为8
        if (periodValue != 0) ViewUtils.setTextAndSelectEnd(periodInput, MoneyFormatter.format(periodValue, 8, false));
        ViewUtils.setTextAndSelectEnd(rateInput, MoneyFormatter.format(rateValue, 8, false));
        if (totalValue != 0) ViewUtils.setTextAndSelectEnd(totalInput, MoneyFormatter.format(totalValue, 8, false));

        boolean isTotalMode = totalValue != 0 && periodValue == 0 && rateValue == 0;
        setMode(isTotalMode ? PeriodMode.TOTAL : PeriodMode.modeOf(method));
    }

    /**
     * Shared by all delayed keyboard shows so that dismiss can cancel any still pending.
     */
    private final Handler handler = new Handler();

    private void bindInputListeners(EditText input) {
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showKeyboard(input);
            }
        });

        // Losing focus closes the calculator, and gaining focus reopens it for the new input; the
        // click listener also covers taps on an input that already has focus.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showKeyboard(input);
                } else {
                    hideKeyboard();
                }
            }
        });
    }

    private void showKeyboard(final EditText input) {
        // The 200 ms task checks isFinishing because it may run after the activity has started
        // closing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                keyboard.attachTo(input);
                keyboard.setExpression(input.getText().toString().trim());
                keyboard.show();
                raiseAboveKeyboard();
            }
        }, 200);
    }

    private void raiseAboveKeyboard() {
        // Treats the dialog as vertically centred, so half the unused screen height is its current
        // bottom offset. With a 2000 px screen, a 1000 px dialog and an 800 px calculator: offset
        // 500 < 800, finalY = max(500, 768) = 768, and the window animates from 768 to 800.
        int dialogBottomY = (getContext().getResources().getDisplayMetrics().heightPixels - getWindow().getDecorView().getHeight()) / 2;
        int keyboardY = keyboard.getCalculatorHeight();
        if (dialogBottomY < keyboardY) {
            int finalY = keyboardY - 32;
            finalY = Math.max(dialogBottomY, finalY);

            animateDialogLocation(finalY, keyboardY);
        }
    }

    private void restoreDialogLocation() {
        int keyboardY = keyboard.getCalculatorHeight();
        int dialogBottomY = (getContext().getResources().getDisplayMetrics().heightPixels - getWindow().getDecorView().getHeight()) / 2;
        // Uses the same test as raiseAboveKeyboard and animates back from the calculator height to
        // the centred offset.
        if (keyboardY > dialogBottomY) animateDialogLocation(keyboardY, dialogBottomY);
    }

    private void hideKeyboard() {
        if (keyboard != null && keyboard.isShowing()) keyboard.dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the handler stops a pending showKeyboard from reopening the calculator after
        // the dialog has closed.
        handler.removeCallbacksAndMessages(null);
        if (keyboard != null) keyboard.dismiss();
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the calculator and lowers the dialog; the next one
        // falls through and dismisses.
        if (keyboard != null && keyboard.isShowing()) {
            hideKeyboard();
            restoreDialogLocation();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Setter target for the "dialogLocation" property in animateDialogLocation, so its name and
     * int parameter must stay. Bottom gravity makes y the distance from the screen's bottom edge.
     */
    public void setDialogLocation(int y) {
        try {
            Window window = getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.BOTTOM;
            attributes.y = y;
            window.setAttributes(attributes);
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
    }

    public void animateDialogLocation(int start, int end) {
        // ObjectAnimator finds setDialogLocation by reflection and calls it on each frame for 150
        // ms.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "dialogLocation", start, end);
        animator.setDuration(150);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }


    /**
     * Empty text only moves focus and throws a bare Exception, with no toast. Arithmetic and
     * calculator errors each show their own toast and are rethrown, and anything else propagates
     * with no toast.
     */
    private double parseText(EditText input) throws Exception {
        String valueText = input.getText().toString().trim();
        if (TextUtils.isEmpty(valueText)) {
            input.requestFocus();
            throw new Exception();
        }

        try {
            return ExpressionEvaluator.evaluate(valueText);
        } catch (ArithmeticException ae) {
            Toast.makeText(getContext(), R.string.Rd, Toast.LENGTH_SHORT).show();
            input.requestFocus();
            throw ae;
        } catch (CalculatorException ee) {
            Toast.makeText(getContext(), R.string.Sd, Toast.LENGTH_SHORT).show();
            input.requestFocus();
            throw ee;
        }
    }

    public interface ResultListener {
        /**
         * 非总额模式下确认
         *
         * @param period 期数
         * @param rate   利息或利率
         */
        void onRangeConfirmed(double period, double rate);

        /**
         * 总额模式下确认
         *
         * @param total 总额
         */
        void onTotalConfirmed(double total);
    }

    /**
     * The numeric values 1 and 2 line up with adapter positions plus one, which is how getView
     * picks a mode.
     */
    public enum PeriodMode {
        TOTAL(1),
        PI(2);
        private final int value;

        PeriodMode(int value) {
            this.value = value;
        }

        /**
         * AVG_PI maps to TOTAL, and every other method maps to PI.
         */
        public static PeriodMode modeOf(Installment.Method method) {
            if (method == Installment.Method.AVG_PI) {
                return TOTAL;
            }

            return PI;
        }

        /**
         * Logs a warning and returns null for any value other than 1 or 2.
         */
        public static PeriodMode fromValue(int value) {
            switch (value) {
                case 1:
                    return TOTAL;
                case 2:
                    return PI;
                default:
                    Log.w("EditPeriodDialog", "unknown value:" + value);
                    break;
            }
            return null;
        }

        /**
         * Returns a new array on each call, in the same order as the adapter positions.
         */
        public static PeriodMode[] allModes() {
            return new PeriodMode[]{TOTAL, PI};
        }

        public String getLabel(Context context) {
            if (this == TOTAL) {
                return context.getResources().getString(R.string.sl);
            } else {
                return context.getResources().getString(R.string.ql);
            }
        }
    }

    private class PeriodAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Gives two items, positions 0 and 1.
            return PeriodMode.allModes().length;
        }

        @Override
        public Object getItem(int i) {
            return Installment.Period.fromIndex(i + 1);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView text = (TextView) LayoutInflater.from(activity).inflate(R.layout.q5, null);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.d));
            int verticalPadding = DensityUtils.dpToPx(activity, 6);
            text.setPadding(0, verticalPadding, 0, verticalPadding);

            // Position 0 maps to value 1 (TOTAL) and position 1 maps to value 2 (PI).
            final PeriodMode itemMode = PeriodMode.fromValue(i + 1);
            text.setText(itemMode.getLabel(activity));
            // The selected mode uses the b background and A text color, and the others use i and
            // g; both get a corner radius of 16.
            if (itemMode == mode) {
                int color = activity.getResources().getColor(R.color.b);
                text.setTextColor(activity.getResources().getColor(R.color.A));
                text.setBackground(DrawableFactory.createRoundedDrawable(activity, color, 16));
            } else {
                text.setTextColor(activity.getResources().getColor(R.color.g));
                text.setBackground(DrawableFactory.createRoundedDrawable(activity, activity.getResources().getColor(R.color.i), 16));
            }
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // setMode refreshes the adapter, so this tap also repaints the highlight.
                    setMode(itemMode);
                }
            });
            return text;
        }
    }


    /**
     * Assigned in initViews from the constructor, so it is set once the dialog exists.
     */
    public TextView getConfirmView() {
        return confirmView;
    }
}
