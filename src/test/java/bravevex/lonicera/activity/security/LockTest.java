/*
 * Checks the guard screens that main starts when a passcode or gesture is set. Each test stores
 * the secret in its StringMirror form, builds main and takes the guard it started. It then feeds
 * in digits, a pattern, a fingerprint or the account password through the helpers in SecurityTest.
 * The retry counter in the settings links the cases: a miss lowers it and a right entry resets it
 * to 6. When a miss uses the last try, the passcode-error flag hands over to the account password
 * screen, which is checked against a local backend.
 */
package bravevex.lonicera.activity.security;

import static bravevex.lonicera.PrefsSteps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;

import bravevex.android.sdk.http.Task;
import bravevex.lonicera.Online;
import bravevex.lonicera.PrefsSteps;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.model.StringMirror;
import bravevex.lonicera.server.BackendServer;
import bravevex.lonicera.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The lock on resume: a set passcode or gesture guards the app when it comes back after the lock
 * delay; used-up attempts leave only the account password.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

    private static AppSettings settings() {
        return app().getPreferences();
    }

    @Test
    public void theNumericGuardRefusesAWrongCodeAndLetsTheRightOneIn() {
        PrefsSteps.firstRun();
        settings().setPasscode(new StringMirror().mirrorText("1234"));
        settings().setPasscodeSet(true);
        ActivityController<MainActivity> main = PrefsSteps.main();
        NumericPasswordGuardActivity guard = PrefsSteps.next(main.get(), NumericPasswordGuardActivity.class);

        SecurityTest.type(guard, "1111");
        // One wrong code leaves 5 tries in the header, and the guard stays open.
        assertEquals(guard.getString(R.string.security_lock_password_error, 5), SecurityTest.header(guard));
        assertFalse(guard.isFinishing());
        // Lets pending main-thread work run before the next code is typed.
        PrefsSteps.settle();
        SecurityTest.type(guard, "1234");
        assertTrue(guard.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(guard).getResultCode());
        // A right code resets the counter from 5 left after the miss back up to 6.
        assertEquals(6, settings().getPasscodeRetryTimes());

        // back within the lock delay: no guard
        PrefsSteps.back(main.get());
        // Returning within the lock delay must not start anything from main.
        assertNull(PrefsSteps.started(main.get()));
    }

    @Test
    public void turningTheDeviceKeepsTheGuardAndTheApp() {
        PrefsSteps.firstRun();
        settings().setPasscode(new StringMirror().mirrorText("1234"));
        settings().setPasscodeSet(true);
        ActivityController<MainActivity> main = PrefsSteps.main();
        PrefsSteps.settle();
        // The guard is built from the intent that main actually started, so recreate runs with the
        // same extras.
        ActivityController<NumericPasswordGuardActivity> guard = Robolectric.buildActivity(NumericPasswordGuardActivity.class,
                Shadows.shadowOf(main.get()).getNextStartedActivity()).setup();

        // Recreating stands in for a rotation. Main must survive it, and the guard must still
        // accept the code afterwards.
        guard.recreate();
        PrefsSteps.settle();
        assertFalse(main.get().isFinishing());
        SecurityTest.type(guard.get(), "1234");
        assertTrue(guard.get().isFinishing());
    }

    @Test
    public void aMembersGestureGuardOpensWithTheFingerprint() throws Exception {
        PrefsSteps.logIn(7, "ann@mail.example");
        PrefsSteps.premium();
        settings().setGesturePasscode(new StringMirror().mirrorText("0125"));
        settings().setUseGesturePasscode(true);
        settings().setUseFingerprintUnlock(true);
        // Before main starts, the device is made to report the fingerprint feature, detected
        // hardware, one enrolled fingerprint and the granted permission.
        Shadows.shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        Shadows.shadowOf(app()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);

        ActivityController<MainActivity> main = PrefsSteps.main();
        GesturePasswordGuardActivity guard = PrefsSteps.next(main.get(), GesturePasswordGuardActivity.class);
        assertEquals(guard.getString(R.string.security_enter_gesture_or_fingerprint), SecurityTest.header(guard));
        // Dots 0, 1 and 2 are the top row, which does not match the stored 0125, so the header
        // shows 5 tries left.
        SecurityTest.draw(guard, 0, 1, 2);
        assertEquals(guard.getString(R.string.security_gesture_error, 5), SecurityTest.header(guard));
        assertFalse(guard.isFinishing());

        // A recognised fingerprint alone finishes the guard and resets the counter to 6, even
        // after the wrong pattern before it.
        fingerprints.authenticationSucceeds();
        PrefsSteps.settle();
        assertTrue(guard.isFinishing());
        assertEquals(6, settings().getPasscodeRetryTimes());
    }

    @Test
    public void afterTheLastWrongCodeOnlyTheAccountPasswordUnlocks() throws Exception {
        // Port 0 lets the backend take any free port, and the app's requests reach it through the
        // server URL property.
        System.setProperty(Task.SERVER_URL_PROPERTY, "http://127.0.0.1:" + BackendServer.start(0));
        try {
            app().getPreferences().saveUserInfo(Online.signUp("ann@mail.example", "secret1"));
            settings().setPasscode(new StringMirror().mirrorText("1234"));
            settings().setPasscodeSet(true);
            // With one try left, a single wrong code sets the passcode error and hands over to the
            // account password screen.
            settings().setPasscodeRetryTimes(1);

            ActivityController<MainActivity> main = PrefsSteps.main();
            NumericPasswordGuardActivity guard = PrefsSteps.next(main.get(), NumericPasswordGuardActivity.class);
            SecurityTest.type(guard, "1111");
            assertTrue(settings().isPasscodeError());
            AccountPasswordGuardActivity accountGuard = PrefsSteps.next(guard, AccountPasswordGuardActivity.class);

            ((EditText) accountGuard.findViewById(R.id.password_et)).setText("wrong-1");
            PrefsSteps.click(accountGuard.findViewById(R.id.ok_btn));
            PrefsSteps.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            // A wrong account password is reported only in a toast once the server answers, and
            // the screen stays open.
            assertEquals(accountGuard.getString(R.string.com_password_incorrect), ShadowToast.getTextOfLatestToast());
            assertFalse(accountGuard.isFinishing());

            Thread.sleep(250); // the button takes one click in 200 ms
            ((EditText) accountGuard.findViewById(R.id.password_et)).setText("secret1");
            PrefsSteps.click(accountGuard.findViewById(R.id.ok_btn));
            PrefsSteps.waitUntil(accountGuard::isFinishing);
            assertFalse(settings().isPasscodeError());
            // Unlocking with the account password clears both the error flag and the passcode
            // itself.
            assertFalse(settings().isPasscodeSet());
        } finally {
            // Stopping the server and clearing the property in finally keeps a failed test from
            // leaving either set for later tests.
            BackendServer.stop();
            System.clearProperty(Task.SERVER_URL_PROPERTY);
        }
    }
}
