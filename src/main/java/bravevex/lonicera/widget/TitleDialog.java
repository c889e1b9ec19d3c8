/*
 * Builds a dialog with a title bar, an optional row of text actions beside the title, and a body
 * area. Each constructor calls initView, which installs that frame and keeps references to its
 * three parts. The setContentView overrides then put any body into the content area instead of
 * replacing the whole window, so the title and actions stay in place. setTitle writes to the
 * custom title view.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import bravevex.lonicera.R;

/**
 * 带标题的窗口 <br/>
 */

public class TitleDialog extends BaseDialog {
    private TextView titleTV;
    private FrameLayout contentLL;
    private LinearLayout expandActionsLL;

    public TitleDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    public TitleDialog(Context context, int theme) {
        super(context, theme);
        initView();
    }

    public TitleDialog(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // Calls the inherited setContentView directly: this class's overrides would try to add the
        // layout to contentLL, which is still null at this point.
        super.setContentView(R.layout.app_title_dialog);
        titleTV = (TextView) findViewById(R.id.title_tv);
        contentLL = (FrameLayout) findViewById(R.id.content_ll);
        expandActionsLL = (LinearLayout) findViewById(R.id.expand_actions_ll);
    }

    /**
     * Adds a text action beside the title and returns its view.
     */
    public TextView addExpandAction(String text, View.OnClickListener listener) {
        TextView actionTv = new TextView(getContext());
        // Converts 8 dp to pixels. For example, a density of 2.0 gives 16 px of padding on each
        // side.
        int padding = (int) (8 * getContext().getResources().getDisplayMetrics().density);
        actionTv.setPadding(padding, padding, padding, padding);
        actionTv.setText(text);
        actionTv.setOnClickListener(listener);
        expandActionsLL.addView(actionTv);
        // The row is shown on every add, so a row hidden by hideExpandActions comes back, with all
        // earlier actions, the next time one is added.
        expandActionsLL.setVisibility(View.VISIBLE);
        return actionTv;
    }

    /**
     * Adds the main action beside the title, shown in the accent colour.
     */
    public TextView addDefaultExpandAction(String text, View.OnClickListener listener) {
        TextView actionTv = addExpandAction(text, listener);
        actionTv.setTextColor(getContext().getResources().getColor(R.color.accent));
        return actionTv;
    }

    public void hideExpandActions() {
        // Only hides the row; the added action views stay in it.
        expandActionsLL.setVisibility(View.GONE);
    }

    @Override
    public void setContentView(int resId) {
        // Clearing first makes each call replace the body rather than stack onto it; the title and
        // action row are not touched.
        contentLL.removeAllViews();
        // Inflated without a parent, so the root's layout_ attributes are dropped and the
        // FrameLayout's default parameters apply.
        contentLL.addView(LayoutInflater.from(getContext()).inflate(resId, null));
    }

    @Override
    public void setContentView(View view) {
        contentLL.removeAllViews();
        contentLL.addView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentLL.removeAllViews();
        contentLL.addView(view, params);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleTV.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        titleTV.setText(titleId);
    }

}
