package bravevex.lonicera.widget.photoview;

import android.view.View;

/**
 * 单击图片控件的监听
 */
public interface OnViewTapListener {

    /**
     * @param view 被单击的控件
     * @param x    单击位置相对控件左边的距离
     * @param y    单击位置相对控件上边的距离
     */
    void onViewTap(View view, float x, float y);
}
