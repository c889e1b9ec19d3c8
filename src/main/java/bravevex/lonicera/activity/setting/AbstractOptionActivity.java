/*
 * Base screen for settings pages that show a list of options, each with a name, an optional note
 * and an optional check mark. A subclass supplies the title and fills options in loadOptions. It
 * may also add a footer hint, limit toggling through isToggleAllowed, and adjust the ListView in
 * onListViewReady before the adapter is attached. onPageRefresh clears and reloads the options and
 * hides the list when none are loaded. Tapping a checkable row flips its checked state first and
 * then calls the row's OptionClickListener, so the listener sees the new value.
 */
package bravevex.lonicera.activity.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.util.DensityUtils;

public abstract class AbstractOptionActivity extends TitleActivity {

    private ListView optionListView;
    private BaseAdapter adapter;
    /**
     * Rebuilt by loadOptions on each refresh. Subclasses add to it, and the adapter reads it
     * directly.
     */
    protected List<OptionItem> options = new ArrayList<>();

    /**
     * Order matters here: the subclass hook and the footer run before setAdapter, because ListView
     * on older Android versions rejects addFooterView once an adapter is set.
     */
    private void initViews() {
        setTitleText(getOptionTitle());
        setMoreEnabled(false);

        optionListView = (ListView) findViewById(R.id.options_lv);

        onListViewReady(optionListView);

        // A null or empty hint adds no footer.
        String footerHint = getFooterHint();
        if (!TextUtils.isEmpty(footerHint)) {
            View footerView = LayoutInflater.from(this).inflate(R.layout.setting_option_list_footer, null);
            TextView hintTv = (TextView) footerView.findViewById(R.id.hint_tv);
            hintTv.setText(footerHint);
            optionListView.addFooterView(footerView);
        }

        adapter = new OptionAdapter();
        optionListView.setAdapter(adapter);
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Clearing first keeps repeated refreshes from piling up duplicate rows, since loadOptions
        // only adds.
        options.clear();
        loadOptions();

        // With no options the whole list, including any footer, is hidden rather than shown empty.
        if (options.isEmpty()) {
            optionListView.setVisibility(View.GONE);
        } else {
            optionListView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    public abstract String getOptionTitle();

    /**
     * Called on each refresh after options has been cleared. Implementations add their OptionItems
     * to options.
     */
    public abstract void loadOptions();

    protected String getFooterHint() {
        return null;
    }

    /**
     * When this returns false, tapping an unchecked checkable row does nothing at all: no toggle
     * and no listener call. Checked rows can still be unchecked.
     */
    public boolean isToggleAllowed() {
        return true;
    }

    /**
     * Runs once during view setup, before any footer is added and before the adapter is set.
     */
    protected void onListViewReady(ListView listView) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_option);

        initViews();
    }

    /**
     * Fields not passed to a constructor start out false or null and are set directly. For
     * example, highlighted shows the new badge and disabled greys out the row.
     */
    public static class OptionItem {
        public String name;
        public String note;
        public boolean checkable;
        public boolean checked;
        public boolean checkVisible;
        public boolean highlighted;
        public boolean disabled;
        public boolean readOnly;
        public OptionClickListener listener;

        /**
         * Leaves checkVisible false, so the check mark shows only when checkable is true.
         */
        public OptionItem(String name, String note, boolean checkable, boolean checked, OptionClickListener clickListener) {
            this.name = name;
            this.note = note;
            this.checkable = checkable;
            this.checked = checked;
            this.listener = clickListener;
        }

        public OptionItem(String name, String note, boolean checkable, boolean checked, boolean checkVisible, OptionClickListener clickListener) {
            this.name = name;
            this.note = note;
            this.checkable = checkable;
            this.checked = checked;
            this.checkVisible = checkVisible;
            this.listener = clickListener;
        }

        /**
         * Returns this so it can be chained onto the constructor call.
         */
        public OptionItem setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
            return this;
        }

    }

    /**
     * Also called for read-only checkable rows, whose checked state the tap leaves unchanged.
     */
    public interface OptionClickListener {
        void onItemClick(View view, OptionItem item);
    }

    private class OptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return options.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when there is no recycled view. Each property below is set on every
            // bind, because a reused view carries the previous row's state.
            if (convertView == null) {
                convertView = LayoutInflater.from(AbstractOptionActivity.this).inflate(R.layout.setting_options_list_item, null);
            }

            final TextView nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            TextView newTv = (TextView) convertView.findViewById(R.id.new_tv);
            TextView noteTv = (TextView) convertView.findViewById(R.id.note_tv);
            final ImageView checkIv = (ImageView) convertView.findViewById(R.id.check_iv);
            final OptionItem item = options.get(position);
            nameTv.setText(item.name);
            noteTv.setText(item.note);
            // Starts from the normal tint, since a recycled view may still carry the hint tint of
            // a read-only or disabled row.
            checkIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));

            if (item.highlighted) {
                newTv.setVisibility(View.VISIBLE);
            } else {
                newTv.setVisibility(View.GONE);
            }

            if (TextUtils.isEmpty(item.note)) {
                noteTv.setVisibility(View.GONE);
                convertView.setPadding(0, DensityUtils.dpToPx(getApplicationContext(), 6), 0, DensityUtils.dpToPx(getApplicationContext(), 6));
            } else {
                noteTv.setVisibility(View.VISIBLE);
                convertView.setPadding(0, DensityUtils.dpToPx(getApplicationContext(), 0), 0, DensityUtils.dpToPx(getApplicationContext(), 0));
            }

            // checkVisible shows the mark on a row that tapping does not toggle. Only checkable
            // rows change checked on click.
            if (item.checkable || item.checkVisible) {
                checkIv.setVisibility(View.VISIBLE);
            } else {
                checkIv.setVisibility(View.GONE);
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (item.checkable) {
                        // Example: with isToggleAllowed() false and item.checked false, the method
                        // returns here, so the row stays unchecked and the listener is skipped.
                        // With item.checked true, the tap goes on and unchecks it.
                        if (!item.checked && !isToggleAllowed()) {
                            return;
                        }
                        // A read-only row keeps its state and only turns its mark to the hint
                        // colour. The listener below still runs.
                        if (item.readOnly) {
                            checkIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
                        } else {
                            item.checked = !item.checked;
                            checkIv.setImageResource(item.checked ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
                        }
                    }

                    if (item.listener != null) {
                        item.listener.onItemClick(v, item);
                    }
                    // Rebinds every row. getView then redraws this row's mark from item.checked,
                    // which replaces the image set above.
                    adapter.notifyDataSetChanged();
                }
            });

            // The image follows the stored checked state on every bind, including the rebind that
            // a click triggers.
            if (item.checkable || item.checkVisible) {
                checkIv.setImageResource(item.checked ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
                if (item.readOnly) {
                    checkIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
                }
            }

            // A disabled row view does not deliver clicks, and its name, note and mark all take
            // the hint colour.
            if (item.disabled) {
                convertView.setEnabled(false);
                nameTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
                noteTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
                checkIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground_hint));
            } else {
                // Colours are set in both branches because recycled views keep whatever the
                // previous row used.
                convertView.setEnabled(true);
                nameTv.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                noteTv.setTextColor(getResources().getColor(R.color.skin_content_foreground_secondary));
                // a read-only checkable item keeps its hint tint
                if (!(item.readOnly && item.checkable)) {
                    checkIv.setColorFilter(getResources().getColor(R.color.skin_content_foreground));
                }
            }

            return convertView;
        }
    }

}
