/*
 * Dropdown menu built from a focusable PopupWindow that holds a ListView. Its rows come from the
 * items list through MenuAdapter. Callers add, insert, remove or highlight items, and each mutator
 * calls notifyDataSetChanged afterwards. Tapping a row with a listener runs it and then dismisses
 * the popup. The popup is anchored with showAsDropDown and closed with dismiss.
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

/**
 * 弹出菜单
 *
 */
public class PopupMenu {

    private Activity activity;
    private PopupWindow popupWindow;
    private ListView listView;
    private BaseAdapter adapter;
    private List<MenuItem> items = new ArrayList<>();
    /**
     * Layout ids used at inflation time. The menu layout must contain pop_lv, and the item layout
     * must contain name_tv.
     */
    private int menuLayoutRes = R.layout.popup_menu;
    private int itemLayoutRes = R.layout.popup_menu_item;

    public PopupMenu(Activity activity) {
        this.activity = activity;
        initViews();
    }

    private void initViews() {
        View contentView = LayoutInflater.from(activity).inflate(menuLayoutRes, null);
        listView = (ListView) contentView.findViewById(R.id.pop_lv);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup takes key and touch input from the activity while shown. The
        // background drawable lets the window be dismissed by outside touches and the back key.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        adapter = new MenuAdapter();
        listView.setAdapter(adapter);
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void showAsDropDown(View view, int x, int y) {
        // A second call while the popup is showing is ignored instead of re-anchoring it.
        if (!popupWindow.isShowing()) {
            popupWindow.showAsDropDown(view, x, y);
        }
    }

    private class MenuAdapter extends BaseAdapter {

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
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(itemLayoutRes, null);
            }

            final MenuItem item = items.get(position);
            TextView nameView = (TextView) convertView.findViewById(R.id.name_tv);
            nameView.setText(item.text);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.listener != null) {
                        item.listener.onClick(v);
                        dismiss();
                    }
                }
            });
            // Both branches set a background because row views are recycled. Otherwise a row last
            // used for a highlighted item would keep the highlight color.
            if (item.highlighted) {
                convertView.setBackgroundColor(activity.getResources().getColor(R.color.skin_content_divider));
            } else {
                convertView.setBackgroundResource(R.drawable.skin_content_background_transparent_selector);
            }
            return convertView;
        }
    }

    public void removeItem(String text) {
        // Removes every item with matching text, not just the first. i-- re-checks the slot that
        // the next item shifted into. For example, with ["A","A","B"] and text "A", index 0 is
        // removed twice and only "B" is left.
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = items.get(i);
            if (item.text.equals(text)) {
                items.remove(i);
                i--;
            }
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * 高亮第 index 项(当前的选择)，其他项取消高亮
     */
    public void setSelection(int index) {
        // Exactly one item ends up highlighted when index is in range. An index such as -1, or one
        // past the end, clears every highlight.
        for (int i = 0; i < items.size(); i++) {
            items.get(i).highlighted = i == index;
        }
        adapter.notifyDataSetChanged();
    }

    public void addItem(String text, View.OnClickListener listener) {
        items.add(new MenuItem(text, listener));
        adapter.notifyDataSetChanged();
    }

    public void addItem(int location, String text, View.OnClickListener listener) {
        // location may be 0 through items.size(). A larger value makes the list throw
        // IndexOutOfBoundsException.
        items.add(location, new MenuItem(text, listener));
        adapter.notifyDataSetChanged();
    }

    public boolean containsItem(String text) {
        for (MenuItem item : items) {
            if (item.text.equals(text)) {
                return true;
            }
        }
        return false;
    }

    public void clear() {
        items.clear();
        adapter.notifyDataSetChanged();
    }

    public void dismiss() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    public static class MenuItem {
        public String text;
        public View.OnClickListener listener;

        public boolean highlighted;

        public MenuItem(String text, View.OnClickListener listener) {
            this.text = text;
            this.listener = listener;
        }
    }
}
