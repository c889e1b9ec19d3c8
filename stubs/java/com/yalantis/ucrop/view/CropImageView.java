/*
 * Small replacement for uCrop (not served by Maven Central): an ImageView that loads the image to
 * crop, upright after its EXIF orientation, and remembers where the result goes. There are no
 * gestures: the crop box is the largest box of the chosen aspect ratio centred on the image.
 */
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.yalantis.ucrop.util.BitmapLoadUtils;
import com.yalantis.ucrop.util.ImageHeaderParser;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {

    /**
     * The loaded image is sampled down until both sides are at most this many pixels.
     */
    private static final int MAX_BITMAP_SIZE = 2048;

    private Bitmap bitmap;
    private Uri outputUri;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /**
     * This stub decodes, rotates and shows the image on the calling thread and throws on failure.
     * uCrop instead loads the bitmap in a background task and reports the result through a
     * listener.
     */
    public void setImageUri(Uri inputUri, Uri outputUri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = open(inputUri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("cannot decode image: " + inputUri);
        }
        int sampleSize = 1;
        while (options.outWidth / sampleSize > MAX_BITMAP_SIZE || options.outHeight / sampleSize > MAX_BITMAP_SIZE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        in = open(inputUri);
        Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        if (decoded == null) {
            throw new IOException("cannot decode image: " + inputUri);
        }

        int orientation;
        in = open(inputUri);
        try {
            orientation = new ImageHeaderParser(in).getOrientation();
        } catch (IOException e) {
            orientation = 0;
        } finally {
            in.close();
        }
        int degrees = BitmapLoadUtils.exifToDegrees(orientation);
        int translation = BitmapLoadUtils.exifToTranslation(orientation);
        if (degrees != 0 || translation != 1) {
            Matrix matrix = new Matrix();
            if (translation != 1) {
                matrix.postScale(translation, 1);
            }
            matrix.postRotate(degrees);
            decoded = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        }

        this.bitmap = decoded;
        this.outputUri = outputUri;
        setImageBitmap(decoded);
    }

    private InputStream open(Uri uri) throws IOException {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot open " + uri);
        }
        return in;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Uri getOutputUri() {
        return outputUri;
    }

    /**
     * The crop box in the pixels of the loaded image.
     */
    public Rect getCropRect(CropOptions options) {
        if (bitmap == null) {
            return new Rect();
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (options == null || options.aspectRatioX <= 0 || options.aspectRatioY <= 0) {
            return new Rect(0, 0, width, height);
        }
        float ratio = options.aspectRatioX / options.aspectRatioY;
        int cropWidth = width;
        int cropHeight = Math.round(width / ratio);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = Math.round(height * ratio);
        }
        int left = (width - cropWidth) / 2;
        int top = (height - cropHeight) / 2;
        return new Rect(left, top, left + cropWidth, top + cropHeight);
    }
}
