/*
 * Drives the forgotten-password flow from start to finish against a local backend. setUp starts
 * the backend before each test and tearDown stops it. The email typed on the login screen is
 * carried into the code request screen. Each later screen is taken only after the one before it
 * finishes, which happens once the server has answered. So every step waits on isFinishing before
 * fetching the next activity. A wrong code must be refused before the mailed one is accepted, and
 * a direct login with the new password closes the check.
 */
package bravevex.lonicera.activity.resetpassword;

import static org.junit.Assert.assertEquals;

import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.login.LoginActivity;
import bravevex.lonicera.network.user.EmailLoginRequest;
import bravevex.lonicera.server.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @Before
    public void setUp() throws Exception {
        Online.startServer();
    }

    @After
    public void tearDown() {
        Online.stopServer();
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() throws Exception {
        Online.signUp("bob@mail.example", "old-pass");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Online.type(login, R.id.email_et, "bob@mail.example");
        Online.click(login, R.id.forgot_tv);
        ResetPasswordGetCheckCodeActivity getCode = Online.next(login, ResetPasswordGetCheckCodeActivity.class);
        assertEquals("bob@mail.example", Online.text(getCode, R.id.email_et));
        Online.click(getCode, R.id.next_btn);
        Online.waitUntil(getCode::isFinishing);

        ResetPasswordConfirmCheckCodeActivity confirm = Online.next(getCode, ResetPasswordConfirmCheckCodeActivity.class);
        String code = BackendServer.lastCode("bob@mail.example");
        // Appending a digit gives a code that cannot match the mailed one; for example, a mailed
        // "1234" becomes "12349".
        Online.type(confirm, R.id.check_code_et, code + "9");
        Online.click(confirm, R.id.next_btn);
        // The server checks the code, so the refusal shows up only later as a toast, and the
        // screen stays open.
        Online.waitUntil(() -> confirm.getString(R.string.login_rs_verify_code_error).equals(ShadowToast.getTextOfLatestToast()));
        Online.type(confirm, R.id.check_code_et, code);
        Online.click(confirm, R.id.next_btn);
        Online.waitUntil(confirm::isFinishing);

        ResetPasswordCreatePasswordActivity create = Online.next(confirm, ResetPasswordCreatePasswordActivity.class);
        Online.type(create, R.id.password_et, "new-pass");
        Online.click(create, R.id.ok_btn);
        Online.waitUntil(create::isFinishing);

        ResetPasswordSuccessActivity success = Online.next(create, ResetPasswordSuccessActivity.class);
        Online.click(success, R.id.login_btn);
        LoginActivity again = Online.next(success, LoginActivity.class);
        // The login screen opened from the success screen comes back with the reset email already
        // filled in.
        assertEquals("bob@mail.example", Online.text(again, R.id.email_et));

        EmailLoginRequest check = new EmailLoginRequest();
        check.setEmail("bob@mail.example");
        check.setPassword("new-pass");
        // Logging in through the request itself shows that the server stored the new password, not
        // just that the screens moved on.
        assertEquals(200, Online.send(check).code);
    }
}
