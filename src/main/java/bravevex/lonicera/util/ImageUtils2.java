/*
 * Decodes bitmaps from files, streams and content Uris with optional downsampling, reads and
 * applies EXIF orientation, and copies selected EXIF tags from one image to another. Sampling runs
 * in two passes over a BitmapFactory.Options: a bounds-only decode fills outWidth and outHeight,
 * then calculateInSampleSize and calculatePowerOfTwoSampleSize turn size limits into inSampleSize
 * before the real decode. decodeSampledBitmap does both passes itself, while setSampleSize does
 * only the first, and decodeStream and decodeFile only the second on whatever options they
 * receive. readOrientation, decodeStream and setSampleSize(InputStream) close the stream passed to
 * them, and the decode methods log an OutOfMemoryError and return null.
 */
package bravevex.lonicera.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import com.yalantis.ucrop.util.BitmapLoadUtils;
import com.yalantis.ucrop.util.ImageHeaderParser;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils2 {

    private static final String TAG = "bravevex.lonicera.s.z";

    /**
     * Calculate a sample size so that the decoded Bitmap fits both the requested
     * side length and the requested pixel count. A value of -1 means no limit.
     *
     * @param options   - BitmapFactory.Options with out* options populated
     * @param reqWidth  - The requested side length, or -1
     * @param reqHeight - The requested maximum pixel count, or -1
     * @return The value to be used for inSampleSize
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // scaleByHeight is the linear factor that brings the pixel count down to reqHeight,
        // scaleByWidth the factor that brings the shorter side down to reqWidth; a missing side
        // limit makes it 128 and a missing pixel limit makes scaleByHeight 1.
        double scaleByHeight = reqHeight == -1 ? 1 : Math.sqrt(width * (double) height
                / reqHeight), scaleByWidth = reqWidth == -1 ? 128 : Math.min(width
                / (double) reqWidth, height / (double) reqWidth);
        // The larger factor wins. Example: 4000x3000 with reqWidth 1000 and reqHeight 1,000,000
        // gives scaleByHeight sqrt(12) = 3.46 and scaleByWidth min(4, 3) = 3, so round(3.46) = 3
        // is returned.
        if (scaleByWidth < scaleByHeight) {
            return (int) Math.round(scaleByHeight);
        }
        // With both limits -1 the factors are 128 against 1, and this returns 1 so the image is
        // left unscaled.
        if (reqHeight == -1 && reqWidth == -1) {
            return 1;
        }
        // Here the side factor is not smaller; when reqWidth is -1 both branches end on the pixel
        // factor. Example: 2000x2000 with reqWidth 500 and no pixel limit gives 4.
        long scale = reqWidth != -1 ? Math.round(scaleByWidth) : Math
                .round(scaleByHeight);
        return (int) scale;
    }

    /**
     * A missing file gives 0; the stream opened here is closed by the InputStream overload.
     */
    public static int readOrientation(File file) {
        try {
            InputStream inputStream = new FileInputStream(file);
            return readOrientation(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int readOrientation(InputStream inputStream) {
        if (inputStream == null) {
            closeQuietly(inputStream);
            return 0;
        }
        int degrees = 0;
        // A parse error is printed and leaves 0, and the stream is closed in finally either way.
        try {
            degrees = new ImageHeaderParser(inputStream).getOrientation();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }
        return degrees;
    }

    /**
     * Passes null so a fresh Options is created.
     */
    public static Bitmap decodeSampledBitmap(int width, int height, String path) {
        return decodeSampledBitmap(width, height, path, null);
    }

    public static Bitmap decodeSampledBitmap(int width, int height, String path, BitmapFactory.Options options) {
        try {
            if (TextUtils.isEmpty(path)) {
                return null;
            }

            if (options == null) {
                options = new BitmapFactory.Options();
            }

            // The first pass decodes bounds only, filling outWidth and outHeight without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            // A failed bounds decode leaves the sizes at -1, so null is returned before the full
            // decode is tried.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }

            // width limits the shorter side and height the pixel count; the factor is then rounded
            // down to a power of two, so 3 becomes 2.
            options.inSampleSize = calculatePowerOfTwoSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inDensity = 160;

            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError error) {
            Log.e(TAG, "Got oom exception ", error);
            return null;
        }
    }

    public static Bitmap applyExifOrientation(Bitmap toTransform, int exifOrientation) {
        if (toTransform == null) {
            return null;
        }

        // exifToDegrees and exifToTranslation map the EXIF code to a rotation and a horizontal
        // scale; postScale after preRotate flips the image horizontally after it is rotated.
        final int degrees = BitmapLoadUtils.exifToDegrees(exifOrientation);
        final int translation = BitmapLoadUtils.exifToTranslation(exifOrientation);

        final Matrix matrix = new Matrix();
        if (degrees != 0) {
            matrix.preRotate(degrees);
        }
        if (translation != 1) {
            matrix.postScale(translation, 1);
        }
        // Normal orientation leaves the matrix identity, and the same Bitmap comes back without a
        // copy.
        if (matrix.isIdentity()) {
            return toTransform;
        }

        try {
            // filter true smooths the transformed pixels; on out-of-memory the untransformed input
            // is returned rather than null.
            return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), toTransform.getHeight(), matrix, true);
        } catch (OutOfMemoryError error) {
            Log.e(TAG, "transformBitmap: ", error);
            return toTransform;
        }
    }

    public static Bitmap decodeStream(InputStream inputStream, BitmapFactory.Options options) {
        if (inputStream == null) {
            closeQuietly(inputStream);
            return null;
        }

        try {
            // Only the full decode happens here; options are expected to carry outWidth, outHeight
            // and inSampleSize from a bounds pass, and sizes of -1 from a failed one return null.
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inDensity = 160;
            return BitmapFactory.decodeStream(inputStream, null, options);
        } catch (OutOfMemoryError error) {
            Log.e(TAG, "Got oom exception ", error);
            return null;
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * 从 content 或 file uri 解码图片，失败时返回 null
     */
    public static Bitmap decodeUri(Context context, Uri uri) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Full-size decode with no sampling; a missing Uri raises FileNotFoundException, which
            // is caught as IOException and turned into null.
            return BitmapFactory.decodeStream(in);
        } catch (IOException | OutOfMemoryError e) {
            Log.e(TAG, "decodeUri: ", e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try {
            if (TextUtils.isEmpty(path)) {
                return null;
            }

            // Like decodeStream, this is only the second pass; a file path rather than a stream
            // means the same options can follow setSampleSize(String, ...).
            if (options.mCancel || options.outWidth == -1 || options.outHeight == -1) {
                return null;
            }

            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inDensity = 160;
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError error) {
            Log.e(TAG, "Got oom exception ", error);
            return null;
        }
    }

    public static void copyExifAttributes(Activity activity, Uri srcFileUri, int newWidth, int newHeight, String destFilePath) {
        // Only these tags are carried over; width and length are written from newWidth and
        // newHeight instead, since they must describe the destination.
        String[] attributes = {
                ExifInterface.TAG_F_NUMBER,
                ExifInterface.TAG_DATETIME,
                ExifInterface.TAG_DATETIME_DIGITIZED,
                ExifInterface.TAG_EXPOSURE_TIME,
                ExifInterface.TAG_FLASH,
                ExifInterface.TAG_FOCAL_LENGTH,
                ExifInterface.TAG_ISO,
                ExifInterface.TAG_MAKE,
                ExifInterface.TAG_MODEL,
                ExifInterface.TAG_SUBSEC_TIME,
                ExifInterface.TAG_SUBSEC_TIME_DIG,
                ExifInterface.TAG_SUBSEC_TIME_ORIG,
                ExifInterface.TAG_WHITE_BALANCE,
                ExifInterface.TAG_ORIENTATION
        };

        InputStream inputStream = null;
        ParcelFileDescriptor pfd = null;

        try {
            ExifInterface srcExif;
            // Before N, ExifInterface can't read from a stream, so the Uri's content is copied to
            // a temp file; from N it is read through a file descriptor.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                File srcFile = UriUtils.copyUriToTempFile(activity, srcFileUri);
                if (srcFile == null) {
                    // A failed temp copy ends the method with the destination untouched.
                    return;
                }
                srcExif = new ExifInterface(srcFile.getAbsolutePath());
            } else {
                pfd = activity.getContentResolver().
                        openFileDescriptor(srcFileUri, "r");
                FileDescriptor fd = pfd.getFileDescriptor();
                inputStream = new FileInputStream(fd);
                srcExif = new ExifInterface(inputStream);
            }

            ExifInterface destExif = new ExifInterface(destFilePath);
            for (int i = 0; i < attributes.length; i++) {
                String value = srcExif.getAttribute(attributes[i]);
                // Absent or empty source tags are skipped so they don't blank values already in
                // the destination.
                if (!TextUtils.isEmpty(value)) {
                    destExif.setAttribute(attributes[i], value);
                }
            }

            destExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(newWidth));
            destExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(newHeight));
            // saveAttributes rewrites the destination file; any IOException on the way is only
            // logged, never thrown.
            destExif.saveAttributes();
        } catch (IOException e) {
            Log.d(TAG, e.toString());
        } finally {
            // The stream and descriptor are set only on the N-and-later path, so pre-N runs skip
            // both closes.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            // Catches Throwable so a failing close never escapes to the caller.
            closeable.close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Setting the sample size to the options of the bitmap.
     *
     * @param inputStream
     * @param options
     */
    public static void setSampleSize(InputStream inputStream, BitmapFactory.Options options, int maxWidth, int maxHeight) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(inputStream, null, options);
        // maxWidth and maxHeight become a shorter-side limit and a pixel budget in
        // computeSampleSize.
        options.inSampleSize = computeSampleSize(options, maxWidth, maxHeight);
        // The stream is closed after the bounds pass, so the full decode with these options needs
        // a freshly opened stream.
        ImageUtils2.closeQuietly(inputStream);
    }

    /**
     * Setting the sample size to the options of the bitmap.
     *
     * @param filePath
     * @param options
     */
    public static void setSampleSize(String filePath, BitmapFactory.Options options, int maxWidth, int maxHeight) {
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // inJustDecodeBounds is left true; decodeFile clears it before the full decode.
        options.inSampleSize = computeSampleSize(options, maxWidth, maxHeight);
    }

    private static int calculatePowerOfTwoSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        final int size = calculateInSampleSize(options, maxWidth, maxHeight);
        // Values of 0 or less, such as a factor below 0.5 rounded to 0, become 1; highestOneBit
        // then rounds down, so 5 gives 4 and 8 stays 8.
        final int sampleSize = size <= 0 ? 1 : size;
        return Integer.highestOneBit(sampleSize);
    }

    /**
     * Setting the sample size.
     *
     * @param options
     * @return originalSize/actualSize
     */
    private static int computeSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        // Example: 1080 by 1920 gives a side limit of 1080 and a pixel budget of 2,073,600.
        final int minSide = Math.min(maxWidth, maxHeight);
        final int maxNum = maxWidth * maxHeight;
        return calculatePowerOfTwoSampleSize(options, minSide, maxNum);
    }

}
