/*
 * Builds the fixed set of built-in transaction statistic configurations once, when the class is
 * first loaded, and hands them out through a shared list. Each TransactionStat takes its display
 * name and description from two string arrays read from app resources, at the index that matches
 * its id, so both arrays must be loaded before any config field. A static block then fills the
 * list in display order. It gives several configs a default date period, and gives two of them an
 * expense flow type. Every caller receives the same list and the same config objects.
 */
package bravevex.lonicera.datefilter;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.f.stat.FlowType;
import bravevex.lonicera.f.stat.TransactionStat;

/**
 * 默认的统计条件配置
 */
public class DefaultStatConfigs {
    /**
     * Static fields initialize top to bottom, so these two arrays must stay above the configs that
     * index them. Both need at least 17 entries, since the highest index read is 16; with fewer,
     * class loading fails with an index error. Loading also needs the application instance to
     * exist already.
     */
    private static String[] defaultNames = LoniceraApplication.getInstance().getResources().getStringArray(R.array.stat_config_default_names);
    private static String[] defaultDescs = LoniceraApplication.getInstance().getResources().getStringArray(R.array.stat_config_default_descs);

    /**
     * For every config here the id string equals the resource index it reads; for example, id "3"
     * reads entry 3 of both arrays.
     */
    private static TransactionStat totalConfig = new TransactionStat("0", defaultNames[0], defaultDescs[0],
            1000, true, TransactionStat.CATEGORY, TransactionStat.DATE_PERIOD);

    private static TransactionStat monthlyConfig = new TransactionStat("1", defaultNames[1], defaultDescs[1],
            1001, true, TransactionStat.DATE_RANGE, TransactionStat.DATE_PERIOD);
    private static TransactionStat yearConfig = new TransactionStat("2", defaultNames[2], defaultDescs[2],
            1002, true, TransactionStat.DATE_RANGE, TransactionStat.DATE_PERIOD);
    private static TransactionStat incomeConfig = new TransactionStat("3", defaultNames[3], defaultDescs[3],
            1003, false, TransactionStat.DATE_RANGE, TransactionStat.DATE_PERIOD, TransactionStat.CATEGORY);

    private static TransactionStat expenseConfig = new TransactionStat("5", defaultNames[5], defaultDescs[5],
            1005, false, TransactionStat.YEAR, TransactionStat.DATE_PERIOD);
    private static TransactionStat balanceConfig = new TransactionStat("6", defaultNames[6], defaultDescs[6],
            1006, false, TransactionStat.WEEKDAY, TransactionStat.DATE_PERIOD);
    private static TransactionStat assetConfig = new TransactionStat("7", defaultNames[7], defaultDescs[7],
            1007, false, TransactionStat.ACCOUNT, TransactionStat.DATE_PERIOD);

    /**
     * Unlike the configs above, these three pass a StatMeasure ahead of the TransactionStat
     * constants.
     */
    private static TransactionStat rangeConfig = new TransactionStat("8", defaultNames[8], defaultDescs[8],
            1008, false, StatMeasure.MAX, TransactionStat.MONTH, TransactionStat.TYPE, TransactionStat.DATE_PERIOD);
    private static TransactionStat averageConfig = new TransactionStat("9", defaultNames[9], defaultDescs[9],
            1009, false, StatMeasure.AVG, TransactionStat.CATEGORY, TransactionStat.TYPE, TransactionStat.DATE_PERIOD);
    private static TransactionStat countConfig = new TransactionStat("10", defaultNames[10], defaultDescs[10],
            1010, false, StatMeasure.COUNT, TransactionStat.MONTH, TransactionStat.TYPE, TransactionStat.DATE_PERIOD);
    private static TransactionStat weekConfig = new TransactionStat("11", defaultNames[11], defaultDescs[11],
            1011, false, TransactionStat.DATE_RANGE, TransactionStat.DATE_PERIOD, TransactionStat.WEEKDAY);
    private static TransactionStat dayConfig = new TransactionStat("12", defaultNames[12], defaultDescs[12],
            1012, false, TransactionStat.AMOUNT_RANGE, TransactionStat.DATE_PERIOD);

    private static TransactionStat topConfig = new TransactionStat("13", defaultNames[13], defaultDescs[13],
            1013, false, TransactionStat.PROJECT, TransactionStat.DATE_PERIOD);
    private static TransactionStat rankConfig = new TransactionStat("14", defaultNames[14], defaultDescs[14],
            1014, false, TransactionStat.MERCHANT, TransactionStat.DATE_PERIOD);
    private static TransactionStat lastConfig = new TransactionStat("15", defaultNames[15], defaultDescs[15],
            1015, false, TransactionStat.LABEL, TransactionStat.DATE_PERIOD);

    /**
     * This field is public, unlike the others, so code outside this class can reach this instance
     * directly. It is the same object that is placed in the shared list.
     */
    public static TransactionStat extraConfig = new TransactionStat("16", defaultNames[16], defaultDescs[16],
            1160, false, TransactionStat.YEAR_ONLY, TransactionStat.DATE_PERIOD);

    private static List<ReportConfig> configs = new ArrayList<>();

    static {
        // The add calls set the list order, which puts extraConfig between expenseConfig and
        // balanceConfig. A setter may follow its add because the list holds references, and the
        // whole block finishes before getConfigs can run. Configs with no setDatePeriod call here
        // keep whatever period their constructor gives them.
        configs.add(totalConfig);
        configs.add(monthlyConfig);
        monthlyConfig.setDatePeriod(new DateFilter(DateFilter.DateType.BY_MONTH));
        monthlyConfig.setFlowType(FlowType.EXPENSE);
        configs.add(yearConfig);
        yearConfig.setDatePeriod(new DateFilter(DateFilter.DateType.BY_YEAR));
        yearConfig.setFlowType(FlowType.EXPENSE);
        configs.add(incomeConfig);
        incomeConfig.setDatePeriod(new DateFilter(DateFilter.DateType.BY_YEAR));
        configs.add(expenseConfig);
        configs.add(extraConfig);
        configs.add(balanceConfig);
        configs.add(assetConfig);
        assetConfig.setDatePeriod(new DateFilter(DateFilter.DateType.BY_YEAR));

        configs.add(rangeConfig);
        configs.add(averageConfig);
        averageConfig.setDatePeriod(new DateFilter(DateFilter.DateType.BY_MONTH));
        configs.add(countConfig);
        configs.add(weekConfig);
        weekConfig.setDatePeriod(new DateFilter(DateFilter.DateType.RANGE_WEEK));
        weekConfig.setMerchantId(7);

        weekConfig.setMerchantId(1);
        configs.add(dayConfig);
        dayConfig.setDatePeriod(new DateFilter(DateFilter.DateType.BY_YEAR));
        configs.add(topConfig);
        configs.add(rankConfig);
        configs.add(lastConfig);

        topConfig.setDatePeriod(new DateFilter(DateFilter.DateType.BY_YEAR));
        rankConfig.setDatePeriod(new DateFilter(DateFilter.DateType.BY_YEAR));
        lastConfig.setDatePeriod(new DateFilter(DateFilter.DateType.BY_YEAR));

    }

    /**
     * Returns the live static list, not a copy, so adding, removing or editing a config through it
     * changes what every later caller sees.
     */
    public static List<ReportConfig> getConfigs() {
        return configs;
    }
}
