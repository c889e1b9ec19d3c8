/*
 * Runs two accounts against the test server from Online to check shared books end to end. In the
 * first test, the owner creates an online book and invites the guest. The guest accepts from the
 * message screens, and the expenses each one adds reach the other after a sync. In the second
 * test, the owner's book files are copied aside and the book record deleted; the sync rebuilds the
 * book, and then an older copy of the files is put back to check that a record added on it still
 * uploads. Every change is followed by leaveApp, which triggers and awaits the sync, before the
 * other side is checked.
 */
package bravevex.lonicera.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.accountbook.InviteMemberActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.data.message.MessageDao;
import bravevex.lonicera.data.sync.SyncRecordStore;
import bravevex.lonicera.data.member.MemberRole;
import bravevex.lonicera.db.UserDatabaseDirectory;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.net.member.GetMembersTask;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.util.IdGenerator;
import bravevex.lonicera.util.RequestThrottle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * An owner shares a book: the invite reaches the guest as a message, the guest accepts it, and the
 * changes both make to the book meet through the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedBookTest {
    private final LoniceraApplication app = LoniceraApplication.getInstance();

    @Before
    public void setUp() throws Exception {
        // The server must be running before any sign-up or sync, and tearDown stops it after each
        // test.
        Online.startServer();
        app.getPreferences().setPrivateUserAgreed(true);
    }

    @After
    public void tearDown() {
        Online.stopServer();
    }

    private static long addTransaction(String bookId, double amount) {
        Transaction transaction = new Transaction();
        transaction.id = IdGenerator.nextId();
        transaction.type = TransactionType.EXPENSE;
        transaction.amount = amount;
        transaction.currencyCode = "USD";
        transaction.datePosted = (int) (System.currentTimeMillis() / 1000);
        TransactionDao.insert(LoniceraApplication.getInstance().getBookDatabase(bookId), transaction);
        // Raising the need-sync flag is what makes the next leaveApp upload the record, and
        // leaveApp waits until the sync clears it.
        LoniceraApplication.getInstance().getSyncSettings().setNeedSync(true);
        return transaction.id;
    }

    /** Leaves the app from the main screen, which starts the background sync, and waits for it. */
    private void leaveApp() throws Exception {
        // The screens that the test opened and left resumed count as still in front.
        while (RequestThrottle.isHeld()) {
            // Loops until no hold remains, since one release may not clear every hold.
            RequestThrottle.release();
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and stopping a fresh main screen starts the sync. The wait ends once the sync
        // has cleared the flag.
        main.pause().stop();
        Online.waitUntil(() -> !app.getSyncSettings().isNeedSync());
        // Destroyed only after the sync has finished, so the screen is gone before the next one is
        // built.
        main.destroy();
    }

    @Test
    public void inviteAcceptAndChangesOfBothMeet() throws Exception {
        Online.signUp("owner@mail.example", "pw1234");
        UserAccount guest = Online.signUp("guest@mail.example", "pw1234");
        Online.logIn("owner@mail.example", "pw1234");
        AccountBook family = Online.addOnlineBook("Family");
        // The owner's category count is recorded so that the guest's copy of the book can be
        // compared against it.
        int ownerCategories = CategoryDao.listAll(app.getBookDatabase(family.id)).size();
        assertTrue(ownerCategories > 0);
        long ownerExpense = addTransaction(family.id, 12.5);
        leaveApp();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup items = Online.me(main).findViewById(R.id.main_ll);
        // The seventh entry of the Me tab's list opens the invite screen.
        items.getChildAt(6).performClick();
        InviteMemberActivity invite = Online.next(main, InviteMemberActivity.class);
        Online.type(invite, R.id.email_et, "guest@mail.example");
        Online.click(invite, R.id.ok_btn);
        // The invite screen finishing marks the invitation as sent.
        Online.waitUntil(invite::isFinishing);

        // The guest signs in on this device; the sync after it fetches the invitation.
        Online.logIn("guest@mail.example", "pw1234");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sync is started by hand here, and the wait below polls for the invitation message.
        main.startSync();
        View me = Online.me(main);
        Online.waitUntil(() -> MessageDao.countUnread(app.getCacheDatabase()) > 0);
        me.findViewById(R.id.message_iv).performClick();
        SessionActivity sessions = Online.next(main, SessionActivity.class);
        // Opens the first conversation, then taps agree on its first invitation.
        Online.item(sessions, R.id.session_lv, 0, R.id.item_ll);
        InviteMessageActivity invites = Online.next(sessions, InviteMessageActivity.class);
        Online.item(invites, R.id.invite_lv, 0, R.id.agree_tv);
        // Waits until the confirmation dialog shows a Done button that can be tapped.
        Online.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.done_tv) != null);
        Online.dialog(R.id.done_tv);
        // Both the book record and the owner's expense must arrive before the guest adds an
        // expense of its own.
        Online.waitUntil(() -> AccountBookDao.findById(app.getUserDatabase(), family.id) != null
                && TransactionDao.getById(app.getBookDatabase(family.id), ownerExpense) != null);
        // The book's starting categories come with it.
        assertEquals(ownerCategories, CategoryDao.listAll(app.getBookDatabase(family.id)).size());

        long guestExpense = addTransaction(family.id, 30);
        leaveApp();

        // Back to the owner: the guest's expense and the news that the guest joined arrive.
        Online.logIn("owner@mail.example", "pw1234");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.startSync();
        Online.waitUntil(() -> TransactionDao.getById(app.getBookDatabase(family.id), guestExpense) != null);
        assertNotNull(TransactionDao.getById(app.getBookDatabase(family.id), ownerExpense));
        Online.me(main).findViewById(R.id.message_iv).performClick();
        sessions = Online.next(main, SessionActivity.class);
        Online.item(sessions, R.id.session_lv, 0, R.id.item_ll);
        BookMessageActivity news = Online.next(sessions, BookMessageActivity.class);
        ListView list = news.findViewById(R.id.book_lv);
        // Exactly one book message is expected: the news that the guest joined.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void theOwnersRecordsReachTheOwnersNewPhone() throws Exception {
        Online.signUp("owner@mail.example", "pw1234");
        UserAccount owner = Online.logIn("owner@mail.example", "pw1234");
        AccountBook family = Online.addOnlineBook("Family");
        int categories = CategoryDao.listAll(app.getBookDatabase(family.id)).size();
        long first = addTransaction(family.id, 12.5);
        long second = addTransaction(family.id, 30);
        leaveApp();

        // The owner's new phone holds nothing of the book; the sync brings it. The first phone's
        // files are kept aside.
        moveBookFiles(owner.id, family.id, "phoneA");
        AccountBookDao.deleteById(app.getUserDatabase(), family.id);
        // With the book record gone and the flag raised, the next sync rebuilds the book from the
        // server, including its categories and both expenses.
        app.getSyncSettings().setNeedSync(true);
        leaveApp();
        assertEquals(categories, CategoryDao.listAll(app.getBookDatabase(family.id)).size());
        assertNotNull(TransactionDao.getById(app.getBookDatabase(family.id), first));
        assertNotNull(TransactionDao.getById(app.getBookDatabase(family.id), second));

        // Both phones add an expense; the first phone's record still reaches the server.
        addTransaction(family.id, 7);
        // This sync uploads the expense of 7, and phone B then takes a copy of the current files.
        leaveApp();
        moveBookFiles(owner.id, family.id, "phoneB");
        // Puts phone A's older files back in the book's place. Their copy was taken before the
        // expense of 7 was added.
        UserDatabaseDirectory.copyAccountBook(app, owner.id, "phoneA", family.id);
        addTransaction(family.id, 9);
        leaveApp();
        // No unsent sync record is left, so the expense of 9 added on the old copy reached the
        // server.
        assertTrue(SyncRecordStore.getUnsynced(app.getSyncDatabase(owner.id, family.id), owner.id, family.id).isEmpty());
    }

    /** Closes the book's databases and moves its files to another book's place. */
    private void moveBookFiles(long userId, String bookId, String toBookId) {
        // All three handles on the book are closed before its files are copied, so nothing writes
        // to them during the copy.
        app.closeWorkDatabase(bookId);
        app.getSyncDatabase(userId, bookId).close();
        app.getBookDatabaseCache().getDatabase(userId, bookId).close();
        UserDatabaseDirectory.copyAccountBook(app, userId, bookId, toBookId);
    }
}
