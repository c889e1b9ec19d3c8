/*
 * Builds "[name]:error", passing each part through CommonUtils.toStringOrDefault with "null" as
 * the fallback. Example: format("Net", "timeout") gives "[Net]:timeout".
 */
package bravevex.lonicera.util;

public class TagFormatter {

    public static String format(String name, String error) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(CommonUtils.toStringOrDefault(name, "null"));
        sb.append("]");
        sb.append(":");
        sb.append(CommonUtils.toStringOrDefault(error, "null"));
        return sb.toString();
    }
}
