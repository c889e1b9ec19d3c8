/*
 * Turns a shared or opened image into transactions. handleIntent takes the image Uri from an
 * ACTION_SEND clip or ACTION_VIEW data, decodes it and passes the bitmap to recognizeBitmap,
 * closing the screen at the first missing piece. Users who are neither premium nor holding a
 * recognition trial are sent to the VIP page instead. Otherwise the bitmap's text is read by
 * TextRecognizer, parsed by BillRecognizer on a background task, and the results open either the
 * single-transaction editor or BatchRecognitionActivity before this screen finishes.
 */
package bravevex.lonicera.autoaccounting;


import bravevex.lonicera.R;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;

import bravevex.android.sdk.http.AsyncCallback;
import bravevex.android.sdk.http.TaskExecutor;
import bravevex.lonicera.util.ImageUtils2;
import bravevex.lonicera.model.EditType;
import bravevex.lonicera.util.ToastUtils;
import bravevex.lonicera.model.Transaction;

/**
 * 图片账单智能识别入口，支持图片分享
 */
public class BillRecognitionActivity extends BaseActivity {

    @Override
    public boolean shouldCheckAccount() {
        return false;
    }

    /**
     * 识别图片文本信息
     *
     * @param text
     */
    public final void recognizeText(final String text) {
        // onStart shows nothing because recognizeBitmap already opened the wait dialog, which
        // onResult dismisses.
        TaskExecutor.execute(new AsyncCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public Object getResult() {
                BillRecognizer billRecognizer = new BillRecognizer(text);
                return billRecognizer.recognize();
            }

            @Override
            public void onResult(Object data) {
                dismissWaitDialog();
                // The untyped callback result is cast and handed to the private overload below.
                onResult((List<Transaction>) data);
            }

            private void onResult(List<Transaction> data) {
                // Use is recorded before navigation, each time a recognition result arrives.
                LoniceraApplication.getInstance().getPreferences().markRecognitionUsed();
                startActivity(chooseResultIntent(BillRecognitionActivity.this, data));
                finish();
            }
        }, 0);
    }

    /**
     * 识别图片中文本信息
     *
     * @param bitmap
     */
    public final void recognizeBitmap(Bitmap bitmap) {
        // Recognition needs premium or a remaining trial; otherwise a toast explains it and the
        // VIP page replaces this screen.
        if (!LoniceraApplication.getInstance().getPreferences().isPremium()
                && !LoniceraApplication.getInstance().getPreferences().hasRecognitionTrial()) {
            ToastUtils.showToast(this, getString(R.string.com_recognize_ability));
            startActivity(createVipIntent(this));
            finish();
            return;
        }


        showWaitDialog();
        TextRecognizer.recognize(bitmap, new TextRecognizer.Callback() {
            @Override
            public void onSuccess(String text) {
                recognizeText(text);
            }

            @Override
            public void onError(Throwable t) {
                // A recognizer error still goes through recognizeText, with null in place of the
                // recognized text.
                recognizeText(null);
            }
        });
    }

    public final Intent createAddTransactionIntent(Context context, Transaction transaction) {
        Intent intent = new Intent(context, AddTransactionActivity.class);
        // NEW_TASK is set on each target intent; the callers start it and then finish this screen
        // right away.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("t", transaction);
        intent.putExtra("editType", EditType.ADD);
        intent.putExtra("isNeedGuard", false);
        return intent;
    }

    public final Intent createBatchIntent(Context context, List<Transaction> data) {
        Intent intent = new Intent(context, BatchRecognitionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Copied into an ArrayList because the batch screen reads "ts" back as a serializable
        // ArrayList.
        intent.putExtra("ts", new ArrayList<>(data));
        return intent;
    }

    public final Uri getSharedUri(Intent intent) {
        if (intent == null) {
            return null;
        }

        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // For a send, only the first clip item's Uri is used; any further shared images are
            // ignored.
            if (intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                return intent.getClipData().getItemAt(0).getUri();
            }
        } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            return intent.getData();
        }
        return null;
    }

    public final Intent chooseResultIntent(Context context, List<Transaction> data) {
        // Exactly one result opens the editor; any other count, including zero, opens the batch
        // screen.
        return (data.size() == 1) ? createAddTransactionIntent(context, data.get(0))
                : createBatchIntent(context, data);
    }

    public final Intent createVipIntent(Context context) {
        Intent intent = new Intent(context, VipMemberActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public final Bitmap loadBitmap(Uri uri) {
        return ImageUtils2.decodeUri(this, uri);
    }

    /**
     * A null at any step (intent, Uri or decoded bitmap) closes the screen without a message.
     */
    public final void handleIntent(Intent intent) {
        if (intent == null) {
            finish();
            return;
        }

        Uri uri = getSharedUri(intent);
        if (uri == null) {
            finish();
            return;
        }

        Bitmap bitmap = loadBitmap(uri);
        if (bitmap == null) {
            finish();
            return;
        }

        recognizeBitmap(bitmap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_no_preview_layout);
        setStatusBarEnabled(false);
        handleIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new share arriving while this screen is alive is handled the same way as the first.
        handleIntent(intent);
    }
}
