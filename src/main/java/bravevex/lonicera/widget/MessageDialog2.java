/*
 * Single-message dialog with an OK text that dismisses it. setMessage takes a string resource id
 * and is meant to be called after construction, once initViews has found the message view.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import bravevex.lonicera.R;

/**
 * 消息提示框
 *
 */
public class MessageDialog2 extends BaseDialog {
    private TextView messageView;
    private TextView okView;

    public MessageDialog2(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.app_message_dialog);

        messageView = (TextView) findViewById(R.id.message_tv);
        okView = (TextView) findViewById(R.id.ok_tv);

        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setMessage(int string) {
        messageView.setText(string);
    }
}
