/*
 * Shows a single message line from the app_progress_dialog layout; the back key can cancel it, but
 * touches outside it do not.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.widget.TextView;

import bravevex.lonicera.R;

/**
 * 带进度的信息提示窗
 */
public class ProgressMessageDialog extends BaseDialog {

    private TextView messageTv;

    public ProgressMessageDialog(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        super.setContentView(R.layout.app_progress_dialog);
        // Both setMessage overloads use this view, so it must be found first, which the
        // constructor ensures.
        messageTv = (TextView) findViewById(R.id.message_tv);

        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(int resId) {
        messageTv.setText(resId);
    }

    public void setMessage(CharSequence s) {
        messageTv.setText(s);
    }
}
