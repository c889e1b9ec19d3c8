package bravevex.lonicera.utils;

/**
 * 对象相关的工具类
 */
public class ObjectUtils {

    /**
     * 对象的字符串形式，对象为 null 时返回 nullText
     */
    public static String convertToString(Object object, String nullText) {
        return object == null ? nullText : String.valueOf(object);
    }
}
