/*
 * List-selection dialog: each addItem call appends a text-and-listener entry and refreshes the
 * ListView. The adapter takes its rows from the shared items list and delegates row building to
 * getItemView, which subclasses may override. Tapping a row runs that item's listener and closes
 * the dialog. An empty-state view is shown while the list has no items.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;

/**
 * 列表选择提示框
 *
 */
public class ListDialog2 extends TitleDialog {
    private ListView listView;
    private BaseAdapter adapter;
    private TextView emptyView;
    /**
     * The single source of rows for ListItemAdapter. Any change must be followed by
     * notifyDataSetChanged so the list redraws.
     */
    protected List<ListItem> items = new ArrayList<>();

    private class ListItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }
    }

    protected View getItemView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are. Only the text and the click listener are rebound
        // below, so anything else set on a row stays with that row view.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_list_dialog_item, null);
        }

        final ListItem item = items.get(position);
        TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);
        nameView.setText(item.text);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A row whose listener is null ignores taps and leaves the dialog open.
                if (item.listener != null) {
                    item.listener.onClick(v);
                    dismiss();
                }
            }
        });

        return convertView;
    }

    public ListDialog2(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.app_list_dialog);
        listView = (ListView) findViewById(R.id.list_dialog_lv);
        emptyView = (TextView) findViewById(R.id.empty_tv);
        adapter = new ListItemAdapter();
        listView.setAdapter(adapter);
        // The ListView toggles between itself and this view depending on whether the adapter count
        // is zero.
        listView.setEmptyView(emptyView);
    }

    public void addItem(String text, View.OnClickListener listener) {
        items.add(new ListItem(text, listener));
        adapter.notifyDataSetChanged();
    }

    public static class ListItem {
        public String text;
        public View.OnClickListener listener;

        public ListItem(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }
}
