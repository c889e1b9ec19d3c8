/*
 * A labelled attribute row that shows its value either in a read-only TextView or in an EditText,
 * chosen by setEditable. A close icon hides the row and then tells the hide listener. The editable
 * flag decides which of the two value widgets the hint, text, colour, size and single-line setters
 * act on. Call setEditable before those setters, or their settings land on the widget that is now
 * hidden. In read-only mode the attribute click listener goes straight onto the content area; in
 * editable mode a wrapper first focuses the field and then forwards the click.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.utils.ViewUtils;

/**
 * 属性编辑View
 */
public class AttrView extends LinearLayout {
    private TextView nameView;
    private TextView valueView;
    private EditText valueEdit;
    private ImageView closeView;
    private LinearLayout contentLayout;
    private View divider;

    /**
     * Kept apart from the content layout so setEditable can either attach it directly or call it
     * from its focusing wrapper.
     */
    private OnClickListener attrClickListener;

    /**
     * Selects valueEdit (true) or valueView (false) as the target of the value setters and
     * getValue. It starts false, so the read-only view is used until setEditable(true) is called.
     */
    private boolean editable = false;

    /**
     * Called only from the EditText's afterTextChanged. setValueSilent sets it to null for the
     * length of one update.
     */
    private ValueChangedListener valueChangedListener;

    private AttrHideListener hideListener;

    public AttrView(Context context) {
        this(context, null);
    }

    public AttrView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttrView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so the layout's views become children of this row and
        // initViews can find them by id.
        inflater.inflate(R.layout.transaction_add_attr, this, true);
        initViews();
    }

    private void initViews() {
        divider = findViewById(R.id.divider);

        nameView = (TextView) findViewById(R.id.name_tv);

        valueView = (TextView) findViewById(R.id.value_tv);

        valueEdit = (EditText) findViewById(R.id.value_et);

        closeView = (ImageView) findViewById(R.id.close_iv);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row hides itself before notifying, so the listener already sees it as GONE.
                setVisibility(GONE);
                if (hideListener != null) {
                    hideListener.onAttrHide(AttrView.this);
                }
            }
        });
        closeView.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_hint));

        contentLayout = (LinearLayout) findViewById(R.id.content_ll);

        // Only afterTextChanged reports, with the text trimmed, so "  12 " arrives as "12". It
        // fires for typing and for setText on the edit field, but never for changes to valueView.
        valueEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (valueChangedListener != null) {
                    valueChangedListener.onValueChanged(editable.toString().trim());
                }
            }
        });
    }

    public View.OnClickListener getAttrClickListener() {
        return attrClickListener;
    }

    public String getValue() {
        // Reads whichever widget the current editable flag selects, so toggling setEditable
        // changes which text is returned even if nothing was typed.
        String value = editable ? valueEdit.getText().toString() : valueView.getText().toString();
        return value.trim();
    }

    public void setDivider(boolean visible) {
        divider.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setDividerHeight(int height) {
        // The cast requires the divider's parent in the inflated layout to be a LinearLayout; any
        // other parent type throws ClassCastException here.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) (divider.getLayoutParams());
        params.height = height;
        divider.setLayoutParams(params);
    }

    public void setEditImeOptions(int imeOptions) {
        valueEdit.setImeOptions(imeOptions);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        if (editable) {
            valueEdit.setVisibility(VISIBLE);
            valueView.setVisibility(GONE);
            // Each call installs a new wrapper that replaces any earlier listener. Focus is
            // requested only when the field lacks it, and the keyboard appears only if that
            // request succeeds. Tapping a field that already has focus just forwards the click.
            contentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!valueEdit.hasFocus()) {
                        if (valueEdit.requestFocus()) {
                            KeyboardUtils.showKeyboard(valueEdit);
                        }
                    }
                    if (attrClickListener != null) {
                        attrClickListener.onClick(contentLayout);
                    }
                }
            });
        } else {
            valueView.setVisibility(VISIBLE);
            valueEdit.setVisibility(GONE);

            // Clears any tag on the content area and hands it the stored attribute listener
            // directly. If that listener is null, the wrapper from editable mode is removed.
            contentLayout.setTag(null);
            contentLayout.setOnClickListener(attrClickListener);
        }
    }

    public void setFilters(InputFilter[] filters) {
        valueEdit.setFilters(filters);
    }

    public void setFixed(boolean fixed) {
        closeView.setVisibility(fixed ? GONE : VISIBLE);
    }

    public void setHint(int hintResId) {
        if (editable) {
            valueEdit.setHint(hintResId);
        } else {
            valueView.setHint(hintResId);
        }
    }

    public void setHint(String hint) {
        if (editable) {
            valueEdit.setHint(hint);
        } else {
            valueView.setHint(hint);
        }
    }

    public void setName(int nameResId) {
        nameView.setText(nameResId);
    }

    public void setName(String name) {
        nameView.setText(name);
    }

    public void setOnAttrClickListener(OnClickListener listener) {
        this.attrClickListener = listener;
        // In editable mode the wrapper reads attrClickListener when clicked, so only read-only
        // mode needs the listener reattached here.
        if (!editable) {
            contentLayout.setOnClickListener(listener);
        }
    }

    public void setOnAttrHideListener(AttrHideListener listener) {
        hideListener = listener;
    }

    public void setOnEditFocusChangeListener(OnFocusChangeListener listener) {
        valueEdit.setOnFocusChangeListener(listener);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        valueEdit.setOnEditorActionListener(listener);
    }

    public void setOnValueChangedListener(ValueChangedListener listener) {
        this.valueChangedListener = listener;
    }

    public void setOutstanding(boolean outstanding) {
        // Both sizes are resolved in pixels and applied with COMPLEX_UNIT_PX, so no second density
        // scaling happens. Outstanding mode hides the name and enlarges only the value widget that
        // is currently active.
        int superFontSize = DensityUtils.getDimenPixel(getContext(), R.dimen.font_huge_size);
        int contentFontSize = DensityUtils.getDimenPixel(getContext(), R.dimen.font_content_size);
        if (outstanding) {
            nameView.setVisibility(GONE);
            if (editable) {
                valueEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, superFontSize);
            } else {
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, superFontSize);
            }
        } else {
            nameView.setVisibility(VISIBLE);
            if (editable) {
                valueEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentFontSize);
            } else {
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, contentFontSize);
            }
        }
    }

    public void setSingleLine(boolean forever) {
        if (editable) {
            valueEdit.setSingleLine(forever);
        } else {
            valueView.setSingleLine(forever);
        }
    }

    public void setValue(int valueResId) {
        if (editable) {
            valueEdit.setText(valueResId);
        } else {
            valueView.setText(valueResId);
        }
    }

    public void setValue(String value) {
        if (editable) {
            // Only this branch can trigger the text watcher and so the value listener; the
            // read-only branch never does.
            ViewUtils.setTextAndSelectEnd(valueEdit, value);
        } else {
            valueView.setText(value);
        }
    }

    public void setValueColor(int color) {
        if (editable) {
            valueEdit.setTextColor(color);
        } else {
            valueView.setTextColor(color);
        }
    }

    public void setValueSilent(String value) {
        // The listener is swapped out and back, so a watcher callback raised synchronously during
        // setValue finds it null and reports nothing. The previous listener, including null, is
        // restored afterwards.
        ValueChangedListener listenerBackup = valueChangedListener;
        valueChangedListener = null;
        setValue(value);
        valueChangedListener = listenerBackup;
    }

    public interface ValueChangedListener {
        void onValueChanged(String value);
    }

    public interface AttrHideListener {
        void onAttrHide(AttrView attrView);
    }
}
