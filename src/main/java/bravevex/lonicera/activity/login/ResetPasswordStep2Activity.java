/*
 * Second screen of the reset flow: it confirms that a code was mailed and lets the user continue
 * to step 3 with the same email, go back to step 1 to send again, or write to a contact address.
 * The email arrives as the "email" intent extra and is checked before the layout is inflated. Both
 * the continue button and the send-again link finish this activity after routing. The note text is
 * joined from six string resources, and the second and fourth pieces are coloured and made
 * clickable.
 */
package bravevex.lonicera.activity.login;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.utils.PatternUtils;
import bravevex.lonicera.utils.TextSpannableUtils;

/**
 * Reset password, step2(A verify code has been mailed to you, please check your mail)
 *
 */
public class ResetPasswordStep2Activity extends BaseActivity {

    private TextView noteTV;
    private Button changePasswordBtn;

    /**
     * Set once in initData from the "email" extra and passed unchanged to step 3.
     */
    private String email;

    /**
     * Attached to the note2 piece of the note; goes back to step 1 and finishes this screen.
     */
    private ClickableSpan sendEmailSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            PageRouter.jumpToLoginResetPasswordStep1(ResetPasswordStep2Activity.this);
            finish();
        }
    };

    /**
     * Attached to the note4 piece; opens a mail composer to the contact address with a preset
     * subject and no body.
     */
    private ClickableSpan contactSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            sendEMail(getString(R.string.setting_about_contact_email), getString(R.string.setting_about_contact_subject), null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData runs before setContentView, so an invalid email stops creation before any view
        // is built.
        initData();
        setContentView(R.layout.login_reset_password_step2);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatManager.onPageStart(this, getString(R.string.stat_login_reset_password2));
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_login_reset_password2));
    }

    private void initData() {
        // A missing extra gives null; any value that fails PatternUtils.isEmail raises
        // InternalError.
        email = getIntent().getStringExtra("email");
        if (!PatternUtils.isEmail(email)) {
            throw new InternalError("Reset password:email error");
        }
    }

    private void initView() {
        noteTV = (TextView) findViewById(R.id.reset_email_note_tv);
        changePasswordBtn = (Button) findViewById(R.id.change_password_btn);

        noteTV.setText(getNote());
        // LinkMovementMethod is required for the ClickableSpans in the note to receive taps.
        noteTV.setMovementMethod(LinkMovementMethod.getInstance());

        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.jumpToLoginResetPasswordStep3(ResetPasswordStep2Activity.this, email);
                finish();
            }
        });
    }

    /**
     * The span positions come from the piece lengths. Example: if note1 has 10 chars, note2 has 5
     * and note3 has 20, the first link gets offset 10 with length 5, and the second gets offset 35
     * with note4's length.
     */
    private SpannableString getNote() {
        String note1 = getString(R.string.login_reset_email_note1);
        String note2 = getString(R.string.login_reset_email_note2);
        String note3 = getString(R.string.login_reset_email_note3);
        String note4 = getString(R.string.login_reset_email_note4);
        String note5 = getString(R.string.login_reset_email_note5);
        String note6 = getString(R.string.login_reset_email_note6);
        StringBuilder text = new StringBuilder();
        text.append(note1);
        text.append(note2);
        text.append(note3);
        text.append(note4);
        text.append(note5);
        text.append(note6);

        SpannableString result = new SpannableString(text.toString());

        int clickColor = getResources().getColor(R.color.login_reset_password_click_text);
        // Colour and click handler are applied over the same range, so the visible link text
        // matches the tappable area.
        TextSpannableUtils.setTextColor(result, note1.length(), note2.length(), clickColor);
        TextSpannableUtils.setClickable(result, note1.length(), note2.length(), sendEmailSpan);

        // The offset of note4 is the summed length of the first three pieces.
        TextSpannableUtils.setTextColor(result, note1.length() + note2.length() + note3.length(),
                note4.length(), clickColor);
        TextSpannableUtils.setClickable(result, note1.length() + note2.length() + note3.length(),
                note4.length(), contactSpan);

        return result;
    }

    /**
     * Uses ACTION_SENDTO with a mailto URI so that mail apps handle it, and also fills EXTRA_EMAIL
     * and the subject. The body extra is added only when text is non-empty; the contact span
     * passes null, so it never adds one. The intent is wrapped in a chooser titled from
     * setting_about_contact.
     */
    public void sendEMail(String target, String subject, String text) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + target));
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{target});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (!TextUtils.isEmpty(text)) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        startActivity(Intent.createChooser(emailIntent, getString(R.string.setting_about_contact)));
    }

}
