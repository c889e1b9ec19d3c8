/*
 * Thin wrappers over Android's Base64 using DEFAULT flags, so encoded output carries line breaks.
 */
package bravevex.lonicera.util;

import android.util.Base64;

public class Base64Utils {

    public static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
