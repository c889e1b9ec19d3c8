/*
 * Shows the groups of one GroupType from the backup database in a drag-sortable list, and lets the
 * user add, rename, delete, reorder and set a remark on them. onPageRefresh reloads the groups
 * list from GroupDao, pruneSelection drops selected ids that no longer exist, and updateEmptyState
 * rebinds the list and refreshes the edit bar. Selection lives in selectedIds, keyed by group id,
 * and is read by the adapter's binding, the toolbar and the three action buttons. Selecting a
 * first group turns editMode on, and emptying the selection or pressing back turns it off.
 * onCreate must run restoreState before initViews, because initViews reads groupType and editMode.
 */
package bravevex.lonicera.activity.group;


import bravevex.lonicera.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.ActivityResultDispatcher;

import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.data.dao.GroupDao;
import bravevex.lonicera.data.dao.RemarkDao;
import bravevex.lonicera.model.Group;
import bravevex.lonicera.model.GroupType;
import bravevex.lonicera.model.RemarkSource;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.EditDialog;

/**
 * 分组管理
 */
public class GroupActivity extends TitleActivity {

    /**
     * The bar holding rename, account, delete and select-all. It is visible exactly when editMode
     * is true, as set both in initViews and in setEditMode.
     */
    public View editBar;
    public TextView renameButton;
    public TextView accountButton;
    public TextView deleteButton;
    public ImageView selectAllIcon;
    /**
     * Read from the intent extra "type" in restoreState. It must be non-null by the time initViews
     * runs, because the title calls its label. It also scopes every DAO lookup and tags newly
     * added groups.
     */
    public GroupType groupType;

    public TextView emptyView;
    public RecyclerView recyclerView;
    public GroupAdapter adapter;
    /**
     * Groups in display order. Adapter positions 0 to size-1 index this list directly, and
     * position size is the extra trailing row.
     */
    public final List<Group> groups = new ArrayList<>();
    public volatile boolean editMode = false;
    /**
     * Only key membership matters. Every value written in this class is TRUE. The map is
     * serialized into the saved state so the selection survives activity recreation.
     */
    public HashMap<Long, Boolean> selectedIds = new HashMap<>();

    public ActivityResultDispatcher pickerHelper;

    /**
     * Shared by the add and rename dialogs. Each show method dismisses the previous instance
     * before replacing it, so only one name dialog is open at a time.
     */
    public EditDialog nameDialog;
    public ConfirmDialog confirmDialog;


    /**
     * The selection is saved only when it is non-empty, so a restored bundle can lack "selectIds".
     * getSerializable then returns null, and the null check below falls back to an empty map.
     */
    private void restoreState(Bundle savedInstanceState) {
        groupType = (GroupType) getIntent().getSerializableExtra("type");

        if (savedInstanceState != null) {
            editMode = savedInstanceState.getBoolean("inEditMode", false);
            selectedIds = (HashMap<Long, Boolean>) savedInstanceState.getSerializable("selectIds");
        }

        if (selectedIds == null) {
            selectedIds = new HashMap<>();
        }
    }

    /**
     * Builds the title bar, the empty view, the list with its decoration and drag helper, and the
     * edit bar buttons. editMode must already be restored, because it decides whether the edit bar
     * starts visible.
     */
    private void initViews() {
        setTitleText(joinText(groupType.label(this), R.string.GROUP));
        setTitleCentered(false);
        ImageView addButton = addIconAction(R.drawable.add_icon, 0, null, getString(R.string.ADD_GROUP));
        addButton.setPadding(DensityUtils.dpToPx(this, 10.0f), 0, DensityUtils.dpToPx(this, 16.0f), 0);
        addButton.setColorFilter(getResources().getColor(R.color.ICON_TINT));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDialog();
            }
        });
        setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        emptyView = (TextView) findViewById(R.id.EMPTY_VIEW);
        emptyView.setText(joinText(R.string.ADD_TITLE, R.string.GROUP));
        // Tapping the empty placeholder opens the same add dialog as the title bar icon.
        emptyView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showAddDialog();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.RECYCLER_VIEW);
        adapter = new GroupAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new GroupItemDecoration());
        recyclerView.setAdapter(adapter);
        // Attaches drag handling. A long press starts a drag, and the drag start also selects the
        // row and enters edit mode; see GroupItemTouchCallback.
        new ItemTouchHelper(new GroupItemTouchCallback()).attachToRecyclerView(recyclerView);

        editBar = findViewById(R.id.EDIT_BAR);
        if (editMode) {
            editBar.setVisibility(View.VISIBLE);
        } else {
            editBar.setVisibility(View.GONE);
        }

        LinearLayout selectAllButton = (LinearLayout) findViewById(R.id.SELECT_ALL_LAYOUT);
        selectAllIcon = (ImageView) findViewById(R.id.SELECT_ALL_ICON);

        renameButton = (TextView) findViewById(R.id.RENAME_BUTTON);
        renameButton.setText(R.string.RENAME);
        deleteButton = (TextView) findViewById(R.id.DELETE_BUTTON);
        accountButton = (TextView) findViewById(R.id.ACCOUNT_BUTTON);
        accountButton.setText(R.string.ACCOUNT);

        // Delete does nothing with no selection. Otherwise it asks for confirmation before any
        // database change.
        deleteButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                int count = selectedCount();
                if (count <= 0) {
                    return;
                }
                showDeleteConfirm();
            }
        });

        // updateToolbar hides rename only when more than one group is selected. The button is
        // still visible at zero selections, so this count check is what stops the zero case.
        renameButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                int count = selectedCount();
                if (count != 1) {
                    return;
                }
                showRenameDialog();
            }
        });

        // Passes the single selected group's name to pickerHelper. The chosen remark comes back
        // through the listener registered in onCreate, which again reads the first selected group.
        accountButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                int count = selectedCount();
                if (count != 1) {
                    return;
                }
                Group group = getSelectedGroups().get(0);
                pickerHelper.show(group.name);
            }
        });

        // Toggles between all and none. For example, with 2 of 3 selected it selects all, and with
        // 3 of 3 it clears. With no groups, 0 < 0 is false, so it clears.
        selectAllButton.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (selectedCount() < groups.size()) {
                    selectAll();
                } else {
                    clearSelection();
                }
            }
        });
    }

    /**
     * Shows either the placeholder or the list. resetHolders drops the cached holders and notifies
     * a full data change so every visible row rebinds. The toolbar is refreshed in both branches.
     */
    private void updateEmptyState() {
        if (groups.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.resetHolders();
        }
        updateToolbar();
    }

    /**
     * Pruning must come before updateEmptyState, so that toolbar counts and row masks do not
     * include ids of groups that were removed.
     */
    private void refreshView() {
        pruneSelection(groups);
        updateEmptyState();
    }

    /**
     * Reloads the whole list from the database on each refresh. A null or empty DAO result leaves
     * groups empty, which then shows the placeholder.
     */
    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        groups.clear();
        List<Group> dbGroups = GroupDao.listByType(getBackupDatabase(), groupType);
        if (dbGroups != null && !dbGroups.isEmpty()) {
            groups.addAll(dbGroups);
        }
        refreshView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        restoreState(savedInstanceState);
        initViews();

        // Created after initViews. The account button only reaches pickerHelper on a later click,
        // so the field is set by then.
        pickerHelper = new ActivityResultDispatcher(this);
        pickerHelper.setRemoveVisible(false);
        pickerHelper.setOnRemarkChangeListener(new ActivityResultDispatcher.OnRemarkChangeListener() {
            @Override
            public void onRemarkChange(String remark) {
                // Stores the remark on the first selected group, saves it under the GROUP remark
                // source keyed by the id as a string, then rebinds the whole list.
                Group group = getSelectedGroups().get(0);
                group.remark = remark;
                RemarkDao.saveRemark(LoniceraApplication.getInstance(), getBackupDatabase(), RemarkSource.Type.GROUP, String.valueOf(group.id), group.remark);
                updateEmptyState();
            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("inEditMode", editMode);
        // An empty selection is not stored, and restoreState turns the missing entry back into an
        // empty map.
        if (selectedIds != null && !selectedIds.isEmpty()) {
            outState.putSerializable("selectIds", selectedIds);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry data are forwarded to pickerHelper. Cancelled or
        // empty results are dropped here.
        if (resultCode == Activity.RESULT_OK && data != null) {
            pickerHelper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        pickerHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses any open dialog when the activity is destroyed and drops its reference.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        if (nameDialog != null) {
            nameDialog.dismiss();
            nameDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only leaves edit mode, which also clears the selection. A second
        // press closes the screen.
        if (editMode) {
            setEditMode(false);
            return;
        }
        super.onBackPressed();
    }

    /**
     * Gives the first row spacing above and below, and every other row spacing only below. For
     * example, with a spacing of 8px, row 0 gets 8 on top and 8 below, and row 1 gets 8 below, so
     * every gap is 8.
     */
    public class GroupItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int pos = parent.getChildAdapterPosition(view);
            int space = getResources().getDimensionPixelSize(R.dimen.ITEM_SPACING);
            if (pos == 0) {
                outRect.set(0, space, 0, space);
            } else {
                outRect.set(0, 0, 0, space);
            }
        }
    }

    /**
     * Besides normal binding, it keeps a position-to-holder map so selection changes can rebind
     * rows directly, without notifying a data change.
     */
    public class GroupAdapter extends RecyclerView.Adapter {

        /**
         * Filled in onBindViewHolder and cleared by resetHolders. A holder may stay listed under
         * an old key after recycling, which is why rebindAll uses each holder's current adapter
         * position rather than the key.
         */
        public final Map<Integer, RecyclerView.ViewHolder> holders = new HashMap<>();

        @Override
        public int getItemCount() {
            if (groups.isEmpty()) {
                return 0;
            }
            return groups.size() + 1;
        }

        // 列表末尾多出一项作为底部说明
        @Override
        public int getItemViewType(int position) {
            // Type 2 marks the trailing row and type 1 marks group rows. onCreateViewHolder and
            // the drag callback both branch on these values.
            if (position == groups.size()) {
                return 2;
            }
            return 1;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Caches the holder under the position it is being bound to, for later rebindItem and
            // rebindAll calls.
            holders.put(position, holder);

            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                headerHolder.getTitleView().setText(R.string.GROUP_HEADER);
                return;
            }

            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                final Group group = groups.get(position);
                String currency = getCurrentCurrencyCode();
                group.loadAvatar(GroupActivity.this, itemHolder.getAvatarView());
                itemHolder.getNameView().setText(group.name);
                itemHolder.getAmountView().setText(formatMoney(group.amount, currency));
                // Only a strictly positive amount gets the positive colour. Zero and negative
                // amounts both use the negative colour.
                if (group.amount > 0.0) {
                    itemHolder.getAmountView().setTextColor(getResources().getColor(R.color.AMOUNT_POSITIVE));
                } else {
                    itemHolder.getAmountView().setTextColor(getResources().getColor(R.color.AMOUNT_NEGATIVE));
                }

                itemHolder.getHiddenView().setVisibility(View.GONE);

                itemHolder.getDetailView().setText(formatMoney(group.money, currency));
                itemHolder.getBalanceView().setText(StringUtils.formatTime(groupType.label(GroupActivity.this), group.time));

                // The captured state is refreshed whenever the row is rebound after a change. The
                // click passes getAdapterPosition, so a row that moved by drag rebinds at its
                // current position.
                boolean selected = selectedIds.containsKey(group.id);
                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updateSelection(group, !selected, holder.getAdapterPosition());
                    }
                });

                // The mask and check icon show only in edit mode for a selected group. Leaving
                // edit mode clears selectedIds, so the rows hide them on the next rebind.
                if (editMode && selected) {
                    itemHolder.getSelectMask().setVisibility(View.VISIBLE);
                    itemHolder.getIconView().setVisibility(View.VISIBLE);
                } else {
                    itemHolder.getSelectMask().setVisibility(View.GONE);
                    itemHolder.getIconView().setVisibility(View.GONE);
                }
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = GroupActivity.this;
            RecyclerView.ViewHolder holder;

            // View type 2 inflates the trailing row. Any other type inflates a group row.
            if (viewType == 2) {
                View view = LayoutInflater.from(context)
                        .inflate(R.layout.header_group, parent, false);
                holder = new HeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(context)
                        .inflate(R.layout.item_group, parent, false);
                holder = new ItemViewHolder(view);
            }

            return holder;
        }

        /**
         * Rebinds each cached holder at its current position. Holders with no adapter position
         * (negative) are skipped. Group rows whose position now lies past the list, for example
         * after a deletion, are also skipped. The trailing row may still bind at position equal to
         * groups.size().
         */
        public void rebindAll() {
            if (holders.isEmpty()) {
                return;
            }
            List<RecyclerView.ViewHolder> allHolders = new ArrayList<>(holders.values());
            for (RecyclerView.ViewHolder h : allHolders) {
                int position = h.getAdapterPosition();
                if (position < 0) {
                    continue;
                }
                if (h instanceof ItemViewHolder && position >= groups.size()) {
                    continue;
                }
                onBindViewHolder(h, position);
            }
        }

        /**
         * Rebinds only if a holder is cached for that position. Otherwise nothing happens, and the
         * row picks up the new state when it is next bound.
         */
        public void rebindItem(int position) {
            RecyclerView.ViewHolder holder = holders.get(position);
            if (holder != null) {
                onBindViewHolder(holder, position);
            }
        }

        public void resetHolders() {
            holders.clear();
            notifyDataSetChanged();
        }

        /**
         * Swaps the cached entries to mirror the swap already done on groups. notifyItemMoved then
         * animates the move without rebinding either row.
         */
        public final void swapHolders(int fromPosition, int toPosition) {
            RecyclerView.ViewHolder from = holders.get(fromPosition);
            RecyclerView.ViewHolder to = holders.get(toPosition);
            holders.put(fromPosition, to);
            holders.put(toPosition, from);
            notifyItemMoved(fromPosition, toPosition);
        }

    }

    public class GroupItemTouchCallback extends ItemTouchHelper.Callback {

        @Override
        public boolean isLongPressDragEnabled() {
            // ItemTouchHelper starts a drag by itself on long press.
            return true;
        }

        /**
         * The trailing row (type 2) can't move. Group rows get drag flags and zero swipe flags.
         */
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = ItemTouchHelper.Callback.makeMovementFlags(3, 0);
            if (viewHolder.getItemViewType() == 2) {
                return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
            }
            return dragFlags;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            if (viewHolder.getItemViewType() != target.getItemViewType()) {
                return false;
            }

            if (groups.isEmpty()) {
                return false;
            }

            int from = viewHolder.getAdapterPosition();
            int to = target.getAdapterPosition();
            if (from < groups.size() && to < groups.size()) {
                Group fromGroup = groups.get(from);
                Group toGroup = groups.get(to);
                double tmpOrder = fromGroup.order;
                fromGroup.order = toGroup.order;
                toGroup.order = tmpOrder;

                Collections.swap(groups, from, to);
                GroupDao.update(getBackupDatabase(), fromGroup);
                GroupDao.update(getBackupDatabase(), toGroup);
                getSyncSettings().setNeedSync(true);
                adapter.swapHolders(from, to);
                setEditMode(false);
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        // 开始拖动时选中被拖动的分组
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // The view holder is null when a drag ends, and only group rows are handled. Because a
            // long press starts a drag, this is also how a long press selects a group and enters
            // edit mode through updateSelection.
            if (viewHolder != null && viewHolder.getItemViewType() == 1) {
                int position = viewHolder.getAdapterPosition();
                if (position >= 0 && position < groups.size()) {
                    viewHolder.itemView.setPressed(false);
                    final Group group = groups.get(position);
                    updateSelection(group, true, position);
                }
            }
        }

    }

    /**
     * Holds the title of the trailing row and gives it 16dp horizontal padding.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;

        public HeaderViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.HEADER_TITLE);
            int padding = DensityUtils.dpToPx(getApplicationContext(), 16.0f);
            titleView.setPadding(padding, 0, padding, 0);
        }

        public TextView getTitleView() {
            return titleView;
        }
    }

    /**
     * Looks up all row views once per holder. It also sets the mask's rectangle background and the
     * rounded tag background behind the balance text.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final ImageView avatarView;
        public final View selectMask;
        public final ImageView iconView;
        public final TextView nameView;
        public final TextView amountView;
        public final TextView hiddenView;
        public final TextView detailView;
        public final TextView balanceView;

        public ItemViewHolder(View view) {
            super(view);
            avatarView = (ImageView) view.findViewById(R.id.ITEM_AVATAR);
            selectMask = view.findViewById(R.id.SELECT_MASK);
            iconView = (ImageView) view.findViewById(R.id.SELECTED_ICON);
            nameView = (TextView) view.findViewById(R.id.ITEM_NAME);
            amountView = (TextView) view.findViewById(R.id.ITEM_AMOUNT);
            hiddenView = (TextView) view.findViewById(R.id.ITEM_HIDDEN);
            detailView = (TextView) view.findViewById(R.id.ITEM_DETAIL);
            balanceView = (TextView) view.findViewById(R.id.ITEM_BALANCE);
            selectMask.setBackground(DrawableFactory.createRoundRect(getResources().getColor(R.color.MASK), 0));
            balanceView.setBackground(DrawableFactory.createRoundedDrawable(getApplicationContext(), getResources().getColor(R.color.TAG_BACKGROUND), 16));
        }

        public ImageView getIconView() {
            return iconView;
        }

        public TextView getBalanceView() {
            return balanceView;
        }

        public TextView getDetailView() {
            return detailView;
        }

        public ImageView getAvatarView() {
            return avatarView;
        }

        public View getSelectMask() {
            return selectMask;
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView getAmountView() {
            return amountView;
        }

        public TextView getHiddenView() {
            return hiddenView;
        }
    }

    /**
     * All deletes run in one transaction. If any call throws before setTransactionSuccessful,
     * endTransaction in the finally block rolls every delete back. The groups list is not touched
     * here, so the caller must reload it. The count is always zero after clear, so edit mode is
     * always left.
     */
    public final void deleteSelectedInDb() {
        SQLiteDatabase db = getBackupDatabase();
        db.beginTransaction();
        try {
            for (long id : selectedIds.keySet()) {
                GroupDao.deleteById(getBackupDatabase(), id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        selectedIds.clear();

        if (selectedCount() == 0) {
            setEditMode(false);
        }
    }

    /**
     * Keeps only the selected ids that still appear in the list, and a null or empty list clears
     * everything. For example, selection {3, 7} with list ids {3, 5} becomes {3}. The keys are
     * copied before removal so the map isn't changed while it is being iterated.
     */
    public final void pruneSelection(List<Group> list) {
        if (selectedIds.isEmpty()) {
            return;
        }
        if (list == null || list.isEmpty()) {
            selectedIds.clear();
            return;
        }

        Map<Long, Boolean> visibleIds = new HashMap<>();
        for (Group group : list) {
            visibleIds.put(group.id, Boolean.TRUE);
        }
        for (Long id : new ArrayList<>(selectedIds.keySet())) {
            if (!visibleIds.containsKey(id)) {
                selectedIds.remove(id);
            }
        }
    }

    public final int selectedCount() {
        return selectedIds.size();
    }

    /**
     * Returns groups in list order, not in the order they were selected. Selected ids with no
     * matching group are skipped, so the result can be shorter than selectedCount.
     */
    public List<Group> getSelectedGroups() {
        List<Group> list = new ArrayList<>();
        for (Group group : groups) {
            if (selectedIds.containsKey(group.id)) {
                list.add(group);
            }
        }
        return list;
    }

    /**
     * Clears the selection but stays in edit mode; only setEditMode(false) hides the bar.
     */
    public final void clearSelection() {
        selectedIds.clear();
        updateToolbar();
        adapter.rebindAll();
    }

    /**
     * Returns early when the mode is unchanged. Leaving edit mode clears the selection before the
     * full rebind, so every mask disappears in that pass.
     */
    public final void setEditMode(boolean editMode) {
        if (this.editMode == editMode) {
            return;
        }

        this.editMode = editMode;

        if (editMode) {
            editBar.setVisibility(View.VISIBLE);
        } else {
            selectedIds.clear();
            editBar.setVisibility(View.GONE);
        }

        adapter.rebindAll();
        updateToolbar();

    }

    /**
     * The first selection made outside edit mode switches the mode on. setEditMode already rebinds
     * everything and updates the toolbar, hence the early return. Otherwise only one row is
     * rebound, and deselecting the last group leaves edit mode.
     */
    public final void updateSelection(Group group, boolean selected, int position) {
        if (selected) {
            selectedIds.put(group.id, Boolean.TRUE);
        } else {
            selectedIds.remove(group.id);
        }

        if (selected && !editMode) {
            setEditMode(true);
            return;
        }

        adapter.rebindItem(position);
        updateToolbar();

        if (selectedCount() == 0) {
            setEditMode(false);
        }
    }

    public final void selectAll() {
        for (Group group : groups) {
            selectedIds.put(group.id, Boolean.TRUE);
        }
        updateToolbar();
        adapter.rebindAll();
    }

    /**
     * The select-all icon is checked only when the list is non-empty and every group is selected.
     * The delete label gets the count appended in parentheses, for example "(2)" for two selected
     * groups. Rename and account hide once more than one group is selected.
     */
    public final void updateToolbar() {
        if (!groups.isEmpty() && selectedCount() >= groups.size()) {
            selectAllIcon.setImageResource(R.drawable.checked);
        } else {
            selectAllIcon.setImageResource(R.drawable.unchecked);
        }

        int selectedCount = selectedCount();
        if (selectedCount <= 0) {
            deleteButton.setText(R.string.DELETE);
        } else {
            deleteButton.setText(getString(R.string.DELETE) + "(" + selectedCount + ")");
        }

        if (selectedCount <= 1) {
            renameButton.setVisibility(View.VISIBLE);
            accountButton.setVisibility(View.VISIBLE);
        } else {
            renameButton.setVisibility(View.GONE);
            accountButton.setVisibility(View.GONE);
        }
    }

    /**
     * Names are capped at 64 characters. An empty name or a name already used in this type shows a
     * toast and keeps the dialog open. Only a successful insert closes the dialog and refreshes.
     */
    public void showAddDialog() {
        if (nameDialog != null) {
            nameDialog.dismiss();
        }

        nameDialog = new EditDialog(this, true);
        nameDialog.setTitle(joinText(R.string.ADD_GROUP, R.string.GROUP));

        nameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});

        nameDialog.setDoneButton(R.string.OK, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String name = nameDialog.getInputText();
                if (TextUtils.isEmpty(name)) {
                    showToast(joinText(R.string.NAME_EMPTY, R.string.INPUT_REQUIRED));
                    return;
                }
                if (!addGroupIfAbsent(name)) {
                    showToast(getString(R.string.NAME_EXISTS, name));
                    return;
                }
                nameDialog.dismiss();
                showToast(getString(R.string.ADD_SUCCESS));
                refreshAll(true);
            }
        });

        nameDialog.show();
    }

    /**
     * Returns false without writing when the type already has a group with this name. Otherwise
     * the DAO supplies the new id and sort order, and the group is inserted.
     */
    public final boolean addGroupIfAbsent(String name) {
        SQLiteDatabase db = getBackupDatabase();
        Group exist = GroupDao.findByName(db, groupType, name);
        if (exist != null) {
            return false;
        }
        long id = GroupDao.nextId(db);
        double sortOrder = GroupDao.nextSortOrder(db);
        Group group = new Group(id, groupType, name, sortOrder);
        GroupDao.insert(db, group);
        return true;
    }

    /**
     * The message is formatted with the selection count and the lowercased group word. Confirming
     * deletes the selected groups, shows a toast and refreshes.
     */
    public void showDeleteConfirm() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }

        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setCancelable(true);
        confirmDialog.setCanceledOnTouchOutside(true);
        confirmDialog.setTitle(joinText(R.string.DELETE, R.string.GROUP));
        confirmDialog.setMessage(getString(R.string.DELETE_CONFIRM,
                selectedCount(), getString(R.string.GROUP).toLowerCase()));
        confirmDialog.setDoneTextColor(getResources().getColor(R.color.CONFIRM_BUTTON));
        confirmDialog.setDoneButton(R.string.CONFIRM,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        deleteSelectedInDb();
                        showToastRes(R.string.DELETE_SUCCESS);
                        refreshAll(true);
                    }
                });

        confirmDialog.show();
    }


    /**
     * Prefills the current name with the cursor at the end. Input is trimmed. An unchanged name
     * closes the dialog without writing. A name already used by another group of this type is
     * rejected with a toast. Otherwise the group is renamed, saved and the list refreshed.
     */
    public void showRenameDialog() {
        final Group group = getSelectedGroups().get(0);


        if (nameDialog != null) {
            nameDialog.dismiss();
        }
        nameDialog = new EditDialog(this, true);

        nameDialog.setTitle(R.string.RENAME);


        nameDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});

        ViewUtils.setTextAndSelectEnd(nameDialog.getEditText(), group.name);

        nameDialog.setDoneButton(R.string.OK,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = nameDialog.getInputText();
                        name = name.trim();
                        if (TextUtils.isEmpty(name)) {
                            showToast(joinText(R.string.NAME_EMPTY, R.string.INPUT_REQUIRED));
                            return;
                        }

                        if (name.equals(group.name)) {
                            nameDialog.dismiss();
                            return;
                        }

                        Group exist = GroupDao.findByName(getBackupDatabase(), groupType, name);
                        if (exist != null) {
                            showToast(getString(R.string.NAME_EXISTS, name));
                            return;
                        }

                        nameDialog.dismiss();
                        group.name = name;
                        GroupDao.update(getBackupDatabase(), group);
                        refreshAll(true);
                    }
                });

        nameDialog.show();
    }


}
