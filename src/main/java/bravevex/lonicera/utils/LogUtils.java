/*
 * Builds an error message of the form "[key]:description", passing each part through
 * ObjectUtils.convertToString with "null" as the second argument.
 */
package bravevex.lonicera.utils;

/**
 * 规范化程序中的提示日志的工具类。
 */
public class LogUtils {

    /**
     * 把异常报错信息格式化为标准的字符串。
     *
     * @param errorKey         错误标识
     * @param errorDesription  错误描述
     * @return 返回格式化的异常报错信息
     */
    public static String formatError(String errorKey, String errorDesription) {
        StringBuilder builder = new StringBuilder();
        builder.append("[").append(ObjectUtils.convertToString(errorKey, "null")).append("]:");
        builder.append(ObjectUtils.convertToString(errorDesription, "null"));
        return builder.toString();
    }
}
