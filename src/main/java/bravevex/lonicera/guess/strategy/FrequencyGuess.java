/*
 * Sorts the given transactions into lists keyed by getKey, keeping keys in the order first seen.
 * It then leaves the choice of a single guess, and of the candidate list, to the inherited
 * pickBest and bestOfEach over that map. apply rebuilds the map whole, and every method holds the
 * instance lock, so pick and candidates never see it half built.
 */
package bravevex.lonicera.guess.strategy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ArrayList;

import bravevex.lonicera.guess.GuessStrategy;
import bravevex.lonicera.model.Transaction;

/**
 * Guesses the kind of transaction (type, project, category) entered most often.
 */
public class FrequencyGuess extends GuessStrategy {
    private final Map<String, List<Transaction>> indexes = new LinkedHashMap<>();

    public FrequencyGuess(int count) {
        super(count);
    }

    @Override
    public synchronized void apply(List<Transaction> trans, long currentTimeMillis) {
        // Clearing the old groups first means a transaction missing from the new list can no
        // longer be guessed; a null list leaves the map empty.
        indexes.clear();
        for (int i = 0; trans != null && i < trans.size(); i++) {
            Transaction tran = trans.get(i);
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
