package bravevex.lonicera.util;

import android.text.TextUtils;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;

/**
 * 字符串处理工具
 */
public class StringUtils {

    /**
     * 补零，如果传入的数字字符串的长度没有达到输出的字符串的长度的要求，则自动在头部追加0
     */
    public static String zeroPadInt(int value, int length) {
        String str = String.valueOf(value);
        // zeroPadInt(7, 3) gives "007". Values already at least length long are returned
        // unchanged.
        while (str.length() < length) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * 补零，如果传入的数字字符串的长度没有达到输出的字符串的长度的要求，则自动在头部追加0
     */
    public static String zeroPadLong(long value, int length) {
        String str = String.valueOf(value);
        while (str.length() < length) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * 给要求全选的字符串格式化
     */
    public static String formatAllOf(String text) {
        text = text.toLowerCase();
        if (!LocaleUtils2.isChineseLocale(LoniceraApplication.getInstance())) {
            text = org.atteo.evo.inflector.English.plural(text);
        }
        return LoniceraApplication.getInstance().getResources().getString(R.string.com_all_of_object, text);
    }

    /**
     * 给要求选择某数量的字符串格式化
     */
    public static String formatNumberOf(String text, int number) {
        text = text.toLowerCase();
        // The locale conversion applies only for number greater than 1.
        if (!LocaleUtils2.isChineseLocale(LoniceraApplication.getInstance()) && number > 1) {
            text = org.atteo.evo.inflector.English.plural(text, number);
        }
        return LoniceraApplication.getInstance().getResources().getString(R.string.com_number_of_ge_object, number, text);
    }

    /**
     * 将list集合中的元素用分隔符隔开
     *
     * @param list list集合
     * @return 返回拼接出的字符串
     */
    public static String joinList(List list, String sep) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder ss = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            ss.append(list.get(i).toString());
            // The separator goes only between elements, never after the last. A null or empty sep
            // joins elements directly. Elements must not be null.
            if (!TextUtils.isEmpty(sep) && i < list.size() - 1) {
                ss.append(sep);
            }
        }
        return ss.toString();
    }

    /**
     * 安全的判断两个字符串是否相等，不需要进行是否为null的判断
     */
    public static boolean equalsNullSafe(String str1, String str2) {
        if (str1 == str2) {
            return true;
        }
        // null and "" count as equal.
        if (str1 == null) {
            return "".equals(str2);
        }
        if (str2 == null) {
            return "".equals(str1);
        }
        return str1.equals(str2);
    }


    /**
     * 获取传入的数字的后lengh位的字符串
     *
     * @param laster 原数字
     * @param length 想要获取的字符串的长度
     */
    public static String lastDigits(long laster, int length) {
        String str = String.valueOf(laster);
        // lastDigits(123456, 4) gives "3456". A minus sign counts toward the length.
        if (str.length() <= length) {
            return str;
        }
        return str.substring(str.length() - length);
    }

    /**
     * 去除path中的内部SD卡路径的前缀，返回相对于内部SD卡路径
     */
    public static String stripStoragePrefix(String path) {
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        // The bare root matches in any case, but the prefix check below is case-sensitive. E.g.
        // "/storage/emulated/0/Download/a.png" gives "/Download/a.png".
        if ("/storage/emulated/0".equalsIgnoreCase(path)) {
            return "/";
        }
        final String path2 = "/storage/emulated/0";
        if (path != null && path.startsWith(path2)) {
            // replaceFirst reads the prefix as a regex; it holds no special characters, so it
            // matches literally.
            return path.replaceFirst(path2, "");
        }
        return path;
    }

    /**
     * 将text截取长度为max的字符串，如果text的长度小于max则返回text
     */
    public static String truncate(String text, int max) {
        if (isBlank(text)) {
            return text;
        }
        if (text.length() <= max) {
            return text;
        }
        return text.substring(0, max);
    }

    /**
     * 讲集合中的元素以引号方式加入sql语句并以分隔符隔开
     */
    public static String joinQuoted(List list, String sep) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder ss = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // Each element is wrapped in single quotes. E.g. [a, b] with "," gives 'a','b'.
            ss.append("'" + list.get(i).toString() + "'");
            if (!TextUtils.isEmpty(sep) && i < list.size() - 1) {
                ss.append(sep);
            }
        }
        return ss.toString();
    }


    /**
     * 忽略大小写查看字符串source中是否包含subString
     */
    public static boolean containsIgnoreCase(String source, String subString) {
        if (source == null) {
            source = "";
        }
        if (subString == null) {
            subString = "";
        }
        source = source.toLowerCase();
        subString = subString.toLowerCase();
        return source.contains(subString);
    }


    /**
     * 转义单引号
     */
    public static String escapeQuotes(String source) {
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        return source.replace("'", "''");
    }


    /**
     * 获取text的后length位
     */
    public static String lastChars(String text, int length) {
        if (isBlank(text)) {
            return text;
        }
        if (text.length() <= length) {
            return text;
        }
        return text.substring(text.length() - length);
    }

    /**
     * 转义SQL通配符
     *
     * @param text the string to escape
     * @return a escaped String
     */
    public static String escapeLike(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        // "/" is doubled first, so the escapes added after it are not escaped again. A LIKE query
        // using this must declare ESCAPE '/'.
        return text.replace("/", "//").replace("'", "''").replace("[", "/[").replace("]", "/]")
                .replace("%", "/%").replace("&", "/&").replace("_", "/_").replace("(", "/(")
                .replace(")", "/)");
    }

    /**
     * 判断字符串是否为null或“”
     */
    public static boolean isBlank(String str) {
        return str == null || "".equals(str);
    }


    /**
     * 转义HTML特殊字符，用于拼入 Html.fromHtml 的文本
     */
    public static String escapeHtml(String text) {
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    /**
     * 去掉邮箱结尾的域名，返回@前的部分
     */
    public static String stripEmailDomain(String email) {
        if (TextUtils.isEmpty(email)) {
            return "";
        }
        int index = email.indexOf('@');
        // No '@', or '@' as the first character, returns the input unchanged.
        if (index <= 0) {
            return email;
        }
        return email.substring(0, index);
    }

    /**
     * 为文字添加加粗效果
     */
    public static String wrapBold(String text) {
        return "<b>" + text + "</b>";
    }

    /**
     * 获取文件扩展名
     */
    public static String getFileExtension(String fileFullName) {
        if (TextUtils.isEmpty(fileFullName)) {
            return null;
        }
        // "a.tar.gz" gives "gz" and "name." gives "". No dot gives null.
        int offset = fileFullName.lastIndexOf('.');
        if (offset < 0) {
            return null;
        }
        return fileFullName.substring(offset + 1);
    }

    /**
     * 判断一个字符串是否为16进制字符串，长度小于10的字符串认为不是
     */
    public static boolean isHexString(String str) {
        if (isBlank(str)) {
            return false;
        }
        // Strings shorter than 10 characters are rejected even when every character is hex.
        if (str.length() < 10) {
            return false;
        }
        str = str.toLowerCase();
        String hex = "0123456789abcdef";
        for (int i = 0; i < str.length(); ++i) {
            if (hex.indexOf(str.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

}
