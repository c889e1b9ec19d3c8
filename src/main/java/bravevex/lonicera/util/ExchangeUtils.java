package bravevex.lonicera.util;

import java.io.IOException;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.model.ExchangeRates;

/**
 * 币种换算
 */
public class ExchangeUtils {

    /**
     * 把金额从指定币种换算成账本的币种。币种相同、账本不存在或没有可用汇率时原样返回。
     *
     * @param amount       金额
     * @param currencyCode 金额的币种代码
     * @param bookId       账本ID
     */
    public static double convertCurrency(double amount, String currencyCode, String bookId) {
        LoniceraApplication app = LoniceraApplication.getInstance();
        AccountBook book = AccountBookDao.findById(app.getUserDatabase(), bookId);
        if (book == null || currencyCode == null || currencyCode.equals(book.currencyCode)) {
            return amount;
        }
        double rate;
        try {
            rate = ExchangeRates.load(app).convert(currencyCode, book.currencyCode);
        } catch (IOException e) {
            e.printStackTrace();
            return amount;
        }
        return rate > 0 ? amount * rate : amount;
    }
}
