/*
 * Edit text that reports every selection or cursor move to one optional listener, after the
 * platform has updated its own state.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CursorEditText extends EditText {
    public CursorChangeListener cursorListener;

    public CursorEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CursorEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // The null check lets selection changes happen before any listener is set, or after the
        // listener has been cleared with null.
        if (cursorListener != null) {
            cursorListener.onCursorChanged(selStart, selEnd);
        }
    }

    public void setOnCursorChangeListener(CursorChangeListener listener) {
        this.cursorListener = listener;
    }

    public interface CursorChangeListener {
        void onCursorChanged(int selStart, int selEnd);
    }
}
