/*
 * Lists the saved chart report configurations as cards. Each card has a title, an optional
 * description and an on/off switch, and a hint footer row follows once at least one configuration
 * exists. onPageRefresh reloads statConfigs from ConfigStore and redraws the adapter, which reads
 * that list directly for every row. Premium users can drag rows to reorder them and flip the
 * switches; each change writes the touched configs back through ConfigStore and flags the sync
 * settings as needing sync. Tapping a card opens the edit screen with that config, and the add
 * title action opens it with a null config.
 */
package bravevex.lonicera.activity.customstat;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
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
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 统计配置列表页面
 *
 * <p>（注：统计，指的是统计图表功能。即：柱状图，折线图等那些东西）
 *
 */
public class StatConfigActivity extends TitleActivity {

    /**
     * Backing list shared by the adapter, the drag callback and the item decoration; it is only
     * cleared and refilled in place, so every reader sees the same instance. Positions 0 to size-1
     * map to configs, and position size is the footer.
     */
    private List<ReportConfig> statConfigs = new ArrayList<>();

    private RecyclerView recyclerView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Attached in initViews; paired with DragCallback it handles vertical drags only, never
     * swipes.
     */
    private ItemTouchHelper itemTouchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customstat_config);
        initViews();
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Cleared first so that a null or empty result from ConfigStore leaves an empty list,
        // which makes getItemCount return 0 and hides the footer as well.
        statConfigs.clear();
        List<ReportConfig> configs = ConfigStore.getStatConfigs(getBackupDatabase());
        if (configs != null && !configs.isEmpty()) {
            statConfigs.addAll(configs);
        }

        adapter.notifyDataSetChanged();
    }

    private void initViews() {
        setMoreEnabled(false);

        setTitle(R.string.app_stat);

        // The add action opens the same editor as a card tap, but passes a null config instead of
        // an existing one.
        addTitleAction(getString(R.string.customstat_add), new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openEditStat(StatConfigActivity.this, (ReportConfig) null);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.lv);

        // The adapter field is set before the decoration and the touch helper are attached,
        // because both use it: the decoration calls adapter.getItemCount and the callback notifies
        // it of moves.
        adapter = new ConfigAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SpaceItemDecoration());
        recyclerView.setAdapter(adapter);

        DragCallback itemCallback = new DragCallback();
        itemTouchHelper = new ItemTouchHelper(itemCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.notifyDataSetChanged();
    }

    private class DragCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Non-premium users get no movement flags at all, so no row can be dragged.
            if (!getPreferenceManager().isPremium()) {
                return makeMovementFlags(0, 0);
            }

            // The footer row cannot be dragged
            if (viewHolder.getItemViewType() == 2) {
                return makeMovementFlags(0, 0);
            }

            // Config rows may move up or down; the swipe flags are 0.
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Rejecting moves between different view types keeps a config row from taking the
            // footer's place.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }

            if (statConfigs == null || statConfigs.isEmpty()) {
                return false;
            }

            // Example: dragging the row at 0 over the row at 1, with orders 5 and 7, gives the
            // dragged config order 7 and the other order 5, saves both, then swaps them in the
            // list so position follows order. The size check skips the footer position, but true
            // is still returned there.
            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            if (fromPosition < statConfigs.size() && toPosition < statConfigs.size()) {
                ReportConfig fromConfig = statConfigs.get(fromPosition);
                ReportConfig toConfig = statConfigs.get(toPosition);
                if (fromConfig != null && toConfig != null) {
                    int oldOrder = fromConfig.getOrder();
                    fromConfig.setOrder(toConfig.getOrder());
                    toConfig.setOrder(oldOrder);
                    ConfigStore.saveStatConfigIfEnabled(getBackupDatabase(), fromConfig, false);
                    ConfigStore.saveStatConfigIfEnabled(getBackupDatabase(), toConfig, false);
                    getSyncSettings().setNeedSync(true);
                    // The list swap and notifyItemMoved come after the order swap and the saves,
                    // so the visible order, the list order and the stored order values agree.
                    Collections.swap(statConfigs, fromPosition, toPosition);
                    adapter.notifyItemMoved(fromPosition, toPosition);
                }
            }

            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }
    }

    private class ConfigAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // View type 2 is the footer, one past the last config; every other position is a
            // config row of type 1.
            if (position == statConfigs.size()) {
                return 2;
            }

            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View footerViews = LayoutInflater.from(getApplicationContext()).
                        inflate(R.layout.app_list_footer_16_20_12sp, parent, false);
                return new FooterViewHolder(footerViews);
            }

            View itemView = LayoutInflater.from(StatConfigActivity.this).
                    inflate(R.layout.customstat_config_list_item, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            int viewType = getItemViewType(position);
            if (viewType == 2) {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                footerViewHolder.hintTv.setText(R.string.com_drag_hint);
                return;
            }

            if (viewType != 1) {
                return;
            }

            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            final ReportConfig config = statConfigs.get(position);
            itemViewHolder.nameTv.setText(config.getTitle());

            if (TextUtils.isEmpty(config.getDesc())) {
                itemViewHolder.descTv.setVisibility(View.GONE);
            } else {
                itemViewHolder.descTv.setVisibility(View.VISIBLE);
                itemViewHolder.descTv.setText(config.getDesc());
            }

            // The old listener is cleared before setChecked; otherwise binding a recycled holder
            // would fire the listener left by its previous config and save a toggle the user never
            // made.
            itemViewHolder.openSwitch.setOnCheckedChangeListener(null);
            itemViewHolder.openSwitch.setChecked(config.isOpen());
            itemViewHolder.openSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    // For non-premium users nothing is saved: notifyDataSetChanged rebinds the
                    // switch to config.isOpen(), which springs it back, and then the membership
                    // page opens.
                    if (!getPreferenceManager().isPremium()) {
                        adapter.notifyDataSetChanged();
                        ActivityNavigator.openVipMember(StatConfigActivity.this);
                        return;
                    }

                    // The stored flag is inverted from config.isOpen() rather than taken from
                    // isChecked; after saving, the full rebind sets the switch from the new value.
                    config.setOpen(!config.isOpen());
                    ConfigStore.saveStatConfigIfEnabled(getBackupDatabase(), config, false);
                    getSyncSettings().setNeedSync(true);
                    adapter.notifyDataSetChanged();
                }
            });

            itemViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press by a non-premium user opens the membership page and is
                    // consumed; for premium users it returns false and stays unconsumed.
                    if (!getPreferenceManager().isPremium()) {
                        ActivityNavigator.openVipMember(StatConfigActivity.this);
                        return true;
                    }

                    return false;
                }
            });

            itemViewHolder.itemView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ActivityNavigator.openEditStat(StatConfigActivity.this, config);
                }
            });
        }

        @Override
        public int getItemCount() {
            // An empty list yields no rows at all, footer included. Otherwise the count is size +
            // 1; for example, 3 configs give 4 rows with the footer at position 3.
            if (statConfigs == null || statConfigs.isEmpty()) {
                return 0;
            }

            // One extra row for the footer
            return statConfigs.size() + 1;
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView nameTv;
        private TextView descTv;
        private SwitchCompat openSwitch;

        private ItemViewHolder(View itemView) {
            super(itemView);
            nameTv = (TextView) itemView.findViewById(R.id.name_tv);
            descTv = (TextView) itemView.findViewById(R.id.desc_tv);
            openSwitch = (SwitchCompat) itemView.findViewById(R.id.open_switch);
            // The thumb and track drawables are set once per holder, so rebinding does not
            // recreate them.
            openSwitch.setThumbDrawable(DrawableFactory.createSwitchThumb(getApplicationContext()));
            openSwitch.setTrackDrawable(DrawableFactory.createSwitchTrack(getApplicationContext()));
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        private TextView hintTv;

        private FooterViewHolder(View itemView) {
            super(itemView);
            hintTv = (TextView) itemView.findViewById(R.id.hint_tv);

            // Sets 16 dp of horizontal padding, converted to pixels for the current display.
            int padding = DensityUtils.dpToPx(getApplicationContext(), 16);
            hintTv.setPadding(padding, 0, padding, 0);
        }
    }

    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // The last adapter position, which is the footer whenever any config exists, gets no
            // offset. Every other row gets card_padding pixels below it as the gap between cards.
            if (parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.card_padding));
            }
        }
    }

}
