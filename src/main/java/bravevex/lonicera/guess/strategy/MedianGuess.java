/*
 * Sorts transactions by getKey as the other strategies do, then ranks each group by the median of
 * its absolute amounts. pick takes the group whose median lies nearest the entered amount and
 * returns that group's member closest to the amount. candidates gives the closest member of every
 * group with two or more entries. Nothing is offered until apply has filled the shared map, which
 * the instance lock guards.
 */
package bravevex.lonicera.guess.strategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.guess.GuessStrategy;
import bravevex.lonicera.model.Transaction;

/**
 * Guesses the kind of transaction whose median amount is nearest to the entered one. Kinds seen
 * fewer than twice are not used.
 */
public class MedianGuess extends GuessStrategy {
    private final Map<String, List<Transaction>> indexes = new LinkedHashMap<>();

    public MedianGuess(int count) {
        super(count);
    }

    @Override
    public synchronized void apply(List<Transaction> trans, long currentTimeMillis) {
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

    /**
     * Absolute values make a refund and a charge of the same size count alike. For amounts -30, 10
     * and 20 the sorted array is 10, 20, 30 and the median is 20; for 10, 20, 30, 40 the middle
     * index is 2, giving (20 + 30) / 2 = 25. Both callers pass only lists of at least two, so the
     * array is never empty.
     */
    private static double median(List<Transaction> trans) {
        double[] amounts = new double[trans.size()];
        for (int i = 0; i < trans.size(); i++) {
            amounts[i] = Math.abs(trans.get(i).amount);
        }
        Arrays.sort(amounts);
        int middle = amounts.length / 2;
        return amounts.length % 2 == 1 ? amounts[middle] : (amounts[middle - 1] + amounts[middle]) / 2;
    }

    @Override
    public synchronized Transaction pick(double amount) {
        List<Transaction> best = null;
        double bestDiff = Double.MAX_VALUE;
        for (List<Transaction> list : indexes.values()) {
            if (list.size() < 2) {
                continue;
            }
            double diff = Math.abs(median(list) - amount);
            // The strict comparison keeps the earlier group, in first-seen key order, when two
            // medians are equally near.
            if (diff < bestDiff) {
                bestDiff = diff;
                best = list;
            }
        }
        return best == null ? null : closest(best, amount);
    }

    @Override
    public synchronized List<Transaction> candidates(double amount) {
        List<Transaction> result = new ArrayList<>();
        for (List<Transaction> list : indexes.values()) {
            if (list.size() >= 2) {
                result.add(closest(list, amount));
            }
        }
        return nearest(result, amount, result.size());
    }
}
