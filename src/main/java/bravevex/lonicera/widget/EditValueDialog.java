/*
 * A titled dialog for typing one number, labelled by default with the activity's currency symbol
 * and prefilled through setValue. The done button trims the text, parses it as a double and hands
 * it to OnSetValueLisenter, then closes the dialog whether or not parsing succeeded. The soft
 * keyboard is requested as always visible.
 */
package bravevex.lonicera.widget;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.utils.FormatUtils;

public class EditValueDialog extends TitleDialog {

    private TextView labelTV;
    private EditText valueET;
    private TextView cancelTV;
    private TextView doneTV;

    public OnSetValueLisenter onSetValueLisenter;

    /**
     * Kept so initView can read the currency symbol from it.
     */
    private BaseActivity activity;

    public EditValueDialog(BaseActivity context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        // Assigned before initView because initView reads the currency symbol from it.
        activity = context;
        initView();
        // initView has already set cancelable to true; this call replaces that with the caller's
        // value, so only this constructor honors the argument.
        setCancelable(cancelable);
    }

    public EditValueDialog(BaseActivity context, int theme) {
        super(context, theme);
        activity = context;
        initView();
    }

    public EditValueDialog(BaseActivity context) {
        super(context);
        activity = context;
        initView();
    }


    private void initView() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setTitle(R.string.app_enter_value);

        setContentView(R.layout.app_edit_value_dialog);
        // Asks for the soft keyboard to be shown whenever this window gains focus, so the user can
        // type at once.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);


        labelTV = findViewById(R.id.label_tv);
        valueET = findViewById(R.id.value_et);
        cancelTV = findViewById(R.id.cancel_tv);
        doneTV = findViewById(R.id.done_tv);

        labelTV.setText(activity.getCurrentCurrencySymbol());
        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        doneTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text, or text that Double.valueOf cannot parse such as "abc" or "1,5", is
                // dropped without calling the listener; "1e3" parses to 1000.0, and "NaN" and
                // "Infinity" are also accepted.
                String text = valueET.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    try {
                        double value = Double.valueOf(text);
                        if (onSetValueLisenter != null) {
                            onSetValueLisenter.onSetValue(value);
                        }
                    } catch (NumberFormatException e) {
                    }
                }
                // Runs on every done tap, so invalid input closes the dialog as well.
                dismiss();
            }
        });
    }

    public void setValue(double value, int fractionDigits) {
        valueET.setText(FormatUtils.formatNumber(value, fractionDigits, 10));
    }

    public void setValue(String value) {
        valueET.setText(value);
    }

    public void setOnSetValueLisenter(OnSetValueLisenter onSetValueLisenter) {
        this.onSetValueLisenter = onSetValueLisenter;
    }

    public void setLabel(String label) {
        labelTV.setText(label);
    }

    public interface OnSetValueLisenter {
        void onSetValue(double value);
    }

}
