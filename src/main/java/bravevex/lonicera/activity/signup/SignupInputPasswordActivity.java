/*
 * Second signup step, collecting the password. Its flow matches the email step: initViews binds
 * the views, shows the clear icon only while the field has text, and sends the next button and the
 * keyboard's next action to submitPassword. submitPassword validates the trimmed text, stores it
 * with savePassword and opens the submit step. onResume installs the keyboard listener that hides
 * the info text while the keyboard is up.
 */
package bravevex.lonicera.activity.signup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.util.InputValidator;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ime.KeyboardRecognizableLinearLayout;

/**
 * 注册，输入密码页面
 */
public class SignupInputPasswordActivity extends SignupBaseActivity {
    private KeyboardRecognizableLinearLayout rootLayout;
    private TextView infoView;
    private ImageView clearView;
    private EditText passwordInput;
    private Button nextButton;

    /**
     * Wires the password form. The field is prefilled with the password returned by
     * getSavedPassword, so returning from the submit step keeps what was typed.
     */
    private void initViews() {
        rootLayout = findViewById(R.id.root_ll);
        infoView = findViewById(R.id.info_tv);
        clearView = findViewById(R.id.clear_iv);
        passwordInput = findViewById(R.id.password_et);
        nextButton = findViewById(R.id.next_btn);

        nextButton.setBackground(DrawableFactory.createGreenButtonBackground());

        clearView.setColorFilter(getResources().getColor(R.color.skin_content_foreground_secondary));
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting null empties the field, and the watcher then hides this icon.
                passwordInput.setText(null);
            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Zero characters hide the clear icon; any other length shows it.
                if (s.length() <= 0) {
                    clearView.setVisibility(View.GONE);
                } else {
                    clearView.setVisibility(View.VISIBLE);
                }
            }
        });
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the next action submits and returns true; other actions fall through to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    submitPassword();
                    return true;
                }
                return false;
            }
        });
        // Done after the watcher is attached, so a restored password also shows the clear icon.
        setTextWithCursorAtEnd(passwordInput, getSavedPassword());
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitPassword();
            }
        });
    }

    private void submitPassword() {
        // Rejected input shows the hint toast, and any previously saved password is kept.
        if (!isPasswordValid()) {
            showToastRes(R.string.signup_input_password_hint);
            return;
        }
        // Trimming happens before both validation and saving, e.g. "  secret1 " is checked and
        // stored as "secret1".
        final String password = passwordInput.getText().toString().trim();
        savePassword(password);
        // Detaching the listener first keeps onKeyboardHidden from showing the info text while
        // leaving; onResume reattaches it.
        rootLayout.setOnSoftKeyboardListener(null);
        KeyboardUtils.hideKeyboard(passwordInput);
        ActivityNavigator.openSignupSubmit(SignupInputPasswordActivity.this);
    }

    private boolean isPasswordValid() {
        // Checks the same trimmed value that submitPassword stores.
        String password = passwordInput.getText().toString().trim();
        return InputValidator.isValidPassword(password);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_input_password);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reattached on each resume since submitPassword clears it; the info text is then reset to
        // visible.
        rootLayout.setOnSoftKeyboardListener(new KeyboardRecognizableLinearLayout.SoftKeyboardListener() {

            @Override
            public void onKeyboardShown() {
                infoView.setVisibility(View.GONE);

            }

            @Override
            public void onKeyboardHidden() {
                infoView.setVisibility(View.VISIBLE);
            }
        });
        infoView.setVisibility(View.VISIBLE);
    }
}
