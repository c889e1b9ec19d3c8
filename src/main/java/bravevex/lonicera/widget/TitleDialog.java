package bravevex.lonicera.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import bravevex.lonicera.R;

/**
 * 带标题的窗口 <br/>
 */

public class TitleDialog extends BaseDialog {
    private TextView titleTV;
    private FrameLayout contentLL;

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
        // Calls the base version, since this class reroutes setContentView into the content frame,
        // which does not exist yet here.
        super.setContentView(R.layout.app_title_dialog);
        titleTV = (TextView) findViewById(R.id.title_tv);
        contentLL = (FrameLayout) findViewById(R.id.content_ll);
    }

    @Override
    public void setContentView(int resId) {
        // Each call replaces earlier content; with a null parent, the layout params of the
        // inflated root are ignored.
        contentLL.removeAllViews();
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
