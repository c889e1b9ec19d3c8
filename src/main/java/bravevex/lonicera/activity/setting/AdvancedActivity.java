/*
 * Shows the advanced settings as a list of options. onPageRefresh rebuilds the shared options list
 * from scratch, with one category entry that has an OptionClickListener, and then notifies
 * OptionAdapter, which is built in initViews with this activity.
 */
package bravevex.lonicera.activity.setting;

import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;

public class AdvancedActivity extends TitleActivity {

    private ListView optionsListView;
    private BaseAdapter adapter;
    /**
     * Package-visible list that is rebuilt on every refresh.
     */
    List<OptionItem> options = new ArrayList<OptionItem>();


    private void initViews() {
        setTitle(R.string.setting_advanced);
        getTitleView().setBackEnabled(false);

        optionsListView = (ListView) findViewById(R.id.options_lv);
        adapter = new OptionAdapter(this);
        optionsListView.setAdapter(adapter);

    }

    private void initListeners() {
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Without this clear, each refresh would append another copy of the category entry.
        options.clear();

        options.add(new OptionItem(this, getString(R.string.app_category), getString(R.string.setting_advanced_category_note)
                , false, false, new OptionClickListener(this)));

        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_advanced);

        initListeners();
        initViews();
    }


}
