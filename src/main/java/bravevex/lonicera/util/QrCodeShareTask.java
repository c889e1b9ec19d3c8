/*
 * Captures the visible screen, adds a white footer with the app logo, name and subtitle, saves the
 * result as a PNG and opens it. onPreExecute runs on the UI thread: it shows a wait dialog and
 * fills screenshot from a view's drawing cache. generateQrImage then composes and saves the image
 * on the background thread and records savedFilePath. onImageSaved releases the cache, hides the
 * dialog and opens the file. The three fields carry state between these phases, so they depend on
 * AsyncTask calling them in that order.
 */
package bravevex.lonicera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.io.File;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.files.AttachFiles;
import bravevex.lonicera.files.TempFileManager;

public class QrCodeShareTask extends AsyncTask<Void, Void, Void> {
    private BaseActivity activity;
    private View captureView;
    private Bitmap screenshot;
    private String savedFilePath;

    public QrCodeShareTask(BaseActivity activity) {
        this.activity = activity;
    }

    protected Void generateQrImage(Void... params) {
        // Footer height: the output bitmap is this much taller than the screenshot, and after the
        // canvas translate the footer drawing starts at y = 0.
        int logoBottomHeight = DensityUtils.dpToPx(activity, 80f);
        Bitmap screenshotBitmap = Bitmap.createBitmap(screenshot.getWidth(), screenshot.getHeight() + logoBottomHeight, screenshot.getConfig());
        Canvas canvas = new Canvas(screenshotBitmap);
        //截屏
        canvas.drawBitmap(screenshot, 0, 0, new Paint());
        canvas.translate(0, screenshot.getHeight());

        //绘制logo背景色
        Paint logoBgPaint = new Paint();
        logoBgPaint.setAntiAlias(true);
        logoBgPaint.setColor(activity.getResources().getColor(R.color.white));
        canvas.drawRect(0, 0, screenshotBitmap.getWidth(), logoBottomHeight, logoBgPaint);

        String appName = activity.getString(R.string.app_name);
        String appSubTitle = activity.getString(R.string.app_qrcode_word);
        Paint appNamePaint = new Paint();
        appNamePaint.setAntiAlias(true);
        appNamePaint.setTextSize(DensityUtils.spToPx(activity, 18f));
        appNamePaint.setFakeBoldText(true);
        appNamePaint.setColor(activity.getResources().getColor(R.color.black));
        Paint subTitlePaint = new Paint();
        subTitlePaint.setAntiAlias(true);
        subTitlePaint.setTextSize(DensityUtils.spToPx(activity, 14f));
        subTitlePaint.setColor(activity.getResources().getColor(R.color.black));

        int logoSize = DensityUtils.dpToPx(activity, 48f);
        int logoTextMaxWidth = (int) Math.max(TextMeasureUtils.measureWidth(appNamePaint, appName)
                , TextMeasureUtils.measureWidth(subTitlePaint, appSubTitle));
        int logoTextSpace = DensityUtils.dpToPx(activity, 20f);
        int nameSubTitleSpace = DensityUtils.dpToPx(activity, 10f);

        // Centers the logo and text block horizontally, keeping at least 16 px on the left. For
        // example, width 1080, logoSize 144, text 300 and spacing 60 give (1080 - 144 - 300 - 60)
        // / 2 = 288. top centers the logo vertically, so a 240 px footer and a 144 px logo give
        // 48.
        int left = Math.max((screenshot.getWidth() - logoSize - logoTextMaxWidth - logoTextSpace) / 2, 16);
        int top = (logoBottomHeight - logoSize) / 2;

        Bitmap logoBitmap;
        // The logo drawable depends on whether the locale is Chinese, and either one is scaled to
        // a logoSize square.
        if (LocaleUtils2.isChineseLocale(activity)) {
            logoBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.app_qrcode_kuan);
        } else {
            logoBitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.app_qrcode_google);
        }
        logoBitmap = Bitmap.createScaledBitmap(logoBitmap, logoSize, logoSize, true);
        canvas.drawBitmap(logoBitmap, left, top, new Paint());
        // The ascent is negative, so top - ascent places the name's baseline such that its glyph
        // tops line up with the top of the logo.
        canvas.drawText(appName, left + logoSize + logoTextSpace, top - appNamePaint.getFontMetrics().ascent, appNamePaint);
        // The subtitle's top is the logo top plus the name's measured height plus
        // nameSubTitleSpace, which places it below the name.
        canvas.drawText(appSubTitle, left + logoSize + logoTextSpace
                , top + TextMeasureUtils.measureTextHeight(appNamePaint, appName) - subTitlePaint.getFontMetrics().ascent + nameSubTitleSpace, subTitlePaint);

        //保存截屏
        File screenshotFile;
        // From API 24 (N) the file comes from TempFileManager, earlier from AttachFiles.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The millisecond timestamp in the name gives each share its own file.
            screenshotFile = TempFileManager.getFile(activity, activity.getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".png");
        } else {
            screenshotFile = AttachFiles.getAttachFile(activity, activity.getString(R.string.app_name) + "_" + System.currentTimeMillis() + ".png");
        }
        try {
            // On failure the exception is only printed and savedFilePath stays null, so
            // onImageSaved opens nothing.
            ImageUtils.saveBitmap(screenshotBitmap, screenshotFile, Bitmap.CompressFormat.PNG, 100);
            this.savedFilePath = screenshotFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onImageSaved(Void unused) {
        super.onPostExecute(unused);

        // All UI work is skipped once the activity is null or finishing.
        if (this.activity != null && !this.activity.isFinishing()) {
            // The drawing cache taken in onPreExecute is released here, after the background work
            // has finished reading it.
            captureView.destroyDrawingCache();
            this.activity.dismissWaitDialog();
            if (savedFilePath != null) {
                ApkInstaller.openSavedImage(this.activity, savedFilePath);
            }
        }
    }

    @Override
    protected Void doInBackground(Void[] params) {
        return generateQrImage(params);
    }

    @Override
    protected void onPostExecute(Void v) {
        onImageSaved(v);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        this.activity.showWaitDialog();

        Window window = this.activity.getWindow();
        View captureRoot = null;
        int screenWidth = this.activity.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = this.activity.getResources().getDisplayMetrics().heightPixels;
        ViewGroup contentView = window.findViewById(android.R.id.content);
        // The content frame's second child is captured when it spans the full screen width and
        // more than half the screen height. Otherwise the whole decor view is used and captureRoot
        // stays null.
        View contentChildView = contentView != null ? contentView.getChildAt(1) : null;
        if (contentChildView != null
                && contentChildView.getWidth() == screenWidth
                && contentChildView.getHeight() > (screenHeight / 2)) {
            captureView = contentChildView;
            captureRoot = captureView;
        } else {
            captureView = window.getDecorView();
        }
        captureView.setDrawingCacheEnabled(true);
        captureView.buildDrawingCache();
        // The bitmap belongs to the view's drawing cache and is read later on the background
        // thread, so the cache has to stay alive until onImageSaved.
        screenshot = captureView.getDrawingCache();

        //截取整个窗口时去掉状态栏
        if (captureRoot == null) {
            int statusBarHeight = KeyboardUtils.getStatusBarHeight(this.activity);
            // Only the decor view includes the status bar, so its top rows are cut off. For
            // example, a 2340 px cache with a 72 px status bar yields a 2268 px bitmap.
            screenshot = Bitmap.createBitmap(captureView.getDrawingCache(), 0, statusBarHeight
                    , screenshot.getWidth(), screenshot.getHeight() - statusBarHeight);
        }
    }
}
