/*
 * Hosts the search screen. It reads a TransactionFilter from the "transactionView" intent extra,
 * or creates a new one, and marks it selected. It then hands the filter to the SearchFragment
 * declared in the layout, which must already be inflated by setContentView.
 */
package bravevex.lonicera.activity.search;

import android.os.Bundle;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.TransactionFilter;

public class BoHeSearchActivity extends BaseActivity {
    private TransactionFilter filter;

    private void initFilter() {
        filter = (TransactionFilter) getIntent().getSerializableExtra("transactionView");
        if (filter == null) {
            filter = new TransactionFilter();
        }
        filter.selected = true;
    }

    private void initSearchFragment() {
        // The fragment comes from the search layout, so this must run after setContentView and
        // after initFilter.
        SearchFragment fragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.SearchFragment);
        fragment.setFilter(filter);
    }

    public int getTitleBackgroundColor() {
        return getResources().getColor(R.color.skin_title_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);
        initFilter();
        initSearchFragment();
    }
}
