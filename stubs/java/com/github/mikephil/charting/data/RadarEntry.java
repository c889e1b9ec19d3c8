/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central), written for
 * this project from the calls in bravevex.lonicera.widget: only the members the app uses, under their real
 * names. It holds the chart data and draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.data;

/** One corner of a radar polygon. */
public class RadarEntry extends Entry {

    public RadarEntry(float value, Object data) {
        super(0f, value, data);
    }

    public float getValue() {
        return getY();
    }
}
