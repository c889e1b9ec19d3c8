package bravevex.lonicera.util;

/**
 * 序号与单字符编码之间的转换，字符依次为 0-9、a-z、A-Z
 */
public class CodeUtils {

    private static final String ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static String toCode(int index) {
        if (index < 0 || index >= ALPHABET.length()) {
            throw new IllegalArgumentException("index out of range: " + index);
        }
        return String.valueOf(ALPHABET.charAt(index));
    }

    public static int toIndex(String code) {
        int index = code != null && code.length() == 1 ? ALPHABET.indexOf(code.charAt(0)) : -1;
        if (index < 0) {
            throw new IllegalArgumentException("invalid code: " + code);
        }
        return index;
    }
}
