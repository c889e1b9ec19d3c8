/*
 * Fills the MonospaceLayout parent with one view per adapter item, and rebuilds every child
 * whenever the adapter reports a change or invalidation, without reusing earlier views.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;

public class MonoLinearView extends MonospaceLayout {

    private BaseAdapter adapter;
    private DataSetObserver observer;

    public MonoLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void layoutChildren() {
        removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // getView receives no convertView or parent, so each rebuild creates new item views.
            View view = adapter.getView(i, null, null);
            addView(view);
        }
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(BaseAdapter adapter) {
        // Unregisters from the previous adapter so its later changes stop rebuilding this view; a
        // null adapter leaves no children.
        if (this.adapter != null && observer != null) {
            this.adapter.unregisterDataSetObserver(observer);
            observer = null;
        }
        this.adapter = adapter;
        if (adapter == null) {
            removeAllViews();
            return;
        }

        observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                layoutChildren();
            }

            @Override
            public void onInvalidated() {
                layoutChildren();
            }
        };
        adapter.registerDataSetObserver(observer);

        layoutChildren();
    }
}
