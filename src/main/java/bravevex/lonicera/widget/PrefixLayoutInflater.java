/*
 * Resolves layout tags given without a package by trying android.widget, android.webkit and
 * android.app in turn, falling back to the default lookup when none of them has the class.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * 带前缀的LayoutInflater
 */
public class PrefixLayoutInflater extends LayoutInflater {
    private static final String[] CLASS_PREFIXES = {"android.widget.", "android.webkit.", "android.app."};

    public PrefixLayoutInflater(Context context) {
        super(context);
    }

    public PrefixLayoutInflater(LayoutInflater original, Context newContext) {
        super(original, newContext);
    }

    @Override
    public LayoutInflater cloneInContext(Context newContext) {
        // Returning this subclass keeps the prefix lookup in inflaters cloned for other contexts.
        return new PrefixLayoutInflater(this, newContext);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        for (String prefix : CLASS_PREFIXES) {
            try {
                View view = createView(name, prefix, attrs);
                if (view != null) {
                    return view;
                }
            } catch (ClassNotFoundException e) {
                //换下一个前缀继续尝试
            }
        }
        // Reached only after every prefix failed or returned null.
        return super.onCreateView(name, attrs);
    }
}
