/*
 * Thin wrappers over Android Base64 with DEFAULT flags, so encoded text carries line breaks;
 * decodeToString uses the platform default charset.
 */
package bravevex.lonicera.utils;

import android.util.Base64;

public class Base64Utils {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.DEFAULT);
	}

	public static byte[] decode(String base64)  {
		return Base64.decode(base64, Base64.DEFAULT);
	}

	public static String decodeToString(String base64) {
		return new String(decode(base64));
	}

}
