/*
 * Stand-in for the Baidu location SDK's listener interface, which is not in the build.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
