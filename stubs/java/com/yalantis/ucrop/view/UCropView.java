/*
 * Small replacement for uCrop (not served by Maven Central): a frame around a CropImageView that
 * shows the crop box and, on cropAndSaveImage, cuts the box out of the image, scales it down to the
 * largest output size and writes it to the output Uri.
 */
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.yalantis.ucrop.callback.BitmapCropCallback;

import java.io.IOException;
import java.io.OutputStream;

public class UCropView extends FrameLayout {

    private final CropImageView cropImageView;
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CropOptions cropOptions = new CropOptions();

    public UCropView(Context context) {
        this(context, null);
    }

    public UCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cropImageView = new CropImageView(context);
        addView(cropImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        setWillNotDraw(false);
    }

    /**
     * Returns the plain CropImageView, which takes no gestures. uCrop returns a gesture-driven
     * crop view here.
     */
    public CropImageView getCropImageView() {
        return cropImageView;
    }

    public CropOptions getCropOptions() {
        return cropOptions;
    }

    public void setCropOptions(CropOptions cropOptions) {
        this.cropOptions = cropOptions != null ? cropOptions : new CropOptions();
        invalidate();
    }

    /**
     * Draws only a white frame around the crop box, without the dimmed surround and grid that
     * uCrop's overlay view draws.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (cropImageView.getBitmap() == null) {
            return;
        }
        RectF frame = new RectF(cropImageView.getCropRect(cropOptions));
        cropImageView.getImageMatrix().mapRect(frame);
        frame.offset(cropImageView.getLeft() + cropImageView.getPaddingLeft(),
                cropImageView.getTop() + cropImageView.getPaddingTop());
        canvas.drawRect(frame, framePaint);
    }

    /**
     * In this stub the crop is started from the frame view, while uCrop declares cropAndSaveImage
     * on its crop image view. As in uCrop, the work runs off the main thread and the callback is
     * posted back to it.
     */
    public void cropAndSaveImage(final Bitmap.CompressFormat format, final int quality, final BitmapCropCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap source = cropImageView.getBitmap();
                    Uri outputUri = cropImageView.getOutputUri();
                    if (source == null || outputUri == null) {
                        throw new IllegalStateException("no image to crop");
                    }
                    final Rect rect = cropImageView.getCropRect(cropOptions);
                    Bitmap cropped = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
                    float scale = 1f;
                    if (cropOptions.maxSizeX > 0) {
                        scale = Math.min(scale, cropOptions.maxSizeX / (float) cropped.getWidth());
                    }
                    if (cropOptions.maxSizeY > 0) {
                        scale = Math.min(scale, cropOptions.maxSizeY / (float) cropped.getHeight());
                    }
                    if (scale < 1f) {
                        cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                                Math.max(1, Math.round(cropped.getHeight() * scale)), true);
                    }
                    OutputStream out = getContext().getContentResolver().openOutputStream(outputUri);
                    if (out == null) {
                        throw new IOException("cannot write " + outputUri);
                    }
                    try {
                        if (!cropped.compress(format, quality, out)) {
                            throw new IOException("cannot compress the cropped image");
                        }
                    } finally {
                        out.close();
                    }
                    final Uri result = outputUri;
                    final int width = cropped.getWidth();
                    final int height = cropped.getHeight();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onBitmapCropped(result, rect.left, rect.top, width, height);
                        }
                    });
                } catch (final Throwable t) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCropFailure(t);
                        }
                    });
                }
            }
        }).start();
    }
}
