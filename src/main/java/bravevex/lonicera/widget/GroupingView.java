/*
 * Builds a settings-style list of grouped rows from an in-memory model of Group and Item objects
 * keyed by integer ids. Callers fill the model through addItem, putItem and the setGroup/setItem
 * methods, which only change fields, then call render. render discards all child views and
 * rebuilds them: for each shown group an optional header text, a block of rows separated by
 * dividers and an optional note below, then an overall footer. Each row's widget is chosen by the
 * runtime type of its value, and user edits are written back into the Item before the
 * value-changed or click listener is told.
 */
package bravevex.lonicera.widget;


import bravevex.lonicera.R;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.widget.bottomnav.DotView;

import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.StringUtils;

/**
 * 分组视图
 *
 */
public class GroupingView extends LinearLayout {

    /**
     * Insertion-ordered, so groups render in the order their ids were first added, not in numeric
     * order; a group created by setGroupTitle before any item keeps that earlier slot.
     */
    public final Map<Integer, Group> groups = new LinkedHashMap<>();

    /**
     * Used as the context for header, note and footer views and for the tip dialog, so it should
     * be set before render whenever any of these will appear.
     */
    public BaseActivity activity;
    public String footer;
    public OnGroupingItemClickListener groupingItemClickListener;
    public OnItemValueChangedListener onItemValueChangedListener;
    /**
     * When true a row's subtitle is shown inline under its title; when false it is hidden behind a
     * help icon that opens it in a tip dialog.
     */
    public boolean showHelp;

    /**
     * When true, toggling a switch row does not change the item's value: the switch is flipped
     * back and the toggle is reported as a row click instead.
     */
    public boolean switchNotChanged;

    public GroupingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setOnGroupingItemClickListener(OnGroupingItemClickListener groupingItemClickListener) {
        this.groupingItemClickListener = groupingItemClickListener;
    }

    public void setOnItemValueChangedListener(OnItemValueChangedListener onItemValueChangedListener) {
        this.onItemValueChangedListener = onItemValueChangedListener;
    }

    public void setShowHelp(boolean showHelp) {
        this.showHelp = showHelp;
    }

    public void setSwitchNotChanged(boolean switchNotChanged) {
        this.switchNotChanged = switchNotChanged;
    }

    /**
     * Rebuilds from the model each time, so changes made through the setters appear only after the
     * next call. A group is skipped when it is collapsed, has no items or has all of its items
     * hidden. first is cleared only after a group is actually added, so the first group shown gets
     * no top spacing even if earlier groups were skipped.
     */
    public void render() {
        removeAllViews();
        if (groups.isEmpty()) {
            return;
        }

        boolean first = true;
        for (Group group : groups.values()) {
            if (group.collapsed || group.isEmpty()) {
                continue;
            }

            // Row views are built before the group container, so a group whose items are all
            // hidden adds nothing, not even its header.
            List<View> itemViews = new ArrayList<>();
            for (Item item : group.items.values()) {
                if (item.hidden) {
                    continue;
                }
                View itemView = createItemView(item);
                itemViews.add(itemView);
            }
            if (itemViews.isEmpty()) {
                continue;
            }

            ViewGroup groupLayout = createGroupLayout(first, group);
            // The header goes before the block; when it exists the block gets no top margin,
            // because the header's own padding provides the gap.
            if (!TextUtils.isEmpty(group.footer)) {
                addView(createGroupHeaderView(first, group));
            }

            // A divider goes only between rows, so n rows get n - 1 dividers; three visible rows
            // give row, divider, row, divider, row.
            for (int i = 0; i < itemViews.size(); i++) {
                if (i > 0) {
                    groupLayout.addView(createDivider());
                }
                groupLayout.addView(itemViews.get(i));
            }
            addView(groupLayout);

            if (!TextUtils.isEmpty(group.title)) {
                addView(createGroupNoteView(group));
            }
            first = false;
        }

        // The whole-view footer comes after all groups, is inflated from the activity and is
        // padded 16dp on every side.
        if (!TextUtils.isEmpty(footer)) {
            TextView view = (TextView) LayoutInflater.from(activity).inflate(R.layout.settings_foot_tip, null, false);
            int padding = DensityUtils.dpToPx(activity, 16f);
            view.setTextColor(getResources().getColor(R.color.notedTextColor));
            view.setPadding(padding, padding, padding, padding);
            view.setText(footer);
            addView(view);
        }
    }

    /**
     * Collapse and expand both ignore unknown ids and only set the flag; a collapsed group keeps
     * its items and reappears on the next render after expandGroup.
     */
    public void collapseGroup(int groupId) {
        Group group = groups.get(groupId);
        if (group == null) {
            return;
        }
        group.collapsed = true;
    }

    public void expandGroup(int groupId) {
        Group group = groups.get(groupId);
        if (group == null) {
            return;
        }
        group.collapsed = false;
    }

    /**
     * Creates the group if it is absent, unlike the item setters, which ignore unknown ids; the
     * title is converted to text through StringUtils.toText with the view's context.
     */
    public void setGroupTitle(int groupId, Object title) {
        Group group = groups.get(groupId);
        if (group == null) {
            group = new Group(groupId);
            groups.put(groupId, group);
        }
        group.setTitle(StringUtils.toText(getContext(), title));
    }

    public void setGroupFooter(int groupId, String footer) {
        Group group = groups.get(groupId);
        if (group == null) {
            group = new Group(groupId);
            groups.put(groupId, group);
        }
        group.setFooter(footer);
    }

    /**
     * Resource id 0 becomes an empty string through getResString, which render treats as no
     * header.
     */
    public void setGroupFooter(int groupId, int footerRes) {
        Group group = groups.get(groupId);
        if (group == null) {
            group = new Group(groupId);
            groups.put(groupId, group);
        }
        group.setFooter(getResString(footerRes));
    }

    public void hideItem(int groupId, int itemId) {
        Item item = getItem(groupId, itemId);
        if (item == null) {
            return;
        }
        item.hidden = true;
    }

    /**
     * The range is inclusive: hideItems(1, 3, 5) hides items 3, 4 and 5 of group 1 and skips ids
     * that have no item; nothing happens when the start is greater than the end.
     */
    public void hideItems(int groupId, int itemStartId, int itemEndId) {
        for (; itemStartId <= itemEndId; itemStartId++) {
            hideItem(groupId, itemStartId);
        }
    }

    public void showItem(int groupId, int itemId) {
        Item item = getItem(groupId, itemId);
        if (item == null) {
            return;
        }
        item.hidden = false;
    }

    /**
     * Follows the same inclusive range rule as hideItems; ids without an item are skipped.
     */
    public void showItems(int groupId, int itemStartId, int itemEndId) {
        for (; itemStartId <= itemEndId; itemStartId++) {
            showItem(groupId, itemStartId);
        }
    }

    /**
     * The item setters only update the model and do nothing for an unknown group or item id; the
     * row changes after the next render.
     */
    public void setItemText(int groupId, int itemId, Object text) {
        Item item = getItem(groupId, itemId);
        if (item == null) {
            return;
        }
        item.title = StringUtils.toText(getContext(), text);
    }

    public void setItemNote(int groupId, int itemId, Object note) {
        Item item = getItem(groupId, itemId);
        if (item == null) {
            return;
        }
        item.note = StringUtils.toText(getContext(), note);
    }

    public void setItemDotVisible(int groupId, int itemId, boolean dotVisible) {
        Item item = getItem(groupId, itemId);
        if (item == null) {
            return;
        }
        item.dotVisible = dotVisible;
    }

    public void setItemHint(int groupId, int itemId, Object hint) {
        Item item = getItem(groupId, itemId);
        if (item == null) {
            return;
        }
        item.hint = StringUtils.toText(getContext(), hint);
    }

    /**
     * The runtime type of the new value decides which widget the row gets on the next render.
     */
    public void setItemValue(int groupId, int itemId, Object value) {
        Item item = getItem(groupId, itemId);
        if (item == null) {
            return;
        }
        item.value = value;
    }

    /**
     * Builds an Item whose hidden and dotVisible flags start false; title, subtitle and hint go
     * through StringUtils.toText, while the value is kept as given.
     */
    public void addItem(int groupId, int itemId, Object title, Object subtitle, Object value, Object hint) {
        putItem(new Item(groupId, itemId,
                StringUtils.toText(getContext(), title),
                StringUtils.toText(getContext(), subtitle),
                value,
                StringUtils.toText(getContext(), hint)));
    }

    /**
     * Creates the group on first use. An item whose itemId is already in the group replaces the
     * old one but keeps its position, since LinkedHashMap keeps the order when a key is put again.
     */
    public void putItem(Item item) {
        Group group = groups.get(item.groupId);
        if (group == null) {
            group = new Group(item.groupId);
            groups.put(item.groupId, group);
        }
        group.putItem(item);
    }

    /**
     * Returns null when either the group or the item id is unknown.
     */
    public Item getItem(int groupId, int itemId) {
        Group group = groups.get(groupId);
        if (group == null) {
            return null;
        }

        return group.getItem(itemId);
    }

    /**
     * Looks up the image inside the view built for the item by the most recent render, so it is
     * null until a row view has been made for that item.
     */
    public ImageView getItemImageView(int groupId, int itemId) {
        Item item = getItem(groupId, itemId);
        if (item == null) {
            return null;
        }
        if (item.view == null) {
            return null;
        }
        return item.view.findViewById(R.id.itemImageView);
    }

    /**
     * An unknown item yields an empty string rather than null.
     */
    public String getItemTitle(int groupId, int itemId) {
        Item item = getItem(groupId, itemId);
        if (item == null) {
            return "";
        }
        return item.title;
    }

    /**
     * Drops all groups and items but leaves the existing child views in place until render is
     * called again.
     */
    public void clearGroups() {
        groups.clear();
    }

    /**
     * Id 0 is not a valid resource id, so it maps to an empty string instead of a lookup.
     */
    public final String getResString(int resId) {
        if (resId == 0) {
            return "";
        }
        return getContext().getString(resId);
    }

    /**
     * Every group block after the first gets a 16dp top margin unless it has a header, whose
     * padding takes over the spacing.
     */
    public final ViewGroup createGroupLayout(boolean first, Group group) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.block_bg1);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (!first && TextUtils.isEmpty(group.footer)) {
            layoutParams.topMargin = DensityUtils.dpToPx(getContext(), 16f);
        }
        layout.setLayoutParams(layoutParams);
        return layout;
    }

    /**
     * Top padding is 0 for the first group and 16dp otherwise, and bottom padding is half of 16dp;
     * at 2x density that gives 32px sides and a 16px bottom.
     */
    public final View createGroupHeaderView(boolean firstGroup, Group group) {
        TextView view = new TextView(activity);
        int padding = DensityUtils.dpToPx(activity, 16f);
        view.setPadding(padding,
                firstGroup ? 0 : padding,
                padding,
                padding / 2);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.note_size));
        view.setTextColor(activity.getResources().getColor(R.color.notedTextColor));
        view.setText(group.footer);
        return view;
    }

    /**
     * Sits below the group block with 8dp (half of 16dp) top padding and none at the bottom.
     */
    public final View createGroupNoteView(Group group) {
        TextView view = new TextView(activity);
        int padding = DensityUtils.dpToPx(activity, 16f);
        view.setPadding(padding,
                padding / 2,
                padding,
                0);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.note_size));
        view.setTextColor(activity.getResources().getColor(R.color.notedTextColor));
        view.setText(group.title);
        return view;
    }


    /**
     * The divider height comes from the linear_divider_width dimension, and it is inset 16dp from
     * both edges.
     */
    public final View createDivider() {
        View view = new View(getContext());
        LayoutParams dividerLp = new LayoutParams(LayoutParams.MATCH_PARENT,
                getContext().getResources().getDimensionPixelSize(R.dimen.linear_divider_width));
        dividerLp.leftMargin = DensityUtils.dpToPx(getContext(), 16f);
        dividerLp.rightMargin = DensityUtils.dpToPx(getContext(), 16f);
        view.setLayoutParams(dividerLp);
        view.setBackgroundColor(getContext().getResources().getColor(R.color.divider));
        return view;
    }

    /**
     * Also stores the new view on item.view, replacing any earlier one, so getItemImageView sees
     * the latest row.
     */
    public final View createItemView(Item item) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.grouping_view_item, null);
        item.view = view;

        DotView dotView = view.findViewById(R.id.itemDotView);
        dotView.setColor(getResources().getColor(R.color.dotColor));
        if (item.dotVisible) {
            dotView.setVisibility(View.VISIBLE);
        } else {
            dotView.setVisibility(View.GONE);
        }

        TextView textView = view.findViewById(R.id.itemTextView);
        TextView noteView = view.findViewById(R.id.itemNoteView);
        ImageView helpView = view.findViewById(R.id.itemHelpView);
        TextView valueView = view.findViewById(R.id.itemValueView);
        SwitchCompat valueSwitch = view.findViewById(R.id.itemSwitch);
        LinearLayout imageContainer = view.findViewById(R.id.imageContainer);
        ImageView imageView = view.findViewById(R.id.itemImageView);
        LinearLayout itemCheckLayout = view.findViewById(R.id.itemCheckLayout);
        TextView checkLeftView = view.findViewById(R.id.checkLeftView);
        TextView checkRightView = view.findViewById(R.id.checkRightView);

        valueSwitch.setThumbDrawable(DrawableFactory.createSwitchThumb(getContext()));
        valueSwitch.setTrackDrawable(DrawableFactory.createSwitchTrack(getContext()));


        DateFieldsView dateFieldsView = view.findViewById(R.id.itemDateFieldsView);
        dateFieldsView.setActivity(this.activity);
        dateFieldsView.setTextSize(R.dimen.content_size);

        textView.setText(item.title);

        // With no subtitle, both the help icon and the note line are hidden.
        if (TextUtils.isEmpty(item.subtitle)) {
            helpView.setVisibility(GONE);
            noteView.setVisibility(GONE);
        } else {
            if (!showHelp) {
                helpView.setVisibility(VISIBLE);
                noteView.setVisibility(GONE);
                helpView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        activity.showTipDialog(item.subtitle);
                    }
                });
            } else {
                helpView.setVisibility(GONE);
                noteView.setVisibility(VISIBLE);
                noteView.setText(item.subtitle);
            }
        }

        // The note fills the note line only when the subtitle is not already using it, so an
        // inline subtitle keeps the note from showing.
        if (noteView.getVisibility() == GONE && !TextUtils.isEmpty(item.note)) {
            noteView.setVisibility(VISIBLE);
            noteView.setText(item.note);
        }

        // All value widgets are hidden first, and exactly one, chosen by the value's type, is
        // shown below.
        itemCheckLayout.setVisibility(View.GONE);
        valueSwitch.setVisibility(View.GONE);
        valueView.setVisibility(View.GONE);
        dateFieldsView.setVisibility(View.GONE);
        imageContainer.setVisibility(View.GONE);
        // A Boolean value gets a switch set to the current value.
        if (item.value instanceof Boolean) {
            valueSwitch.setVisibility(View.VISIBLE);
            valueSwitch.setChecked((boolean) item.value);
            valueSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Normal mode stores the new state on the item before notifying, so the
                    // listener reads the updated value.
                    if (!switchNotChanged) {
                        item.value = isChecked;
                        if (onItemValueChangedListener != null) {
                            onItemValueChangedListener.onItemValueChanged(item);
                        }
                    } else {
                        // Reverts the visible state and reports a click, leaving item.value
                        // unchanged.
                        valueSwitch.setChecked(!isChecked);
                        if (groupingItemClickListener != null) {
                            groupingItemClickListener.onItemClick(item);
                        }
                    }
                }
            });
        } else if (item.value instanceof DateFilter) {
            // DateFilter rows shrink the right padding to 2dp, and further down they get no row
            // click listener, so the date fields are their only input.
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), DensityUtils.dpToPx(getContext(), 2f), view.getPaddingBottom());
            dateFieldsView.setVisibility(View.VISIBLE);
            dateFieldsView.setDateFields(((DateFilter) item.value));
            dateFieldsView.setOnValueListener(new DateFieldsView.ValueListener() {
                @Override
                public void onValueChanged(DateFieldsView view, DateFilter dateFields) {
                    // Edited date fields replace the item's value before the listener runs.
                    item.value = dateFields;
                    if (onItemValueChangedListener != null) {
                        onItemValueChangedListener.onItemValueChanged(item);
                    }
                }
            });
        } else if (item.value instanceof Drawable) {
            imageContainer.setVisibility(View.VISIBLE);
            imageView.setImageDrawable((Drawable) item.value);
        } else if (item.value instanceof CheckItem) {
            // CheckItem rows show a two-option selector and drop the row's background.
            itemCheckLayout.setVisibility(View.VISIBLE);
            view.setBackground(null);

            CheckItem checkItem = (CheckItem) item.value;
            checkLeftView.setText(checkItem.getLeftText());
            checkRightView.setText(checkItem.getRightText());

            int selectTextColor = getResources().getColor(R.color.statusBarBackgroundColor);
            int selectBackgroundColor = getResources().getColor(R.color.primaryColor);
            int unselectTextColor = getResources().getColor(R.color.primaryDarkColor);
            // The checked side gets the rounded primary-color background, and the other side gets
            // plain text in the dark color, so exactly one side is highlighted.
            if (checkItem.isLeftChecked()) {
                checkLeftView.setTextColor(selectTextColor);
                checkLeftView.setBackground(DrawableFactory.createRoundedDrawable(getContext(), selectBackgroundColor, 32));
                checkRightView.setTextColor(unselectTextColor);
                checkRightView.setBackground(null);
            } else {
                checkRightView.setTextColor(selectTextColor);
                checkRightView.setBackground(DrawableFactory.createRoundedDrawable(getContext(), selectBackgroundColor, 32));
                checkLeftView.setTextColor(unselectTextColor);
                checkLeftView.setBackground(null);
            }

        } else {
            // Any other value, including null or a String, is shown as text; null leaves the text
            // empty so that the hint shows.
            valueView.setVisibility(View.VISIBLE);
            valueView.setHint(item.hint);
            valueView.setText(item.value == null ? null : String.valueOf(item.value));
        }
        // Every row except DateFilter rows forwards taps on the row to the click listener, if one
        // is set.
        if (!(item.value instanceof DateFilter)) {
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    if (groupingItemClickListener != null) {
                        groupingItemClickListener.onItemClick(item);
                    }
                }
            });
        }
        return view;
    }

    /**
     * The row model; hidden and dotVisible start false, and view holds the last row view built for
     * it.
     */
    public static class Item {
        public int groupId;
        public int itemId;
        public String title;
        public String subtitle;
        public String note;
        public String hint;
        public Object value;
        public View view;
        public boolean hidden = false;
        public boolean dotVisible = false;

        public Item(int groupId, int itemId, String title, String subtitle, Object value, String hint) {
            this.groupId = groupId;
            this.itemId = itemId;
            this.title = title;
            this.subtitle = subtitle;
            this.value = value;
            this.hint = hint;
        }


        /**
         * Equality uses only groupId and itemId, so two items with the same ids are equal whatever
         * their text or value; hashCode follows the same two fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Item item = (Item) o;
            return groupId == item.groupId && itemId == item.itemId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(groupId, itemId);
        }
    }

    public interface OnGroupingItemClickListener {

        void onItemClick(Item item);
    }

    public interface OnItemValueChangedListener {

        void onItemValueChanged(Item item);
    }

    /**
     * items stays null until the first putItem, and isEmpty covers both a null map and an empty
     * one.
     */
    public static class Group {
        public final int groupId;
        public boolean collapsed = false;
        public Map<Integer, Item> items;
        public String title;//分组标题，在分组的最底部显示
        public String footer;//分组的页脚文本，在分组的最顶部显示


        public Group(int groupId) {
            this.groupId = groupId;
        }

        public void putItem(Item item) {
            if (items == null) {
                items = new LinkedHashMap<>();
            }
            items.put(item.itemId, item);
        }

        /**
         * Returns null when the group has no items or no item with this id.
         */
        public Item getItem(int itemId) {
            if (isEmpty()) {
                return null;
            }
            return items.get(itemId);
        }


        public boolean isEmpty() {
            return items == null || items.isEmpty();
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setFooter(String footer) {
            this.footer = footer;
        }

    }
}
