/*
 * Binds the advanced-settings option rows held in the owning activity's options list. Each row can
 * show a name, an optional note and a check mark. A click flips the row's checked state when it is
 * checkable, redraws the list, and then runs the row's own listener, if it has one.
 */
package bravevex.lonicera.activity.setting;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import bravevex.lonicera.R;

/**
 * 高级设置的选项列表
 */
class OptionAdapter extends BaseAdapter {
    /**
     * The adapter keeps no copy of the options, so the count and the rows always follow the
     * activity's current list.
     */
    private final AdvancedActivity activity;

    OptionAdapter(AdvancedActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return activity.options.size();
    }

    @Override
    public Object getItem(int position) {
        return activity.options.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position itself, so ids are only stable while the list order stays the
        // same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows skip inflation, so every field below is set again on each bind and no
        // state from an earlier item is left behind.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.setting_options_list_item, parent, false);
        }
        final OptionItem item = activity.options.get(position);
        TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
        TextView newTv = (TextView) convertView.findViewById(R.id.new_tv);
        TextView noteTv = (TextView) convertView.findViewById(R.id.note_tv);
        ImageView checkIv = (ImageView) convertView.findViewById(R.id.check_iv);
        nameTv.setText(item.name);
        noteTv.setText(item.note);
        noteTv.setVisibility(TextUtils.isEmpty(item.note) ? View.GONE : View.VISIBLE);
        // The "new" tag is hidden on every row.
        newTv.setVisibility(View.GONE);
        checkIv.setVisibility(item.checkable ? View.VISIBLE : View.GONE);
        checkIv.setSelected(item.checked);
        // The listener is attached again on each bind because a recycled view may have held
        // another item.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle happens before the item's listener runs, so the listener reads the
                // new checked value. notifyDataSetChanged redraws the check mark.
                if (item.checkable) {
                    item.checked = !item.checked;
                    notifyDataSetChanged();
                }
                if (item.listener != null) {
                    item.listener.onClick(v);
                }
            }
        });
        return convertView;
    }
}
