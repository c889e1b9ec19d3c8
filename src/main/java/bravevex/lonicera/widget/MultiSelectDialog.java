/*
 * Shows a list of Displayable items in a dialog and reports the user's choice to an
 * OnSelectedListener. When minCount and maxCount are both 1 it runs as single choice: the done
 * button and the select-all action are hidden, and tapping a row selects only that item, reports
 * it and closes. Otherwise, taps change rows, a header action selects or clears all, and the done
 * button checks the count against both limits before passing the counted items, sorted by id, to
 * the listener. Counting and reporting look at each item's isEnabled() flag, while bold text
 * follows isSelected().
 */
package bravevex.lonicera.widget;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.model.Displayable;
import bravevex.lonicera.util.LongUtils;
import bravevex.lonicera.util.SpanUtils;

/**
 * 多选或者单选弹窗
 */
public class MultiSelectDialog extends WideTitleDialog {
    private ListView listView;
    private TextView doneTv;
    private TextView selectAllTv;

    /**
     * Typed as Object, so every access casts back to Displayable; setItems is the only public way
     * to fill it.
     */
    private List<Object> items = new ArrayList<>();
    private SelectAdapter adapter;
    /**
     * With these defaults the dialog is multi-choice and needs at least one counted item before
     * done succeeds.
     */
    private int minCount = 1;
    private int maxCount = Integer.MAX_VALUE;
    private OnSelectedListener listener;

    public MultiSelectDialog(BaseActivity activity) {
        super(activity);
        initView();
    }

    /**
     * Compares by reference, so only the exact instance passed in ends up selected, even if
     * another item is equal to it.
     */
    private void selectOnly(Displayable d) {
        for (int i = 0; i < items.size(); i++) {
            Displayable dd = (Displayable) items.get(i);
            dd.setSelected(dd == d);
        }
    }

    /**
     * True only when both limits are exactly 1; setting just one of them to 1 keeps multi-choice
     * mode.
     */
    private boolean isSingleChoice() {
        if (minCount == maxCount && maxCount == 1) {
            return true;
        }
        return false;
    }

    private void initView() {
        setContentView(R.layout.app_select_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // The action depends on the current count: with any counted item it clears all and
        // relabels itself as select-all, otherwise it selects all and relabels itself as
        // unselect-all.
        selectAllTv = addExpandAction(getContext().getString(R.string.com_select_all), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (getSelectedCount() > 0) {
                    clearSelection();
                    selectAllTv.setText(R.string.com_select_all);
                } else {
                    selectAll();
                    selectAllTv.setText(R.string.com_unselect_all);
                }
            }
        });

        doneTv = (TextView) findViewById(R.id.done_tv);
        listView = (ListView) findViewById(R.id.list_lv);
        adapter = new SelectAdapter();
        listView.setAdapter(adapter);
        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap just closes the dialog, with no count check.
                if (listener != null) {
                    int count = getSelectedCount();
                    // An out-of-range count shows a toast and returns early, leaving the dialog
                    // open; for example, minCount 2 with one counted item shows the min-count
                    // message filled with 2.
                    if (count < minCount) {
                        Toast.makeText(getContext(), getContext().getString(R.string.com_select_min_count, minCount), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (count > maxCount) {
                        Toast.makeText(getContext(), getContext().getString(R.string.com_select_max_count, maxCount), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    listener.onSelected(getSelectedItems());
                }

                dismiss();
            }
        });
    }

    /**
     * Called on attach and after each row toggle so the label matches the current count; in
     * single-choice mode the action is removed from view instead.
     */
    private void updateSelectAllText() {
        if (isSingleChoice()) {
            selectAllTv.setVisibility(View.GONE);
        } else {
            selectAllTv.setVisibility(View.VISIBLE);
            if (getSelectedCount() > 0) {
                selectAllTv.setText(R.string.com_unselect_all);
            } else {
                selectAllTv.setText(R.string.com_select_all);
            }
        }
    }

    /**
     * The done button is hidden because in this mode a row tap reports and dismisses directly.
     */
    public void setSingleChoice() {
        this.minCount = 1;
        this.maxCount = 1;
        doneTv.setVisibility(View.GONE);
    }

    /**
     * Recomputes the done button's visibility, which stays visible unless both limits end up at 1.
     */
    public void setMinCount(int count) {
        this.minCount = count;
        doneTv.setVisibility(isSingleChoice() ? View.GONE : View.VISIBLE);
    }

    /**
     * Copies the caller's items into the dialog's own list, so null or empty input leaves it
     * empty; afterwards the list scrolls to the first item whose isEnabled() is true.
     */
    public void setItems(List<? extends Displayable> items) {
        this.items.clear();
        if (items != null && !items.isEmpty()) {
            this.items.addAll(items);
        }
        for (int i = 0; i < this.items.size(); i++) {
            if (((Displayable) this.items.get(i)).isEnabled()) {
                listView.setSelection(i);
                break;
            }
        }
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    public void setConfirmText(String text) {
        doneTv.setText(text);
    }

    /**
     * Only scrolls the list; no item's selected flag changes.
     */
    public void setSelection(int position) {
        listView.setSelection(position);
    }

    /**
     * Marks every item, deleted ones included, then redraws the rows.
     */
    private void selectAll() {
        for (int i = 0; i < items.size(); i++) {
            ((Displayable) items.get(i)).setSelected(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Unmarks every item, deleted ones included, and redraws the rows.
     */
    public void clearSelection() {
        for (int i = 0; i < items.size(); i++) {
            ((Displayable) items.get(i)).setSelected(false);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns a new list of the items whose isEnabled() is true, ordered by ascending id through
     * LongUtils.compareLongs; it is empty when none qualify.
     */
    private List<Displayable> getSelectedItems() {
        List<Displayable> list = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Displayable d = (Displayable) items.get(i);
            if (!d.isEnabled())
                continue;

            list.add(d);
        }

        if (!list.isEmpty()) {
            Collections.sort(list, new Comparator<Displayable>() {
                @Override
                public int compare(Displayable o1, Displayable o2) {
                    return LongUtils.compareLongs(o1.getId(), o2.getId());
                }
            });
        }
        return list;
    }

    /**
     * Counts the same items that getSelectedItems returns, so the done check and the reported list
     * always agree.
     */
    private int getSelectedCount() {
        int count = 0;
        for (int i = 0; i < items.size(); i++) {
            Displayable d = (Displayable) items.get(i);
            if (!d.isEnabled())
                continue;

            count++;
        }
        return count;
    }

    /**
     * Like setMinCount, this only recomputes the done button's visibility; the select-all label is
     * refreshed on attach.
     */
    public void setMaxCount(int count) {
        this.maxCount = count;
        doneTv.setVisibility(isSingleChoice() ? View.GONE : View.VISIBLE);
    }

    /**
     * Refreshes the select-all label once the dialog is shown, after callers have applied their
     * limits.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateSelectAllText();
    }

    /**
     * Receives a one-item list in single-choice mode, or the sorted counted items from the done
     * button.
     */
    public interface OnSelectedListener {
        void onSelected(List<Displayable> list);
    }

    private class SelectAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Positions double as ids, so an id is not tied to an item across setItems calls.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows; inflating with a null parent means the layout params of the
            // row's XML root are not applied.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.app_select_dialog_item, null);
            }
            final Displayable item = (Displayable) items.get(position);
            TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView descTv = (TextView) convertView.findViewById(R.id.desc_tv);
            ImageView checkIv = (ImageView) convertView.findViewById(R.id.check_iv);
            checkIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));

            // The display name forms the main line and turns bold for selected items; getName()
            // feeds the secondary line, which is hidden when empty.
            String prefix = item.getDisplayName(getContext());
            if (!item.isSelected()) {
                nameTv.setText(prefix);
            } else {
                SpannableString ss = new SpannableString(prefix);
                SpanUtils.setStyleSpan(ss, 0, ss.length(), Typeface.BOLD);
                nameTv.setText(ss);
            }

            if (TextUtils.isEmpty(item.getName())) {
                descTv.setVisibility(View.GONE);
            } else {
                descTv.setVisibility(View.VISIBLE);
                descTv.setText(item.getName());
            }

            // Deleted items get no click listener, so their rows ignore taps.
            convertView.setOnClickListener(item.isDeleted() ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Single choice skips the min and max checks and reports just this item before
                    // closing.
                    if (isSingleChoice()) {
                        selectOnly(item);
                        if (listener != null) {
                            List<Displayable> l = new ArrayList<>();
                            l.add(item);
                            listener.onSelected(l);
                        }
                        dismiss();
                    } else {
                        // After the flag changes, the label and the rows are refreshed so the bold
                        // name and check icon follow it.
                        item.setSelected(!item.isEnabled());
                        updateSelectAllText();
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            if (isSingleChoice()) {
                checkIv.setVisibility(View.GONE);
            } else {
                checkIv.setVisibility(View.VISIBLE);
            }

            // Chooses between two checkbox drawables based on isEnabled().
            checkIv.setImageResource(item.isEnabled() ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);

            // These calls override the filter set near the top, greying out the name and icon of
            // deleted items.
            if (item.isDeleted()) {
                nameTv.setTextColor(getContext().getResources().getColor(R.color.skin_content_foreground_hint));
                checkIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_hint));
            } else {
                nameTv.setTextColor(getContext().getResources().getColor(R.color.skin_content_foreground));
                checkIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));
            }

            return convertView;
        }

    }
}
