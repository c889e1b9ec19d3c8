/*
 * Keeps the email and check code in a private SharedPreferences file, so each step activity can
 * read what an earlier step stored: step 1 saves the email, step 2 the code, and step 3 reads
 * both.
 */
package bravevex.lonicera.activity.resetpassword;

import android.content.SharedPreferences;

import bravevex.lonicera.activity.TitleActivity;

/**
 * Base of the reset password steps: holds the email and the check code between the steps.
 */
public class ResetPasswordBaseActivity extends TitleActivity {

    private SharedPreferences getStepPreferences() {
        return getSharedPreferences("lonicera.resetpassword", MODE_PRIVATE);
    }

    public String getEmail() {
        // Null until an earlier step has saved an email.
        return getStepPreferences().getString("email", null);
    }

    public void saveEmail(String email) {
        // commit() writes synchronously, so the value is on disk before the next step opens.
        getStepPreferences().edit().putString("email", email).commit();
    }

    public String getCheckCode() {
        return getStepPreferences().getString("checkCode", null);
    }

    public void saveCheckCode(String checkCode) {
        getStepPreferences().edit().putString("checkCode", checkCode).commit();
    }
}
