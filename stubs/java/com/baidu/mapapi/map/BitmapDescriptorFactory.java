/*
 * Stand-in for the Baidu map SDK's BitmapDescriptorFactory, which is not in the build.
 */
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromView(View view) {
        return new BitmapDescriptor(view);
    }
}
