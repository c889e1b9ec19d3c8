/*
 * Models a savings plan and derives its schedule and amounts. The category decides whether periods
 * and a target amount apply, the PlanType decides each period's amount, and PayDay turns a period
 * number into a date counted from startDate. The derived fields such as amount, doneCount, count
 * and dueTime are not set by any method here; the getters only read them. Ratio-based plans
 * compute period amounts from transaction totals read through the application database, so
 * getPeriodAmount, getPrincipal and the totals built on them query the database for those types.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.Calendar;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * 存钱计划：按期存入的存钱挑战、按日期攒够目标的梦想计划、随心存；
 * 存取记录是 FundRecord，已存金额等由记录算出
 */
public class SavingsPlan implements Serializable {

    /**
     * 计划的种类
     */
    public enum PlanCategory {
        SAVINGS_CHALLENGE(1, R.string.savings_category_challenge, R.string.savings_category_challenge_desc, R.drawable.ic_stat),
        DREAM_PLAN(2, R.string.savings_category_dream, R.string.savings_category_dream_desc, R.drawable.ic_vip_feature_01),
        FREE_SAVING(3, R.string.savings_category_free, R.string.savings_category_free_desc, R.drawable.ic_attach_money_black_24dp);

        public final int code;
        private final int titleRes;
        private final int subtitleRes;
        private final int iconRes;

        PlanCategory(int code, int titleRes, int subtitleRes, int iconRes) {
            this.code = code;
            this.titleRes = titleRes;
            this.subtitleRes = subtitleRes;
            this.iconRes = iconRes;
        }

        /**
         * Scans all constants; an unknown code such as 0 or 9 yields SAVINGS_CHALLENGE instead of
         * throwing.
         */
        public static PlanCategory fromCode(int code) {
            for (PlanCategory category : values()) {
                if (category.code == code) {
                    return category;
                }
            }
            return SAVINGS_CHALLENGE;
        }

        public String getTitle(Context context) {
            return context.getString(titleRes);
        }

        public String getSubtitle(Context context) {
            return context.getString(subtitleRes);
        }

        public int getIconRes() {
            return iconRes;
        }

        /**
         * 梦想计划和随心存有目标金额
         */
        public boolean hasAmountField() {
            return this != SAVINGS_CHALLENGE;
        }

        /**
         * 存钱挑战和梦想计划分期存入
         */
        public boolean hasPeriodSetting() {
            return this != FREE_SAVING;
        }
    }

    /**
     * 每期存多少：固定金额、递增金额，或收入、结余、预算的一定比例
     */
    public enum PlanType {
        FIXED_AMOUNT(1), INCREASING_AMOUNT(2), INCOME_BASED(3), SURPLUS_BASED(4), BUDGET_BASED(5);

        public final int code;

        PlanType(int code) {
            this.code = code;
        }

        /**
         * An unknown code falls back to FIXED_AMOUNT.
         */
        public static PlanType fromCode(int code) {
            for (PlanType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return FIXED_AMOUNT;
        }

        public String getText(Context context) {
            // Indexes the string array by code - 1, so the array must list the five types in code
            // order; code 3 reads entry 2.
            return context.getResources().getStringArray(R.array.dt__plan_types)[code - 1];
        }
    }

    /**
     * 存钱挑战的周期
     */
    public enum PeriodUnit {
        /**
         * Each unit fixes the PayDay used for dates and the default period count; CUSTOM shares
         * MONTHLY and 12 with MONTH and differs only in its code.
         */
        DAY(1, PayDay.DAILY, 365), WEEK(2, PayDay.WEEKLY, 52), MONTH(3, PayDay.MONTHLY, 12), CUSTOM(4, PayDay.MONTHLY, 12);

        public final int code;
        public final PayDay payDay;
        public final int defaultCount;

        PeriodUnit(int code, PayDay payDay, int defaultCount) {
            this.code = code;
            this.payDay = payDay;
            this.defaultCount = defaultCount;
        }

        /**
         * An unknown code falls back to MONTH.
         */
        public static PeriodUnit fromCode(int code) {
            for (PeriodUnit unit : values()) {
                if (unit.code == code) {
                    return unit;
                }
            }
            return MONTH;
        }

        public String getText(Context context) {
            return context.getResources().getStringArray(R.array.dt__period_units)[code - 1];
        }
    }

    public enum Status {
        IN_PROGRESS(0, R.string.savings_status_in_progress),
        TARGET_ACHIEVED(1, R.string.savings_status_target_achieved),
        CHALLENGE_COMPLETED(2, R.string.savings_status_challenge_completed),
        MANUALLY_COMPLETED(3, R.string.savings_status_manually_completed);

        public final int code;
        private final int nameRes;

        Status(int code, int nameRes) {
            this.code = code;
            this.nameRes = nameRes;
        }

        /**
         * An unknown code falls back to IN_PROGRESS, so isFinished then reports false.
         */
        public static Status fromCode(int code) {
            for (Status status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            return IN_PROGRESS;
        }

        public String getName(Context context) {
            return context.getString(nameRes);
        }
    }

    /**
     * 一笔存取记录在其计划中的键：计划、记录种类、记录编号
     */
    public static class RecordKey implements Serializable {
        public final long planId;
        public final FundRecord.Type type;
        public final long recordId;

        public RecordKey(long planId, FundRecord.Type type, long recordId) {
            this.planId = planId;
            this.type = type;
            this.recordId = recordId;
        }
    }

    public long id;
    public int serialNo;
    public String name;
    public String note;
    /**
     * 备注，保存在备注表
     */
    public String remark;
    public double order;
    /**
     * The defaults describe a weekly fixed-amount challenge; setPeriodUnit keeps payDay and
     * periodCount in step with periodUnit.
     */
    public PlanCategory category = PlanCategory.SAVINGS_CHALLENGE;
    public PlanType type = PlanType.FIXED_AMOUNT;
    public PeriodUnit periodUnit = PeriodUnit.WEEK;
    public PayDay payDay = PayDay.WEEKLY;
    /**
     * 第一期的日期(毫秒)
     */
    public long startDate = new DateTime(System.currentTimeMillis(), false).toMillis();
    /**
     * Set to 52 to match the default WEEK unit; setPeriodUnit overwrites it.
     */
    public int periodCount = PeriodUnit.WEEK.defaultCount;
    /**
     * 目标金额
     */
    public double targetAmount;
    /**
     * 固定金额计划每期存的金额
     */
    public double savingsAmount;
    /**
     * 递增计划每期增加的金额，及最后一期的金额上限
     */
    public double increaseAmount;
    /**
     * Cap on one period's amount in an increasing plan; 0 or less means no cap. With an increase
     * of 10 and a cap of 300, period 5 gives 50 and period 40 gives 300.
     */
    public double targetIncreaseAmount;
    /**
     * 按比例的计划存入收入(结余、预算)的比例
     */
    public double rate;
    public Status status = Status.IN_PROGRESS;
    public Visibility visibility = Visibility.VISIBLE;

    // 以下由存取记录算出
    /**
     * 已存金额：计入计划的存入减去取出和心愿支出
     */
    public double amount;
    /**
     * getTotalAmount() without arguments returns planInAmount.
     */
    public double planInAmount;
    public double wishOutAmount;
    /**
     * 已完成的期数和总期数
     */
    public int doneCount;
    /**
     * count is the divisor for getPercent and getRemainingCycles; it is separate from periodCount,
     * which drives dates and the principal.
     */
    public int count;
    /**
     * 下一期未完成的存入的日期，没有时为 0
     */
    public long dueTime;

    public void setCategory(PlanCategory category) {
        // DREAM_PLAN always switches to CUSTOM, which also resets payDay to MONTHLY and
        // periodCount to 12; a challenge leaving CUSTOM falls back to WEEK with 52 periods;
        // FREE_SAVING keeps the current period settings.
        this.category = category;
        if (category == PlanCategory.DREAM_PLAN) {
            setPeriodUnit(PeriodUnit.CUSTOM);
        } else if (category == PlanCategory.SAVINGS_CHALLENGE && periodUnit == PeriodUnit.CUSTOM) {
            setPeriodUnit(PeriodUnit.WEEK);
        }
    }

    /**
     * 周期决定存入的日子和默认的期数
     */
    public void setPeriodUnit(PeriodUnit periodUnit) {
        this.periodUnit = periodUnit;
        this.payDay = periodUnit.payDay;
        // This overwrites any chosen count, so a custom periodCount must be set after this call,
        // not before.
        this.periodCount = periodUnit.defaultCount;
    }

    public boolean hasPeriods() {
        return category.hasPeriodSetting();
    }

    public boolean isAmountRequired() {
        return category.hasAmountField();
    }

    /**
     * 按收入、结余或预算比例存钱的计划，是会员功能
     */
    public boolean isCumulative() {
        return type == PlanType.INCOME_BASED || type == PlanType.SURPLUS_BASED || type == PlanType.BUDGET_BASED;
    }

    public boolean isVipOnly() {
        return isCumulative();
    }

    public boolean hasTarget() {
        return targetAmount > 0;
    }

    public boolean isAmountTarget() {
        return targetAmount > 0;
    }

    public boolean hasCount() {
        return hasPeriods();
    }

    public boolean isDateBased() {
        return category == PlanCategory.DREAM_PLAN;
    }

    public boolean isFinished() {
        return status != Status.IN_PROGRESS;
    }

    public boolean isCompleted() {
        return isFinished();
    }

    public boolean hasDueTime() {
        return dueTime > 0;
    }

    public double getProgress() {
        return amount;
    }

    public int getRemainingCycles() {
        // Clamped at 0, so a doneCount above count gives 0 instead of a negative number.
        return Math.max(0, count - doneCount);
    }

    /**
     * 已完成的期数占总期数的百分比
     */
    public int getPercent() {
        // Integer division truncates: 3 done of 7 gives 300 / 7 = 42. A count of 0 returns 0 and
        // so avoids dividing by zero.
        return count <= 0 ? 0 : doneCount * 100 / count;
    }

    /**
     * 按比例存钱时的比例(百分数)
     */
    public int getTargetPercent() {
        // A rate of 0.125 gives 12.5, which Math.round turns into 13.
        return (int) Math.round(rate * 100);
    }

    public int getTotalCount() {
        return doneCount;
    }

    /**
     * 已存入的总额
     */
    public double getTotalAmount() {
        return planInAmount;
    }

    public double getRemainingAmount() {
        // Rounded to two decimals before clamping: a target of 1000 with 1200 saved gives 0, not
        // -200.
        return Math.max(0, DecimalUtils.roundScale(targetAmount - amount, 2));
    }

    /**
     * 最后一期的日期
     */
    public long getDeadline() {
        // This is the date of the last period; a weekly plan with 52 periods ends 51 weeks after
        // startDate. Plans without periods, or with a count of 0, return 0.
        return hasPeriods() && periodCount > 0 ? getPeriodDate(periodCount) : 0;
    }

    public int getDaysLeft() {
        long deadline = getDeadline();
        if (deadline <= 0) {
            return 0;
        }
        long today = new DateTime(System.currentTimeMillis(), false).toMillis();
        // Whole days, truncated: a deadline 36 hours away gives 1, and a past deadline gives 0.
        return (int) Math.max(0, (deadline - today) / (24L * 3600 * 1000));
    }

    /**
     * 到截止日每天还要存的金额
     */
    public double getDailyAmount() {
        // At least one day, so there is no division by zero; remaining 300 with 10 days left gives
        // 30, and on or after the deadline the whole 300 is due.
        int days = Math.max(1, getDaysLeft());
        return getRemainingAmount() / days;
    }

    /**
     * 第 period 期(从 1 起)存入的日期
     */
    public long getPeriodDate(int period) {
        // Period 1 uses offset 0, so it falls on startDate itself.
        return payDay.getDate(startDate, period - 1);
    }

    /**
     * 第 period 期应存的金额；按比例的计划在该期结束前不知道，为 -1
     */
    public double getPeriodAmount(AccountBook book, int period) {
        switch (type) {
            case FIXED_AMOUNT:
                return savingsAmount;
            case INCREASING_AMOUNT:
                // An increase of 10 gives 50 in period 5; with a cap of 30 it gives 30.
                double value = increaseAmount * period;
                return targetIncreaseAmount > 0 ? Math.min(value, targetIncreaseAmount) : value;
            default:
                // end is the start of the following period. For the last period it is computed
                // directly from startDate with offset period, which is the same date.
                long end = period < periodCount ? getPeriodDate(period + 1) : payDay.getDate(startDate, period);
                // A period that has not finished yet has incomplete totals, so it reports -1
                // instead of an amount.
                if (end > System.currentTimeMillis()) {
                    return -1.0;
                }
                // The base is multiplied by rate and rounded: a base of 2000 at a rate of 0.1
                // gives 200.
                return DecimalUtils.roundScale(getPeriodBase(getPeriodDate(period), end) * rate, 2);
        }
    }

    /**
     * 一期内的收入、结余或预算(支出)
     */
    private double getPeriodBase(long start, long end) {
        android.database.sqlite.SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        // Both bounds are in seconds; to stops one second before end, so the [from, to] ranges of
        // adjacent periods do not overlap.
        int from = (int) (start / 1000);
        int to = (int) (end / 1000) - 1;
        double income = TransactionDao.sumAmountByTypeInRange(db, TransactionType.INCOME, from, to);
        if (type == PlanType.INCOME_BASED) {
            // Math.abs makes the result independent of the sign the stored sums carry.
            return Math.abs(income);
        }
        double expense = Math.abs(TransactionDao.sumAmountByTypeInRange(db, TransactionType.EXPENSE, from, to));
        if (type == PlanType.SURPLUS_BASED) {
            // Clamped at 0: income 3000 with expense 3500 gives 0, not -500.
            return Math.max(0, Math.abs(income) - expense);
        }
        // Only BUDGET_BASED reaches this line, and it saves a share of the period's expense.
        return expense;
    }

    public String getPeriodNote(Context context, AccountBook book, int period) {
        return context.getString(R.string.savings_period_note, MoneyFormatter.formatPercent(rate, 0, false),
                MoneyFormatter.formatDate(context, getPeriodDate(period)));
    }

    public int getPeriodCount(AccountBook book) {
        return periodCount;
    }

    /**
     * 各期应存金额的和(已知的)
     */
    public double getPrincipal(AccountBook book) {
        double total = 0;
        // Every period is evaluated, so a daily ratio plan runs up to 365 rounds of database
        // queries.
        for (int i = 1; i <= periodCount; i++) {
            double value = getPeriodAmount(book, i);
            // Skips -1 for unfinished ratio periods, and skips zeros: periods of 100, 120 and -1
            // sum to 220.
            if (value > 0) {
                total += value;
            }
        }
        return DecimalUtils.roundScale(total, 2);
    }

    /**
     * 本金按比例计的收益
     */
    public double getInterest(AccountBook book) {
        // Ratio plans already use rate as the share of each period, so they get no interest. A
        // principal of 5200 at a rate of 0.02 gives 104.
        return isCumulative() ? 0 : DecimalUtils.roundScale(getPrincipal(book) * rate, 2);
    }

    public double getTotalAmount(AccountBook book) {
        // This differs from the no-argument getTotalAmount, which returns planInAmount.
        return DecimalUtils.roundScale(getPrincipal(book) + getInterest(book), 2);
    }

    public PayDay getFrequency(AccountBook book) {
        return payDay;
    }

    public String getFrequencyText(Context context) {
        return context.getString(R.string.savings_frequency, periodCount, payDay.getLabel(context));
    }

    public double getFixedTotal() {
        // For example, 100 per period over 52 periods gives 5200.
        return DecimalUtils.roundScale(savingsAmount * periodCount, 2);
    }

    /**
     * 固定金额存满各期后离目标还差的金额
     */
    public double getFixedRemainder() {
        // With a fixed total of 5200 and a target of 6000 this gives 800; a target below the total
        // gives 0.
        return Math.max(0, DecimalUtils.roundScale(targetAmount - getFixedTotal(), 2));
    }

    public double getMaxIncrease() {
        // getPeriodAmount reads no book, so null is passed. An increase of 10 over 52 periods with
        // no cap gives 520 here and 10 from getMinIncrease.
        return getPeriodAmount(null, periodCount);
    }

    public double getMinIncrease() {
        return getPeriodAmount(null, 1);
    }

    public int getIconRes() {
        return category.getIconRes();
    }

    public void loadIcon(Context context, ImageView imageView) {
        imageView.setImageResource(getIconRes());
    }

    /**
     * 备注的图标：有备注时显示计划的图标
     */
    public void bindGuide(Context context, ImageView imageView) {
        loadIcon(context, imageView);
    }

    public String getRemarkText(Context context) {
        // A null or empty remark shows the placeholder string instead.
        return remark == null || remark.isEmpty() ? context.getString(R.string.savings_no_remark) : remark;
    }

    /**
     * 按期存入的日子
     */
    public enum PayDay {
        /**
         * field is the Calendar unit added for each period; WEEK_OF_YEAR steps by seven days.
         */
        DAILY(1, Calendar.DAY_OF_MONTH), WEEKLY(2, Calendar.WEEK_OF_YEAR), MONTHLY(3, Calendar.MONTH);

        public final int number;
        private final int field;

        PayDay(int number, int field) {
            this.number = number;
            this.field = field;
        }

        public static PayDay fromNumber(int number) {
            for (PayDay payDay : values()) {
                if (payDay.number == number) {
                    return payDay;
                }
            }
            // An unknown number falls back to MONTHLY.
            return MONTHLY;
        }

        public String getText(Context context) {
            // Indexes the string array by number - 1, so the array must follow number order.
            return context.getResources().getStringArray(R.array.dt__pay_days)[number - 1];
        }

        public String getLabel(Context context) {
            return getText(context);
        }

        /**
         * start 之后第 offset 个周期的日期
         */
        public long getDate(long start, int offset) {
            // The instance uses the default time zone and locale. Each call adds offset to start
            // instead of chaining from the previous period, so a start on the 31st lands on the
            // last day of a shorter month and returns to the 31st in longer months.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(start);
            calendar.add(field, offset);
            return calendar.getTimeInMillis();
        }
    }
}
