/*
 * Builds the editor form for a recurring transfer. After the schedule rows it shows the
 * transfer-out and transfer-in accounts, each with its own rate row, then the optional project,
 * merchant and tag rows, notes, and a handling-charge row last. It is the only one of the three
 * recurring forms that adds the charge row. initViews marks the transaction as a transfer before
 * onBeforeLoad() runs.
 */
package bravevex.lonicera.activity.cycle;

import android.os.Bundle;

import bravevex.lonicera.activity.transactions.add.AttrItem;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * 添加周期转账页面
 *
 */
public class CycleTransferFragment extends CycleTransactionEditFragment {

    /**
     * Stores the transaction under "t", the same key the expense and income fragments use.
     */
    public static CycleTransferFragment newInstance(Transaction transaction) {
        CycleTransferFragment fragment = new CycleTransferFragment();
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
        // Transfers use a pair of out and in account rows, each with its own rate row, where the
        // other forms use a single account row.
        attrListView.addItem(createTransferOutAttr());
        attrListView.addItem(createTransferOutRateAttr());
        attrListView.addItem(createTransferInAttr());
        attrListView.addItem(createTransferInRateAttr());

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

        // This is the base class's overridden charge row, so it edits the recurring fixed charge
        // (fixedAmount and amount2).
        AttrItem chargeAttr = createChargeAttr();
        chargeAttr.setItemId(4);
        chargeAttr.setGroupId(0);
        attrListView.addItem(chargeAttr);

    }

    @Override
    public void initViews() {
        super.initViews();

        // The type is set after super.initViews() and before onBeforeLoad(), so preparation
        // sees a transfer.
        transaction.type = TransactionType.TRANSFER;

        onBeforeLoad();
    }
}
