/*
 * Builds a titleless confirm dialog from a fixed layout: a message, a cancel button that dismisses
 * the dialog, and a confirm button whose text, colour and click listener the caller supplies.
 * Views are looked up once in the constructor, so the setters can be called any time after
 * construction.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import bravevex.lonicera.R;

public class ConfirmDialog2 extends BaseDialog {

    private TextView messageTv;
    private TextView cancelTv;
    private TextView confirmTv;

    public ConfirmDialog2(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.app_no_title_confirm_dialog);
        messageTv = findViewById(R.id.message_tv);
        cancelTv = findViewById(R.id.cancel_tv);
        confirmTv = findViewById(R.id.done_tv);

        cancelTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
            }

        });

        // Lets the back key dismiss the dialog as well as the cancel button.
        setCancelable(true);
    }

    public void setMessage(int resId) {
        this.messageTv.setText(resId);
    }

    /**
     * Replaces any earlier confirm listener; the confirm button has none until this or
     * setConfirmListener runs, and the dialog does not close on confirm unless that listener calls
     * dismiss.
     */
    public void setConfirm(int resId, View.OnClickListener listener) {
        confirmTv.setText(resId);
        confirmTv.setOnClickListener(listener);
    }

    public void setConfirmListener(View.OnClickListener listener) {
        this.confirmTv.setOnClickListener(listener);
    }

    public void setMessage(CharSequence message) {
        this.messageTv.setText(message);
    }

    public void setConfirm(CharSequence text, View.OnClickListener listener) {
        confirmTv.setText(text);
        confirmTv.setOnClickListener(listener);
    }

    public void setConfirmTextColor(int color) {
        confirmTv.setTextColor(color);
    }
    public void setCancelText(CharSequence cancelText) {
        cancelTv.setText(cancelText);
    }
    public void setConfirmText(int textId) {
        confirmTv.setText(textId);
    }

}
