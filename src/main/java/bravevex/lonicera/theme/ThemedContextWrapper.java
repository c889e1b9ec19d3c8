/*
 * Wraps a Context so that getResources returns a ThemedResources for the skin stored in
 * AppSettings. If construction throws, it falls back to the plain Resources. A new instance is
 * built on every call, so the skin is read afresh each time.
 */
package bravevex.lonicera.theme;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

/**
 * 使用{@linkplain ThemedResources}的ContextWrapper
 */
public class ThemedContextWrapper extends ContextWrapper {

    public ThemedContextWrapper(Context base) {
        super(base);
    }

    @Override
    public Resources getResources() {
        try {
            return new ThemedResources(this, super.getResources());
        } catch (Exception e) {
            return super.getResources();
        }
    }
}
