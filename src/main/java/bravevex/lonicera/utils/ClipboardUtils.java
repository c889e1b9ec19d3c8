/*
 * Reads and writes plain clipboard text. On Honeycomb and later it uses the content
 * ClipboardManager, and on earlier versions the older text one. Each public method first calls
 * initClipboard, which fetches the service on first use and caches it in a static field. It then
 * branches on the same SDK check, so the field it uses is the one that was filled.
 */
package bravevex.lonicera.utils;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;

/**
 * 剪切板工具
 */
public class ClipboardUtils {
    /**
     * Cached for the life of the process, taken from the first context passed in.
     */
    private static ClipboardManager newClip;
    private static android.text.ClipboardManager oldClip;

    private static void initClipboard(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (newClip == null) {
                newClip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            }
        } else {
            if (oldClip == null) {
                oldClip = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            }
        }
    }

    public static void setText(Context context, CharSequence text) {
        initClipboard(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            newClip.setText(text);
        } else {
            oldClip.setText(text);
        }
    }

    public static CharSequence getText(Context context) {
        initClipboard(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return newClip.getText();
        } else {
            return oldClip.getText();
        }
    }

    public static boolean hasText(Context context) {
        initClipboard(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return newClip.hasText();
        } else {
            return oldClip.hasText();
        }
    }

}
