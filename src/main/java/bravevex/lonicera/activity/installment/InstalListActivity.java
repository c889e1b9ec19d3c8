/*
 * Shows installment debts as a vertical list with a trailing footer row, for one account or for
 * all accounts when the intent carries no positive account id. refresh clears the shared
 * installments list, reloads it from InstallmentStore and calls updateEmptyState, which switches
 * between a clickable empty view and the RecyclerView. InstallmentAdapter draws each row and the
 * footer from that same list, and SpaceItemDecoration spaces the rows. SwapTouchCallback reorders
 * unfinished rows by swapping their sortOrder values and writing both installments back to the
 * store. The add icon and the empty view both open the editor with a new installment bound to
 * accountId.
 */
package bravevex.lonicera.activity.installment;


import bravevex.lonicera.R;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.ProgressChartView;

import unnamed.ActivityRouter;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import unnamed.Installment;
import unnamed.InstallmentStore;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.utils.ViewUtils;

/**
 * 分期欠款列表界面
 */
public class InstalListActivity extends TitleActivity {

    /**
     * 账户ID
     */
    private long accountId;

    private TextView emptyView;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;

    /**
     * Single list shared by the adapter, the item decoration and the drag callback; refresh
     * changes its contents in place, so the final reference held here is never replaced.
     */
    private final List<Installment> installments = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment_list);
        readIntentExtras();
        initViews();
    }

    /**
     * 读取Intent过来的参数
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        // Falls back to -1 when the extra is absent, and refresh treats any value of 0 or below as
        // a request for every installment.
        this.accountId = intent.getLongExtra("accountId", -1);
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        setTitleText(getString(R.string.installments));
        setMoreEnabled(false);

        //新建分期按钮
        ImageView createView = addIconAction(R.drawable.ic_add, 0, null, getString(R.string.add));
        // Adds 16dp of horizontal padding around the icon to enlarge its touch area.
        createView.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        createView.setColorFilter(getResources().getColor(R.color.title_icon));
        createView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                // Each click builds a fresh Installment on the backup database with only accountId
                // set, so without the extra the editor receives accountId -1.
                Installment installment = new Installment(getBackupDatabase());
                installment.accountId = accountId;
                ActivityRouter.openInstallmentEdit(InstalListActivity.this, installment);
            }
        });

        emptyView = findViewById(R.id.empty);
        // The empty view acts as a second create button, with the same behaviour as the add icon.
        emptyView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View view) {
                Installment installment = new Installment(getBackupDatabase());
                installment.accountId = accountId;
                ActivityRouter.openInstallmentEdit(InstalListActivity.this, installment);
            }
        });
        recyclerView = findViewById(R.id.recycler_view);
        adapter = new InstallmentAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.h(new SpaceItemDecoration());
        recyclerView.setAdapter(adapter);

        SwapTouchCallback callback = new SwapTouchCallback();
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        // Attaching the helper lets SwapTouchCallback receive drag events for the rows of this
        // RecyclerView.
        touchHelper.attachToRecyclerView(recyclerView);

        // The list is still empty at this point; rows appear only once refresh fills installments
        // and notifies the adapter.
        adapter.notifyDataSetChanged();
    }

    /**
     * 更新界面的空状态
     */
    private void updateEmptyState() {
        // Only the non-empty branch notifies the adapter; in the empty branch the RecyclerView is
        // hidden and getItemCount already reports 0.
        if (installments.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        installments.clear();
        List<Installment> data;
        // A positive account id limits the query to that account, passing Integer.MAX_VALUE; 0 and
        // -1 both take the getAll branch.
        if (accountId > 0) {
            data = InstallmentStore.getByAccount(getBackupDatabase(), accountId, Integer.MAX_VALUE);
        } else {
            data = InstallmentStore.getAll(getBackupDatabase());
        }
        // A null or empty result leaves the list cleared, so updateEmptyState shows the empty
        // view.
        if (data != null && !data.isEmpty()) {
            installments.addAll(data);
        }
        updateEmptyState();
    }

    /**
     * 列表数据适配器
     */
    private class InstallmentAdapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            // The footer is suppressed along with the rows, so an empty list yields 0 rather than
            // 1.
            if (installments.isEmpty()) {
                return 0;
            }
            // With three installments the count is 4: positions 0 to 2 are installment rows and
            // position 3 is the footer.
            return installments.size() + 1;//+1是为了底部文案
        }

        @Override
        public int getItemViewType(int position) {
            // Position equal to the list size is the footer, so every lower position indexes
            // installments directly, as onBindViewHolder relies on.
            if (position == installments.size()) {//底部文案
                return 2;
            } else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {//底部文案
                View contentView = LayoutInflater.from(InstalListActivity.this).inflate(R.layout.list_footer, parent, false);
                return new FooterHolder(contentView);
            } else {
                View contentView = LayoutInflater.from(InstalListActivity.this).inflate(R.layout.installment_list_item, parent, false);
                return new InstallmentHolder(contentView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);
            if (type == 2) {
                FooterHolder footerHolder = (FooterHolder) holder;
                footerHolder.footerText.setText(R.string.installment_footer);
            } else if (type == 1) {
                InstallmentHolder installmentHolder = (InstallmentHolder) holder;
                final Installment installment = installments.get(position);
                installmentHolder.nameText.setText(installment.name);
                installmentHolder.dateText.setText(installment.formatDate(InstalListActivity.this));
                // Users who are not VIP see the literal text VIP instead of the amount.
                if (!getUser().isVip()) {
                    installmentHolder.amountText.setText("VIP");
                } else {
                    installmentHolder.amountText.setText(MoneyFormatter.formatNumber(installment.getAmount(), 2));
                }
                // Usable width is the screen width minus 64dp; on a 1080px screen at density 3
                // that is 1080 - 192 = 888px, so name and amount are each fitted into 266.4px.
                int price = KeyboardUtils.getScreenWidth(getApplicationContext()) - DensityUtils.dpToPx(getApplicationContext(), 16f * 4);
                float maxSize = getResources().getDimension(R.dimen.text_size_max);
                float minSize = getResources().getDimension(R.dimen.text_size_min);
                ViewUtils.fitTextSize(price * 0.3f, maxSize, minSize, false, installmentHolder.amountText);
                ViewUtils.fitTextSize(price * 0.3f, maxSize, minSize, false, installmentHolder.nameText);
                // All row colours and the count badge border are reset on every bind, because
                // recycled holders may still carry the colours of a previous installment.
                if (installment.finished) {
                    int color = getResources().getColor(R.color.finished);
                    installmentHolder.nameText.setTextColor(color);
                    installmentHolder.amountText.setTextColor(color);
                    installmentHolder.dateText.setTextColor(color);
                    installmentHolder.countText.setTextColor(color);
                    Drawable durationDrawable = DrawableFactory.createStrokedBackground(InstalListActivity.this, getResources().getColor(R.color.finished), 16);
                    installmentHolder.countText.setBackground(durationDrawable);
                } else {
                    int color = getResources().getColor(R.color.text_primary);
                    installmentHolder.nameText.setTextColor(color);
                    installmentHolder.amountText.setTextColor(color);
                    installmentHolder.dateText.setTextColor(getResources().getColor(R.color.text_secondary));
                    installmentHolder.countText.setTextColor(getResources().getColor(R.color.text_secondary));
                    Drawable durationDrawable = DrawableFactory.createStrokedBackground(InstalListActivity.this, getResources().getColor(R.color.text_secondary), 16);
                    installmentHolder.countText.setBackground(durationDrawable);
                }
                // Status priority is finished, then overdue, then in progress; an in-progress row
                // shows days until the current schedule's due date.
                if (installment.finished) {
                    installmentHolder.statusText.setText(R.string.finished);
                    installmentHolder.statusText.setTextColor(getResources().getColor(R.color.finished));
                    Drawable gotDrawable = DrawableFactory.createStrokedBackground(InstalListActivity.this, getResources().getColor(R.color.finished), 16);
                    installmentHolder.statusText.setBackground(gotDrawable);
                } else if (installment.isOverdue()) {
                    installmentHolder.statusText.setTextColor(getResources().getColor(R.color.overdue));
                    Drawable owedDrawable = DrawableFactory.createStrokedBackground(InstalListActivity.this, getResources().getColor(R.color.overdue), 16);
                    installmentHolder.statusText.setBackground(owedDrawable);
                    installmentHolder.statusText.setText(R.string.overdue);
                } else {
                    installmentHolder.statusText.setTextColor(getResources().getColor(R.color.in_progress));
                    Drawable receivableDrawable = DrawableFactory.createStrokedBackground(InstalListActivity.this, getResources().getColor(R.color.in_progress), 16);
                    installmentHolder.statusText.setBackground(receivableDrawable);
                    Installment.Schedule currentSchedule = installment.getCurrentSchedule();
                    // Math.abs makes the day count non-negative even if the due date falls before
                    // the current time.
                    int days = Math.abs(DateUtils.getDaysDiff(System.currentTimeMillis(), currentSchedule.dueDate.getTime()));
                    installmentHolder.statusText.setText(getString(R.string.due_in_format, MoneyFormatter.formatNumber(days, 2)));
                }

                // Overdue rows show a short overdue label in place of the paid count; others show
                // paid over total, for example 3/12.
                if (installment.isOverdue()) {
                    installmentHolder.countText.setText(R.string.overdue_short);
                } else {
                    installmentHolder.countText.setText(installment.paidCount + "/" + installment.periodCount);
                }

                // The next-payment line is hidden for finished and overdue installments and
                // otherwise shows the payment amount and schedule date looked up at index
                // paidCount.
                if (installment.finished || installment.isOverdue()) {
                    installmentHolder.remainingText.setVisibility(View.GONE);
                } else {
                    installmentHolder.remainingText.setVisibility(View.VISIBLE);
                    installmentHolder.remainingText.setText(getString(R.string.next_payment_format, FormatUtils
                            .formatAmount(installment.plan.getPayment(installment.paidCount), 2), MoneyFormatter.formatDate(InstalListActivity.this, installment.plan.getSchedule(installment.paidCount).getTime())));
                }

                // The chart is fully reconfigured on each bind for the same recycling reason as
                // the text colours.
                installmentHolder.progressChart.setBarHeight(DensityUtils.dpToPx(getApplicationContext(), 15f));
                installmentHolder.progressChart.setBarBackgroundColor(getResources().getColor(R.color.progress_background));

                installmentHolder.progressChart.setMarkLineColor(getResources().getColor(R.color.finished));
                installmentHolder.progressChart.setMarkLineWdith(DensityUtils.dpToPx(getApplicationContext(), 1f));
                installmentHolder.progressChart.setDrawMarkLine(false);
                installmentHolder.progressChart.setDrawMarkLineComment(false);

                installmentHolder.progressChart.setDrawProgressComment(true);
                installmentHolder.progressChart.setProgressCommentFontBold(false);
                installmentHolder.progressChart.setProgressCommentLeftPadding(DensityUtils.dpToPx(getApplicationContext(), 8f));
                installmentHolder.progressChart.setProgressCommentColor(getResources().getColor(R.color.progress_comment));
                installmentHolder.progressChart.setProgressCommentSize(9f);
                installmentHolder.progressChart.setProgressCommentTypeface(Typeface.DEFAULT_BOLD);
                installmentHolder.progressChart.setFirstDrawWithAniming(false);
                //设置进度
                if (installment.finished) {
                    // Bar colour follows the same finished, overdue, in-progress priority as the
                    // status label.
                    installmentHolder.progressChart.setActualProgressColor(getResources().getColor(R.color.finished));
                } else if (installment.isOverdue()) {
                    installmentHolder.progressChart.setActualProgressColor(getResources().getColor(R.color.overdue));
                } else {
                    installmentHolder.progressChart.setActualProgressColor(getResources().getColor(R.color.in_progress));
                }
                installmentHolder.progressChart.setActualProgress((float) installment.getProgress());

                // Joins the progress as a whole-number percent with the total amount, for example
                // a 25% figure followed by "  of  " and the total with two decimals.
                String progressCommentFormatter = MoneyFormatter.formatPercent(installment.getProgress(), 0, false)
                        + "  of  " + MoneyFormatter.formatNumber(installment.totalAmount, 2);
                installmentHolder.progressChart.setProgressComment(progressCommentFormatter);
                installmentHolder.progressChart.invalidate();

                // The listener captures this row's installment and is replaced on every bind, so a
                // recycled holder opens the detail of its current installment.
                holder.itemView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View view) {
                        ActivityRouter.openInstallmentDetail(InstalListActivity.this, installment.id);
                    }
                });
            }
        }
    }

    /**
     * 列表项的间隔空白
     */
    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // The adapter position that equals the item count minus one, which is the footer
            // whenever rows exist, gets no gap; every other item gets a 16dp bottom gap.
            if (parent.f0(view) == adapter.getItemCount() - 1) {//列表最后一个项目，无间隔空白
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, DensityUtils.dpToPx(getApplicationContext(), 16f));
            }
        }
    }

    /**
     * 交换项目的回调
     */
    private class SwapTouchCallback extends ItemTouchHelper.Callback {
        @Override
        public boolean q() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The value 2 matches the footer view type used by the adapter, so the footer gets no
            // movement flags while installment rows allow UP and DOWN.
            if (viewHolder.l() == 2) {//底部文案
                return ItemTouchHelper.Callback.t(0, 0);
            }
            return ItemTouchHelper.Callback.t(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        @Override
        public boolean y(RecyclerView recyclerView, RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
            // Returns false without changing anything when the two holders differ in l(), which
            // keeps rows from being exchanged with the footer.
            if (srcHolder.l() != targetHolder.l()) {
                return false;
            }

            if (installments.isEmpty()) {
                return false;
            }

            int fromPos = srcHolder.j();
            int toPos = targetHolder.j();

            // fromPos and toPos index straight into installments, which holds because only
            // installment rows pass the l() comparison above.
            Installment installment = installments.get(fromPos);
            Installment targetInstallment = installments.get(toPos);
            if (installment == null || targetInstallment == null) {
                return false;
            }
            // Finished installments never take part in a swap, either as the dragged row or as the
            // target.
            if (installment.finished || targetInstallment.finished) {
                return false;
            }

            // Swaps the two sortOrder values rather than renumbering the list, so only these two
            // records change and must be saved.
            double order = installment.sortOrder;
            installment.sortOrder = targetInstallment.sortOrder;
            targetInstallment.sortOrder = order;

            // The in-memory list is swapped too, so later binds match the order now stored.
            Collections.swap(installments, fromPos, toPos);

            // Both installments are written back, since each now carries the other's former
            // sortOrder.
            InstallmentStore.update(getBackupDatabase(), installment);
            InstallmentStore.update(getBackupDatabase(), targetInstallment);

            // Marks preferences as changed after every successful swap.
            getPreferences().setDataChanged(true);

            adapter.i(fromPos, toPos);
            return true;
        }

        @Override
        public void B(RecyclerView.ViewHolder viewHolder, int direction) {
        }
    }

    /**
     * 底部文案的holder
     */
    public class FooterHolder extends RecyclerView.ViewHolder {
        private final TextView footerText;

        /**
         * Inner, non-static holder because it calls the activity's getApplicationContext to turn
         * 16dp into horizontal padding.
         */
        FooterHolder(View view) {
            super(view);
            footerText = view.findViewById(R.id.footer_text);
            int padding = DensityUtils.dpToPx(getApplicationContext(), 16f);
            footerText.setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * 项目的holder
     */
    public static class InstallmentHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView statusText;
        private final TextView countText;
        private final TextView amountText;
        private final TextView dateText;
        private final TextView remainingText;
        private final ProgressChartView progressChart;

        /**
         * Only looks up the child views once; every value and colour they show is set in
         * onBindViewHolder.
         */
        InstallmentHolder(View view) {
            super(view);

            nameText = view.findViewById(R.id.name);
            statusText = view.findViewById(R.id.status);
            countText = view.findViewById(R.id.count);
            amountText = view.findViewById(R.id.amount);
            dateText = view.findViewById(R.id.date);
            remainingText = view.findViewById(R.id.remaining);
            progressChart = view.findViewById(R.id.progress_chart);
        }
    }
}
