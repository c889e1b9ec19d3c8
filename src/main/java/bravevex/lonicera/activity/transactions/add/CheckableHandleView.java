/*
 * A rounded handle row with a check icon that flips a checked flag when tapped and reports the new
 * state to a listener. A tap always notifies, while setChecked notifies only when the value
 * actually changes. In both paths the icon is redrawn before the listener runs, so the listener
 * sees the icon already updated. The listener gets this view as well as the state, so one listener
 * can serve several handles.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import bravevex.lonicera.R;
import bravevex.lonicera.util.DensityUtils;

/**
 * 带选择功能的handle view
 */
public class CheckableHandleView extends LinearLayout {

    private LinearLayout handleLayout;
    private ImageView checkView;
    private TextView handleView;

    /**
     * Starts false; the updateCheckImage call at the end of initViews shows the unchecked icon
     * from the start.
     */
    private boolean checked;

    private CheckedChangeListener checkedChangeListener;

    public CheckableHandleView(Context context) {
        this(context, null);
    }

    public CheckableHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.transaction_add_handle_checkable, this, true);
        initViews();
    }

    private void initViews() {
        handleLayout = (LinearLayout) findViewById(R.id.handle_ll);

        checkView = (ImageView) findViewById(R.id.check_iv);
        checkView.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_secondary));
        handleView = (TextView) findViewById(R.id.handle_tv);

        handleLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state flips before the icon update and the callback, so both use the new
                // value.
                checked = !checked;
                updateCheckImage();
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(CheckableHandleView.this, checked);
                }
            }
        });

        // The background is built in code with 8dp rounded corners filled with the content
        // background colour, and is set on the inner layout rather than on this view.
        GradientDrawable handleBackground = new GradientDrawable();
        handleBackground.setCornerRadius(DensityUtils.dpToPx(getContext(), 8));
        handleBackground.setColor(getResources().getColor(R.color.skin_content_background));
        ViewCompat.setBackground(handleLayout, handleBackground);

        updateCheckImage();
    }

    private void updateCheckImage() {
        if (checked) {
            checkView.setImageResource(R.drawable.ic_checked);
        } else {
            checkView.setImageResource(R.drawable.ic_unchecked);
        }
    }

    public void setChecked(boolean checked) {
        // Compares the old and new values, so setting the same value redraws the icon without
        // calling the listener.
        boolean wasChecked = this.checked;
        this.checked = checked;
        updateCheckImage();
        if (checkedChangeListener != null && wasChecked != checked) {
            checkedChangeListener.onCheckedChanged(CheckableHandleView.this, checked);
        }
    }

    public void setHandleText(int handleResId) {
        handleView.setText(handleResId);
    }

    public void setHandleText(String handle) {
        handleView.setText(handle);
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        this.checkedChangeListener = listener;
    }

    public interface CheckedChangeListener {
        void onCheckedChanged(CheckableHandleView view, boolean checked);
    }
}
