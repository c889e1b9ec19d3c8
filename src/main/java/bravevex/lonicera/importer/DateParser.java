/*
 * Converts free-form date text into epoch milliseconds by trying a fixed list of patterns and
 * locale styles against it after '/' and '.' have been changed to '-'. Every pattern that parses
 * contributes a timestamp. When more than one succeeds, the one closest to the current time wins.
 * Any failure, including an empty string, ends in DateFormatException.
 */
package bravevex.lonicera.importer;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import bravevex.lonicera.util.LongUtils;

/**
 * 日期字符串解析器
 */
public class DateParser {

    /**
     * Built once and shared by all calls. The style-based formats follow the default locale at
     * class initialization.
     */
    private static final List<DateFormat> formats = createFormats();

    public static long parseDate(String str) throws DateFormatException {
        if (TextUtils.isEmpty(str)) {
            throw new DateFormatException();
        }

        try {
            // This lets inputs written with '/' or '.' match the dash patterns, so dd/MM/yyyy text
            // is tried as dd-MM-yyyy.
            str = str.replaceAll("/", "-");
            str = str.replaceAll("\\.", "-");

            return parseWithFormats(str);
        } catch (Throwable e) {
        }
        throw new DateFormatException();
    }

    /**
     * All formats are always tried, so order matters only for ties. Collections.sort is stable, so
     * the earlier format wins when two results are equally far from now.
     */
    private static List<DateFormat> createFormats() {
        List<DateFormat> dateFormats = new ArrayList<>();
        dateFormats.add(SimpleDateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL));
        dateFormats.add(SimpleDateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG));
        dateFormats.add(SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM));
        dateFormats.add(new SimpleDateFormat("MM-dd-yyyy HH:mm:ss"));
        dateFormats.add(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss"));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
        dateFormats.add(new SimpleDateFormat("MM-dd-yyyy HH:mm"));
        dateFormats.add(new SimpleDateFormat("dd-MM-yyyy HH:mm"));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd HH:mm"));
        dateFormats.add(SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT));

        dateFormats.add(new SimpleDateFormat("MM-dd-yyyy"));
        dateFormats.add(new SimpleDateFormat("dd-MM-yyyy"));
        dateFormats.add(new SimpleDateFormat("yyyy-MM-dd"));
        dateFormats.add(SimpleDateFormat.getDateInstance(DateFormat.FULL));
        dateFormats.add(SimpleDateFormat.getDateInstance(DateFormat.LONG));
        dateFormats.add(SimpleDateFormat.getDateInstance(DateFormat.MEDIUM));
        dateFormats.add(SimpleDateFormat.getDateInstance(DateFormat.SHORT));
        return dateFormats;
    }

    /**
     * SimpleDateFormat is lenient by default, so a mismatched pattern can still succeed with an
     * unusual year. Such a result is usually far from now and loses to the matching pattern's
     * result. Text that fits both MM-dd-yyyy and dd-MM-yyyy yields two candidates.
     */
    private static long parseWithFormats(String str) throws ParseException {
        List<Long> timestamps = new ArrayList<>();
        for (int i = 0; i < formats.size(); i++) {
            try {
                Date date = formats.get(i).parse(str);
                timestamps.add(date.getTime());
            } catch (Throwable e) {
            }
        }
        if (timestamps.isEmpty()) {
            // Thrown when no format succeeds; parseDate turns it into DateFormatException.
            throw new ParseException(str, 0);
        }

        if (timestamps.size() == 1) {//如果只有一个合法的时间戳，则直接返回这个
            return timestamps.get(0);
        }

        //取距离系统当前时间最近的时间戳
        final long now = System.currentTimeMillis();
        Collections.sort(timestamps, new Comparator<Long>() {
            @Override
            public int compare(Long lhs, Long rhs) {
                // Orders candidates by absolute distance from now, past or future, so the first
                // element is the nearest.
                return LongUtils.compareLongs(Math.abs(lhs - now), Math.abs(rhs - now));
            }
        });
        return timestamps.get(0);
    }
}
