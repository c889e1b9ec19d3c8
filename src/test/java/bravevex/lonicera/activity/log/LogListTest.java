/*
 * Tests the change log of a shared online book against a local backend started and stopped around
 * each test. The sharedBook helper invites the guest as the owner and accepts with the code the
 * server last issued for the guest's email. The commitTransaction helper sends one encoded
 * transaction row as a chunk, as if from another device. Opening the log waits until it lists more
 * than two entries, and the row helper rebuilds the view at adapter position 1, the member change
 * under test. The option helper clicks an entry in the option dialog showing in front. The first
 * test has a manager raise a change's visibility and open its data, the second has a plain member
 * refused.
 */
package bravevex.lonicera.activity.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import bravevex.android.sdk.http.Transport;
import bravevex.android.sdk.sync.ChangeEncoder;
import bravevex.android.sdk.sync.change.RowChange;
import bravevex.android.sdk.sync.row.Row;
import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.transactions.BookPickerDialog;
import bravevex.lonicera.activity.transactions.EditTransactionActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.member.MemberRole;
import bravevex.lonicera.data.sync.SyncRecordStore;
import bravevex.lonicera.db.chunk.AccountBookChunk;
import bravevex.lonicera.db.init.sqlcoding.SqlCoderDispatcher;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.network.book.AcceptInviteRequest;
import bravevex.lonicera.network.book.InviteMemberRequest;
import bravevex.lonicera.request.chunk.CommitRequest;
import bravevex.lonicera.restore.LocalRestoreStep;
import bravevex.lonicera.util.BackgroundTask;
import bravevex.lonicera.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The change log of a shared book: the other member's changes come in with the sync, and a
 * manager sets who sees them.
 */
@RunWith(RobolectricTestRunner.class)
public class LogListTest {
    /**
     * The test's shared application instance, which gives the current book, the databases and the
     * sync settings.
     */
    private final LoniceraApplication app = LoniceraApplication.getInstance();

    @Before
    public void setUp() throws Exception {
        Online.startServer();
    }

    @After
    public void tearDown() {
        Online.stopServer();
    }

    /** The owner's shared book with the guest in it; the device is logged in as the given one. */
    private AccountBook sharedBook(UserAccount owner, UserAccount guest) throws Exception {
        InviteMemberRequest invite = new InviteMemberRequest();
        invite.setUserId(owner.id);
        invite.setToken(owner.token);
        invite.setBookId(app.getCurrentAccountBook().id);
        invite.setEmail("guest@mail.example");
        assertEquals(200, Online.send(invite).code);
        AcceptInviteRequest accept = new AcceptInviteRequest();
        accept.setUserId(guest.id);
        accept.setToken(guest.token);
        accept.setBookId(app.getCurrentAccountBook().id);
        // The invite code is read back from the server for the guest's email, so invite must
        // succeed first.
        accept.setInviteCode(BackendServer.lastCode("guest@mail.example"));
        assertEquals(200, Online.send(accept).code);
        // Returns the application's current book, not a new one; the membership change is on the
        // server side.
        return app.getCurrentAccountBook();
    }

    /** A transaction added by the given user on another device, sent to the server. */
    private void commitTransaction(UserAccount author, String bookId, long id, String note) throws Exception {
        Row row = new Row();
        row.id = String.valueOf(id);
        // The row carries the id both as its key and as its "id" value, and that id is what the
        // log's data view later opens.
        row.values.put("id", id);
        row.values.put("type", 1L);
        row.values.put("amount", 12.5);
        row.values.put("note", note);
        row.values.put("datePosted", System.currentTimeMillis());
        AccountBookChunk chunk = new AccountBookChunk();
        // The chunk id is built from the author's id, and with version 21 and a single PUT change
        // it stands for one commit made on another device.
        chunk.id = author.id + "-1";
        chunk.bookId = bookId;
        chunk.version = 21;
        chunk.contentType = AccountBookChunk.ContentType.NORMAL;
        chunk.data = ChangeEncoder.encode(Collections.singletonList(new RowChange(RowChange.Type.PUT, "UserTransaction", row)),
                new SqlCoderDispatcher());
        CommitRequest commit = new CommitRequest();
        commit.setUserId(author.id);
        commit.setToken(author.token);
        commit.setAccountBookChunk(chunk);
        // The blocking send runs on its own thread, and the test waits up to 20 s for its result
        // code; anything other than 200, or a timeout, fails the test.
        FutureTask<Integer> sent = new FutureTask<>(() -> Transport.sendSync(commit).resultCode);
        new Thread(sent).start();
        assertEquals(Integer.valueOf(200), sent.get(20, TimeUnit.SECONDS));
    }

    private LogListActivity openLog() throws Exception {
        LogListActivity log = Robolectric.buildActivity(LogListActivity.class).setup().get();
        ListView list = log.findViewById(R.id.list);
        // More than two entries means the synced commit has joined the log, and row(log) can read
        // it at position 1.
        Online.waitUntil(() -> list.getAdapter().getCount() > 2);
        return log;
    }

    private View row(LogListActivity log) {
        ListView list = log.findViewById(R.id.list);
        // Building a fresh view from the adapter gives the row's current bindings, so checks after
        // a role change see the new text.
        return list.getAdapter().getView(1, null, list);
    }

    /** Clicks the option of the option dialog in front that starts with the text. */
    private void option(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = dialog.findViewById(R.id.content_ll);
        // Each option is a row whose first child group holds the title TextView first; the dialog
        // nests them under content_ll in a ScrollView.
        ViewGroup options = (ViewGroup) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < options.getChildCount(); i++) {
            ViewGroup texts = (ViewGroup) ((ViewGroup) options.getChildAt(i)).getChildAt(0);
            // The title has to equal the text exactly; a prefix alone does not match.
            if (((TextView) texts.getChildAt(0)).getText().toString().equals(text)) {
                options.getChildAt(i).performClick();
                // Idling the looper runs the work the click posts before the caller reads the
                // screen.
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reaching here means no option in the dialog has the text, which fails the test.
        throw new AssertionError("no option " + text);
    }

    @Test
    public void aMembersChangeIsListedAndTheManagerSetsWhoSeesItAndOpensItsData() throws Exception {
        UserAccount owner = Online.signUp("owner@mail.example", "pw1234");
        UserAccount guest = Online.signUp("guest@mail.example", "pw1234");
        Online.logIn("owner@mail.example", "pw1234");
        AccountBook book = Online.addOnlineBook("Family");
        sharedBook(owner, guest);
        commitTransaction(guest, book.id, 9001, "taxi");

        LogListActivity log = openLog();
        View row = row(log);
        // The stats line is the LR_desc2 string filled with 1, 0 and 0, and a new change starts
        // with the observer role.
        assertEquals(log.getString(R.string.LR_desc2, 1, 0, 0), ((TextView) row.findViewById(R.id.stats)).getText().toString());
        assertEquals(MemberRole.OBSERVER.getName(log), ((TextView) row.findViewById(R.id.role)).getText().toString());
        log.findViewById(R.id.book).performClick();
        // The book picker must open with the current book selected.
        assertEquals(app.getCurrentAccountBook().id, ((BookPickerDialog) ShadowDialog.getLatestDialog()).getSelected().id);
        ShadowDialog.getLatestDialog().dismiss();

        row.performClick();
        option(log.getString(R.string.log_role_manager));
        // The role change goes through the server, so the test polls the rebuilt row until it
        // shows manager.
        Online.waitUntil(() -> MemberRole.MANAGER.getName(log).equals(((TextView) row(log).findViewById(R.id.role)).getText().toString()));
        long recordId = Long.parseLong(((bravevex.lonicera.data.sync.ChangeTracker.Commit) ((ListView) log.findViewById(R.id.list)).getAdapter().getItem(1)).dataInfo.id);
        // The record id comes from the commit at position 1, and the stored roles map that
        // record's "" key to the manager level.
        assertEquals(Integer.valueOf(MemberRole.MANAGER.level), SyncRecordStore.getLogRoles(
                app.getSyncDatabase(owner.id, book.id), recordId).get(""));

        row(log).performClick();
        option(log.getString(R.string.EL1));
        LogDetailActivity detail = Online.next(log, LogDetailActivity.class);
        ListView entries = detail.findViewById(R.id.list);
        Online.waitUntil(() -> entries.getVisibility() == View.VISIBLE);
        View entry = entries.getAdapter().getView(0, null, entries);
        // The detail's first entry describes the committed row as an added transaction.
        assertEquals("Transaction · Added", ((TextView) entry.findViewById(R.id.info)).getText().toString());
        entry.performClick();
        option(detail.getString(R.string.view_data));
        Intent opened = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(EditTransactionActivity.class.getName(), opened.getComponent().getClassName());
        // The data view opens the edit screen for the transaction with the committed id 9001.
        assertEquals(9001L, opened.getLongExtra("id", -1));
    }

    @Test
    public void aMemberCantChangeWhoSeesAChange() throws Exception {
        // The owner signs up and logs in, so the book added next belongs to the owner; the guest
        // then joins and the owner commits one change.
        UserAccount owner = Online.logIn(Online.signUp("owner@mail.example", "pw1234").email, "pw1234");
        AccountBook book = Online.addOnlineBook("Family");
        UserAccount guest = Online.signUp("guest@mail.example", "pw1234");
        sharedBook(owner, guest);
        commitTransaction(owner, book.id, 9002, "rent");
        Online.logIn("guest@mail.example", "pw1234");
        // A one-element array lets the listener set the flag from inside the anonymous class.
        boolean[] synced = new boolean[1];
        LocalRestoreStep step = new LocalRestoreStep(app);
        step.setListener(new BackgroundTask.TaskListener() {
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onComplete() {
                synced[0] = true;
            }
        });
        // Running the restore step as the guest pulls the shared book and its change onto the
        // device before the log is opened.
        step.execute();
        Online.waitUntil(() -> synced[0]);
        // Pointing the sync settings at the shared book makes the log list that book's changes.
        app.getSyncSettings().setCurrentAccountBookId(book.id);

        LogListActivity log = openLog();
        row(log).performClick();
        option(log.getString(R.string.log_role_invisible));
        // As an observer the guest gets a toast naming the manager role needed, and the row keeps
        // showing observer.
        assertEquals(log.getString(R.string.app_need_permission, MemberRole.MANAGER.getName(log)), ShadowToast.getTextOfLatestToast());
        assertEquals(MemberRole.OBSERVER.getName(log), ((TextView) row(log).findViewById(R.id.role)).getText().toString());
        // No roles are stored for record 1 in the guest's sync database, so the refused change
        // left nothing behind.
        assertTrue(SyncRecordStore.getLogRoles(app.getSyncDatabase(guest.id, book.id), 1).isEmpty());
    }
}
