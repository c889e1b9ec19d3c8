/*
 * Holds an int array and passes its first two entries to the chart library's gradient color. The
 * array needs at least two elements.
 */
package bravevex.lonicera.widget;

/**
 * 双值数据入口
 *
 */
public class PairEntry extends com.github.mikephil.charting.model.GradientColor {

    private final int[] values;

    public PairEntry(int[] values) {
        super(values[0], values[1]);
        this.values = values;
    }

    public int[] getValues() {
        return values;
    }
}
