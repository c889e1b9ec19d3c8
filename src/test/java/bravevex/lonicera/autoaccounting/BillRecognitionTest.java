/*
 * Feeds images and text to bill recognition and checks which screen it starts. The share helper
 * builds the recognition screen from an intent, settles it and returns the class of the next
 * started activity, so each call uses up one started intent. The first test shares one blank PNG
 * repeatedly: three shares reach the batch screen, the fourth opens the VIP screen, and after
 * login and premium the batch screen opens again. The others deliver a second intent to a running
 * screen, and hand text straight to recognizeText to reach AddTransaction for one item or the
 * batch screen for several.
 */
package bravevex.lonicera.autoaccounting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Screens;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.startup.AppInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Bill recognition: a shared image is read while the trial lasts or for a VIP, else the VIP screen
 * opens; one recognised transaction opens AddTransaction, several the batch screen that saves them.
 */
@RunWith(RobolectricTestRunner.class)
public class BillRecognitionTest {
    private LoniceraApplication app;

    @Before
    public void setUp() {
        app = LoniceraApplication.getInstance();
        AppInitializer.initialize(app);
    }

    private String share(Intent intent) {
        Screens.settle(Robolectric.buildActivity(BillRecognitionActivity.class, intent).setup().get());
        return Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void sharedImageIsReadDuringTheTrialOrForAVip() throws IOException {
        File file = new File(app.getCacheDir(), "bill.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 blank PNG is enough for the share to go through to a result screen.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/png").setPackage(app.getPackageName());
        // The image URI travels in the ClipData of an ACTION_SEND intent typed image/png; the
        // resolve checks the manifest matches it.
        intent.setClipData(ClipData.newRawUri("bill", Uri.fromFile(file)));
        assertEquals(BillRecognitionActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        // Three shares are allowed before the fourth opens the VIP screen; logging in as premium
        // allows recognition again.
        for (int i = 0; i < 3; i++) {
            assertEquals(BatchRecognitionActivity.class.getName(), share(intent));
        }
        assertEquals(VipMemberActivity.class.getName(), share(intent));
        Screens.login();
        Screens.premium();
        assertEquals(BatchRecognitionActivity.class.getName(), share(intent));
    }

    @Test
    public void anImageSharedAgainWhileTheScreenRunsIsTheOneRead() throws IOException {
        File image = new File(app.getCacheDir(), "bill.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Never created, so the second intent points to a file that does not exist.
        File gone = new File(app.getCacheDir(), "deleted.png");
        ActivityController<BillRecognitionActivity> screen = Robolectric.buildActivity(BillRecognitionActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(image))).setup();
        // Delivers the new intent to the running screen before it settles.
        screen.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(gone)));
        Screens.settle(screen.get());
        assertEquals(BatchRecognitionActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity starts: the batch screen, with no second start left over from the
        // first intent.
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void oneTransactionOpensAddTransactionAndSeveralAreSavedTogether() {
        // No image is attached; recognizeText is called with text directly.
        BillRecognitionActivity screen = Robolectric.buildActivity(BillRecognitionActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        screen.recognizeText("Lunch 25.50");
        Screens.settle(screen);
        Intent add = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(AddTransactionActivity.class.getName(), add.getComponent().getClassName());
        // The single item arrives as the t extra; a delta of 0 works because 25.5 is exact in
        // binary.
        assertEquals(25.5, ((Transaction) add.getSerializableExtra("t")).amount, 0);

        screen.recognizeText("Lunch 25.50\nTaxi 12.00\nTip 1.00");
        Screens.settle(screen);
        Intent batch = Shadows.shadowOf(app).getNextStartedActivity();
        // Three lines give three transactions in the ts list.
        assertEquals(3, ((ArrayList<?>) batch.getSerializableExtra("ts")).size());
        BatchRecognitionActivity batchScreen = Screens.settle(Robolectric.buildActivity(BatchRecognitionActivity.class, batch).setup().get());
        ListView list = batchScreen.findViewById(R.id.main_lv);
        list.getChildAt(1).performClick();
        // After clicks on rows 1 and 2, saving through the first title action stores two of the
        // three.
        list.getChildAt(2).performClick();
        Screens.titleAction(batchScreen, 0).performClick();
        Screens.settle(batchScreen);
        assertEquals(2, TransactionDao.listAllByDate(app.getDatabase()).size());
    }
}
