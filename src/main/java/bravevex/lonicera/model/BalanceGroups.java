/*
 * Three parallel series of totals over the same time points: one for all accounts, one for
 * positive balances and one for negative balances.
 */
package bravevex.lonicera.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 多个账户在各个时间点的余额合计：全部、正余额和负余额的账户各一组
 *
 */
public class BalanceGroups {
    public final List<AccountTimeBalance> all;
    public final List<AccountTimeBalance> positive;
    public final List<AccountTimeBalance> negative;

    public BalanceGroups(List<Long> times) {
        all = create(times);
        positive = create(times);
        negative = create(times);
    }

    /**
     * One entry per point in ascending time order, the order the per-account series use.
     */
    private static List<AccountTimeBalance> create(List<Long> times) {
        // Sorting a copy leaves the caller's list untouched. Times 300, 100, 200 give entries at
        // 100, 200, 300, and each call makes new entries, so the three groups share none.
        List<Long> sortedTimes = new ArrayList<>(times);
        Collections.sort(sortedTimes);
        List<AccountTimeBalance> result = new ArrayList<>(sortedTimes.size());
        for (int i = 0; i < sortedTimes.size(); i++) {
            result.add(new AccountTimeBalance(sortedTimes.get(i)));
        }
        return result;
    }
}
