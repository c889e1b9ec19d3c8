package bravevex.lonicera.autoaccounting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.util.FileUris;

/**
 * 把截到的屏幕保存为图片，交给账单识别页面识别记账
 */
public class ScreenAccountingHelper {
    private final Context context;
    private volatile boolean released;

    public ScreenAccountingHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public void handleBitmap(final Bitmap bitmap) {
        if (bitmap == null || released) {
            return;
        }
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(context.getCacheDir(), "screen_accounting.png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (released) {
                    return;
                }
                Intent intent = new Intent(context, BillRecognitionActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(FileUris.getFileUri(context, file), "image/*");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }
        });
    }

    public void release() {
        released = true;
    }
}
