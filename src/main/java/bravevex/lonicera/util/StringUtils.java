/*
 * Static string helpers: zero padding, joining arrays and lists, null-tolerant comparison and
 * emptiness checks, truncation, escaping for SQL and HTML, number and hex checks, and emoji
 * removal. It also builds localized "all of" and "N of" phrases and reads or removes a leading
 * serial number in names such as "5001 餐饮".
 */
package bravevex.lonicera.util;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        // Prepends one zero per pass until the length is reached. 7 with length 3 gives "007", and
        // a value that is already long enough comes back unchanged.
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
        // The word is lower-cased first and then pluralized with the Evo Inflector outside a
        // Chinese locale, so "Account" becomes "accounts" before it goes into com_all_of_object.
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
        // Pluralizes only when number exceeds 1, so a count of 1 keeps the singular word.
        if (!LocaleUtils2.isChineseLocale(LoniceraApplication.getInstance()) && number > 1) {
            text = org.atteo.evo.inflector.English.plural(text, number);
        }
        return LoniceraApplication.getInstance().getResources().getString(R.string.com_number_of_ge_object, number, text);
    }

    /**
     * 将数组中的元素用分隔符隔开，如[5, 9]和","得到"5,9"
     */
    public static String getArrayString(long[] array, String sep) {
        StringBuilder ss = new StringBuilder();
        // A null array ends the loop at once and yields "". A null sep joins with nothing, so [5,
        // 9] gives "59".
        for (int i = 0; array != null && i < array.length; i++) {
            if (i > 0 && sep != null) {
                ss.append(sep);
            }
            ss.append(array[i]);
        }
        return ss.toString();
    }

    public static String getArrayString(int[] array, String sep) {
        StringBuilder ss = new StringBuilder();
        for (int i = 0; array != null && i < array.length; i++) {
            if (i > 0 && sep != null) {
                ss.append(sep);
            }
            ss.append(array[i]);
        }
        return ss.toString();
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
            // Appends each element's toString, with sep after every element but the last. A null
            // or empty sep concatenates directly.
            ss.append(list.get(i).toString());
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
        // The identity check covers two nulls. Otherwise null counts as equal to "", so (null, "")
        // is true and (null, "a") is false.
        if (str1 == str2) {
            return true;
        }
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
     * @param number 原数字
     * @param length 想要获取的字符串的长度
     */
    public static String lastDigits(long number, int length) {
        String str = String.valueOf(number);
        // Works on the decimal text: 123456 with length 4 gives "3456", and shorter numbers come
        // back whole.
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
        // The bare root maps to "/", and "/storage/emulated/0/Download" becomes "/Download". Other
        // paths are returned unchanged.
        if ("/storage/emulated/0".equalsIgnoreCase(path)) {
            return "/";
        }
        final String storagePrefix = "/storage/emulated/0";
        if (path != null && path.startsWith(storagePrefix)) {
            // The prefix holds no regex metacharacters, so replaceFirst removes it literally.
            return path.replaceFirst(storagePrefix, "");
        }
        return path;
    }

    /**
     * 将text截取长度为max的字符串，如果text的长度小于max则返回text
     */
    public static String truncate(String text, int max) {
        // null and "" come back as given. Otherwise the first max characters are kept, so "abcdef"
        // with 3 gives "abc".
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
            // Wraps each element in single quotes, so ["a", "b"] with "," gives "'a','b'". A null
            // or empty list gives "".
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
        // Nulls become "", so a null subString always matches, and a null source matches only an
        // empty or null subString.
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
        // Doubling a quote keeps it literal inside an SQL string, so O'Neil becomes O''Neil.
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
        // Keeps the tail: "abcdef" with 2 gives "ef".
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
        // '/' serves as the escape character, so existing slashes are doubled first. If that ran
        // later, the slashes added before %, _ and the rest would be doubled too. "50%_a" becomes
        // "50/%/_a".
        return text.replace("/", "//").replace("'", "''").replace("[", "/[").replace("]", "/]")
                .replace("%", "/%").replace("&", "/&").replace("_", "/_").replace("(", "/(")
                .replace(")", "/)");
    }

    /**
     * 判断字符串是否为null或“”
     */
    public static boolean isBlank(String str) {
        // Strings made only of whitespace do not count as blank here.
        return str == null || "".equals(str);
    }


    /**
     * 转义HTML特殊字符，用于拼入 Html.fromHtml 的文本
     */
    public static String escapeHtml(String text) {
        // null becomes "", so the result can be embedded directly.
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
        // With no '@', or with '@' at index 0, the input comes back unchanged. "name@host" gives
        // "name".
        if (index <= 0) {
            return email;
        }
        return email.substring(0, index);
    }

    /**
     * 为文字添加加粗效果
     */
    public static String wrapBold(String text) {
        // The text is inserted without escaping, so any markup inside it stays active.
        return "<b>" + text + "</b>";
    }

    /**
     * 获取文件扩展名
     */
    public static String getFileExtension(String fileFullName) {
        if (TextUtils.isEmpty(fileFullName)) {
            return null;
        }
        // The last dot wins: "a.tar.gz" gives "gz", "file" gives null and "file." gives "".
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
        // The string needs at least ten characters, each 0-9 or a-f in either case. "00ff00ff00"
        // passes, and "abc" fails on length.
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

    /**
     * 判断字符串是否为数字（整数或小数，可带符号）
     */
    public static boolean isNumber(String str) {
        // Accepts an optional sign followed by digits with an optional fraction, or by a fraction
        // that starts with a dot. "12", "-3.", ".5" and "+1.25" pass, while ".", "1e5" and " 1"
        // fail.
        return !isBlank(str) && str.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    /**
     * 判断字符串是否为整数（可带符号）
     */
    public static boolean isInt(String str) {
        // Only an optional sign and digits are allowed, so "1.0" and "+" fail.
        return !isBlank(str) && str.matches("[+-]?\\d+");
    }

    /**
     * 去掉字符串中的表情符号（基本多文种平面之外的字符和常用符号区的表情）
     */
    public static String filterEmoji(String source) {
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        StringBuilder sb = new StringBuilder(source.length());
        int i = 0;
        while (i < source.length()) {
            // Walks by code point so a surrogate pair is dropped whole. It skips characters
            // outside the Basic Multilingual Plane, U+2600 to U+27BF, the variation selectors
            // U+FE00 to U+FE0F and the zero-width joiner U+200D.
            int codePoint = source.codePointAt(i);
            i += Character.charCount(codePoint);
            if (Character.isSupplementaryCodePoint(codePoint)
                    || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                    || (codePoint >= 0xFE00 && codePoint <= 0xFE0F) || codePoint == 0x200D) {
                continue;
            }
            sb.appendCodePoint(codePoint);
        }
        return sb.toString();
    }

    /**
     * 把字符串资源id或其他对象转换为文本，null和0返回null
     */
    public static String toText(Context context, Object text) {
        if (text == null) {
            return null;
        }
        // An Integer is taken as a string resource id, and any other object uses its toString.
        if (text instanceof Integer) {
            // 资源 id 0 表示没有文本
            return (Integer) text == 0 ? null : context.getString((Integer) text);
        }
        return text.toString();
    }

    /**
     * 以空格连接非空的各段文本
     */
    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Null and empty parts are skipped, with one space between the rest: join("A", null,
            // "", "B") gives "A B".
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * 名称后接日期，如 "Account 2024-1-2"
     */
    public static String formatTime(String label, long time) {
        // The date uses the default locale's date format, and an empty label leaves just the date.
        return join(label, java.text.DateFormat.getDateInstance().format(new java.util.Date(time)));
    }

    /**
     * 把带html标记的文本转换为富文本
     */
    public static CharSequence fromHtml(String text) {
        // null passes through as null instead of reaching Html.fromHtml.
        if (text == null) {
            return null;
        }
        return Html.fromHtml(text);
    }

    /**
     * 数量加名称，例如 3 项目
     */
    public static String formatCount(String name, int count) {
        return count + " " + name;
    }

    /**
     * 值加单位，例如 ¥/kg
     */
    public static String format(Object value, String unit) {
        // format(5, "kg") gives "5/kg", and a null or empty unit gives "5".
        return TextUtils.isEmpty(unit) ? String.valueOf(value) : value + "/" + unit;
    }

    /**
     * 名称是否以编号开头，编号与名称以空格隔开，例如 "5001 餐饮"
     */
    public static boolean hasSerialNumber(String name) {
        return getSerialNumber(name) != null;
    }

    public static String getSerialNumber(String name) {
        if (name == null) {
            return null;
        }
        // The ^ anchor makes find match only at the start. "5001 餐饮" gives "5001" and "1.2-3 Food"
        // gives "1.2-3", while "5001" alone or "A1 x" gives null.
        Matcher matcher = SERIAL_NUMBER.matcher(name);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static String removeSerialNumber(String name) {
        // Removes the number and the whitespace after it, so "5001 餐饮" becomes "餐饮". Names without
        // a number come back unchanged.
        return name == null ? null : SERIAL_NUMBER.matcher(name).replaceFirst("");
    }

    /**
     * The pattern is a leading digit, then digits, dots or hyphens, then whitespace. The lookahead
     * requires a non-space character next without consuming it, so text has to follow the number.
     */
    private static final Pattern SERIAL_NUMBER = Pattern.compile("^([0-9][0-9.\\-]*)\\s+(?=\\S)");

}
