/*
 * Stand-in for the Baidu map SDK's OverlayOptions, which is not in the build.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
