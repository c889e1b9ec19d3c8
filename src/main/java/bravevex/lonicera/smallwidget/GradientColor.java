/*
 * Models a two-color left-to-right gradient as a value object with a text form that round-trips.
 * toString writes the prefix and both colors as signed decimal ints, and parse reads that back or
 * returns null. Equality and hashing use both colors, so a parsed instance equals a preset with
 * the same colors.
 */
package bravevex.lonicera.smallwidget;

import java.util.ArrayList;
import java.util.List;

/**
 * 两种颜色从左到右的渐变色，文本形式为 "gradient:起始色,结束色"(十进制 ARGB)
 */
public class GradientColor {
    public static final String PREFIX = "gradient:";

    public final int startColor;
    public final int endColor;

    public GradientColor(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    /**
     * 解析 toString 的结果，格式不对时返回 null
     */
    public static GradientColor parse(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return null;
        }
        // split(",") drops trailing empty strings, so "gradient:5," yields one part and is
        // rejected. Colors are signed: 0xFF000000 is written as -16777216, and parseInt reads that
        // back.
        String[] parts = text.substring(PREFIX.length()).split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new GradientColor(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 可选的预设渐变色
     */
    public static List<GradientColor> getPresets() {
        // Each row is a start color followed by an end color.
        int[][] presets = {
                {0xFF43CEA2, 0xFF185A9D},
                {0xFFFF512F, 0xFFDD2476},
                {0xFF4776E6, 0xFF8E54E9},
                {0xFFF7971E, 0xFFFFD200},
                {0xFF00C6FF, 0xFF0072FF},
                {0xFF11998E, 0xFF38EF7D},
                {0xFFFC466B, 0xFF3F5EFB},
                {0xFF232526, 0xFF414345},
        };
        List<GradientColor> colors = new ArrayList<>();
        for (int[] preset : presets) {
            colors.add(new GradientColor(preset[0], preset[1]));
        }
        return colors;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GradientColor)) {
            return false;
        }
        GradientColor other = (GradientColor) o;
        return startColor == other.startColor && endColor == other.endColor;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal gradients hash alike; overflow just wraps.
        return 31 * startColor + endColor;
    }

    @Override
    public String toString() {
        return PREFIX + startColor + "," + endColor;
    }
}
