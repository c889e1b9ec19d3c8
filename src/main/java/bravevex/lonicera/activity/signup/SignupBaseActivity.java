/*
 * Shared base for the signup screens. It keeps the email and password typed in earlier steps in
 * the private "lonicera.signup" preferences so later steps can read them back, and clearSavedInput
 * wipes them. In onCreate it registers two receivers, for the signup cancel and signup done
 * broadcasts, whose callbacks finish the activity, so one broadcast closes every signup screen
 * still registered; onDestroy unregisters them.
 */
package bravevex.lonicera.activity.signup;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.receiver.SignupCancelReceiver;
import bravevex.lonicera.receiver.SignupDoneReceiver;
import bravevex.lonicera.util.Callback;

/**
 * 注册基类
 */
public class SignupBaseActivity extends BaseActivity {

    private SignupCancelReceiver cancelReceiver;
    private SignupDoneReceiver doneReceiver;

    private void registerCancelReceiver() {
        cancelReceiver = new SignupCancelReceiver();
        cancelReceiver.setCallback(new Callback<Void>() {
            @Override
            public void accept(Void data) {
                finish();
            }
        });
        registerReceiver(cancelReceiver, new IntentFilter("bravevex.lonicera.signup.cancel"));
    }

    private void registerDoneReceiver() {
        doneReceiver = new SignupDoneReceiver();
        doneReceiver.setCallback(new Callback<Void>() {
            @Override
            public void accept(Void data) {
                finish();
            }
        });
        registerReceiver(doneReceiver, new IntentFilter("bravevex.lonicera.signup.done"));
    }

    /**
     * Every accessor opens the same preferences file; getSavedEmail and getSavedPassword return
     * null when nothing has been saved yet.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("lonicera.signup", MODE_PRIVATE);
    }

    public String getSavedEmail() {
        return getPreferences().getString("email", null);
    }

    public String getSavedPassword() {
        return getPreferences().getString("password", null);
    }

    public void clearSavedInput() {
        SharedPreferences sp = getPreferences();
        // commit writes synchronously, so the values are gone before the caller continues.
        sp.edit().clear().commit();
    }

    public void setTextWithCursorAtEnd(EditText editText, String text) {
        editText.setText(text);
        // Null or empty text skips the selection; any exception from setSelection is swallowed,
        // leaving the text set with the cursor where setText put it.
        if (!TextUtils.isEmpty(text)) {
            try {
                editText.setSelection(text.length());
            } catch (Exception e) {

            }
        }
    }

    public void saveEmail(String email) {
        SharedPreferences sp = getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("email", email);
        editor.commit();
    }

    public void savePassword(String password) {
        SharedPreferences sp = getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("password", password);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerCancelReceiver();
        registerDoneReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks skip receivers that were never registered.
        if (cancelReceiver != null) {
            unregisterReceiver(cancelReceiver);
        }
        if (doneReceiver != null) {
            unregisterReceiver(doneReceiver);
        }
    }


}
