/*
 * Lists installment plans, either those of one account when a positive accountId is given or
 * recent ones across all accounts, and lets the user open, add or reorder them. onPageRefresh
 * refills the shared installments list, which InstallmentAdapter renders as one row per plan
 * followed by a hint footer. refreshEmptyState switches between that list and a tappable empty
 * message. DragSwipeCallback lets plan rows be dragged up or down; each move swaps two plans'
 * createTimeSeconds, saves both and flags the data for sync.
 */
package bravevex.lonicera.activity.installment;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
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

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.InstallmentDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ThrottledClickListener;

public class InstallmentListActivity extends TitleActivity {

    private TextView emptyTv;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    /**
     * Attaches DragSwipeCallback to the RecyclerView, which enables drag-to-reorder only.
     */
    private ItemTouchHelper touchHelper;

    /**
     * Shared by the adapter, the drag callback and onPageRefresh. Its indexes equal adapter
     * positions for every row before the footer.
     */
    private List<Installment> installments = new ArrayList<>();

    /**
     * Positive to restrict the list to one account, -1 when none was passed. Either value is
     * handed unchanged to openAddInstallment.
     */
    private long accountId;


    private void initViews() {
        setTitleText(getString(R.string.installment));
        setMoreEnabled(false);


        // The add icon and the empty message both open the add screen with the current accountId.
        ImageView addIv = addIconAction(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.com_add));
        addIv.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        addIv.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        addIv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openAddInstallment(InstallmentListActivity.this, accountId);
            }
        });


        emptyTv = (TextView) findViewById(R.id.empty_tv);
        emptyTv.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openAddInstallment(InstallmentListActivity.this, accountId);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.lv);
        adapter = new InstallmentAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SpacingDecoration());
        recyclerView.setAdapter(adapter);

        DragSwipeCallback callback = new DragSwipeCallback();
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);


        adapter.notifyDataSetChanged();
    }


    /**
     * notifyDataSetChanged runs only when there are rows. An empty list hides the RecyclerView
     * instead, so its stale rows are never seen.
     */
    private void refreshEmptyState() {
        if (installments.isEmpty()) {
            emptyTv.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyTv.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike the detail screen, saved state replaces the intent completely when present, so the
     * intent extra is read only on a fresh launch.
     */
    private void loadAccountId(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            accountId = savedInstanceState.getLong("accountId", -1);
        } else {
            accountId = getIntent().getLongExtra("accountId", -1);
        }
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        installments.clear();

        // Integer.MAX_VALUE as the limit lets either query return every matching plan.
        List<Installment> list = accountId > 0 ?
                InstallmentDao.listByAccount(getBackupDatabase(), accountId, Integer.MAX_VALUE)
                : InstallmentDao.listRecent(getBackupDatabase(), Integer.MAX_VALUE);
        // A null or empty result leaves the list cleared, which shows the empty message.
        if (list != null && !list.isEmpty()) {
            installments.addAll(list);
        }

        refreshEmptyState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installment_list);

        loadAccountId(savedInstanceState);

        initViews();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("accountId", accountId);
    }

    private class InstallmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * No footer is shown without plans. For example, 0 plans give 0 rows, while 3 plans give 4
         * rows with the footer at position 3.
         */
        @Override
        public int getItemCount() {
            if (installments == null || installments.isEmpty()) {
                return 0;
            }
            return installments.size() + 1;
        }

        // Type 2 is the footer row after the last installment, type 1 an installment row
        @Override
        public int getItemViewType(int position) {
            if (position == installments.size()) {
                return 2;
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.app_list_footer_16_18_12sp, parent, false);
                return new FooterViewHolder(itemView);
            }
            View itemView = LayoutInflater.from(InstallmentListActivity.this).inflate(R.layout.installment_list_item, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
            int type = getItemViewType(position);
            if (type == 2) {
                FooterViewHolder holder = (FooterViewHolder) rawHolder;
                holder.hintTv.setText(R.string.com_drag_hint);
            } else if (type == 1) {
                ItemViewHolder holder = (ItemViewHolder) rawHolder;
                final Installment installment = installments.get(position);
                // Plans without a positive accountId skip the lookup. They fall back to the
                // current currency symbol, and show the start date where the account name would
                // go.
                Account account = installment.accountId > 0 ? AccountDao.findById(getBackupDatabase(), installment.accountId) : null;
                String accountName = null;
                String currencySymbol;
                if (account != null) {
                    accountName = account.name;
                    // The account's remark is passed as the currency code.
                    Currency currency = CurrencyRepository.getByCode(getApplicationContext(), account.remark);
                    currencySymbol = currency.symbol;
                } else {
                    currencySymbol = getCurrentCurrencySymbol();
                }

                holder.nameTv.setText(installment.formatAmountAndPeriod(getApplicationContext(), currencySymbol));
                // Shows paid against total periods, for example "3/12".
                holder.progressTv.setText(installment.paidPeriods + "/" + installment.periodCount);
                if (!TextUtils.isEmpty(accountName)) {
                    holder.dateTv.setText(accountName);
                } else {
                    holder.dateTv.setText(MoneyFormatter.formatDate(getApplicationContext(), installment.startTime));
                }
                int colorId;
                // Stopped is tested before finished. Both grey out the name and progress, while
                // ongoing plans use the normal foreground colour.
                if (installment.ended || installment.settled) {
                    if (installment.ended) {
                        holder.stateTv.setText(R.string.installment_stopped);
                    } else {
                        holder.stateTv.setText(R.string.com_finished);
                    }
                    colorId = R.color.skin_content_foreground_hint;
                    holder.nameTv.setTextColor(getResources().getColor(colorId));
                } else {
                    holder.stateTv.setText(R.string.com_ongoing);
                    colorId = R.color.skin_content_foreground;
                    holder.nameTv.setTextColor(getResources().getColor(colorId));
                }
                holder.progressTv.setTextColor(getResources().getColor(colorId));

                // Set on every bind so a recycled holder opens the plan it now shows.
                holder.itemView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        ActivityNavigator.openInstallmentDetail(InstallmentListActivity.this, installment.installmentId);
                    }
                });


            }
        }

    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconIv;
        private TextView nameTv;
        private TextView progressTv;
        private TextView dateTv;
        private TextView stateTv;

        private ItemViewHolder(View itemView) {
            super(itemView);
            // The icon is identical for every plan, so it is styled once here rather than on each
            // bind.
            iconIv = (ImageView) itemView.findViewById(R.id.icon_iv);
            iconIv.setBackgroundResource(R.drawable.app_shape_circle_blue);
            iconIv.setColorFilter(getResources().getColor(R.color.white));
            iconIv.setImageResource(R.drawable.ic_schedule_black_24dp);
            nameTv = (TextView) itemView.findViewById(R.id.name_tv);
            progressTv = (TextView) itemView.findViewById(R.id.progress_tv);
            dateTv = (TextView) itemView.findViewById(R.id.date_tv);
            stateTv = (TextView) itemView.findViewById(R.id.state_tv);
        }
    }

    private class FooterViewHolder extends RecyclerView.ViewHolder {

        private TextView hintTv;

        private FooterViewHolder(View itemView) {
            super(itemView);
            hintTv = (TextView) itemView.findViewById(R.id.hint_tv);
            int padding = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
            hintTv.setPadding(padding, 0, padding, 0);
        }
    }

    /**
     * Adds 12dp below every row except the last adapter position, which is the footer. With 3
     * plans, positions 0 to 2 get 12dp and position 3 gets none.
     */
    private class SpacingDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view);
            int count = adapter.getItemCount();
            if (position == count - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                int spacing = DensityUtils.dpToPx(getApplicationContext(), 12.0F);
                outRect.set(0, 0, 0, spacing);
            }
        }
    }


    private class DragSwipeCallback extends ItemTouchHelper.Callback {

        /**
         * Swiping is off, so onSwiped below is never reached with work to do.
         */
        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (viewHolder.getItemViewType() == 2) {
                return makeMovementFlags(0, 0);
            }
            return makeMovementFlags(3, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // Prevents dropping a plan row onto the footer.
            if (source.getItemViewType() != target.getItemViewType()) {
                return false;
            }

            if (installments == null || installments.isEmpty()) {
                return false;
            }
            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // Both positions must index into the list before anything is swapped.
            if (fromPosition < installments.size() && toPosition < installments.size()) {
                Installment fromInstallment = installments.get(fromPosition);
                Installment toInstallment = installments.get(toPosition);
                if (fromInstallment != null && toInstallment != null) {
                    // Swap the sort values of both rows and persist the new order
                    int temp = fromInstallment.createTimeSeconds;
                    fromInstallment.createTimeSeconds = toInstallment.createTimeSeconds;
                    toInstallment.createTimeSeconds = temp;
                    // Both plans are saved and sync is flagged before the in-memory swap and
                    // notifyItemMoved move the row on screen. Dragging a plan holding 200 onto one
                    // holding 100 leaves them holding 100 and 200.
                    InstallmentDao.update(getBackupDatabase(), fromInstallment);
                    InstallmentDao.update(getBackupDatabase(), toInstallment);
                    getSyncSettings().setNeedSync(true);
                    Collections.swap(installments, fromPosition, toPosition);
                    adapter.notifyItemMoved(fromPosition, toPosition);
                }
                return true;
            }
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

    }
}
