/*
 * Exercises the investment screens end to end on the current book's database. Helpers add an
 * account through the Accounts tab, give it an investment type, and launch a screen with that
 * account and a buy or sell flag in the intent. They type amounts into the value dialogs and pick
 * accounts from the picker dialogs, then tap the first title action to save. Each test reads the
 * saved transactions, the linked fee and profit records, the holdings or the recurring plans back
 * through the DAOs and checks the amounts. The helpers call Screens.settle after each step so
 * queued work ends before the next step or read.
 */
package bravevex.lonicera.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.CycleTransactionDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.dao.TransactionLinkDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.HandlingChargeType;
import bravevex.lonicera.model.InvestType;
import bravevex.lonicera.model.RecurringTransaction;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Stock, fund and deposit accounts: trades with their fee and profit records and holdings,
 * dividends, withdrawals and fund plans, each saved on the book's database.
 */
@RunWith(RobolectricTestRunner.class)
public class InvestTest {

    /**
     * Every DAO read and write here goes to the database of the book currently set on the
     * application, so the tests see what the screens just saved.
     */
    static SQLiteDatabase db() {
        return LoniceraApplication.getInstance().getDatabase();
    }

    /** An account added on the Accounts tab, then made an investment account of the given kind. */
    static Account account(MainActivity main, AccountType type, String name, String balance, InvestType investType) {
        // The account is created through the UI first, and its name is the only key back to the
        // new row, so each test gives every account a distinct name.
        AccountsTest.add(main, R.id.add_tv, type, name, balance);
        Account account = AccountDao.findByName(db(), name);
        account.investType = investType;
        AccountDao.update(db(), account);
        // Reads the account back after the update so the caller holds the row as stored, not the
        // object it edited.
        return AccountDao.findById(db(), account.id);
    }

    /**
     * The account and the trade direction travel under the extras "account" and "isBuy". The
     * dividend, withdrawal, fund plan and holdings screens get isBuy too, always true here.
     */
    static <T extends Activity> T open(Class<T> screen, Account account, boolean isBuy) {
        return Screens.settle(Robolectric.buildActivity(screen,
                new Intent().putExtra("account", account).putExtra("isBuy", isBuy)).setup().get());
    }

    /** Types the amount into the dialog that the row with the given title opens. */
    static void amount(Activity screen, String title, String value) {
        // The title must match the row's text exactly, which is why callers build it with joinText
        // from the same string resources.
        Screens.click(screen.findViewById(R.id.grouping_view), title);
        // Takes the dialog that the row click just showed, so this must follow the click directly.
        Dialog dialog = Screens.dialog();
        ((EditText) dialog.findViewById(R.id.value_et)).setText(value);
        dialog.findViewById(R.id.done_tv).performClick();
        Screens.settle(screen);
    }

    static void pick(Activity screen, String title, String account) {
        Screens.click(screen.findViewById(R.id.grouping_view), title);
        // Clicks the entry whose text is the account name, searching the picker dialog's whole
        // window.
        Screens.click(Screens.dialog().getWindow().getDecorView(), account);
        Screens.settle(screen);
    }

    static Transaction latest(long accountId) {
        // Asks for a single transaction, and the tests treat it as the most recent one. If the
        // account has none, list.get(0) throws and the test fails here.
        List<Transaction> list = TransactionDao.listByAccount(db(), accountId, 1);
        return list.get(0);
    }

    @Test
    public void stockTradesMoveCashHoldingsFeesAndProfit() {
        MainActivity main = Screens.main(1).get();
        AccountsTest.add(main, R.id.add_tv, AccountType.CASH, "Broker cash", "5000");
        // The stock account is added on a fresh main screen reached through Screens.back, after
        // the cash account was added on the first one.
        Account stock = account(Screens.back(Screens.main(1)), AccountType.INVEST, "ACME", "0", InvestType.STOCK);

        BaseActivity buy = open(AddStockTransactionActivity.class, stock, true);
        String action = buy.getString(R.string.invest_buy);
        // A price of 10 times 100 shares gives the 1000 checked on the transfer below.
        amount(buy, buy.joinText(action, R.string.price), "10");
        amount(buy, buy.joinText(action, buy.getString(R.string.invest_shares)), "100");
        pick(buy, buy.getString(R.string.pay_account), "Broker cash");
        // The first title action saves, and the screen finishing shows that the save went through.
        Screens.titleAction(buy, 0).performClick();
        assertTrue(buy.isFinishing());

        Transaction bought = latest(stock.id);
        // A purchase is stored as a transfer out of the paying cash account into the stock
        // account.
        assertEquals(TransactionType.TRANSFER, bought.type);
        assertEquals(1000, bought.amount, 0);
        assertEquals(AccountDao.findByName(db(), "Broker cash").id, bought.outAccountId);
        Transaction fee = TransactionLinkDao.findLinkedTransaction(db(), bought.id, HandlingChargeType.HANDING_CHARGE);
        assertNotNull(fee);
        // The fee is a linked record kept negative as money paid. At 1000 it is the minimum of 5
        // that the sale's profit below also relies on.
        assertEquals(-5, fee.amount, 0);
        stock = AccountDao.findById(db(), stock.id);
        assertEquals(100, stock.holdingQuantity, 0);
        // 100 shares at a cost price of exactly 10 shows that the fee of 5 is not counted in the
        // cost price.
        assertEquals(10, stock.costPrice, 0);

        BaseActivity sell = open(AddStockTransactionActivity.class, stock, false);
        action = sell.getString(R.string.invest_sell);
        amount(sell, sell.joinText(action, R.string.price), "12");
        // Sells half the shares at 12: 50 times 12 is the 600 checked on the sale.
        amount(sell, sell.joinText(action, sell.getString(R.string.invest_shares)), "50");
        Screens.titleAction(sell, 0).performClick();

        // after the close both trades are dated 14:00, so the sale is told from the purchase by its id
        Transaction sold = null;
        // Scans up to 10 of the account's transactions and keeps the transfer whose id is not the
        // purchase's.
        for (Transaction t : TransactionDao.listByAccount(db(), stock.id, 10)) {
            if (t.type == TransactionType.TRANSFER && t.id != bought.id) {
                sold = t;
            }
        }
        assertNotNull(sold);
        assertEquals(600, sold.amount, 0);
        // 600 less the minimum fee of 5 less the cost of 50 shares at 10
        assertEquals(95, TransactionLinkDao.findLinkedTransaction(db(), sold.id, HandlingChargeType.PL).amount, 0);
        stock = AccountDao.findById(db(), stock.id);
        assertEquals(50, stock.holdingQuantity, 0);
        // The cost falls to the 50 remaining shares at 10, that is 500; the sale's profit leaves
        // it unchanged.
        assertEquals(500, stock.cost, 0);
    }

    @Test
    public void dividendsWithdrawalsAndFundPlansAreSaved() {
        MainActivity main = Screens.main(1).get();
        AccountsTest.add(main, R.id.add_tv, AccountType.DEBIT, "Salary card", "0");
        Account fund = account(Screens.back(Screens.main(1)), AccountType.INVEST, "Index fund", "0", InvestType.FUND);
        // The deposit starts at 1000, which the withdrawal below moves out whole as principal.
        Account deposit = account(Screens.back(Screens.main(1)), AccountType.DEBIT, "Term deposit", "1000", InvestType.DEPOSIT);
        long card = AccountDao.findByName(db(), "Salary card").id;

        BaseActivity dividend = open(AddDividendActivity.class, fund, true);
        amount(dividend, dividend.joinText(R.string.dividend, R.string.amount), "30");
        pick(dividend, dividend.getString(R.string.in_account), "Salary card");
        Screens.titleAction(dividend, 0).performClick();
        // The dividend is saved as income on the chosen card, not on the fund account.
        Transaction cash = latest(card);
        assertEquals(TransactionType.INCOME, cash.type);
        assertEquals(30, cash.amount, 0);

        // a fixed deposit is withdrawn whole, and closed
        BaseActivity withdraw = open(AddWithdrawActivity.class, deposit, true);
        amount(withdraw, withdraw.joinText(R.string.amount_prefix, R.string.interest), "20");
        pick(withdraw, withdraw.getString(R.string.target_account), "Salary card");
        Screens.titleAction(withdraw, 0).performClick();
        assertTrue(AccountDao.findById(db(), deposit.id).closed);
        // the principal moves to the card and the interest is income on it
        double principal = 0;
        double interest = 0;
        // Looks at the card's three most recent transactions: the dividend of 30, the principal
        // transfer and the interest. Matching on 20 tells the interest apart from the dividend.
        for (Transaction t : TransactionDao.listByAccount(db(), card, 3)) {
            if (t.type == TransactionType.TRANSFER) {
                principal = t.amount;
            } else if (t.amount == 20) {
                interest = t.amount;
            }
        }
        assertEquals(1000, principal, 0);
        assertEquals(20, interest, 0);

        BaseActivity plan = open(AddFundPlanActivity.class, fund, true);
        amount(plan, plan.joinText(R.string.fund_plan, R.string.amount), "500");
        Screens.titleAction(plan, 0).performClick();
        List<RecurringTransaction> plans = CycleTransactionDao.listAll(db());
        // The last plan in the DAO's list is taken as the one just saved.
        RecurringTransaction saved = plans.get(plans.size() - 1);
        assertEquals(500, saved.amount, 0);
        assertEquals(fund.id, saved.inAccountId);
        // Only the amount was typed, so the count of 12 is what the plan screen sets by itself.
        assertEquals(12, saved.maxCount);
    }

    @Test
    public void holdingsAreEditedAndKept() {
        Account stock = account(Screens.main(1).get(), AccountType.INVEST, "ACME", "0", InvestType.STOCK);
        BaseActivity holdings = open(EditHoldingsActivity.class, stock, true);
        // A cost price of 2.5 times 200 shares gives the cost of 500 checked below.
        amount(holdings, holdings.getString(R.string.cost_price), "2.5");
        amount(holdings, holdings.getString(R.string.quantity), "200");
        holdings.findViewById(R.id.save_btn).performClick();
        stock = AccountDao.findById(db(), stock.id);
        assertEquals(200, stock.holdingQuantity, 0);
        assertEquals(500, stock.cost, 0);
    }

    @Test
    public void deletedAccountIsRestored() {
        AccountsTest.add(Screens.main(1).get(), R.id.add_tv, AccountType.CASH, "Old wallet", "10");
        Account account = AccountDao.findByName(db(), "Old wallet");
        // Setting the account invisible through the DAO puts it on the deleted-account list
        // without using the UI.
        AccountDao.updateVisibility(db(), account.id, bravevex.lonicera.model.Visibility.INVISIBLE);
        DeletedAccountListActivity deleted = Screens.settle(Robolectric.buildActivity(DeletedAccountListActivity.class).setup().get());
        // The row's delete_tv followed by the dialog's confirm makes the account visible again, as
        // the assertion checks.
        Screens.row(deleted.findViewById(R.id.list_view), "Old wallet").findViewById(R.id.delete_tv).performClick();
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        assertEquals(bravevex.lonicera.model.Visibility.VISIBLE, AccountDao.findById(db(), account.id).visibility);
    }
}
