/*
 * Builds a grouped settings screen from a list of SettingItem records that a subclass fills in
 * addItems. refreshGroups empties the list and the GroupingView, asks the subclass to add items
 * again, copies each item plus the pairs and values maps into the view, then notifies it. A tap on
 * a view row is matched back to the item with the same group and id; its listener runs and the
 * whole screen is rebuilt, so labels show whatever the listener changed. Items live only between
 * rebuilds, while the pairs and values maps persist across them.
 */
package bravevex.lonicera.activity.setting;


import bravevex.lonicera.R;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.GroupingView;

import bravevex.lonicera.util.StringUtils;

/**
 * 设置页面基类
 */
public abstract class BaseSettingActivity extends TitleActivity {
	/**
	 * Rebuilt from scratch on every refreshGroups; look-ups match on both group and id, and the
	 * first match wins if a pair repeats.
	 */
	public final List<SettingItem> items = new ArrayList<>();
	public final Map<Integer, Integer> pairs = new HashMap<>();
	/**
	 * Kept across rebuilds and copied into the view on each refreshGroups; nothing here clears it.
	 */
	public final Map<Integer, Object> values = new HashMap<>();

	public GroupingView groupingView;


	public void putValue(int id, int value) {
		values.put(id, value);
	}

	public abstract Object getTitleText();

	public abstract void addItems();

	/**
	 * Title and summary go through StringUtils.toText with this activity, so callers may pass a
	 * resource id or text; the item is only stored and reaches the view on the next refreshGroups.
	 */
	public void addItem(int group, int id, Object title, Object summary, Object value, OnItemClickListener listener) {
		items.add(new SettingItem(group, id, StringUtils.toText(this, title), StringUtils.toText(this, summary), value, listener));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_grouping);
		initGroupingView();
	}

	private void initGroupingView() {
		setTitleActionVisible(false);
		Object titleText = getTitleText();
		setTitleText(StringUtils.toText(this, titleText));
		groupingView = (GroupingView) findViewById(R.id.setting_groups);
		groupingView.setActivity(this);
		groupingView.setShowHelp(true);
		groupingView.setSwitchNotChanged(true);
		groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
			@Override
			public void onItemClick(GroupingView.GroupingItem item) {
				if (items.isEmpty()) {
					return;
				}
				for (final SettingItem settingItem : items) {
					if (settingItem.group != item.groupId) {
						continue;
					}

					// Only an item whose group and id both match is handled, and the loop stops at
					// the first one; a match without a listener is ignored and causes no rebuild.
					if (settingItem.id == item.itemId) {

						if (settingItem.listener != null) {
							settingItem.listener.onItemClick(groupingView, settingItem);
							// Rebuild after the listener so changed settings show up;
							// refreshGroups replaces the contents of items, which is why the loop
							// breaks right after instead of iterating further.
							refreshGroups();
						}
						break;
					}
				}
			}
		});
	}

	private void refreshGroups() {
		items.clear();
		groupingView.clearItems();
		addItems();
		if (!items.isEmpty()) {
			for (SettingItem settingItem : items) {
				// The view gets no listener of its own; clicks are routed through the grouping
				// listener set in initGroupingView.
				groupingView.addItem(settingItem.group, settingItem.id, settingItem.title, settingItem.summary, settingItem.value, null);
				// The checked flag comes from setItemChecked calls made inside addItems, since the
				// list was just rebuilt.
				groupingView.setItemChecked(settingItem.group, settingItem.id, settingItem.checked);
			}
		}
		for (Map.Entry<Integer, Integer> entry : pairs.entrySet()) {
			groupingView.putPair(entry.getKey(), entry.getValue());
		}
		for (Map.Entry<Integer, Object> entry : values.entrySet()) {
			groupingView.putValue(entry.getKey(), entry.getValue());
		}
		groupingView.notifyChanged();
	}

	public void setFooter(Object value) {
		groupingView.setFooter(StringUtils.toText(this, value));
	}

	@Override
	public void refresh() {
		super.refresh();
		refreshGroups();
	}

	/**
	 * Changes only the stored item, which the view sees on the next refreshGroups; it must run
	 * after addItem for that group and id, otherwise no item matches and nothing changes.
	 */
	public void setItemChecked(int group, int id, boolean checked) {
		if (items.isEmpty()) {
			return;
		}
		for (SettingItem item : items) {
			if (item.group != group) {
				continue;
			}

			if (item.id == id) {
				item.checked = checked;
				break;
			}
		}
	}

	public static class SettingItem {
		public int group;
		public int id;
		public String title;
		public String summary;
		public Object value;
		public OnItemClickListener listener;
		public boolean checked;

		public SettingItem(int group, int id, String title, String summary, Object value, OnItemClickListener listener) {
			this.group = group;
			this.id = id;
			this.title = title;
			this.summary = summary;
			this.value = value;
			this.listener = listener;
		}
	}

	public interface OnItemClickListener {


		public void onItemClick(GroupingView view, SettingItem settingItem);
	}

}
