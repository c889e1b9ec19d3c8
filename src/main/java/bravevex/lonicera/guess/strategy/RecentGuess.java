/*
 * Groups transactions the same way as the frequency strategy, but first drops each one posted
 * before a window that ends at currentTimeMillis, so the inherited pickBest and bestOfEach see
 * only recent keys. The cut-off is fixed by the time passed to apply, so results move with the
 * clock only when apply is called again.
 */
package bravevex.lonicera.guess.strategy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.guess.GuessStrategy;
import bravevex.lonicera.model.Transaction;

/**
 * Like FrequencyGuess, but only over the transactions of the last 30 days.
 */
public class RecentGuess extends GuessStrategy {
    /**
     * The 30L makes the product a long: 2,592,000,000 ms is past the int range and would overflow.
     */
    private static final long WINDOW_MILLIS = 30L * 24 * 60 * 60 * 1000;

    private final Map<String, List<Transaction>> indexes = new LinkedHashMap<>();

    public RecentGuess(int count) {
        super(count);
    }

    @Override
    public synchronized void apply(List<Transaction> trans, long currentTimeMillis) {
        indexes.clear();
        long since = currentTimeMillis - WINDOW_MILLIS;
        for (int i = 0; trans != null && i < trans.size(); i++) {
            Transaction tran = trans.get(i);
            // datePosted is scaled by 1000 so it compares in milliseconds; a transaction exactly
            // at the cut-off is kept.
            if (tran.datePosted * 1000L < since) {
                continue;
            }
            String key = getKey(tran);
            List<Transaction> list = indexes.get(key);
            if (list == null) {
                list = new ArrayList<>();
                indexes.put(key, list);
            }
            list.add(tran);
        }
    }

    @Override
    public synchronized Transaction pick(double amount) {
        return pickBest(indexes, amount);
    }

    @Override
    public synchronized List<Transaction> candidates(double amount) {
        return bestOfEach(indexes, amount);
    }
}
