/*
 * Base for strategies that guess a transaction from an amount. A subclass takes past transactions
 * through apply, then answers pick with one guess and candidates with a list. The helpers here
 * rank transactions by how near their absolute amount is to the entered one and decide whether a
 * group of similar transactions is large enough to use. The int given to the constructor is the
 * key its hit statistics are stored under.
 */
package bravevex.lonicera.guess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.math.Statistics;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.util.StringUtils;

/**
 * guess transaction
 *
 */
public abstract class GuessStrategy {
    private int count = 0;

    public GuessStrategy(int count) {
        this.count = count;
    }

    /**
     * confirm compares these strings, so a guess is a hit when type, projectId and categoryId give
     * the same key; the amount plays no part.
     */
    public static String getKey(Transaction transaction) {
        return transaction.type.name()
                + StringUtils.zeroPadLong(transaction.projectId, 20)
                + StringUtils.zeroPadLong(transaction.categoryId, 20);
    }


    public List<Transaction> nearest(List<Transaction> trans, final double amount, int count) {
        if (trans == null || trans.isEmpty()) {
            return null;
        }

        // Sorts the caller's list in place. Example: for 50, amounts -48, 55 and 50 order as 50,
        // -48 (off by 2), then 55 (off by 5); equal distances put the earlier datePosted first.
        Collections.sort(trans, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction tran1, Transaction tran2) {
                double diff1 = Math.abs(Math.abs(tran1.amount) - amount);
                double diff2 = Math.abs(Math.abs(tran2.amount) - amount);
                if (diff1 == diff2) {
                    return Integer.compare(tran1.datePosted, tran2.datePosted);
                }

                return Double.compare(diff1, diff2);
            }
        });

        // Copies the head so the result does not change if the sorted list does.
        return new ArrayList<>(trans.subList(0, Math.min(trans.size(), count)));
    }


    public int getCount() {
        return count;
    }


    public abstract Transaction pick(double amount);

    public abstract List<Transaction> candidates(double amount);

    public abstract void apply(List<Transaction> trans, long currentTimeMillis);

    public Transaction closest(List<Transaction> trans, double amount) {
        if (trans == null || trans.isEmpty()) {
            return null;
        }

        Transaction selectedTran = null;
        double diff = Double.MAX_VALUE;
        for (int i = 0; i < trans.size(); i++) {
            Transaction curTran = trans.get(i);
            double curDiff = Math.abs(Math.abs(curTran.amount) - amount);
            if (selectedTran == null || curDiff < diff) {
                selectedTran = curTran;
                diff = curDiff;
            } else if (curDiff == diff) {
                if (curTran.amount == selectedTran.amount && curTran.datePosted < selectedTran.datePosted) {
                    selectedTran = curTran;
                }
            }
        }


        return selectedTran;
    }

    public Transaction pickBest(Map<String, List<Transaction>> indexes, double amount) {
        if (indexes.isEmpty()) {
            return null;
        }
        List<Transaction> bestItem = null;
        int bestCount = 0;
        int totalCount = 0;
        // With equal sizes the first group met in map order wins, since only a strictly larger
        // size replaces it.
        for (List<Transaction> item : indexes.values()) {
            totalCount += item.size();
            if (!item.isEmpty() && item.size() > bestCount) {
                bestItem = item;
                bestCount = item.size();
            }
        }

        if (totalCount < 2) {
            return null;
        }

        if (bestItem == null || bestItem.isEmpty()) {
            return null;
        }

        if (bestCount < 2) {
            return null;
        }


        // Example: groups of 8 and 2 give a rate of 80, so the larger group is used when its
        // percentile for the amount is at least 0.01; at 50 to 79 the bar is 0.3.
        float rate = (bestCount * 100f) / totalCount;
        if (rate >= 80.0f && percentile(bestItem, amount) >= 0.01) {
            return closest(bestItem, amount);
        } else if (rate >= 50.0f && percentile(bestItem, amount) >= 0.3) {
            return closest(bestItem, amount);
        }

        return null;
    }

    public double percentile(List<Transaction> trans, double amount) {
        if (trans == null || trans.isEmpty()) {
            return 0.0;
        }

        double[] amounts = new double[trans.size()];
        for (int i = 0; i < trans.size(); i++) {
            amounts[i] = Math.abs(trans.get(i).amount);
        }

        return Statistics.percentile(amounts, amount);
    }


    public List<Transaction> bestOfEach(Map<String, List<Transaction>> indexes, double amount) {
        if (indexes.isEmpty()) {
            return null;
        }

        List<Transaction> result = new ArrayList<>();

        int totalCount = 0;
        for (List<Transaction> item : indexes.values()) {
            totalCount += item.size();
        }

        if (totalCount < 2) {
            return null;
        }
        // Each group of two or more that holds at least 1% of all items and passes the 0.01
        // percentile bar adds its closest transaction, so from here the result may be empty but is
        // not null.
        for (List<Transaction> item : indexes.values()) {
            if (item == null || item.size() < 2) {
                continue;
            }

            float rate = (item.size() * 100f) / totalCount;
            if (rate < 1.0f) {
                continue;
            }
            if (percentile(item, amount) < 0.01) {
                continue;
            }

            Transaction tran = closest(item, amount);
            if (tran != null) {
                result.add(tran);
            }
        }
        return result;
    }
}
