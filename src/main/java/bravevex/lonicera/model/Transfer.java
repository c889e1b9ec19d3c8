/*
 * Represents a borrowing, lending or reimbursement record with its amounts and settlement flags,
 * while the nested TransferType maps stored codes to kinds and localized labels. The full
 * constructor sets the creation, update and sort times from one clock reading. The empty
 * constructor leaves them at 0 and type null, so whoever uses it must fill the fields. isUnsettled
 * combines the pending flag with repaidAmount.
 */
package bravevex.lonicera.model;

import android.content.Context;

import java.io.Serializable;

import bravevex.lonicera.R;
import bravevex.lonicera.util.DecimalUtils;

/**
 * 借入、借出和报销（Repayment表）
 *
 */
public class Transfer implements Serializable {

    /**
     * 借还款类型
     */
    public enum TransferType {
        BORROWING(1), LENDING(2), REIMBURSEMENT(3);

        TransferType(int code) {
            this.code = code;
        }

        public final int code;

        /**
         * Inverse of code; any other value throws.
         */
        public static TransferType fromCode(int code) {
            // fromCode(2) gives LENDING, while 0 or 4 throws IllegalArgumentException, so stored
            // codes must stay between 1 and 3.
            for (TransferType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            throw new IllegalArgumentException("unknown value:" + code);
        }

        public String getLabel(Context context) {
            // REIMBURSEMENT reaches the default branch in this method and in getProjectLabel.
            switch (this) {
                case BORROWING:
                    return context.getString(R.string.app_transfer_borrowing);
                case LENDING:
                    return context.getString(R.string.app_transfer_lending);
                default:
                    return context.getString(R.string.app_transfer_reimbursement);
            }
        }

        /**
         * 对方（债权人、债务人或报销单）的名称
         */
        public String getProjectLabel(Context context) {
            switch (this) {
                case BORROWING:
                    return context.getString(R.string.transfer_project_borrowing);
                case LENDING:
                    return context.getString(R.string.transfer_project_lending);
                default:
                    return context.getString(R.string.transfer_project_reimbursement);
            }
        }
    }

    public long transferId;
    public String name;
    public long createTime;
    //排序号
    public int timestamp;
    public Visibility visibility = Visibility.VISIBLE;
    public TransferType type;
    //是否已结清
    public boolean pending;
    //所属往来对象（Blender）的id
    public long dueTime;
    //所属往来对象的名称
    public String remark;
    //总金额
    public double amount;
    //未结清的金额
    public double repaidAmount;
    public long updateTime;

    public Transfer() {
    }

    public Transfer(long transferId, String name, TransferType type, long dueTime) {
        this.transferId = transferId;
        this.name = name;
        this.type = type;
        this.dueTime = dueTime;
        // One clock reading feeds all three fields, so a new record has updateTime equal to
        // createTime, and timestamp is the same instant in whole seconds, truncated by the int
        // cast.
        this.createTime = System.currentTimeMillis();
        this.updateTime = this.createTime;
        this.timestamp = (int) (this.createTime / 1000);
    }

    /**
     * 已标记为结清，但仍有未结清的金额
     */
    public boolean isUnsettled() {
        // True only when pending is set and DecimalUtils.isZero rejects repaidAmount; a freshly
        // built record has pending false, so it reports false.
        return pending && !DecimalUtils.isZero(repaidAmount);
    }

    @Override
    public String toString() {
        // String conversion shows only the name.
        return name;
    }
}
