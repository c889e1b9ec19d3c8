/*
 * Text field that keeps focus and cursor but stops the soft keyboard from appearing. Both
 * constructors call disableSoftKeyboard, which on API 21 and later calls
 * setShowSoftInputOnFocus(false) directly. On older versions it looks up either of two method
 * names by reflection and calls the first found with false. It falls back to TYPE_NULL input when
 * neither exists or the call throws. Gaining focus also hides any keyboard already shown.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.lang.reflect.Method;

import bravevex.lonicera.util.KeyboardUtils;

public class NoKeyboardEditText extends AppCompatEditText {
    public NoKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableSoftKeyboard();
    }

    public NoKeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        disableSoftKeyboard();
    }

    public void disableSoftKeyboard() {
        if (Build.VERSION.SDK_INT >= 21) {
            this.setShowSoftInputOnFocus(false);
            return;
        }

        Class<?> cls = getClass();
        Method method = null;
        String[] methodNames = {"setShowSoftInputOnFocus", "setSoftInputShownOnFocus"};
        // The loop stops at the first name that resolves, so array order sets which one is
        // preferred.
        for (int i = 0; i < methodNames.length; i++) {
            try {
                method = cls.getMethod(methodNames[i], boolean.class);
                break;
            } catch (NoSuchMethodException e) {
                // try the next method name
            }
        }
        if (method == null) {
            this.setInputType(InputType.TYPE_NULL);
            return;
        }

        try {
            method.setAccessible(true);
            method.invoke(this, false);
        } catch (Exception e) {
            this.setInputType(InputType.TYPE_NULL);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused) {
            KeyboardUtils.hideKeyboard(this);
        }
    }

}
