/*
 * Builds the editor form for a recurring income. It uses the same row order and the same optional
 * project, merchant and tag rows as the expense form, but adds no budget row. initViews marks the
 * transaction as income before onBeforeLoad() runs.
 */
package bravevex.lonicera.activity.cycle;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * 添加周期收入页面
 *
 */
public class CycleIncomeFragment extends CycleTransactionEditFragment {

    /**
     * The transaction goes into the arguments bundle under "t", as in the other two editor
     * fragments, so it survives fragment recreation.
     */
    public static CycleIncomeFragment newInstance(Transaction transaction) {
        CycleIncomeFragment fragment = new CycleIncomeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("t", transaction);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected void onRefresh() {
        attrListView.addItem(createImageAttr());
        attrListView.addItem(createRateAttr());
        attrListView.addItem(createStartDateAttr());
        attrListView.addItem(createRepeatCycleAttr());
        attrListView.addItem(createRepeatTimesAttr());
        attrListView.addItem(createCategoryAttr());
        attrListView.addItem(createAccountAttr());
        attrListView.addItem(createAccountRateAttr());

        // Each optional row depends on its own display setting, so turning one off only drops that
        // row and leaves the order of the rest unchanged.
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
    }

    @Override
    public void initViews() {
        super.initViews();

        // The type is set after super.initViews() and before onBeforeLoad(), so preparation
        // sees income.
        transaction.type = TransactionType.INCOME;
        onBeforeLoad();
    }
}
