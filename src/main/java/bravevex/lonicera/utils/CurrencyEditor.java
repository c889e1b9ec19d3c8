/*
 * Holds a money amount as a digit string with a fixed number of decimals, plus a separate sign,
 * and edits it the way a keypad does. setValue brings any input to exactly decimalDigits decimals,
 * cutting extra digits, padding with zeros and stripping leading zeros. input shifts every digit
 * one place left and writes the new digit last; rollback clears the last digit and shifts right.
 * getText builds the display form with sign, symbol and comma grouping, while getValue gives the
 * plain signed string.
 */
package bravevex.lonicera.utils;

import java.util.Currency;
import java.util.Locale;

/**
 * 货币编辑器
 */
public class CurrencyEditor {
    private String currencySymbol;
    private int decimalDigits;
    /**
     * Unsigned digits, with a point only when decimalDigits is above zero; the sign lives in
     * negative.
     */
    private String value;
    private boolean negative;
    public CurrencyEditor() {
        this(Currency.getInstance(Locale.getDefault()).getSymbol(), 2, "0.00");
    }
    public CurrencyEditor(String currencySymbol, String value) {
        this(currencySymbol, 2, value);
    }
    public CurrencyEditor(String currencySymbol,
                          int decimalDigits, String value) {
        this.currencySymbol = currencySymbol;
        this.decimalDigits = decimalDigits;
        setValue(value);
    }

    public boolean isNegative() {
        return negative;
    }

    public void setNegative(boolean negative) {
        this.negative = negative;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public boolean isZero() {
        // True for strings made only of zeros and a point, such as "0.00", which getText then
        // shows without a minus sign.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c != '0' && c != '.') {
                return false;
            }
        }
        return true;
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    public int getDecimalDigits() {
        return decimalDigits;
    }

    public void setDecimalDigits(int decimalDigits) {
        // Changing the digit count reformats the current value: "12.34" becomes "12.3" with 1 and
        // "12.340" with 3.
        if (this.decimalDigits != decimalDigits) {
            if (decimalDigits < 0) {
                throw new IllegalArgumentException("decimalDigits must>=0");
            }
            this.decimalDigits = decimalDigits;
            setValue(value);
        }
    }

    //得到文本
    public String getText() {
        StringBuilder buffer = new StringBuilder();
        if (negative && !isZero()) {
            buffer.append('-');
        }
        buffer.append(currencySymbol);
        int pointIndex = value.indexOf('.');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            buffer.append(c);
            // Adds a comma after each digit that has a multiple of three integer digits after it:
            // for "1234567.89" the point is at 7, so commas follow indexes 0 and 3, giving
            // "1,234,567.89".
            if (pointIndex > 0 && pointIndex > i + 2) {
                if ((pointIndex - 1 - i) % 3 == 0) {
                    buffer.append(',');
                }
            }
        }
        return buffer.toString();
    }

    public String getValue() {
        // Unlike getText, the minus sign is added whenever negative is set, even for zero.
        return negative ? '-' + value : value;
    }

    public void setValue(String value) {
        // Used only as a check: text that does not parse as a number throws NumberFormatException
        // before the stored value changes.
        Double.valueOf(value);
        int pointIndex = value.indexOf('.');
        int decimal = 0;
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Fraction digits past decimalDigits are cut, not rounded: with 2 decimals "3.14159"
            // keeps "3", ".", "1", "4" and stops, giving "3.14".
            if (i < pointIndex || pointIndex < 0) {
                buffer.append(c);
            } else if (i == pointIndex) {
                if (decimalDigits > 0) {
                    buffer.append(c);
                }
            } else {
                if (decimalDigits > decimal) {
                    buffer.append(c);
                    decimal++;
                    continue;
                } else {
                    break;
                }
            }
        }
        // An input with no point gets one plus zero padding, so "5" with 2 decimals becomes
        // "5.00".
        if (pointIndex < 0 && decimal == 0 && decimalDigits > 0) {
            buffer.append('.');
        }
        for (; decimal < decimalDigits; decimal++) {
            buffer.append('0');
        }
        this.value = trim(buffer.toString());
    }

    //升高一位
    public void upbit() {
        // Appends a zero character, then moves the point one place right: "1.23" becomes "1.230",
        // then "12.30".
        String newValue = value + 0;
        int pointIndex = newValue.indexOf('.');
        if (pointIndex >= 0) {
            newValue = newValue.substring(0, pointIndex) + newValue.charAt(pointIndex + 1) + '.' + newValue.substring(pointIndex + 2);
        }
        setValue(newValue);
    }

    //降低一位
    public void downbit() {
        // A leading zero keeps a digit before the point once it moves left: "12.30" becomes
        // "012.30", then "01.230", which setValue cuts and trims to "1.23".
        String newValue = 0 + value;
        int pointIndex = newValue.indexOf('.');
        if (pointIndex < 0) {
            newValue += ".0";
        }
        pointIndex = newValue.indexOf('.');
        newValue = newValue.substring(0, pointIndex - 1) + '.' + newValue.charAt(pointIndex - 1) + newValue.substring(pointIndex + 1);
        setValue(newValue);
    }

    //设置某一位
    public void setBit(int position, int number) {
        if (number < 0 || number > 9) {
            throw new IllegalArgumentException("number");
        }
        // position indexes the stored string, point included: in "12.30" the point is position 2.
        if (position < 0 || position >= value.length()) {
            throw new IndexOutOfBoundsException("position:" + position);
        }
        int pointIndex = value.indexOf('.');
        if (position == pointIndex) {
            throw new IllegalArgumentException("position can't same the point.");
        }
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (i == position) {
                buffer.append(number);
            } else {
                buffer.append(c);
            }
        }
        // Trimming after the write drops a new leading zero, so setting position 0 of "12.30" to 0
        // gives "2.30".
        this.value = trim(buffer.toString());
    }

    /**
     * Keypad entry: "1.23" with 4 goes through upbit to "12.30", then the last digit becomes 4,
     * giving "12.34".
     */
    public void input(int number) {
        if (number < 0 || number > 9) {
            throw new IllegalArgumentException("number");
        }
        upbit();
        setBit(value.length() - 1, number);
    }

    /**
     * Undoes input: "12.34" becomes "12.30", then downbit gives "1.23".
     */
    public void rollback() {
        setBit(value.length() - 1, 0);
        downbit();
    }

    private String trim(String value) {
        if (value == null || "".equals(value)) {
            return value;
        }
        // Drops leading zeros but stops at a single character or at "0." so "007.50" becomes
        // "7.50" and "0.50" stays.
        while (true) {
            if (value.length() < 2) {
                break;
            }
            char c1 = value.charAt(0);
            char c2 = value.charAt(1);
            if (c1 != '0' || c2 == '.') {
                break;
            }
            value = value.substring(1);
        }
        return value;
    }

}
