/*
 * Checks the init screen a logged-in user sees, with a local server started before and stopped
 * after the test. After signing up and logging in, the test lays out the screen and taps the row
 * with the logged-out description, then continue. Once the screen finishes, the book database file
 * for index 0 is opened on its own and must hold exactly one book.
 */
package bravevex.lonicera.activity.init;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.config.AccountBookDatabaseHelper;
import bravevex.lonicera.db.UserDatabaseDirectory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitTest {

    @Before
    public void setUp() throws Exception {
        Online.startServer();
    }

    @After
    public void tearDown() {
        Online.stopServer();
    }

    @Test
    public void theRowTurnsOffMovingTheBooksMadeWhileLoggedOut() throws Exception {
        LoniceraApplication app = LoniceraApplication.getInstance();
        Online.signUp("ann@mail.example", "secret1");
        Online.logIn("ann@mail.example", "secret1");

        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        View root = init.getWindow().getDecorView();
        // Views must be laid out before the text-based clicks can find and tap them.
        Screens.layout(root);
        Screens.click(root, init.getString(R.string.init_unlogin_description));
        Screens.click(root, init.getString(R.string.com_continue));
        // Continuing does its work off the main thread, so the test polls until the screen is
        // finishing before reading the file.
        Online.waitUntil(init::isFinishing);

        // A separate helper on the index 0 file reads that file directly, apart from the
        // application's current database; it is closed after the count.
        SQLiteDatabase guest = new AccountBookDatabaseHelper(UserDatabaseDirectory.getAccountBookFile(app, 0)).getWritableDatabase();
        assertEquals(1, AccountBookDao.listAll(guest).size());
        guest.close();
    }
}
