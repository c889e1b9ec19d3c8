/*
 * A confirmation dialog with a message, a cancel button, a done button set up by the caller, and a
 * tappable check icon whose state is kept in checked. Callers set the texts and the done listener
 * after construction, then read isChecked when done is tapped.
 */
package bravevex.lonicera.activity.repayment;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.widget.TitleDialog;

/**
 * 提醒确定对话框（带多选框）
 */
public class CheckConfirmDialog extends TitleDialog {

    private TextView messageView;
    private TextView cancelView;
    private TextView doneView;
    private ImageView checkView;
    private TextView checkTextView;

    /**
     * Starts unchecked; only the icon tap and setChecked change it.
     */
    private boolean checked = false;

    public CheckConfirmDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setContentView(R.layout.app_confirm_with_check_dialog);

        messageView = (TextView) findViewById(R.id.message_tv);
        cancelView = (TextView) findViewById(R.id.cancel_tv);
        doneView = (TextView) findViewById(R.id.done_tv);
        checkView = (ImageView) findViewById(R.id.check_iv);
        checkTextView = (TextView) findViewById(R.id.check_tv);

        // Tints the check icon with the secondary foreground colour.
        checkView.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_secondary));

        checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the state and swaps between the checked and unchecked drawables.
                checked = !checked;
                checkView.setImageResource(checked ?
                        R.drawable.abc_btn_check_to_on_mtrl_015 :
                        R.drawable.abc_btn_check_to_on_mtrl_000);
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Draws the initial unchecked state.
        checkView.setImageResource(checked ?
                R.drawable.abc_btn_check_to_on_mtrl_015 :
                R.drawable.abc_btn_check_to_on_mtrl_000);
    }

    public void setMessage(int resid) {
        messageView.setText(resid);
    }

    /**
     * Done has no listener until this is called, and the dialog does not dismiss itself when done
     * is tapped.
     */
    public void setDoneButton(int resid, View.OnClickListener l) {
        doneView.setText(resid);
        doneView.setOnClickListener(l);
    }

    public void setChecked(boolean checked) {
        // Redraws only when the state actually changes.
        if (this.checked != checked) {
            this.checked = checked;
            checkView.setImageResource(checked ?
                    R.drawable.abc_btn_check_to_on_mtrl_015 :
                    R.drawable.abc_btn_check_to_on_mtrl_000);
        }
    }

    public boolean isChecked() {
        return checked;
    }

    public TextView getDoneView() {
        return doneView;
    }

    public void setCheckText(int resId) {
        checkTextView.setText(resId);
    }
}
