/*
 * Small replacement for uCrop (not served by Maven Central): reads the EXIF orientation from the
 * header of an image stream through the platform ExifInterface.
 */
package com.yalantis.ucrop.util;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ImageHeaderParser {

    private final InputStream inputStream;

    public ImageHeaderParser(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * The EXIF orientation (ExifInterface.ORIENTATION_*), or ORIENTATION_UNDEFINED (0) when the
     * image has none.
     */
    public int getOrientation() throws IOException {
        return new ExifInterface(inputStream).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);
    }
}
