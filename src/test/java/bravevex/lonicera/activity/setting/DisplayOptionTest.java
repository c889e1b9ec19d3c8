/*
 * Changes the current book's display options and checks what is stored and shown. display walks
 * from main through the options and the accounting option to the display screen. stored reads the
 * book afresh from the user database, so each assertion sees what was written rather than a copy
 * in memory. The format test reads the monthly total from the home stat panel before and after the
 * changes. The online test first registers an account and the book with a local backend, then
 * waits for the stored value.
 */
package bravevex.lonicera.activity.setting;

import static bravevex.lonicera.PrefsSteps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import bravevex.android.sdk.http.Task;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LedgerFixture;
import bravevex.lonicera.PrefsSteps;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.currency.CurrencyChooserActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.main.home.HomeStatPanelView;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.net.account.SignupRequest;
import bravevex.lonicera.net.request.AccountBookRequest;
import bravevex.lonicera.server.BackendServer;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.MoneyFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The display options of the current book, opened from the options: the starts of week, month
 * and year, the book currency, the number format and the visible fields; an online book is saved
 * on the server first.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayOptionTest {

    private static DisplayOptionActivity display() {
        MainActivity main = PrefsSteps.main().get();
        ActivityNavigator.openOption(main);
        OptionActivity options = PrefsSteps.next(main, OptionActivity.class);
        PrefsSteps.click(PrefsSteps.option(options, R.string.setting_accounting_option));
        return PrefsSteps.next(options, DisplayOptionActivity.class);
    }

    private static AccountBook stored() {
        return AccountBookDao.findById(app().getUserDatabase(), app().getCurrentAccountBook().id);
    }

    @Test
    public void aLocalBookKeepsItsStartsCurrencyAndFormat() {
        DisplayOptionActivity display = display();
        PrefsSteps.click(PrefsSteps.option(display, R.string.accountbook_month_start));
        // The names are indexed from 0, and the stored values differ by kind. Index 4 of the month
        // names stores 5 and index 1 of the week names stores 2, while index 3 of the year names
        // stores 3.
        PrefsSteps.choose(MoneyFormatter.getMonthStartNames(display)[4]);
        assertEquals(5, stored().getMonthStart());
        assertEquals(MoneyFormatter.formatMonthStart(display, 5), PrefsSteps.note(display, R.string.accountbook_month_start));
        PrefsSteps.click(PrefsSteps.option(display, R.string.accountbook_week_start));
        PrefsSteps.choose(MoneyFormatter.getWeekStartNames(display)[1]);
        assertEquals(2, stored().getWeekStart());
        PrefsSteps.click(PrefsSteps.option(display, R.string.accountbook_year_start));
        PrefsSteps.choose(MoneyFormatter.getYearStartNames(display)[3]);
        assertEquals(3, stored().getYearStart());

        PrefsSteps.click(PrefsSteps.option(display, R.string.accountbook_currency));
        // The currency is picked in a separate screen started for a result. The test answers it by
        // hand with a "currencies" list holding only EUR, and the book's currency code follows.
        Intent chooser = Shadows.shadowOf(display).getNextStartedActivityForResult().intent;
        assertEquals(CurrencyChooserActivity.class.getName(), chooser.getComponent().getClassName());
        Shadows.shadowOf(display).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra("currencies", new ArrayList<>(Collections.singletonList(CurrencyRepository.getByCode(display, "EUR")))));
        assertEquals("EUR", stored().currencyCode);

        boolean separator = app().getPreferences().isThousandsSeparator();
        PrefsSteps.click(PrefsSteps.option(display, R.string.setting_thousands_separator));
        // One tap flips the thousands separator, whatever it was before.
        assertEquals(!separator, app().getPreferences().isThousandsSeparator());
        PrefsSteps.click(PrefsSteps.option(display, R.string.setting_accounting_show_project));
        assertFalse(app().getPreferences().isDisplayProject());
    }

    @Test
    public void theNumberFormatOptionsShapeTheAmountsOnMain() {
        PrefsSteps.firstRun();
        LedgerFixture f = new LedgerFixture();
        f.add(TransactionType.EXPENSE, f.food, 12345.6, 0);
        DisplayOptionActivity display = display();
        MainActivity main = PrefsSteps.current(MainActivity.class);
        TextView month = LedgerFixture.find(main.getWindow().getDecorView(), HomeStatPanelView.class).findViewById(R.id.total_tv);
        // An expense of 12345.6 shows with a grouping comma and its single decimal, as
        // "-12,345.6".
        assertEquals("-12,345.6", month.getText().toString());

        PrefsSteps.click(PrefsSteps.option(display, R.string.setting_thousands_separator));
        PrefsSteps.click(PrefsSteps.option(display, R.string.setting_force_two_decimal_places));
        PrefsSteps.click(PrefsSteps.option(display, R.string.setting_accounting_show_symbol));
        PrefsSteps.back(main);
        month = LedgerFixture.find(main.getWindow().getDecorView(), HomeStatPanelView.class).findViewById(R.id.total_tv);
        // With the separator off, two decimals forced and the symbol shown, the same total reads
        // "-$12345.60". The panel's total view is looked up again after going back.
        assertEquals("-$12345.60", month.getText().toString());
    }

    @Test
    public void anOnlineBookIsSavedOnTheServerFirst() throws Exception {
        // Port 0 gives the backend any free port, which the app reaches through the server URL
        // property.
        System.setProperty(Task.SERVER_URL_PROPERTY, "http://127.0.0.1:" + BackendServer.start(0));
        try {
            SignupRequest signup = new SignupRequest();
            signup.setEmail("ann@mail.example");
            signup.setPassword("secret1");
            signup.setDeviceId(KeyboardUtils.getDeviceId(app()));
            // Signing up through the server yields the user id and token that the book request
            // below needs.
            UserAccount account = PrefsSteps.send(signup).content;
            app().getPreferences().saveUserInfo(account);
            PrefsSteps.firstRun();
            AccountBook book = app().getCurrentAccountBook();
            AccountBookRequest add = new AccountBookRequest();
            add.setUserId(account.id);
            add.setToken(account.token);
            add.setAccountBook(book);
            assertEquals(200, PrefsSteps.send(add).code);
            // The book is marked online and saved locally only after the server has accepted it.
            book.online = true;
            AccountBookDao.update(app().getUserDatabase(), book);

            DisplayOptionActivity display = display();
            PrefsSteps.click(PrefsSteps.option(display, R.string.accountbook_month_start));
            PrefsSteps.choose(MoneyFormatter.getMonthStartNames(display)[9]);
            // Index 9 stores a month start of 10. The value lands only after the server round
            // trip, so the test waits for it instead of asserting at once.
            PrefsSteps.waitUntil(() -> stored().getMonthStart() == 10);
        } finally {
            BackendServer.stop();
            System.clearProperty(Task.SERVER_URL_PROPERTY);
        }
    }
}
