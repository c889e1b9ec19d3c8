/*
 * Shows the user's savings plans in a vertical RecyclerView, with an empty-state text that takes
 * the list's place, and lets the user create, open and reorder plans. onCreate inflates the layout
 * and wires the title action, empty view, adapter, spacing decoration and drag helper.
 * onPageRefresh reloads the shared plans list from SavingsPlanDao and then switches between empty
 * view and list. PlanAdapter, SpacingDecoration and DragCallback all depend on that one list, and
 * the adapter adds one labelled row of view type 2 after the last plan. Dragging swaps the stored
 * order values of two unfinished plans, writes both back and flags the data for sync.
 */
package bravevex.lonicera.activity.savingsplan;


import bravevex.lonicera.R;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.AutoSizeTextView;
import bravevex.lonicera.widget.ProgressChartView;

import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.model.SavingsPlan;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.data.dao.SavingsPlanDao;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;

/**
 * 存钱计划列表界面
 *
 */
public class SavingsPlanListActivity extends TitleActivity {

    /**
     * Backing list for the adapter, refilled in place by onPageRefresh and reordered in place by
     * DragCallback; a plan row's adapter position is its index in this list.
     */
    public final List<SavingsPlan> plans = new ArrayList<>();
    public RecyclerView recyclerView;
    /**
     * Held as the raw RecyclerView.Adapter type; the decoration and drag callback reach it for
     * getItemCount and change notifications.
     */
    public RecyclerView.Adapter adapter;
    public TextView emptyView;

    private void initData() {

    }

    /**
     * Needs setContentView to have run first, since every findViewById here looks in that layout.
     * The list starts empty; rows arrive when onPageRefresh fills plans.
     */
    private void initViews() {
        setTitleText(getString(R.string.lonicera_savingsplan_list_title));
        setMoreEnabled(false);

        // Adds the plus icon to the title bar as the create action, padded 16dp on each side and
        // tinted through a color filter rather than in the drawable.
        ImageView addView = addIconAction(R.drawable.lonicera_icon_plus, 0, null, getString(R.string.lonicera_create));
        addView.setPadding(DensityUtils.dpToPx(this, 16f), 0, DensityUtils.dpToPx(this, 16f), 0);
        addView.setColorFilter(getResources().getColor(R.color.lonicera_title_icon_tint));
        addView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                //新建一个计划
                ActivityNavigator.openCreateSavingsPlan(SavingsPlanListActivity.this);
            }
        });

        // The empty view doubles as a create button, so a user with no plans can tap the message
        // itself.
        emptyView = (TextView) findViewById(R.id.lonicera_empty_view);
        emptyView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                //空列表时点击新建计划
                ActivityNavigator.openCreateSavingsPlan(SavingsPlanListActivity.this);
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.lonicera_tallylist_recycleview);
        adapter = new PlanAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SpacingDecoration());
        recyclerView.setAdapter(adapter);

        // Swipe is disabled in the callback, so attaching the helper adds vertical reordering
        // only.
        DragCallback dragCallback = new DragCallback();
        //调换元素顺序
        new ItemTouchHelper(dragCallback).attachToRecyclerView(recyclerView);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lonicera_activity_savingsplan_list);

        initData();
        initViews();
    }

    /**
     * Reloads every plan from the backup database on each call, replacing the previous contents
     * rather than merging with them.
     */
    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        plans.clear();
        // The local name shadows the field, which is why the copy below goes through this.plans; a
        // null or empty result leaves the field empty and leads to the empty state.
        List<SavingsPlan> plans = SavingsPlanDao.queryAll(getBackupDatabase());
        if (plans != null && !plans.isEmpty()) {
            this.plans.addAll(plans);
        }

        updateEmptyState();
    }

    /**
     * Shows exactly one of emptyView and recyclerView. Only the non-empty branch notifies the
     * adapter; when plans is empty the list is hidden and getItemCount reports 0.
     */
    private void updateEmptyState() {
        if (plans.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Puts a 16dp gap under each row except the last adapter position, which is the trailing label
     * row whenever there are plans. Example: with 3 plans the item count is 4, so positions 0 to 2
     * get the gap and position 3 gets none.
     */
    public class SpacingDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            if (parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, DensityUtils.dpToPx(getApplicationContext(), 16f));
            }
        }

    }

    /**
     * Two view types: 1 for a plan row at positions 0 to plans.size()-1, and 2 for a single label
     * row at position plans.size() that shows the completed-plans text.
     */
    public class PlanAdapter extends RecyclerView.Adapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Type 2 inflates the simple header layout; any other type falls through to the plan
            // row layout.
            if (viewType == 2) {
                View view = LayoutInflater.from(SavingsPlanListActivity.this).inflate(R.layout.lonicera_simple_header_layout, parent, false);
                return new HeaderViewHolder(view);
            }

            View view = LayoutInflater.from(SavingsPlanListActivity.this).inflate(R.layout.lonicera_activity_savingsplan_item, parent, false);
            return new PlanViewHolder(view);
        }

        /**
         * Sets visibility, text color and background in both branches of each check because
         * RecyclerView reuses holders, and a value left unset would carry over from the plan last
         * bound to that holder.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == 2) {
                TextView labelView = HeaderViewHolder.getLabel((HeaderViewHolder) holder);
                labelView.setText(R.string.lonicera_savingsplan_list_completed);
                return;
            }

            // The cast holds because type 1 is only returned for positions below plans.size(),
            // which also index directly into plans.
            PlanViewHolder planViewHolder = (PlanViewHolder) holder;
            final SavingsPlan plan = plans.get(position);

            PlanViewHolder.getNameText(planViewHolder).setText(plan.name);
            plan.loadIcon(SavingsPlanListActivity.this, PlanViewHolder.getIcon(planViewHolder));
            PlanViewHolder.getAccountText(planViewHolder).setText(plan.category.getTitle(SavingsPlanListActivity.this));
            // Plans with a target show the progress bar and a progress/target text; plans without
            // one show the pending group with remaining cycles and a percent badge. Each branch
            // hides the other group.
            if (plan.hasTarget()) {
                PlanViewHolder.getProgressGroup(planViewHolder).setVisibility(View.VISIBLE);

                PlanViewHolder.getProgressChart(planViewHolder).setActualProgressColor(getResources().getColor(R.color.lonicera_blue));
                PlanViewHolder.getProgressChart(planViewHolder).setActualProgress((float) plan.getProgress());
                PlanViewHolder.getProgressChart(planViewHolder).invalidate();

                // The target side is either the target amount with two decimals or the target
                // percent through the save-percent string, chosen by isAmountTarget.
                String targetString = plan.isAmountTarget() ? MoneyFormatter.formatNumber(plan.targetAmount, 2) : getString(R.string.lonicera_saving_magic_plan_save_percent, plan.getTargetPercent());
                String progressString = MoneyFormatter.format(plan.getProgress(), 0, false) + "/" + targetString;
                PlanViewHolder.getProgressText(planViewHolder).setText(progressString);

                PlanViewHolder.getPendingView(planViewHolder).setVisibility(View.GONE);
            } else {
                PlanViewHolder.getProgressGroup(planViewHolder).setVisibility(View.GONE);

                PlanViewHolder.getPendingView(planViewHolder).setVisibility(View.VISIBLE);
                PlanViewHolder.getRemainingCountText(planViewHolder).setText(getString(R.string.lonicera_savingsplan_remaining_cycle, plan.getRemainingCycles()));
                PlanViewHolder.getBadgeText(planViewHolder).setText(getString(R.string.lonicera_saving_magic_plan_save_percent, plan.getPercent()));
            }

            // Status tag priority: a finished plan shows its status name in gray; otherwise a plan
            // with a due time shows an overdue or countdown tag; otherwise the tag is hidden.
            if (plan.isFinished()) {
                PlanViewHolder.getStatusText(planViewHolder).setVisibility(View.VISIBLE);
                PlanViewHolder.getStatusText(planViewHolder).setTextColor(getResources().getColor(R.color.lonicera_gray));
                PlanViewHolder.getStatusText(planViewHolder).setBackground(DrawableFactory.createRoundedDrawable(SavingsPlanListActivity.this, getResources().getColor(R.color.lonicera_gray), 16));

                PlanViewHolder.getStatusText(planViewHolder).setText(plan.status.getName(SavingsPlanListActivity.this));
            } else if (plan.hasDueTime()) {
                PlanViewHolder.getStatusText(planViewHolder).setVisibility(View.VISIBLE);

                int statusColor;
                String statusString;
                long now = System.currentTimeMillis();
                // Overdue only when the due time is past and on an earlier day; a due time earlier
                // today is not overdue and falls to the countdown branch.
                if (plan.dueTime < now && !DateUtils.isSameDay(plan.dueTime, now)) {
                    //已经过期
                    statusString = getString(R.string.lonicera_saving_magic_status_overdue);
                    statusColor = getResources().getColor(R.color.lonicera_red);
                } else {
                    // leftDays picks both color and text: 0 gives the today string, 1 tomorrow,
                    // larger values the left-days string with the count. Up to 7 is orange, so a
                    // plan due in 5 days shows in orange and one due in 10 days in blue.
                    int leftDays = DateUtils.getDaysDiff(now, plan.dueTime);
                    if (leftDays <= 7) {
                        //7天内到期用醒目颜色
                        statusColor = getResources().getColor(R.color.lonicera_orange);
                    } else {
                        statusColor = getResources().getColor(R.color.lonicera_blue);
                    }

                    if (leftDays == 0) {
                        statusString = getString(R.string.lonicera_saving_magic_status_today);
                    } else if (leftDays == 1) {
                        statusString = getString(R.string.lonicera_saving_magic_status_tomorrow);
                    } else {
                        statusString = getString(R.string.lonicera_saving_magic_status_left_days, leftDays);
                    }
                }

                PlanViewHolder.getStatusText(planViewHolder).setTextColor(statusColor);
                PlanViewHolder.getStatusText(planViewHolder).setBackground(DrawableFactory.createRoundedDrawable(SavingsPlanListActivity.this, statusColor, 16));
                PlanViewHolder.getStatusText(planViewHolder).setText(statusString);
            } else {
                PlanViewHolder.getStatusText(planViewHolder).setVisibility(View.GONE);
            }

            // Finished plans gray out every text and the account tag's outline; unfinished ones
            // set primary and secondary colors back, since the holder may last have shown a
            // finished plan.
            if (plan.isFinished()) {
                PlanViewHolder.getNameText(planViewHolder).setTextColor(getResources().getColor(R.color.lonicera_gray));

                PlanViewHolder.getAmountText(planViewHolder).setTextColor(getResources().getColor(R.color.lonicera_gray));

                PlanViewHolder.getRemainingCountText(planViewHolder).setTextColor(getResources().getColor(R.color.lonicera_gray));

                PlanViewHolder.getBadgeText(planViewHolder).setTextColor(getResources().getColor(R.color.lonicera_gray));

                PlanViewHolder.getProgressText(planViewHolder).setTextColor(getResources().getColor(R.color.lonicera_gray));

                PlanViewHolder.getAccountText(planViewHolder).setTextColor(getResources().getColor(R.color.lonicera_gray));
                PlanViewHolder.getAccountText(planViewHolder).setBackground(DrawableFactory.createRoundedDrawable(SavingsPlanListActivity.this, getResources().getColor(R.color.lonicera_gray), 16));
            } else {
                PlanViewHolder.getNameText(planViewHolder).setTextColor(getResources().getColor(R.color.lonicera_primary_text));

                PlanViewHolder.getAmountText(planViewHolder).setTextColor(getResources().getColor(R.color.lonicera_primary_text));

                PlanViewHolder.getRemainingCountText(planViewHolder).setTextColor(getResources().getColor(R.color.lonicera_secondary_text));

                PlanViewHolder.getBadgeText(planViewHolder).setTextColor(getResources().getColor(R.color.lonicera_secondary_text));

                PlanViewHolder.getProgressText(planViewHolder).setTextColor(getResources().getColor(R.color.lonicera_secondary_text));

                PlanViewHolder.getAccountText(planViewHolder).setTextColor(getResources().getColor(R.color.lonicera_secondary_text));
                PlanViewHolder.getAccountText(planViewHolder).setBackground(DrawableFactory.createRoundedDrawable(SavingsPlanListActivity.this, getResources().getColor(R.color.lonicera_secondary_text), 16));
            }

            // VIP-only plans hide their amount behind the VIP label for non-premium users; the
            // click handler below repeats the same check.
            if (plan.isVipOnly() && !getPreferenceManager().isPremium()) {
                PlanViewHolder.getAmountText(planViewHolder).setText("VIP");
            } else {
                PlanViewHolder.getAmountText(planViewHolder).setText(formatMoney(plan.amount, getCurrentCurrencyCode()));
            }

            // A new listener is set on every bind so the closure captures the plan now at this
            // position, not one from an earlier bind of the same holder.
            planViewHolder.itemView.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    // Non-premium users tapping a VIP-only plan go to the membership screen and
                    // never reach the detail page.
                    if (plan.isVipOnly() && !getPreferenceManager().isPremium()) {
                        ActivityNavigator.openVipMember(SavingsPlanListActivity.this);
                        return;
                    }

                    //跳到详情页
                    ActivityNavigator.openSavingsPlanDetail(SavingsPlanListActivity.this, plan.id);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One extra slot for the trailing label row, but only when there is at least one plan:
            // 0 plans give 0 items, 3 plans give 4.
            return plans.isEmpty() ? 0 : plans.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // The label row sits after the last plan, so its position equals plans.size().
            if (position == plans.size()) {
                return 2;
            }

            return 1;
        }
    }

    /**
     * Looks up each child view once at creation and keeps it in a final field; the static getters
     * just return those fields to the adapter.
     */
    public static class PlanViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameText;
        public final ImageView icon;
        public final ProgressChartView progressChart;
        public final AutoSizeTextView progressText;
        public final TextView statusText;
        public final TextView amountText;
        public final TextView accountText;
        public final View pendingView;
        public final TextView remainingCountText;
        public final TextView badgeText;
        public final View progressGroup;

        public PlanViewHolder(@NonNull View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.lonicera_icon_imageview);

            nameText = (TextView) itemView.findViewById(R.id.lonicera_name_textview);

            statusText = (TextView) itemView.findViewById(R.id.lonicera_status_textview);

            accountText = (TextView) itemView.findViewById(R.id.lonicera_account_textview);

            amountText = (TextView) itemView.findViewById(R.id.lonicera_amount_textview);

            progressGroup = itemView.findViewById(R.id.lonicera_progress_group);
            progressChart = (ProgressChartView) itemView.findViewById(R.id.lonicera_progress_chart);
            // Chart styling is fixed once per holder here, so binding only sets color and
            // progress.
            initChart();
            progressText = (AutoSizeTextView) itemView.findViewById(R.id.lonicera_progress_textview);
            // Bounds the auto-sizing progress text between the two amount text dimensions.
            progressText.setMaxSize(itemView.getResources().getDimensionPixelSize(R.dimen.lonicera_amount_text_max_size));
            progressText.setMinSize(itemView.getResources().getDimensionPixelSize(R.dimen.lonicera_amount_text_min_size));

            pendingView = itemView.findViewById(R.id.lonicera_rhythm_group);
            remainingCountText = (TextView) itemView.findViewById(R.id.lonicera_remaining_count_textview);

            badgeText = (TextView) itemView.findViewById(R.id.lonicera_badge_textview);
            // The badge background is set once here rather than in onBindViewHolder, so every plan
            // bound to this holder shares it.
            badgeText.setBackground(DrawableFactory.createRoundedDrawable(icon.getContext(), icon.getResources().getColor(R.color.lonicera_secondary_text), 16));
        }

        /**
         * A 6dp bar on the bar background color, with mark lines, comments and the first-draw
         * animation turned off.
         */
        private void initChart() {
            Context context = progressChart.getContext();

            progressChart.setBarHeight(DensityUtils.dpToPx(context, 6f));
            progressChart.setBarBackgroundColor(context.getResources().getColor(R.color.lonicera_bar_bg_color));
            progressChart.setDrawMarkLine(false);
            progressChart.setDrawMarkLineComment(false);
            progressChart.setDrawProgressComment(false);
            progressChart.setFirstDrawWithAniming(false);
        }

        public static TextView getNameText(PlanViewHolder holder) {
            return holder.nameText;
        }

        public static ImageView getIcon(PlanViewHolder holder) {
            return holder.icon;
        }

        public static ProgressChartView getProgressChart(PlanViewHolder holder) {
            return holder.progressChart;
        }

        public static AutoSizeTextView getProgressText(PlanViewHolder holder) {
            return holder.progressText;
        }

        public static TextView getStatusText(PlanViewHolder holder) {
            return holder.statusText;
        }

        public static TextView getAmountText(PlanViewHolder holder) {
            return holder.amountText;
        }

        public static TextView getAccountText(PlanViewHolder holder) {
            return holder.accountText;
        }

        public static View getPendingView(PlanViewHolder holder) {
            return holder.pendingView;
        }

        public static TextView getRemainingCountText(PlanViewHolder holder) {
            return holder.remainingCountText;
        }

        public static TextView getBadgeText(PlanViewHolder holder) {
            return holder.badgeText;
        }

        public static View getProgressGroup(PlanViewHolder holder) {
            return holder.progressGroup;
        }
    }

    /**
     * Holder for the type-2 label row; its text is set on bind, and only the 16dp horizontal
     * padding is applied here.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public final TextView label;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);

            label = (TextView) itemView.findViewById(R.id.lonicera_simple_header_label);
            int padding = DensityUtils.dpToPx(label.getContext().getApplicationContext(), 16f);
            label.setPadding(padding, 0, padding, 0);
        }

        public static TextView getLabel(HeaderViewHolder holder) {
            return holder.label;
        }

    }

    /**
     * 拖动回调接口
     */
    public class DragCallback extends ItemTouchHelper.Callback {

        @Override
        public boolean isItemViewSwipeEnabled() {
            //不支持侧滑
            return false;
        }

        /**
         * Called as a row is dragged over another; returning true tells ItemTouchHelper the move
         * took place. Each accepted step swaps only the dragged plan and the target and writes
         * both to the database at once, so a long drag becomes a chain of saved swaps.
         */
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // Rejects dropping a plan onto the label row, whose position has no entry in plans and
            // would put plans.get below out of range.
            if (viewHolder.getItemViewType() != target.getItemViewType()) {
                return false;
            }

            if (plans.isEmpty()) {
                return false;
            }

            // Both positions index plans directly, which holds because only type-1 rows get past
            // the check above.
            int holderPos = viewHolder.getAdapterPosition();
            int targetPos = target.getAdapterPosition();

            SavingsPlan holderPlan = plans.get(holderPos);
            SavingsPlan targetPlan = plans.get(targetPos);
            // Finished plans are pinned: a move is refused when either side is finished, so
            // unfinished plans only trade places among themselves.
            if (holderPlan != null && targetPlan != null && !holderPlan.isFinished() && !targetPlan.isFinished()) {
                // Swaps the stored order values, not just list positions, so the saved rows carry
                // the new ordering; e.g. plans with order 1.0 and 2.0 end up with 2.0 and 1.0.
                double temp = holderPlan.order;
                holderPlan.order = targetPlan.order;
                targetPlan.order = temp;

                // The list swap must match the order swap so the adapter's positions agree with
                // what notifyItemMoved announces below.
                Collections.swap(plans, holderPos, targetPos);
                SavingsPlanDao.update(getBackupDatabase(), holderPlan);
                SavingsPlanDao.update(getBackupDatabase(), targetPlan);

                // Marks local data as changed so the sync settings record that a sync is needed.
                getSyncSettings().setNeedSync(true);

                adapter.notifyItemMoved(holderPos, targetPos);
                return true;
            }

            return false;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        /**
         * Label rows get no movement flags, so they cannot be picked up; plan rows, finished ones
         * included, can be lifted up or down, and onMove decides whether a swap is allowed.
         */
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            if (viewHolder.getItemViewType() == 2) {
                //标签行不能拖拽
                return ItemTouchHelper.Callback.makeMovementFlags(0, 0);
            }

            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }
    }
}
