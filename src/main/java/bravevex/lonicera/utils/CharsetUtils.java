/*
 * Guesses a file's charset and keeps the supplied default when detection throws an IOException,
 * returns empty or returns "nomatch".
 */
package bravevex.lonicera.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import org.mozilla.intl.chardet.CharsetDetector;

/**
 * 字符集工具
 */
public class CharsetUtils {


    public static String detect(File file, int maxDetectLen, String defaultCharset) {
        try {
            String charset = CharsetDetector.detectCharset(file);
            if (!TextUtils.isEmpty(charset) && !"nomatch".equals(charset)) {
                defaultCharset = charset;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return defaultCharset;
    }
}
