/*
 * A BaseDialog with one message and a single OK button; each constructor inflates the same layout
 * and binds the views, and by default OK only dismisses the dialog.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import bravevex.lonicera.R;

/**
 * 只有消息提示和“好的”按钮的提示事件
 */
public class MessageDialog extends BaseDialog {


    public MessageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    public MessageDialog(Context context, int theme) {
        super(context, theme);
        initView();
    }

    public MessageDialog(Context context) {
        super(context);
        initView();
    }

    /**
     * 设置问题
     */
    public void setMessage(CharSequence message) {
        messageTV.setText(message);
    }

    /**
     * 设置问题
     */
    public void setMessage(int messageId) {
        messageTV.setText(messageId);
    }

    /**
     * 设置“确定”按钮的文本
     */
    public void setOkButton(CharSequence text, View.OnClickListener listener) {
        // The new listener replaces the default dismiss, so it must call dismiss itself if the
        // dialog should close; with null, OK does nothing.
        okTV.setText(text);
        okTV.setOnClickListener(listener);
    }

    /**
     * 设置“确定”按钮的文本
     */
    public void setOkButton(int textId, View.OnClickListener listener) {
        okTV.setText(textId);
        okTV.setOnClickListener(listener);
    }

    private void initView() {
        // setContentView must come before the findViewById calls, which search the dialog's
        // content.
        setContentView(R.layout.app_message_dialog);
        messageTV = (TextView) findViewById(R.id.message_tv);
        okTV = (TextView) findViewById(R.id.ok_tv);
        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private TextView messageTV;

    private TextView okTV;

}
