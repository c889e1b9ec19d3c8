/*
 * Tests the calculator's currency picker and the currency chooser. The first test adds Chinese
 * Yuan through the chooser, books an expense of 71 in it, and checks that the sums are converted
 * into the USD wallet and the Home total. The second opens the chooser under a Canadian English
 * locale and reads the order of the first ten currencies. Screens carried over between activities,
 * such as calculator to chooser to calculator, are linked through `Screens.next` and
 * `Screens.returnResult`.
 */
package bravevex.lonicera.activity.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Opened;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.Visibility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The currency choosers: a currency added to the calculator's picker through the chooser, an
 * expense in it, and the sums in the book's currency.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyChooserTest {

    @Test
    public void anExpenseInAnotherCurrencyCountsInTheBaseCurrency() {
        ActivityController<MainActivity> controller = Screens.main(0);
        MainActivity main = controller.get();
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        // The wallet starts at 100 in USD. Its later balance of 90 shows that the CNY expense was
        // converted before it was deducted.
        AccountDao.insert(db, new Account(db, 1, "Wallet", AccountType.CASH, 100, Visibility.VISIBLE, "USD"));
        main.findViewById(R.id.fab).performClick();
        ActivityController<CalculatorActivity> calcController = Opened.next(main, CalculatorActivity.class);
        CalculatorActivity calc = calcController.get();
        // Tapping the currency field opens the picker dialog. Its "add currency" entry starts the
        // chooser.
        calc.findViewById(R.id.currency_tv).performClick();
        Dialog picker = Screens.dialog();
        Screens.click(picker.getWindow().getDecorView(), calc.getString(R.string.calculator_add_currency));
        CurrencyChooserActivity chooser = Screens.next(calc, CurrencyChooserActivity.class);
        Screens.click(chooser.findViewById(R.id.currency_lv), "Chinese Yuan");
        // Title action 0 confirms the choice. `returnResult` then hands the chooser's result back
        // to the calculator.
        Screens.titleAction(chooser, 0).performClick();
        Screens.returnResult(calc, chooser);
        // The reopened picker now lists Chinese Yuan, and tapping it makes it the expense's
        // currency.
        Screens.click(Screens.dialog().getWindow().getDecorView(), "Chinese Yuan");
        // The keys 0, 7 and 0, 1 enter 71.
        calc.findViewById(R.id.bt_07).performClick();
        calc.findViewById(R.id.bt_01).performClick();
        calc.findViewById(R.id.bt_ok).performClick();
        AddTransactionActivity add = Screens.next(calc, AddTransactionActivity.class);
        add.findViewById(R.id.save_btn).performClick();
        Screens.settle(add);
        main = Screens.back(controller);
        Transaction expense = TransactionDao.listAllByDate(db).get(0);
        assertEquals("CNY", expense.currencyCode);
        // The expense is stored in its own currency as -71. The wallet drops from 100 to 90
        // because 71 CNY at 7.1 per USD is 10 USD.
        assertEquals(-71, expense.amount, 0);
        assertEquals(90, AccountDao.findByName(db, "Wallet").balance, 0.001);
        // the month's expense on Home, in the book's currency
        assertNotNull(Screens.withText(main.getWindow().getDecorView(), "-10"));
    }

    @Test
    @Config(qualifiers = "en-rCA")
    public void theLocalesCurrencyLeadsThePreferredOnesInTheirOrder() {
        // The chooser is built on its own under the en-rCA qualifier, so CAD, the locale's
        // currency, comes first. The preferred currencies follow in their fixed order.
        CurrencyChooserActivity chooser = Robolectric.buildActivity(CurrencyChooserActivity.class).setup().get();
        ListView list = chooser.findViewById(R.id.currency_lv);
        StringBuilder codes = new StringBuilder();
        // Only the first ten adapter items are read, and each one is a Currency.
        for (int i = 0; i < 10; i++) {
            codes.append(((Currency) list.getAdapter().getItem(i)).code).append(' ');
        }
        assertEquals("CAD USD EUR GBP CNY JPY AUD SEK HKD SGD ", codes.toString());
    }
}
