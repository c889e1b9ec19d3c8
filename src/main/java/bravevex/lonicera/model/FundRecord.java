/*
 * A mutable savings-plan record whose nested Type maps stored integers to four kinds and derives
 * the direction, trade type, title and icon from the kind. Type.fromValue falls back to MANUAL_IN
 * for unknown values, which matches the type field's default. clone is shallow, so a copy shares
 * the linkedTransaction, name and remark references, and linkedTransaction, being transient, is
 * dropped on serialization.
 */
package bravevex.lonicera.model;

import android.content.Context;

import java.io.Serializable;

import bravevex.lonicera.R;

/**
 * 存钱计划的一笔存取记录
 */
public class FundRecord implements Serializable, Cloneable {

    /**
     * 记录的种类：按计划存入、手动存入、手动取出、心愿支出
     */
    public enum Type {
        PLAN_IN(1), MANUAL_IN(2), MANUAL_OUT(3), WISH_OUT(4);

        public final int value;

        Type(int value) {
            this.value = value;
        }

        public static Type fromValue(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // Any unmatched value, including 0, gives MANUAL_IN instead of throwing.
            return MANUAL_IN;
        }

        /**
         * 按计划存入的记录
         */
        public boolean isPlanType() {
            return this == PLAN_IN;
        }

        public boolean isPlanned() {
            return isPlanType();
        }

        /**
         * 取出和心愿支出减少已存的金额
         */
        public boolean isOutgoing() {
            return this == MANUAL_OUT || this == WISH_OUT;
        }

        /**
         * 记录生成的交易的种类：心愿支出记为支出，其他记为转账
         */
        public TradeType getTradeType() {
            // PLAN_IN and MANUAL_IN both fall to the default branch and give SAVINGS_IN.
            switch (this) {
                case WISH_OUT:
                    return TradeType.WISH_OUT;
                case MANUAL_OUT:
                    return TradeType.SAVINGS_OUT;
                default:
                    return TradeType.SAVINGS_IN;
            }
        }

        /**
         * 详情页上这种记录的卡片标题
         */
        public String getTitle(Context context) {
            // Titles are the same text as getTypeName.
            return getTypeName(context);
        }

        public String getTypeName(Context context) {
            switch (this) {
                case PLAN_IN:
                    return context.getString(R.string.fund_record_plan_in);
                case MANUAL_OUT:
                    return context.getString(R.string.fund_record_manual_out);
                case WISH_OUT:
                    return context.getString(R.string.fund_record_wish_out);
                default:
                    // MANUAL_IN is handled by the default branch.
                    return context.getString(R.string.fund_record_manual_in);
            }
        }
    }

    public long id;
    public long planId;
    public Type type = Type.MANUAL_IN;
    public String name;
    public double amount;
    /**
     * 时间(毫秒)
     */
    public long time;
    /**
     * 是否计入计划的进度
     */
    public boolean affectsPlan;
    /**
     * Both account ids start at -1 rather than 0.
     */
    public long fromAccountId = -1;
    public long toAccountId = -1;
    public String remark;
    /**
     * 记录生成的交易，打开记录时查出，不保存
     */
    public transient Transaction linkedTransaction;
    /**
     * 按计划存入的第几期(从 1 起)，其他记录为 0
     */
    public int period;
    public String note;
    public long sortOrder;

    /**
     * 名称为空时用种类的名称
     */
    public String getName(Context context) {
        // A name made only of spaces is kept; only null or empty text falls back to the type's
        // name.
        return name == null || name.isEmpty() ? type.getTypeName(context) : name;
    }

    public void loadIcon(Context context, android.widget.ImageView imageView) {
        // The context is not used; the icon depends only on type.
        imageView.setImageResource(getIconRes());
    }

    /**
     * 存入的记录用存入图标，其他用支出图标
     */
    public int getIconRes() {
        // MANUAL_OUT and WISH_OUT get ic_clear.
        return type == Type.PLAN_IN || type == Type.MANUAL_IN ? R.drawable.ic_add : R.drawable.ic_clear;
    }

    @Override
    public FundRecord clone() {
        try {
            // Object.clone copies every field shallowly, and CloneNotSupportedException cannot
            // occur because the class implements Cloneable.
            return (FundRecord) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
