package bravevex.lonicera.util;

import android.text.Spannable;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

/**
 * Every span covers start to start + count with EXCLUSIVE_EXCLUSIVE, so text inserted at either
 * edge does not take the style. start + count must stay within the text length, or setSpan throws.
 */
public class SpanUtils {


    /**
     * 设置下划线
     */
    public static void setUnderline(Spannable spannable, int start, int count) {
        spannable.setSpan(new UnderlineSpan(), start, start + count,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    /**
     * 设置颜色
     *
     * @param s     可编辑字符串
     * @param start 开始位置
     * @param count 计算长度
     * @param color 颜色值
     */
    public static void setForegroundColor(Spannable s, int start, int count, int color) {
        s.setSpan(new ForegroundColorSpan(color), start, start + count,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * 设置点击事件
     *
     * @param s     可编辑字符串
     * @param start 开始位置
     * @param count 计算长度
     * @param span  ClickableSpan函数
     */
    public static void setClickSpan(Spannable s, int start, int count,
                                    ClickableSpan span) {
        s.setSpan(span, start, start + count, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * 设置字体大小
     *
     * @param s     可编辑字符串
     * @param start 开始位置
     * @param count 计算长度
     * @param size  设置字体大小
     */
    public static void setAbsoluteSize(Spannable s, int start, int count,
                                       int size) {
        // AbsoluteSizeSpan(int) takes the size in pixels, not sp.
        s.setSpan(new AbsoluteSizeSpan(size), start, start + count,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * 设置字体效果
     *
     * @param s     可编辑字符串
     * @param start 开始位置
     * @param count 计算长度
     * @param style 设置字体，如下：
     *              Typeface.BOLD_ITALIC-粗斜体，Typeface.BOLD-粗体，Typeface.ITALIC-斜体
     */
    public static void setStyleSpan(Spannable s, int start, int count, int style) {
        s.setSpan(new StyleSpan(style), start, start + count,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

}
