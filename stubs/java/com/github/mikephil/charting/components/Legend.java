/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by Maven Central), written for
 * this project from the calls in bravevex.lonicera.widget: only the members the app uses, under their real
 * names. It holds the chart data and draws it plainly on a Canvas.
 */
package com.github.mikephil.charting.components;

/** The legend: one coloured box and label per labelled data set. */
public class Legend extends ComponentBase {
}
