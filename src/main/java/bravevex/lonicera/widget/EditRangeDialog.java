/*
 * Dialog for entering a whole-number range in two fields, min and max. Cancel just dismisses. Done
 * first hides the keyboard of whichever field has focus, then parses both fields and passes the
 * pair to the RangeListener, then dismisses. fillRange preloads the fields using the same
 * conventions the parser produces: a missing minimum is 0 and a missing maximum is an empty field.
 */
package bravevex.lonicera.widget;

import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.util.KeyboardUtils;

/**
 * 范围编辑提示框
 *
 */
public class EditRangeDialog extends TitleDialog {
    private BaseActivity activity;
    private EditText minEditText;
    private EditText maxEditText;
    private TextView cancelView;
    private TextView doneView;

    /**
     * Can be set directly or through setListener. When it is null, done still closes the dialog
     * but reports nothing.
     */
    public RangeListener listener;

    public EditRangeDialog(BaseActivity activity) {
        super(activity);
        this.activity = activity;
        initViews();
    }

    private void initViews() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setTitle(R.string.app_input_value);
        setContentView(R.layout.app_edit_range_dialog);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        minEditText = findViewById(R.id.min_value_et);
        maxEditText = findViewById(R.id.max_value_et);
        cancelView = findViewById(R.id.cancel_tv);
        doneView = findViewById(R.id.done_tv);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        doneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (minEditText.hasFocus()) {
                    KeyboardUtils.hideKeyboard(minEditText);
                }
                if (maxEditText.hasFocus()) {
                    KeyboardUtils.hideKeyboard(maxEditText);
                }

                String minString = minEditText.getText().toString().trim();
                String maxString = maxEditText.getText().toString().trim();
                // Empty or unparsable minimum input falls back to 0. Math.abs turns a typed "-5"
                // into 5.
                int min = 0;
                if (!TextUtils.isEmpty(minString)) {
                    try {
                        min = Math.abs(Integer.valueOf(minString));
                    } catch (NumberFormatException ignore) {
                    }
                }

                // -1 marks an empty or unparsable maximum. Text like "abc", or a value past the
                // int range, throws NumberFormatException and keeps this default.
                int max = -1;
                if (!TextUtils.isEmpty(maxString)) {
                    try {
                        max = Math.abs(Integer.valueOf(maxString));
                    } catch (NumberFormatException ignore) {
                    }
                }

                if (listener != null) {
                    listener.onRangeConfirmed(min, max);
                }

                dismiss();
            }
        });
    }

    public void fillRange(int min, int max) {
        // Negative minimums show as 0.
        if (min <= 0) {
            min = 0;
        }
        minEditText.setText(String.valueOf(min));

        // A maximum of 0 or less, including the -1 the done handler produces for an empty field,
        // shows as an empty field. A round trip therefore keeps it blank.
        if (max > 0) {
            maxEditText.setText(String.valueOf(max));
        } else {
            maxEditText.setText("");
        }
    }

    public void setListener(RangeListener listener) {
        this.listener = listener;
    }

    public interface RangeListener {
        void onRangeConfirmed(int min, int max);
    }
}
