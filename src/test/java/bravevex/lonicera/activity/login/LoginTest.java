/*
 * Follows a user from logged out to logged in and back, against a local server started and stopped
 * around the test. Privacy consent is set first so the main screen opens without the consent
 * dialog, and an expense is stored in the logged-out book. The header on the Me page opens the
 * login screen, where a missing password, a wrong password and the right one are tried in turn.
 * The right one stores the user id and sends a login broadcast. The init screen then keeps the
 * logged-out book as the user's only book, the Me page shows the user's ID, and logging out from
 * account management brings back a main screen titled with the default book name.
 */
package bravevex.lonicera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.accountmanagement.AccountManagementActivity;
import bravevex.lonicera.activity.init.InitActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.setting.SettingActivity;
import bravevex.lonicera.config.AccountBookDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.util.IdGenerator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The test's shared application instance, read for preferences, databases and broadcasts.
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

    @Test
    public void loginFromMeTakesTheLoggedOutBookAndSignOutStartsAfresh() throws Exception {
        UserAccount ann = Online.signUp("ann@mail.example", "secret1");
        app.getPreferences().setPrivateUserAgreed(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Transaction expense = new Transaction();
        expense.id = IdGenerator.nextId();
        expense.type = TransactionType.EXPENSE;
        expense.amount = 12.5;
        expense.currencyCode = "USD";
        // The expense goes into the logged-out book so the test can later see that logging in
        // keeps it.
        TransactionDao.insert(app.getDatabase(), expense);
        Online.me(main).findViewById(R.id.header_ll).performClick();
        LoginActivity login = Online.next(main, LoginActivity.class);

        Online.type(login, R.id.email_et, "ann@mail.example");
        Online.click(login, R.id.login_btn);
        // With no password typed, a hint toast shows, and no network wait is needed before
        // checking it.
        assertEquals(login.getString(R.string.login_input_password_hint), ShadowToast.getTextOfLatestToast());
        Online.type(login, R.id.password_et, "wrong1");
        Online.click(login, R.id.login_btn);
        // The wrong password is checked by the server, so the test polls until its error toast
        // appears.
        Online.waitUntil(() -> login.getString(R.string.login_erro_user).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.getPreferences().isLoggedIn());

        Online.type(login, R.id.password_et, "secret1");
        Online.click(login, R.id.login_btn);
        Online.waitUntil(login::isFinishing);
        assertEquals(ann.id, app.getPreferences().getUserId());
        // The first broadcast the application sent after login must carry the login action.
        Intent broadcast = Shadows.shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("bravevex.lonicera.login", broadcast.getAction());

        InitActivity init = Online.next(login, InitActivity.class);
        Online.click(init, R.id.ok_btn);
        Online.waitUntil(init::isFinishing);
        // The logged-out book with its expense is the user's one book.
        assertEquals(1, AccountBookDao.count(app.getUserDatabase()));
        // One transaction left means the expense stored before login is in the user's book.
        assertEquals(1, TransactionDao.countAll(app.getDatabase()));

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView id = Online.me(main).findViewById(R.id.desc_tv);
        // The ID line fills in after a load, so the test polls until it starts with "ID:" and then
        // checks that it ends with the user's id.
        Online.waitUntil(() -> id.getText().toString().startsWith("ID:"));
        assertTrue(id.getText().toString().endsWith(String.valueOf(ann.id)));

        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Online.option(setting, setting.getString(R.string.account_management));
        AccountManagementActivity manage = Online.next(setting, AccountManagementActivity.class);
        Online.option(manage, manage.getString(R.string.com_exit_login));
        // Logging out asks for confirmation; the done button in the dialog confirms it.
        Online.dialog(R.id.done_tv);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh main screen after logout is titled with the default book name, showing the app
        // starting afresh.
        assertEquals(main.getString(R.string.accountbook_default), main.getTitle().toString());
    }
}
