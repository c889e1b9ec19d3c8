/*
 * Offers camera or gallery, obtains the needed runtime permissions, launches the chosen screen and
 * returns the picked images as a list of Uris to an ImagesCallback. The host forwards activity
 * results to handleActivityResult and permission results to handlePermissionResult. When launched
 * for a fragment, results arrive through that fragment. With an output directory set and
 * compression on, images are rewritten there in an AsyncTask behind a wait dialog, sized by
 * setDesiredSize if it was called and filtered by setMaxFileSize. Otherwise the original Uris are
 * passed through.
 */
package bravevex.android.sdk.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.image.ImageSelectActivity;
import bravevex.lonicera.util.FileUris;
import bravevex.lonicera.util.FileUtils;
import bravevex.lonicera.util.PermissionRequester;
import bravevex.lonicera.widget.ListDialog;

public class ImageSourceDialog {

    private static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * These are the only request codes handleActivityResult acts on; any other code is ignored.
     */
    private static final int REQUEST_CODE_CAMERA = 228;
    private static final int REQUEST_CODE_GALLERY = 229;

    private BaseActivity activity;
    private Fragment fragment;
    private PermissionRequester permissionRequester;
    private ListDialog dialog;

    /**
     * Set by each launchCamera call and read when the camera result arrives, where it becomes the
     * single result Uri.
     */
    private File cameraFile;
    private ImagesCallback callback;
    private File outputDir;
    private boolean showCamera = true;
    private boolean compress = true;
    private ImagePickOptions.CompressOptions compressOptions;
    /**
     * With -1, or any value of 0 or less, there is no size limit.
     */
    private long maxFileSize = -1;

    public ImageSourceDialog(BaseActivity activity) {
        this(activity, null);
    }

    public ImageSourceDialog(BaseActivity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.permissionRequester = new PermissionRequester(activity, fragment);
    }

    /**
     * Passes the list straight through when there is no output dir or compression is off.
     * Otherwise it hands the list to a background task, and the callback fires later from
     * onPostExecute.
     */
    private void dispatchResults(ArrayList<Uri> results) {
        if (callback == null) {
            return;
        }
        if (results == null || results.isEmpty()) {
            return;
        }
        if (outputDir == null || !compress) {
            callback.onImagesSelected(results);
        } else {
            ImageCompressTask task = new ImageCompressTask(results, outputDir);
            task.execute();
        }
    }

    private void launchGallery(int maxCount) {
        Intent intent = new Intent(activity, ImageSelectActivity.class);
        intent.putExtra("maxCount", maxCount);
        if (fragment == null) {
            this.activity.startActivityForResult(intent, REQUEST_CODE_GALLERY);
        } else {
            // startActivityFromFragment routes the result to that fragment's onActivityResult
            // rather than the activity's.
            this.activity.startActivityFromFragment(fragment, intent, REQUEST_CODE_GALLERY);
        }
    }

    private void launchCamera() {
        // Each launch creates a new path, so each capture gets its own file. The camera receives a
        // FileUris form, while the result later uses the plain file Uri.
        cameraFile = ImageFileFactory.createImageFile(activity);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUris.getFileUri(activity, cameraFile));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (fragment == null) {
            this.activity.startActivityForResult(intent, REQUEST_CODE_CAMERA);
        } else {
            this.activity.startActivityFromFragment(fragment, intent, REQUEST_CODE_CAMERA);
        }
    }

    public void showOptions(final int maxCount) {
        // Without the camera option no chooser is shown: storage permission is requested and the
        // gallery opens directly.
        if (!showCamera) {
            permissionRequester.request(STORAGE_PERMISSIONS, new PermissionRequester.PermissionCallback() {
                @Override
                public void onGranted() {
                    launchGallery(maxCount);
                }

                @Override
                public void onDenied() {
                    activity.showToastRes(R.string.com_lack_storage_permission);
                }
            });
            return;
        }
        // A dialog built earlier is shown again as it is, so its gallery entry keeps the maxCount
        // captured on the first build.
        if (dialog != null) {
            dialog.show();
            return;
        }
        dialog = new ListDialog(activity);
        dialog.setTitle(R.string.com_picture_option);

        dialog.add(activity.getString(R.string.com_camera), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionRequester.request(CAMERA_PERMISSIONS, new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        launchCamera();
                    }

                    @Override
                    public void onDenied() {
                        activity.showToastRes(R.string.com_lack_camera_or_storage_permission);
                    }
                });
            }
        });

        dialog.add(activity.getString(R.string.com_gallery), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionRequester.request(STORAGE_PERMISSIONS, new PermissionRequester.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        launchGallery(maxCount);
                    }

                    @Override
                    public void onDenied() {
                        activity.showToastRes(R.string.com_lack_storage_permission);
                    }
                });
            }
        });
        dialog.show();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback == null) {
            return;
        }
        // Cancelled or failed results are ignored without telling the callback.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_GALLERY) {
            if (data == null) {
                return;
            }
            // The selection screen returns its picks as a parcelable list under paths; a null or
            // empty list ends in dispatchResults.
            ArrayList<Uri> results = data.getParcelableArrayListExtra("paths");
            dispatchResults(results);
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            if (cameraFile == null) {
                return;
            }
            ArrayList<Uri> results = new ArrayList<>();
            results.add(Uri.fromFile(cameraFile));
            dispatchResults(results);
        }
    }

    /**
     * Passes the host's permission result to the requester that issued the requests in
     * showOptions.
     */
    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * false: only the gallery is offered
     */
    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    /**
     * false: picked images are delivered as they are, even with an output dir
     */
    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    /**
     * Images copied to the output dir are scaled to fit width x height.
     */
    public void setDesiredSize(int width, int height) {
        // Only width and height are set, so quality keeps the default 90. Once this is called, the
        // task uses compressImage instead of saveCompressedImage.
        compressOptions = new ImagePickOptions.CompressOptions();
        compressOptions.width = width;
        compressOptions.height = height;
    }

    /**
     * Copied images larger than this many bytes are dropped.
     */
    public void setMaxFileSize(long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public void setOutputDir(File outputDir) {
        this.outputDir = outputDir;
    }

    public void setCallback(ImagesCallback callback) {
        this.callback = callback;
    }

    public interface ImagesCallback {
        void onImagesSelected(ArrayList<Uri> uris);
    }


    /**
     * Inner class that reads compressOptions, maxFileSize, activity and callback from the dialog
     * when it runs, not when it is created.
     */
    private class ImageCompressTask extends AsyncTask<Void, Void, Void> {

        private final ArrayList<Uri> uris;
        private final File outputDir;
        /**
         * Filled on the worker thread and read in onPostExecute; AsyncTask makes those writes
         * visible on the main thread.
         */
        private ArrayList<Uri> results;

        public ImageCompressTask(ArrayList<Uri> uris, File outputDir) {
            this.uris = uris;
            this.outputDir = outputDir;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return doCompress(params);
        }

        protected Void doCompress(Void... params) {
            if (uris == null || uris.isEmpty()) {
                return null;
            }
            if (this.outputDir == null) {
                return null;
            }

            if (!outputDir.exists()) {
                if (!outputDir.mkdirs()) {
                    return null;
                }
            }
            results = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                Uri uri = uris.get(i);
                File targetFile = FileUtils.createUniqueFile(this.outputDir);
                boolean result;
                if (compressOptions != null) {
                    // Success here is judged by the target file being present and non-empty.
                    ImageCompressor.compressImage(compressOptions, uri, Uri.fromFile(targetFile));
                    result = targetFile.exists() && targetFile.length() > 0;
                } else {
                    result = ImageCompressor.saveCompressedImage(activity, uri, targetFile);
                }
                // Oversized outputs are deleted and left out; for example, with a 200,000 limit a
                // 250,000-byte result is removed.
                if (result && maxFileSize > 0 && targetFile.length() > maxFileSize) {
                    targetFile.delete();
                    result = false;
                }
                // Failed items are skipped, so the returned list may be shorter than the input
                // while keeping input order.
                if (result) {
                    results.add(Uri.fromFile(targetFile));
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            activity.showWaitDialog();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            publishResults(aVoid);
        }

        protected void publishResults(Void result) {
            // The wait dialog shown in onPreExecute is dismissed before any early return.
            activity.dismissWaitDialog();

            if (callback == null) {
                return;
            }
            // If every image failed, the callback is not called at all.
            if (results == null || results.isEmpty()) {
                return;
            }
            callback.onImagesSelected(results);
        }
    }
}
