/*
 * Turns amount text such as "USD12.50" or "1.234,56" into a NameAmount holding a currency code and
 * a double. The text is stripped of spaces, its first run of non-numeric characters is looked up
 * as a currency code or symbol and removed, and decimal or thousands separators are normalized
 * before parsing. Every failure, including a symbol that matches no known currency, ends in
 * AmountFormatException.
 */
package bravevex.lonicera.importer;

import android.text.TextUtils;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;

/**
 * 金额解析器
 */
public class AmountParser {

    public static NameAmount parse(String str) throws AmountFormatException {
        if (TextUtils.isEmpty(str)) {
            throw new AmountFormatException();
        }

        try {
            str = str.trim();
            // Removes every ASCII space, including those between digits, so "1 234" becomes
            // "1234".
            str = str.replaceAll(" ", "");

            String symbol = extractNonNumeric(str);
            String currencyCode = findCurrencyCode(symbol);
            if (!TextUtils.isEmpty(symbol) && TextUtils.isEmpty(currencyCode)) {
                //匹配了非数字，但找不到对应的币种符号或代码
                throw new AmountFormatException();
            }
            if (!TextUtils.isEmpty(symbol)) {
                // String.replace removes every occurrence of the symbol, not only the first.
                str = str.replace(symbol, "");
            }
            // For example, "12345678901" with no symbol is rejected, while "12345678901.00" or
            // "USD12345678901" passes this check.
            if (str.length() >= 11 && !str.contains(",") && !str.contains(".") && TextUtils.isEmpty(currencyCode)) {
                //去掉非数字符号后不少于11个字符、不含逗号或点号且没有币种时，不视为金额
                throw new AmountFormatException();
            }

            int commaIndex = str.indexOf(',');
            int dotIndex = str.indexOf('.');
            // When both separators appear, the later one is the decimal point. "1.234,56" drops
            // its dots and then turns the comma into a dot, giving 1234.56. "1,234.56" only drops
            // its commas. With commas alone, each comma is treated as a thousands separator, so
            // "1,234" becomes 1234.
            if (commaIndex >= 0 && dotIndex >= 0) {
                if (commaIndex >= dotIndex) {
                    str = str.replaceAll("\\.", "");
                    str = str.replaceAll(",", ".");
                } else {
                    str = str.replaceAll(",", "");
                }
            } else if (commaIndex >= 0) {
                str = str.replaceAll(",", "");
            }

            double amount = Double.parseDouble(str);
            return new NameAmount(currencyCode, amount);
        } catch (Throwable e) {
        }

        // Reached when anything inside the try throws, including the currency lookup and
        // Double.parseDouble.
        throw new AmountFormatException();
    }

    /**
     * Returns the first run of non-numeric characters and stops at the next numeric one, so
     * "USD12.50" gives "USD". E or e counts as numeric only away from the first and last position
     * and when a digit or sign follows it, so "1e5" yields no symbol.
     */
    private static String extractNonNumeric(String str) {
        boolean notDigit = false;
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (Character.isDigit(c)
                    || c == '.'
                    || c == ','
                    || c == '+'
                    || c == '-'
                    || ((c == 'E' || c == 'e') && i > 0 && i < str.length() - 1
                        && (Character.isDigit(str.charAt(i + 1)) || str.charAt(i + 1) == '+' || str.charAt(i + 1) == '-'))
            ) {
                // Numeric characters before any symbol are skipped, so "12.50USD" also yields
                // "USD". A '-' or '+' counts as numeric, so it never joins the symbol.
                if (notDigit) {
                    break;
                }
            } else {
                if (!notDigit) {
                    notDigit = true;
                }
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * 根据币种代码或符号查找币种代码
     */
    private static String findCurrencyCode(String symbol) {
        if (TextUtils.isEmpty(symbol)) {
            return null;
        }
        Currency currency = CurrencyRepository.getByCode(LoniceraApplication.getInstance(), symbol);//先按币种代码查找
        if (currency == null) {
            currency = CurrencyRepository.findBySymbol(LoniceraApplication.getInstance(), symbol);//再按币种符号查找
        }
        // Returns null for an empty symbol or one unknown by code and by symbol. For an empty
        // symbol, parse keeps the null as the currency code.
        return currency != null ? currency.code : null;
    }

}
