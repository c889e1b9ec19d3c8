/*
 * Builds the income editor page. newInstance packs the transaction into the argument bundle.
 * initViews marks the transaction as income before onBeforeLoad runs. onRefresh fills the
 * attribute list in display order, with optional rows depending on user settings. The row set
 * matches the expense page except that no budget row is added.
 */
package bravevex.lonicera.activity.transactions.add;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * 收入流水编辑页
 */
public class IncomeAddFragment extends TransactionAddFragment {

    /**
     * The transaction goes in as a Serializable under the key "t", so anything reading these
     * arguments must use the same key.
     */
    public static IncomeAddFragment newInstance(Transaction transaction) {
        IncomeAddFragment fragment = new IncomeAddFragment();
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
        // The account row has its divider turned off, so it sits directly against the account rate
        // row that follows.
        attrListView.addItem(createAccountAttr().setDivider(false));
        attrListView.addItem(createAccountRateAttr());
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
        // Refund follows notes or tags directly; there is no budget row on this page.
        attrListView.addItem(createRefundAttr());
        if (getSettings().isDisplayRecorded()) {
            attrListView.addItem(createRecordedAttr());
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        // Set before onBeforeLoad, so onBeforeLoad runs with the type already INCOME.
        transaction.type = TransactionType.INCOME;
        onBeforeLoad();
    }
}
