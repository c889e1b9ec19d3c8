/*
 * Stand-in for the Baidu map SDK's MapStatusUpdateFactory, which is not in the build.
 */
package com.baidu.mapapi.map;

public class MapStatusUpdateFactory {
    public static MapStatusUpdate newMapStatus(MapStatus mapStatus) {
        return new MapStatusUpdate(mapStatus);
    }
}
