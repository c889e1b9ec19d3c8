/*
 * A focusable popup menu: the layout, popup_menu by default, is inflated once in the constructor
 * and must hold a ListView with id pop_lv; each row layout, popup_menu_item by default, must hold
 * a TextView with id name_tv. Entries live in data and reach the list through PopListAdapter, and
 * every mutator notifies the adapter. The show methods do nothing while the popup is already
 * showing; tapping an entry with a listener runs it and then dismisses.
 */
package bravevex.lonicera.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;

public class ListPopupWindow {
    private List<Menu> data = new ArrayList<>();

    /**
     * Default layouts; the three-argument constructor replaces them before initView inflates
     * anything.
     */
    private int layoutId = R.layout.popup_menu;
    private int itemId = R.layout.popup_menu_item;

    private PopupWindow pop;
    private ListView lv;
    private BaseAdapter adapter;

    private Activity activity;

    public ListPopupWindow(Activity activity) {
        this.activity = activity;

        initView();
    }

    public ListPopupWindow(Activity activity, int layoutId, int itemId) {
        this.activity = activity;
        this.layoutId = layoutId;
        // Both ids are set before initView because it inflates layoutId and the adapter inflates
        // itemId.
        this.itemId = itemId;

        initView();
    }

    private void initView() {
        View v = LayoutInflater.from(activity).inflate(layoutId, null);
        lv = v.findViewById(R.id.pop_lv);

        // The popup sizes itself to its content in both directions.
        pop = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable with a non-null background drawable is the usual PopupWindow setup that lets
        // the back key and touches outside close the popup.
        pop.setFocusable(true);
        pop.setBackgroundDrawable(new BitmapDrawable());

        adapter = new PopListAdapter();
        lv.setAdapter(adapter);
    }

    public PopupWindow getPopupWindow() {
        return pop;
    }

    public void setSelection(int position) {
        lv.setSelection(position);
    }

    public void add(Menu menu) {
        data.add(menu);
        adapter.notifyDataSetChanged();
    }

    public void add(int location, Menu menu) {
        data.add(location, menu);
        adapter.notifyDataSetChanged();
    }

    public void add(String name, View.OnClickListener clickListener) {
        data.add(new Menu(name, clickListener));
        adapter.notifyDataSetChanged();
    }

    public void remove(String name) {
        // Removes every entry with the name, rechecking the shifted slot through i--. Entries must
        // have non-null names, since equals is called on each entry's name.
        for (int i = 0; i < data.size(); i++) {
            Menu menu = data.get(i);
            if (menu.name.equals(name)) {
                data.remove(i);
                i--;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Stops at the first match; the same non-null name rule applies.
     */
    public boolean containsMenu(String name) {
        for (int i = 0; i < data.size(); i++) {
            Menu menu = data.get(i);
            if (menu.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        data.clear();
        adapter.notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    public void showAsDropDown(View anchor) {
        // A popup that is already showing is left where it is; call dismiss first to move it.
        if (!pop.isShowing()) {
            pop.showAsDropDown(anchor);
        }
    }

    public void showAsDropDown(View anchor, int xoff, int yoff) {
        if (!pop.isShowing()) {
            pop.showAsDropDown(anchor, xoff, yoff);
        }
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (!pop.isShowing()) {
            pop.showAtLocation(parent, gravity, x, y);
        }
    }

    public boolean isShowing() {
        return pop.isShowing();
    }

    public void dismiss() {
        if (pop != null) {
            pop.dismiss();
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

    private class PopListAdapter extends BaseAdapter {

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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused; new ones are inflated from itemId without a parent.
            View v = convertView != null ? convertView : LayoutInflater.from(activity).inflate(itemId, null);

            Menu menu = data.get(position);
            TextView nameTV = v.findViewById(R.id.name_tv);
            nameTV.setText(menu.name);

            // The listener is rebound on every bind so a recycled row acts on the entry now at its
            // position.
            final Menu finalMenu = menu;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalMenu.clickListener != null) {
                        finalMenu.clickListener.onClick(v);
                        // BaseAdapter has no dismiss, so this calls ListPopupWindow.dismiss and
                        // closes the popup after the entry's action.
                        dismiss();
                    }
                }
            });

            return v;
        }
    }

}
