/*
 * Shows the home-panel features as a list where each feature can be switched on or off and moved
 * up or down by dragging. Each change is saved through ConfigStore and marks sync as needed.
 * onPageRefresh reloads the shared items list from the backup database and sorts it by each
 * feature's getOrder(). ItemAdapter renders that list plus one trailing footer row of view type 2,
 * and DragCallback and SpacingDecoration read the same list and positions. Dragging, toggling and
 * long-pressing check getPreferenceManager().isPremium(); when it is false they do nothing or open
 * the VIP member screen.
 */
package bravevex.lonicera.activity.main;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.mactivity.CloudListSync;
import bravevex.lonicera.data.dao.ConfigStore;
import bravevex.lonicera.model.HomeFeature;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;

public class HomeConfigActivity extends TitleActivity {
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private RecyclerView recyclerView;
    private ItemTouchHelper itemTouchHelper;
    /**
     * Rows in display order, edited in place by refresh, drag and toggle; the adapter, drag
     * callback and decoration all index into this same list.
     */
    private List<HomeFeature> items = new ArrayList<>();

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // Cleared first so a repeated refresh replaces the rows instead of appending a second
        // copy.
        items.clear();
        List<HomeFeature> features = ConfigStore.getMainFeatures(getBackupDatabase());
        if (features == null) {
            features = new ArrayList<>();
        }
        // STATISTICS is added when the stored list lacks it, so the list holds it after every
        // refresh; its row position still comes from its getOrder() in the sort below.
        if (!features.contains(HomeFeature.STATISTICS)) {
            features.add(HomeFeature.STATISTICS);
        }
        // Ascending by order value, e.g. stored orders 3, 1, 2 become rows ordered 1, 2, 3.
        Collections.sort(features, new Comparator<HomeFeature>() {
            @Override
            public int compare(HomeFeature lhs, HomeFeature rhs) {
                return Integer.compare(lhs.getOrder(), rhs.getOrder());
            }
        });
        if (features != null && !features.isEmpty()) {
            items.addAll(features);
        }

        // The adapter is created in initViews during onCreate, so this line needs onCreate to have
        // run first.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_config);
        initViews();
    }

    private void initViews() {
        setMoreEnabled(false);
        setTitle(R.string.app_home);

        recyclerView = findViewById(R.id.lv);
        adapter = new ItemAdapter();

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SpacingDecoration());
        recyclerView.setAdapter(adapter);

        DragCallback dragCallback = new DragCallback();
        itemTouchHelper = new ItemTouchHelper(dragCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.notifyDataSetChanged();
    }


    /**
     * Drag-only callback: features move up or down, and swiping is turned off.
     */
    private class DragCallback extends ItemTouchHelper.Callback {
        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Returning no flags means ItemTouchHelper never starts a drag on any row.
            if (!getPreferenceManager().isPremium()) {
                return makeMovementFlags(0, 0);
            }

            int viewType = viewHolder.getItemViewType();
            // The footer row (type 2) is never draggable.
            if (viewType == 2) {
                return makeMovementFlags(0, 0);
            }
            return makeMovementFlags(ItemTouchHelper.DOWN | ItemTouchHelper.UP, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int sourceViewType = source.getItemViewType();
            int targetViewType = target.getItemViewType();
            // Refusing moves between view types keeps a feature from being dropped onto the
            // footer.
            if (sourceViewType != targetViewType) {
                return false;
            }

            if (items == null || items.isEmpty()) {
                return false;
            }

            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // The footer's position equals items.size(), so this check also keeps it out of the
            // swap.
            if (fromPosition < items.size() && toPosition < items.size()) {
                HomeFeature from = items.get(fromPosition);
                HomeFeature to = items.get(toPosition);

                if (from != null && to != null) {
                    // The two features trade order values before saving. For example, from at row
                    // 1 with order 2 and to at row 2 with order 5 end as from=5 and to=2. The list
                    // is saved before the swap below, but the next load sorts by these order
                    // values, so the saved order still matches what is shown.
                    int order = from.getOrder();
                    from.setOrder(to.getOrder());
                    to.setOrder(order);
                    ConfigStore.saveMainFeatures(getBackupDatabase(), items);

                    getSyncSettings().setNeedSync(true);

                    Collections.swap(items, fromPosition, toPosition);
                    adapter.notifyItemMoved(fromPosition, toPosition);

                    CloudListSync.removeRemoteItem("adjust_order_of_main_panel");
                }
            }

            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }
    }

    private class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            // An empty list shows nothing, not even the footer.
            if (items == null || items.isEmpty()) {
                return 0;
            }

            // one extra row for the footer hint
            return items.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The row just past the last feature is the footer (type 2), and every other row is
            // type 1.
            if (position == items.size()) {
                return 2;
            }
            return 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View footerHolder = LayoutInflater.from(getApplicationContext()).inflate(R.layout.app_list_footer_16_20_12sp, parent, false);
                return new FooterViewHolder(footerHolder);
            }

            View holder = LayoutInflater.from(HomeConfigActivity.this).inflate(R.layout.home_config_list_item, parent, false);
            return new ItemViewHolder(holder);
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            int viewType = getItemViewType(position);

            if (viewType == 2) {
                FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
                footerViewHolder.hintView.setText(R.string.com_drag_hint);
            } else if (viewType == 1) {
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                final HomeFeature item = items.get(position);
                itemViewHolder.nameView.setText(item.getName(getApplicationContext()));

                if (TextUtils.isEmpty(item.getDescription(getApplicationContext()))) {
                    itemViewHolder.descView.setVisibility(View.GONE);
                } else {
                    itemViewHolder.descView.setVisibility(View.VISIBLE);
                    itemViewHolder.descView.setText(item.getDescription(getApplicationContext()));
                }

                // The old listener is removed before setChecked so that binding a recycled row
                // does not fire the previous row's listener and flip another feature.
                itemViewHolder.switchView.setOnCheckedChangeListener(null);
                itemViewHolder.switchView.setChecked(item.isOpen());
                itemViewHolder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // notifyDataSetChanged rebinds the row, which resets the switch to
                        // item.isOpen() and so undoes the visual toggle before the VIP screen
                        // opens.
                        if (!getPreferenceManager().isPremium()) {
                            adapter.notifyDataSetChanged();

                            ActivityNavigator.openVipMember(HomeConfigActivity.this);
                            return;
                        }

                        // The switch flips the stored state instead of using isChecked; the rebind
                        // below then brings the switch back in line with the model.
                        item.setOpen(!item.isOpen());
                        ConfigStore.saveMainFeatures(getBackupDatabase(), items);

                        getSyncSettings().setNeedSync(true);

                        adapter.notifyDataSetChanged();
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // For non-premium users the long press is consumed and opens the VIP
                        // screen; otherwise it returns false and the press is not consumed.
                        if (!getPreferenceManager().isPremium()) {
                            ActivityNavigator.openVipMember(HomeConfigActivity.this);
                            return true;
                        }

                        return false;
                    }
                });
            }
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView descView;
        private SwitchCompat switchView;

        private ItemViewHolder(View view) {
            super(view);

            nameView = view.findViewById(R.id.name_tv);
            descView = view.findViewById(R.id.desc_tv);
            switchView = view.findViewById(R.id.open_switch);

            // The switch thumb and track use drawables from DrawableFactory.
            switchView.setThumbDrawable(DrawableFactory.createCheckBoxBackground(getApplicationContext()));
            switchView.setTrackDrawable(DrawableFactory.createCheckableBackground(getApplicationContext()));
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private TextView hintView;

        private FooterViewHolder(View view) {
            super(view);

            hintView = view.findViewById(R.id.hint_tv);
            // 16 dp is converted to pixels and used as left and right padding only.
            int padding = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
            hintView.setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * Adds a card_padding gap below every row except the last adapter position, which is the
     * footer.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            int position = parent.getChildAdapterPosition(view);
            if (position == adapter.getItemCount() - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.card_padding));
            }
        }
    }
}
