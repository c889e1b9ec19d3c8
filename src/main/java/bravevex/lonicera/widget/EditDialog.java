/*
 * Text-entry dialog on top of TitleDialog, with one EditText and a done TextView. Callers set the
 * text, hint, filters, selection and done action through setters, and read the trimmed input back
 * with getInputText. An optional Serializable tag goes into the saved-state bundle and is read
 * back on restore.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;

import bravevex.lonicera.R;
import bravevex.lonicera.util.KeyboardUtils;

/**
 * 编辑提示框
 *
 */
public class EditDialog extends TitleDialog {

    private EditText editText;
    private TextView doneView;
    /**
     * False unless the two-argument constructor is used. It is assigned before initViews, which
     * applies it to the field.
     */
    private boolean singleLine;
    private Serializable tag;

    public EditDialog(Context context) {
        super(context);
        initViews();
    }

    public EditDialog(Context context, boolean singleLine) {
        super(context);
        this.singleLine = singleLine;
        initViews();
    }

    private void initViews() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        setContentView(R.layout.app_edit_dialog);
        // Requests the soft keyboard whenever the dialog window gains input focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        editText = (EditText) findViewById(R.id.content_et);
        editText.setSingleLine(singleLine);
        doneView = (TextView) findViewById(R.id.done_tv);
    }

    public void hideKeyboard() {
        KeyboardUtils.hideKeyboard(editText);
    }

    public void setSelection(int row) {
        try {
            // An offset beyond the current text length makes the platform throw. The exception is
            // only printed, so the call then has no effect.
            editText.setSelection(row);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDoneButton(int stringId, View.OnClickListener listener) {
        doneView.setText(stringId);
        doneView.setOnClickListener(listener);
    }

    public void setTag(Serializable tag) {
        this.tag = tag;
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public void setSelectAllOnFocus(boolean selectAll) {
        editText.setSelectAllOnFocus(selectAll);
    }

    public void setFilters(InputFilter[] filters) {
        editText.setFilters(filters);
    }

    public String getInputText() {
        // Leading and trailing whitespace is dropped, so input of only spaces comes back as an
        // empty string.
        return editText.getText().toString().trim();
    }

    public void setHint(int hint) {
        editText.setHint(hint);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setAutoFocus(boolean autoFocus) {
        if (autoFocus) {
            editText.requestFocus();
        }
    }

    public TextView getDoneView() {
        return doneView;
    }

    public Serializable getTag() {
        return tag;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A tag already set in memory wins over the saved one. A bundle without the key yields
        // null here.
        if (tag == null) {
            tag = savedInstanceState.getSerializable("tag");
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        // Only a non-null tag is stored; onRestoreInstanceState reads it back under the same "tag"
        // key.
        if (tag != null) {
            bundle.putSerializable("tag", tag);
        }
        return bundle;
    }

    /**
     * 输入完成的回调
     */
    public interface TextInputListener {
        void onInput(String text);
    }
}
