/*
 * Lets the user create, edit or delete the monthly budget of one category in a dialog. The dialog
 * shows a bar chart of past monthly spending and a handle whose height on the chart stands for the
 * budget amount. readArguments loads the category, amount and budget id, and initViews wires the
 * widgets. Dragging the value view, typing in the keypad or calling setAmount all change the
 * amount. Each change goes through updateAmount for clamping and the hint, then updateTexts, then
 * a chart rescale or handle animation. When the chart reports a change, the handle snaps back to
 * the amount. Done inserts or updates a row through BudgetDao, chosen by whether id is positive,
 * and the cancel button deletes the row.
 */
package bravevex.lonicera.activity.budget;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.DialogFragment;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Budget;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.MonthStat;
import bravevex.lonicera.data.budget.BudgetDao;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.SpanUtils;
import bravevex.lonicera.widget.BarChartView;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.widget.SingleClickListener;
import bravevex.lonicera.widget.BaseDialog;

public class BudgetEditorDialog extends DialogFragment {
    /**
     * Built in onCreateDialog; every view lookup goes through it, and it is dismissed after a save
     * or delete.
     */
    private BaseDialog dialog;

    private View root;
    private BarChartView chartView;
    private TextView descriptionTv;
    private TextView hintTv;
    private TextView cancelTv;
    private TextView doneTv;
    private LinearLayout valueLl;
    private TextView valueTv;

    /**
     * Its top margin is animated so that its vertical centre sits at the chart y of amount.
     */
    private LinearLayout handleLl;

    private ConfirmDialog deleteDialog;

    /**
     * A single reused instance; showKeypad checks isAdded so it is never shown twice at once.
     */
    private AmountInputDialog keypadDialog = new AmountInputDialog();

    /**
     * Row id of the budget being edited; 0 or less means a new budget is being created.
     */
    private long id;

    private Category category;

    /**
     * Current budget value, kept clamped by updateAmount and read by the texts, popup, handle
     * position and save.
     */
    private double amount;

    /**
     * Spending per month drawn as bars; may be null, and then the chart gets an empty bar set.
     */
    private ArrayList<MonthStat> monthStats;

    /**
     * Drag state shared between DragTouchListener and the long-click listener, which reuses
     * touchDownY to place the popup.
     */
    private boolean dragging;
    private int touchSlop;
    private float touchDownX;
    private float touchDownY;
    private PopupWindow dragPopup;

    /**
     * The latest margin animator; animateHandleToValue retargets it while it runs instead of
     * starting another.
     */
    private ObjectAnimator animator;

    private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * Returns null once the activity is gone; callers hand the result straight to MoneyFormatter.
     */
    public String getCurrencyCode() {
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }
        return ((BaseActivity) getActivity()).getCurrencyCode();
    }

    /**
     * Concatenates the parts as part1, value, part2, category, part3, then makes the value and the
     * category black and bold. Each span is given as a start offset plus the piece's length. For
     * example, with part1 of 12 chars and value "$500", the value span starts at 12 for 4 chars,
     * and the category span starts at 16 plus part2's length.
     */
    private SpannableString buildDescription(String category, double amount) {
        String part1 = getString(R.string.budget_desc_set_a_budget);
        String part2 = getString(R.string.budget_desc_of);
        String part3 = getString(R.string.budget_desc_monthly);

        String value = MoneyFormatter.format(getActivity(), amount, 0, getCurrencyCode());
        SpannableString description = new SpannableString(part1 + value + part2 + category + part3);
        SpanUtils.setForegroundColor(description, part1.length(), value.length(), getResources().getColor(R.color.black));
        SpanUtils.setForegroundColor(description, part1.length() + value.length() + part2.length(), category.length(),
                getResources().getColor(R.color.black));
        SpanUtils.setStyle(description, part1.length(), value.length(), Typeface.BOLD);
        SpanUtils.setStyle(description, part1.length() + value.length() + part2.length(), category.length(), Typeface.BOLD);
        return description;
    }

    /**
     * While dragging (animate false), the scale is left alone when value lies between 1 and
     * getMaxAmount() - 1, so it changes only near the edges. For example, with a max of 1000, 500
     * returns early, 999.5 rescales to 999.5 and 0.5 rescales to max(4, 0.5) = 4. With animate
     * true, the value itself becomes the chart maximum.
     */
    private void updateChartValue(double value, boolean animate) {
        if (!animate) {
            if (value > 1 && (value + 1 < getMaxAmount())) {
                return;
            }
        }
        if (animate) {
            chartView.setMaxValue(value, chartChangeListener);
            return;
        }
        double max = Math.max(4, value);
        chartView.setMaxValue(max, chartChangeListener);
    }

    /**
     * Top margin that would centre the handle on amount; for example, a 40px handle and chart y
     * 300 give 280. The chart listener compares this with the current margin.
     */
    public int getAmountMargin() {
        int handleHeight = handleLl.getBottom() - handleLl.getTop();
        int halfH = handleHeight / 2;
        double y = chartView.getYForValue((float) amount);
        int margin = (int) (y - halfH);
        return margin;
    }

    /**
     * y is the touch y relative to valueLl, moved into chart coordinates through both window
     * positions. For example, valueLl at window y 400, touch y 10 and chart at 100 give targetY
     * 310. The value read there is bounded to 0..getMaxAmount() and truncated to long, and then
     * the category limits apply.
     */
    private void applyDragPosition(int y) {
        int[] valueLlLoc = new int[2];
        int[] chartLoc = new int[2];
        valueLl.getLocationInWindow(valueLlLoc);
        chartView.getLocationInWindow(chartLoc);

        float targetY = valueLlLoc[1] + (y - chartLoc[1]);
        double value = chartView.getValueAtY(targetY);
        value = value < 0 ? 0 : value;
        value = Math.min(value, getMaxAmount());
        updateAmount((long) value);
        updateTexts();
    }

    /**
     * Returns true for every event, so it tells taps from long presses itself by timed Handler
     * messages and calls performClick or performLongClick.
     */
    private class DragTouchListener implements View.OnTouchListener {
        private final int longPressWhat = 1;
        private final int tapWhat = 2;

        private final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
        private final int tapTimeout = ViewConfiguration.getTapTimeout();

        private Handler handler;

        public DragTouchListener() {
            // Uses half the system touch slop, so a drag starts after a shorter move; it needs an
            // attached activity.
            touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop() / 2;
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // A long press cancels the pending tap and performs the long click, whose
                    // listener shows the drag popup.
                    if (msg.what == longPressWhat) {
                        handler.removeMessages(tapWhat);
                        BudgetEditorDialog.this.valueLl.performLongClick();
                    } else if (msg.what == tapWhat) {
                        // The tap fires only if the finger has already lifted when tapTimeout runs
                        // out; ACTION_UP leaves this message queued for that reason.
                        if (pressed) {
                            return;
                        }
                        handler.removeMessages(longPressWhat);
                        BudgetEditorDialog.this.valueLl.performClick();
                    }
                }
            };
        }

        private boolean pressed = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    dragging = false;
                    valueLl.setPressed(true);

                    handler.removeMessages(longPressWhat);
                    // Both times are in uptime millis, like event.getDownTime(); the long press
                    // fires after tapTimeout plus longPressTimeout.
                    handler.sendEmptyMessageAtTime(longPressWhat, event.getDownTime() + tapTimeout + longPressTimeout);

                    pressed = true;

                    handler.removeMessages(tapWhat);
                    handler.sendEmptyMessageAtTime(tapWhat, event.getDownTime() + tapTimeout);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float movedDistanceX = event.getX() - touchDownX;
                    float movedDistanceY = event.getY() - touchDownY;

                    // Once dragging, each move updates the amount and popup, may rescale the chart
                    // and moves the handle toward the new value.
                    if (dragging) {
                        applyDragPosition((int) event.getY());
                        updateDragPopup((int) event.getY());

                        updateChartValue(amount, false);
                        animateHandleToValue();
                    } else {
                        // Straight-line distance, rounded; a move of dx 3 and dy 4 gives 5, which
                        // starts a drag only if the slop is below 5.
                        long movedDistance = Math.round(Math.sqrt((movedDistanceX * movedDistanceX)
                                + (movedDistanceY * movedDistanceY)));
                        if (movedDistance > touchSlop) {
                            dragging = true;
                            handler.removeMessages(longPressWhat);
                            handler.removeMessages(tapWhat);

                            // A drag cancels both pending messages and the pressed look, so no tap
                            // or long press follows it.
                            valueLl.setPressed(false);

                            showDragPopup((int) event.getY());
                        }
                    }
                    break;
                // dragging is not cleared here; the next ACTION_DOWN resets it.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    valueLl.setPressed(false);
                    dismissDragPopup();
                    pressed = false;

                    handler.removeMessages(longPressWhat);
                    break;
            }
            return true;
        }
    }

    /**
     * After the chart rescales, the handle plays the snap animation unless it already sits at
     * amount's margin.
     */
    private BarChartView.OnChartChangeListener chartChangeListener = new BarChartView.OnChartChangeListener() {
        @Override
        public void onChanged() {
            if (getAmountMargin() != getHandleTopMargin()) {
                animateHandleSnap();
            }
        }
    };

    /**
     * Any earlier popup is dismissed first, since a long press and a later drag both call this.
     * The popup is measured with UNSPECIFIED specs to get its natural size.
     */
    private void showDragPopup(int y) {
        if (dragPopup != null) {
            dragPopup.dismiss();
        }

        View popup = getActivity().getLayoutInflater().inflate(R.layout.budget_drag_popup, null);

        TextView valueTv = (TextView) popup.findViewById(R.id.budget_popup_value_tv);
        valueTv.setText(MoneyFormatter.format(getActivity(), amount, 0, getCurrencyCode()));

        popup.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = popup.getMeasuredWidth();
        int height = popup.getMeasuredHeight();
        dragPopup = new PopupWindow(popup, width, height);

        int[] loc = new int[2];
        valueLl.getLocationInWindow(loc);

        int valueW = valueLl.getMeasuredWidth();
        int x = loc[0];
        // Centres the popup over valueLl; for example, valueLl at x 100 and 80 wide with a
        // 120-wide popup gives x 80.
        x = x - (width - valueW) / 2;
        int forceY = 3; //微调向上的参数
        // Lifts the popup above the touch point by 1.5 times its height; a 40px popup with valueLl
        // at 400 and touch y 10 lands at y 350.
        int top = height * forceY / 2;
        y = loc[1] + y - top;
        dragPopup.showAtLocation(root, Gravity.NO_GRAVITY, loc[0], y);
        // It is shown at valueLl's left first and then moved to the centred x; -1 keeps the
        // current size.
        dragPopup.update(x, y, -1, -1);
    }

    /**
     * Same geometry as showDragPopup, and it expects dragPopup to exist, which holds while
     * dragging. It is remeasured because the formatted amount can change width.
     */
    private void updateDragPopup(int y) {
        View popup = dragPopup.getContentView();

        TextView valueTv = (TextView) popup.findViewById(R.id.budget_popup_value_tv);
        valueTv.setText(MoneyFormatter.format(getActivity(), amount, 0, getCurrencyCode()));

        popup.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int width = popup.getMeasuredWidth();
        int height = popup.getMeasuredHeight();
        int[] loc = new int[2];
        valueLl.getLocationInWindow(loc);

        int valueW = valueLl.getMeasuredWidth();
        int x = loc[0];
        x = x - (width - valueW) / 2;
        int forceY = 3; //微调向上的参数
        int top = height * forceY / 2;
        y = loc[1] + y - top;
        dragPopup.update(x, y, width, height);
    }

    private void dismissDragPopup() {
        if (dragPopup != null) {
            dragPopup.dismiss();
            dragPopup = null;
        }
    }

    /**
     * setLayoutParams requests a new layout so the handle moves; the animator calls this on each
     * frame.
     */
    private void applyHandleTopMargin(int margin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) handleLl
                .getLayoutParams();
        lp.topMargin = margin;
        handleLl.setLayoutParams(lp);
    }

    /**
     * Passes the amount truncated to long and sets this fragment as the keypad's target so it can
     * reach back here.
     */
    private void showKeypad() {
        if (keypadDialog.isAdded()) {
            return;
        }
        Bundle args = new Bundle();
        args.putLong("amount", (long) amount);
        keypadDialog.setArguments(args);
        keypadDialog.setTargetFragment(BudgetEditorDialog.this, 0);
        keypadDialog.show(getFragmentManager(), AmountInputDialog.class.getName());
    }

    /**
     * Replaces any open confirmation; the delete button closes it before deleting the row.
     */
    private void showDeleteConfirm(String name) {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = new ConfirmDialog(getActivity());
        deleteDialog.setDoneButton(R.string.app_delete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();
                deleteBudget();
            }
        });
        deleteDialog.setMessage(getString(R.string.budgets_delete_budget_hint, name));
        deleteDialog.show();
    }

    /**
     * The hint is chosen from the unclamped value, checked in order: below minimum, above the
     * category maximum, then above the global cap. For example, with min 100 and max 500, a value
     * of 50 stores 100 with the red too-little hint, and 600 stores 500 with the overflow hint.
     */
    private void updateAmount(long value) {
        // Clamped to [category.minAmount, category.maxAmount] and to the global cap. A negative
        // maxAmount means no category upper bound.
        amount = Math.max(value, category.minAmount);
        if (category.maxAmount >= 0) {
            amount = Math.min(amount, category.maxAmount);
        }
        amount = Math.min(amount, 99999999999.0);
        // Done stays disabled while the clamped amount is zero, which happens when minAmount is 0.
        if (amount <= 0) {
            doneTv.setEnabled(false);
        } else {
            doneTv.setEnabled(true);
        }

        if (value < category.minAmount) {
            hintTv.setTextColor(getResources().getColor(R.color.red));
            hintTv.setText(getString(R.string.budgets_planned_little, category.name, MoneyFormatter.format(getActivity(),
                    category.minAmount, 0, getCurrencyCode())));
        } else if (category.maxAmount >= 0 && value > category.maxAmount) {
            hintTv.setTextColor(getResources().getColor(R.color.red));
            hintTv.setText(getString(R.string.budgets_planned_overflow, category.parentName, MoneyFormatter.format(getActivity(),
                    category.parentAmount, 0, getCurrencyCode()), MoneyFormatter.format(getActivity(), category.maxAmount, 0,
                    getCurrencyCode())));
        } else if (value > 99999999999L) {
            hintTv.setTextColor(getResources().getColor(R.color.red));
            hintTv.setText(getString(R.string.budgets_max_overflow, MoneyFormatter.format(getActivity(), 99999999999.0, 0,
                    getCurrencyCode())));
        } else {
            hintTv.setTextColor(getResources().getColor(R.color.gray));
            hintTv.setText(R.string.budget_edit_hint);
        }
    }

    /**
     * Refreshes the description sentence and the value label from the clamped amount.
     */
    private void updateTexts() {
        descriptionTv.setText(buildDescription(category.name, amount));
        valueTv.setText(MoneyFormatter.format(getActivity(), amount, 0, getCurrencyCode()));
    }

    /**
     * Lasts 300ms; during a drag, repeated calls retarget the running animator from the current
     * margin instead of stacking new ones.
     */
    public void animateHandleToValue() {
        int handleHeight = handleLl.getBottom() - handleLl.getTop();
        int handleHalfHeight = handleHeight / 2;
        int currentMargin = getHandleTopMargin();
        int targetMargin = (int) (chartView.getYForValue((long) amount) - handleHalfHeight);
        if (animator != null && animator.isRunning()) {
            animator.setIntValues(currentMargin, targetMargin);
        } else {
            animateHandleTopMargin(300, currentMargin, targetMargin);
        }
    }

    /**
     * Runs over four keyframes from the current margin: past the target, back short of it, then
     * onto it. The duration is 1200 ms plus 2 ms per pixel of distance. Moving down from 100 to
     * 300 runs 100, min(zeroMargin, 400), 250, 300 over 1600ms, so the overshoot never passes the
     * zero line. Moving up from 500 to 300 runs 500, 200, 350, 300.
     */
    public void animateHandleSnap() {
        int handleHeight = handleLl.getBottom() - handleLl.getTop();
        int handleHalfHeight = handleHeight / 2;
        int currentMargin = getHandleTopMargin();
        int targetMargin = (int) (chartView.getYForValue((long) amount) - handleHalfHeight);
        int zeroMargin = (int)(chartView.getYForValue(0) - handleHalfHeight);

        int distance = Math.abs(targetMargin - currentMargin);
        int leg1 = 1200 + 2 * distance;

        // overshoot past the target, swing back, then settle on it
        if (currentMargin <= targetMargin) {
            int firstStartMargin = Math.min(zeroMargin, targetMargin + distance / 2);
            int firstEndMargin = targetMargin - distance / 4;
            animateHandleTopMargin(leg1, currentMargin, firstStartMargin, firstEndMargin, targetMargin);
        } else {
            int firstStartMargin = targetMargin - distance / 2;
            int firstEndMargin = targetMargin + distance / 4;
            animateHandleTopMargin(leg1, currentMargin, firstStartMargin, firstEndMargin, targetMargin);
        }
    }

    /**
     * ObjectAnimator finds setHandleTopMargin and getHandleTopMargin by the property name
     * "handleTopMargin", which is why those are public.
     */
    private void animateHandleTopMargin(long duration, int... values) {
        animator = ObjectAnimator.ofInt(this, "handleTopMargin", values);
        animator.setDuration(duration);
        animator.setInterpolator(interpolator);
        animator.start();
    }

    /**
     * Public for ObjectAnimator's property access; it reads the margin straight from the layout
     * params.
     */
    public int getHandleTopMargin() {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) handleLl.getLayoutParams();
        return lp.topMargin;
    }

    /**
     * Drops the message quietly when the activity is missing or finishing.
     */
    private void showToast(String message) {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.showToast(message);
    }

    public void setHandleTopMargin(int margin) {
        applyHandleTopMargin(margin);
    }

    /**
     * Public entry for a new amount; it clamps and updates the texts, then makes the clamped
     * amount the chart maximum.
     */
    public void setAmount(long amount) {
        updateAmount(amount);
        updateTexts();
        updateChartValue(this.amount, true);
    }

    /**
     * Flags the host activity's data as changed, unless the activity is gone or finishing.
     */
    private void notifyBudgetChanged() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.setDataChanged(true);
    }

    /**
     * Casts without a null check, so it needs the fragment to be attached.
     */
    private SQLiteDatabase getDatabase() {
        BaseActivity activity = (BaseActivity) getActivity();
        return activity.getDatabase();
    }

    /**
     * Allows one budget per category; if one exists, only a toast is shown and the dialog stays
     * open.
     */
    private void createBudget() {
        Budget budget = BudgetDao.getByCategoryId(getDatabase(), category.id);
        if (budget != null) {
            showToast(getString(R.string.budget_already_exists, category.name));
            return;
        }
        budget = new Budget(BudgetDao.nextId(getDatabase()), category.id, amount);
        BudgetDao.insert(getDatabase(), budget);
        dialog.dismiss();
        notifyBudgetChanged();
    }

    /**
     * If no row has this id, nothing is saved and the dialog stays open.
     */
    private void updateBudget() {
        Budget budget = BudgetDao.getById(getDatabase(), id);
        if (budget != null) {
            budget.amount = amount;
            BudgetDao.update(getDatabase(), budget);
            dialog.dismiss();
            notifyBudgetChanged();
        }
    }

    /**
     * Deletes by id, dismisses the editor and flags the change.
     */
    private void deleteBudget() {
        BudgetDao.delete(getDatabase(), id);
        dialog.dismiss();
        notifyBudgetChanged();
    }

    /**
     * minAmount is floored at 0 so clamping can never store a negative amount. A missing "id"
     * reads as 0, which means create mode.
     */
    private void readArguments() {
        Bundle args = getArguments();
        monthStats = (ArrayList<MonthStat>) args.getSerializable("monthStats");
        category = (Category) args.getSerializable("category");
        category.minAmount = Math.max(0, category.minAmount);
        amount = args.getDouble("amount");
        id = args.getLong("id");
    }

    private void initChart() {
        chartView = (BarChartView) dialog.findViewById(R.id.spending_chart);
        chartView.setYValueDescriptor(new BarChartView.ValueDescriptor() {
            @Override
            public String describe(double y) {
                return MoneyFormatter.format(getActivity(), y, 0, getCurrencyCode());
            }
        });
        chartView.setYLineThickness(DensityUtils.dpToPx(getActivity(), 1));
        chartView.setYLineColor(getResources().getColor(R.color.bar_chart_y_lines));
        chartView.setAxisColor(getResources().getColor(R.color.bar_chart_axis));
        chartView.setYLineCount(4);
        chartView.setBarPaddingRight(DensityUtils.dpToPx(getActivity(), 16));
        chartView.setBarPaddingLeft(DensityUtils.dpToPx(getActivity(), 48));
        chartView.setLabelFontSize(10);
        chartView.setXLabelPosGap(DensityUtils.dpToPx(getActivity(), 6));
        chartView.setXLabelNegGap(DensityUtils.dpToPx(getActivity(), 4));
        chartView.setLabelFontColor(getResources().getColor(R.color.gray));
        chartView.setYLineThickness(1);
        chartView.setXAxisThickness(1);

        BarChartView.BarSet barSet = new BarChartView.BarSet();
        // Each bar's label is stat.month plus one, and its height is that month's amount, all in
        // green.
        for (int i = 0; monthStats != null && i < monthStats.size(); i++) {
            MonthStat stat = monthStats.get(i);
            BarChartView.Bar bar = new BarChartView.Bar("" + (stat.month + 1), (float) stat.amount,
                    getResources().getColor(R.color.green));
            barSet.add(bar);
        }
        chartView.setBarSet(barSet);
    }

    /**
     * The chart is set up first because the later listeners and the initial chart update use it.
     * The closing updateAmount clamps an out-of-range initial amount and shows the matching hint.
     */
    private void initViews() {
        initChart();

        descriptionTv = (TextView) dialog.findViewById(R.id.description_tv);
        hintTv = (TextView) dialog.findViewById(R.id.hint_tv);
        cancelTv = (TextView) dialog.findViewById(R.id.cancel_tv);
        doneTv = (TextView) dialog.findViewById(R.id.done_tv);
        handleLl = (LinearLayout) dialog.findViewById(R.id.handle_ll);
        valueLl = (LinearLayout) dialog.findViewById(R.id.value_ll);
        valueTv = (TextView) dialog.findViewById(R.id.value_tv);
        root = dialog.findViewById(R.id.root);

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm(category.name);
            }
        });

        // Cancel works as delete, so it is enabled only for a budget that already exists.
        if (id > 0) {
            cancelTv.setEnabled(true);
        } else {
            cancelTv.setEnabled(false);
        }

        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (id > 0) {
                    updateBudget();
                } else {
                    createBudget();
                }
            }
        });

        valueLl.setOnTouchListener(new DragTouchListener());
        valueLl.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showKeypad();
            }
        });
        chartView.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showKeypad();
            }
        });
        valueLl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Opens the popup at the y of the last ACTION_DOWN recorded by DragTouchListener.
                BudgetEditorDialog.this.showDragPopup((int) touchDownY);
                return true;
            }
        });

        updateAmount((long) amount);
        updateTexts();
        updateChartValue(amount, true);
    }

    /**
     * Value at two-thirds of the handle height below the chart top, which keeps a dragged handle
     * from rising above the chart. For example, a 60px handle gives an offset of 40.
     */
    public float getMaxAmount() {
        int offset = (handleLl.getBottom() - handleLl.getTop()) * 2 / 3;
        return chartView.getValueAtY(chartView.getTop() + offset);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run first, because the title and initViews read category.
        readArguments();
        dialog = new BaseDialog(getActivity());
        dialog.setContentView(R.layout.budget_editor_dialog);
        dialog.setTitle(category.name);
        initViews();
        return dialog;
    }

    /**
     * Closes an open delete confirmation along with the fragment so its window is not left
     * showing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
    }

    /**
     * Ends the page timing that onResume starts, using the same page name.
     */
    @Override
    public void onPause() {
        super.onPause();
        Analytics.onPageEnd(getActivity(), getString(R.string.stat_budget_edit));
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.onPageStart(getActivity(), getString(R.string.stat_budget_edit));
    }
}
