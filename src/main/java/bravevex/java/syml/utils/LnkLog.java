/*
 * Formats a message with String.format and logs it at INFO level to the "syml" logger.
 */
package bravevex.java.syml.utils;

import java.util.logging.Logger;

/**
 * 日志输出
 */
public class LnkLog {
    private static final Logger LOGGER = Logger.getLogger("syml");

    public static void i(String format, Object... args) {
        LOGGER.info(String.format(format, args));
    }
}
