/*
 * Builds the chart data for one transaction statistic. It turns the host's target, measure and
 * filter attributes into an SQL select over UserTransaction and runs it on the application
 * database. Each result row becomes a ChartItem with a name and a short subtitle, and missing
 * periods or amount buckets are padded with zero items. The items then get ratios and a sort
 * order, and click, value and color callbacks are attached. createStatList is the full entry
 * point: it calls queryStats, adds the baseline and formatters, and finally decides how many items
 * are visible. The target and the period type captured at construction choose the branch in every
 * name, column, condition, group and fill method, so those parallel branches must stay in step.
 */
package bravevex.lonicera.f.stat;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.dao.TransactionTagDao;
import bravevex.lonicera.datefilter.ChartData;
import bravevex.lonicera.datefilter.ChartItem;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.datefilter.StatAttribute;
import bravevex.lonicera.datefilter.StatMeasure;
import bravevex.lonicera.datefilter.StatRatioType;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.datefilter.range.FilterItem;
import bravevex.lonicera.datefilter.range.HierarchicalFilter;
import bravevex.lonicera.datefilter.range.ListFilter;
import bravevex.lonicera.datefilter.range.ScopeSet;
import bravevex.lonicera.datefilter.range.TitledText;
import bravevex.lonicera.datefilter.range.ValueRange;
import bravevex.lonicera.model.CalendarDay;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.QuarterDate;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.LongUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.util.StringUtils;

/**
 * 交易统计结果列表建造者
 */
public class StatListBuilder {
    /**
     * The statistic configuration that every query piece reads: its target, measure, filter
     * attributes and display flags.
     */
    private final TransactionStat host;
    /**
     * Period type snapshot taken from host when the builder is created. It is consulted only for
     * the DATE_RANGE target, and a null value makes every DATE_RANGE branch throw. Later changes
     * to the host's range type are not seen by this builder.
     */
    private StatPeriod dynDateType;
    /**
     * Account book snapshot used by applySelection for its week start, month start and year start.
     * Several fill and sort methods read the current account book again instead of using this
     * field.
     */
    private AccountBook settings;

    /**
     * Both snapshots are taken here, so a builder should be created only after the host is fully
     * configured.
     */
    public StatListBuilder(TransactionStat host) {
        this.host = host;
        this.dynDateType = host.getDateRangeType();
        this.settings = LoniceraApplication.getInstance().getCurrentAccountBook();
    }

    /**
     * 比较两个记录的统计ID。
     * 先尝试转为long比较；
     * 无法转换时，若两者都是多个ID拼到一起（比如 2018,5），则逐段比较，否则按字符串比较
     */
    private int compareStatId(String statId1, String statId2) {
        // Equal ids compare as 0 before any parsing is attempted.
        if (CommonUtils.equal(statId1, statId2)) {
            return 0;
        }
        // Empty ids sort after non-empty ones. An empty first id returns 1 and an empty second id
        // returns -1, so blank keys end up last in ascending order.
        if (TextUtils.isEmpty(statId1)) {
            return 1;
        }
        if (TextUtils.isEmpty(statId2)) {
            return -1;
        }

        // Purely numeric ids compare as numbers, so "9" sorts before "10", which plain string
        // order would reverse.
        try {
            Long l1 = Long.valueOf(statId1);
            Long l2 = Long.valueOf(statId2);
            return LongUtils.compareLongs(l1, l2);
        } catch (NumberFormatException e) {
            // Ids joined with commas, such as "2018,5" and "2018,11", fail Long parsing and are
            // compared segment by segment through recursion, so month 5 precedes month 11. When
            // all shared segments tie, the id with fewer segments comes first.
            if (statId1.contains(",") && statId2.contains(",")) {
                String[] items1 = statId1.split(",");
                String[] items2 = statId2.split(",");
                for (int i = 0; i < Math.min(items1.length, items2.length); i++) {
                    int result = compareStatId(items1[i], items2[i]);
                    if (result != 0) {
                        return result;
                    }
                }
                return Integer.compare(items1.length, items2.length);
            }

            // Any other non-numeric id falls back to lexicographic order, for example amount
            // bucket labels such as "0-49".
            return statId1.compareTo(statId2);
        }
    }

    /**
     * 标准化查询得到的statId
     */
    private String normalizeStatId(String statId) {
        // A row whose id text is the literal "null" is mapped to "0" before any target-specific
        // handling. For object targets that "0" is then turned into "-1" below.
        if ("null".equalsIgnoreCase(statId)) {
            return "0";
        }
        // Date, weekday and amount-range ids are returned untouched, because 0 is a real value for
        // them. A month id of 0 is the first month, which getStatSubtitle turns into "1".
        StatAttribute target = host.getTarget();
        if (TransactionStat.YEAR.equals(target)
                || TransactionStat.YEAR_ONLY.equals(target)
                || TransactionStat.MONTH.equals(target)
                || TransactionStat.DAY.equals(target)
                || TransactionStat.WEEKDAY.equals(target)
                || TransactionStat.DATE_RANGE.equals(target)
                || TransactionStat.AMOUNT_RANGE.equals(target)) {
            return statId;
        }
        // Only object targets (category, project, merchant, label, account) reach this point, and
        // their ids are trimmed before the emptiness test.
        if (!TextUtils.isEmpty(statId)) {
            statId = statId.trim();
        }
        // For object targets, an empty id and "0" both mean "no object" and are unified to "-1".
        // That is the value getStatName, getStatSubtitle and queryStats's parentId check look for.
        if (TextUtils.isEmpty(statId) || "0".equals(statId)) {
            statId = "-1";
        }

        return statId;
    }

    /**
     * 获取统计项名称
     *
     * @param target   统计目标
     * @param type     时间范围动态统计目标的时间类型
     * @param statId   统计ID
     * @param statName 统计目标的对象名称（比如目标是类目，统计ID是1，则对应的类目名称是“餐饮”）
     */
    private String getStatName(StatAttribute target, StatPeriod type, String statId, String statName) {
        // For object targets this returns the queried name, or a localized "none" string when the
        // normalized id is "-1". Date targets format their numeric id parts through
        // MoneyFormatter.
        LoniceraApplication app = LoniceraApplication.getInstance();
        Resources res = app.getResources();

        if (TransactionStat.CATEGORY.equals(target)) {
            if ("-1".equals(statId)) {
                return res.getString(R.string.app_no_category);
            } else {
                return statName;
            }
        } else if (TransactionStat.PROJECT.equals(target)) {
            if ("-1".equals(statId)) {
                return res.getString(R.string.app_no_project);
            } else {
                return statName;
            }
        } else if (TransactionStat.MERCHANT.equals(target)) {
            if ("-1".equals(statId)) {
                return res.getString(R.string.trans_no_merchant);
            } else {
                return statName;
            }
        } else if (TransactionStat.LABEL.equals(target)) {
            if ("-1".equals(statId)) {
                return res.getString(R.string.trans_no_tag);
            } else {
                return statName;
            }
        } else if (TransactionStat.ACCOUNT.equals(target)) {
            if ("-1".equals(statId)) {
                return res.getString(R.string.trans_no_accounts);
            } else {
                return statName;
            }
        } else if (TransactionStat.YEAR.equals(target)) {
            // Single-number targets parse the id with Integer.valueOf, so a non-numeric id here
            // throws NumberFormatException.
            int year = Integer.valueOf(statId);
            return MoneyFormatter.formatYear(app, year);
        } else if (TransactionStat.YEAR_ONLY.equals(target)) {
            int quarter = Integer.valueOf(statId);
            return MoneyFormatter.formatQuarter(app, quarter);
        } else if (TransactionStat.MONTH.equals(target)) {
            int month = Integer.valueOf(statId);
            return MoneyFormatter.formatMonth(app, month);
        } else if (TransactionStat.WEEKDAY.equals(target)) {
            int weekday = Integer.valueOf(statId);
            return MoneyFormatter.formatWeekday(app, weekday);
        } else if (TransactionStat.DAY.equals(target)) {
            int monthDay = Integer.valueOf(statId);
            return MoneyFormatter.formatDay(app, monthDay);
        } else if (TransactionStat.DATE_RANGE.equals(target)) {
            // DATE_RANGE ids use the formats produced by buildStatColumns. MONTH_RANGE ids are
            // "year,month", QUARTER_RANGE ids are "year,quarter", WEEK_RANGE ids are
            // "weekYear,weekNumber" and DAY_RANGE ids are "year,month,day". The remaining period
            // types use a single number.
            if (type != null) {
                switch (type) {
                    case YEAR_RANGE: {
                        int year = Integer.valueOf(statId);
                        return MoneyFormatter.formatYear(app, year);
                    }
                    case MONTH_RANGE: {
                        // The pair is split on the comma, so "2018,5" gives year 2018 and month 5,
                        // and both are passed on as separate integers.
                        String[] years = statId.split(",");
                        return MoneyFormatter.formatYearMonth(app, Integer.valueOf(years[0]), Integer.valueOf(years[1]));
                    }
                    case QUARTER_RANGE: {
                        String[] timeItems = statId.split(",");
                        return MoneyFormatter.formatQuarter(app, Integer.valueOf(timeItems[0]), Integer.valueOf(timeItems[1]));
                    }
                    case MONTH_12: {
                        int month = Integer.valueOf(statId);
                        return MoneyFormatter.formatMonth(app, month);
                    }
                    case WEEK_RANGE: {
                        String[] timeItems = statId.split(",");
                        return MoneyFormatter.formatYearWeek(app, Integer.valueOf(timeItems[0]), Integer.valueOf(timeItems[1]));
                    }
                    case WEEKDAY_7: {
                        int weekDay = Integer.valueOf(statId);
                        return MoneyFormatter.formatWeekday(app, weekDay);
                    }
                    case DAY_RANGE: {
                        String[] dayItems = statId.split(",");
                        // The three parts are year, 0-based month and day of month, for example
                        // "2018,0,1" gives 2018, 0 and 1.
                        return MoneyFormatter.formatDate(app, Integer.valueOf(dayItems[0]), Integer.valueOf(dayItems[1]), Integer.valueOf(dayItems[2]));
                    }
                    case DAY_31: {
                        int monthDay = Integer.valueOf(statId);
                        return MoneyFormatter.formatDay(app, monthDay);
                    }
                    default:
                        // Each StatPeriod value needs a case here and in the matching switches of
                        // getStatSubtitle, buildItemCondition, buildStatColumns, fillStatItems,
                        // buildGroupClause and applySelection. Otherwise that value throws at
                        // runtime.
                        throw new RuntimeException("unknown dynDateType:" + type);
                }
            } else {
                throw new RuntimeException("Type is null when target is dyn date.");
            }
        } else if (TransactionStat.AMOUNT_RANGE.equals(target)) {
            // Amount bucket ids are already readable labels and serve directly as the name.
            return statId;
        } else {
            throw new RuntimeException("unknown target:" + target);
        }
    }

    /**
     * 绑定数据项点击事件，即点开数据项后，打开交易查询列表
     *
     * @param result 待绑定的结果
     */
    private void bindOpenTransactions(ChartData result) {
        // The base conditions are captured once, when the listener is bound. A click therefore
        // uses the host's filters as they were when the chart was built.
        final String baseCondition = buildConditions();
        result.setItemClickListener(new ChartData.ItemClickListener() {
            @Override
            public void onItemClick(Activity activity, ReportConfig reportConfig, ChartItem item) {
                // The item part is built at click time from the clicked item's key, so parent
                // categories pick up their children's ids at that moment.
                String itemCondition = buildItemCondition(item);
                StringBuilder rawWhere = new StringBuilder();
                // " and " is inserted only when both parts are non-empty. Either part alone is
                // used as it is, and when both are empty rawWhere is an empty string.
                if (!TextUtils.isEmpty(baseCondition)) {
                    rawWhere.append(baseCondition);
                    if (!TextUtils.isEmpty(itemCondition)) {
                        rawWhere.append(" and ");
                    }
                }
                if (!TextUtils.isEmpty(itemCondition)) {
                    rawWhere.append(itemCondition);
                }
                TransactionFilter filter = new TransactionFilter();
                filter.name = item.getLabel();
                filter.rawWhere = rawWhere.toString();
                // A MAX measure opens the list with the largest amounts first and a MIN measure
                // with the smallest first. Any other measure keeps the report's configured
                // transaction sort.
                filter.order = reportConfig.getMeasureType() == StatMeasure.MAX ? TransactionFilter.SortOrder.AMOUNT_DESC
                        : (reportConfig.getMeasureType() == StatMeasure.MIN ? TransactionFilter.SortOrder.AMOUNT_ASC :
                        reportConfig.getTransactionSort());
                ActivityNavigator.openTransactions(activity, filter);
            }
        });
    }

    /**
     * 获取统计项副名称
     *
     * @param target   统计目标
     * @param type     时间范围动态统计目标的时间类型
     * @param statId   统计ID
     * @param statName 统计目标的对象名称（比如目标是类目，统计ID是1，则对应的类目名称是“餐饮”）
     */
    private String getStatSubtitle(StatAttribute target, StatPeriod type, String statId, String statName) {
        // Produces the short axis label. For object targets it matches getStatName exactly. For
        // date targets it trims the id to a compact form.
        LoniceraApplication app = LoniceraApplication.getInstance();
        Resources res = app.getResources();

        if (TransactionStat.CATEGORY.equals(target)) {
            if ("-1".equals(statId)) {
                return res.getString(R.string.app_no_category);
            } else {
                return statName;
            }
        } else if (TransactionStat.PROJECT.equals(target)) {
            if ("-1".equals(statId)) {
                return res.getString(R.string.app_no_project);
            } else {
                return statName;
            }
        } else if (TransactionStat.MERCHANT.equals(target)) {
            if ("-1".equals(statId)) {
                return res.getString(R.string.trans_no_merchant);
            } else {
                return statName;
            }
        } else if (TransactionStat.LABEL.equals(target)) {
            if ("-1".equals(statId)) {
                return res.getString(R.string.trans_no_tag);
            } else {
                return statName;
            }
        } else if (TransactionStat.ACCOUNT.equals(target)) {
            if ("-1".equals(statId)) {
                return res.getString(R.string.trans_no_accounts);
            } else {
                return statName;
            }
        } else if (TransactionStat.YEAR.equals(target)) {
            return statId.substring(statId.length() - 2);//2018 -> 18
        } else if (TransactionStat.MONTH.equals(target)) {
            return String.valueOf(Integer.valueOf(statId) + 1);//0-11 -> 1-12
        } else if (TransactionStat.YEAR_ONLY.equals(target)) {
            // The quarter target prefixes the id with "Q", so id 3 becomes "Q3".
            return "Q" + statId;//1 -> Q1
        } else if (TransactionStat.WEEKDAY.equals(target)) {
            // Weekday ids go through the short formatter, unlike getStatName, which uses the full
            // weekday name.
            int weekday = Integer.valueOf(statId);
            return MoneyFormatter.formatWeekdayShort(app, weekday);
        } else if (TransactionStat.DAY.equals(target)) {
            // Day-of-month ids are already short numbers and are shown as they are.
            return statId;
        } else if (TransactionStat.DATE_RANGE.equals(target)) {
            if (type != null) {
                switch (type) {
                    case YEAR_RANGE: {
                        return statId.substring(statId.length() - 2);//2018 -> 18
                    }
                    case MONTH_RANGE: {
                        // Takes the month segment and adds one, so "2018,11" becomes "12".
                        return String.valueOf(Integer.valueOf(statId.split(",")[1]) + 1);//0-11 -> 1-12
                    }
                    case QUARTER_RANGE: {
                        // Takes the quarter segment, so "2018,3" becomes "Q3".
                        return "Q" + statId.split(",")[1];
                    }
                    case MONTH_12: {
                        return String.valueOf(Integer.valueOf(statId) + 1);//0-11 -> 1-12
                    }
                    case WEEK_RANGE: {
                        // Only the week number is shown, so the same week number in two different
                        // week-years gives the same subtitle.
                        return statId.split(",")[1];
                    }
                    case WEEKDAY_7: {
                        int weekDay = Integer.valueOf(statId);
                        return MoneyFormatter.formatWeekdayShort(app, weekDay);
                    }
                    case DAY_RANGE: {
                        String[] dayItems = statId.split(",");//2018,0,1
                        // Produces "month.day" with a 1-based month. For example "2018,11,25"
                        // gives "12.25".
                        return String.valueOf(Integer.valueOf(dayItems[1]) + 1) + "." + dayItems[2];
                    }
                    case DAY_31: {
                        return statId;
                    }
                    default:
                        throw new RuntimeException("unknown dynDateType:" + type);
                }
            } else {
                throw new RuntimeException("Type is null when target is dyn date.");
            }
        } else if (TransactionStat.AMOUNT_RANGE.equals(target)) {
            // Amount bucket labels are reused unchanged as subtitles.
            return statId;
        } else {
            throw new RuntimeException("unknown target:" + target);
        }
    }

    /**
     * 根据数据项构建查询条件
     */
    private String buildItemCondition(ChartItem item) {
        // Turns one item key back into an SQL fragment that selects the rows behind that item. An
        // empty key returns "", so callers use only the base conditions.
        StatAttribute target = host.getTarget();
        String statId = item.getKey();
        if (TextUtils.isEmpty(statId)) {
            return "";
        }

        // Keys that are not plain numbers, such as date pairs and buckets, leave statIdNum at -1.
        // The value is read only by object targets, where any id of 0 or less stands for "no
        // object".
        long statIdNum = -1;
        try {
            statIdNum = Long.valueOf(statId);
        } catch (NumberFormatException ignored) {
        }

        if (TransactionStat.CATEGORY.equals(target)) {
            if (statIdNum <= 0) {
                return "categoryId<=0";
            }

            // Keys of child items are appended to the list, so clicking a parent also covers its
            // subcategories. For example, key 3 with children 7 and 9 gives "categoryId in
            // (3,7,9)".
            List<ChartItem> children = item.getChildren();
            if (children != null && !children.isEmpty()) {
                for (int i = 0; i < children.size(); i++) {
                    statId += "," + children.get(i).getKey();
                }
            }

            return "categoryId in (" + statId + ")";
        } else if (TransactionStat.PROJECT.equals(target)) {
            if (statIdNum <= 0) {
                return "projectId<=0";
            }

            return "projectId=" + statId;
        } else if (TransactionStat.MERCHANT.equals(target)) {
            if (statIdNum <= 0) {
                return "merchantId<=0";
            }

            return "merchantId=" + statId;
        } else if (TransactionStat.LABEL.equals(target)) {
            if (statIdNum <= 0) {
                // The "no tag" item excludes every transaction id that appears in the tag table,
                // which leaves the untagged transactions. When nothing is tagged at all the method
                // returns null, so no restriction is added.
                String untaggedIds = StringUtils.joinList(TransactionTagDao.listDistinctTransactionIds(LoniceraApplication.getInstance().getDatabase()), ",");
                if (TextUtils.isEmpty(untaggedIds)) {
                    return null;
                }
                return "id not in(" + untaggedIds + ")";
            } else {
                // A real tag id expands to the ids of the transactions carrying that tag. An empty
                // list yields "id in()", which SQLite matches against no rows.
                String taggedIds = StringUtils.joinList(TransactionTagDao.listTransactionIdsByTagId(LoniceraApplication.getInstance().getDatabase(), Long.valueOf(statId)), ",");
                if (TextUtils.isEmpty(taggedIds)) {
                    return "id in()";
                }
                return "id in(" + taggedIds + ")";
            }
        } else if (TransactionStat.YEAR.equals(target)) {
            return "nStatYear=" + statId;
        } else if (TransactionStat.MONTH.equals(target)) {
            return "nStatMonth=" + statId;
        } else if (TransactionStat.YEAR_ONLY.equals(target)) {
            return "nStatQuarter=" + statId;
        } else if (TransactionStat.WEEKDAY.equals(target)) {
            return "nWeekday=" + statId;
        } else if (TransactionStat.DAY.equals(target)) {
            return "nDay=" + statId;
        } else if (TransactionStat.ACCOUNT.equals(target)) {
            if (statIdNum <= 0) {
                // The "no account" item reuses the same predicate as the account filter's none
                // option.
                return noAccountCondition();
            }

            String accountCondition = "accountId=" + statId;
            String outAccountCondition = "outAccountId=" + statId;
            String inAccountCondition = "inAccountId=" + statId;
            // A real account matches in any of its three roles, mirroring the three-way join in
            // buildFromClause. For example, id 4 gives "(accountId=4 or outAccountId=4 or
            // inAccountId=4)".
            return "(" + accountCondition + " or " + outAccountCondition + " or " + inAccountCondition + ")";
        } else if (TransactionStat.DATE_RANGE.equals(target)) {
            // Each period type splits the key in the same layout buildStatColumns concatenated.
            // For example, MONTH_RANGE "2018,5" gives "nYear=2018 and nStatMonth=5".
            if (dynDateType != null) {
                switch (dynDateType) {
                    case YEAR_RANGE: {
                        return "nStatYear=" + statId;
                    }
                    case MONTH_RANGE: {
                        String[] items = statId.split(",");
                        return "nYear=" + items[0] + " and nStatMonth=" + items[1];
                    }
                    case QUARTER_RANGE: {
                        String[] items = statId.split(",");
                        return "nYear=" + items[0] + " and nStatQuarter=" + items[1];
                    }
                    case MONTH_12: {
                        return "nStatMonth=" + statId;
                    }
                    case WEEK_RANGE: {
                        String[] items = statId.split(",");
                        return "nWeekYear=" + items[0] + " and nWeekNumber=" + items[1];
                    }
                    case WEEKDAY_7: {
                        return "nWeekday=" + statId;
                    }
                    case DAY_RANGE: {
                        String[] items = statId.split(",");
                        return "nYear=" + items[0] + " and nMonth=" + items[1] + " and nDay=" + items[2];
                    }
                    case DAY_31: {
                        return "nDay=" + statId;
                    }
                    default:
                        throw new RuntimeException("unknown dynDateType:" + dynDateType);
                }
            } else {
                throw new RuntimeException("Type is null when target is dyn date.");
            }
        } else if (TransactionStat.AMOUNT_RANGE.equals(target)) {
            // The key is parsed back into a range. A start of 0 omits the lower bound, and a
            // negative end (-1 marks the open last bucket in buildAmountRanges) omits the upper
            // bound. A range of 100 to 499 gives "abs(nBaseAmount)>=100 and
            // abs(nBaseAmount)<=499".
            ValueRange valueRange = ValueRange.parse(statId);
            StringBuilder builder = new StringBuilder();
            if (valueRange.getStart() > 0) {
                builder.append("abs(nBaseAmount)>=" + valueRange.getStart());
            }
            if (valueRange.getEnd() >= 0) {
                if (builder.length() > 0) {
                    builder.append(" and ");
                }
                builder.append("abs(nBaseAmount)<=" + valueRange.getEnd());
            }

            return builder.toString();
        } else {
            throw new RuntimeException("unknown target:" + target);
        }
    }

    /**
     * 绑定结果值格式化器
     */
    private void bindValueFormatter(ChartData result) {
        // The currency symbol is resolved once, from the current account book's currency code,
        // when the formatter is bound.
        final LoniceraApplication app = LoniceraApplication.getInstance();
        final String currencySymbol = CurrencyRepository.getByCode(app, app.getCurrentAccountBook().currencyCode).symbol;
        result.setValueFormatter(new ChartData.ValueFormatter() {
            @Override
            public String formatValue(double rawValue) {
                // Amount statistics are formatted to two decimals with the symbol. Count
                // statistics are truncated to an int and shown through a count string resource.
                if (host.hasAmount()) {
                    return MoneyFormatter.format(app, rawValue, 2, currencySymbol);
                }
                return app.getString(R.string.com_number_of_bi, (int) rawValue);
            }
        });
    }

    /**
     * 判断当前统计是不是只统计支出
     */
    private boolean isExpenseOnly() {
        // Returns true only when the type filter has exactly one selection and that selection is
        // the expense code. A missing filter, no selection or any mix returns false. This drives
        // the MAX/MIN swap and the compact display.
        ListFilter typeFilter = (ListFilter) host.getAttrValue(TransactionStat.TYPE);
        return (typeFilter != null && typeFilter.isSelectedValue(FlowType.EXPENSE.code) && typeFilter.getSelectedCount() == 1);
    }

    /**
     * 根据统计目标，构建select的统计列
     */
    private String buildStatColumns() {
        // Every branch aliases the grouping key as statId, which queryStats reads and normalizes.
        // The name and parentId columns are optional and are detected by column index.
        StatAttribute target = host.getTarget();
        if (TransactionStat.CATEGORY.equals(target)) {
            return "Category.id as statId,Category.parentId as parentId,Category.name as name";
        } else if (TransactionStat.PROJECT.equals(target)) {
            return "projectId as statId,nProjectName as name";
        } else if (TransactionStat.MERCHANT.equals(target)) {
            return "merchantId as statId,nMerchant as name";
        } else if (TransactionStat.LABEL.equals(target)) {
            return "tagId as statId,nTagName as name";
        } else if (TransactionStat.YEAR.equals(target)) {
            return "nStatYear as statId";
        } else if (TransactionStat.MONTH.equals(target)) {
            return "nStatMonth as statId";
        } else if (TransactionStat.YEAR_ONLY.equals(target)) {
            return "nStatQuarter as statId";
        } else if (TransactionStat.WEEKDAY.equals(target)) {
            return "nWeekday as statId";
        } else if (TransactionStat.DAY.equals(target)) {
            return "nDay as statId";
        } else if (TransactionStat.ACCOUNT.equals(target)) {
            // The account target also selects the row type as statType, plus outAccountId.
            // queryStats uses them to negate transfer amounts on the sending account.
            return "Account.id as statId,Account.name as name,UserTransaction.type as statType,outAccountId";
        } else if (TransactionStat.DATE_RANGE.equals(target)) {
            if (dynDateType != null) {
                switch (dynDateType) {
                    case YEAR_RANGE: {
                        return "nStatYear as statId";
                    }
                    case MONTH_RANGE: {
                        // SQLite's || joins the parts into text such as "2018,5". getStatName,
                        // buildItemCondition, the fill methods and applySelection all split that
                        // format on commas.
                        return "(nYear||','||nStatMonth) as statId";
                    }
                    case QUARTER_RANGE: {
                        return "(nYear||','||nStatQuarter) as statId";
                    }
                    case MONTH_12: {
                        return "nStatMonth as statId";
                    }
                    case WEEK_RANGE: {
                        return "(nWeekYear||','||nWeekNumber) as statId";
                    }
                    case WEEKDAY_7: {
                        return "nWeekday as statId";
                    }
                    case DAY_RANGE: {
                        return "(nYear||','||nMonth||','||nDay) as statId";
                    }
                    case DAY_31: {
                        return "nDay as statId";
                    }
                    default:
                        throw new RuntimeException("unknown dynDateType:" + dynDateType);
                }
            } else {
                throw new RuntimeException("Type is null when target is dyn date.");
            }
        } else if (TransactionStat.AMOUNT_RANGE.equals(target)) {
            // Each row falls into the first CASE branch whose bound it is under. An absolute
            // amount of 75 lands in '50-99', and anything of 1000 or more lands in '1000+'. The
            // bounds match the ValueRange list in buildAmountRanges.
            return "case " +
                    "when abs(nBaseAmount)<50 then '0-49'" +
                    "when abs(nBaseAmount)<100 then '50-99'" +
                    "when abs(nBaseAmount)<500 then '100-499'" +
                    "when abs(nBaseAmount)<1000 then '500-999'" +
                    "else '1000+' " +
                    "end as statId";
        } else {
            throw new RuntimeException("unknown target:" + target);
        }
    }

    /**
     * 填充缺少的默认统计项条目
     */
    private void fillStatItems(ChartData result) {
        // Adds zero-valued items for periods or buckets the query did not return, so charts keep a
        // continuous axis. Only date, weekday and amount targets are padded; object targets keep
        // just their queried rows.
        StatAttribute target = host.getTarget();
        if (TransactionStat.YEAR.equals(target)) {
            fillYears(result);
        } else if (TransactionStat.MONTH.equals(target)) {
            fillMonths(result);
        } else if (TransactionStat.YEAR_ONLY.equals(target)) {
            fillQuarters(result);
        } else if (TransactionStat.WEEKDAY.equals(target)) {
            fillWeekdays(result);
        } else if (TransactionStat.DAY.equals(target)) {
            fillDays(result);
        } else if (TransactionStat.AMOUNT_RANGE.equals(target)) {
            fillAmountRanges(result);
        } else if (TransactionStat.DATE_RANGE.equals(target)) {
            if (dynDateType != null) {
                // Fixed-length period types reuse the plain fills: years, 12 months, 7 weekdays or
                // up to 31 days. Calendar-spanning types walk the selected date period.
                switch (dynDateType) {
                    case YEAR_RANGE: {
                        fillYears(result);
                        break;
                    }
                    case MONTH_RANGE: {
                        fillMonthRanges(result);
                        break;
                    }
                    case QUARTER_RANGE: {
                        fillQuarterRanges(result);
                        break;
                    }
                    case MONTH_12: {
                        fillMonths(result);
                        break;
                    }
                    case WEEK_RANGE: {
                        fillWeekRanges(result);
                        break;
                    }
                    case WEEKDAY_7: {
                        fillWeekdays(result);
                        break;
                    }
                    case DAY_RANGE: {
                        fillDayRanges(result);
                        break;
                    }
                    case DAY_31: {
                        fillDays(result);
                        break;
                    }
                    default:
                        throw new RuntimeException("unknown dynDateType:" + dynDateType);
                }
            } else {
                throw new RuntimeException("Type is null when target is dyn date.");
            }
        }
    }

    /**
     * 根据交易统计配置构建其对应的查询条件
     */
    private String buildConditions() {
        // Joins each attribute's fragment with " and " in a fixed order: type, tag, project,
        // merchant, category, account, amount, note, date, year, quarter, month, weekday, day.
        // Null or empty fragments are skipped, so no dangling "and" appears. The result is "" when
        // nothing is filtered.
        StringBuilder builder = new StringBuilder();

        // Fragments that contain "or" are wrapped in parentheses by their own builders, so their
        // alternatives do not leak across the "and" joins here.
        String typeCondition = typeCondition();
        if (!TextUtils.isEmpty(typeCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(typeCondition);
        }

        String tagCondition = tagCondition();
        if (!TextUtils.isEmpty(tagCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(tagCondition);
        }

        String projectCondition = projectCondition();
        if (!TextUtils.isEmpty(projectCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(projectCondition);
        }

        String merchantCondition = merchantCondition();
        if (!TextUtils.isEmpty(merchantCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(merchantCondition);
        }

        String categoryCondition = categoryCondition();
        if (!TextUtils.isEmpty(categoryCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(categoryCondition);
        }

        String accountCondition = accountCondition();
        if (!TextUtils.isEmpty(accountCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(accountCondition);
        }

        String amountCondition = amountCondition();
        if (!TextUtils.isEmpty(amountCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(amountCondition);
        }

        String noteCondition = noteCondition();
        if (!TextUtils.isEmpty(noteCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(noteCondition);
        }

        String dateCondition = dateCondition();
        if (!TextUtils.isEmpty(dateCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(dateCondition);
        }

        String yearCondition = yearCondition();
        if (!TextUtils.isEmpty(yearCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(yearCondition);
        }

        String quarterCondition = quarterCondition();
        if (!TextUtils.isEmpty(quarterCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(quarterCondition);
        }

        String monthCondition = monthCondition();
        if (!TextUtils.isEmpty(monthCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(monthCondition);
        }

        String weekdayCondition = weekdayCondition();
        if (!TextUtils.isEmpty(weekdayCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(weekdayCondition);
        }

        String dayCondition = dayCondition();
        if (!TextUtils.isEmpty(dayCondition)) {
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(dayCondition);
        }

        return builder.toString();
    }

    /**
     * 填充年统计项
     */
    private void fillYears(ChartData statList) {
        // Without a year period, the year list runs from the earliest transaction to now. Both
        // ends are converted to accounting years using the book's year and month start.
        LoniceraApplication app = LoniceraApplication.getInstance();
        AccountBook settings = app.getCurrentAccountBook();

        long now = System.currentTimeMillis();
        long earliestTime = TransactionDao.getEarliestTime(app.getDatabase());
        // An earliest time that is 0 or less (for example, no transactions) or in the future
        // collapses the range to the current accounting year.
        if (earliestTime <= 0 || earliestTime > now) {
            earliestTime = now;
        }
        int startYear = DateUtils.getYearAfterSettingMonthDay(earliestTime, settings.getYearStart(), settings.getMonthStart());
        int endYear = DateUtils.getYearAfterSettingMonthDay(now, settings.getYearStart(), settings.getMonthStart());

        // A RANGE_YEAR date period replaces both ends with the accounting years of the selected
        // filter's start and end times.
        ScopeSet dateScope = (ScopeSet) host.getAttrValue(TransactionStat.DATE_PERIOD);
        if (dateScope != null) {
            DateFilter dateFilter = dateScope.getSelected();
            if (dateFilter.type == DateFilter.DateType.RANGE_YEAR) {
                startYear = DateUtils.getYearAfterSettingMonthDay(dateFilter.getStartTime(), settings.getYearStart(), settings.getMonthStart());
                endYear = DateUtils.getYearAfterSettingMonthDay(dateFilter.getEndTime(), settings.getYearStart(), settings.getMonthStart());
            }
        }

        // The loop includes both end years. Ids the query already produced are skipped, and new
        // items are created with false and 0, where query rows pass true and their measured value.
        for (int year = startYear; year <= endYear; year++) {
            String statId = String.valueOf(year);
            if (statList.containsItem(statId)) {
                continue;
            }

            String statName = getStatName(TransactionStat.YEAR, null, statId, null);
            String statSubtitle = getStatSubtitle(TransactionStat.YEAR, null, statId, null);
            ChartItem item = new ChartItem(statId, statName, false, 0);
            item.setDisplayName(statSubtitle);
            statList.addItem(item);
        }
    }

    /**
     * 填充月统计项
     */
    private void fillMonths(ChartData result) {
        // Month ids are the 0-based values 0 to 11, the same numbers getStatSubtitle shifts up by
        // one.
        for (int i = 0; i <= 11; i++) {
            String statId = String.valueOf(i);
            if (result.containsItem(statId)) {
                continue;
            }

            String statName = getStatName(TransactionStat.MONTH, null, statId, null);
            String statSubtitle = getStatSubtitle(TransactionStat.MONTH, null, statId, null);
            ChartItem item = new ChartItem(statId, statName, false, 0);
            item.setDisplayName(statSubtitle);
            result.addItem(item);
        }
    }

    /**
     * 构建“类型”查询条件
     */
    private String typeCondition() {
        // Maps each selected flow code to transaction type codes. SURPLUS adds both the expense
        // and the income codes, so a surplus selection covers both sides. A duplicate code, for
        // example from selecting both EXPENSE and SURPLUS, does not change an SQL IN match.
        ListFilter typeFilter = (ListFilter) host.getAttrValue(TransactionStat.TYPE);
        if (typeFilter != null && typeFilter.hasSelected()) {
            List<Integer> typeCodes = new ArrayList<>();
            List<FilterItem> typeItems = typeFilter.getSelectedItems();
            for (int i = 0; i < typeItems.size(); i++) {
                FlowType flowType = FlowType.fromCode(Integer.valueOf(typeItems.get(i).getValue()));
                TransactionType transactionType;
                switch (flowType) {
                    case EXPENSE:
                        transactionType = TransactionType.EXPENSE;
                        break;
                    case INCOME:
                        transactionType = TransactionType.INCOME;
                        break;
                    case TRANSFER:
                        transactionType = TransactionType.TRANSFER;
                        break;
                    case SURPLUS: {
                        transactionType = TransactionType.INCOME;
                        typeCodes.add(TransactionType.EXPENSE.code);
                        break;
                    }
                    default:
                        // A flow code without a case here throws, so new FlowType values need a
                        // mapping.
                        throw new RuntimeException("unknown transactionStatType:" + flowType);
                }
                typeCodes.add(transactionType.code);
            }
            String types = StringUtils.joinList(typeCodes, ",");

            // Returns null when the joined code list is empty, so buildConditions adds nothing for
            // the type filter.
            if (TextUtils.isEmpty(types)) {
                return null;
            }

            return "UserTransaction.type in(" + types + ")";
        }

        return null;
    }

    /**
     * 填充季度统计项
     */
    private void fillQuarters(ChartData result) {
        // Quarter ids are 1 to 4, matching the nStatQuarter values that the quarter target groups
        // by.
        for (int i = 1; i <= 4; i++) {
            String statId = String.valueOf(i);
            if (result.containsItem(statId)) {
                continue;
            }

            String statName = getStatName(TransactionStat.YEAR_ONLY, null, statId, null);
            String statSubtitle = getStatSubtitle(TransactionStat.YEAR_ONLY, null, statId, null);
            ChartItem item = new ChartItem(statId, statName, false, 0);
            item.setDisplayName(statSubtitle);
            result.addItem(item);
        }
    }

    /**
     * 构建“标签”查询条件
     */
    private String tagCondition() {
        // Splits the selection into real tag ids and a "no tag" flag, which is set by any selected
        // value of 0 or less.
        ListFilter tagFilter = (ListFilter) host.getAttrValue(TransactionStat.LABEL);
        if (tagFilter != null && tagFilter.hasSelected()) {
            List<Long> tagIds = new ArrayList<>();
            boolean selectedNoTag = false;

            List<FilterItem> items = tagFilter.getSelectedItems();
            for (int i = 0; i < items.size(); i++) {
                long id = Long.valueOf(items.get(i).getValue());
                if (id <= 0) {
                    selectedNoTag = true;
                } else {
                    tagIds.add(id);
                }
            }

            // The ids of transactions carrying any selected tag are loaded into memory and inlined
            // into the SQL text, so the statement grows with the number of matching transactions.
            String taggedIds = StringUtils.joinList(TransactionTagDao.listTransactionIdsByTagIds(LoniceraApplication.getInstance().getDatabase(), tagIds), ",");
            String untaggedIds = null;
            // For "no tag", every transaction id present in the tag table is loaded. Excluding
            // them with "not in" keeps only untagged transactions.
            if (selectedNoTag) {
                untaggedIds = StringUtils.joinList(TransactionTagDao.listDistinctTransactionIds(LoniceraApplication.getInstance().getDatabase()), ",");
            }

            // If both lists are empty and only real tags were chosen, the result is an empty
            // "in()" that matches nothing. If "no tag" was chosen and nothing is tagged, null is
            // returned and every transaction passes.
            if (TextUtils.isEmpty(taggedIds) && TextUtils.isEmpty(untaggedIds)) {
                if (!selectedNoTag) {
                    return "UserTransaction.id in()";
                }
                return null;
            }

            // Otherwise the parts are parenthesised with "or" between them. For example, "no tag"
            // plus one tag could give "(UserTransaction.id not in(4,5) or UserTransaction.id
            // in(4))".
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            if (!TextUtils.isEmpty(untaggedIds)) {
                builder.append("UserTransaction.id not in(" + untaggedIds + ")");
            }
            if (!TextUtils.isEmpty(taggedIds) && !TextUtils.isEmpty(untaggedIds)) {
                builder.append(" or ");
            }
            if (!TextUtils.isEmpty(taggedIds)) {
                builder.append("UserTransaction.id in(" + taggedIds + ")");
            }
            builder.append(")");

            return builder.toString();
        }

        return null;
    }

    /**
     * 填充星期统计项
     */
    private void fillWeekdays(ChartData result) {
        // Weekday ids are 1 to 7. applySelection compares them with Calendar.DAY_OF_WEEK, and
        // sortByTimeOrder reorders them by the configured week start.
        for (int i = 1; i <= 7; i++) {
            String statId = String.valueOf(i);
            if (result.containsItem(statId)) {
                continue;
            }

            String statName = getStatName(TransactionStat.WEEKDAY, null, statId, null);
            String statSubtitle = getStatSubtitle(TransactionStat.WEEKDAY, null, statId, null);
            ChartItem item = new ChartItem(statId, statName, false, 0);
            item.setDisplayName(statSubtitle);
            result.addItem(item);
        }
    }

    /**
     * 构建“项目”查询条件
     */
    private String projectCondition() {
        // Selected ids of 0 or less set the "no project" flag, and the other ids form an IN list.
        // When both are present they are ORed inside parentheses, for example
        // "(UserTransaction.projectId<=0 or UserTransaction.projectId in(2,3))".
        ListFilter projectFilter = (ListFilter) host.getAttrValue(TransactionStat.PROJECT);
        if (projectFilter != null && projectFilter.hasSelected()) {
            List<Long> projectIds = new ArrayList<>();
            boolean selectedNoProject = false;

            List<FilterItem> items = projectFilter.getSelectedItems();
            for (int i = 0; i < items.size(); i++) {
                long id = Long.valueOf(items.get(i).getValue());
                if (id <= 0) {
                    selectedNoProject = true;
                } else {
                    projectIds.add(id);
                }
            }

            StringBuilder builder = new StringBuilder();

            String projects = StringUtils.joinList(projectIds, ",");
            // Returns null when neither real ids nor the "no project" option remain, so the filter
            // adds no restriction.
            if (TextUtils.isEmpty(projects) && !selectedNoProject) {
                return null;
            }

            builder.append("(");
            if (selectedNoProject) {
                builder.append("UserTransaction.projectId<=0");
            }
            if (!TextUtils.isEmpty(projects) && selectedNoProject) {
                builder.append(" or ");
            }
            if (!TextUtils.isEmpty(projects)) {
                builder.append("UserTransaction.projectId in(" + projects + ")");
            }
            builder.append(")");

            return builder.toString();
        }

        return null;
    }

    /**
     * 填充月范围统计项
     */
    private void fillMonthRanges(ChartData result) {
        // Requires a DATE_PERIOD scope with a selection; neither is null-checked here.
        DateFilter dateFilter = ((ScopeSet) host.getAttrValue(TransactionStat.DATE_PERIOD)).getSelected();
        CalendarDay start = new CalendarDay(dateFilter.getStartTime());
        // The end CalendarDay is built with the start's day value as its second argument, and the
        // loop compares against that end.
        CalendarDay end = new CalendarDay(dateFilter.getEndTime(), start.day);

        // The loop runs month by month and includes the end. The id is read before advancing so
        // that the continue for an existing item still moves the loop forward.
        while (start.compareDay(end) <= 0) {
            String statId = start.year + "," + start.month;
            start = start.nextMonth();

            if (result.containsItem(statId)) {
                continue;
            }

            String statName = getStatName(TransactionStat.DATE_RANGE, StatPeriod.MONTH_RANGE, statId, null);
            String statSubtitle = getStatSubtitle(TransactionStat.DATE_RANGE, StatPeriod.MONTH_RANGE, statId, null);
            ChartItem item = new ChartItem(statId, statName, false, 0);
            item.setDisplayName(statSubtitle);
            result.addItem(item);
        }
    }

    /**
     * 构建“商家”查询条件
     */
    private String merchantCondition() {
        // Uses the same split as projectCondition: ids of 0 or less mean "no merchant", and they
        // are ORed with the IN list of real merchant ids.
        ListFilter merchantFilter = (ListFilter) host.getAttrValue(TransactionStat.MERCHANT);
        if (merchantFilter != null && merchantFilter.hasSelected()) {
            List<Long> merchantIds = new ArrayList<>();
            boolean selectedNoMerchant = false;

            List<FilterItem> items = merchantFilter.getSelectedItems();
            for (int i = 0; i < items.size(); i++) {
                long id = Long.valueOf(items.get(i).getValue());
                if (id <= 0) {
                    selectedNoMerchant = true;
                } else {
                    merchantIds.add(id);
                }
            }

            StringBuilder builder = new StringBuilder();

            String merchants = StringUtils.joinList(merchantIds, ",");
            // Returns null when no usable merchant selection remains.
            if (TextUtils.isEmpty(merchants) && !selectedNoMerchant) {
                return null;
            }

            builder.append("(");
            if (selectedNoMerchant) {
                builder.append("UserTransaction.merchantId<=0");
            }
            if (!TextUtils.isEmpty(merchants) && selectedNoMerchant) {
                builder.append(" or ");
            }
            if (!TextUtils.isEmpty(merchants)) {
                builder.append("UserTransaction.merchantId in(" + merchants + ")");
            }
            builder.append(")");

            return builder.toString();
        }

        return null;
    }

    /**
     * 填充季度范围统计项
     */
    private void fillQuarterRanges(ChartData result) {
        // Requires a selected DATE_PERIOD, the same as fillMonthRanges.
        DateFilter dateFilter = ((ScopeSet) host.getAttrValue(TransactionStat.DATE_PERIOD)).getSelected();
        QuarterDate start = new QuarterDate(dateFilter.getStartTime());
        QuarterDate end = new QuarterDate(dateFilter.getEndTime());

        // The loop walks quarter by quarter, including the end quarter, and takes each
        // "year,quarter" id before advancing.
        while (start.compareQuarter(end) <= 0) {
            String statId = start.year + "," + start.quarter;
            start = start.nextQuarter();

            if (result.containsItem(statId)) {
                continue;
            }

            String statName = getStatName(TransactionStat.DATE_RANGE, StatPeriod.QUARTER_RANGE, statId, null);
            String statSubtitle = getStatSubtitle(TransactionStat.DATE_RANGE, StatPeriod.QUARTER_RANGE, statId, null);
            ChartItem item = new ChartItem(statId, statName, false, 0);
            item.setDisplayName(statSubtitle);
            result.addItem(item);
        }
    }

    /**
     * 构建“分类”查询条件
     */
    private String categoryCondition() {
        // Only the ids returned by getSelectedItems go into the IN list; no child categories are
        // added here, unlike the item condition on click.
        HierarchicalFilter categoryFilter = (HierarchicalFilter) host.getAttrValue(TransactionStat.CATEGORY);
        if (categoryFilter != null && categoryFilter.hasSelected()) {
            List<Long> categoryIds = new ArrayList<>();
            boolean selectedNoCategory = false;

            List<FilterItem> items = categoryFilter.getSelectedItems();
            for (int i = 0; i < items.size(); i++) {
                long id = Long.valueOf(items.get(i).getValue());
                if (id <= 0) {
                    selectedNoCategory = true;
                } else {
                    categoryIds.add(id);
                }
            }

            StringBuilder builder = new StringBuilder();

            String categories = StringUtils.joinList(categoryIds, ",");
            // Returns null when neither real category ids nor the "no category" option remain.
            if (TextUtils.isEmpty(categories) && !selectedNoCategory) {
                return null;
            }

            builder.append("(");
            if (selectedNoCategory) {
                builder.append("UserTransaction.categoryId<=0");
            }
            if (!TextUtils.isEmpty(categories) && selectedNoCategory) {
                builder.append(" or ");
            }
            if (!TextUtils.isEmpty(categories)) {
                builder.append("UserTransaction.categoryId in(" + categories + ")");
            }
            builder.append(")");

            return builder.toString();
        }

        return null;
    }

    /**
     * 填充周范围统计项
     */
    private void fillWeekRanges(ChartData result) {
        DateFilter dateFilter = ((ScopeSet) host.getAttrValue(TransactionStat.DATE_PERIOD)).getSelected();
        AccountBook settings = LoniceraApplication.getInstance().getCurrentAccountBook();
        long startTime = dateFilter.getStartTime();
        long endTime = dateFilter.getEndTime();
        Calendar calendar = Calendar.getInstance();
        // The calendar uses the book's week start so that WEEK_OF_YEAR numbers match the ones
        // applySelection computes with the same setting.
        calendar.setFirstDayOfWeek(settings.getDefaultWeekStart(LoniceraApplication.getInstance()));
        calendar.setTimeInMillis(startTime);
        // The loop steps one week at a time from the start time and stops once it passes the end
        // time. The id is taken before the step so that skipped ids still advance.
        while (calendar.getTimeInMillis() <= endTime) {
            int weekYear = DateUtils.getWeekOfYear(calendar);
            int weekNumber = calendar.get(Calendar.WEEK_OF_YEAR);
            calendar.add(Calendar.WEEK_OF_YEAR, 1);

            String statId = weekYear + "," + weekNumber;
            if (result.containsItem(statId)) {
                continue;
            }

            String statName = getStatName(TransactionStat.DATE_RANGE, StatPeriod.WEEK_RANGE, statId, null);
            String statSubtitle = getStatSubtitle(TransactionStat.DATE_RANGE, StatPeriod.WEEK_RANGE, statId, null);
            ChartItem item = new ChartItem(statId, statName, false, 0);
            item.setDisplayName(statSubtitle);
            result.addItem(item);
        }
    }

    /**
     * 构建“账户”查询条件
     */
    private String accountCondition() {
        // Ids of 0 or less select the "no account" predicate, and the remaining ids are matched in
        // any of the three account columns.
        ListFilter accountFilter = (ListFilter) host.getAttrValue(TransactionStat.ACCOUNT);
        if (accountFilter != null && accountFilter.hasSelected()) {
            List<Long> accountIds = new ArrayList<>();
            boolean selectedNoAccount = false;

            List<FilterItem> items = accountFilter.getSelectedItems();
            for (int i = 0; i < items.size(); i++) {
                long id = Long.valueOf(items.get(i).getValue());
                if (id <= 0) {
                    selectedNoAccount = true;
                } else {
                    accountIds.add(id);
                }
            }

            String accounts = StringUtils.joinList(accountIds, ",");
            if (TextUtils.isEmpty(accounts) && !selectedNoAccount) {
                return null;
            }

            StringBuilder builder = new StringBuilder();
            builder.append("(");
            if (selectedNoAccount) {
                builder.append(noAccountCondition());
            }
            if (!TextUtils.isEmpty(accounts) && selectedNoAccount) {
                builder.append(" or ");
            }
            // For example, accounts 1 and 2 give "(UserTransaction.accountId in (1,2) or
            // UserTransaction.outAccountId in (1,2) or UserTransaction.inAccountId in (1,2))",
            // nested inside the outer parentheses.
            if (!TextUtils.isEmpty(accounts)) {
                builder.append("(");
                String accountCondition = "UserTransaction.accountId in (" + accounts + ")";
                String outAccountCondition = "UserTransaction.outAccountId in (" + accounts + ")";
                String inAccountCondition = "UserTransaction.inAccountId in (" + accounts + ")";
                builder.append(accountCondition);
                builder.append(" or ");
                builder.append(outAccountCondition);
                builder.append(" or ");
                builder.append(inAccountCondition);
                builder.append(")");
            }
            builder.append(")");

            return builder.toString();
        }

        return null;
    }

    /**
     * 构建“无账户”查询条件
     */
    private String noAccountCondition() {
        // Matches non-transfer rows with no account, or transfer rows missing either the source or
        // the target account. Transfers are judged only by their out and in columns.
        String normalNoAccountCondition = "(UserTransaction.accountId<=0 and UserTransaction.type!=" + TransactionType.TRANSFER.code + ")";
        String transferTypeCondition = "UserTransaction.type=" + TransactionType.TRANSFER.code;
        String transferNoAccountCondition = "((UserTransaction.outAccountId<=0 or UserTransaction.inAccountId<=0) and " + transferTypeCondition + ")";
        return "(" + normalNoAccountCondition + " or " + transferNoAccountCondition + ")";
    }

    /**
     * 填充日统计项
     */
    private void fillDays(ChartData result) {
        ScopeSet dateSet = (ScopeSet) host.getAttrValue(TransactionStat.DATE_PERIOD);
        // The day list defaults to 31 days. A BY_MONTH period uses the selected month's real
        // length, so a 30-day month yields ids 1 to 30.
        int maxDay = 31;
        if (dateSet != null) {
            DateFilter selectedDate = dateSet.getSelected();
            if (selectedDate.type == DateFilter.DateType.BY_MONTH) {
                maxDay = DateUtils.getMaxDayOfMonth(selectedDate.getStartTime());
            }
        }
        // Day ids are 1-based day-of-month values. Days already returned by the query are skipped.
        for (int i = 1; i <= maxDay; i++) {
            String statId = String.valueOf(i);
            if (result.containsItem(statId)) {
                continue;
            }

            String statName = getStatName(TransactionStat.DAY, null, statId, null);
            String statSubtitle = getStatSubtitle(TransactionStat.DAY, null, statId, null);
            ChartItem item = new ChartItem(statId, statName, false, 0);
            item.setDisplayName(statSubtitle);
            result.addItem(item);
        }
    }

    /**
     * 构建“金额范围”查询条件
     */
    private String amountCondition() {
        // The lower bound always applies, even when it is 0. The upper bound is added only when
        // the end is not -1, so a range of 100 to -1 gives "(abs(nBaseAmount)>=100)". abs lets
        // negative and positive amounts compare by size.
        ValueRange amountRange = (ValueRange) host.getAttrValue(TransactionStat.AMOUNT_RANGE);
        if (amountRange != null && !amountRange.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            builder.append("abs(nBaseAmount)>=" + amountRange.getStart());
            if (amountRange.getEnd() != -1) {
                builder.append(" and ");
                builder.append("abs(nBaseAmount) <=" + amountRange.getEnd());
            }
            builder.append(")");

            return builder.toString();
        }

        return null;
    }

    /**
     * 填充日范围统计项
     */
    private void fillDayRanges(ChartData result) {
        // Requires a selected DATE_PERIOD. The calendar uses the default time zone and locale.
        DateFilter dateFilter = ((ScopeSet) host.getAttrValue(TransactionStat.DATE_PERIOD)).getSelected();

        long startTime = dateFilter.getStartTime();
        long endTime = dateFilter.getEndTime();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        // Each day's id is year, 0-based Calendar.MONTH and day of month, the layout
        // getStatSubtitle's DAY_RANGE case expects. The calendar advances one day before the skip
        // check.
        while (calendar.getTimeInMillis() <= endTime) {
            int statYear = calendar.get(Calendar.YEAR);
            int statMonth = calendar.get(Calendar.MONTH);
            int statDay = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.add(Calendar.DAY_OF_MONTH, 1);

            String statId = statYear + "," + statMonth + "," + statDay;
            if (result.containsItem(statId)) {
                continue;
            }

            String statName = getStatName(TransactionStat.DATE_RANGE, StatPeriod.DAY_RANGE, statId, null);
            String statSubtitle = getStatSubtitle(TransactionStat.DATE_RANGE, StatPeriod.DAY_RANGE, statId, null);
            ChartItem item = new ChartItem(statId, statName, false, 0);
            item.setDisplayName(statSubtitle);
            result.addItem(item);
        }
    }

    /**
     * 构建“备注”查询条件
     */
    private String noteCondition() {
        // A missing note filter or empty text adds no condition.
        TitledText noteFilter = (TitledText) host.getAttrValue(TransactionStat.NOTES);
        if (noteFilter == null) {
            return null;
        }

        String note = noteFilter.getText();
        if (TextUtils.isEmpty(note)) {
            return null;
        }

        // A substring LIKE match. The declared escape character is '/', which is the character
        // escapeLike's output must use for LIKE wildcards in the note to be matched literally.
        return "UserTransaction.note like '%" + StringUtils.escapeLike(note) + "%' escape '/'";
    }

    /**
     * 填充金额范围统计项
     */
    private void fillAmountRanges(ChartData result) {
        // The buckets come from buildAmountRanges, and each key is the range's string form, which
        // containsItem compares with the queried ids.
        List<ValueRange> ranges = buildAmountRanges();
        for (int index = 0; index < ranges.size(); index++) {
            String statId = ranges.get(index).toString();
            if (result.containsItem(statId)) {
                continue;
            }

            String statName = getStatName(TransactionStat.AMOUNT_RANGE, null, statId, null);
            String statSubtitle = getStatSubtitle(TransactionStat.AMOUNT_RANGE, null, statId, null);
            ChartItem item = new ChartItem(statId, statName, false, 0);
            item.setDisplayName(statSubtitle);
            result.addItem(item);
        }
    }

    /**
     * 构建“日期范围”查询条件
     */
    private String dateCondition() {
        // Returns null when there is no date scope, no selection or no selected filter.
        ScopeSet dateScope = (ScopeSet) host.getAttrValue(TransactionStat.DATE_PERIOD);
        if (dateScope == null || !dateScope.hasSelection()) {
            return null;
        }

        DateFilter date = dateScope.getSelected();
        if (date == null) {
            return null;
        }

        // datePosted is compared in seconds, so the millisecond bounds are divided by 1000. A
        // bound of 0 or less is treated as open, so a start of 86,400,000 ms with end 0 gives
        // "datePosted>=86400". Both bounds are inclusive.
        long startTime = date.getStartTime();
        long endTime = date.getEndTime();
        if (startTime <= 0 && endTime <= 0) {
            return null;
        }
        if (startTime <= 0) {
            return "datePosted<=" + (endTime / 1000);
        }
        if (endTime <= 0) {
            return "datePosted>=" + (startTime / 1000);
        }

        return "(datePosted<=" + (endTime / 1000) + " and datePosted>=" + (startTime / 1000) + ")";
    }

    /**
     * 设置统计列表展示的条目数：日期范围未结束时，只展示到当前时间所在的统计项
     */
    private void applySelection(ChartData result) {
        // Sets how many leading items the chart shows. For an unfinished, simple date period it
        // hides the future items after the current one. An empty list shows 0 items.
        List<ChartItem> items = result.getItems();
        if (items == null || items.isEmpty()) {
            result.setItemCount(0);
            return;
        }

        long now = System.currentTimeMillis();
        int itemCount = items.size();
        int maxItemCount = 0;

        // maxItemCount is one past the last countable item. It ensures items the query actually
        // returned are never hidden, even if they lie after the current period.
        for (int index = items.size() - 1; index >= 0; index--) {
            ChartItem item = items.get(index);
            if (item.isCountable()) {
                maxItemCount = index + 1;
                break;
            }
        }

        // Non-simple filters, a missing date scope or selection, and a period that has already
        // ended all show every item.
        if (!host.isSimpleFilter()) {
            result.setItemCount(itemCount);
            return;
        }

        ScopeSet dateScope = (ScopeSet) host.getAttrValue(TransactionStat.DATE_PERIOD);
        if (dateScope == null) {
            result.setItemCount(itemCount);
            return;
        }

        DateFilter date = dateScope.getSelected();
        if (date == null) {
            result.setItemCount(itemCount);
            return;
        }

        if (date.getEndTime() <= now) {
            result.setItemCount(itemCount);
            return;
        }

        StatAttribute target = host.getTarget();
        // When a quarter, month, weekday or day target covers more than one full cycle, one item
        // can mix past and future dates, so nothing is trimmed.
        if (TransactionStat.YEAR_ONLY.equals(target) && date.isSpanOverFourQuarters()) {
            result.setItemCount(itemCount);
            return;
        }
        if (TransactionStat.MONTH.equals(target) && date.isSpanOverTwelveMonths()) {
            result.setItemCount(itemCount);
            return;
        }
        if (TransactionStat.WEEKDAY.equals(target) && date.isSpanOverSevenDays()) {
            result.setItemCount(itemCount);
            return;
        }
        if (TransactionStat.DAY.equals(target) && date.isSpanOverMonthDays()) {
            result.setItemCount(itemCount);
            return;
        }

        int selection = 0;

        // The current date parts are computed once. The week start matches fillWeekRanges, so week
        // numbers line up with WEEK_RANGE ids.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        calendar.setFirstDayOfWeek(settings.getDefaultWeekStart(LoniceraApplication.getInstance()));
        int nowYear = calendar.get(Calendar.YEAR);
        int nowMonth = calendar.get(Calendar.MONTH);
        int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
        int nowQuarter = new QuarterDate(now).quarter;
        int nowWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        // The accounting month and year use the book's month and year start settings, so near a
        // boundary they can differ from the plain calendar month and year.
        int nowStatMonth = DateUtils.getMonthAfterSettingDay(now, settings.getMonthStart());
        int nowStatYear = DateUtils.getYearAfterSettingMonthDay(now, settings.getYearStart(), settings.getMonthStart());
        int nowWeekYear = DateUtils.getWeekOfYear(calendar);
        int nowWeekNumber = calendar.get(Calendar.WEEK_OF_YEAR);

        // Items are already sorted by queryStats, so the index is a position in display order. The
        // first item whose key equals the current period sets selection to its index plus one. For
        // example, month key 5 at index 5 shows 6 items.
        for (int i = 0; i < items.size(); i++) {
            ChartItem item = items.get(i);
            String statId = item.getKey();

            if (TransactionStat.YEAR.equals(target)) {
                int year = Integer.valueOf(statId);
                if (nowStatYear == year) {
                    selection = i + 1;
                    break;
                }
            } else if (TransactionStat.MONTH.equals(target)) {
                int month = Integer.valueOf(statId);
                if (nowStatMonth == month) {
                    selection = i + 1;
                    break;
                }
            } else if (TransactionStat.YEAR_ONLY.equals(target)) {
                int quarter = Integer.valueOf(statId);
                if (nowQuarter == quarter) {
                    selection = i + 1;
                    break;
                }
            } else if (TransactionStat.WEEKDAY.equals(target)) {
                int weekday = Integer.valueOf(statId);
                if (nowWeekday == weekday) {
                    selection = i + 1;
                    break;
                }
            } else if (TransactionStat.DAY.equals(target)) {
                int monthDay = Integer.valueOf(statId);
                if (nowDay == monthDay) {
                    selection = i + 1;
                    break;
                }
            } else if (TransactionStat.DATE_RANGE.equals(target)) {
                if (dynDateType != null) {
                    if (dynDateType == StatPeriod.YEAR_RANGE) {
                        int year = Integer.valueOf(statId);
                        if (nowStatYear == year) {
                            selection = i + 1;
                            break;
                        }
                    } else if (dynDateType == StatPeriod.MONTH_RANGE) {
                        String[] parts = statId.split(",");
                        if (nowYear == Integer.valueOf(parts[0])) {
                            if (nowStatMonth == Integer.valueOf(parts[1])) {
                                selection = i + 1;
                                break;
                            }
                        }
                    } else if (dynDateType == StatPeriod.QUARTER_RANGE) {
                        String[] parts = statId.split(",");
                        if (nowYear == Integer.valueOf(parts[0])) {
                            if (nowQuarter == Integer.valueOf(parts[1])) {
                                selection = i + 1;
                                break;
                            }
                        }
                    } else if (dynDateType == StatPeriod.MONTH_12) {
                        int month = Integer.valueOf(statId);
                        if (nowStatMonth == month) {
                            selection = i + 1;
                            break;
                        }
                    } else if (dynDateType == StatPeriod.WEEK_RANGE) {
                        String[] parts = statId.split(",");
                        if (nowWeekYear == Integer.valueOf(parts[0])) {
                            if (nowWeekNumber == Integer.valueOf(parts[1])) {
                                selection = i + 1;
                                break;
                            }
                        }
                    } else if (dynDateType == StatPeriod.WEEKDAY_7) {
                        int weekday = Integer.valueOf(statId);
                        if (nowWeekday == weekday) {
                            selection = i + 1;
                            break;
                        }
                    } else if (dynDateType == StatPeriod.DAY_RANGE) {
                        String[] parts = statId.split(",");
                        if (nowYear == Integer.valueOf(parts[0])
                                && nowMonth == Integer.valueOf(parts[1])
                                && nowDay == Integer.valueOf(parts[2])) {
                            selection = i + 1;
                            break;
                        }
                    } else if (dynDateType == StatPeriod.DAY_31) {
                        int monthDay = Integer.valueOf(statId);
                        if (nowDay == monthDay) {
                            selection = i + 1;
                            break;
                        }
                    } else {
                        throw new RuntimeException("unknown dynDateType:" + dynDateType);
                    }
                } else {
                    throw new RuntimeException("Type is null when target is dyn date.");
                }
            }
        }

        // The larger of the current-period position and the last countable position wins. If no
        // key matches now, the count falls back to maxItemCount, which is 0 when nothing is
        // countable.
        selection = Math.max(selection, maxItemCount);
        result.setItemCount(selection);
    }

    /**
     * 构建“年”查询条件
     */
    private String yearCondition() {
        // Selected values are parsed as integers (non-numeric values throw) and become an IN list
        // on nStatYear.
        ListFilter yearFilter = (ListFilter) host.getAttrValue(TransactionStat.YEAR);
        if (yearFilter != null && yearFilter.hasSelected()) {
            List<Integer> years = new ArrayList<>();
            List<FilterItem> items = yearFilter.getSelectedItems();
            for (int i = 0; i < items.size(); i++) {
                years.add(Integer.valueOf(items.get(i).getValue()));
            }
            String yearValues = StringUtils.joinList(years, ",");

            if (TextUtils.isEmpty(yearValues)) {
                return null;
            }

            return "nStatYear in(" + yearValues + ")";
        }

        return null;
    }

    /**
     * 构建“月”查询条件
     */
    private String monthCondition() {
        // Selected month numbers go into an IN list on nStatMonth, in the same numbering the month
        // ids use.
        ListFilter monthFilter = (ListFilter) host.getAttrValue(TransactionStat.MONTH);
        if (monthFilter != null && monthFilter.hasSelected()) {
            List<Integer> months = new ArrayList<>();
            List<FilterItem> items = monthFilter.getSelectedItems();
            for (int i = 0; i < items.size(); i++) {
                months.add(Integer.valueOf(items.get(i).getValue()));
            }
            String monthValues = StringUtils.joinList(months, ",");

            if (TextUtils.isEmpty(monthValues)) {
                return null;
            }

            return "nStatMonth in(" + monthValues + ")";
        }

        return null;
    }

    /**
     * 构建“季度”查询条件
     */
    private String quarterCondition() {
        // The quarter attribute is stored under the YEAR_ONLY key and filters nStatQuarter.
        ListFilter quarterFilter = (ListFilter) host.getAttrValue(TransactionStat.YEAR_ONLY);
        if (quarterFilter != null && quarterFilter.hasSelected()) {
            List<Integer> quarters = new ArrayList<>();
            List<FilterItem> items = quarterFilter.getSelectedItems();
            for (int i = 0; i < items.size(); i++) {
                quarters.add(Integer.valueOf(items.get(i).getValue()));
            }
            String quarterValues = StringUtils.joinList(quarters, ",");

            if (TextUtils.isEmpty(quarterValues)) {
                return null;
            }

            return "nStatQuarter in(" + quarterValues + ")";
        }

        return null;
    }

    /**
     * 构建“星期”查询条件
     */
    private String weekdayCondition() {
        // Selected weekday numbers filter nWeekday, the column the weekday target groups by.
        ListFilter weekdayFilter = (ListFilter) host.getAttrValue(TransactionStat.WEEKDAY);
        if (weekdayFilter != null && weekdayFilter.hasSelected()) {
            List<Integer> weekdays = new ArrayList<>();
            List<FilterItem> items = weekdayFilter.getSelectedItems();
            for (int i = 0; i < items.size(); i++) {
                weekdays.add(Integer.valueOf(items.get(i).getValue()));
            }
            String weekdayValues = StringUtils.joinList(weekdays, ",");

            if (TextUtils.isEmpty(weekdayValues)) {
                return null;
            }

            return "nWeekday in(" + weekdayValues + ")";
        }

        return null;
    }

    /**
     * 构建“日”查询条件
     */
    private String dayCondition() {
        // Selected day-of-month numbers filter nDay.
        ListFilter dayFilter = (ListFilter) host.getAttrValue(TransactionStat.DAY);
        if (dayFilter != null && dayFilter.hasSelected()) {
            List<Integer> days = new ArrayList<>();
            List<FilterItem> items = dayFilter.getSelectedItems();
            for (int i = 0; i < items.size(); i++) {
                days.add(Integer.valueOf(items.get(i).getValue()));
            }
            String dayValues = StringUtils.joinList(days, ",");

            if (TextUtils.isEmpty(dayValues)) {
                return null;
            }

            return "nDay in(" + dayValues + ")";
        }

        return null;
    }

    /**
     * 按统计目标固有的排序规则进行排序
     */
    private void sortByStatusOrder(ChartData result) {
        // Amount buckets sort by lower bound, and weekdays sort by the configured week start.
        // Targets that are not sortable sort by ratio, highest first, and all others sort by key.
        StatAttribute target = host.getTarget();
        if (TransactionStat.AMOUNT_RANGE.equals(target)) {
            sortByRange(result);
        } else if (TransactionStat.WEEKDAY.equals(target)
                || (TransactionStat.DATE_RANGE.equals(target) && StatPeriod.WEEKDAY_7 == dynDateType)) {
            sortByTimeOrder(result);
        } else if (!target.isSortable()) {
            sortByAmount(result);
        } else {
            sortByStatId(result);
        }
    }

    /**
     * 根据整个统计的配置，构建完整的select语句
     */
    private String buildSelectSql() {
        // The pieces are assembled as select, from, an optional where, then group. The group part
        // comes last because it can also carry an order by. For example: "select ... from
        // UserTransaction where ... group by nStatYear order by nStatYear asc".
        StringBuilder builder = new StringBuilder();
        builder.append(buildSelectClause());
        builder.append(" ");
        builder.append(buildFromClause());
        String conditions = buildWhereClause();
        if (!TextUtils.isEmpty(conditions)) {
            builder.append(" ");
            builder.append(conditions);
        }
        builder.append(" ");
        builder.append(buildGroupClause());

        return builder.toString();
    }

    /**
     * 按比例从大到小排列数据项
     */
    private void sortByAmount(ChartData result) {
        Comparator<ChartItem> comparator = new Comparator<ChartItem>() {
            @Override
            public int compare(ChartItem o1, ChartItem o2) {
                // The comparison is negated so that larger ratios come first. The same comparator
                // orders both the chart items and the list items.
                return -Double.compare(o1.getRatio(), o2.getRatio());
            }
        };
        result.sortItems(comparator);
        result.sortListItems(comparator);
    }

    /**
     * 绑定颜色格式化器
     */
    private void bindColorFormatter(final ChartData result) {
        // The three single-type flags are fixed at bind time; they use the same test as
        // isExpenseOnly.
        final Resources res = LoniceraApplication.getInstance().getResources();

        ListFilter typeFilter = (ListFilter) host.getAttrValue(TransactionStat.TYPE);
        final boolean isExpenseOnly = (typeFilter != null && typeFilter.isSelectedValue(FlowType.EXPENSE.code) && typeFilter.getSelectedCount() == 1);
        final boolean isTransferOnly = (typeFilter != null && typeFilter.isSelectedValue(FlowType.TRANSFER.code) && typeFilter.getSelectedCount() == 1);
        final boolean isIncomeOnly = (typeFilter != null && typeFilter.isSelectedValue(FlowType.INCOME.code) && typeFilter.getSelectedCount() == 1);

        result.setIndexer(new ChartData.ChartIndexer() {
            @Override
            public int getColor() {
                // Count statistics are always sky blue, whatever the type filter.
                if (!host.hasAmount()) {
                    return res.getColor(R.color.sky_blue);
                }

                if (isExpenseOnly) {
                    return res.getColor(R.color.red);
                } else if (isIncomeOnly) {
                    return res.getColor(R.color.green);
                } else if (isTransferOnly) {
                    return res.getColor(R.color.sky_blue);
                } else {
                    // With mixed types, the overall color follows the sign of the total: a total
                    // of 0 or more is green and a negative total is red.
                    return result.getTotal() >= 0 ? res.getColor(R.color.green) : res.getColor(R.color.red);
                }
            }

            @Override
            public int getColorOf(double value) {
                if (!host.hasAmount()) {
                    return res.getColor(R.color.sky_blue);
                }

                if (isTransferOnly) {
                    return res.getColor(R.color.sky_blue);
                }

                // Under expense only, a value of exactly 0 is colored red; in every other case 0
                // is green.
                if (isExpenseOnly) {
                    return value <= 0 ? res.getColor(R.color.red) : res.getColor(R.color.green);
                } else {
                    return value < 0 ? res.getColor(R.color.red) : res.getColor(R.color.green);
                }
            }

            @Override
            public int getColorOfChange(double start, double end) {
                // With a reversed sign, a positive end value is red and 0 is green. Otherwise any
                // end of 0 or more is green.
                if (result.isReversedSign()) {
                    return end > 0 ? res.getColor(R.color.red) : res.getColor(R.color.green);
                } else {
                    return end >= 0 ? res.getColor(R.color.green) : res.getColor(R.color.red);
                }
            }
        });
    }

    /**
     * 构建对应的select子句
     */
    private String buildSelectClause() {
        StringBuilder select = new StringBuilder();
        select.append("select ");
        StatMeasure measureType = host.getMeasureType();

        // queryStats reads columns named statAmount and count, so the measure and COUNT select
        // expressions must produce those aliases.
        boolean expenseOnly = isExpenseOnly();
        if (expenseOnly) {
            if (measureType == StatMeasure.MAX) {
                measureType = StatMeasure.MIN;//只统计支出时金额为负数，将MAX转成MIN
            } else if (measureType == StatMeasure.MIN) {
                measureType = StatMeasure.MAX;//只统计支出时金额为负数，将MIN转成MAX
            }
        }
        select.append(measureType.getSelectSql());
        // The COUNT expression is appended only for amount statistics, so that each row carries
        // both its amount and its transaction count.
        if (host.hasAmount()) {
            select.append("," + StatMeasure.COUNT.getSelectSql());
        }

        String columns = buildStatColumns();
        if (!TextUtils.isEmpty(columns)) {
            select.append("," + columns);
        }

        return select.toString();
    }

    /**
     * 按照Key排列数据项：图表项升序，列表项降序
     */
    private void sortByStatId(ChartData result) {
        result.sortItems(new Comparator<ChartItem>() {
            @Override
            public int compare(ChartItem o1, ChartItem o2) {
                // Chart items run in ascending key order; the list below reverses the same
                // comparison so the latest or highest key comes first.
                return compareStatId(o1.getKey(), o2.getKey());
            }
        });
        result.sortListItems(new Comparator<ChartItem>() {
            @Override
            public int compare(ChartItem o1, ChartItem o2) {
                return -compareStatId(o1.getKey(), o2.getKey());
            }
        });
    }

    /**
     * 构建对应的group子句
     */
    private String buildGroupClause() {
        // The group key must match the statId column chosen in buildStatColumns. Composite date
        // ids group by the statId alias, and the row order is settled later by the sort methods.
        StatAttribute target = host.getTarget();
        if (TransactionStat.CATEGORY.equals(target)) {
            return "group by Category.id";
        } else if (TransactionStat.PROJECT.equals(target)) {
            return "group by projectId";
        } else if (TransactionStat.MERCHANT.equals(target)) {
            return "group by merchantId";
        } else if (TransactionStat.LABEL.equals(target)) {
            return "group by tagId";
        } else if (TransactionStat.YEAR.equals(target)) {
            return "group by nStatYear order by nStatYear asc";
        } else if (TransactionStat.MONTH.equals(target)) {
            return "group by nStatMonth order by nStatMonth asc";
        } else if (TransactionStat.YEAR_ONLY.equals(target)) {
            return "group by nStatQuarter order by nStatQuarter asc";
        } else if (TransactionStat.WEEKDAY.equals(target)) {
            return "group by nWeekday";
        } else if (TransactionStat.DAY.equals(target)) {
            return "group by nDay order by nDay asc";
        } else if (TransactionStat.ACCOUNT.equals(target)) {
            // Accounts are grouped by account and type, so an account's transfer rows stay
            // separate from its other rows. That lets queryStats negate only the transfer-out
            // amounts.
            return "group by Account.id,UserTransaction.type";
        } else if (TransactionStat.DATE_RANGE.equals(target)) {
            if (dynDateType != null) {
                switch (dynDateType) {
                    case YEAR_RANGE:
                        return "group by nStatYear order by nStatYear asc";
                    case MONTH_RANGE:
                        return "group by statId";
                    case QUARTER_RANGE:
                        return "group by statId";
                    case MONTH_12:
                        return "group by nStatMonth order by nStatMonth asc";
                    case WEEK_RANGE:
                        return "group by statId";
                    case WEEKDAY_7:
                        return "group by nWeekday";
                    case DAY_RANGE:
                        return "group by statId";
                    case DAY_31:
                        return "group by nDay order by nDay asc";
                    default:
                        throw new RuntimeException("unknown dynDateType:" + dynDateType);
                }
            } else {
                throw new RuntimeException("Type is null when target is dyn date.");
            }
        } else if (TransactionStat.AMOUNT_RANGE.equals(target)) {
            return "group by statId";
        } else {
            throw new RuntimeException("unknown target:" + target);
        }
    }

    /**
     * 按金额范围的左值从小到大排列
     */
    private void sortByRange(ChartData result) {
        Comparator<ChartItem> comparator = new Comparator<ChartItem>() {
            @Override
            public int compare(ChartItem o1, ChartItem o2) {
                // Both keys are parsed into ranges on every comparison, and the order follows the
                // lower bound.
                ValueRange range1 = ValueRange.parse(o1.getKey());
                ValueRange range2 = ValueRange.parse(o2.getKey());
                return range1.compareByStart(range2);
            }
        };
        result.sortItems(comparator);
        result.sortListItems(comparator);
    }

    /**
     * 构建对应的from子句
     */
    private String buildFromClause() {
        StringBuilder from = new StringBuilder();
        from.append("from UserTransaction");

        StatAttribute attr = host.getTarget();
        // Joining the tag rows makes a transaction with two tags count under both. An untagged
        // transaction gets a null tagId, which normalizes to the "none" item.
        if (TransactionStat.LABEL.equals(attr)) {
            from.append(" left join TransactionTag on UserTransaction.id=TransactionTag.transactionId");
        } else if (TransactionStat.ACCOUNT.equals(attr)) {
            // The join matches any of three account columns, so a transfer contributes a row to
            // both its source and its target account.
            from.append(" left join Account on UserTransaction.accountId=Account.id"
                    + " or UserTransaction.outAccountId=Account.id"
                    + " or UserTransaction.inAccountId=Account.id");
        } else if (TransactionStat.CATEGORY.equals(attr)) {
            // When grouping is on, the category join also matches the parent category id. Each
            // transaction then counts under its own category and its parent, which queryStats
            // links through parentId.
            if (host.isGroupable()) {
                from.append(" left join Category on UserTransaction.categoryId=Category.id"
                        + " or UserTransaction.nParentCategoryId=Category.id");
            } else {
                from.append(" left join Category on UserTransaction.categoryId=Category.id");
            }
        }

        return from.toString();
    }

    /**
     * 按全局设置的每周起始日顺序排列星期
     */
    private void sortByTimeOrder(ChartData result) {
        final AccountBook settings = LoniceraApplication.getInstance().getCurrentAccountBook();
        // weekDays lists the weekdays starting from the configured first day, and each key sorts
        // by its position in that list. A key not found gets -1 and sorts first.
        final List<Integer> weekDays = DateUtils.getWeekDays(settings.getDefaultWeekStart(LoniceraApplication.getInstance()));
        Comparator<ChartItem> comparator = new Comparator<ChartItem>() {
            @Override
            public int compare(ChartItem o1, ChartItem o2) {
                int weekday1 = Integer.valueOf(o1.getKey());
                int weekday2 = Integer.valueOf(o2.getKey());

                Integer index1 = weekDays.indexOf(weekday1);
                Integer index2 = weekDays.indexOf(weekday2);

                return Integer.compare(index1, index2);
            }
        };
        result.sortItems(comparator);
        result.sortListItems(comparator);
    }

    /**
     * 构建对应的where子句
     */
    private String buildWhereClause() {
        // Returns null rather than a bare "where", so buildSelectSql can omit the clause.
        String conditions = buildConditions();
        if (TextUtils.isEmpty(conditions)) {
            return null;
        }

        return "where " + conditions;
    }

    /**
     * 构建数据项对应的完整查询条件
     */
    public String buildItemWhere(ChartItem item) {
        // The item fragment comes first and the base conditions follow, for example
        // "nStatYear=2018 and UserTransaction.type in(...)". With no base conditions, the item
        // fragment is returned unchanged, and for the no-tag case that can be null.
        String condition = buildConditions();
        String itemCondition = buildItemCondition(item);

        if (!TextUtils.isEmpty(condition)) {
            if (!TextUtils.isEmpty(itemCondition)) {
                itemCondition += " and ";
            } else {
                itemCondition = "";
            }
            itemCondition += condition;
        }

        return itemCondition;
    }

    /**
     * 创建统计结果列表
     */
    public ChartData createStatList() {
        ChartData result = queryStats();

        ReportConfig baseline = null;
        // A CHAIN ratio takes the previous report as its baseline, and a YOY ratio takes the next
        // report. Any other ratio type leaves the baseline unset.
        if (host.getRatio() == StatRatioType.CHAIN) {
            baseline = host.getPreviousReport();
        } else if (host.getRatio() == StatRatioType.YOY) {
            baseline = host.getNextReport();
        }
        if (baseline != null) {
            result.setBaseline(baseline.newChartData());
        }

        // The color indexer is bound before assignColors runs, and applySelection comes last
        // because it needs the final sorted order.
        bindValueFormatter(result);
        // Expense-only amount statistics force compact mode, overriding the host's compact flag
        // that queryStats set.
        if (host.hasAmount() && isExpenseOnly()) {
            result.setCompact(true);
        }
        bindColorFormatter(result);
        result.assignColors();
        applySelection(result);
        return result;
    }

    /**
     * 填充数据库中读取到的统计数据
     */
    public ChartData queryStats() {
        // All filter values are already inlined into the SQL string, so rawQuery gets no argument
        // array.
        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        String sql = buildSelectSql();
        ChartData result = new ChartData();
        result.setReport(host);
        // Extra items are included only for amount buckets, and missing items only for simple
        // filters. The sortable flag of the target chooses the bar layout.
        result.setIncludeExtra(host.getTarget().equals(TransactionStat.AMOUNT_RANGE));
        result.setIncludeMissing(host.isSimpleFilter());
        result.setPreferBar(host.getTarget().sortable);
        result.setGrouped(host.isGroupable());
        result.setCompact(host.isCompact());
        result.setFillMissing(host.isFillMissing());
        result.setShowNumbers(host.isShowNumbers());

        Cursor cursor = db.rawQuery(sql, null);

        StatAttribute target = host.getTarget();
        while (cursor.moveToNext()) {
            // The id is normalized first so that name and subtitle lookups see "-1" for rows with
            // no object.
            String statId = normalizeStatId(cursor.getString(cursor.getColumnIndex("statId")));
            double statAmount = 0;
            if (host.hasAmount()) {
                statAmount = cursor.getDouble(cursor.getColumnIndex("statAmount"));
            }
            int count = cursor.getInt(cursor.getColumnIndex("count"));
            String statName = "";
            // Only targets that select a name column have one. For the others the name stays empty
            // and the date formatters build the label from the id.
            int nameIndex = cursor.getColumnIndex("name");
            if (nameIndex != -1) {
                statName = cursor.getString(nameIndex);
            }
            String parentId = null;
            // A parent id that normalizes to "-1" (top-level category) becomes a null group key.
            int parentIdIndex = cursor.getColumnIndex("parentId");
            if (parentIdIndex != -1) {
                parentId = normalizeStatId(cursor.getString(parentIdIndex));
                if ("-1".equals(parentId)) {
                    parentId = null;
                }
            }
            TransactionType subType = null;
            String outAccountId = null;
            if (TransactionStat.ACCOUNT.equals(target)) {
                subType = TransactionType.fromCode(cursor.getInt(cursor.getColumnIndex("statType")));
                outAccountId = normalizeStatId(cursor.getString(cursor.getColumnIndex("outAccountId")));
            }
            String itemName = getStatName(host.getTarget(), dynDateType, statId, statName);
            String itemSubtitle = getStatSubtitle(host.getTarget(), dynDateType, statId, statName);

            ChartItem resultItem;
            if (host.hasAmount()) {
                if (TransactionStat.ACCOUNT.equals(target)) {
                    // For a transfer row where this account is the source, the amount is negated
                    // so that money leaving the account shows as negative. The same transfer keeps
                    // its sign on the receiving account.
                    if (TransactionType.TRANSFER == subType && statId.equals(outAccountId)) {
                        resultItem = new ChartItem(statId, itemName,
                                true, -statAmount);
                    } else {
                        resultItem = new ChartItem(statId, itemName,
                                true, statAmount);
                    }
                } else {
                    resultItem = new ChartItem(statId, itemName,
                            true, statAmount);
                }
                resultItem.setCount(count);
            } else {
                // Count statistics use the row count as the item value and carry no separate
                // amount.
                resultItem = new ChartItem(statId, itemName,
                        true, count);
            }
            resultItem.setGroupKey(parentId);
            resultItem.setDisplayName(itemSubtitle);
            result.addItem(resultItem);
        }
        cursor.close();

        // Padding happens before updateRatios, so the zero items are part of the ratio pass.
        // Sorting follows, and the click listener is bound last.
        fillStatItems(result);
        result.updateRatios();
        sortByStatusOrder(result);
        bindOpenTransactions(result);

        return result;
    }

    /**
     * 构建金额范围列表
     */
    private List<ValueRange> buildAmountRanges() {
        // Five buckets whose bounds mirror the CASE expression in buildStatColumns. The last
        // bucket uses -1 as an open upper end, which the amount conditions treat as no upper
        // bound.
        List<ValueRange> ranges = new ArrayList<>();
        ranges.add(new ValueRange(0, 49));
        ranges.add(new ValueRange(50, 99));
        ranges.add(new ValueRange(100, 499));
        ranges.add(new ValueRange(500, 999));
        ranges.add(new ValueRange(1000, -1));

        return ranges;
    }

}
