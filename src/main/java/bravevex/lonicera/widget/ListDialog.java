/*
 * A titled dialog listing named Menu entries in a ListView fed from data through DialogAdapter;
 * each add, remove and clear calls notifyDataSetChanged so the list redraws. The empty view shows
 * while data is empty. Tapping a row runs its listener and then dismisses; a row with no listener
 * does nothing. Subclasses can override getItemView to draw rows differently.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;

public class ListDialog extends TitleDialog {
    private ListView lv;
    private TextView emptyTV;

    /**
     * Visible to subclasses; direct changes to it appear only after notifyDataSetChanged.
     */
    protected List<Menu> data = new ArrayList<>();
    private BaseAdapter adapter;

    public ListDialog(Context context) {
        super(context);
        initView();
    }

    public ListDialog(Context context, int theme) {
        super(context, theme);
        initView();
    }

    public ListDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initView();
    }

    private void initView() {
        setContentView(R.layout.app_list_dialog);
        lv = findViewById(R.id.list_dialog_lv);
        emptyTV = findViewById(R.id.empty_tv);
        adapter = new DialogAdapter();
        lv.setAdapter(adapter);
        // While data is empty, the ListView hides itself and shows this empty view instead.
        lv.setEmptyView(emptyTV);
    }

    public void setSelection(int position) {
        lv.setSelection(position);
    }

    public void add(Menu menu) {
        data.add(menu);
        adapter.notifyDataSetChanged();
    }

    public void add(int location, Menu menu) {
        // location must lie from 0 to the current size, otherwise List.add throws
        // IndexOutOfBoundsException.
        data.add(location, menu);
        adapter.notifyDataSetChanged();
    }

    public void add(String name, View.OnClickListener clickListener) {
        data.add(new Menu(name, clickListener));
        adapter.notifyDataSetChanged();
    }

    public void remove(String name) {
        // Removes every entry with the name, not just the first; i-- makes the loop recheck the
        // slot the next entry shifted into. For [a, b, b] removing b, i=1 removes, drops back to 0
        // and advances to 1 again, catching the second b. TextUtils.equals also matches a null
        // name against null.
        for (int i = 0; i < data.size(); i++) {
            Menu menu = data.get(i);
            if (TextUtils.equals(menu.name, name)) {
                data.remove(i);
                i--;
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        adapter.notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    protected View getItemView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; otherwise a new row is inflated without a parent.
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.app_list_dialog_item, null);

        final Menu menu = data.get(position);
        TextView nameTV = v.findViewById(R.id.name_tv);
        nameTV.setText(menu.name);

        // The listener is rebound on every bind so a recycled row triggers the entry at its
        // current position, not the one it first showed.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes only when the entry has a listener.
                if (menu.clickListener != null) {
                    menu.clickListener.onClick(v);
                    dismiss();
                }
            }
        });

        return v;
    }

    private class DialogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so they change when entries are inserted or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getItemView(position, convertView, parent);
        }

    }

    public static class Menu {

        public String name;
        public View.OnClickListener clickListener;

        public Menu(String name, View.OnClickListener clickListener) {
            this.name = name;
            this.clickListener = clickListener;
        }

    }

}
