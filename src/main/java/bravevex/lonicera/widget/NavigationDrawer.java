/*
 * A navigation drawer view: a FrameLayout that inflates an ExpandableListView whose header holds a
 * background image, photo, name and email, and fills it from a list of NavigationItem groups that
 * may hold child items. Callers add items with addNavigation and change selection with
 * setSelection; both call notifyDataSetChanged on the inner adapter, which rebuilds the rows from
 * the items' public fields and then re-expands every group marked expandedByDefault. The list
 * never toggles groups itself, because its group click listener consumes every click; only a row's
 * content layout expands or collapses a group. Selection lives in each item's selected flag, which
 * the row views read for colours and backgrounds.
 */
package bravevex.lonicera.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.R;
import bravevex.lonicera.util.DensityUtils;

/**
 * 导航抽屉
 *
 */
public class NavigationDrawer extends FrameLayout {

	private TextView nameView;
	private TextView emailView;
	private ImageView headerBackground;
	private ImageView photoView;
	private LinearLayout photoLayout;

	private ExpandableListView listView;
	private BaseExpandableListAdapter adapter;

	private Typeface mediumTypeface, regularTypeface;
	private Animation expandAnimation;


	/**
	 * Zero means no selection colour has been set, so selected rows keep the default title and
	 * icon colours, though their background still switches to navigation_selected.
	 */
	private int selectedColor = 0;

	/**
	 * Top-level items in display order; a group position is an index into this list.
	 */
	private List<NavigationItem> items = new ArrayList<>();

	private Map<NavigationItem, Boolean> expandedStates = new HashMap<>();

	public NavigationDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NavigationDrawer(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		mediumTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
		regularTypeface = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Regular.ttf");
		expandAnimation = AnimationUtils.loadAnimation(context, R.anim.icon_expand);
		expandAnimation.setInterpolator(new LinearInterpolator());

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the layout's list a child of the drawer, and listView is
		// looked up from it right after.
		mInflater.inflate(R.layout.app_navigation_list_drawer_group, this, true);
		listView = findViewById(R.id.navigation_lv);

		// The header is inflated without a parent and added with addHeaderView before setAdapter,
		// an order that older ListView versions require.
		View listViewHeader = mInflater.inflate(R.layout.app_navigation_list_header, null);
		headerBackground = listViewHeader.findViewById(R.id.header_background_iv);
		photoView = listViewHeader.findViewById(R.id.photo_iv);
		nameView = listViewHeader.findViewById(R.id.name_tv);
		emailView = listViewHeader.findViewById(R.id.email_tv);
		photoLayout = listViewHeader.findViewById(R.id.photo_ll);

		nameView.setTypeface(mediumTypeface);
		emailView.setTypeface(regularTypeface);

		listView.addHeaderView(listViewHeader);
		adapter = new NavigationAdapter();
		listView.setAdapter(adapter);
		listView.setGroupIndicator(null);
		listView.setChildIndicator(null);
		// Returning true consumes group clicks, so the list never expands or collapses a group on
		// its own; expandable groups are toggled by the content layout listener set in
		// getGroupView.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
	}


	/**
	 * 设置邮箱地址
	 */
	public void setEmail(String email) {
		this.emailView.setText(email);
	}

	/**
	 * 设置邮箱地址的点击回调
	 */
	public void setEmailOnClickListener(OnClickListener listener) {
		this.emailView.setOnClickListener(listener);
	}

	/**
	 * 头部背景图的资源ID
	 */
	public void setHeaderBackgroundResource(int resId) {
		this.headerBackground.setImageResource(resId);
	}

	/**
	 * 设置用户名
	 */
	public void setName(String name) {
		this.nameView.setText(name);
	}

	/**
	 * 设置用户名的点击回调
	 */
	public void setNameOnClickListener(OnClickListener listener) {
		this.nameView.setOnClickListener(listener);
	}

	/**
	 * 设置头像的文件路径
	 */
	public void setPhotoImagePath(String path) {
		// A null or empty path is ignored and the previous photo stays; otherwise the path becomes
		// a file URI for the image view.
		if (TextUtils.isEmpty(path)) {
			return;
		}
		File imgFile = new File(path);
		photoView.setImageURI(Uri.parse(imgFile.toURI().toString()));
	}

	/**
	 * 设置头像的资源ID
	 */
	public void setPhotoImageResource(int resId) {
		this.photoView.setImageResource(resId);
	}

	/**
	 * 设置头像的URI路径
	 */
	public void setPhotoImageUri(String uri) {
		// A null or empty URI is ignored and the current photo is left unchanged.
		if (TextUtils.isEmpty(uri)) {
			return;
		}
		photoView.setImageURI(Uri.parse(uri));
	}

	/**
	 * 设置头像的点击回调
	 */
	public void setPhotoOnClickListener(OnClickListener listener) {
		this.photoView.setOnClickListener(listener);
	}

	/**
	 * 设置选中条目的颜色
	 */
	public void setSelectedColor(int color) {
		this.selectedColor = color;
	}

	/**
	 * 添加一个条目
	 */
	public void addNavigation(NavigationItem item) {
		// The item becomes the last group; the refresh also expands it if it is expandable and
		// expandedByDefault.
		items.add(item);
		adapter.notifyDataSetChanged();
	}

	/**
	 * 设置选中的条目
	 */
	public void setSelection(int groupPosition) {
		// Only the group at groupPosition ends up selected, and every other top-level item is
		// cleared while children keep their flags. A position outside the list clears the
		// selection of all groups.
		for (int i = 0; i < items.size(); i++) {
			NavigationItem item = items.get(i);
			if (i == groupPosition) {
				item.selected = true;
			} else {
				item.selected = false;
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads straight from items on every call; group and child ids are just their positions,
	 * matching hasStableIds returning false.
	 */
	private final class NavigationAdapter extends BaseExpandableListAdapter {

		@Override
		public Object getChild(final int groupPosition, final int childPosition) {
			NavigationItem item = items.get(groupPosition);
			return item.children.get(childPosition);
		}

		@Override
		public long getChildId(final int groupPosition, final int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild,
								 View convertView, final ViewGroup parent) {

			// Rows are recycled, so every property below is set on each call, including padding
			// and visibility that a group row may have changed.
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(getContext());
				convertView = mInflater.inflate(R.layout.app_navigation_list_item, null);
			}

			final NavigationItem item = (NavigationItem) getChild(groupPosition, childPosition);

			final View contentLayout = convertView.findViewById(R.id.content_ll);
			final TextView titleView = convertView.findViewById(R.id.title_tv);
			final TextView counterView = convertView.findViewById(R.id.counter_tv);
			final ImageView iconView = convertView.findViewById(R.id.icon_iv);
			final ImageView arrowView = convertView.findViewById(R.id.arrow_iv);
			final View separatorView = convertView.findViewById(R.id.separator);

			titleView.setTypeface(mediumTypeface);
			titleView.setText(item.title);

			int iconColor;
			// The selection colour applies only to a selected non-divider item when a colour has
			// been set; every other case uses the fixed default title and icon colours.
			if (!item.divider && item.selected && selectedColor != 0) {
				titleView.setTextColor(selectedColor);
				iconColor = selectedColor;
			} else {
				titleView.setTextColor(Color.parseColor("#DE000000"));
				iconColor = Color.parseColor("#FF8A8A8A");
			}
			iconView.setColorFilter(iconColor);

			counterView.setText(item.counter);
			// An item with no icon keeps the icon's space (INVISIBLE) when iconInvisibleWhenEmpty
			// is set; otherwise the icon collapses (GONE).
			if (item.iconRes != 0) {
				iconView.setVisibility(View.VISIBLE);
				iconView.setImageResource(item.iconRes);
			} else if (item.iconInvisibleWhenEmpty) {
				iconView.setVisibility(View.INVISIBLE);
			} else {
				iconView.setVisibility(View.GONE);
			}
			if (!item.divider) {
				separatorView.setVisibility(View.GONE);
			} else {
				separatorView.setVisibility(View.VISIBLE);
			}
			if (item.divider) {
				contentLayout.setBackgroundColor(getResources().getColor(R.color.navigation_transparent));
			} else {
				if (!item.selected) {
					contentLayout.setBackgroundResource(R.drawable.app_navigation_item_bg);
				} else {
					contentLayout.setBackgroundColor(getResources().getColor(R.color.navigation_selected));
				}
			}
			// An empty or null title hides the whole content layout, so an item from createDivider
			// shows only its separator.
			if (TextUtils.isEmpty(item.title)) {
				contentLayout.setVisibility(View.GONE);
			} else {
				contentLayout.setVisibility(View.VISIBLE);
			}
			convertView.setPadding(0, 0, 0, 0);

			// Child rows never show an arrow or a counter, even though the counter text was set
			// above.
			arrowView.setVisibility(View.GONE);
			counterView.setVisibility(View.GONE);

			contentLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click selects this child and clears its siblings under the same parent; a
					// child without a parent only gets its own flag set. The refresh runs after
					// the item's own listener, so all rows redraw with the new selection.
					if (!item.selected) {
						item.selected = true;
						if (item.parent != null && item.parent.children != null) {
							for (int i = 0; i < item.parent.children.size(); i++) {
								NavigationItem childItem = item.parent.children.get(i);
								if (childItem.equals(item)) {
									childItem.selected = true;
								} else {
									childItem.selected = false;
								}
							}
						}
					}
					if (item.clickListener != null) {
						item.clickListener.onClick(v);
					}
					adapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}

		@Override
		public int getChildrenCount(final int groupPosition) {
			// Only expandable groups report children, so a non-expandable group with children
			// shows none of them.
			NavigationItem item = items.get(groupPosition);
			if (item == null) {
				return 0;
			}
			if (item.expandable && item.children != null) {
				return item.children.size();
			}
			return 0;
		}

		@Override
		public Object getGroup(final int groupPosition) {
			return items.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return items.size();
		}

		@Override
		public long getGroupId(final int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView,
								 final ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(getContext());
				convertView = mInflater.inflate(R.layout.app_navigation_list_item, null);
			}

			final NavigationItem item = (NavigationItem) getGroup(groupPosition);

			final View contentLayout = convertView.findViewById(R.id.content_ll);
			final TextView titleView = convertView.findViewById(R.id.title_tv);
			final TextView counterView = convertView.findViewById(R.id.counter_tv);
			final TextView newView = convertView.findViewById(R.id.new_tv);
			final ImageView iconView = convertView.findViewById(R.id.icon_iv);
			final ImageView arrowView = convertView.findViewById(R.id.arrow_iv);
			final View separatorView = convertView.findViewById(R.id.separator);

			titleView.setTypeface(mediumTypeface);
			titleView.setText(item.title);

			if (item.showNew) {
				newView.setVisibility(View.VISIBLE);
			} else {
				newView.setVisibility(View.GONE);
			}

			int iconColor;
			if (!item.divider && item.selected && selectedColor != 0) {
				titleView.setTextColor(selectedColor);
				iconColor = selectedColor;
			} else {
				titleView.setTextColor(Color.parseColor("#DE000000"));
				iconColor = Color.parseColor("#FF8A8A8A");
			}
			iconView.setColorFilter(iconColor);

			counterView.setText(item.counter);
			if (item.iconRes != 0) {
				iconView.setVisibility(View.VISIBLE);
				iconView.setImageResource(item.iconRes);
			} else if (item.iconInvisibleWhenEmpty) {
				iconView.setVisibility(View.INVISIBLE);
			} else {
				iconView.setVisibility(View.GONE);
			}
			if (!item.divider) {
				separatorView.setVisibility(View.GONE);
			} else {
				separatorView.setVisibility(View.VISIBLE);
			}
			if (item.divider) {
				contentLayout.setBackgroundColor(getResources().getColor(R.color.navigation_transparent));
			} else {
				if (!item.selected) {
					contentLayout.setBackgroundResource(R.drawable.app_navigation_item_bg);
				} else {
					contentLayout.setBackgroundColor(getResources().getColor(R.color.navigation_selected));
				}
			}
			if (TextUtils.isEmpty(item.title)) {
				contentLayout.setVisibility(View.GONE);
			} else {
				contentLayout.setVisibility(View.VISIBLE);
			}

			// The first group gets 8dp top padding unless it is a divider. The last group then
			// gets 8dp bottom padding while keeping its current top padding, so a one-item list
			// gets both.
			if (groupPosition == 0 && !item.divider) {
				convertView.setPadding(0, DensityUtils.dpToPx(getContext(), 8.0F), 0, 0);
			} else {
				convertView.setPadding(0, 0, 0, 0);
			}

			// The arrow appears only on groups the user can toggle; fixed and always-expanded
			// groups show the counter instead.
			if (!item.expandable || item.expandedByDefault) {
				arrowView.setVisibility(View.GONE);
				counterView.setVisibility(View.VISIBLE);
			} else {
				arrowView.setVisibility(View.VISIBLE);
				// isExpanded comes from the list, so a recycled row shows the arrow matching the
				// group's real state.
				arrowView.setImageResource(isExpanded ? R.drawable.icon_expand_light_up : R.drawable.icon_expand_light);
				counterView.setVisibility(View.GONE);
			}

			if (groupPosition == items.size() - 1) {
				convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(),
						convertView.getPaddingRight(), DensityUtils.dpToPx(getContext(), 8.0F));
			}

			if (item.expandable && !item.expandedByDefault) {
				contentLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles the group, then reads the state back from the list. The arrow is
						// updated at once rather than on the next getGroupView, and toggleListener
						// receives the new state.
						if (listView.isGroupExpanded(groupPosition)) {
							listView.collapseGroup(groupPosition);
						} else {
							listView.expandGroup(groupPosition);
						}
						boolean isExpanded = listView.isGroupExpanded(groupPosition);

						if (isExpanded) {
							arrowView.setImageResource(R.drawable.icon_expand_light_up);
						} else {
							arrowView.setImageResource(R.drawable.icon_expand_light);
						}

						if (item.toggleListener != null) {
							item.toggleListener.onToggle(isExpanded);
						}
					}
				});
			} else {
				// Groups that cannot be toggled just run the item's clickListener; unlike
				// children, their selected flag is not changed by a click.
				contentLayout.setOnClickListener(item.clickListener);
			}

			return convertView;

		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(final int groupPosition, final int childPosition) {
			return false;
		}

		@Override
		public void notifyDataSetChanged() {
			// The re-expansion follows every refresh, including the one from addNavigation, so
			// expandedByDefault groups stay open; clicks on them never collapse them, since they
			// get no toggle listener.
			super.notifyDataSetChanged();

			for (int i = 0; i < items.size(); i++) {
				NavigationItem item = items.get(i);
				if (item.expandable && item.expandedByDefault) {
					listView.expandGroup(i);
				}
			}
		}

	}


	/**
	 * Plain data holder read by the adapter on every refresh; changes to its fields show up after
	 * the next notifyDataSetChanged.
	 */
	public static class NavigationItem {

		public String title;
		public String counter;
		public int iconRes;
		public boolean expandable = false; // 是否可展开
		public boolean expandedByDefault = false; // 是否默认展开
		public boolean divider = false; // 是否分隔符
		public boolean selected = false; // 是否选中
		public boolean iconInvisibleWhenEmpty = false; // 当iconRes为空时是否显示为invisible
		public boolean showNew = false; // 是否显示new字样
		/**
		 * Read by a child's click to find and clear its siblings; createItem leaves it null, so
		 * callers building children must set it themselves.
		 */
		public NavigationItem parent; // 如果是二级条目，需要设置父条目
		public View.OnClickListener clickListener; // 点击回调
		/**
		 * Children are shown only when expandable is true, and each one is drawn by getChildView.
		 */
		public List<NavigationItem> children = new ArrayList<>(); // 子条目
		public ToggleListener toggleListener; // 收缩状态变更回调

		public interface ToggleListener {
			void onToggle(boolean expanded);
		}

		/**
		 * The result is a non-expandable row with no parent. To use it as a group with children,
		 * set expandable, add the children, and set each child's parent.
		 */
		public static NavigationItem createItem(int iconRes, String title, boolean selected, View.OnClickListener clickListener) {
			NavigationItem item = new NavigationItem();
			item.iconRes = iconRes;
			item.title = title;
			item.selected = selected;
			item.clickListener = clickListener;
			return item;
		}

		/**
		 * A divider has no title, so its content layout is hidden and only the separator remains
		 * visible.
		 */
		public static NavigationItem createDivider() {
			NavigationItem item = new NavigationItem();
			item.divider = true;
			return item;
		}

	}

}
