package bravevex.lonicera.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.Online;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.init.InitActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.model.UserAccount;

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
    public void loginFromMeRestoresAndShowsTheUser() throws Exception {
        UserAccount ann = Online.signUp("ann@mail.example", "secret1");
        app.getPreferences().setPrivateUserAgreed(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Online.me(main).findViewById(R.id.header_ll).performClick();
        LoginActivity login = Online.next(main, LoginActivity.class);

        Online.type(login, R.id.email_et, "ann@mail.example");
        Online.click(login, R.id.login_btn);
        assertEquals(login.getString(R.string.login_input_password_hint), ShadowToast.getTextOfLatestToast());
        Online.type(login, R.id.password_et, "wrong1");
        Online.click(login, R.id.login_btn);
        Online.waitUntil(() -> login.getString(R.string.login_erro_user).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.getPreferences().isLoggedIn());

        Online.type(login, R.id.password_et, "secret1");
        Online.click(login, R.id.login_btn);
        Online.waitUntil(login::isFinishing);
        assertEquals(ann.id, app.getPreferences().getUserId());
        Intent broadcast = Shadows.shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("bravevex.lonicera.login", broadcast.getAction());

        InitActivity init = Online.next(login, InitActivity.class);
        Online.click(init, R.id.ok_btn);
        Online.waitUntil(init::isFinishing);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView id = Online.me(main).findViewById(R.id.desc_tv);
        Online.waitUntil(() -> id.getText().toString().startsWith("ID:"));
        assertTrue(id.getText().toString().endsWith(String.valueOf(ann.id)));
    }

    @Test
    public void socialSignInsAnswerCancelled() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int id : new int[]{R.id.qq_iv, R.id.weibo_iv, R.id.weixin_iv, R.id.google_iv}) {
            ShadowToast.reset();
            Online.click(login, id);
            assertEquals(login.getString(R.string.com_cancelled), ShadowToast.getTextOfLatestToast());
        }
        assertFalse(login.isFinishing());
        assertFalse(app.getPreferences().isLoggedIn());
    }
}
