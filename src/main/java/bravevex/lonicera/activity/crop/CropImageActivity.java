/*
 * Shows the picked image in a UCropView configured from the caller's aspect ratio and output size,
 * then crops it when the done action is tapped and returns the cropped file's URI as "resultUri".
 * onCreate must read the intent extras before setupViews, because setupViews reads cropParams,
 * imageUri and imageExtension. The source extension picks both the compress format and the
 * extension of the temporary output file. A crop failure, a load failure or a back press ends the
 * screen with RESULT_CANCELED.
 */
package bravevex.lonicera.activity.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.view.CropOptions;
import com.yalantis.ucrop.view.UCropView;

import java.io.IOException;

import bravevex.android.sdk.imagepicker.ImagePickOptions;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.files.TempFileManager;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.ImageUtils;

public class CropImageActivity extends TitleActivity {

    private Uri imageUri;
    private String imageExtension;
    private ImagePickOptions.CropOptions cropParams;

    private UCropView cropView;

    /**
     * The caller must supply both extras; the image URI is read at once, because its path gives
     * the extension that later steps use.
     */
    private void readIntentExtras() {
        cropParams = (ImagePickOptions.CropOptions) getIntent().getSerializableExtra("cropParams");
        imageUri = getIntent().getParcelableExtra("imageUri");
        imageExtension = ImageUtils.getImageExtension(imageUri.getPath());
    }

    /**
     * "jpg" or "jpeg" in any case gives JPEG and "png" gives PNG. An empty extension or any other
     * one, such as "webp", falls back to JPEG.
     */
    private Bitmap.CompressFormat getCompressFormat() {
        if (TextUtils.isEmpty(imageExtension)) {
            return Bitmap.CompressFormat.JPEG;
        } else {
            if (imageExtension.equalsIgnoreCase("jpg") || imageExtension.equalsIgnoreCase("jpeg")) {
                return Bitmap.CompressFormat.JPEG;
            } else if (imageExtension.equalsIgnoreCase("png")) {
                return Bitmap.CompressFormat.PNG;
            } else {
                return Bitmap.CompressFormat.JPEG;
            }
        }
    }

    private void setupViews() {
        setTitle(R.string.crop_image);
        setMoreEnabled(false);
        setSwipeBackEnabled(false);
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView doneBtn = addIconAction(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_done));
        doneBtn.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        doneBtn.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWaitDialog();
                // The wait dialog is dismissed in both callbacks, so it closes whether cropping
                // succeeds or fails. Quality 100 only affects JPEG output, since Bitmap ignores
                // quality for PNG.
                cropView.cropAndSaveImage(getCompressFormat(), 100, new BitmapCropCallback() {
                    @Override
                    public void onBitmapCropped(Uri resultUri, int offsetX, int offsetY, int imageWidth, int imageHeight) {
                        dismissWaitDialog();
                        Intent data = new Intent();
                        data.putExtra("resultUri", resultUri);
                        setResult(RESULT_OK, data);
                        CropImageActivity.this.finish();
                    }

                    @Override
                    public void onCropFailure(Throwable t) {
                        dismissWaitDialog();
                        t.printStackTrace();
                        // An IOException is reported as a format problem, and the message names
                        // the source extension.
                        if (t instanceof IOException) {
                            showToast(getString(R.string.crop_image_error_format) + imageExtension);
                        } else {
                            showToastRes(R.string.crop_image_error);
                        }

                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        });

        cropView = findViewById(R.id.crop_view);
        // The view's own options are changed and set back, so any defaults the view holds stay in
        // place. The max sizes cap the cropped output dimensions.
        CropOptions cropOptions = cropView.getCropOptions();
        cropOptions.aspectRatioX = cropParams.aspectX;
        cropOptions.aspectRatioY = cropParams.aspectY;
        cropOptions.maxSizeX = cropParams.outputWidth;
        cropOptions.maxSizeY = cropParams.outputHeight;
        cropView.setCropOptions(cropOptions);
        try {
            // Output goes to a random temporary file with the source extension, so a jpg or png
            // name matches the format getCompressFormat picks.
            cropView.getCropImageView().setImageUri(imageUri, Uri.fromFile(TempFileManager.getRandomFile(getApplicationContext(), imageExtension)));
        } catch (Exception e) {
            e.printStackTrace();
            showToastRes(R.string.crop_image_error);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the cancel result before the base class finishes; the back icon also routes here.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        readIntentExtras();
        setupViews();
    }

}
