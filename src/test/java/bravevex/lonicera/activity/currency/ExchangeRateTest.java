/*
 * Tests the exchange rates against a local backend started per test on a free port. The rates test
 * reads the cached rates, refreshes them from the backend, then refreshes again with the backend
 * stopped and checks that the cached values remain. Finally it makes CNY the base and reads the
 * inverted rates. The second test opens Main with the last update 11 and then 13 hours ago, and
 * reads the stored CNY rate each time. The `row`, `rate` and `refresh` helpers scroll, read and
 * wait on the rates screen.
 */
package bravevex.lonicera.activity.currency;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import androidx.recyclerview.widget.RecyclerView;

import bravevex.android.sdk.http.Task;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.model.ExchangeRates;
import bravevex.lonicera.settings.AppSettings;
import bravevex.lonicera.server.BackendServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Exchange rates from Me: the rates of the user's currencies against the base currency, refreshed
 * from the backend and kept when it doesn't answer; Main's refresh after 12 hours.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeRateTest {

    /** The list's row that shows the text, scrolled to as a user does. */
    static View row(RecyclerView list, String text) {
        // A RecyclerView binds only the rows it can show, so each position is scrolled to and laid
        // out in turn until a row shows the text.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Screens.layout(list.getRootView());
            View row = Screens.row(list, text);
            if (row != null) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    @After
    public void stopServer() {
        // The backend is stopped after each test, including one that failed before stopping it
        // itself.
        BackendServer.stop();
    }

    static String rate(ExchangeRateActivity screen, String code) {
        return ((TextView) row(screen.findViewById(R.id.currency_lv), code).findViewById(R.id.rate_tv)).getText().toString();
    }

    /** Taps the refresh icon and waits for the request to come back. */
    static void refresh(ExchangeRateActivity screen) throws InterruptedException {
        // Title action 1 is refresh. The wait loop runs while the progress bar shows, up to 50 ×
        // 100 ms = 5 s. It idles the main looper each round so the response's callbacks run.
        Screens.titleAction(screen, 1).performClick();
        for (int i = 0; i < 50 && screen.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Screens.settle(screen);
    }

    @Test
    public void ratesComeFromTheBackendAndStayCachedWithoutIt() throws Exception {
        // Port 0 lets the backend pick a free port. `Task` is pointed at it through the system
        // property.
        System.setProperty(Task.SERVER_URL_PROPERTY, "http://127.0.0.1:" + BackendServer.start(0));
        MainActivity main = Screens.main(4).get();
        Screens.click(main.findViewById(R.id.second_ll), main.getString(R.string.currency_exchange_rate));
        ExchangeRateActivity rates = Screens.next(main, ExchangeRateActivity.class);
        // Before any refresh the stored rate is 7.1; the backend answers 7.12.
        assertEquals("7.1000", rate(rates, "CNY"));
        refresh(rates);
        assertEquals(rates.getString(R.string.currency_exchange_rate_updated), ShadowToast.getTextOfLatestToast());
        assertEquals("7.1200", rate(rates, "CNY"));
        assertEquals("1.0000", rate(rates, "USD"));

        // With the backend down, the reopened screen still shows 7.12. The failed refresh shows
        // the connection toast and leaves the rate unchanged.
        BackendServer.stop();
        Screens.click(main.findViewById(R.id.second_ll), main.getString(R.string.currency_exchange_rate));
        rates = Screens.next(main, ExchangeRateActivity.class);
        assertEquals("7.1200", rate(rates, "CNY"));
        refresh(rates);
        assertEquals(rates.getString(R.string.app_connection_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("7.1200", rate(rates, "CNY"));

        // Tapping the CNY row makes it the base. CNY then reads 1.0000, and USD reads 1 / 7.12 ≈
        // 0.14045, shown as 0.1404.
        row(rates.findViewById(R.id.currency_lv), "CNY").findViewById(R.id.item_ll).performClick();
        assertEquals("1.0000", rate(rates, "CNY"));
        assertEquals("0.1404", rate(rates, "USD"));
    }

    /** Main's refresh: started 3 s after the screen opens, it saves the rates when they come. */
    static double cnyAfterMainOpens() throws Exception {
        // Records the last update time so the loop below can tell when Main has saved new rates.
        LoniceraApplication app = LoniceraApplication.getInstance();
        long before = app.getPreferences().getLastExchangeRateUpdateTime();
        Screens.main(0);
        // Main starts its refresh 3 s after opening, so the clock is advanced 3 s. The test then
        // polls up to 20 × 100 ms for the update time to change.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        for (int i = 0; i < 20 && app.getPreferences().getLastExchangeRateUpdateTime() == before; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // If no fetch happened, the loop simply runs out and the stored rate is returned.
        return ExchangeRates.load(app).rates.get("CNY");
    }

    @Test
    public void mainFetchesTheRatesAfterTwelveHours() throws Exception {
        System.setProperty(Task.SERVER_URL_PROPERTY, "http://127.0.0.1:" + BackendServer.start(0));
        AppSettings settings = LoniceraApplication.getInstance().getPreferences();
        // At 11 hours the refresh is not due, so CNY stays at 7.1. At 13 hours Main fetches 7.12.
        settings.setLastExchangeRateUpdateTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(11));
        assertEquals(7.1, cnyAfterMainOpens(), 0);
        settings.setLastExchangeRateUpdateTime(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(13));
        assertEquals(7.12, cnyAfterMainOpens(), 0);
    }
}
