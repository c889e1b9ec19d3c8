/*
 * Builds chart-ready statistics for balances in one of two ways. create queries an
 * AccountBalanceReport for the whole group and then one per account, each over the same two times,
 * and turns the accounts' end balances into pie shares. fromTrend turns a series of dated values
 * into a line whose colour follows its overall direction. Both call assignColors only after all
 * items are added, and getItemColor then looks colours up by item id, which for accounts is the
 * account id as text.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ChartItem;
import bravevex.lonicera.datefilter.ChartType;
import bravevex.lonicera.datefilter.range.DateFilter;

/**
 * 账户组在一个日期范围内的余额和每个账户的占比，按本位币计
 */
public class AccountStats {
    private final List<AccountRatioItem> items = new ArrayList<>();
    private final ChartData chart = new ChartData();
    private double startBalance;
    private double endBalance;

    public static AccountStats create(Context context, SQLiteDatabase db, AccountGroup group, DateFilter dateFilter) {
        AccountStats stats = new AccountStats();
        long start = dateFilter.getStartTime();
        // Two times, start then end, so each report is read as two balances in that order; any
        // other count leaves the balances at zero.
        List<Long> times = Arrays.asList(start, dateFilter.getEndTime());
        AccountBalanceReport report = new AccountBalanceReport(db, group, start, times);
        if (report.balances != null && report.balances.size() == 2) {
            stats.startBalance = report.balances.get(0).balance;
            stats.endBalance = report.balances.get(1).balance;
        }
        List<double[]> balances = new ArrayList<>();
        double total = 0;
        for (Account account : report.balanceAccounts) {
            AccountBalanceReport one = new AccountBalanceReport(db, new AccountGroup(account), start, times);
            double[] pair = new double[2];
            if (one.balances != null && one.balances.size() == 2) {
                pair[0] = one.balances.get(0).balance;
                pair[1] = one.balances.get(1).balance;
            }
            balances.add(pair);
            // The total uses absolute end balances so debts still take a share: ends of 300 and
            // -100 give a total of 400 and shares of 0.75 and 0.25.
            total += Math.abs(pair[1]);
        }
        stats.chart.setChartType(ChartType.PIE);
        for (int i = 0; i < report.balanceAccounts.size(); i++) {
            Account account = report.balanceAccounts.get(i);
            double[] pair = balances.get(i);
            // A group whose accounts all end at zero gets share 0 everywhere rather than dividing
            // by zero.
            double ratio = total > 0 ? Math.abs(pair[1]) / total : 0;
            stats.items.add(new AccountRatioItem(account, pair[0], pair[1], ratio));
            stats.chart.addItem(new ChartItem(String.valueOf(account.id), account.name, true, Math.abs(pair[1])));
        }
        stats.chart.assignColors();
        return stats;
    }

    /**
     * A line of the trend's points, from the first to the last value.
     */
    public static AccountStats fromTrend(List<DateTime> points) {
        final AccountStats stats = new AccountStats();
        stats.chart.setChartType(ChartType.LINE);
        for (DateTime point : points) {
            stats.chart.addItem(new ChartItem(String.valueOf(point.getMillis()), point.format(), true, point.value));
        }
        // An empty series leaves both balances at 0, so getBalanceRate returns 0.
        if (!points.isEmpty()) {
            stats.startBalance = points.get(0).value;
            stats.endBalance = points.get(points.size() - 1).value;
        }
        // As for a balance line, the indexer gives colours: the line's follows the trend, rising
        // or falling.
        stats.chart.setIndexer(new ChartData.ChartIndexer() {
            @Override
            public int getColor() {
                return getColorOf(stats.endBalance - stats.startBalance);
            }

            @Override
            public int getColorOf(double value) {
                return LoniceraApplication.getInstance().getResources().getColor(value < 0 ? R.color.negative : R.color.positive);
            }

            @Override
            public int getColorOfChange(double from, double to) {
                return getColorOf(to - from);
            }
        });
        stats.chart.assignColors();
        return stats;
    }

    public void setValueFormatter(ChartData.ValueFormatter formatter) {
        chart.setValueFormatter(formatter);
    }

    public double getBalance() {
        return endBalance;
    }

    /**
     * 期末相对期初的变化率；期初为 0 时为 0
     */
    public double getBalanceRate() {
        // For a start of 200 and an end of 150 the rate is -50 / 200 = -0.25; dividing by the
        // absolute start keeps the sign meaning better or worse when the start is negative.
        if (Math.abs(startBalance) < 1e-6) {
            return 0;
        }
        return (endBalance - startBalance) / Math.abs(startBalance);
    }

    public List<AccountRatioItem> getItems() {
        return items;
    }

    public ChartData getChart() {
        return chart;
    }

    public int getItemColor(String id) {
        Integer color = chart.getIndex(id);
        // An id with no colour assigned gives 0.
        return color == null ? 0 : color;
    }
}
