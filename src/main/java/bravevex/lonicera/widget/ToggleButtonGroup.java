package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 一组互斥的按钮：点击其中一个按钮时选中它，并把点击交给组的监听者
 */
public class ToggleButtonGroup extends LinearLayout {

    public ToggleButtonGroup(Context context) {
        super(context);
    }

    public ToggleButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener receives the clicked button, not the group.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelected(v.getId());
                    if (l != null) {
                        l.onClick(v);
                    }
                }
            });
        }
    }

    /**
     * 选中id对应的按钮，其他按钮取消选中
     */
    public void setSelected(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setSelected(child.getId() == id);
        }
    }
}
