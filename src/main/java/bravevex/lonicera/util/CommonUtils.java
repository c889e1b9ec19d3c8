/*
 * Stateless static helpers for null handling, hashing, equality and closing resources that share
 * no state; a null input gets a fixed answer rather than an exception, except in requireNonNull or
 * when toStringOrDefault gets a null default.
 */
package bravevex.lonicera.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

public class CommonUtils {
    public static int hash(Object... values) {
        // The hash depends on argument order: hash(1, 2) gives 994 and hash(2, 1) gives 1024, and
        // a null element counts as 0.
        return Arrays.hashCode(values);
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }

        return obj;
    }

    public static String toStringOrDefault(Object o, String defaultValue) {
        if (defaultValue == null) {
            throw new NullPointerException("defaultValue is null.");
        }

        if (o == null) {
            return defaultValue;
        }

        return o.toString();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean equal(Object a, Object b) {
        // The identity test covers two nulls, so equal(null, null) is true, while equal(null, "x")
        // is false without calling equals on null.
        return a == b || (a != null && a.equals(b));
    }
}
