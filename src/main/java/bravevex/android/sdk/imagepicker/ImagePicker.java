/*
 * Drives a single-image pick for a BaseActivity. It starts the camera or the in-app selection
 * screen, and the host must forward onActivityResult to handleActivityResult. Camera output and
 * gallery copies both land in options.file. From there the image goes to the crop screen, or
 * straight to the listener, compressed into a new file if compression is on. Results reach the
 * ImageResultListener as onSuccess, onError or onCancel; without a listener, every result is
 * dropped.
 */
package bravevex.android.sdk.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.image.ImageSelectActivity;
import bravevex.lonicera.util.UriUtils;

public class ImagePicker {

    public static final String TAG = "bravevex.android.sdk.j.c";
    /**
     * crop the picked image
     */
    private static final int REQ_PICK = 127;

    /**
     * capture image from camera
     */
    private static final int REQ_CAPTURE = 128;

    /**
     * select image from gallery
     */
    private static final int REQ_SELECT = 129;

    private BaseActivity activity;
    private ImagePickOptions options;
    private ImageResultListener listener;

    public ImagePicker(BaseActivity activity) {
        this.activity = activity;
        this.options = new ImagePickOptions(activity);
    }

    private Intent buildSelectIntent(Context context, int maxCount) {
        Intent intent = new Intent(context, ImageSelectActivity.class);
        intent.putExtra("maxCount", maxCount);
        return intent;
    }

    /**
     * Falls back to default crop settings when options has none. The crop result comes back under
     * REQ_PICK.
     */
    private void launchCrop() {
        ImagePickOptions.CropOptions cropOptions = options.cropOptions == null ? new ImagePickOptions.CropOptions() : options.cropOptions;
        ActivityNavigator.openCropImageForResult(activity, REQ_PICK, options.getFileUri(), cropOptions);
    }

    /**
     * Without compression, options.file itself is delivered. With compression, a new file receives
     * the JPEG and the captured file is left in place; a failed compression reports onError.
     */
    private void deliverCapturedImage() {
        Uri result;
        if (!options.compressEnabled) {
            result = options.getFileUri();
        } else {
            Uri source = options.getFileUri();
            File file = ImageFileFactory.createImageFile(activity);
            result = Uri.fromFile(file);
            if (!ImageCompressor.compressImage(options.compressOptions, source, result)) {
                this.listener.onError("Compress image failed");
                return;
            }
        }
        this.listener.onSuccess(result);
    }

    public void startCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The result handling reads options.file, so options must not be replaced between this
        // call and its result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, options.getContentUri());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        activity.startActivityForResult(intent, ImagePicker.REQ_CAPTURE);
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.listener == null) {
            return;
        }

        // Any result other than OK reports onCancel, whatever request it answers.
        if (resultCode != Activity.RESULT_OK) {
            this.listener.onCancel();
            return;
        }

        // An OK result with an unrecognised request code is ignored.
        switch (requestCode) {
            case ImagePicker.REQ_PICK:
                // The crop screen returns its output in the resultUri extra; if that extra is
                // missing, onError is reported.
                Uri cropResultUri = data == null ? null : (Uri) data.getParcelableExtra("resultUri");
                if (cropResultUri != null) {
                    listener.onSuccess(cropResultUri);
                } else {
                    listener.onError("no crop result data.");
                }
                break;
            case ImagePicker.REQ_SELECT:
                if (data == null || data.getData() == null) {
                    this.listener.onError("Returned data is null " + data);
                } else {
                    // The selected Uri is copied into options.file first, so cropping and
                    // compression then work on a local file.
                    if (UriUtils.copyUriToFile(activity, data.getData(), options.file.getAbsolutePath())) {
                        if (options.cropEnabled) {
                            launchCrop();
                        } else {
                            deliverCapturedImage();
                        }
                    } else {
                        this.listener.onError("Copy file to cached folder failed");
                    }
                }
                break;
            case ImagePicker.REQ_CAPTURE:
                if (options.cropEnabled) {
                    launchCrop();
                } else {
                    deliverCapturedImage();
                }
                break;
        }
    }

    public void startGallery(Context context, int maxCount) {
        try {
            Intent intent = buildSelectIntent(context, maxCount);
            activity.startActivityForResult(intent, REQ_SELECT);
        } catch (ActivityNotFoundException e) {
            Toast toast = Toast.makeText(activity, R.string.com_gallery_not_found, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    public void setOptions(ImagePickOptions options) {
        this.options = options;
    }

    public void setListener(ImageResultListener listener) {
        this.listener = listener;
    }
}
