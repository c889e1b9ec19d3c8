/*
 * Serves one real PNG file through a content provider registered under the media store authority.
 * The photo is attached to a new transaction from the gallery, deleted from the preview screen,
 * and attached again from the edit screen. Native graphics mode lets Bitmap.compress write real
 * PNG bytes, so the stored copy can be checked to be non-empty. Gallery.photo is static and has to
 * be set before the provider is queried or opened. Non-members who tap the photo button are sent
 * to the membership page instead.
 */
package bravevex.lonicera.activity.transactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.ViewGroup;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.image.ImagePreviewActivity;
import bravevex.lonicera.activity.image.ImageSelectActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.data.dao.AttachmentDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.EntityKind;
import bravevex.lonicera.model.Transaction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/** Images on a transaction are for members; a member picks one from the gallery and it is stored. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest {

    /** The device's media store, holding one photo. */
    public static class Gallery extends ContentProvider {
        /**
         * Shared by every provider call; it is null until the member test sets it, so a query made
         * before then throws.
         */
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns this one row whatever the uri, selection or order. The row has
            // five values, so MatrixCursor throws unless the projection names exactly five
            // columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{photo.getAbsolutePath(), photo.getName(), 1, 1, "image/png"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same photo read-only for any uri, whatever mode is asked for.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * No writes are kept: insert stores nothing and returns null, and delete and update report
         * zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Keys 9 on the calculator, opens the add screen and taps its photo button; settling lets the
     * caller pick up whatever that tap starts or shows.
     */
    private static AddTransactionActivity openAdd(MainActivity main) {
        main.findViewById(R.id.fab).performClick();
        CalculatorActivity calc = Screens.next(main, CalculatorActivity.class);
        calc.findViewById(R.id.bt_09).performClick();
        calc.findViewById(R.id.bt_ok).performClick();
        AddTransactionActivity add = Screens.next(calc, AddTransactionActivity.class);
        Screens.page(add.findViewById(R.id.pager)).findViewById(R.id.photo_iv).performClick();
        Screens.settle();
        return add;
    }

    @Test
    public void othersAreSentToTheMembershipPage() {
        AddTransactionActivity add = openAdd(Screens.main());
        // Without Screens.premium, the photo button starts the membership page.
        Screens.started(add, VipMemberActivity.class);
    }

    @Test
    public void aMemberAttachesAPhotoFromTheGallery() throws Exception {
        Gallery.photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/receipt.png");
        // FileOutputStream does not create folders, so the DCIM folder is made first.
        Gallery.photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(Gallery.photo)) {
            // A 40 by 30 bitmap, written as PNG at quality 100.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Screens.premium();
        MainActivity main = Screens.main();
        AddTransactionActivity add = openAdd(main);

        // The photo button opened a choice dialog, and choosing the gallery starts the image
        // picker for a result.
        Screens.tap(Screens.dialog(), add.getString(R.string.com_gallery));
        Intent request = Screens.started(add, ImageSelectActivity.class);
        ImageSelectActivity gallery = Screens.next(request, ImageSelectActivity.class);
        ViewGroup grid = gallery.findViewById(R.id.lv);
        grid.getChildAt(0).performClick();
        ViewGroup actions = gallery.findViewById(R.id.expand_action_ll);
        // Clicking the first grid cell selects the photo, and the last action confirms it; the
        // picker finishes with a result that the test delivers to the add screen.
        actions.getChildAt(actions.getChildCount() - 1).performClick();
        Shadows.shadowOf(add).receiveResult(request, Activity.RESULT_OK, Shadows.shadowOf(gallery).getResultIntent());
        Screens.settle();
        add.findViewById(R.id.save_btn).performClick();
        Screens.settle();

        SQLiteDatabase db = LoniceraApplication.getInstance().getDatabase();
        List<Transaction> all = TransactionDao.listAllByDate(db);
        assertEquals(1, all.size());
        // Attachments are looked up with the transaction id as a string. Exactly one image path
        // must be stored and its file must not be empty, with the path used as the failure
        // message.
        List<String> paths = AttachmentDao.listPaths(db, String.valueOf(all.get(0).id),
                EntityKind.Entity.TRANSACTION, EntityKind.Attachment.IMAGE);
        assertEquals(1, paths.size());
        assertTrue(paths.get(0), new File(paths.get(0)).length() > 0);

        ActivityNavigator.openEditTransaction(main, all.get(0).id);
        EditTransactionActivity edit = Screens.next(main, EditTransactionActivity.class);
        ViewGroup images = edit.findViewById(R.id.image_ll);
        // The first image on the edit screen opens the preview, and its delete has to be confirmed
        // in a dialog.
        images.getChildAt(0).performClick();
        ImagePreviewActivity preview = Screens.next(edit, ImagePreviewActivity.class);
        preview.findViewById(R.id.delete_iv).performClick();
        Screens.dialog().findViewById(R.id.done_tv).performClick();
        Screens.settle();
        // Deleting from the preview removes the attachment row at once, before the test returns to
        // the edit screen.
        assertTrue(AttachmentDao.listPaths(db, String.valueOf(all.get(0).id),
                EntityKind.Entity.TRANSACTION, EntityKind.Attachment.IMAGE).isEmpty());

        Screens.back(preview, edit);
        edit.findViewById(R.id.photo_iv).performClick();
        Screens.tap(Screens.dialog(), edit.getString(R.string.com_gallery));
        request = Screens.started(edit, ImageSelectActivity.class);
        gallery = Screens.next(request, ImageSelectActivity.class);
        ((ViewGroup) gallery.findViewById(R.id.lv)).getChildAt(0).performClick();
        actions = gallery.findViewById(R.id.expand_action_ll);
        actions.getChildAt(actions.getChildCount() - 1).performClick();
        // This time the picker's result goes to the edit screen, which stores the attachment
        // itself; no save button is pressed before the count is checked.
        Shadows.shadowOf(edit).receiveResult(request, Activity.RESULT_OK, Shadows.shadowOf(gallery).getResultIntent());
        Screens.settle();
        assertEquals(1, AttachmentDao.listPaths(db, String.valueOf(all.get(0).id),
                EntityKind.Entity.TRANSACTION, EntityKind.Attachment.IMAGE).size());
    }
}
