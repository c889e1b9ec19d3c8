/*
 * A BaseDialog with a message, a cancel button and a done button. Cancel dismisses the dialog
 * unless its listener is replaced, while done has no action until setDoneButton gives it one. The
 * back key cancels the dialog, but a touch outside does not.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import bravevex.lonicera.R;

/**
 * 只有消息提示和“完成”、“取消”按钮的确认事件
 */
public class NoTitleConfirmDialog extends BaseDialog {

    public NoTitleConfirmDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    public NoTitleConfirmDialog(Context context, int theme) {
        super(context, theme);
        initView();
    }

    public NoTitleConfirmDialog(Context context) {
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
     * 设置取消按钮文本
     */
    public void setCancelButton(CharSequence text) {
        // Changes only the text, so cancel keeps its default dismiss behaviour.
        cancelTV.setText(text);
    }

    /**
     * 设置取消按钮文本
     */
    public void setCancelButton(int textId) {
        cancelTV.setText(textId);
    }

    /**
     * 设置“取消”按钮的文本和点击事件
     */
    public void setCancelButton(CharSequence text, View.OnClickListener listener) {
        // The new listener replaces the dismiss, so it has to close the dialog itself if needed.
        cancelTV.setText(text);
        cancelTV.setOnClickListener(listener);
    }

    /**
     * 设置“完成”按钮的文本和点击事件
     */
    public void setDoneButton(CharSequence text, View.OnClickListener listener) {
        // Until this is called, tapping done does nothing, because initView sets no listener for
        // it.
        doneTV.setText(text);
        doneTV.setOnClickListener(listener);
    }

    /**
     * 设置“完成”按钮的文本和点击事件
     */
    public void setDoneButton(int textId, View.OnClickListener listener) {
        doneTV.setText(textId);
        doneTV.setOnClickListener(listener);
    }

    private void initView() {
        setContentView(R.layout.app_no_title_confirm_dialog);
        messageTV = (TextView) findViewById(R.id.message_tv);
        cancelTV = (TextView) findViewById(R.id.cancel_tv);
        doneTV = (TextView) findViewById(R.id.done_tv);

        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // setCancelable(true) lets the back key cancel, and setCanceledOnTouchOutside(false) keeps
        // outside taps from closing the dialog.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    private TextView messageTV;

    private TextView cancelTV;

    private TextView doneTV;
}
