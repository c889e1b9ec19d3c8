/*
 * Robolectric tests of sign-up from the login screen through the greeting, email, password and
 * submit screens, against a local server run by Online around each test. The first test registers
 * an address beforehand so the first submit is refused. It then steps back to the email screen,
 * finds its earlier entries still filled in, and changes the address. A successful sign-up
 * finishes the earlier screens, stores the login and leads to the init screen. A final direct
 * login request checks the account on the server. The second test checks only that the email step
 * accepts a hyphenated domain.
 */
package bravevex.lonicera.activity.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.init.InitActivity;
import bravevex.lonicera.activity.login.LoginActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.network.user.EmailLoginRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    /**
     * The application singleton whose preferences show whether sign-up logged the user in.
     */
    private final LoniceraApplication app = LoniceraApplication.getInstance();

    @Before
    public void setUp() throws Exception {
        // Started before each test so requests from the screens, Online.signUp and Online.send all
        // reach a server.
        Online.startServer();
    }

    @After
    public void tearDown() {
        Online.stopServer();
    }

    @Test
    public void signUpFromLoginThroughTheSteps() throws Exception {
        // Registered before the screens open, so submitting this address must be refused.
        Online.signUp("taken@mail.example", "secret1");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Online.click(login, R.id.signup_tv);
        SignupGreetActivity greet = Online.next(login, SignupGreetActivity.class);
        Online.click(greet, R.id.next_btn);
        SignupInputEmailActivity email = Online.next(greet, SignupInputEmailActivity.class);
        Online.type(email, R.id.email_et, "taken@mail.example");
        Online.click(email, R.id.next_btn);
        SignupInputPasswordActivity password = Online.next(email, SignupInputPasswordActivity.class);
        Online.type(password, R.id.password_et, "pass12");
        Online.click(password, R.id.next_btn);
        SignupSubmitActivity submit = Online.next(password, SignupSubmitActivity.class);
        Online.click(submit, R.id.signup_btn);
        // Submission is asynchronous. waitUntil polls until the registered-error toast is the
        // latest one, and the user must still be logged out afterwards.
        Online.waitUntil(() -> submit.getString(R.string.signup_error_registered).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.getPreferences().isLoggedIn());

        // Finishing the email screen returns to the greeting. The next click builds a new email
        // screen, which must still show the address typed earlier.
        email.finish();
        Online.click(greet, R.id.next_btn);
        email = Online.next(greet, SignupInputEmailActivity.class);
        assertEquals("taken@mail.example", Online.text(email, R.id.email_et));
        Online.type(email, R.id.email_et, "new@mail.example");
        Online.click(email, R.id.next_btn);
        password = Online.next(email, SignupInputPasswordActivity.class);
        // The password typed in the first pass is also kept, so next is clicked without typing it
        // again.
        assertEquals("pass12", Online.text(password, R.id.password_et));
        Online.click(password, R.id.next_btn);
        SignupSubmitActivity done = Online.next(password, SignupSubmitActivity.class);
        Online.click(done, R.id.signup_btn);
        Online.waitUntil(done::isFinishing);
        assertTrue(app.getPreferences().isLoggedIn());
        assertEquals("new@mail.example", app.getPreferences().getUserEmail());
        // A successful sign-up finishes the greeting and login screens as well, not only the
        // submit screen.
        assertTrue(greet.isFinishing());
        assertTrue(login.isFinishing());
        InitActivity init = Online.next(done, InitActivity.class);
        Online.click(init, R.id.ok_btn);
        Online.waitUntil(init::isFinishing);
        // Once the init screen is done, a fresh main screen is titled with the default account
        // book name.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.accountbook_default), main.getTitle().toString());

        // A login sent straight to the server with the new credentials must get 200, so the
        // account exists there and not only in local preferences.
        EmailLoginRequest check = new EmailLoginRequest();
        check.setEmail("new@mail.example");
        check.setPassword("pass12");
        assertEquals(200, Online.send(check).code);
    }

    @Test
    public void anAddressWithAHyphenInItsDomainPassesTheEmailStep() {
        // Built directly: the email screen must accept my-mail.example for Online.next to find the
        // password screen started.
        SignupInputEmailActivity email = Robolectric.buildActivity(SignupInputEmailActivity.class).setup().get();
        Online.type(email, R.id.email_et, "ann@my-mail.example");
        Online.click(email, R.id.next_btn);
        Online.next(email, SignupInputPasswordActivity.class);
    }
}
