/*
 * Checks a date picked for one period against that period's neighbours. If it fits, the date is
 * written into every candidate schedule and the live pages are refreshed. The period number is the
 * click listener's row plus 1 plus its adapter's offset, and the neighbour dates come from the
 * adapter's own schedule.
 */
package bravevex.lonicera.activity.installment;


import bravevex.lonicera.R;
import bravevex.lonicera.widget.SingleDateDialog;

import bravevex.lonicera.model.DateTime;
import unnamed.Installment;

public class PeriodEditListener implements SingleDateDialog.OnDateSetListener {

    public final PeriodClickListener clickListener;

    public PeriodEditListener(PeriodClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onDateSet(SingleDateDialog picker, int year, int month, int dayOfMonth) {
        DateTime pre = null;
        DateTime next = null;
        // For row 0 with offset 2 the edited period is 3, so prePeriod is 2 and nextPeriod is 4.
        int prePeriod = clickListener.row + 1 + RepayPlanActivity.PeriodRowAdapter.getOffset(clickListener.rowAdapter) - 1;
        int nextPeriod = clickListener.row + 1 + RepayPlanActivity.PeriodRowAdapter.getOffset(clickListener.rowAdapter) + 1;
        // Period 1 has no predecessor and the last period has no successor, so that side stays
        // null and is not checked.
        if (prePeriod >= 1) {
            pre = RepayPlanActivity.PeriodRowAdapter.getPlan(clickListener.rowAdapter).getDate(prePeriod);
        }
        if (nextPeriod <= RepayPlanActivity.PeriodRowAdapter.getPlan(clickListener.rowAdapter).getPeriodCount()) {
            next = RepayPlanActivity.PeriodRowAdapter.getPlan(clickListener.rowAdapter).getDate(nextPeriod);
        }
        DateTime edit = new DateTime(year, month, dayOfMonth);
        // The new date must fall strictly between its neighbours, so an equal date is rejected
        // too; the alert shows the allowed range and nothing changes.
        if ((pre != null && edit.compareTo(pre) <= 0) || (next != null && edit.compareTo(next) >= 0)) {
            clickListener.rowAdapter.getOuter().showAlertDialog(clickListener.rowAdapter.getOuter().getString(R.string.invalid_date),
                    clickListener.rowAdapter.getOuter().getString(R.string.period_date_out_of_range, clickListener.row + 1 + RepayPlanActivity.PeriodRowAdapter.getOffset(clickListener.rowAdapter), prePeriod, nextPeriod));

            return;
        }

        // Every candidate gets the same date for this period number, so all candidates share it.
        for (Installment.RepayPlan item : RepayPlanActivity.getPeriods(clickListener.rowAdapter.getOuter())) {
            item.setDate(clickListener.row + 1 + RepayPlanActivity.PeriodRowAdapter.getOffset(clickListener.rowAdapter), edit);
        }
        RepayPlanActivity.getPagerAdapter(clickListener.rowAdapter.getOuter()).notifyViewsChanged();
    }


}
