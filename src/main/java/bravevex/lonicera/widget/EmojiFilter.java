package bravevex.lonicera.widget;

import android.text.InputFilter;
import android.text.Spanned;

import bravevex.lonicera.util.StringUtils;

/**
 * 输入过滤器：去掉输入中的表情符号
 */
public class EmojiFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String text = source.subSequence(start, end).toString();
        String filtered = StringUtils.filterEmoji(text);
        // null keeps the input as it is.
        return filtered.equals(text) ? null : filtered;
    }
}
