/*
 * Lets the user re-enter an account's holdings and saves a cost computed from them. On a fresh
 * start the account comes from the intent with quantity, profit, cost and cost price zeroed; on
 * recreation it and the chosen net value come back from the saved Bundle. Group 4 (quantity,
 * profit, net value) is shown only for net-value accounts and group 5 (cost price, quantity) only
 * for cost-price accounts, and both quantity rows edit the same holdingQuantity. Each dialog
 * callback writes into the account and calls refreshItems. saveHoldings turns the inputs into
 * account.cost, writes it with AccountDao.update and closes the screen.
 */
package bravevex.lonicera.activity.account;


import bravevex.lonicera.R;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import java.util.Collections;
import java.util.List;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.GroupingView;

import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.util.CollectionUtils;

/**
 * 编辑账户持仓的界面
 *
 */
public class EditHoldingsActivity extends TitleActivity {
    private GroupingView groupingView;

    private Account account;
    /**
     * The net value the cost is computed from. It is null until one is picked or defaulted, and
     * saving a net-value account is refused while it stays null.
     */
    private DateTime selectedNetValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_holdings);
        restoreState(savedInstanceState);
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (account != null) {
                // The keys written here must match the ones read in restoreState.
                outState.putSerializable("account", account);
            }
            if (selectedNetValue != null) {
                outState.putSerializable("selectNetValue", selectedNetValue);
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A missing key reads back as null, so selectedNetValue stays null if none was chosen.
            // The zeroing below is skipped on this path, which keeps the values entered before
            // recreation.
            account = (Account) savedInstanceState.getSerializable("account");
            selectedNetValue = (DateTime) savedInstanceState.getSerializable("selectNetValue");
        } else {
            account = (Account) getIntent().getSerializableExtra("account");
            //这些数值在这个界面重新填写，先清零
            account.holdingQuantity = 0;
            account.holdingProfit = 0;
            account.cost = 0;
            account.costPrice = 0;
            if (account.isNetValueType()) {
                //默认选择列表中最后一个净值
                if (account.netValues != null && !account.netValues.isEmpty()) {
                    // With no net values this stays null, which later blocks saving.
                    selectedNetValue = account.netValues.get(account.netValues.size() - 1);
                }
            }
        }
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.edit_holdings);

        Button saveButton = (Button) findViewById(R.id.save_btn);
        saveButton.setBackground(DrawableFactory.createGreenButtonBackground());
        saveButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                saveHoldings();
            }
        });

        groupingView = (GroupingView) findViewById(R.id.grouping_view);
        groupingView.setActivity(this);
        groupingView.setShowHelp(true);
        groupingView.setSwitchNotChanged(true);
        groupingView.setFooter(getString(R.string.edit_holdings_footer));
        addHoldingsItems();
        addCostItems();
        groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
            @Override
            public void onItemClick(GroupingView.Item item) {
                // Both are called for every click. Each checks the group and item ids, so only the
                // matching one opens a dialog.
                editHoldingsItem(item);
                editCostItem(item);
            }
        });
        refreshItems();
    }

    private void addHoldingsItems() {
        groupingView.addItem(4, 1, R.string.holding_quantity, 0, null, getHoldingsHint(R.string.item_quantity));
        groupingView.addItem(4, 2, R.string.holding_profit, 0, null, getHoldingsHint(R.string.item_profit));
        // This row is picked from a list, so it uses the select hint. It also carries
        // net_value_help, the same text saveHoldings shows when no net value is chosen.
        groupingView.addItem(4, 3, R.string.net_value, R.string.net_value_help, null, getCostHint(R.string.item_net_value));
    }

    private String getHoldingsHint(int stringRes) {
        return formatText(R.string.hint_input_format, stringRes);
    }

    private void updateHoldingsItems() {
        if (!account.isNetValueType()) {
            groupingView.collapseGroup(4);
            return;
        }
        groupingView.expandGroup(4);

        // Quantity and profit show two decimals. The net value shows four, followed by its date in
        // parentheses.
        groupingView.setItemValue(4, 1, account.holdingQuantity == 0 ? null : MoneyFormatter.formatNumber(account.holdingQuantity, 2));
        groupingView.setItemValue(4, 2, account.holdingProfit == 0 ? null : MoneyFormatter.formatNumber(account.holdingProfit, 2));
        groupingView.setItemValue(4, 3, selectedNetValue == null ? "" : MoneyFormatter.formatNumber(selectedNetValue.value, 4) + "(" + selectedNetValue.formatDate("-", true) + ")");
    }

    private void addCostItems() {
        groupingView.addItem(5, 1, R.string.cost_price, 0, null, getHoldingsHint(R.string.item_cost_price));
        groupingView.addItem(5, 2, R.string.quantity, 0, null, getHoldingsHint(R.string.item_holding_quantity));
    }

    private String getCostHint(int stringRes) {
        return formatText(R.string.hint_select_format, stringRes);
    }

    private void updateCostItems() {
        if (!account.isCostPriceType()) {
            groupingView.collapseGroup(5);
            return;
        }
        groupingView.expandGroup(5);

        groupingView.setItemValue(5, 1, account.costPrice == 0 ? null : MoneyFormatter.formatNumber(account.costPrice, 4));
        groupingView.setItemValue(5, 2, account.holdingQuantity == 0 ? null : MoneyFormatter.formatNumber(account.holdingQuantity, 2));
    }

    private void editHoldingsItem(GroupingView.Item item) {
        if (item.groupId == 4 && item.itemId == 1) {
            showAmountDialog(item.title, 0, 0, null,
                    account.holdingQuantity == 0 ? null : account.holdingQuantity,
                    new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double value) {
                            // The sign is dropped, so an entry of -100 is stored as 100. Profit
                            // below keeps its sign, so a loss can be entered.
                            account.holdingQuantity = Math.abs(value);
                            refreshItems();
                        }
                    });
        } else if (item.groupId == 4 && item.itemId == 2) {
            showAmountDialog(item.title, 0, 0, getString(R.string.amount_dialog_hint),
                    account.holdingProfit == 0 ? null : account.holdingProfit,
                    new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double value) {
                            account.holdingProfit = value;
                            refreshItems();
                        }
                    });
        } else if (item.groupId == 4 && item.itemId == 3) {
            // The list from CollectionUtils.limit with 30 is reversed, and the chosen index is
            // read back from that same reversed list. This way the displayed entry and the stored
            // DateTime always match.
            final List<DateTime> netValues = CollectionUtils.limit(account.netValues, 30);
            if (!netValues.isEmpty()) {
                Collections.reverse(netValues);
            }
            String[] values = new String[netValues.size()];
            for (int i = 0; i < netValues.size(); i++) {
                DateTime dateTime = netValues.get(i);
                values[i] = MoneyFormatter.formatNumber(dateTime.value, 4) + "(" + dateTime.formatDate("-", true) + ")";
            }
            showChoiceDialog(item.title, values, new BaseActivity.ChoiceListener() {
                @Override
                public void onChoice(String value, int index) {
                    selectedNetValue = netValues.get(index);
                    refreshItems();
                }
            });
        }
    }

    private void editCostItem(GroupingView.Item item) {
        if (item.groupId == 5 && item.itemId == 1) {
            showAmountDialog(item.title, 0, 0, getString(R.string.amount_dialog_hint),
                    account.costPrice == 0 ? null : account.costPrice,
                    new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double value) {
                            // Cost price keeps whatever sign is entered, unlike quantity.
                            account.costPrice = value;
                            refreshItems();
                        }
                    });
        } else if (item.groupId == 5 && item.itemId == 2) {
            showAmountDialog(item.title, 0, 0, null,
                    account.holdingQuantity == 0 ? null : account.holdingQuantity,
                    new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double value) {
                            // Writes the same field as the quantity row of group 4, so both rows
                            // always show one value.
                            account.holdingQuantity = Math.abs(value);
                            refreshItems();
                        }
                    });
        }
    }

    private void refreshItems() {
        updateHoldingsItems();
        updateCostItems();
        // Both update methods only set values and expand or collapse groups. render comes last,
        // after both groups hold their values.
        groupingView.render();
    }

    private void saveHoldings() {
        if (account.isNetValueType()) {
            if (selectedNetValue == null) {
                showMessageDialog(R.string.net_value, R.string.net_value_help);
                return;
            }
            // The profit is taken out of the market value. For example, 1000 units at 1.2345 with
            // a profit of 234.5 give 1234.5 - 234.5 = 1000 as the cost. The profit is then reset
            // to 0, since it is now folded into the cost.
            account.cost = account.holdingQuantity * selectedNetValue.value - account.holdingProfit;
            account.holdingProfit = 0;
        } else {
            // Every account that is not net-value type takes this branch. A cost price of 10.5 and
            // 200 units give a cost of 2100. If cost price was never entered after the zeroing,
            // the cost is 0.
            account.cost = account.costPrice * account.holdingQuantity;
            account.holdingProfit = 0;
        }
        // Seconds since the epoch, narrowed to int.
        account.modifyTime = (int) (System.currentTimeMillis() / 1000);

        // The account is saved before refreshAll and finish run, so the stored row already holds
        // the new cost when they do.
        AccountDao.update(getBackupDatabase(), account);
        refreshAll(true);
        finish();
    }

}
