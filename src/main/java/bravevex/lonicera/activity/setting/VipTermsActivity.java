/*
 * Shows the member terms: onCreate sets the layout, then initView sets the title, turns off the
 * more action and fills the text view with an HTML asset rendered through Html.fromHtml.
 * readTermsText picks the Chinese or English asset according to the locale.
 */
package bravevex.lonicera.activity.setting;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.util.LocaleUtils2;

/**
 * 会员条款页面
 */
public class VipTermsActivity extends TitleActivity {

    private TextView termsView;


    private void initView() {
        setTitle(R.string.setting_about_vip_terms);
        setMoreEnabled(false);


        this.termsView = (TextView) findViewById(R.id.content_tv);

        try {
            termsView.setText(Html.fromHtml(readTermsText()));
        } catch (IOException e) {
            // An I/O failure becomes an unchecked InternalError carrying the message, so it is not
            // shown as empty text.
            throw new InternalError("Read vip terms text error:" + e.getMessage());
        }
    }

    private String readTermsText() throws IOException {
        InputStream in;
        if (LocaleUtils2.isChineseLocale(getApplicationContext())) {
            in = getAssets().open("vip_terms.txt");
        } else {
            in = getAssets().open("vip_terms_en.txt");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
        StringBuilder sb = new StringBuilder();

        String line;
        // Line breaks in the file are dropped while joining, so any layout must come from the HTML
        // markup.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }

        reader.close();
        return sb.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_vip_terms);
        initView();
    }
}
