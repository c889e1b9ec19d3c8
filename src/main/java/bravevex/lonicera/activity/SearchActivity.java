/*
 * Finds the search widget as soon as any setContentView overload attaches a layout, and wires its
 * back button to close the activity. The null check binds the widget once, so later layout changes
 * keep the first view and listener.
 */
package bravevex.lonicera.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import bravevex.lonicera.R;
import bravevex.lonicera.widget.SearchView;

/**
 * 搜索
 */
public class SearchActivity extends BaseActivity {
    private SearchView searchView;

    private void initSearchView() {
        // Any later setContentView call returns here, even if the new layout holds a different
        // SearchView.
        if (searchView != null) {
            return;
        }

        // The layout must contain R.id.searchView; otherwise findViewById returns null and the
        // next line throws NullPointerException.
        searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        initSearchView();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initSearchView();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initSearchView();
    }
}
