/*
 * Models an installment plan and derives each period's principal, fee and due date from the
 * principal, service charge, period count and rounding settings. Per-period amounts are the total
 * divided by periodCount and rounded to decimalMode.scale. The rounding remainder goes into the
 * first or the last period, as chargePeriod says. chargeCollectMode decides whether the fee is
 * paid at purchase (period 0), in period 1, or spread over all periods. Dates come from startTime
 * month by month through one static Calendar shared by all instances, and each use sets its time
 * before reading it.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.Calendar;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DecimalCalculator;
import bravevex.lonicera.util.MoneyFormatter;

/**
 * 分期信息，包含分期的详细信息
 *
 */
public class Installment implements Serializable {

    /**
     * Mutated by the constructor and by periodTime, so every use sets the time first instead of
     * relying on the value left behind.
     */
    private static Calendar calendar = Calendar.getInstance();

    public long installmentId;

    public double principal;

    public double serviceCharge;

    /**
     * Divisor in every per-period split of principal and fee.
     */
    public int periodCount = 12;

    /**
     * 已经还款的期数
     */
    public int paidPeriods = 0;

    public long chargeAccountId;
    /**
     * accountId supplies the currency for formatWithAccount; zero or less means no account.
     */
    public long accountId;

    public Account account;


    /**
     * 手续费收取方式
     */
    public ChargeCollectMode chargeCollectMode = ChargeCollectMode.AVERAGE;

    /**
     * 小数保留位数设置
     */
    public DecimalScale decimalMode = DecimalScale.KEEP2;


    /**
     * 多余的余额（由于尾数取舍导致的浮点数误差），应该加到第一期还是最后一期
     */
    public ChargePeriod chargePeriod = ChargePeriod.FIRST;

    public boolean ended = false;

    public boolean settled = false;

    public long startTime;
    public long createTime;
    public int createTimeSeconds;
    //显示的序号
    public int orderNumber;

    /**
     * The default start is the same day of next month. The day is saved, set to 1, the month is
     * advanced, and then the day is restored through DateUtils.setClampedDayOfMonth.
     */
    public Installment() {
        calendar.setTimeInMillis(System.currentTimeMillis());
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        DateUtils.setClampedDayOfMonth(calendar, day);
        startTime = calendar.getTimeInMillis();

        createTime = System.currentTimeMillis();
        createTimeSeconds = (int) (createTime / 1000);
    }

    /**
     * Principal per period after rounding to decimalMode.scale. Example: 100 over 3 periods at
     * scale 2 gives 33.33.
     */
    public double roundedPrincipal() {
        if (principal <= 0D) {
            return 0D;
        }

        DecimalCalculator calculator = new DecimalCalculator(principal);
        //因为可能存在浮点数误差，所以先做一次舍入，再加到第一期或最后一期里
        calculator.divide(periodCount);
        calculator.scale(decimalMode.scale);
        return calculator.getValue();
    }

    /**
     * Period 0 returns the whole principal. Every other period pays roundedPrincipal, and the
     * single period picked by chargePeriod also gets totalInterest, the rounding remainder.
     * Example: 100 over 3 at scale 2 with FIRST gives period 1 33.33 + 0.01 = 33.34, and periods 2
     * and 3 33.33 each.
     */
    public double periodAmount(int period) {
        if (period == 0) {
            return principal;
        }

        double roundPrincipal = roundedPrincipal();
        if ((chargePeriod == ChargePeriod.FIRST && period == 1)
                || (chargePeriod == ChargePeriod.FINAL && period == periodCount)) {
            return roundPrincipal + totalInterest();
        } else {
            return roundPrincipal;
        }
    }

    public String formatAmountAndPeriod(Context context, String currency) {
        return context.getResources().getString(R.string.installment_amount_and_period, MoneyFormatter.format(context, principal, 2, currency), periodCount);
    }

    /**
     * Looks up the account and takes the currency symbol for its remark code. With no id or no
     * matching row, the activity's current currency symbol is used.
     */
    public String formatWithAccount(BaseActivity context, SQLiteDatabase db) {
        Account account = accountId > 0 ? AccountDao.findById(db, accountId) : null;
        String currencyCode = account != null ? CurrencyRepository.getByCode(context, account.remark).symbol : context.getCurrentCurrencySymbol();
        return formatAmountAndPeriod(context,
                currencyCode);
    }

    /**
     * Same split and rounding as roundedPrincipal, applied to serviceCharge; a zero or negative
     * charge gives 0.
     */
    public double roundedCharge() {
        if (serviceCharge <= 0D) {
            return 0D;
        }

        DecimalCalculator calculator = new DecimalCalculator(serviceCharge);
        //因为可能存在浮点数误差，所以先做一次舍入，再加到第一期或最后一期里
        calculator.divide(periodCount);
        calculator.scale(decimalMode.scale);
        return calculator.getValue();
    }

    /**
     * 获取某期的应还手续费，下标从0到「期数」，下标为0时表示一次性手续费，下标为1～「期数」时表示分期手续费
     */
    public double periodCharge(int period) {
        // IMMEDIATE puts the whole fee in period 0, FIRST puts it all in period 1, and AVERAGE
        // splits it the way periodAmount splits principal. Every other combination yields 0,
        // including period 0 under AVERAGE. Example: a fee of 10 over 3 at scale 2 with AVERAGE
        // and FINAL gives periods 1 and 2 3.33 each, and period 3 3.33 + 0.01 = 3.34.
        if (period == 0) {
            if (chargeCollectMode == ChargeCollectMode.IMMEDIATE) {
                return serviceCharge;
            }
        } else if (period == 1 && chargeCollectMode == ChargeCollectMode.FIRST) {
            return serviceCharge;
        } else if (chargeCollectMode == ChargeCollectMode.AVERAGE) {
            double roundCharge = roundedCharge();
            if ((chargePeriod == ChargePeriod.FIRST && period == 1)
                    || (chargePeriod == ChargePeriod.FINAL && period == periodCount)) {
                return roundCharge + averagePeriodCharge();
            } else {
                return roundCharge;
            }
        }
        return 0D;
    }

    /**
     * The rounding remainder of the principal split, |round(principal / periodCount) × periodCount
     * − principal|, so it is never negative. Example: 100 over 3 at scale 2 gives 0.01, and 120
     * over 12 gives 0.
     */
    public double totalInterest() {
        if (principal <= 0D) {
            return 0D;
        }
        DecimalCalculator calculator = new DecimalCalculator(principal);
        calculator.divide(periodCount);
        calculator.scale(decimalMode.scale);
        calculator.multiply(periodCount);
        calculator.subtract(principal);
        calculator.abs();
        return calculator.getValue();
    }

    /**
     * Period 0 is the creation time and period 1 is startTime. Period n lies n − 1 months after
     * startTime, with startTime's day restored through setClampedDayOfMonth. Example: with a start
     * on March 10, period 3 falls on May 10.
     */
    public long periodTime(int period) {
        if (period == 0) {
            return createTime;
        }
        if (period == 1) {
            return startTime;
        }

        calendar.setTimeInMillis(startTime);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        //添加period-1个月
        calendar.add(Calendar.MONTH, period - 1);
        DateUtils.setClampedDayOfMonth(calendar, day);

        return calendar.getTimeInMillis();
    }

    /**
     * 均摊化手续费平价到每期后，多余的金额（由于尾数取舍导致的浮点数误差），应该加到第一期还是最后一期
     */
    public enum ChargePeriod {
        /**
         * 加到第一期
         */
        FIRST(1),

        /**
         * 加到最后一期
         */
        FINAL(2);

        /**
         * Stored code; fromCode and getLabel switch on these numbers.
         */
        public final int code;

        ChargePeriod(int code) {
            this.code = code;
        }

        public static ChargePeriod fromCode(int code) {
            switch (code) {
                case 1:
                    return FIRST;
                case 2:
                    return FINAL;
                default:
                    throw new IllegalArgumentException("unknown value:" + code);
            }
        }

        public String getLabel(Context context) {
            switch (code) {
                case 1:
                    return context.getResources().getString(R.string.installment_first_period);
                case 2:
                    return context.getResources().getString(R.string.installment_final_period);
                default:
                    throw new IllegalArgumentException("unknown value:" + code);
            }
        }

    }

    /**
     * 小数保留位数的设置：保留0～2位小数
     */
    public enum DecimalScale {
        /**
         * 小数位数为0，即只保留整数
         */
        KEEP0(0),

        /**
         * 小数位数保留1位
         */
        KEEP1(1),

        /**
         * 小数位数保留2位
         */
        KEEP2(2);

        /**
         * Decimal places handed to DecimalCalculator.scale.
         */
        public final int scale;

        DecimalScale(int scale) {
            this.scale = scale;
        }

        public static DecimalScale fromScale(int scale) {
            switch (scale) {
                case 0:
                    return KEEP0;
                case 1:
                    return KEEP1;
                case 2:
                    return KEEP2;
                default:
                    throw new IllegalArgumentException("unknown value:" + scale);
            }
        }

        public String getLabel(Context context) {
            return context.getResources().getString(R.string.installment_keep_decimal_places, scale);
        }

    }

    /**
     * 手续费收取方式
     */
    public enum ChargeCollectMode {
        /**
         * 立即全额支付
         */
        IMMEDIATE(1),

        /**
         * 第一期支付
         */
        FIRST(2),

        /**
         * 平摊到每期
         */
        AVERAGE(3);

        /**
         * Stored code; fromCode and getLabel must both match it.
         */
        public final int code;

        ChargeCollectMode(int code) {
            this.code = code;
        }

        public static ChargeCollectMode fromCode(int code) {
            switch (code) {
                case 1:
                    return IMMEDIATE;
                case 2:
                    return FIRST;
                case 3:
                    return AVERAGE;
                default:
                    throw new IllegalArgumentException("unknown value:" + code);
            }
        }

        public String getLabel(Context context) {
            switch (code) {
                case 1:
                    return context.getResources().getString(R.string.installment_charge_collect_immediate);
                case 2:
                    return context.getResources().getString(R.string.installment_charge_collect_first);
                case 3:
                    return context.getResources().getString(R.string.installment_charge_collect_average);
                default:
                    throw new IllegalArgumentException("unknown value:" + code);
            }
        }

    }

    /**
     * 均摊的手续费尾数
     *
     * @return 均摊的手续费尾数
     */
    public double averagePeriodCharge() {
        // The rounding remainder of the fee split, which periodCharge adds to one period.
        // IMMEDIATE and FIRST collect the fee whole, so they have none. Example: 10 over 3 at
        // scale 2 gives |3.33 × 3 − 10| = 0.01.
        if (serviceCharge <= 0) {
            return 0;
        }
        if (chargeCollectMode == ChargeCollectMode.IMMEDIATE || chargeCollectMode == ChargeCollectMode.FIRST) {
            return 0;
        }

        DecimalCalculator calculator = new DecimalCalculator(serviceCharge);
        calculator.divide(periodCount);
        calculator.scale(decimalMode.scale);
        calculator.multiply(periodCount);
        calculator.subtract(serviceCharge);
        calculator.abs(); //如果是（-）0.01，转成0.01
        return calculator.getValue();
    }

}
