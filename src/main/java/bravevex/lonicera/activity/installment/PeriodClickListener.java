/*
 * Opens the activity's single-date dialog when a period's date cell is tapped, and passes the
 * picked date to a PeriodEditListener that reads this listener's adapter, row and date.
 */
package bravevex.lonicera.activity.installment;


import bravevex.lonicera.R;
import android.view.View;

import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.model.DateTime;

public class PeriodClickListener extends ThrottledClickListener {

    public final RepayPlanActivity.PeriodRowAdapter rowAdapter;

    public final int row;

    public final DateTime date;

    /**
     * 构造方法
     */
    public PeriodClickListener(RepayPlanActivity.PeriodRowAdapter rowAdapter, int row, DateTime date) {
        super();
        this.rowAdapter = rowAdapter;
        this.row = row;
        this.date = date;
    }

    @Override
    public void onThrottledClick(View view) {
        // The title number is row + 1 + adapter offset + the installment's periodOffset; row 0
        // with offset 2 and periodOffset 0 reads period 3.
        rowAdapter.getOuter().showDateDialog(rowAdapter.getOuter().getString(R.string.period_number, row + 1 + RepayPlanActivity.PeriodRowAdapter.getOffset(rowAdapter) + RepayPlanActivity.getPlan(rowAdapter.getOuter()).periodOffset), date,
                new PeriodEditListener(PeriodClickListener.this));
    }

}
