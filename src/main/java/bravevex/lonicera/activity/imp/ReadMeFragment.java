/*
 * Shows a bundled read-me as HTML in a TextView. When listeners are initialised it picks the
 * Chinese or English asset by the current locale, decodes it as UTF-8 into one string and renders
 * it through Html.fromHtml; initViews and loadData do nothing.
 */
package bravevex.lonicera.activity.imp;

import android.text.Html;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseFragment;
import bravevex.lonicera.util.LocaleUtils2;

public class ReadMeFragment extends BaseFragment {

    private TextView readView;

    @Override
    public void initViews() {
    }

    @Override
    public void initListeners() {
        readView = (TextView) findView(R.id.read_tv);
        try {
            String readStr = readReadMeText();
            readView.setText(Html.fromHtml(readStr));
        } catch (IOException e) {
            // An IOException, such as a missing asset, becomes an unchecked InternalError, so the
            // fragment fails loudly instead of leaving the text empty.
            throw new InternalError("Read me text error:" + e.getMessage());
        }
    }

    private String readReadMeText() throws IOException {
        InputStream readmeIn;
        if (LocaleUtils2.isChineseLocale(getContext())) {
            readmeIn = getContext().getAssets().open("readme.txt");
        } else {
            readmeIn = getContext().getAssets().open("readme_en.txt");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(readmeIn, "utf-8"));
        String line = "";
        StringBuilder builder = new StringBuilder();
        // readLine strips line terminators and nothing is added between lines, so any line breaks
        // on screen must come from HTML tags inside the asset.
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        return builder.toString();
    }

    @Override
    public int getLayoutId() {
        return R.layout.imp_readme_fragment;
    }

    @Override
    protected void loadData() {

    }

}
