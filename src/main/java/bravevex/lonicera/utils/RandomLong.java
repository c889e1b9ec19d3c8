/*
 * Builds random long values from eight SecureRandom bytes, creating the generator lazily exactly
 * once through double-checked locking on a volatile field; the bounded variants redraw until the
 * value fits.
 */
package bravevex.lonicera.utils;

import java.security.SecureRandom;

/**
 * 基于SecureRandom生成随机long值
 */
public class RandomLong {
    private static volatile SecureRandom rng = null;

    private static void nextBytes(byte[] data) {
        if (rng == null) {
            synchronized (RandomLong.class) {
                if (rng == null) {
                    rng = new SecureRandom();
                }
            }
        }
        rng.nextBytes(data);
    }

    public static long next() {
        byte[] data = new byte[8];
        nextBytes(data);
        long value = 0;
        for (int i = 0; i < 8; i++) {
            // Byte i fills bits 8i to 8i+7, little-endian; the mask removes sign extension, so a
            // negative byte adds only its own eight bits.
            value |= ((0x00000000000000FFL & (long) data[i]) << (i * 8));
        }
        return value;
    }

    public static long nextPositive() {
        long value = next();
        // Zero and negative values are redrawn; about half of all draws fail, so about two tries
        // are expected.
        while (value <= 0) {
            value = next();
        }
        return value;
    }

    public static long next(long start) {
        long value = next();
        // Each try succeeds with the share of longs at or above start; for 100000 that is almost
        // one half, so about two tries.
        while (value < start) {
            value = next();
        }
        return value;
    }

}
