/*
 * Shows the privacy policy text in a titled page that has its more button disabled.
 */
package bravevex.lonicera.activity.setting;

import android.os.Bundle;
import android.widget.TextView;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;

/**
 * 隐私政策页面
 */
public class PrivacyActivity extends TitleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_privacy);
        setTitle(R.string.setting_about_privacy);
        setMoreEnabled(false);
        ((TextView) findViewById(R.id.privacy_tv)).setText(R.string.privacy_policy_text);
    }
}
