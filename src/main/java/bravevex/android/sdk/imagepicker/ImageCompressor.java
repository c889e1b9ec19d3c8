/*
 * Scales images down and rewrites them to a target file. Both entry points first decode only the
 * bounds to learn the size without allocating pixels, then pick an inSampleSize, decode for real
 * and compress. compressImage sizes the image from CompressOptions and always writes JPEG.
 * saveCompressedImage reads through a ContentResolver, retries on OutOfMemoryError, keeps the
 * source format and copies EXIF for JPEG. Both recycle the bitmap and close streams in finally,
 * and both report failure as false.
 */
package bravevex.android.sdk.imagepicker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.ImageUtils2;
import bravevex.lonicera.util.ImageUtils;

public class ImageCompressor {
    public static final String TAG = "bravevex.android.sdk.j.a";


    /**
     * Decodes src at a reduced sample size and writes it as JPEG to dst. On failure dst may exist
     * without image data.
     *
     * @return whether the compressed image was written
     */
    public static boolean compressImage(ImagePickOptions.CompressOptions options, Uri src, Uri dst) {
        Bitmap bitmap = null;
        OutputStream outputStream = null;
        try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src.getPath(), bitmapOptions);
            // The shorter requested side is the minimum side and width*height is the pixel budget.
            // With the 640x854 defaults, a 4000x3000 image gets ceil(sqrt(12,000,000/546,560)) = 5
            // from the bounds step, which rounds up to 8, so it decodes at 500x375.
            bitmapOptions.inSampleSize = calculateInSampleSize(bitmapOptions, Math.min(options.width, options.height), options.width * options.height);
            bitmapOptions.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(src.getPath(), bitmapOptions);

            File targetFile = new File(dst.getPath());
            if (!targetFile.exists()) {
                boolean ret = targetFile.createNewFile();
                Log.d(TAG, "Target " + dst + " not exist, create a new one " + ret);
            }
            outputStream = new FileOutputStream(targetFile);
            // An unreadable source leaves bitmap null, so this throws and the catch returns false.
            boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, options.quality, outputStream);
            Log.d(TAG, "Compress bitmap " + (result ? "succeed" : "failed"));
            return result;
        } catch (Exception ex) {
            Log.e(TAG, "compressInputStreamToOutputStream", ex);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
        }
        return false;
    }

    /**
     * Rounds the sample size up: to a power of two while it is at most 8 (3 becomes 4, 5 becomes
     * 8), and above 8 to the next multiple of 8 (10 becomes 16).
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize, int reqPixelsCount) {
        int bitmapPixelsCount = computeSampleSizeForBounds(options, reqSize, reqPixelsCount);
        if (bitmapPixelsCount <= 8) {
            int roundedSize = 1;
            while (roundedSize < bitmapPixelsCount) {
                roundedSize <<= 1;
            }
            return roundedSize;
        } else {
            return (bitmapPixelsCount + 7) / 8 * 8;
        }
    }

    /**
     * lowerBound is the smallest size that keeps w*h within the pixel budget, and upperBound is
     * the largest that keeps both sides at least minSideLength. A value of -1 switches that limit
     * off. With both limits set, the upper bound is returned unless it falls below the lower one.
     */
    private static int computeSampleSizeForBounds(BitmapFactory.Options options,
                                                  int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (maxNumOfPixels == -1) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // An image smaller than minSideLength gives 0 here, which the next check replaces with
        // lowerBound.
        int upperBound = (minSideLength == -1) ? 128 :
                (int) Math.min(Math.floor(w / minSideLength),
                        Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }


    /**
     * Decodes the image at src with a reduced sample size and writes it compressed to dst.
     *
     * @return whether the compressed image was written
     */
    public static boolean saveCompressedImage(Activity activity, Uri src, File dst) {
        FileInputStream in = null;
        ParcelFileDescriptor readFileDescriptor = null;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;

        Bitmap bitmap = null;
        FileOutputStream out = null;
        try {
            readFileDescriptor = activity.getContentResolver().openFileDescriptor(src, "r");
            in = new FileInputStream(readFileDescriptor.getFileDescriptor());

            BitmapFactory.decodeStream(in, null, bitmapOptions);
            bitmapOptions.inSampleSize = ImageCompressor.computeSampleSizeFor(bitmapOptions.outWidth, bitmapOptions.outHeight);
            // -1 means the bounds were missing or the image is very long; nothing is written.
            if (bitmapOptions.inSampleSize < 0) {
                return false;
            }

            bitmapOptions.inJustDecodeBounds = false;
            // Allows up to three decode attempts. Each OutOfMemoryError doubles the sample size,
            // for example 2, 4, 8. If all three fail, bitmap stays null and false is returned.
            for (int i = 0; i < 3; i++) {
                try {
                    // reopen the file when the stream cannot be rewound
                    try {
                        // FileInputStream does not support reset and throws IOException, so each
                        // attempt reopens the descriptor; the bounds pass has already consumed the
                        // first stream.
                        in.reset();
                    } catch (IOException e) {
                        in.close();
                        readFileDescriptor.close();
                        readFileDescriptor = activity.getContentResolver().openFileDescriptor(src, "r");
                        in = new FileInputStream(readFileDescriptor.getFileDescriptor());
                    }
                    bitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
                    break;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    bitmapOptions.inSampleSize = 2 * (bitmapOptions.inSampleSize > 0 ? bitmapOptions.inSampleSize : 1);
                }
            }
            in.close();
            if (bitmap != null) {
                out = new FileOutputStream(dst);
                // Quality is fixed at 38, and the format follows the MIME type reported by the
                // bounds pass.
                bitmap.compress(ImageUtils.getCompressFormat(bitmapOptions.outMimeType), 38, out);
                CommonUtils.closeQuietly(out);

                if (ImageUtils.isJpeg(bitmapOptions.outMimeType)) {
                    try {
                        // EXIF is copied with the decoded bitmap's size. A failure there is only
                        // logged, and the image still counts as saved.
                        ImageUtils2.copyExifAttributes(activity, src, bitmap.getWidth(), bitmap.getHeight(), dst.getAbsolutePath());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
            CommonUtils.closeQuietly(out);
            CommonUtils.closeQuietly(in);
            CommonUtils.closeQuietly(readFileDescriptor);
        }
        return false;
    }

    /**
     * Chooses a sample size from the aspect ratio and the long side, after rounding odd dimensions
     * up to even. For example, 3000x4000 has scale 0.75 and long side 4000, giving 2. 1080x1920
     * has scale 0.5625, giving 1920/1280 = 1. 1080x2400 has scale 0.45 and fewer than 4,000,000
     * pixels, so 1080/1280 = 0 is raised to 1.
     */
    private static int computeSampleSizeFor(int width_tmp, int height_tmp) {
        if (width_tmp <= 0 || height_tmp <= 0) {
            return -1;
        }
        if (width_tmp % 2 == 1) {
            width_tmp++;
        }
        if (height_tmp % 2 == 1) {
            height_tmp++;
        }
        int change = 1;
        int longSide = Math.max(width_tmp, height_tmp);
        int shortSide = Math.min(width_tmp, height_tmp);
        float scale = ((float) shortSide / longSide);
        int pixel = width_tmp * height_tmp;
        // very long images are skipped
        if (pixel > (1000 * 1000) && scale < 0.03) {
            return -1;
        }
        if ((scale <= 1 && scale > 0.5625)) {
            if (longSide < 1664) {
                change = 1;
            } else if (longSide < 4990) {
                change = 2;
            } else if (longSide > 4990 && longSide < 10240) {
                change = 4;
            } else {
                change = longSide / 1280;
            }
        } else if (scale <= 0.5625 && scale > 0.5) {
            change = longSide / 1280;
            if (change == 0) {
                change = 1;
            }
        } else {
            if (pixel < 2000 * 2000) {
                change = shortSide / 1280;
                if (change == 0) {
                    change = 1;
                }
            } else {
                change = longSide / 1280;
                if (change == 0) {
                    change = 1;
                }
            }
        }
        return change;
    }
}
