/*
 * A titled confirm dialog with a message, cancel and done buttons and an optional check box, all
 * taken from app_confirm_dialog. Each constructor calls initView right after the superclass
 * constructor, so the views exist before any setter runs. Cancel dismisses by default; the done
 * button does nothing until setDoneButton supplies a listener, and that listener must dismiss the
 * dialog itself.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import bravevex.lonicera.R;

public class ConfirmDialog extends TitleDialog {

    private TextView messageTV;
    private TextView cancelTV;
    private TextView doneTV;
    private CheckBox checkBox;

    public ConfirmDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // initView later calls setCancelable(true), so the dialog ends up cancelable whatever
        // value is passed here.
        super(context, cancelable, cancelListener);
        initView();
    }

    public ConfirmDialog(Context context, int theme) {
        super(context, theme);
        initView();
    }

    public ConfirmDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setContentView(R.layout.app_confirm_dialog);
        messageTV = findViewById(R.id.message_tv);
        cancelTV = findViewById(R.id.cancel_tv);
        doneTV = findViewById(R.id.done_tv);
        checkBox = findViewById(R.id.option_cb);

        // Default cancel action; any setCancelButton overload that takes a listener replaces it,
        // so a replacement must call dismiss if the dialog should close.
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The back key cancels the dialog, but a touch outside it does not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(final CharSequence message) {
        messageTV.setText(message);
    }

    public void setMessage(int messageId) {
        messageTV.setText(messageId);
    }

    public void setCancelButton(CharSequence text) {
        cancelTV.setText(text);
    }

    public void setCancelButton(int textId) {
        cancelTV.setText(textId);
    }

    public void setCancelButton(CharSequence text, View.OnClickListener listener) {
        cancelTV.setText(text);
        cancelTV.setOnClickListener(listener);
    }

    public void setCancelButton(int textId, View.OnClickListener listener) {
        cancelTV.setText(textId);
        cancelTV.setOnClickListener(listener);
    }

    public void setCancelButton(View.OnClickListener listener) {
        // Replaces the default dismiss action and keeps the current button text.
        cancelTV.setOnClickListener(listener);
    }

    public void setDoneButton(CharSequence text, View.OnClickListener listener) {
        doneTV.setText(text);
        doneTV.setOnClickListener(listener);
    }

    public void setDoneButton(int textId, View.OnClickListener listener) {
        // The done button has no default action, so without this call tapping it does nothing.
        doneTV.setText(textId);
        doneTV.setOnClickListener(listener);
    }

    public void setDoneTextColor(int color) {
        doneTV.setTextColor(color);
    }

    /**
     * The view that shows the message.
     */
    public TextView getMessageView() {
        return messageTV;
    }


    /**
     * 消息下显示一个勾选项
     */
    public void setCheckboxText(int textId) {
        // Setting the text is also what makes the check box visible, and isChecked depends on that
        // visibility.
        checkBox.setText(textId);
        checkBox.setVisibility(View.VISIBLE);
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public boolean isChecked() {
        // Reports false while the box is not visible, so a checked state on a hidden box is
        // ignored.
        return checkBox.getVisibility() == View.VISIBLE && checkBox.isChecked();
    }

    public TextView getNegativeButton() {
        return cancelTV;
    }

    public TextView getPositiveButton() {
        return doneTV;
    }
}
