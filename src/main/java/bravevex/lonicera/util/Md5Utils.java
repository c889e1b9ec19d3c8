/*
 * Computes MD5 digests as 32-character uppercase hex. One MessageDigest is created when the class
 * loads, failing with a RuntimeException if MD5 is unavailable; md5 locks it so reset and digest
 * from different threads do not interleave, then toHex writes two digits per byte, high nibble
 * first.
 */
package bravevex.lonicera.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5工具类
 */
public class Md5Utils {
    private static MessageDigest digest;

    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 计算Md5值
     *
     * @param bytes
     * @return
     */
    public static String md5(byte[] bytes) {
        byte[] md5;
        synchronized (digest) {
            digest.reset();
            md5 = digest.digest(bytes);
        }
        return toHex(md5);
    }

    private static String toHex(byte[] bytes) {
        final String HEX_DIGITS = "0123456789ABCDEF";
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // & 0x0f drops the sign bits of negative bytes, so a byte 0xAB yields A then B.
            ret.append(HEX_DIGITS.charAt((bytes[i] >> 4) & 0x0f));
            ret.append(HEX_DIGITS.charAt(bytes[i] & 0x0f));
        }

        return ret.toString();
    }

}
