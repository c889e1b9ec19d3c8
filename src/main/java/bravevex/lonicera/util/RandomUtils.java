/*
 * Produces ints and longs from one lazily created SecureRandom shared by every call, filling a
 * byte array and packing its bytes little-endian.
 */
package bravevex.lonicera.util;

import java.security.SecureRandom;

public class RandomUtils {

    private static volatile SecureRandom secureRandom;

    public static long nextLong() {
        byte[] bytes = new byte[8];
        fillRandom(bytes);

        long res = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF stops sign extension, so byte -1 adds 255 and bytes {1, 0, ...}
            // give 1, with byte i setting only bits i*8 to i*8+7.
            res |= ((long) (bytes[i] & 0xFF)) << (i * 8);
        }

        return res;
    }

    public static long nextLongAtLeast(long least) {
        while (true) {
            long res = nextLong();
            // Draws are repeated until one reaches least; with least 0 about half of them pass,
            // and a larger least needs more draws.
            if (res >= least) {
                return res;
            }
        }
    }

    private static void fillRandom(byte[] bytes) {
        // Double-checked locking on the volatile field creates the SecureRandom once, even when
        // threads race here.
        if (secureRandom == null) {
            synchronized (RandomUtils.class) {
                if (secureRandom == null) {
                    secureRandom = new SecureRandom();
                }
            }
        }
        secureRandom.nextBytes(bytes);
    }

    public static int nextInt() {
        byte[] bytes = new byte[4];

        fillRandom(bytes);

        int res = 0;
        for (int i = 0; i < bytes.length; i++) {
            res |= (bytes[i] & 0xFF) << (i * 8);
        }

        return res;
    }
}
