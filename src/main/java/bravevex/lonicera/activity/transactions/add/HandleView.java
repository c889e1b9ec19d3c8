/*
 * A rounded text handle that hides itself when tapped and then tells a hide listener which handle
 * was hidden. The text view and listener are protected, so subclasses can reach them.
 */
package bravevex.lonicera.activity.transactions.add;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import bravevex.lonicera.R;
import bravevex.lonicera.util.DensityUtils;

/**
 * 操作栏View
 */
public class HandleView extends LinearLayout {
    protected TextView handleView;

    protected HandleHideListener hideListener;

    public HandleView(Context context) {
        this(context, null);
    }

    public HandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.transaction_add_handle, this, true);
        initViews();
    }

    private void initViews() {
        handleView = (TextView) findViewById(R.id.handle_tv);
        handleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides before notifying. Nothing in this class shows the handle again, so only
                // outside code can make it visible once more.
                HandleView.this.setVisibility(GONE);
                if (hideListener != null) {
                    hideListener.onHide(HandleView.this);
                }
            }
        });

        // The background is built in code with 8dp rounded corners filled with the content
        // background colour, and is set on the text view rather than on this layout.
        GradientDrawable handleBackground = new GradientDrawable();
        handleBackground.setCornerRadius(DensityUtils.dpToPx(getContext(), 8));
        handleBackground.setColor(getResources().getColor(R.color.skin_content_background));
        ViewCompat.setBackground(handleView, handleBackground);
    }

    public void setHandleText(int resId) {
        handleView.setText(resId);
    }

    public void setHandleText(String text) {
        handleView.setText(text);
    }

    public void setOnHandleHideListener(HandleHideListener listener) {
        this.hideListener = listener;
    }

    public interface HandleHideListener {
        void onHide(HandleView handleView);
    }
}
