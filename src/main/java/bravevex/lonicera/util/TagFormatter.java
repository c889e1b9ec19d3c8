package bravevex.lonicera.util;

public class TagFormatter {

    /**
     * Builds "[name]:error"; for example, ("a", "b") gives "[a]:b". Null parts print as null.
     */
    public static String format(String formatname, String formaterror) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(CommonUtils.toStringOrDefault(formatname, "null"));
        sb.append("]");
        sb.append(":");
        sb.append(CommonUtils.toStringOrDefault(formaterror, "null"));
        return sb.toString();
    }
}
