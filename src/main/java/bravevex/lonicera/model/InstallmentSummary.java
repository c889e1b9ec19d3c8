/*
 * Computes a repayment summary for a credit account from its stored balances, with the constructor
 * doing all the work. It sets surplus from income, balance and unfinished installment amounts. For
 * credit accounts with a positive groupId, it also reads balances for two period windows from
 * AccountDao, derives paid and due amounts, and fills in the day fields. calculated becomes true
 * only when those sums are non-zero, and both has* methods check it first.
 */
package bravevex.lonicera.model;

import android.database.sqlite.SQLiteDatabase;

import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.InstallmentPeriodDao;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.bean.AccountType;

/**
 * 分期总体摘要数据
 *
 */
public class InstallmentSummary {

    /**
     * 分期计划账户
     */
    public Account installment;

    /**
     * 是否已经成功计算
     */
    public boolean calculated = false;

    /**
     * 已向客户支付的利息
     */
    public double interestPaid = 0D;

    /**
     * 已向客户支付的利息，但未还清
     */
    public double interestDue = 0D;

    /**
     * 已收到客户还回来的本金
     */
    public double principalPaid = 0D;

    /**
     * 未收到客户还回来的本金
     */
    public double principalDue = 0D;

    public double extraDue = 0D;

    /**
     * 起始日（每月的第几天）
     */
    public int firstPeriod;

    /**
     * 截止日（每月的第几天）
     */
    public int lastPeriod;

    /**
     * 从今天到起始日的天数
     */
    public int periodsUntilFirst;

    /**
     * 从今天到截止日的天数
     */
    public int periodsUntilLast;

    public AccountTimeBalance lowerRepayment;
    public AccountTimeBalance upperRepayment;

    public double surplus;
    public double totalDue;

    public InstallmentSummary(SQLiteDatabase db, Account installment) {
        this.installment = installment;

        final double notPaidOut = InstallmentPeriodDao.sumUnfinishedAmount(db, installment.id);
        // Without positive totalIncome the surplus is 0; otherwise it is income plus balance minus
        // the unfinished amount. Example: income 1000, balance −300 and unfinished 200 give 500.
        if (installment.totalIncome <= 0D) {
            this.surplus = 0D;
        } else {
            this.surplus = installment.totalIncome + installment.balance - notPaidOut;
        }

        // groupId serves as the day of month for the windows and for firstPeriod, and archived is
        // passed to every DateUtils call.
        if (installment.accountType == AccountType.CREDIT && installment.groupId > 0) {
            long poStart = DateUtils.getPeriodStart(installment.groupId, installment.archived);
            long poEnd = DateUtils.getPeriodEnd(installment.groupId, installment.archived);
            lowerRepayment = AccountDao.calculateBalanceAt(db, installment.id,
                    poStart, poEnd, -1, -1);

            poStart = DateUtils.getNextPeriodStart(installment.groupId, installment.archived);
            poEnd = DateUtils.getTodayPeriodEnd(installment.groupId, installment.archived);
            upperRepayment = AccountDao.calculateBalanceAt(db, installment.id,
                    poStart, poEnd, -1, -1);

            // If either lookup returns null, every derived field keeps its default and calculated
            // stays false.
            if (lowerRepayment != null && upperRepayment != null) {

                // The result is capped at 0, so principalPaid is never positive. Example: balance
                // −500, expense −200 and extra 0 give −300, while a positive result would become
                // 0.
                lowerRepayment.adjustment = installment.balance - upperRepayment.expense - upperRepayment.extra;
                if (lowerRepayment.adjustment > 0D) {
                    lowerRepayment.adjustment = 0D;
                }

                //阶段性已还款的利息
                this.interestPaid = DecimalUtils.clearNearZero(lowerRepayment.balance);

                //阶段性已还款的本金
                this.principalPaid = DecimalUtils.clearNearZero(lowerRepayment.adjustment);

                //已经向客户支付的利息
                this.interestDue = DecimalUtils.clearNearZero(principalPaid - interestPaid);

                //尚未向客户收回的本金
                this.principalDue = DecimalUtils.clearNearZero(installment.balance - principalPaid);

                //尚未向客户收回本金的总款项
                this.totalDue = DecimalUtils.clearNearZero(principalDue);

                this.extraDue = 0D;

                // Needs a non-zero interestPaid or principalDue; when both are zero the day fields
                // stay 0.
                if (!DecimalUtils.isZero(this.interestPaid) || !DecimalUtils.isZero(this.principalDue)) {
                    this.calculated = true;

                    firstPeriod = installment.groupId;
                    // lastPeriod is parentId when that is positive. Otherwise it is the day of
                    // month twenty days after this month's clamped firstPeriod day.
                    if (installment.parentId > 0) {
                        this.lastPeriod = installment.parentId;
                    } else {
                        CalendarDay today = new CalendarDay(System.currentTimeMillis());
                        int firstPeriodDayOfMonth = DateUtils.getClampedDayOfMonth(today.year, today.month,
                                installment.groupId);
                        SimpleDate firstPeriodDate = new SimpleDate(System.currentTimeMillis(),
                                firstPeriodDayOfMonth);
                        SimpleDate lastPeriodDate = firstPeriodDate.plusDays(20);
                        this.lastPeriod = lastPeriodDate.day;
                    }

                    int dayOfMonthToday = DateUtils.getTodayDayOfMonth();
                    this.periodsUntilFirst = countPeriods(dayOfMonthToday, firstPeriod);
                    this.periodsUntilLast = countPeriods(dayOfMonthToday, lastPeriod);
                    // Accounts that are not archived count one day fewer to firstPeriod.
                    if (!installment.archived) {
                        periodsUntilFirst -= 1;
                    }
                }

            }
        }
    }

    /**
     * 从某天到每月某天的天数
     *
     * @param today 日期
     * @param day   每个月的某天
     * @return 天数
     */
    private int countPeriods(int today, int day) {
        // Both days are clamped to this month's length. When the target day is today or later, the
        // count includes both ends, so today 5 and day 8 give 4. Otherwise the result is the day
        // count from today to that day in next month, through SimpleDate.daysBetween.
        CalendarDay todayDay = new CalendarDay(System.currentTimeMillis());
        int todayPeriodDayOfMonth = DateUtils.getClampedDayOfMonth(todayDay.year, todayDay.month,
                today);
        int dayPeriodDayOfMonth = DateUtils.getClampedDayOfMonth(todayDay.year, todayDay.month,
                day);
        if (dayPeriodDayOfMonth >= todayPeriodDayOfMonth) {
            return dayPeriodDayOfMonth - todayPeriodDayOfMonth + 1;
        }

        CalendarDay nextMonth = todayDay.nextMonth();
        int nextDayPeriodDayOfMonth = DateUtils.getClampedDayOfMonth(nextMonth.year, nextMonth.month,
                day);

        int nextMonthDayPeriods = new SimpleDate(System.currentTimeMillis(),
                todayPeriodDayOfMonth).daysBetween(new SimpleDate(nextMonth.year,
                nextMonth.month, nextDayPeriodDayOfMonth));
        return nextMonthDayPeriods;
    }

    /**
     * 是否还有剩余的本金
     *
     * @return 是否还有剩余的本金
     */
    public boolean hasRemainingPrincipal() {
        // Returns false until the constructor has marked the summary calculated, whatever
        // principalDue holds.
        if (!calculated) {
            return false;
        }
        return !DecimalUtils.isZero(principalDue);
    }

    /**
     * 是否还有剩余的利息
     *
     * @return 是否还有剩余的利息
     */
    public boolean hasRemainingCharge() {
        if (!calculated) {
            return false;
        }
        return !DecimalUtils.isZero(interestPaid);
    }

}
