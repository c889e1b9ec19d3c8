/*
 * Small replacement for uCrop (not served by Maven Central): the crop box aspect ratio and the
 * largest output size. A ratio or size of 0 or less means free or unlimited.
 */
package com.yalantis.ucrop.view;

public class CropOptions {

    public float aspectRatioX;
    public float aspectRatioY;
    public int maxSizeX;
    public int maxSizeY;
}
