/*
 * Shows a two-level list in a dialog, where each group may carry a list of child items, and hands
 * the chosen items to an OnSelectListener. setData fills both the ordered groups list and the
 * groupChildren map, which GroupListAdapter reads to build rows. Taps write selection through
 * setSelected, while counts, check marks and results read it back through isEnabled. With minCount
 * and maxCount both 1 the dialog acts as single choice and commits on the first tap; otherwise a
 * done button checks the count bounds and a header action toggles select-all.
 */
package bravevex.lonicera.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.datefilter.range.FilterItem;
import bravevex.lonicera.model.Displayable;
import bravevex.lonicera.util.LongUtils;

public class MultiSelectDialog2 extends WideTitleDialog {

    private String title;
    /**
     * Groups in display order, indexed by adapter group position; holds the same keys as
     * groupChildren.
     */
    private List<Object> groups = new ArrayList<>();
    /**
     * LinkedHashMap keeps insertion order, so the walks in selectAll, getSelectedItems and the
     * rest follow the groups list. A null or empty list means the group has no children.
     */
    private Map<Displayable, List<? extends Displayable>> groupChildren = new LinkedHashMap<>();
    private ExpandableListView listView;
    private BaseExpandableListAdapter adapter;

    private OnSelectListener selectListener;
    private TextView selectAllTv;
    private TextView doneTv;

    /**
     * Bounds checked by the done button; minCount and maxCount both 1 switch on single choice.
     */
    private int minCount = 1;
    private int maxCount = Integer.MAX_VALUE;

    public MultiSelectDialog2(BaseActivity activity) {
        super(activity);
        initViews();
    }

    /**
     * Clears every group and child and selects only displayable, compared by identity, so an equal
     * but distinct object stays unselected. It refreshes no views because the dialog is dismissed
     * right after.
     */
    private void selectOnly(Displayable displayable) {
        for (Map.Entry<Displayable, List<? extends Displayable>> entry : groupChildren.entrySet()) {
            Displayable group = entry.getKey();
            List<? extends Displayable> children = entry.getValue();

            group.setSelected(group == displayable);
            if (children == null || children.isEmpty()) {
                continue;
            }
            for (int i = 0; i < children.size(); i++) {
                Displayable child = children.get(i);
                child.setSelected(child == displayable);
            }
        }
    }

    /**
     * Shows the stored title with the live count, e.g. title "Tags" with 3 selected items becomes
     * "Tags(3)". Calls super.setTitle because this class's setTitle overrides only store the text.
     */
    private void updateTitle() {
        super.setTitle(title + "(" + getSelectedCount() + ")");
    }

    private boolean hasChildren(Displayable displayable) {
        List<? extends Displayable> children = groupChildren.get(displayable);
        if (children == null || children.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * Marks every group and child selected, then refreshes the title count and redraws the list.
     */
    private void selectAll() {
        for (Map.Entry<Displayable, List<? extends Displayable>> entry : groupChildren.entrySet()) {
            Displayable group = entry.getKey();
            List<? extends Displayable> children = entry.getValue();

            group.setSelected(true);

            if (children == null || children.isEmpty()) {
                continue;
            }
            for (int i = 0; i < children.size(); i++) {
                Displayable child = children.get(i);
                child.setSelected(true);
            }
        }

        updateTitle();
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies the group's isEnabled state, read after the caller's toggle, onto each child, so
     * ticking a group ticks all its children and unticking clears them.
     */
    private void syncChildren(Displayable group) {
        List<? extends Displayable> children = groupChildren.get(group);
        if (children == null || children.isEmpty()) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            Displayable child = children.get(i);
            child.setSelected(group.isEnabled());
        }
    }

    /**
     * Clears every group and child, then refreshes the title count and redraws the list.
     */
    private void deselectAll() {
        for (Map.Entry<Displayable, List<? extends Displayable>> entry : groupChildren.entrySet()) {
            Displayable group = entry.getKey();
            List<? extends Displayable> children = entry.getValue();

            group.setSelected(false);

            if (children == null || children.isEmpty()) {
                continue;
            }
            for (int i = 0; i < children.size(); i++) {
                Displayable child = children.get(i);
                child.setSelected(false);
            }
        }

        updateTitle();
        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        setContentView(R.layout.app_nested_select_dialog);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        doneTv = findViewById(R.id.done_tv);

        // The header action toggles as a whole: with 2 of 5 items ticked, a tap clears all 5
        // rather than filling in the rest; with none ticked it selects all. It is throttled so a
        // quick double tap doesn't undo itself.
        selectAllTv = addExpandAction(getContext().getString(R.string.com_select_all), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                if (getSelectedCount() > 0) {
                    deselectAll();
                    selectAllTv.setText(R.string.com_select_all);
                } else {
                    selectAll();
                    selectAllTv.setText(R.string.com_unselect_all);
                }
            }
        });

        listView = findViewById(R.id.list_lv);
        listView.setGroupIndicator(null);
        listView.setChildIndicator(null);
        // Returning true consumes the group click so the list does not expand or collapse on it;
        // expansion is driven by the arrow icon in getGroupView.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        adapter = new GroupListAdapter();
        listView.setAdapter(adapter);

        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the dialog just closes and no bounds are checked. With one, a
                // count below minCount or above maxCount shows a toast and keeps the dialog open;
                // otherwise the sorted selection is delivered before dismissing.
                if (selectListener != null) {
                    int selectedCount = getSelectedCount();
                    if (selectedCount < minCount) {
                        Toast.makeText(getContext(), getContext().getString(R.string.com_select_min_count, minCount), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (selectedCount > maxCount) {
                        Toast.makeText(getContext(), getContext().getString(R.string.com_select_max_count, maxCount), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    List<Displayable> selectedItems = getSelectedItems();
                    selectListener.onSelected(selectedItems);
                }
                dismiss();
            }
        });
    }

    /**
     * Hides the toggle in single choice; otherwise the label names what a tap would do: unselect
     * when anything is selected, select when nothing is.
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

    private boolean isSingleChoice() {
        return minCount == maxCount && maxCount == 1;
    }

    /**
     * Collects every group and child whose isEnabled is true, walking groups in map order, then
     * sorts the combined list by getId through LongUtils.compareLongs. Groups and children
     * therefore end up ordered by id, not by list position.
     */
    private List<Displayable> getSelectedItems() {
        List<Displayable> selectedItems = new ArrayList<>();
        for (Map.Entry<Displayable, List<? extends Displayable>> entry : groupChildren.entrySet()) {
            Displayable group = entry.getKey();
            List<? extends Displayable> children = entry.getValue();

            if (group.isEnabled()) {
                selectedItems.add(group);
            }

            if (children == null || children.isEmpty()) {
                continue;
            }
            for (int i = 0; i < children.size(); i++) {
                Displayable child = children.get(i);
                if (child.isEnabled()) {
                    selectedItems.add(child);
                }
            }
        }

        if (!selectedItems.isEmpty()) {
            Collections.sort(selectedItems, new Comparator<Displayable>() {

                @Override
                public int compare(Displayable displayable, Displayable t1) {
                    return LongUtils.compareLongs(displayable.getId(), t1.getId());
                }

            });
        }


        return selectedItems;
    }

    /**
     * Rebuilds and sorts the whole selection on each call, so its cost grows with item count; it
     * runs on every toggle and title refresh.
     */
    private int getSelectedCount() {
        List<Displayable> selectedItems = getSelectedItems();
        if (selectedItems != null && !selectedItems.isEmpty()) {
            return selectedItems.size();
        }
        return 0;
    }

    /**
     * A row tap commits and closes in this mode, so the done button is hidden. doneTv must exist,
     * which the constructor ensures.
     */
    public void setSingleChoice() {
        this.minCount = 1;
        this.maxCount = 1;
        this.doneTv.setVisibility(View.GONE);
    }

    /**
     * Shows the done button again unless minCount and maxCount still mean single choice, e.g.
     * setMinCount(0) after setSingleChoice brings the button back.
     */
    public void setMinCount(int minCount) {
        this.minCount = minCount;
        this.doneTv.setVisibility(isSingleChoice() ? View.GONE : View.VISIBLE);
    }

    /**
     * Replaces all groups and children; a null or empty map leaves the list empty. The same item
     * objects are kept, so their selection state carries into the dialog and is changed in place.
     */
    public void setData(LinkedHashMap<FilterItem, List<FilterItem>> data) {
        groups.clear();
        groupChildren.clear();
        if (data != null && !data.isEmpty()) {
            groups.addAll(data.keySet());
            groupChildren.putAll(data);
        }
        adapter.notifyDataSetChanged();
        // Scroll to the first group holding a selection and expand groups with selected children
        boolean selected = false;
        for (int i = 0; i < groups.size(); i++) {
            Displayable group = (Displayable) groups.get(i);
            // A selected group claims the scroll only if no earlier group did; it does not expand
            // itself.
            if (group.isEnabled() && !selected) {
                selected = true;
                listView.setSelection(i);
            }

            List<? extends Displayable> children = groupChildren.get(group);
            if (children == null || children.isEmpty()) {
                continue;
            }

            // Only the first selected child counts: it expands the group and scrolls there if
            // nothing earlier matched. E.g. group 0 with nothing selected and group 1 with its
            // second child selected scrolls to index 1 and expands it.
            for (int j = 0; j < children.size(); j++) {
                Displayable child = children.get(j);
                if (child.isEnabled()) {
                    if (!selected) {
                        selected = true;
                        listView.setSelection(i);
                    }
                    listView.expandGroup(i);
                    break;
                }
            }
        }
    }

    public void setOnSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    /**
     * Title and select-all label are refreshed here because setTitle and setData called before
     * show don't update them.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateTitle();
        updateSelectAllText();
    }

    /**
     * Only stores the text; updateTitle later shows it with the count appended.
     */
    @Override
    public void setTitle(int id) {
        this.title = getContext().getString(id);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Only stores the text; updateTitle shows it once the dialog is attached or the selection
        // changes.
        this.title = (String) title;
    }

    /**
     * Positions come from groups and children from groupChildren; ids are the positions, matching
     * hasStableIds returning false.
     */
    private class GroupListAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            Displayable group = (Displayable) getGroup(groupPosition);
            if (group == null) {
                return null;
            }
            List<? extends Displayable> children = groupChildren.get(group);
            if (children == null || children.isEmpty()) {
                return null;
            }
            return children.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
            // Reuses a recycled row when one is given; every icon, text and listener is set again
            // below, so nothing from the old row remains.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.app_nested_select_dialog_item, null);
            }

            Displayable child = (Displayable) getChild(groupPosition, childPosition);
            TextView nameTv = view.findViewById(R.id.name_tv);
            ImageView shiftIv = view.findViewById(R.id.shift_iv);
            ImageView arrowIv = view.findViewById(R.id.arrow_iv);
            ImageView checkIv = view.findViewById(R.id.check_iv);

            shiftIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));
            arrowIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_secondary));
            checkIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));

            nameTv.setText(child.getDescription(getContext()));
            // Child rows hide the arrow and show the shift icon; group rows do the reverse.
            arrowIv.setVisibility(View.GONE);
            shiftIv.setVisibility(View.VISIBLE);
            // Check marks are hidden in single choice, since a tap closes the dialog.
            if (isSingleChoice()) {
                checkIv.setVisibility(View.GONE);
            } else {
                checkIv.setVisibility(View.VISIBLE);
            }
            checkIv.setImageResource(child.isEnabled() ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Single choice keeps only this child selected, reports just it and closes.
                    // Multi choice toggles this child alone; its group's state is left unchanged.
                    if (isSingleChoice()) {
                        selectOnly(child);
                        if (selectListener != null) {
                            List<Displayable> list = new ArrayList<>();
                            list.add(child);
                            selectListener.onSelected(list);
                        }
                        dismiss();
                    } else {
                        child.setSelected(!child.isEnabled());
                        updateTitle();
                        updateSelectAllText();
                        adapter.notifyDataSetChanged();
                    }
                }

            });

            return view;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            Displayable group = (Displayable) getGroup(groupPosition);
            if (group == null) {
                return 0;
            }
            List<? extends Displayable> children = groupChildren.get(group);
            if (children == null || children.isEmpty()) {
                return 0;
            }
            return children.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        /**
         * Counted from the map; setData keeps this equal to groups.size(), which getGroup relies
         * on.
         */
        @Override
        public int getGroupCount() {
            return groupChildren.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.app_nested_select_dialog_item, null);
            }

            Displayable item = (Displayable) getGroup(groupPosition);
            TextView nameTv = view.findViewById(R.id.name_tv);
            ImageView shiftIv = view.findViewById(R.id.shift_iv);
            ImageView arrowIv = view.findViewById(R.id.arrow_iv);
            ImageView checkIv = view.findViewById(R.id.check_iv);

            shiftIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));
            arrowIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground_secondary));
            checkIv.setColorFilter(getContext().getResources().getColor(R.color.skin_content_foreground));

            nameTv.setText(item.getDescription(getContext()));
            if (hasChildren(item)) {
                arrowIv.setVisibility(View.VISIBLE);
                // A fresh listener is set on each bind, so it always uses this row's current
                // groupPosition.
                arrowIv.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        if (listView.isGroupExpanded(groupPosition)) {
                            listView.collapseGroup(groupPosition);
                        } else {
                            listView.expandGroup(groupPosition);
                        }
                    }
                });
                // The icon reflects whether the group is expanded at bind time.
                arrowIv.setImageResource(listView.isGroupExpanded(groupPosition) ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
            } else {
                arrowIv.setVisibility(View.GONE);
            }
            shiftIv.setVisibility(View.GONE);
            if (isSingleChoice()) {
                checkIv.setVisibility(View.GONE);
            } else {
                checkIv.setVisibility(View.VISIBLE);
            }
            checkIv.setImageResource(item.isEnabled() ? R.drawable.abc_btn_check_to_on_mtrl_015 : R.drawable.abc_btn_check_to_on_mtrl_000);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // In multi choice a group tap toggles the group, then syncChildren pushes the
                    // new state onto all its children.
                    if (isSingleChoice()) {
                        selectOnly(item);
                        if (selectListener != null) {
                            List<Displayable> list = new ArrayList<>();
                            list.add(item);
                            selectListener.onSelected(list);
                        }
                        dismiss();
                    } else {
                        item.setSelected(!item.isEnabled());
                        syncChildren(item);
                        updateTitle();
                        updateSelectAllText();
                        adapter.notifyDataSetChanged();
                    }
                }

            });

            return view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // A child is selectable only when it exists and is currently ticked.
            Displayable child = (Displayable) getChild(groupPosition, childPosition);
            if (child == null) {
                return false;
            }
            return child.isEnabled();
        }

    }

    /**
     * Receives the sorted selection from the done button, or a one-item list when single choice
     * commits on a tap.
     */
    public interface OnSelectListener {
        void onSelected(List<Displayable> selectedItems);
    }

}
