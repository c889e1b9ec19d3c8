/*
 * On the keyboard's Done action, hides the soft keyboard for the edit page's amount field and
 * clears the field's focus, consuming the event. Any other action returns false, so the default
 * handling runs.
 */
package bravevex.lonicera.activity.billreminder;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import bravevex.lonicera.util.KeyboardUtils;

/**
 * 金额输入完成时收起键盘
 */
class AmountEditorActionListener implements TextView.OnEditorActionListener {
    private final BrEditActivity activity;

    AmountEditorActionListener(BrEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            KeyboardUtils.hideKeyboard(activity.amountEdit);
            activity.amountEdit.clearFocus();
            return true;
        }
        return false;
    }
}
