package bravevex.lonicera.utils;

import android.view.View;

public class ViewUtils {
    /**
     * a convenience method to measure a view.
     * @param v the view to measure
     */
    public static void measureView(View v) {
        // measure a view with the most generic specifications, just to initialize
        final int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // UNSPECIFIED with size 0 lets the view choose its own size. The measured width and height
        // can be read afterwards.
        v.measure(spec, spec);
    }
}
