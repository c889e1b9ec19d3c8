/*
 * Builds the transfer editor page. newInstance packs the transaction into the argument bundle.
 * initViews marks the transaction as a transfer before onBeforeLoad runs. onRefresh lays out
 * transfer-out and transfer-in accounts, each followed by its rate row, in place of the single
 * account row. It also adds a charge row with explicit ids, plus optional rows driven by user
 * settings.
 */
package bravevex.lonicera.activity.transactions.add;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * 转账流水编辑页
 */
public class TransferAddFragment extends TransactionAddFragment {

    /**
     * The transaction goes in as a Serializable under the key "t", matching the other editor
     * pages.
     */
    public static TransferAddFragment newInstance(Transaction transaction) {
        TransferAddFragment fragment = new TransferAddFragment();
        Bundle args = new Bundle();
        args.putSerializable("t", transaction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onRefresh() {
        attrListView.addItem(createImageAttr());
        attrListView.addItem(createRateAttr());
        attrListView.addItem(createCategoryAttrView());
        // The outgoing account row drops its divider, so it sits directly against its rate row.
        attrListView.addItem(createTransferOutAttr().setDivider(false));
        attrListView.addItem(createTransferOutRateAttr());
        attrListView.addItem(createTransferInAttr());
        attrListView.addItem(createTransferInRateAttr());
        attrListView.addItem(createDateAttr());

        if (getSettings().isDisplayTransactionTime()) {
            attrListView.addItem(createTimeAttr());
        }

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

        // The fee row is given item id 1 and group id 2 explicitly; AttrItem2 callers read them
        // through getItemId and getGroupId.
        AttrItem feeItem = createChargeAttr();
        feeItem.setItemId(1);
        feeItem.setGroupId(2);
        attrListView.addItem(feeItem);

        if (getSettings().isDisplayRecorded()) {
            attrListView.addItem(createRecordedAttr());
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        // Set before onBeforeLoad, so onBeforeLoad runs with the type already TRANSFER.
        transaction.type = TransactionType.TRANSFER;
        onBeforeLoad();
    }
}
