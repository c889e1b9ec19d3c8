/*
 * Holds options for one image pick: the target file URI from ImageCache, whether to crop and with
 * which settings, and whether to compress and to what size and quality. The constructor turns
 * cropping on and compression off, and fills both settings objects with defaults that callers can
 * change through the public fields.
 */
package bravevex.android.sdk.imagepicker;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.Serializable;

public class ImageRequest {
    public Uri uri;
    public boolean crop;
    public CropParams cropParams;
    public boolean compress;
    public CompressParams compressParams;

    public ImageRequest() {
        // Each new request gets its own timestamped URI and creates the cache folder if it is
        // absent.
        this.uri = ImageCache.generateUri();
        this.crop = true;
        this.cropParams = new CropParams();
        this.compress = false;
        this.compressParams = new CompressParams();
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    /**
     * Defaults give a square 1:1 crop with 300 by 300 JPEG output; this class is Serializable
     * while CompressParams is not.
     */
    public static class CropParams implements Serializable {

        private static final long serialVersionUID = 1635860342244097678L;
        private static final String OUTPUT_FORMAT = Bitmap.CompressFormat.JPEG.toString();

        private static final int DEFAULT_OUTPUT_X = 300;
        private static final int DEFAULT_OUTPUT_Y = 300;
        private static final float DEFAULT_ASPECT_X = 1;
        private static final float DEFAULT_ASPECT_Y = 1;

        public String outputFormat;
        public boolean scale;
        public boolean returnData;
        public boolean noFaceDetection;
        public boolean scaleUpIfNeeded;
        public float aspectX, aspectY;
        public int outputX, outputY;

        public CropParams() {
            this.outputFormat = OUTPUT_FORMAT;
            this.scale = true;
            this.returnData = false;
            this.noFaceDetection = true;
            this.scaleUpIfNeeded = true;
            this.aspectX = DEFAULT_ASPECT_X;
            this.aspectY = DEFAULT_ASPECT_Y;
            this.outputX = DEFAULT_OUTPUT_X;
            this.outputY = DEFAULT_OUTPUT_Y;
        }
    }

    /**
     * Defaults limit output to 640 wide by 854 high at quality 90.
     */
    public static class CompressParams {
        private static final int DEFAULT_COMPRESS_QUALITY = 90;
        private static final int DEFAULT_COMPRESS_HEIGHT = 854;
        private static final int DEFAULT_COMPRESS_WIDTH = 640;
        public int compressQuality;
        public int compressWidth;
        public int compressHeight;

        public CompressParams() {
            compressQuality = DEFAULT_COMPRESS_QUALITY;
            compressWidth = DEFAULT_COMPRESS_WIDTH;
            compressHeight = DEFAULT_COMPRESS_HEIGHT;
        }
    }
}
