/*
 * Turns a GradientColor into a platform GradientDrawable that runs from the start color on the
 * left to the end color on the right.
 */
package bravevex.lonicera.smallwidget;

import android.graphics.drawable.GradientDrawable;

/**
 * 画出一个 GradientColor：从左到右的线性渐变
 */
public class GradientColorDrawable extends GradientDrawable {

    public GradientColorDrawable(GradientColor color) {
        super(Orientation.LEFT_RIGHT, new int[]{color.startColor, color.endColor});
    }
}
