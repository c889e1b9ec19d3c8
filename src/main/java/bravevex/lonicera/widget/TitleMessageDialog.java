/*
 * Fills the TitleDialog body with a message line and an OK button. By default, OK just dismisses
 * the dialog. Callers set the message text and can replace the OK text and action.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import bravevex.lonicera.R;

/**
 * 带标题，带一条消息和一个确认按钮的窗口 <br/>
 */

public class TitleMessageDialog extends TitleDialog {
    private TextView okTV;
    private TextView messageTV;

    public TitleMessageDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    public TitleMessageDialog(Context context, int theme) {
        super(context, theme);
        initView();
    }

    public TitleMessageDialog(Context context) {
        super(context);
        initView();
    }

    /**
     * Runs after TitleDialog's constructor has built the title frame. This setContentView
     * therefore goes through TitleDialog's override and lands in the content area, where the
     * message and OK views are then looked up.
     */
    private void initView() {
        setContentView(R.layout.app_title_message_dialog);
        messageTV = (TextView) findViewById(R.id.message_tv);
        okTV = (TextView) findViewById(R.id.ok_tv);
        okTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setMessage(CharSequence message) {
        messageTV.setText(message);
    }

    public void setMessage(int messageId) {
        messageTV.setText(messageId);
    }


    public void setOkButton(CharSequence text, View.OnClickListener onClickListener) {
        okTV.setText(text);
        // Replaces the default dismiss listener, so the given listener has to dismiss the dialog
        // itself if that is wanted.
        okTV.setOnClickListener(onClickListener);
    }

    public void setOkButton(int textId, View.OnClickListener onClickListener) {
        okTV.setText(textId);
        okTV.setOnClickListener(onClickListener);
    }

}
