/*
 * Builds confirmation remark text from string resources and a locale-formatted date, and appends
 * text to a transaction's note.
 */
package bravevex.lonicera.util;

import android.content.Context;

import bravevex.lonicera.R;
import bravevex.lonicera.model.Transaction;

/**
 * 交易备注的说明文字
 */
public class RemarkHelper {

    /**
     * 例如"申购已于 2024-03-05 确认"
     */
    public static String buildConfirmRemark(Context context, long confirmMillis, boolean isBuy) {
        return context.getString(isBuy ? R.string.buy_confirmed_remark : R.string.sell_confirmed_remark,
                MoneyFormatter.formatDate(context, confirmMillis));
    }

    /**
     * 把说明接在备注后面
     */
    public static void addRemark(Transaction transaction, String remark) {
        // The way the two parts are joined is left to StringUtils.join.
        transaction.note = StringUtils.join(transaction.note, remark);
    }
}
