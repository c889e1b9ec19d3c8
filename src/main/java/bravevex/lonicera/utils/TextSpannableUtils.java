/*
 * Applies one span to a SpannableString over the range from start to start + length, one helper
 * per effect: click handling, background or text color, absolute size, style, strikethrough and
 * underline. Every helper uses SPAN_EXCLUSIVE_EXCLUSIVE, so text later inserted at either edge
 * stays outside the span. Each call adds a new span object rather than replacing one, so calling a
 * helper twice on overlapping ranges stacks two spans.
 */
package bravevex.lonicera.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

public class TextSpannableUtils {


    public static void setClickable(SpannableString string, int start,
                                    int length, ClickableSpan clickableSpan) {
        // Example: start 2 and length 3 cover characters 2, 3 and 4; a range past the end of the
        // string makes setSpan throw IndexOutOfBoundsException. The TextView showing the string
        // needs LinkMovementMethod for the span to receive taps.
        string.setSpan(clickableSpan, start, start + length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void setBackgroundColor(SpannableString string, int start,
                                          int length, int color) {
        BackgroundColorSpan colorSpan = new BackgroundColorSpan(color);
        string.setSpan(colorSpan, start, start + length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void setTextColor(SpannableString string, int start,
                                    int length, int color) {
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        string.setSpan(colorSpan, start, start + length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void setTextSize(SpannableString string, int start,
                                   int length, int fontSize) {
        // AbsoluteSizeSpan(int) takes the size in pixels, not scaled pixels.
        AbsoluteSizeSpan textSizeSpan = new AbsoluteSizeSpan(fontSize);
        string.setSpan(textSizeSpan, start, start + length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void setTextStyle(SpannableString string, int start,
                                    int length, int style) {
        // style is a Typeface style constant such as Typeface.BOLD or Typeface.ITALIC.
        StyleSpan styleSpan = new StyleSpan(style);
        string.setSpan(styleSpan, start, start + length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    public static void setTextStrikethrough(SpannableString string,
                                            int start, int length) {
        StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
        string.setSpan(strikethroughSpan, start, start + length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static void setTextUnderLine(SpannableString string, int start,
                                        int length) {
        UnderlineSpan underlineSpan = new UnderlineSpan();
        string.setSpan(underlineSpan, start, start + length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

}
