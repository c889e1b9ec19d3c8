/*
 * Lists the advanced features stored through ConfigStore, and lets premium users switch each one
 * on or off, toggle its show-all option and reorder the list by dragging. Features are loaded once
 * into configs before the views are built. Switch flips and drag moves change configs, write the
 * whole list back with saveAdvanceFeatures, set the sync-needed flag and refresh the adapter.
 * After the features (view type 1) the list ends with one drag-hint row (view type 2), which
 * cannot be dragged and gets no bottom spacing. Non-premium users are sent to the VIP screen
 * instead of changing anything.
 */
package bravevex.lonicera.activity.main;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.model.AdvanceFeature;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;

/**
 * 高级功能配置
 */
public class AdvanceConfigActivity extends TitleActivity {
    private RecyclerView configList;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> configAdapter;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Shared by the adapter, the switch listeners and the drag callback; the list order is the
     * display order. It is filled once in onCreate.
     */
    private List<AdvanceFeature> configs = new ArrayList<>();


    private void loadConfigs() {
        // The local variable shadows the field. A null or empty result leaves the field empty, so
        // the adapter shows no rows at all, not even the hint.
        List<AdvanceFeature> configs = ConfigStore.getAdvanceFeatures(getBackupDatabase());
        if (configs != null && !configs.isEmpty()) {
            this.configs.addAll(configs);
        }
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.com_advance);

        configList = findViewById(R.id.lv);
        configAdapter = new ConfigAdapter();
        configList.setLayoutManager(new LinearLayoutManager(this));
        configList.addItemDecoration(new SpacingDecoration());
        configList.setAdapter(configAdapter);
        DragCallback dragCallback = new DragCallback();
        itemTouchHelper = new ItemTouchHelper(dragCallback);
        // Drag behaviour comes entirely from DragCallback; swiping is disabled there.
        itemTouchHelper.attachToRecyclerView(configList);
        configAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advance_config);
        // Runs before initViews, so the adapter has data on its first layout.
        loadConfigs();
        initViews();
    }

    private class ConfigAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            if (configs == null || configs.isEmpty()) {
                return 0;
            }
            // One extra row for the hint. For example, 3 features give 4 items, with the hint at
            // position 3.
            return configs.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the position just past the last feature is the hint row.
            if (position == configs.size()) {
                return 2;
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.app_list_footer_16_20_12sp, parent, false);
                return new HintViewHolder(view);
            } else {
                View view = LayoutInflater.from(AdvanceConfigActivity.this).inflate(R.layout.advance_config_list_item, parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 2) {
                HintViewHolder viewHolder = (HintViewHolder) holder;
                viewHolder.hintView.setText(R.string.com_drag_hint);
            } else if (getItemViewType(position) == 1) {
                ItemViewHolder viewHolder = (ItemViewHolder) holder;
                final AdvanceFeature feature = configs.get(position);
                // The show-all row appears only for enabled features other than REQUIRED.
                if (feature.isEnabled() && !feature.equals(AdvanceFeature.REQUIRED)) {
                    viewHolder.divider.setVisibility(View.VISIBLE);
                    viewHolder.showAllLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.divider.setVisibility(View.GONE);
                    viewHolder.showAllLayout.setVisibility(View.GONE);
                }

                viewHolder.nameView.setText(feature.getName(getApplicationContext()));
                // The listener is detached before setChecked. Otherwise, setting the state of a
                // recycled row would fire the listener bound for another feature.
                viewHolder.openSwitch.setOnCheckedChangeListener(null);
                viewHolder.openSwitch.setChecked(feature.isEnabled());
                viewHolder.openSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // For non-premium users, the refresh rebinds the row, and the switch
                        // returns to feature.isEnabled(), undoing the user's flip.
                        if (!getPreferenceManager().isPremium()) {
                            //没有开通VIP服务，则不允许修改
                            configAdapter.notifyDataSetChanged();
                            ActivityNavigator.openVipMember(AdvanceConfigActivity.this);
                            return;
                        }
                        // Flips the model flag instead of copying isChecked. The two agree because
                        // the switch was bound from isEnabled() with its listener detached.
                        feature.setEnabled(!feature.isEnabled());
                        ConfigStore.saveAdvanceFeatures(getBackupDatabase(), configs);
                        getSyncSettings().setNeedSync(true);
                        // The refresh also shows or hides the divider and show-all row, which
                        // depend on isEnabled().
                        configAdapter.notifyDataSetChanged();
                    }
                });

                viewHolder.allSwitch.setOnCheckedChangeListener(null);
                viewHolder.allSwitch.setChecked(feature.isShowAll());
                viewHolder.allSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!getPreferenceManager().isPremium()) {
                            //没有开通VIP服务，则不允许修改，跳到VIP界面
                            ActivityNavigator.openVipMember(AdvanceConfigActivity.this);
                            return;
                        }
                        // Written and synced the same way as the open switch; the whole list is
                        // saved, not just this feature.
                        feature.setShowAll(!feature.isShowAll());
                        ConfigStore.saveAdvanceFeatures(getBackupDatabase(), configs);
                        getSyncSettings().setNeedSync(true);
                        configAdapter.notifyDataSetChanged();
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!getPreferenceManager().isPremium()) {
                            //没有开通VIP服务，则不允许修改，跳到VIP界面
                            ActivityNavigator.openVipMember(AdvanceConfigActivity.this);
                            // Returning true consumes the long press for non-premium users after
                            // opening the VIP screen. Premium users get false, which leaves the
                            // event unhandled.
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        private class ItemViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;
            private View divider;
            private LinearLayout showAllLayout;
            private SwitchCompat openSwitch;
            private SwitchCompat allSwitch;

            private ItemViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.name_tv);
                divider = itemView.findViewById(R.id.divider);
                showAllLayout = itemView.findViewById(R.id.show_all_ll);
                openSwitch = itemView.findViewById(R.id.open_switch);
                openSwitch.setThumbDrawable(DrawableFactory.createSwitchThumb(getApplicationContext()));
                openSwitch.setTrackDrawable(DrawableFactory.createSwitchTrack(getApplicationContext()));
                allSwitch = itemView.findViewById(R.id.all_switch);
                allSwitch.setThumbDrawable(DrawableFactory.createSwitchThumb(getApplicationContext()));
                allSwitch.setTrackDrawable(DrawableFactory.createSwitchTrack(getApplicationContext()));
            }
        }
    }


    private class HintViewHolder extends RecyclerView.ViewHolder {
        private TextView hintView;

        private HintViewHolder(View itemView) {
            super(itemView);
            hintView = itemView.findViewById(R.id.hint_tv);
            int padding = DensityUtils.dpToPx(getApplicationContext(), 16);
            hintView.setPadding(padding, 0, padding, 0);
        }
    }

    private class SpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view);
            // The last adapter position is the hint row, which gets no gap. Every other row gets
            // card_padding below it.
            if (position == configAdapter.getItemCount() - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.card_padding));
            }
        }
    }

    private class DragCallback extends ItemTouchHelper.Callback {
        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Zero flags turn off dragging for every row while the user is not premium.
            if (!getPreferenceManager().isPremium()) {
                //没有开通VIP服务，则不允许移动
                return makeMovementFlags(0, 0);
            }

            if (viewHolder.getItemViewType() == 2) {
                //提示视图不可拖动
                return makeMovementFlags(0, 0);
            }
            // Vertical drag only. The swipe flags are zero, in line with isItemViewSwipeEnabled
            // returning false.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Stops a feature row from being dropped onto the hint row.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }
            if (configs == null || configs.isEmpty()) {
                return false;
            }

            int fromPos = source.getAdapterPosition();
            int targetPos = target.getAdapterPosition();

            // A position past the features returns true without changing anything.
            if (fromPos >= configs.size() || targetPos >= configs.size()) {
                return true;
            }

            AdvanceFeature fConfig = configs.get(fromPos);
            AdvanceFeature tConfig = configs.get(targetPos);

            if (fConfig == null || tConfig == null) {
                return true;
            }

            // Swaps the two order values, then saves, then swaps list positions. For example, if A
            // (order 1) at position 0 is dragged onto B (order 2) at position 1, A gets 2, B gets
            // 1, and the list becomes B, A.
            int tempOrder = fConfig.getOrder();
            fConfig.setOrder(tConfig.getOrder());
            tConfig.setOrder(tempOrder);

            // Runs on every onMove, and ItemTouchHelper calls that once per row crossed, so one
            // long drag writes the store several times.
            ConfigStore.saveAdvanceFeatures(getBackupDatabase(), configs);
            getSyncSettings().setNeedSync(true);

            Collections.swap(configs, fromPos, targetPos);
            // Keeps the adapter in step with the swapped list, so the dragged row animates to its
            // new slot.
            configAdapter.notifyItemMoved(fromPos, targetPos);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }


    }
}
