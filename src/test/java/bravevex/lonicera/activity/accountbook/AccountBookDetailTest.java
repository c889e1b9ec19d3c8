/*
 * Runs the account book detail and edit screens against a local backend that is started before
 * each test and stopped after it. In setUp an owner account is signed up and logged in. Tests
 * reach the detail screen from the main screen's Me page and drive it through Online helpers that
 * wait for asynchronous work. They then compare the local user database with what raw server
 * requests report. The tests cover renaming and a new cover, keeping the old cover when an update
 * fails, member roles, the month start, a reset, and deleting a shared book along with the notices
 * the guest receives.
 */
package bravevex.lonicera.activity.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.message.MessageDao;
import bravevex.lonicera.data.member.AccountBookMember;
import bravevex.lonicera.data.member.MemberRole;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.net.accountbook.DeleteTask;
import bravevex.lonicera.net.image.DownloadImageRequest;
import bravevex.lonicera.net.member.GetMembersTask;
import bravevex.lonicera.network.book.AcceptInviteRequest;
import bravevex.lonicera.network.book.InviteMemberRequest;
import bravevex.lonicera.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountBookDetailTest {
    /**
     * The screens and the tests share one application instance, so both read the same databases
     * and preferences.
     */
    private final LoniceraApplication app = LoniceraApplication.getInstance();
    private UserAccount owner;

    @Before
    public void setUp() throws Exception {
        // The server must be up before the sign-up and login, since both go over the network.
        Online.startServer();
        Online.signUp("owner@mail.example", "pw1234");
        owner = Online.logIn("owner@mail.example", "pw1234");
    }

    @After
    public void tearDown() {
        Online.stopServer();
    }

    /**
     * Reads the member list as the given user straight from the server. The tests take the book
     * name from the first entry.
     */
    private List<AccountBookMember> membersOnServer(UserAccount as, String bookId) throws Exception {
        GetMembersTask members = new GetMembersTask();
        members.setUserId(as.id);
        members.setToken(as.token);
        members.setAccountBookId(bookId);
        return Online.send(members).content;
    }

    private AccountBookDetailActivity openDetail() {
        // The agreement flag is set before MainActivity is built, so the screen opens with it
        // already accepted.
        app.getPreferences().setPrivateUserAgreed(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup items = Online.me(main).findViewById(R.id.main_ll);
        // The book detail is the eighth child of the Me page's item list, so reordering that
        // layout breaks this index.
        items.getChildAt(7).performClick();
        return Online.next(main, AccountBookDetailActivity.class);
    }

    @Test
    public void aNewBookGoesOnlineAndItsNameAndCoverAreEdited() throws Exception {
        AccountBook book = Online.addOnlineBook("Family");
        assertTrue(book.online);
        // Adding the book online registers it on the server under the same name, seen on the first
        // member entry.
        assertEquals("Family", membersOnServer(owner, book.id).get(0).bookName);

        AccountBookDetailActivity detail = openDetail();
        Online.titleAction(detail, 0);
        AccountBookAddActivity edit = Online.next(detail, AccountBookAddActivity.class);
        assertEquals("Family", Online.text(edit, R.id.name_et));
        Online.type(edit, R.id.name_et, "Home");
        pickPicture(edit);
        // Before saving, waits until the typed name is still in place and the dialog shown during
        // picture handling has closed.
        Online.waitUntil(() -> Online.text(edit, R.id.name_et).equals("Home") && !ShadowDialog.getLatestDialog().isShowing());
        Online.titleAction(edit);
        Online.waitUntil(edit::isFinishing);

        AccountBook stored = AccountBookDao.findById(app.getUserDatabase(), book.id);
        assertEquals("Home", stored.name);
        // A non-empty cover id shows that the picture was stored on the book.
        assertFalse(TextUtils.isEmpty(stored.coverId));
        assertEquals("Home", membersOnServer(owner, book.id).get(0).bookName);
    }

    @Test
    public void aFailedUpdateWithNewPicturesKeepsTheOldOnes() throws Exception {
        AccountBook book = Online.addOnlineBook("Family");
        AccountBookAddActivity first = openEdit();
        pickPicture(first);
        Online.titleAction(first);
        Online.waitUntil(first::isFinishing);
        // The cover id from the first, successful save is what the failed save must leave in
        // place.
        String cover = AccountBookDao.findById(app.getUserDatabase(), book.id).coverId;

        AccountBookAddActivity edit = openEdit();
        pickPicture(edit);
        // Another device deletes the book on the server, so the update of this one fails.
        DeleteTask delete = new DeleteTask();
        delete.setUserId(owner.id);
        delete.setToken(owner.token);
        delete.setAccountBookId(book.id);
        assertEquals(200, Online.send(delete).code);
        Online.titleAction(edit);
        // Waiting for the book-not-exists toast makes sure the failed update has finished before
        // the checks.
        Online.waitUntil(() -> edit.getString(R.string.accountbook_not_exists).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(cover, AccountBookDao.findById(app.getUserDatabase(), book.id).coverId);
        DownloadImageRequest download = new DownloadImageRequest(app);
        download.setUrl(cover);
        // Downloading the old cover by its id still works, so the failed update also kept the
        // picture on the server.
        assertEquals(200, Online.send(download).code);
    }

    private AccountBookAddActivity openEdit() {
        AccountBookDetailActivity detail = openDetail();
        Online.titleAction(detail, 0);
        return Online.next(detail, AccountBookAddActivity.class);
    }

    /** Picks a new picture for the book's cover and logo, through the gallery and the crop screen. */
    private void pickPicture(AccountBookAddActivity edit) throws Exception {
        // Storage permissions are granted first so the picture flow is not stopped by a permission
        // request.
        Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Online.click(edit, R.id.cover_iv);
        // The first row of the source dialog leads to the gallery request read below.
        Online.dialogRow(0);
        File picture = new File(app.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Writes a real 720 by 400 PNG so that the returned uri points to an existing image
            // file.
            Bitmap.createBitmap(720, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent gallery = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        // Answering the gallery request with the file's uri makes the screen start the crop
        // request read next.
        Shadows.shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = Shadows.shadowOf(edit).getNextStartedActivityForResult().intent;
        // The crop result returns the same file under the "resultUri" extra.
        Shadows.shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("resultUri", Uri.fromFile(picture)));
        Online.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void membersRolesPeriodStartsAndDeletingASharedBook() throws Exception {
        AccountBook book = Online.addOnlineBook("Family");
        UserAccount guest = Online.signUp("guest@mail.example", "pw1234");
        InviteMemberRequest invite = new InviteMemberRequest();
        invite.setUserId(owner.id);
        invite.setToken(owner.token);
        invite.setBookId(book.id);
        invite.setEmail("guest@mail.example");
        assertEquals(200, Online.send(invite).code);
        AcceptInviteRequest accept = new AcceptInviteRequest();
        accept.setUserId(guest.id);
        accept.setToken(guest.token);
        accept.setBookId(book.id);
        // The invite code comes from the test server for the guest's address, so the guest can
        // accept without reading mail.
        accept.setInviteCode(BackendServer.lastCode("guest@mail.example"));
        assertEquals(200, Online.send(accept).code);

        AccountBookDetailActivity detail = openDetail();
        ViewGroup members = detail.findViewById(R.id.member_lv);
        // Waits for at least three rows and then clicks the third, at index 2, as the guest's
        // entry.
        Online.waitUntil(() -> members.getChildCount() >= 3);
        members.getChildAt(2).performClick();
        // Picks the second role and confirms; the server then lists the guest, second among its
        // members, as an observer.
        Online.dialogRow(1);
        Online.dialog(R.id.done_tv);
        Online.waitUntil(() -> {
            try {
                return membersOnServer(guest, book.id).get(1).role == MemberRole.OBSERVER;
            } catch (Exception e) {
                // A lambda here cannot throw checked exceptions, so a failed request is rethrown
                // unchecked and ends the wait with an error.
                throw new IllegalStateException(e);
            }
        });

        Online.click(detail, R.id.month_start_ll);
        // The fifth row of the month-start list sets the month start to 5.
        Online.dialogRow(4);
        Online.waitUntil(() -> AccountBookDao.findById(app.getUserDatabase(), book.id).getMonthStart() == 5);

        Online.click(detail, R.id.reset_tv);
        Online.dialog(R.id.done_tv);
        // Both reset and delete need the owner's password, typed after the confirm dialog.
        Online.enter("pw1234");
        Online.waitUntil(() -> detail.getString(R.string.com_reset_completed).equals(ShadowToast.getTextOfLatestToast()));

        Online.click(detail, R.id.delete_tv);
        Online.dialog(R.id.done_tv);
        Online.enter("pw1234");
        Online.waitUntil(detail::isFinishing);
        assertNull(AccountBookDao.findById(app.getUserDatabase(), book.id));
        // After the deletion, the guest's members request gets an error code instead of 200.
        assertEquals(8402, Online.send(membersTask(guest, book.id)).code);

        // The guest has news of the invitation, the new role and the deleted book.
        Online.logIn("guest@mail.example", "pw1234");
        // Logging in as the guest and syncing on a new main screen fetches the guest's messages,
        // of which three must be unread.
        Robolectric.buildActivity(MainActivity.class).setup().get().startSync();
        Online.waitUntil(() -> MessageDao.countUnread(app.getCacheDatabase()) == 3);
    }

    /**
     * Builds the same request as membersOnServer but returns it unsent, so the caller can check
     * the response code.
     */
    private static GetMembersTask membersTask(UserAccount as, String bookId) {
        GetMembersTask members = new GetMembersTask();
        members.setUserId(as.id);
        members.setToken(as.token);
        members.setAccountBookId(bookId);
        return members;
    }
}
