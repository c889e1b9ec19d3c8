/*
 * Opens a picker dialog for a DateFilter and writes the user's choice back into it as start and
 * end milliseconds. showTypePicker and showPickerFor offer the range types. A fixed type is
 * reported at once; any other type first copies the previous values when the type matches, then
 * goes through showDialogFor to the picker for that type. Each picker's callback sets the filter's
 * times, and notifyChanged stores the filter as currentRange before telling the
 * OnDateRangeChangedListener. Whole years, single or ranged, are computed with the fiscal start
 * month and day read from the account book at construction.
 */
package bravevex.lonicera.widget;

import android.app.Dialog;

import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.datefilter.StatDateRange;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.Displayable;
import bravevex.lonicera.model.QuarterDate;
import bravevex.lonicera.model.SimpleDate;
import bravevex.lonicera.model.YearWeek;
import bravevex.lonicera.util.DateUtils;

/**
 * Shows the dialog matching a date filter's type (year/month/week/quarter and their ranges,
 * or a day range) and reports the chosen range to the listener.
 */

public class DateRangeDialogController {

    /**
     * One field per picker kind, holding the last dialog of that kind. Each show method dismisses
     * the old one before replacing it, so at most one of each kind is open, and release dismisses
     * them all.
     */
    private YearDialog yearDialog;
    private YearRangeDialog yearRangeDialog;
    private MonthPickerDialog monthDialog;
    private MonthRangeDialog monthRangeDialog;
    private DateWeekDialog weekDialog;
    private DateWeekRangeDialog weekRangeDialog;
    private DateRangeDialog dayRangeDialog;
    private QuarterDialog quarterDialog;
    private DateQuarterRangeDialog quarterRangeDialog;
    private MultiSelectDialog typeListDialog;

    private final BaseActivity activity;
    /**
     * The filter last reported through notifyChanged, or the one given at construction; the type
     * pickers copy its values into a new filter of the same type.
     */
    private DateFilter currentRange;
    /**
     * Optional; notifyChanged skips the call while it is null.
     */
    private OnDateRangeChangedListener changeListener;
    // fiscal year config
    private final int fiscalStartMonth;
    private final int fiscalStartDay;

    public DateRangeDialogController(BaseActivity activity, DateFilter currentRange) {
        this.activity = activity;
        this.currentRange = currentRange;
        // read configuration of fiscal year
        AccountBook ab = this.activity.getCurrentAccountBook();
        // Read once here, so later account book changes do not reach an existing controller;
        // getCurrentAccountBook must not return null, since its result is read at once.
        this.fiscalStartMonth = ab.getYearStart();
        this.fiscalStartDay = ab.getMonthStart();
    }

    private void showDialogFor(final DateFilter range) {
        // Only the nine listed types have a picker; any other type throws
        // IllegalArgumentException, so fixed types must go straight to notifyChanged instead.
        switch (range.type) {
            case BY_MONTH:
                showMonthDialog(range);
                break;
            case BY_QUARTER:
                showQuarterDialog(range);
                break;
            case RANGE_QUARTER:
                showQuarterRangeDialog(range);
                break;
            case BY_YEAR:
                showYearDialog(range);
                break;
            case BY_WEEK:
                showWeekDialog(range);
                break;
            case RANGE_MONTH:
                showMonthRangeDialog(range);
                break;
            case RANGE_YEAR:
                showYearRangeDialog(range);
                break;
            case RANGE_WEEK:
                showWeekRangeDialog(range);
                break;
            case RANGE_DAY:
                showDayRangeDialog(range);
                break;
            default:
                throw new IllegalArgumentException("unknown date type:" + range.type);
        }
    }

    private void showYearDialog(final DateFilter range) {
        // A still-open year dialog is dismissed before a new one is made, so the field holds only
        // the newest.
        if (yearDialog != null) {
            yearDialog.dismiss();
        }
        yearDialog = new YearDialog(activity);
        // Seeds the picker with the filter's start time, so the year chosen before is shown.
        yearDialog.setDateMillis(range.getStartTime());
        yearDialog.setOnYearSelectListener(new YearDialog.OnYearSelectListener() {
            @Override
            public void onYearSelected(int year) {
                // fiscal year support
                long start = DateUtils.getFutureMonthOfYearMillis(year, fiscalStartMonth, fiscalStartDay);
                long end = DateUtils.getPreviousMonthDayMillisFrom(year, fiscalStartMonth, fiscalStartDay);
                // The same range object passed in is changed and reported, so the listener
                // receives the instance that showDialogFor was given.
                range.setStartTime(start);
                range.setEndTime(end);
                notifyChanged(range);
            }
        });
        yearDialog.show();
    }

    private void showMonthDialog(final DateFilter range) {
        if (monthDialog != null) {
            monthDialog.dismiss();
        }
        monthDialog = new MonthPickerDialog(activity);
        monthDialog.setDate(range.getStartTime());
        monthDialog.setOnMonthSelectedListener(new MonthPickerDialog.OnMonthSelectedListener() {
            @Override
            public void onMonthSelected(CalendarDay month) {
                // Covers the chosen month, from its startTimeMillis to its endTimeMillis.
                range.setStartTime(month.startTimeMillis());
                range.setEndTime(month.endTimeMillis());
                notifyChanged(range);
            }
        });
        monthDialog.show();
    }

    private void showWeekDialog(final DateFilter range) {
        if (weekDialog != null) {
            weekDialog.dismiss();
        }
        weekDialog = new DateWeekDialog(activity);
        weekDialog.setDateMillis(range.getStartTime());
        weekDialog.setOnWeekSelectListener(new DateWeekDialog.OnWeekSelectListener() {
            @Override
            public void onWeekSelected(YearWeek week) {
                // The same pattern for a week: the filter spans the week's startMillis to
                // endMillis.
                range.setStartTime(week.startMillis());
                range.setEndTime(week.endMillis());
                notifyChanged(range);
            }
        });
        weekDialog.show();
    }

    private void showYearRangeDialog(final DateFilter range) {
        if (yearRangeDialog != null) {
            yearRangeDialog.dismiss();
        }
        yearRangeDialog = new YearRangeDialog(activity);
        yearRangeDialog.setRangeByTime(range.getStartTime(), range.getEndTime());
        yearRangeDialog.setOnRangeSelectedListener(new YearRangeDialog.YearRangeListener() {
            @Override
            public void onYearRangeSelected(int startYear, int endYear) {
                // The start uses startYear and the end uses endYear with the same fiscal helpers
                // as showYearDialog, so a span of several years lines up with single fiscal years.
                long start = DateUtils.getFutureMonthOfYearMillis(startYear, fiscalStartMonth, fiscalStartDay);
                long end = DateUtils.getPreviousMonthDayMillisFrom(endYear, fiscalStartMonth, fiscalStartDay);
                range.setStartTime(start);
                range.setEndTime(end);
                notifyChanged(range);
            }
        });
        yearRangeDialog.show();
    }

    private void showMonthRangeDialog(final DateFilter range) {
        if (monthRangeDialog != null) {
            monthRangeDialog.dismiss();
        }
        monthRangeDialog = new MonthRangeDialog(activity);
        monthRangeDialog.setRange(range.getStartTime(), range.getEndTime());
        monthRangeDialog.setOnRangeSelectedListener(new MonthRangeDialog.OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(CalendarDay startMonth, CalendarDay endMonth) {
                // Start comes from the first month and end from the last, so the filter spans
                // every month between.
                range.setStartTime(startMonth.startTimeMillis());
                range.setEndTime(endMonth.endTimeMillis());
                notifyChanged(range);
            }
        });
        monthRangeDialog.show();
    }

    private void showWeekRangeDialog(final DateFilter range) {
        if (weekRangeDialog != null) {
            weekRangeDialog.dismiss();
        }
        weekRangeDialog = new DateWeekRangeDialog(activity);
        // The week range picker is seeded with both ends of the current filter.
        weekRangeDialog.setDateMillis(range.getStartTime(), range.getEndTime());
        weekRangeDialog.setOnRangeSelectedListener(new DateWeekRangeDialog.OnRangeSelectListener() {
            @Override
            public void onRangeSelected(YearWeek start, YearWeek end) {
                range.setStartTime(start.startMillis());
                range.setEndTime(end.endMillis());
                notifyChanged(range);
            }
        });
        weekRangeDialog.show();
    }

    private void showDayRangeDialog(final DateFilter range) {
        if (dayRangeDialog != null) {
            dayRangeDialog.dismiss();
        }
        dayRangeDialog = new DateRangeDialog(activity);
        dayRangeDialog.setRangeMillis(range.getStartTime(), range.getEndTime());
        dayRangeDialog.setOnRangeSelectedListener(new DateRangeDialog.OnRangeSelectedListener() {
            @Override
            public void onRangeSelected(SimpleDate start, SimpleDate end) {
                // The day range runs from the start of the first day to the end of the last day.
                range.setStartTime(start.getStartMillis());
                range.setEndTime(end.getEndMillis());
                notifyChanged(range);
            }
        });
        dayRangeDialog.show();
    }

    private void showQuarterRangeDialog(final DateFilter range) {
        if (quarterRangeDialog != null) {
            quarterRangeDialog.dismiss();
        }
        quarterRangeDialog = new DateQuarterRangeDialog(activity);
        // DateQuarterRangeDialog turns both times into quarters, widens its year rows if needed
        // and orders the ends, so start here is never after end.
        quarterRangeDialog.setRangeMillis(range.getStartTime(), range.getEndTime());
        quarterRangeDialog.setOnRangeListener(new DateQuarterRangeDialog.OnQuarterRangeListener() {
            @Override
            public void onRangeSelected(QuarterDate start, QuarterDate end) {
                range.setStartTime(start.startTimeMillis());
                range.setEndTime(end.endTimeMillis());
                notifyChanged(range);
            }
        });
        quarterRangeDialog.show();
    }

    private void showQuarterDialog(final DateFilter range) {
        if (quarterDialog != null) {
            quarterDialog.dismiss();
        }
        quarterDialog = new QuarterDialog(activity);
        // Only the start time picks the quarter shown.
        quarterDialog.setDate(range.getStartTime());
        quarterDialog.setOnQuarterSelectedListener(new QuarterDialog.OnQuarterSelectedListener() {
            @Override
            public void onQuarterSelected(QuarterDate quarter) {
                range.setStartTime(quarter.startTimeMillis());
                range.setEndTime(quarter.endTimeMillis());
                notifyChanged(range);
            }
        });
        quarterDialog.show();
    }

    private void notifyChanged(DateFilter range) {
        // Stored before the listener runs, so a listener that opens the type picker again already
        // sees this range for copying.
        currentRange = range;
        if (changeListener != null) {
            changeListener.onDateRangeChanged(this, range);
        }
    }

    /**
     * Show the dialog used to select the date type
     *
     * @param dateTypes Available date types
     */
    public void showTypePicker(List<StatDateRange> dateTypes) {
        if (typeListDialog != null) {
            typeListDialog.dismiss();
        }
        typeListDialog = new MultiSelectDialog(activity);
        // Items are shown single-choice; the handler casts the first selected item to
        // StatDateRange, so every item must be one.
        typeListDialog.setItems(dateTypes);
        typeListDialog.setSingleChoice();
        typeListDialog.setTitle(activity.getString(R.string.com_date_range));
        typeListDialog.setOnSelectedListener(new MultiSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(List<Displayable> selected) {
                // An empty selection leaves currentRange and the listener untouched.
                if (selected == null || selected.isEmpty()) {
                    return;
                }
                StatDateRange type = (StatDateRange) selected.get(0);
                // Each pick builds a new filter from the type, so currentRange itself is never
                // edited here; copyFrom only reads it into the new one.
                DateFilter range = type.toStatScope();
                if (type.isFixedRange()) {
                    // this range type are fixed, the dialog does not need to be shown.
                    notifyChanged(range);
                } else {
                    // inherit previous selected value
                    if (currentRange != null && currentRange.type == range.type) {
                        range.copyFrom(currentRange);
                    }
                    showDialogFor(range);
                }
            }
        });
        typeListDialog.show();
    }

    /**
     * Shows the dialog listing the scopes of the given ScopeSet for the user to select one of them.
     *
     * @param scopeSet the scopes to offer
     */
    public void showPickerFor(bravevex.lonicera.datefilter.range.ScopeSet scopeSet) {
        if (typeListDialog != null) {
            typeListDialog.dismiss();
        }
        typeListDialog = new MultiSelectDialog(activity);
        // The scope set decides which types are offered, but the handler below still casts to
        // StatDateRange, so getAvailableScopes must return StatDateRange items.
        List<? extends Displayable> items = scopeSet.getAvailableScopes();
        typeListDialog.setItems(items);
        typeListDialog.setSingleChoice();
        typeListDialog.setTitle(activity.getString(R.string.com_date_range));
        typeListDialog.setOnSelectedListener(new MultiSelectDialog.OnSelectedListener() {
            @Override
            public void onSelected(List<Displayable> selected) {
                if (selected == null || selected.isEmpty()) {
                    return;
                }
                // From here the flow matches showTypePicker: fixed types are reported at once, and
                // others open their picker with values carried over when the type is unchanged.
                StatDateRange type = (StatDateRange) selected.get(0);
                DateFilter range = type.toStatScope();
                if (type.isFixedRange()) {
                    // this range type are fixed, the dialog does not need to be shown.
                    notifyChanged(range);
                } else {
                    // inherit previous selected value
                    if (currentRange != null && currentRange.type == range.type) {
                        range.copyFrom(currentRange);
                    }
                    showDialogFor(range);
                }
            }
        });
        typeListDialog.show();
    }

    /**
     * Dismisses whichever picker dialogs are still open.
     */
    public void release() {
        // All ten dialog fields are checked. The fields keep their references after dismissal, so
        // a later show call dismisses the old dialog again before replacing it.
        Dialog[] dialogs = {yearDialog, yearRangeDialog, monthDialog, monthRangeDialog, weekDialog, weekRangeDialog,
                dayRangeDialog, quarterDialog, quarterRangeDialog, typeListDialog};
        for (Dialog dialog : dialogs) {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Replaces any earlier listener; null turns notifications off.
     */
    public void setOnChangeListener(OnDateRangeChangedListener onChangeListener) {
        this.changeListener = onChangeListener;
    }

    /**
     * Listeners that will be notified of changes to the date range.
     */
    public interface OnDateRangeChangedListener {
        /**
         * Receives the updated filter; for picker types it is the same object passed to
         * showDialogFor, changed in place.
         */
        void onDateRangeChanged(DateRangeDialogController controller, DateFilter newRange);
    }

}
