/*
 * Drives the account book list against a local server started for each test. The first test adds a
 * book from a template through the home title and switches to it. It checks that the current book,
 * its database and the home title follow, then deletes the first book with a long press. The
 * second test deletes an online book, which asks for the password and also removes the book on the
 * server. Row positions are taken from AccountBookDao.listAll, so the tests rely on the list
 * screen showing books in that order.
 */
package bravevex.lonicera.activity.accountbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.net.member.GetMembersTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountBookListTest {
    private final LoniceraApplication app = LoniceraApplication.getInstance();

    @Before
    public void setUp() throws Exception {
        Online.startServer();
    }

    @After
    public void tearDown() {
        Online.stopServer();
    }

    /**
     * Builds the row view for a position straight from the adapter, so the click does not depend
     * on which children the ListView has laid out.
     */
    private static View row(AccountBookListActivity list, int position) {
        ListView books = list.findViewById(R.id.account_book_lv);
        return books.getAdapter().getView(position, null, books).findViewById(R.id.item_ll);
    }

    @Test
    public void addSwitchAndDeleteABookFromTheHomeTitle() throws Exception {
        app.getPreferences().setPrivateUserAgreed(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The id of the book open at the start, used later to tell it from the new book and to
        // delete it.
        String first = app.getCurrentAccountBook().id;
        Online.click(main, R.id.home_title_tv);
        AccountBookListActivity list = Online.next(main, AccountBookListActivity.class);

        Online.titleAction(list);
        ChooseTemplateActivity choose = Online.next(list, ChooseTemplateActivity.class);
        ListView templates = choose.findViewById(R.id.template_lv);
        assertTrue(templates.getAdapter().getCount() > 1);
        // Picks the second template, at position 1, which the count check above makes sure exists.
        templates.performItemClick(null, 1, 1);
        AccountBookAddActivity add = Online.next(choose, AccountBookAddActivity.class);
        Online.type(add, R.id.name_et, "Trip");
        Online.type(add, R.id.description_et, "Summer trip");
        Online.titleAction(add);
        Online.waitUntil(add::isFinishing);
        List<AccountBook> books = AccountBookDao.listAll(app.getUserDatabase());
        assertEquals(2, books.size());
        // With exactly two books, the one whose id differs from the first is the new book.
        AccountBook trip = books.get(0).id.equals(first) ? books.get(1) : books.get(0);
        assertEquals("Trip", trip.name);
        // The new book's own database has top-level expense categories as soon as the book is
        // created.
        assertFalse(CategoryDao.listTopLevelByType(app.getBookDatabase(trip.id), TransactionType.EXPENSE).isEmpty());

        // Refreshes the list so that it shows the book added after the list opened.
        list.onPageRefresh();
        int position = books.indexOf(trip);
        row(list, position).performClick();
        assertTrue(list.isFinishing());
        assertEquals(trip.id, app.getCurrentAccountBook().id);
        // Switching books also points app.getDatabase at the new book's file.
        assertEquals(app.getBookDatabase(trip.id).getPath(), app.getDatabase().getPath());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Trip", ((TextView) main.findViewById(R.id.home_title_tv)).getText().toString());

        list = Robolectric.buildActivity(AccountBookListActivity.class).setup().get();
        // With two books, 1 - position is the other row, the original book, which is long-pressed
        // for its menu.
        row(list, 1 - position).performLongClick();
        // The second menu row and the confirm remove the local book, with no password asked.
        Online.dialogRow(1);
        Online.dialog(R.id.done_tv);
        assertNull(AccountBookDao.findById(app.getUserDatabase(), first));
        assertEquals(1, AccountBookDao.count(app.getUserDatabase()));
    }

    @Test
    public void anOnlineBookIsDeletedOnTheServerAfterThePassword() throws Exception {
        Online.signUp("owner@mail.example", "pw1234");
        UserAccount owner = Online.logIn("owner@mail.example", "pw1234");
        AccountBook family = Online.addOnlineBook("Family");
        AccountBookListActivity list = Robolectric.buildActivity(AccountBookListActivity.class).setup().get();
        int position = AccountBookDao.listAll(app.getUserDatabase()).indexOf(family);
        row(list, position).performLongClick();
        Online.dialogRow(1);
        Online.dialog(R.id.done_tv);
        Online.enter("pw1234");
        // Deleting an online book runs over the network, so the test waits until the local row is
        // gone.
        Online.waitUntil(() -> AccountBookDao.findById(app.getUserDatabase(), family.id) == null);
        GetMembersTask members = new GetMembersTask();
        members.setUserId(owner.id);
        members.setToken(owner.token);
        members.setAccountBookId(family.id);
        // The server then answers the members request with an error code instead of 200.
        assertEquals(8402, Online.send(members).code);
    }
}
