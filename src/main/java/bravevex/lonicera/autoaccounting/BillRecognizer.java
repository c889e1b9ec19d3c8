package bravevex.lonicera.autoaccounting;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;

/**
 * 从识别出的账单文本中找出交易：每行带金额的文本成为一笔当前账本币种的支出，金额前的文字作为备注
 */
public class BillRecognizer {
    private static final Pattern AMOUNT = Pattern.compile("[-+]?[¥￥$€£]?\\s*(\\d{1,3}(?:,\\d{3})+|\\d+)(\\.\\d{1,2})");

    private final String text;

    public BillRecognizer(String text) {
        this.text = text;
    }

    /**
     * 没有文本或没有金额时返回空列表
     */
    public List<Transaction> recognize() {
        List<Transaction> transactions = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return transactions;
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        String currencyCode = LoniceraApplication.getInstance().getCurrentAccountBook().currencyCode;
        for (String line : text.split("\\r?\\n")) {
            Matcher matcher = AMOUNT.matcher(line);
            if (!matcher.find()) {
                continue;
            }
            double amount = Double.parseDouble(matcher.group(1).replace(",", "") + matcher.group(2));
            if (amount == 0) {
                continue;
            }
            Transaction transaction = new Transaction();
            transaction.type = TransactionType.EXPENSE;
            transaction.amount = amount;
            transaction.currencyCode = currencyCode;
            transaction.note = line.substring(0, matcher.start()).trim();
            transaction.rawText = line.trim();
            transaction.datePosted = now;
            transaction.createTime = now;
            transactions.add(transaction);
        }
        return transactions;
    }
}
