/*
 * Renders SVG markup into a square PictureDrawable with AndroidSVG.
 */
package bravevex.lonicera.util;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

/**
 * SVG 文本画成图形
 */
public class SvgUtils {

    /**
     * size x size 像素的图形；文本不是 SVG 时返回 null
     */
    public static Drawable createDrawable(String svgXml, int size) {
        try {
            // The picture is drawn at size by size pixels; a parse failure yields null instead of
            // an exception.
            return new PictureDrawable(SVG.getFromString(svgXml).renderToPicture(size, size));
        } catch (SVGParseException e) {
            return null;
        }
    }
}
