package bravevex.lonicera.network.rate;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.model.DateTime;

/**
 * The trend of a currency's rate from the app's server; runs off the main thread.
 */
public class RateHistoryProvider {

    /**
     * The rates of the last days, empty when the server gives none.
     */
    public List<DateTime> getTrend(String base, String quote, int days) {
        List<DateTime> points = TaskExecutor.execute(new RateHistoryRequest(base, quote, days)).content;
        return points != null ? points : new ArrayList<DateTime>();
    }

    /**
     * The month's trend.
     */
    public List<DateTime> getTrend(String base, String quote) {
        return getTrend(base, quote, 30);
    }
}
