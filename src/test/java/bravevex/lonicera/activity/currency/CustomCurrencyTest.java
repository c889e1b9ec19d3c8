/*
 * Tests the user's own currencies against a local stock service started by `Online` for each test.
 * The stock test searches, picks the one quoted result, pairs it with USD, saves it, and reads its
 * quote and trend on the detail screen. The goods test walks the add screen's required fields, the
 * renaming of a clashing code, the duplicate-name check, renaming on the detail screen, and
 * deletion. The helpers `add`, `item`, `enter`, `pickPair` and `pickStock` drive the add screen,
 * each settling it after a step. The pickers are answered with made-up results instead of being
 * run.
 */
package bravevex.lonicera.activity.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.data.dao.CurrencyDao;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Stock;
import bravevex.lonicera.model.Visibility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The user's own currencies: a stock found at the stock service with its quote and past closes,
 * and goods with a price of their own, each priced in a system currency.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomCurrencyTest {
    private final LoniceraApplication app = LoniceraApplication.getInstance();

    /**
     * Before each test, the service is started and the user's privacy agreement is marked as
     * given, before any screen is built.
     */
    @Before
    public void setUp() throws Exception {
        Online.startServer();
        app.getPreferences().setPrivateUserAgreed(true);
    }

    @After
    public void tearDown() {
        Online.stopServer();
    }

    private SQLiteDatabase db() {
        return app.getDatabase();
    }

    /**
     * Builds the add screen with the type's `value` under the "type" extra, then sets it up and
     * settles it.
     */
    private static AddCurrencyActivity add(Currency.Type type) {
        return Screens.settle(Robolectric.buildActivity(AddCurrencyActivity.class,
                new Intent().putExtra("type", type.value)).setup().get());
    }

    /**
     * Taps the row with the title inside the given grouping view, then settles the screen so that
     * any dialog or started activity is in place.
     */
    private static void item(Activity screen, int groupingId, String title) {
        Screens.click(screen.findViewById(groupingId), title);
        Screens.settle(screen);
    }

    /**
     * Fills the latest dialog's content_et, confirms it with done_tv, and settles the screen.
     */
    private static void enter(Activity screen, String text) {
        Dialog dialog = Screens.dialog();
        ((EditText) dialog.findViewById(R.id.content_et)).setText(text);
        dialog.findViewById(R.id.done_tv).performClick();
        Screens.settle(screen);
    }

    /** The pair currency picked in the program's currency chooser. */
    private static void pickPair(Activity screen, String code) {
        item(screen, R.id.groupingView, screen.getString(R.string.currency));
        Intent chooser = Shadows.shadowOf(screen).getNextStartedActivity();
        // Checks that the Currency row really started the chooser before a result is sent back in
        // its place.
        assertEquals(CurrencyChooserActivity.class.getName(), chooser.getComponent().getClassName());
        ArrayList<Currency> picked = new ArrayList<>();
        picked.add(CurrencyRepository.getByCode(screen, code));
        // Returns a one-currency list under "currencies", the same shape the converter test uses.
        Shadows.shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("currencies", picked));
        Screens.settle(screen);
    }

    @Test
    public void aStockIsFoundWithItsQuoteAddedAndShownWithItsTrend() throws Exception {
        AddCurrencyActivity add = add(Currency.Type.STOCK);
        item(add, R.id.groupingView, add.joinText(Currency.Type.STOCK.getName(add), R.string.name));
        SearchStockActivity search = Screens.next(add, SearchStockActivity.class);
        ((EditText) search.findViewById(R.id.search_input)).setText("apple");
        search.findViewById(R.id.search_img).performClick();
        ListView results = search.findViewById(R.id.result_lv);
        // The search answers asynchronously, so the test waits until the list holds a result.
        Online.waitUntil(() -> results.getAdapter().getCount() > 0);
        // Apple Hospitality has no quote and is left out.
        assertEquals(1, results.getAdapter().getCount());
        TextView price = results.getAdapter().getView(0, null, results).findViewById(R.id.price_tv);
        // The quote is shown with four decimals.
        assertEquals("189.8400", price.getText().toString());
        results.getAdapter().getView(0, null, results).performClick();
        // Picking a result closes the search once its quote is in. `returnResult` then passes the
        // stock back to the add screen.
        Online.waitUntil(search::isFinishing);
        Screens.returnResult(add, search);

        pickPair(add, "USD");
        // Title action 0 saves the currency. It finishes only when the name, the pair and the
        // price are all set.
        Screens.titleAction(add, 0).performClick();
        assertTrue(add.isFinishing());
        Currency stock = CurrencyDao.findByName(db(), Currency.Type.STOCK, "Apple Inc.");
        assertEquals("APPLEI", stock.code);
        assertEquals("USD", stock.pairCode);
        assertEquals(189.84, stock.price, 0);
        // Five past closes are stored as trend data.
        assertEquals(5, stock.trendData.size());

        CurrencyDetailActivity detail = Screens.settle(Robolectric.buildActivity(CurrencyDetailActivity.class,
                new Intent().putExtra("code", "APPLEI")).setup().get());
        // The detail screen loads its figures asynchronously, so the test waits until price_text
        // is no longer empty.
        Online.waitUntil(() -> !TextView.class.cast(detail.findViewById(R.id.price_text)).getText().toString().isEmpty());
        assertEquals(detail.getString(R.string.currency_market_price), Online.text(detail, R.id.rate_text));
        assertEquals("+1.29%", Online.text(detail, R.id.desc_text));
    }

    @Test
    public void goodsTakeAFreeNameAndCodeAndADeletedOneIsHidden() throws Exception {
        AddCurrencyActivity add = add(Currency.Type.GOODS);
        String nameTitle = add.joinText(Currency.Type.GOODS.getName(add), R.string.name);
        // Saving with no name keeps the screen open.
        Screens.titleAction(add, 0).performClick();
        assertFalse("a name is asked for first", add.isFinishing());

        item(add, R.id.groupingView, nameTitle);
        enter(add, "Usd");
        pickPair(add, "CNY");
        // With a name and a pair but no price, the screen still stays open.
        Screens.titleAction(add, 0).performClick();
        assertFalse("the price is asked for", add.isFinishing());
        item(add, R.id.groupingView, add.getString(R.string.amount));
        Dialog amount = Screens.dialog();
        ((EditText) amount.findViewById(R.id.value_et)).setText("-450");
        amount.findViewById(R.id.done_tv).performClick();
        Screens.titleAction(add, 0).performClick();
        assertTrue(add.isFinishing());
        Currency goods = CurrencyDao.findByName(db(), Currency.Type.GOODS, "Usd");
        // USD is a system currency's code.
        assertEquals("USD2", goods.code);
        assertEquals(450, goods.price, 0);

        AddCurrencyActivity again = add(Currency.Type.GOODS);
        item(again, R.id.groupingView, nameTitle);
        enter(again, "Usd");
        // A second goods entry named "Usd" is refused at the name dialog with the name-exists
        // message.
        assertEquals(again.getString(R.string.nameExistsFormat, "Usd"),
                ((TextView) Screens.dialog().findViewById(R.id.message_tv)).getText().toString());

        CurrencyDetailActivity detail = Screens.settle(Robolectric.buildActivity(CurrencyDetailActivity.class,
                new Intent().putExtra("code", "USD2")).setup().get());
        item(detail, R.id.grouping_view, detail.joinText(Currency.Type.GOODS.getName(detail), R.string.shared_name));
        enter(detail, "Gold");
        // The new name is written to the database as soon as the dialog is confirmed, with no
        // separate save.
        assertEquals("Gold", CurrencyDao.getById(db(), goods.id).name);
        // Title action 0 on the detail screen asks to delete, and done_tv confirms.
        Screens.titleAction(detail, 0).performClick();
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        assertTrue(detail.isFinishing());
        // Deleting keeps the row but marks it INVISIBLE. `findByName` then no longer returns it.
        assertEquals(Visibility.INVISIBLE, CurrencyDao.getById(db(), goods.id).visibility);
        assertNull(CurrencyDao.findByName(db(), Currency.Type.GOODS, "Gold"));
    }

    @Test
    public void aSystemCurrencyShowsItsRateInTheBooksCurrency() throws Exception {
        CurrencyDetailActivity detail = Screens.settle(Robolectric.buildActivity(CurrencyDetailActivity.class,
                new Intent().putExtra("code", "EUR")).setup().get());
        Online.waitUntil(() -> !Online.text(detail, R.id.price_text).isEmpty());
        String base = app.getSyncSettings().getBaseCurrencyCode();
        // For a system currency, rate_text shows the book's base code followed by EUR. The
        // editable rows are hidden and the trend holds a single point.
        assertEquals(base + "EUR", Online.text(detail, R.id.rate_text));
        assertEquals(android.view.View.GONE, detail.findViewById(R.id.grouping_view).getVisibility());
        assertEquals(1, detail.currency.trendData.size());
    }

    /** The stock picked in the stock search. */
    private static void pickStock(AddCurrencyActivity add, String code, String name) {
        item(add, R.id.groupingView, add.joinText(Currency.Type.STOCK.getName(add), R.string.name));
        Intent search = Shadows.shadowOf(add).getNextStartedActivity();
        Stock stock = new Stock();
        stock.market = Stock.Market.NASDAQ;
        stock.code = code;
        stock.name = name;
        stock.price = 10.0;
        Shadows.shadowOf(add).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("stock", stock));
        Screens.settle(add);
    }

    @Test
    public void aNewStockPickedInPlaceOfAStoredOneIsAddedBesideIt() {
        // Alpha is saved first. The second screen then picks Alpha, the stored one, and replaces
        // it with Beta before saving. Both names are found afterwards, so Beta was added beside
        // Alpha and did not overwrite it.
        AddCurrencyActivity first = add(Currency.Type.STOCK);
        pickStock(first, "AAA", "Alpha");
        Screens.titleAction(first, 0).performClick();
        AddCurrencyActivity add = add(Currency.Type.STOCK);
        pickStock(add, "AAA", "Alpha");
        pickStock(add, "BBB", "Beta");
        Screens.titleAction(add, 0).performClick();
        assertNotNull(CurrencyDao.findByName(db(), Currency.Type.STOCK, "Alpha"));
        assertNotNull(CurrencyDao.findByName(db(), Currency.Type.STOCK, "Beta"));
    }
}
