package bravevex.lonicera.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 输入合法性校验辅助类
 */
public abstract class InputValidator {

    /**
     * 校验邮箱的合法性
     *
     * @param email 邮箱
     * @return true合法，false非法
     */
    public static boolean isValidEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        int length = email.length();
        if (length < 6 || length > 64) {
            return false;
        }

        // The domain needs at least one dot followed by 1 to 10 word characters or hyphens, so "a@b" fails.
        return Pattern.matches("[a-zA-Z0-9_\\-\\.]+@[\\w\\-]+(\\.[\\w\\-]{1,10})+", email);
    }

    /**
     * 校验密码的合法性
     */
    public static boolean isValidPassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }

        int length = password.length();
        // Length counts UTF-16 chars; content is not checked.
        return length >= 6 && length <= 16;
    }

    /**
     * 是否为6位的数字
     */
    public static boolean isSixDigitCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }

        // matches needs the whole string, so the code must be exactly six ASCII digits.
        return Pattern.matches("[0-9]{6}", code);
    }
}
