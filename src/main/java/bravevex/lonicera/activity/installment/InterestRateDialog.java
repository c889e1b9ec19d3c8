/*
 * A dialog for entering an interest rate and picking one of three rate periods, reported to a
 * listener on confirm. The rate field is filled through a numeric keypad that opens 200 ms after
 * the field is tapped or gains focus. While the keypad is up, the dialog window is animated upward
 * to sit above it, and it slides back when back closes the keypad. Confirm passes the chosen
 * period and the evaluated rate to the listener, or 0 when the field is empty. Pending delayed
 * posts are cleared on dismiss so the keypad cannot reopen after the dialog closes.
 */
package bravevex.lonicera.activity.installment;


import bravevex.lonicera.R;
import android.animation.ObjectAnimator;
import android.app.Activity;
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

import bravevex.lonicera.widget.TitleDialog;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.android.sdk.math.ExpressionEvaluator;
import unnamed.NumberKeypadDialog;
import bravevex.lonicera.util.DensityUtils;
import bravevex.math.parser.core.CalculatorException;
import bravevex.lonicera.widget.DrawableFactory;

public class InterestRateDialog extends TitleDialog {
    public final Activity activity;
    public EditText rateEditText;
    public TextView cancelButton;
    public TextView confirmButton;
    /**
     * Currently selected period, defaulting to YEAR; it is read by the adapter for highlighting
     * and by confirm for the result.
     */
    public Installment.RatePeriod period = Installment.RatePeriod.YEAR;
    public PeriodAdapter periodAdapter;
    public final Handler handler = new Handler();
    public NumberKeypadDialog inputPopup;
    public RateSelectedListener listener;

    public InterestRateDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;

        // Views and the adapter are created here, so setRateAndPeriod can be called straight after
        // construction.
        initView();
    }

    // Waits briefly before showing the keypad so the dialog has settled first.
    private void showInputPopupDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed task can run after the activity has begun finishing; it then returns
                // without opening the keypad.
                if (activity.isFinishing()) {
                    return;
                }

                inputPopup.bindEditText(rateEditText);
                inputPopup.setInitialText(rateEditText.getText().toString().trim());
                inputPopup.show();

                // Runs after show because the raise uses the keypad's height.
                raiseDialogLocationAfterShow();
            }
        }, 200);

    }


    private void initView() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setTitle(R.string.installment_APR);

        setContentView(R.layout.dialog_installment_apr);

        inputPopup = new NumberKeypadDialog(activity);

        rateEditText = (EditText) findViewById(R.id.apr_et);
        cancelButton = (TextView) findViewById(R.id.cancel_btn);
        confirmButton = (TextView) findViewById(R.id.ok_btn);

        MonoLinearView periodGrid = (MonoLinearView) findViewById(R.id.period_grid);
        // Three columns match the adapter's three items, so all periods fit on one row.
        periodGrid.setColumnCount(3);
        periodGrid.setDividerHorizontal(DensityUtils.dpToPx(activity, 8.0f));
        periodAdapter = new PeriodAdapter();
        periodGrid.setAdapter(periodAdapter);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = rateEditText.getText().toString().trim();
                // An empty field is reported as rate 0 with the current period rather than as an
                // error.
                if (TextUtils.isEmpty(s)) {
                    if (listener != null) {
                        listener.onRateSelected(period, 0);
                    }
                    dismiss();
                    return;
                }

                double rate;
                try {
                    // Each of the two failure types gets its own message; the dialog stays open
                    // and focus goes back to the field for correction.
                    rate = ExpressionEvaluator.evaluate(s);
                } catch (ArithmeticException e) {
                    Toast.makeText(getContext(), R.string.installment_invalid_apr, Toast.LENGTH_SHORT).show();
                    rateEditText.requestFocus();
                    return;
                } catch (CalculatorException e) {
                    Toast.makeText(getContext(), R.string.installment_invalid_precision, Toast.LENGTH_SHORT).show();
                    rateEditText.requestFocus();
                    return;
                }

                if (listener != null) {
                    // The sign is dropped, so a result of -5 is reported as 5.
                    listener.onRateSelected(period, Math.abs(rate));
                }
                dismiss();
            }
        });

        rateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInputPopupDelayed();
            }
        });

        rateEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus schedules the keypad and losing focus closes it, keeping the
                // keypad tied to the field.
                if (hasFocus) {
                    showInputPopupDelayed();
                } else {
                    dismissInputPopup();
                }
            }
        });

        // When focus is gained here, the focus listener schedules the keypad, so it can open
        // without a tap.
        if (!rateEditText.hasFocus()) {
            rateEditText.requestFocus();
        }
    }

    private void dismissInputPopup() {
        if (inputPopup != null && inputPopup.isShowing()) {
            inputPopup.dismiss();
        }
    }

    private void resetDialogLocation() {
        // delta is the gap below a centred dialog, half of screen height minus window height. For
        // example, with a 2000 px screen and an 800 px window, delta is 600. A 700 px keypad means
        // the dialog was raised, so y animates from 700 back to 600.
        int popupHeight = inputPopup.getKeypadHeight();
        int delta = (getContext().getResources().getDisplayMetrics().heightPixels - getWindow().getDecorView().getHeight()) / 2;
        if (popupHeight > delta) {
            animateDialogLocation(popupHeight, delta);
        }
    }

    private void raiseDialogLocationAfterShow() {
        // Same gap as in resetDialogLocation. The dialog is only moved when the keypad is taller
        // than the gap. With delta 600 and a 700 px keypad, y goes from 668 to 700, which is a
        // short slide ending with the dialog's bottom at the keypad's height.
        int delta = (getContext().getResources().getDisplayMetrics().heightPixels - getWindow().getDecorView().getHeight()) / 2;
        int popupHeight = inputPopup.getKeypadHeight();
        if (delta < popupHeight) {
            animateDialogLocation(Math.max(delta, popupHeight - 32), popupHeight);
        }
    }

    public void setRateAndPeriod(Installment.RatePeriod period, double rate) {
        // A zero rate leaves the field as it is, matching confirm's treatment of an empty field as
        // 0.
        if (rate != 0) {
            ViewUtils.setTextAndSelectEnd(rateEditText, MoneyFormatter.format(rate, 8, false));
        }

        // Redraws the grid only when the period actually changes, so the new one is highlighted.
        if (this.period != period) {
            this.period = period;
            periodAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Position p maps to RatePeriod.fromValue(p + 1), giving values 1 to 3. Every getView call
     * inflates a new view and attaches its own click handler.
     */
    public class PeriodAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return Installment.RatePeriod.fromValue(position + 1);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView textView = (TextView) LayoutInflater.from(activity).inflate(R.layout.item_simple_text, null);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.item_text_size));
            int padding = DensityUtils.dpToPx(activity, 6.0f);
            textView.setPadding(0, padding, 0, padding);
            final Installment.RatePeriod itemPeriod = Installment.RatePeriod.fromValue(position + 1);
            textView.setText(itemPeriod.getLabel(activity));

            // The selected period gets a primary-colour rounded fill with surface-coloured text;
            // the others use the borderless card colour.
            if (itemPeriod == period) {
                int color = activity.getResources().getColor(R.color.primary);
                textView.setTextColor(activity.getResources().getColor(R.color.neutral_surface));
                textView.setBackground(DrawableFactory.createRoundedDrawable(activity, color, 16));
            } else {
                textView.setTextColor(activity.getResources().getColor(R.color.text_primary));
                textView.setBackground(DrawableFactory.createRoundedDrawable(activity, activity.getResources().getColor(R.color.card_borderless_bg), 16));
            }

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the period that is already selected changes nothing and skips the
                    // redraw.
                    if (period != itemPeriod) {
                        period = itemPeriod;
                        periodAdapter.notifyDataSetChanged();
                    }
                }
            });

            return textView;
        }
    }

    public interface RateSelectedListener {
        void onRateSelected(Installment.RatePeriod period, double rate);
    }


    @Override
    public void dismiss() {
        // Drops any keypad show still waiting in the handler, so it cannot open after the dialog
        // is gone.
        handler.removeCallbacksAndMessages(null);
        super.dismiss();
        // The keypad is closed together with the dialog.
        if (inputPopup != null) {
            inputPopup.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // With the keypad open, the first back press closes it and lowers the dialog; only a later
        // press closes the dialog itself.
        if (inputPopup != null && inputPopup.isShowing()) {
            dismissInputPopup();
            resetDialogLocation();
            return;
        }

        super.onBackPressed();
    }

    // Target of the "dialogLocation" property animation.
    public void setDialogLocation(int y) {
        // Bottom gravity makes y the distance from the screen's bottom edge. ObjectAnimator finds
        // this method from the property name, so renaming it breaks animateDialogLocation. Errors
        // from the window are caught and printed, so an animation frame cannot throw.
        try {
            Window win = getWindow();
            WindowManager.LayoutParams params = win.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.y = y;
            win.setAttributes(params);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void animateDialogLocation(int from, int to) {
        // Animates the bottom offset from one pixel value to another over 150 ms with ease-in-out.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "dialogLocation", new int[]{from, to});
        animator.setDuration(150);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
    }

    public void setOnRateSelectedListener(RateSelectedListener listener) {
        // The listener may stay unset; confirm then only closes the dialog.
        this.listener = listener;
    }

}
