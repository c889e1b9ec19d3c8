/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate, which is not in the build.
 */
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    private final MapStatus mapStatus;

    MapStatusUpdate(MapStatus mapStatus) {
        this.mapStatus = mapStatus;
    }

    MapStatus getMapStatus() {
        return mapStatus;
    }
}
