/*
 * Wraps an icon image and a small dot indicator, inflated from a layout into this frame. The
 * layout must hold an ImageView with id icon_iv and a DotView with id dot_view; the dot starts
 * GONE, and setDotColor changes only its color.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import bravevex.lonicera.R;
import bravevex.lonicera.widget.bottomnav.DotView;

public class DotImageView extends FrameLayout {

    private ImageView iconView;
    private DotView dotView;

    public DotImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // attachToRoot is true, so the layout's views become children of this frame.
        LayoutInflater.from(context).inflate(R.layout.app_dot_image_view, this, true);
        iconView = (ImageView) findViewById(R.id.icon_iv);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        dotView = (DotView) findViewById(R.id.dot_view);
        dotView.setVisibility(GONE);
    }


    public void setDotColor(int color) {
        dotView.setColor(color);
    }

    public void setImageResource(int resId) {
        iconView.setImageResource(resId);
    }

}
