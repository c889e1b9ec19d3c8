/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor, which is not in the build: it holds the view
 * that a marker shows.
 */
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {
    private final View view;

    BitmapDescriptor(View view) {
        this.view = view;
    }
}
