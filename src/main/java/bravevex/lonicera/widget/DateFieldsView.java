/*
 * Compound view that inflates date_fields_view and shows the label of the current DateFilter.
 * Tapping the text opens a DateRangeDialogController, and the two arrows step to another period.
 * Every change the user makes goes through applyDateFields, which stores the value, refreshes the
 * label and arrow tints, and then notifies valueListener. setDateFields does the same but does not
 * notify. setActivity and a non-null value are both needed before the text is tapped, because the
 * click handler passes both to the controller.
 */
package bravevex.lonicera.widget;


import bravevex.lonicera.R;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;

import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.datefilter.StatDateRange;
import bravevex.lonicera.config.AccountBook;

/**
 * Shows one DateFilter period with previous/next arrows; tapping the text opens a
 * DateRangeDialogController.
 */
public class DateFieldsView extends LinearLayout {
    public AccountBook fieldsProvider;
    public DateFilter dateFields;

    public BaseActivity activity;
    public TextView dateText;
    public ImageView prevButton;
    public ImageView nextButton;

    public DateRangeDialogController picker;
    public ValueListener valueListener;

    public DateFieldsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateFieldsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.date_fields_view, this, true);
        initViews();
    }

    public final void initViews() {
        // Captured once, when the view is built.
        fieldsProvider = LoniceraApplication.getInstance().getCurrentAccountBook();
        dateText = findViewById(R.id.date_text);
        prevButton = findViewById(R.id.prev_image);
        nextButton = findViewById(R.id.next_image);

        dateText.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // A new controller is built on every tap and is given dateFields.copy() rather
                // than the shown instance. The view takes a new value only through the listener
                // below.
                picker = new DateRangeDialogController(activity, dateFields.copy());
                picker.setOnChangeListener(new DateRangeDialogController.OnDateRangeChangedListener() {
                    @Override
                    public void onDateRangeChanged(DateRangeDialogController picker, DateFilter dateFields) {
                        applyDateFields(dateFields);
                    }
                });

                // The ten range types handed to showTypePicker, in the order listed.
                List<StatDateRange> limitTypes = new ArrayList<>();
                limitTypes.add(StatDateRange.THIS_MONTH);
                limitTypes.add(StatDateRange.THIS_YEAR);
                limitTypes.add(StatDateRange.THIS_WEEK);
                limitTypes.add(StatDateRange.THIS_QUARTER);
                limitTypes.add(StatDateRange.ALL);
                limitTypes.add(StatDateRange.SELECT_RANGE_YEAR);
                limitTypes.add(StatDateRange.SELECT_RANGE_QUARTER);
                limitTypes.add(StatDateRange.SELECT_RANGE_MONTH);
                limitTypes.add(StatDateRange.SELECT_RANGE_WEEK);
                limitTypes.add(StatDateRange.SELECT_RANGE_DAY);
                picker.showTypePicker(limitTypes);
            }
        });
        prevButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // With the ALL type, which has no period, or with no value, the arrow does nothing.
                if (dateFields != null && dateFields.isRestricted()) {
                    // The result goes through applyDateFields, so the listener hears about arrow
                    // steps as well as dialog picks.
                    applyDateFields(dateFields.nextPeriod());
                }
            }
        });
        nextButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Same guard as the other arrow: an unrestricted or missing value leaves the
                // button inert.
                if (dateFields != null && dateFields.isRestricted()) {
                    applyDateFields(dateFields.previousRangePeriod());
                }
            }
        });
    }

    public DateFilter getDateFields() {
        return dateFields;
    }

    /**
     * Notifies only after refreshViews, so a listener that reads the view already sees the new
     * label. A null value is stored and reported too.
     */
    public final void applyDateFields(DateFilter dateFields) {
        this.dateFields = dateFields;
        refreshViews();

        if (this.valueListener != null) {
            this.valueListener.onValueChanged(this, dateFields);
        }
    }

    public final void refreshViews() {
        if (dateFields != null) {
            // With a null value, the text keeps whatever it showed before.
            dateText.setText(dateFields.getLabel(getContext()));
        }
        // Both arrows share one condition and get the enabled tint only when the value is
        // restricted, which matches when their clicks act.
        if (dateFields != null && dateFields.isRestricted()) {
            prevButton.setColorFilter(getResources().getColor(R.color.arrow_enabled));
        } else {
            prevButton.setColorFilter(getResources().getColor(R.color.arrow_disabled));
        }
        if (dateFields != null && dateFields.isRestricted()) {
            nextButton.setColorFilter(getResources().getColor(R.color.arrow_enabled));
        } else {
            nextButton.setColorFilter(getResources().getColor(R.color.arrow_disabled));
        }
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Unlike applyDateFields, this does not call valueListener, so a value set from code is not
     * echoed back to the listener.
     */
    public void setDateFields(DateFilter dateFields) {
        this.dateFields = dateFields;
        refreshViews();
    }

    public void setOnValueListener(ValueListener listener) {
        this.valueListener = listener;
    }

    /**
     * Takes a dimension resource id. getDimension already yields pixels, so the size is applied in
     * px units to avoid scaling it twice.
     */
    public void setTextSize(int resId) {
        this.dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(resId));
    }

    public interface ValueListener {
        void onValueChanged(DateFieldsView dateFieldsView, DateFilter dateFields);
    }
}
