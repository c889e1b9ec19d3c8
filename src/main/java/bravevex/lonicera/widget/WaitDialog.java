/*
 * Shows a waiting dialog from a fixed layout. Each constructor calls initView, which lets the
 * dialog be cancelled but not by touches outside it. Only the one-argument constructor picks the
 * light base style.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.DialogInterface;

import bravevex.lonicera.R;

/**
 * 等待对话框 <br/>
 */
public class WaitDialog extends BaseDialog {

    public WaitDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    public WaitDialog(Context context, int theme) {
        super(context, theme);
        initView();
    }

    public WaitDialog(Context context) {
        super(context, R.style.app_dialog_base_light);
        initView();
    }

    private void initView() {
        super.setContentView(R.layout.app_wait_dialog);
        // This runs after the superclass constructor, so it overrides any cancelable value passed
        // to the three-argument constructor.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

}
