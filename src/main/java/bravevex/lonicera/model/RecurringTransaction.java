/*
 * Recurring transaction template that produces dated copies of itself. getNextTime computes the
 * next due time from the original datePosted plus generatedCount cycles. generateNext builds a
 * copy at that time, then increments generatedCount and records the new id, so each call moves the
 * schedule one step. A template counts as finished once generatedCount reaches maxCount, or
 * immediately when maxCount is 0 or less, and after that no more copies are produced.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.Calendar;

import bravevex.lonicera.R;
import bravevex.lonicera.data.dao.TagDao;
import bravevex.lonicera.data.dao.TransactionDao;

/**
 * 周期记录
 *
 */
public class RecurringTransaction extends Transaction implements Serializable, Cloneable {
    //周期记录名称
    public String name;
    //周期（天、周、月、年）
    public Cycle cycle = Cycle.MONTH;
    //重复记账的累积次数
    public int generatedCount = 0;
    //周期记录的了累积事务的号码集合
    public String generatedIds;
    //最大的重复次数
    public int maxCount;
    public boolean fixedAmount = false;
    //定额的数值(只在转账的情况有效)
    public double amount2 = 0;
    public boolean enabled = true;

    /**
     * 生成下一笔周期记录
     *
     * @param db SQLiteDatabase
     * @param until 截止时间
     * @return 新生成的周期记录，返回null说明还未到，或者已经达到最大次数
     */
    public Transaction generateNext(SQLiteDatabase db, long until) {
        long time = getNextTime();
        if (time == -1) {
            return null;
        }

        // Returns null without changing the count when the next time is after until, so the same
        // occurrence is offered again on a later call.
        if (time > until) {
            return null;
        }

        Transaction transaction = copy();
        // Stored in seconds, and relatedId links the copy back to this template.
        transaction.datePosted = (int) (time / 1000);
        transaction.createTime = (int) (System.currentTimeMillis() / 1000);
        transaction.id = TransactionDao.newTransactionId(db);
        transaction.relatedId = id;
        generatedCount++;
        // Ids accumulate as a comma-separated list, e.g. "12" and then "12,15".
        generatedIds = TextUtils.isEmpty(generatedIds) ? String.valueOf(transaction.id) : generatedIds + "," + transaction.id;
        // Only fixed-amount transfers carry amount2 in rewardAmount and take visible from enabled;
        // all other copies get a null rewardAmount.
        if (type == TransactionType.TRANSFER && fixedAmount) {
            transaction.rewardAmount = amount2;
            transaction.visible = enabled;
        } else {
            transaction.rewardAmount = null;
        }

        //复制标签
        transaction.tags = TagDao.listByTransactionId(db, id);
        return transaction;
    }

    /**
     * 是否已经完成
     *
     * @return true 如果已经完成，否则false
     */
    public boolean isFinished() {
        return maxCount <= 0 || generatedCount >= maxCount;
    }

    /**
     * 前进一步（剩余次数-1）
     */
    public void advance() {
        if (!isFinished()) {
            ++generatedCount;
        }
    }

    /**
     * 是否应该进行重复记账（是否已经到达下次记账时间）
     *
     * @return true: 如果应该进行重复记账，否则false
     */
    public boolean isDue() {
        long dt = getNextTime();
        if (dt == -1) {
            return false;
        }

        return dt <= System.currentTimeMillis();
    }

    /**
     * 获取下次应该重复记账的时间
     *
     * @return 下次应该重复记账的时间
     */
    public long getNextTime() {
        if (isFinished()) { //已结束
            return -1;
        }

        // Offsets are always taken from the original date rather than from the last copy, so
        // shortened month ends do not accumulate.
        long dt = datePosted * 1000L;
        if (generatedCount == 0) { //还没有生成过任何重复记账记录
            return dt;
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dt);
        int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);


        switch (cycle) {
            case DAY:
                c.add(Calendar.DAY_OF_MONTH, generatedCount);
                break;
            case WEEK:
                c.add(Calendar.WEEK_OF_YEAR, generatedCount);
                break;
            case MONTH:
                if (dayOfMonth <= 28) {
                    c.add(Calendar.MONTH, generatedCount);
                } else {
                    // For days 29 to 31, moving to day 1 before adding keeps Calendar from rolling
                    // into the following month, and the day is then clamped. From January 31,
                    // count 1 gives February 28 or 29 and count 2 gives March 31.
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    c.add(Calendar.MONTH, generatedCount);
                    c.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
                }
                break;
            case YEAR:
                if (dayOfMonth <= 28) {
                    c.add(Calendar.YEAR, generatedCount);
                } else {
                    // Same clamp for years: February 29 plus one year gives February 28.
                    c.set(Calendar.DAY_OF_MONTH, 1);
                    c.add(Calendar.YEAR, generatedCount);
                    c.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
                }
                break;
        }
        return c.getTimeInMillis();
    }


    public enum Cycle {
        DAY(1), //每天
        WEEK(2), //每周
        MONTH(3), //每月
        YEAR(4); //每年

        public final int value;

        Cycle(int value) {
            this.value = value;
        }

        public static Cycle fromValue(int value) {
            switch (value) {
                case 1:
                    return DAY;
                case 2:
                    return WEEK;
                case 3:
                    return MONTH;
                case 4:
                    return YEAR;
                default:
                    throw new IllegalArgumentException("unknown value:" + value);
            }
        }

        public String getLabel(Context ctx) {
            String[] cycles = ctx.getResources().getStringArray(R.array.cycle_names);
            return cycles[value - 1];
        }
    }
}
