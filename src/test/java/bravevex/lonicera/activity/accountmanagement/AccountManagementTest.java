/*
 * Tests the account management screen, reached from settings, against a local server started for
 * each test. One test changes the email, tries a social login binding that ends cancelled, ends
 * another login session, changes the password and signs out. It checks each step against the
 * preferences or against raw server requests. The other test deletes the account once the password
 * is entered and checks that the server then refuses that login.
 */
package bravevex.lonicera.activity.accountmanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.setting.SettingActivity;
import bravevex.lonicera.model.UserAccount;
import bravevex.lonicera.network.account.LoginSessionsRequest;
import bravevex.lonicera.network.user.EmailLoginRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountManagementTest {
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
     * Opens settings and taps the account management option by its label.
     */
    private AccountManagementActivity open() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Online.option(setting, setting.getString(R.string.account_management));
        return Online.next(setting, AccountManagementActivity.class);
    }

    @Test
    public void emailPasswordBindingsSessionsAndSignOut() throws Exception {
        // The account returned by sign-up keeps its own token, so the session check further down
        // can use it.
        UserAccount other = Online.signUp("carl@mail.example", "pw1234");
        Online.logIn("carl@mail.example", "pw1234");
        AccountManagementActivity manage = open();

        Online.option(manage, manage.getString(R.string.com_email));
        UpdateEmailActivity email = Online.next(manage, UpdateEmailActivity.class);
        Online.type(email, R.id.email_et, "carl2@mail.example");
        Online.type(email, R.id.password_et, "pw1234");
        Online.click(email, R.id.ok_btn);
        Online.waitUntil(email::isFinishing);
        // The new email is in the preferences once the screen has finished.
        assertEquals("carl2@mail.example", app.getPreferences().getUserEmail());

        Online.option(manage, manage.getString(R.string.account_management_qq));
        // Tapping that binding option ends with the cancelled toast.
        assertEquals(manage.getString(R.string.com_cancelled), ShadowToast.getTextOfLatestToast());

        Online.option(manage, manage.getString(R.string.account_management_login_session));
        LoginSessionActivity sessions = Online.next(manage, LoginSessionActivity.class);
        // Waits for at least three sessions, then ends the one in the second row.
        Online.waitUntil(() -> sessions.<ListView>findViewById(R.id.options_lv).getAdapter().getCount() >= 3);
        Online.row(sessions, 1);
        Online.dialog(R.id.done_tv);
        LoginSessionsRequest list = new LoginSessionsRequest();
        list.setUserId(other.id);
        list.setToken(other.token);
        // Polls with the sign-up token until the server rejects it with 401, which shows that the
        // ended session was that one.
        Online.waitUntil(() -> {
            try {
                return Online.send(list).code == 401;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        Online.option(manage, manage.getString(R.string.com_password));
        ModifyPasswordActivity password = Online.next(manage, ModifyPasswordActivity.class);
        // A wrong old password must leave the password unchanged and show the incorrect-password
        // toast.
        Online.type(password, R.id.old_password_et, "bad123");
        Online.type(password, R.id.new_password_et, "pw5678");
        Online.click(password, R.id.ok_btn);
        Online.waitUntil(() -> password.getString(R.string.com_old_password_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        // Only the old password is typed again; the new one stays from the first attempt.
        Online.type(password, R.id.old_password_et, "pw1234");
        Online.click(password, R.id.ok_btn);
        Online.waitUntil(password::isFinishing);
        EmailLoginRequest login = new EmailLoginRequest();
        login.setEmail("carl2@mail.example");
        login.setPassword("pw5678");
        // A raw login with the new email and password proves both changes reached the server.
        assertEquals(200, Online.send(login).code);

        Online.option(manage, manage.getString(R.string.com_exit_login));
        Online.dialog(R.id.done_tv);
        // Signing out clears the logged-in flag and closes the management screen.
        assertFalse(app.getPreferences().isLoggedIn());
        assertTrue(manage.isFinishing());
    }

    @Test
    public void deletingTheAccountAsksForThePassword() throws Exception {
        Online.signUp("dora@mail.example", "pw1234");
        Online.logIn("dora@mail.example", "pw1234");
        AccountManagementActivity manage = open();
        Online.option(manage, manage.getString(R.string.account_management_delete));
        Online.dialog(R.id.done_tv);
        Online.enter("pw1234");
        Online.waitUntil(manage::isFinishing);
        assertFalse(app.getPreferences().isLoggedIn());
        EmailLoginRequest login = new EmailLoginRequest();
        login.setEmail("dora@mail.example");
        login.setPassword("pw1234");
        // After the deletion, a login with the old details returns an error code instead of 200.
        assertEquals(1003, Online.send(login).code);
    }
}
