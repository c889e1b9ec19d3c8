/*
 * Immutable pair of a found icon's SVG source text and the Drawable made from it.
 */
package bravevex.lonicera.activity.image;

import android.graphics.drawable.Drawable;

/**
 * 搜到的一个图标：SVG 文本和画出的图形
 */
public class SvgIcon {
    public final String xml;
    public final Drawable drawable;

    public SvgIcon(String xml, Drawable drawable) {
        this.xml = xml;
        this.drawable = drawable;
    }
}
