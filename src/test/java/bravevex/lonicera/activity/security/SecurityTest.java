/*
 * Drives the security settings from Me and checks what they store. The helpers here are shared
 * with LockTest. type taps keypad keys, draw sends a touch pattern over the lock view, and header
 * reads the prompt. returnResult hands a finished screen's result back to its starter by hand.
 * Changing or clearing the passcode depends on that hand-over: a check screen runs first, and only
 * its delivered result lets the settings screen go on to the next step.
 */
package bravevex.lonicera.activity.security;

import static bravevex.lonicera.PrefsSteps.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import bravevex.lonicera.PrefsSteps;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.model.StringMirror;
import bravevex.lonicera.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * The security settings, opened from Me: the numeric passcode, the VIP gesture and fingerprint,
 * the lock delay.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    /**
     * Each digit is turned into the id named "num" plus that digit in the app's package, so "1234"
     * taps num1, num2, num3 and num4 in order.
     */
    static void type(Activity keypad, String digits) {
        for (char digit : digits.toCharArray()) {
            keypad.findViewById(keypad.getResources().getIdentifier("num" + digit, "id", keypad.getPackageName())).performClick();
        }
    }

    /** Draws a pattern through the dots numbered row * 3 + column. */
    static void draw(Activity activity, int... dots) {
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at 1080 by 1920 so the pattern view gets a real
        // width. Before layout its width is 0, and every touch would land at the origin.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        View view = activity.findViewById(R.id.pattern_lock_view);
        // Cells are a third of the width and serve for the height too. So dot 5 sits at column 5 %
        // 3 = 2 and row 5 / 3 = 1, and is touched at 2.5 cells across and 1.5 cells down.
        float cell = view.getWidth() / 3f;
        for (int i = 0; i < dots.length; i++) {
            // The first dot presses, the last lifts, and the ones between move. A single dot sends
            // only the press, because the first case is checked first.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (dots[i] % 3 + 0.5f) * cell, (dots[i] / 3 + 0.5f) * cell, 0));
        }
    }

    static String header(Activity activity) {
        return ((TextView) activity.findViewById(R.id.header_tv)).getText().toString();
    }

    /** Hands the result of the finished screen back to the one that started it. */
    static void returnResult(Activity to, Activity finished) {
        assertTrue(finished.isFinishing());
        // receiveResult matches the request by the finished screen's intent and passes on its
        // result code and data. Settling then runs whatever the starter does in response.
        Shadows.shadowOf(to).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(), Shadows.shadowOf(finished).getResultIntent());
        PrefsSteps.settle();
    }

    private static SecurityActivity security() {
        MainActivity main = PrefsSteps.me();
        PrefsSteps.clickText(main, main.getString(R.string.setting_security));
        return PrefsSteps.next(main, SecurityActivity.class);
    }

    @Test
    public void aNumericPasscodeIsSetChangedAndCleared() {
        PrefsSteps.logIn(7, "ann@mail.example");
        AppSettings settings = app().getPreferences();
        SecurityActivity security = security();

        PrefsSteps.click(PrefsSteps.option(security, R.string.security_numeric_password));
        NumericPasswordManagerActivity set = PrefsSteps.next(security, NumericPasswordManagerActivity.class);
        type(set, "1234");
        // After the first 1234 the manager asks for confirmation. A different 1235 shows the
        // mismatch error, and after settling the matching 1234 finishes it.
        assertEquals(set.getString(R.string.security_confirm_lock_password), header(set));
        type(set, "1235");
        assertEquals(set.getString(R.string.security_confirm_lock_password_error), header(set));
        PrefsSteps.settle();
        type(set, "1234");
        assertTrue(set.isFinishing());
        assertTrue(settings.isPasscodeSet());
        // The stored passcode is in its StringMirror form, so it is passed through mirrorText to
        // compare with the typed digits.
        assertEquals("1234", new StringMirror().mirrorText(settings.getPasscode()));

        // change: the old code first, then the new one twice
        PrefsSteps.back(security);
        PrefsSteps.click(PrefsSteps.option(security, R.string.security_reset_password));
        NumericPasswordManagerActivity auth = PrefsSteps.next(security, NumericPasswordManagerActivity.class);
        type(auth, "1111");
        // The old code is checked first, and one miss shows 5 tries left.
        assertEquals(auth.getString(R.string.security_lock_password_error, 5), header(auth));
        PrefsSteps.settle();
        type(auth, "1234");
        // Delivering the check's result makes the settings screen start a second manager, where
        // the new code is entered twice.
        returnResult(security, auth);
        NumericPasswordManagerActivity change = PrefsSteps.next(security, NumericPasswordManagerActivity.class);
        type(change, "5678");
        type(change, "5678");
        assertEquals("5678", new StringMirror().mirrorText(settings.getPasscode()));

        // clear: the code switches it off
        PrefsSteps.click(PrefsSteps.option(security, R.string.security_numeric_password));
        NumericPasswordManagerActivity clear = PrefsSteps.next(security, NumericPasswordManagerActivity.class);
        type(clear, "5678");
        // Entering the current code from the numeric option while a code is set switches it off
        // and clears the stored code.
        returnResult(security, clear);
        assertFalse(settings.isPasscodeSet());
        assertNull(settings.getPasscode());

        PrefsSteps.click(PrefsSteps.option(security, R.string.security_lock_time));
        // The chosen lock time is stored, and its description is repeated in the option's hint.
        PrefsSteps.choose(LockTime.S60.describe(security));
        assertEquals(LockTime.S60, settings.getPasscodeLockTime());
        assertEquals(security.getString(R.string.security_lock_time_hint, LockTime.S60.describe(security)),
                PrefsSteps.note(security, R.string.security_lock_time));
    }

    @Test
    public void gestureAndFingerprintAreForMembers() {
        PrefsSteps.logIn(7, "ann@mail.example");
        SecurityActivity security = security();
        PrefsSteps.click(PrefsSteps.option(security, R.string.security_gesture_password));
        // Without premium, both member options open the VIP screen instead, and the gesture stays
        // off.
        assertEquals(VipMemberActivity.class.getName(), PrefsSteps.started(security));
        PrefsSteps.click(PrefsSteps.option(security, R.string.security_fingerprint_unlock));
        assertEquals(VipMemberActivity.class.getName(), PrefsSteps.started(security));
        assertFalse(app().getPreferences().isGesturePasscodeEnabled(app().getSettingsDatabase()));
    }

    @Test
    public void aMemberDrawsAGestureAndUnlocksWithAFingerprintToo() throws Exception {
        PrefsSteps.logIn(7, "ann@mail.example");
        PrefsSteps.premium();
        AppSettings settings = app().getPreferences();
        SecurityActivity security = security();

        PrefsSteps.click(PrefsSteps.option(security, R.string.security_gesture_password));
        GesturePasswordManagerActivity gesture = PrefsSteps.next(security, GesturePasswordManagerActivity.class);
        // A three-dot pattern is refused. After settling, a four-dot pattern is taken, and drawing
        // it again confirms it.
        draw(gesture, 0, 1, 2);
        assertEquals(gesture.getString(R.string.security_set_gesture_error), header(gesture));
        PrefsSteps.settle();
        draw(gesture, 0, 1, 2, 5);
        assertEquals(gesture.getString(R.string.security_confirm_gesture), header(gesture));
        draw(gesture, 0, 1, 2, 5);
        assertTrue(gesture.isFinishing());
        assertTrue(settings.isGesturePasscodeEnabled(app().getSettingsDatabase()));
        assertEquals("0125", new StringMirror().mirrorText(settings.getGesturePasscode()));

        PrefsSteps.back(security);
        Shadows.shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(app().getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        Shadows.shadowOf(app()).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
        PrefsSteps.click(PrefsSteps.option(security, R.string.security_fingerprint_unlock));
        // With the hardware present but no fingerprint enrolled, the option shows a dialog saying
        // so and stays off. Once one fingerprint is enrolled, the same tap turns it on.
        assertNotNull(PrefsSteps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), security.getString(R.string.security_no_enrolled_fingerprints)));
        assertFalse(settings.isFingerprintUnlockEnabled(app(), app().getSettingsDatabase()));
        ShadowDialog.getLatestDialog().dismiss();
        fingerprints.setDefaultFingerprints(1);
        PrefsSteps.click(PrefsSteps.option(security, R.string.security_fingerprint_unlock));
        assertTrue(settings.isFingerprintUnlockEnabled(app(), app().getSettingsDatabase()));
    }
}
