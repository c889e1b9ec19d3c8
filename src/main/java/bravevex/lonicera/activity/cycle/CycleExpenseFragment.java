/*
 * Builds the editor form for a recurring expense. newInstance stores the transaction in the
 * arguments bundle under "t"; initViews marks it as an expense and then runs onBeforeLoad().
 * onRefresh fills the attribute list in a fixed order: the schedule rows come early, project,
 * merchant and tag appear only when their settings are on, and a budget row is always last.
 */
package bravevex.lonicera.activity.cycle;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * 添加周期支出页面
 *
 */
public class CycleExpenseFragment extends CycleTransactionEditFragment {

    /**
     * Arguments set with setArguments are kept by the framework when the fragment is recreated,
     * unlike constructor parameters.
     */
    public static CycleExpenseFragment newInstance(Transaction transaction) {
        CycleExpenseFragment fragment = new CycleExpenseFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("t", transaction);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void onRefresh() {
        // Rows show in the order they are added. Image and rate come first, then start date,
        // repeat cycle and repeat count, then category and account.
        attrListView.addItem(createImageAttr());
        attrListView.addItem(createRateAttr());
        attrListView.addItem(createStartDateAttr());
        attrListView.addItem(createRepeatCycleAttr());
        attrListView.addItem(createRepeatTimesAttr());
        attrListView.addItem(createCategoryAttr());
        attrListView.addItem(createAccountAttr());
        attrListView.addItem(createAccountRateAttr());

        if (getSettings().isDisplayProject()) {
            attrListView.addItem(createProjectAttr());
        }

        if (getSettings().isDisplayMerchant()) {
            attrListView.addItem(createMerchantAttr());
        }

        attrListView.addItem(createNotesAttr());

        if (getSettings().isDisplayTag()) {
            attrListView.addItem(createTagAttr());
        }

        // The budget row is the one row in this form that the income form does not add.
        attrListView.addItem(createBudgetAttr());
    }

    @Override
    public void initViews() {
        super.initViews();

        // The type is set after super.initViews() and before onBeforeLoad(), so preparation
        // sees an expense.
        transaction.type = TransactionType.EXPENSE;
        onBeforeLoad();
    }
}
