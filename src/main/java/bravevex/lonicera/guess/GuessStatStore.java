/*
 * Keeps hit statistics of the guessing strategies for the current account book and persists them
 * as text. load reads comma-joined GuessStat strings from the config table, falling back to an
 * older key-value entry. record updates one stat and saves the whole set straight away.
 * GuessManager orders its strategies through sort, which ranks them by getRate with the best rate
 * first.
 */
package bravevex.lonicera.guess;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import bravevex.android.sdk.storage.KeyValueStore;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.data.dao.ConfigStore;

public class GuessStatStore {
    /**
     * Keyed by the value GuessStrategy.getCount returns, not by array position.
     */
    private Map<Integer, GuessStat> statsByKey = new HashMap<>();
    private LoniceraApplication app;
    private KeyValueStore prefs;

    public GuessStatStore(LoniceraApplication app) {
        this.app = app;
        this.prefs = app.getPreferences().getStore();
        load();
    }

    private void save() {
        // An empty map leaves the stored text as it is.
        if (statsByKey.isEmpty()) {
            return;
        }

        // Example: stats for keys 1 and 3 give "[1:5:2:0.4],[3:2:2:1.0]", in HashMap order.
        String stats = "";
        for (GuessStat item : statsByKey.values()) {
            stats += item.toString() + ",";
        }
        if (stats.endsWith(",")) {
            stats = stats.substring(0, stats.length() - 1);
        }

        ConfigStore.saveGuessStatResult(app.getDatabase(), app.getCurrentAccountBook().id, stats);
        app.getSyncSettings().setNeedSync(true);

    }

    private String statsKey() {
        // The book id makes the key differ per book, e.g. book 7 reads guess_stat_results_7.
        return "guess_stat_results_" + app.getCurrentAccountBook().id;
    }

    public float getRate(int key) {
        GuessStat stat = statsByKey.get(key);
        // A strategy never recorded ranks as rate 0.0, so it sorts with the worst.
        if (stat == null) {
            return 0.0f;
        }

        return stat.getRate();
    }

    public int getTotalCount() {
        if (statsByKey.isEmpty()) {
            return 0;
        }
        int total = 0;
        for (GuessStat stat : statsByKey.values()) {
            total += stat.getTotal();
        }

        return total;
    }

    public void record(int strategyCount, boolean hitOrMissed) {
        GuessStat stat = statsByKey.get(strategyCount);
        if (stat == null) {
            stat = new GuessStat(strategyCount);
            statsByKey.put(strategyCount, stat);
        }
        stat.record(hitOrMissed);
        save();
    }

    public void sort(GuessStrategy[] strategies, int first, int last) {
        if (strategies == null || strategies.length <= 0) {
            return;
        }

        // Orders by rate, highest first; equal rates return 0, and since Arrays.sort on objects is
        // stable, tied strategies keep their current order.
        Arrays.sort(strategies, first, last, new Comparator<GuessStrategy>() {
            @Override
            public int compare(GuessStrategy lhs, GuessStrategy rhs) {
                float lrate = getRate(lhs.getCount());
                float rrate = getRate(rhs.getCount());

                if (lrate > rrate) {
                    return -1;
                } else if (lrate < rrate) {
                    return 1;
                } else {

                    return 0;
                }
            }
        });
    }

    public int getHitCount() {
        if (statsByKey.isEmpty()) {
            return 0;
        }
        int hits = 0;
        for (GuessStat stat : statsByKey.values()) {
            hits += stat.getHits();
        }
        return hits;
    }

    public void load() {
        // Clearing first means a book without stored text ends with no stats rather than the
        // previous book's.
        statsByKey.clear();

        String statsText = ConfigStore.getGuessStatResult(app.getDatabase(), app.getCurrentAccountBook().id);
        if (TextUtils.isEmpty(statsText)) {
            // Fall back to the key-value store and copy its value into the config table
            statsText = prefs.getString(statsKey(), null);
            if (TextUtils.isEmpty(statsText)) {
                return;
            } else {
                ConfigStore.saveGuessStatResult(app.getDatabase(), app.getCurrentAccountBook().id, statsText);
                app.getSyncSettings().setNeedSync(true);
            }
        }


        if (TextUtils.isEmpty(statsText)) {
            return;
        }

        String[] items = statsText.split(",");
        if (items == null || items.length <= 0) {
            return;
        }

        for (int i = 0; i < items.length; i++) {
            String item = items[i];
            item = item.trim();
            // Each piece must be in the bracketed form; a malformed piece throws from the
            // GuessStat constructor and stops the load part way.
            GuessStat stat = new GuessStat(item);
            statsByKey.put(stat.getKey(), stat);
        }
    }

    @Override
    public String toString() {
        if (statsByKey.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int total = getTotalCount();
        int hits = getHitCount();
        // Starts with total tries, hits and overall rate, then lists each stat on its own line.
        sb.append(total).append("  ").append(hits).append("  ")
                .append((total > 0 ? ((float) hits) / total : 0.0f)).append("]\n");
        for (GuessStat stat : statsByKey.values()) {
            sb.append(stat.toString()).append("\n");
        }
        return sb.toString();
    }
}
