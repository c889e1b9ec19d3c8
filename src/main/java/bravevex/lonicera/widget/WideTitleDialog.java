package bravevex.lonicera.widget;

import android.content.Context;

/**
 * 宽窗口的带标题对话框：标题栏可带扩展操作，窗口宽度接近屏幕宽度 <br/>
 */
public class WideTitleDialog extends TitleDialog {

    public WideTitleDialog(Context context) {
        super(context);
    }

    public WideTitleDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setWindowWidth(0.92f);
    }
}
