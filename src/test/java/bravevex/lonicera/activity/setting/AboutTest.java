/*
 * Walks the About screen and the Me entries that hand off to other apps. The first test goes from
 * Me to the settings and then to About. From that one About screen it opens the service terms,
 * membership terms and privacy screens in turn and checks their text. The second test taps rate,
 * share and feedback on Me and inspects the intent each one started.
 */
package bravevex.lonicera.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import bravevex.lonicera.PrefsSteps;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * About with its terms and privacy texts, opened from the settings; rate, share and feedback from
 * Me.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aboutShowsTheTermsAndThePrivacyPolicy() {
        MainActivity main = PrefsSteps.me();
        PrefsSteps.click(main.findViewById(R.id.setting_iv));
        SettingActivity settings = PrefsSteps.next(main, SettingActivity.class);
        PrefsSteps.click(PrefsSteps.option(settings, R.string.setting_about));
        AboutActivity about = PrefsSteps.next(settings, AboutActivity.class);

        // About stays open underneath, so each text is opened from it in turn, and the next
        // started screen is taken from it.
        PrefsSteps.clickText(about, about.getString(R.string.setting_about_service_terms));
        UseTermsActivity terms = PrefsSteps.next(about, UseTermsActivity.class);
        assertTrue(((TextView) terms.findViewById(R.id.use_terms_tv)).getText().toString().startsWith("Terms of use"));
        PrefsSteps.clickText(about, about.getString(R.string.setting_about_vip_terms));
        VipTermsActivity vipTerms = PrefsSteps.next(about, VipTermsActivity.class);
        assertTrue(((TextView) vipTerms.findViewById(R.id.content_tv)).getText().toString().startsWith("Membership terms"));
        PrefsSteps.clickText(about, about.getString(R.string.setting_about_privacy));
        PrivacyActivity privacy = PrefsSteps.next(about, PrivacyActivity.class);
        assertEquals(about.getString(R.string.privacy_policy_text), ((TextView) privacy.findViewById(R.id.privacy_tv)).getText().toString());
    }

    @Test
    public void meRatesSharesAndSendsFeedback() {
        MainActivity main = PrefsSteps.me();
        PrefsSteps.clickText(main, main.getString(R.string.setting_rate));
        Intent rate = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens the store page for the app's own package through a market URI.
        assertEquals("market://details?id=" + main.getPackageName(), rate.getDataString());

        PrefsSteps.clickText(main, main.getString(R.string.setting_share));
        Intent share = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing goes through a chooser. The actual ACTION_SEND intent rides inside it as
        // EXTRA_INTENT and carries text naming the package.
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains(main.getPackageName()));

        PrefsSteps.clickText(main, main.getString(R.string.setting_about_feedback));
        Intent mail = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Feedback addresses a mail to the contact address from the resources, with its subject
        // taken from the resources too.
        assertEquals("mailto:" + main.getString(R.string.setting_about_contact_email), mail.getDataString());
        assertEquals(main.getString(R.string.setting_about_contact_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
