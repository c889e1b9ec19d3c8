/*
 * Builds the expense editor page. newInstance packs the transaction into the argument bundle.
 * initViews marks the transaction as an expense before onBeforeLoad runs. onRefresh fills the
 * attribute list in display order, with time, project, merchant, tag and recorded rows added only
 * when the matching setting is on.
 */
package bravevex.lonicera.activity.transactions.add;

import android.os.Bundle;

import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * 支出流水编辑页
 */
public class ExpenseAddFragment extends TransactionAddFragment {

    /**
     * The transaction goes in as a Serializable under the key "t", so anything reading these
     * arguments must use the same key.
     */
    public static ExpenseAddFragment newInstance(Transaction transaction) {
        ExpenseAddFragment fragment = new ExpenseAddFragment();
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
        // Unlike the income and transfer pages, this page adds a budget row, placed between tags
        // and refund.
        attrListView.addItem(createBudgetAttr());
        attrListView.addItem(createRefundAttr());
        if (getSettings().isDisplayRecorded()) {
            attrListView.addItem(createRecordedAttr());
        }
    }

    @Override
    public void initViews() {
        super.initViews();
        // Set before onBeforeLoad, so onBeforeLoad runs with the type already EXPENSE.
        transaction.type = TransactionType.EXPENSE;
        onBeforeLoad();
    }
}
