/*
 * Form-input checks, each rejecting null or empty strings first and then matching the whole string
 * against a regular expression, except isPassword, which checks length only.
 */
package bravevex.lonicera.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PatternUtils {

	public static boolean isMobliePhone(String s) {
		if (TextUtils.isEmpty(s)) {
			return false;
		}

		// matches() must cover the whole string: a leading 1, one or more digits from 3 to 8, then
		// nine digits; e.g. "13800000000" passes as 1, then 3, then nine digits starting with 8.
		final String Reg = "^[1][3-8]+\\d{9}";
		Pattern pt = Pattern.compile(Reg);
		Matcher m = pt.matcher(s);

		return m.matches();
	}

	public static boolean isHomePhone(String sequence) {
		if (TextUtils.isEmpty(sequence)) {
			return false;
		}
		// Pattern.matches needs the whole string to match, so this accepts one or more digits.
		final String regex = "[0-9]+";
		return Pattern.matches(regex, sequence);
	}

	public static boolean isVerifyCode(String sequence) {
		if (TextUtils.isEmpty(sequence)) {
			return false;
		}
		// Exactly six digits; "12345" and "1234567" both fail.
		final String regex = "[0-9]{6}";
		return Pattern.matches(regex, sequence);
	}

	public static boolean isToken(String sequence) {
		if (TextUtils.isEmpty(sequence)) {
			return false;
		}
		// Exactly 16 ASCII letters or digits.
		final String regex = "[0-9a-zA-Z]{16}";
		return Pattern.matches(regex, sequence);
	}

	/**
	 * 验证邮箱地址是否正确，长度需在6到64之间
	 */
	public static boolean isEmail(String email) {
		if (TextUtils.isEmpty(email)) {
			return false;
		}

		final int length = email.length();
		if (length < 6) {
			return false;
		}

		if (length > 64) {
			return false;
		}

		final String regex = "[a-zA-Z0-9_\\-\\.]+@[\\w\\-]+(\\.[\\w\\-]{1,10})+";
		return Pattern.matches(regex, email);
	}

	public static boolean isPassword(String sequence) {
		if (TextUtils.isEmpty(sequence)) {
			return false;
		}
		final int length = sequence.length();
		// No rule on which characters are used, only 6 to 16 of them.
		return length >= 6 && length <= 16;
	}
}
