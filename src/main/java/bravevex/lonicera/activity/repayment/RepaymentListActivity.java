/*
 * Lists Transfer records in one of two modes: by TransferType, or, when no type is given, every
 * record linked to one Blender id. loadArguments reads the mode from saved state or the launching
 * intent and throws if neither a type nor a positive id is present. initViews then builds the
 * title, add button, list and drag helper. onPageRefresh reloads repaymentList from RepaymentDao
 * and shows either the list or the empty text. Rows open the record's detail screen, and a
 * long-press drag reorders rows by swapping the timestamps of the two records involved and
 * flagging the data for sync.
 */
package bravevex.lonicera.activity.repayment;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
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

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.analytics.Analytics;
import bravevex.lonicera.data.dao.BlenderDao;
import bravevex.lonicera.data.dao.RepaymentDao;
import bravevex.lonicera.model.Blender;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.PopupMenu;
import bravevex.lonicera.widget.ThrottledClickListener;

/**
 * 借贷列表页面
 */
public class RepaymentListActivity extends TitleActivity {

    /**
     * 借贷类型，如果为空则表示该界面展示的是和blenderId相关的借贷列表
     */
    private Transfer.TransferType type;
    /**
     * 报销单名称输入对话框
     */
    private EditDialog reimbursementDialog;
    private RecyclerView listView;
    private TextView emptyView;
    /**
     * The Blender whose records are listed when type is null. -1, or any value not above zero,
     * means Blender mode is off.
     */
    private long blenderId;
    /**
     * 记账设置，用以提供货币格式化
     */
    private Currency settings;
    /**
     * 按blenderId展示时，右上角新增按钮弹出的借入/借出菜单
     */
    private PopupMenu addMenu;
    /**
     * 借贷列表
     */
    private List<Transfer> repaymentList = new ArrayList<>();

    /**
     * 借贷列表适配器
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private ItemTouchHelper itemTouchHelper;

    private void initViews() {
        // type takes priority over blenderId here, in the same order used by showAddMenu,
        // onPageRefresh and the empty-text choice below.
        if (type != null) {
            setTitleText(type.getLabel(getApplicationContext()));
        } else if (blenderId > 0) {
            // In Blender mode the title is the Blender's name; it stays unset if no Blender has
            // that id.
            Blender blender = BlenderDao.findById(getBackupDatabase(), blenderId);
            if (blender != null) {
                setTitleText(blender.name);
            }
        }

        setMoreEnabled(false);

        ImageView addBtn = addIconAction(R.drawable.ic_add_black_24dp, 0, null, getString(R.string.com_add));
        addBtn.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        addBtn.setColorFilter(getResources().getColor(R.color.skin_title_foreground));
        addBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showAddMenu();
            }
        });

        // This menu is shown only in Blender mode. Both entries pass blenderId, so a new borrowing
        // or lending record is tied to that Blender.
        addMenu = new PopupMenu(this);
        addMenu.addItem(getString(R.string.app_transfer_borrowing), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openAddRepaymentTransaction(RepaymentListActivity.this, TransactionSubtype.TRANSFER_BORROWING, blenderId, -1);
            }
        });

        addMenu.addItem(getString(R.string.app_transfer_lending), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.openAddRepaymentTransaction(RepaymentListActivity.this, TransactionSubtype.TRANSFER_LENDING, blenderId, -1);
            }
        });

        emptyView = findViewById(R.id.empty_tv);
        if (type != null) {
            if (type == Transfer.TransferType.BORROWING) {
                emptyView.setText(R.string.repayment_no_borrowing);
            } else if (type == Transfer.TransferType.LENDING) {
                emptyView.setText(R.string.repayment_no_lending);
            } else if (type == Transfer.TransferType.REIMBURSEMENT) {
                emptyView.setText(R.string.repayment_no_reimbursement);
            }
        } else if (blenderId > 0) {
            emptyView.setText(R.string.repayment_no_borrowing_and_lending);
        }

        listView = findViewById(R.id.lv);
        adapter = new RepaymentAdapter();
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.addItemDecoration(new SpaceItemDecoration());
        listView.setAdapter(adapter);

        DragCallback callback = new DragCallback();
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(listView);

        // repaymentList is still empty at this point; rows appear once onPageRefresh fills it.
        adapter.notifyDataSetChanged();
    }

    private void showAddMenu() {
        if (type != null) {
            if (type == Transfer.TransferType.BORROWING) {
                ActivityNavigator.openAddRepaymentTransaction(
                        this, TransactionSubtype.TRANSFER_BORROWING, -1, -1);
            } else if (type == Transfer.TransferType.LENDING) {
                ActivityNavigator.openAddRepaymentTransaction(
                        this, TransactionSubtype.TRANSFER_LENDING, -1, -1);
            } else if (type == Transfer.TransferType.REIMBURSEMENT) {
                showReimbursementDialog();
            }
        } else if (blenderId > 0) {
            // Places the menu under the right part of the title bar and sizes it to 55% of the
            // screen width. On a 1080 px screen at 2x density the margin is 16 px, the x offset is
            // 486 - 16 = 470 px and the menu width is 594 px. The negative y offset lifts the menu
            // by the title height less the margin.
            int margin = DensityUtils.dpToPx(getApplicationContext(), 8);
            double screenWidth = getResources().getDisplayMetrics().widthPixels;
            addMenu.showAsDropDown(getTitleView(), (int) (0.45f * screenWidth - margin), -getTitleView().getHeight() + margin);
            addMenu.getPopupWindow().update((int) (screenWidth * 0.55f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 更新列表空数据状态
     */
    private void updateEmptyView() {
        if (repaymentList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // The adapter is notified only when rows exist; when the list is empty the list view
            // is hidden anyway.
            adapter.notifyDataSetChanged();
        }
    }

    private void loadArguments(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // -1 stands for an absent value in both sources, so a missing key yields a null type
            // or a non-positive id. Saved state wins over the intent, so a recreated screen keeps
            // its mode.
            int t = savedInstanceState.getInt("type", -1);
            type = t == -1 ? null : Transfer.TransferType.fromCode(t);
            blenderId = savedInstanceState.getLong("blenderId", -1);
        } else {
            int t = getIntent().getIntExtra("type", -1);
            type = t == -1 ? null : Transfer.TransferType.fromCode(t);
            blenderId = getIntent().getLongExtra("blenderId", -1);
        }

        // At least one mode must be given, otherwise there is nothing to list.
        if (type == null && blenderId <= 0) {
            throw new IllegalArgumentException("blenderId must>0 or type!=null.");
        }
        // The currency of the current account book supplies the symbol used when formatting
        // amounts in the rows.
        settings = CurrencyRepository.getByCode(getApplicationContext(), getCurrentAccountBook().currencyCode);
    }

    private Transfer createReimbursement(String name) {
        SQLiteDatabase db = getBackupDatabase();
        // Takes a new id from RepaymentDao before inserting the reimbursement into the backup
        // database. The returned object carries that id so the detail screen can be opened for it.
        Transfer repayment = new Transfer(RepaymentDao.generateId(db), name, Transfer.TransferType.REIMBURSEMENT, -1);
        RepaymentDao.insert(db, repayment);
        return repayment;
    }

    @Override
    public void onPageRefresh() {
        super.onPageRefresh();

        // The list is emptied and refilled in place because the adapter, the decoration and the
        // drag callback all read this same list object.
        repaymentList.clear();
        List<Transfer> temp = null;
        if (type != null) {
            temp = RepaymentDao.listVisibleByType(getBackupDatabase(), type);
        } else if (blenderId > 0) {
            temp = RepaymentDao.listByBlenderId(getBackupDatabase(), blenderId);
        }
        if (temp != null && !temp.isEmpty()) {
            repaymentList.addAll(temp);
        }

        updateEmptyView();
    }

    /**
     * 显示新建报销单名称输入对话框
     */
    public void showReimbursementDialog() {
        // Only one name dialog exists at a time; any earlier one is closed before it is replaced.
        if (reimbursementDialog != null) {
            reimbursementDialog.dismiss();
        }
        reimbursementDialog = new EditDialog(this, true);
        reimbursementDialog.setTitle(R.string.repayment_add_reimbursement_form);
        reimbursementDialog.setHint(R.string.repayment_input_reimbursement_form_name_hint);
        reimbursementDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
        reimbursementDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = reimbursementDialog.getInputText();
                // An empty name shows the hint as a toast and leaves the dialog open for another
                // try.
                if (TextUtils.isEmpty(name)) {
                    showToastRes(R.string.repayment_input_reimbursement_form_name_hint);
                    return;
                }
                reimbursementDialog.dismiss();

                Transfer transfer = createReimbursement(name);
                if (transfer != null) {
                    Analytics.logEvent(getApplicationContext(), "add_reimbursement_form");
                    ActivityNavigator.openRepaymentDetail(RepaymentListActivity.this, transfer.transferId);
                }
            }
        });
        reimbursementDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.repayment_list);

        loadArguments(savedInstanceState);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closing the dialog here keeps it from outliving the activity.
        if (reimbursementDialog != null) {
            reimbursementDialog.dismiss();
            reimbursementDialog = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only values that are set are saved, so loadArguments reads the others back as -1.
        if (type != null) {
            outState.putInt("type", type.code);
        }

        if (blenderId > 0) {
            outState.putLong("blenderId", blenderId);
        }
    }

    private class DragCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // The footer (view type 2) gets no movement flags, so it can never be dragged. Swipe
            // flags are 0 for every row.
            if (viewHolder.getItemViewType() == 2) {
                return makeMovementFlags(0, 0);
            }
            return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
        }

        /**
         * Left empty because no swipe directions are enabled in getMovementFlags, so swipes never
         * reach this method.
         */
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // A drag starts when a record is long-pressed.
            return true;
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
            // Blocks dropping a record onto the footer, since the footer has a different view
            // type.
            if (viewHolder.getItemViewType() != target.getItemViewType()) {
                return false;
            }

            if (repaymentList == null || repaymentList.isEmpty()) {
                return false;
            }
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // Both positions must index real records; the footer's position equals the list size
            // and fails this check.
            if (fromPosition < repaymentList.size() && toPosition < repaymentList.size()) {
                Transfer transferFrom = repaymentList.get(fromPosition);
                Transfer transferTo = repaymentList.get(toPosition);
                if (transferFrom != null && transferTo != null) {
                    // The two records trade timestamps, and both are written back at once.
                    // Dragging a record at 0 (timestamp 5) over the one at 1 (timestamp 3) leaves
                    // them with 3 and 5.
                    int ord = transferFrom.timestamp;
                    transferFrom.timestamp = transferTo.timestamp;
                    transferTo.timestamp = ord;
                    RepaymentDao.update(getBackupDatabase(), transferFrom);
                    RepaymentDao.update(getBackupDatabase(), transferTo);
                    // Marks the data as needing sync because two stored records have changed.
                    getSyncSettings().setNeedSync(true);

                    // The list swap keeps repaymentList in step with the rows on screen, so later
                    // binds and moves use the new positions.
                    Collections.swap(repaymentList, fromPosition, toPosition);
                    adapter.notifyItemMoved(fromPosition, toPosition);
                }
            }

            return true;
        }


    }

    private class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Adds a card_padding gap below every row except the last, which is the footer
            // whenever records exist.
            if (parent.getChildAdapterPosition(view) == adapter.getItemCount() - 1) {
                outRect.set(0, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.card_padding));
            }
        }
    }

    /**
     * 借贷列表适配器
     */
    private class RepaymentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Adds one row for the drag-hint footer, but only when records exist. 3 records give 4
            // rows and none gives 0, so an empty list shows no footer.
            return repaymentList == null || repaymentList.isEmpty() ? 0 : repaymentList.size() + 1;
        }

        /**
         * 最后一项为拖动提示脚注(2)，其余为借贷项(1)
         */
        @Override
        public int getItemViewType(int position) {
            // The position equal to the list size is the footer; with 3 records that is position
            // 3.
            if (position == repaymentList.size()) {
                return 2;
            }
            return 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 2) {
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.app_list_footer_16_18_12sp, parent, false);
                return new FooterHolder(view);
            }
            View view = LayoutInflater.from(RepaymentListActivity.this).inflate(R.layout.repayment_list_item, parent, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == 2) {
                FooterHolder holder = (FooterHolder) viewHolder;
                holder.hintView.setText(R.string.com_drag_hint);
            } else if (viewType == 1) {
                final Transfer transfer = repaymentList.get(position);
                ItemHolder holder = (ItemHolder) viewHolder;
                // Resets the blue background on every bind because a reused holder may still carry
                // the grey background given to pending records.
                holder.iconView.setBackgroundResource(R.drawable.app_shape_circle_blue);
                if (transfer.type == Transfer.TransferType.BORROWING) {
                    holder.iconView.setImageResource(R.drawable.ic_add_black_24dp);
                } else if (transfer.type == Transfer.TransferType.LENDING || transfer.type == Transfer.TransferType.REIMBURSEMENT) {
                    holder.iconView.setImageResource(R.drawable.ic_remove_black_24dp);
                }

                // A non-negative repaidAmount gets the remaining payable or receivable label, and
                // a negative one gets the over label. Every non-borrowing type, reimbursement
                // included, uses the receivable wording.
                if (transfer.type == Transfer.TransferType.BORROWING) {
                    if (transfer.repaidAmount >= 0) {
                        holder.remainingView.setText(R.string.repayment_remaining_payable);
                    } else {
                        holder.remainingView.setText(R.string.repayment_repayment_over);
                    }
                } else {
                    if (transfer.repaidAmount >= 0) {
                        holder.remainingView.setText(R.string.repayment_remaining_receivable);
                    } else {
                        holder.remainingView.setText(R.string.repayment_receipt_over);
                    }
                }

                holder.nameView.setText(transfer.name);
                holder.dateView.setText(MoneyFormatter.formatDate(getApplicationContext(), transfer.createTime));
                // Pending records show the settled text in place of an amount.
                if (transfer.pending) {
                    holder.amountView.setText(R.string.repayment_settled);
                } else {
                    // Math.abs drops the sign, since the label above already tells which side is
                    // over. The amount is formatted with two decimals and the book's currency
                    // symbol.
                    holder.amountView.setText(MoneyFormatter.format(getApplicationContext(), Math.abs(transfer.repaidAmount), 2, settings.symbol));
                }

                // Pending records get a grey icon background and hint-coloured text. The else
                // branch restores the normal text colours on reused holders.
                if (transfer.pending) {
                    holder.iconView.setBackgroundResource(R.drawable.skin_content_foreground_secondary_circle);
                    holder.nameView.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
                    holder.amountView.setTextColor(getResources().getColor(R.color.skin_content_foreground_hint));
                } else {
                    holder.nameView.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                    holder.amountView.setTextColor(getResources().getColor(R.color.skin_content_foreground));
                }

                // Opens the detail of the Transfer bound here. The listener is replaced on each
                // bind, so a reused row always opens its current record.
                holder.itemView.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        ActivityNavigator.openRepaymentDetail(RepaymentListActivity.this, transfer.transferId);
                    }
                });
            }
        }
    }

    private class ItemHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private TextView dateView;
        private TextView amountView;
        private TextView remainingView;

        private ItemHolder(@NonNull View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.icon_iv);
            // The white tint is set once per holder and applies to every icon later drawn into it.
            iconView.setColorFilter(getResources().getColor(R.color.white));

            nameView = itemView.findViewById(R.id.name_tv);

            dateView = itemView.findViewById(R.id.date_tv);

            amountView = itemView.findViewById(R.id.amount_tv);

            remainingView = itemView.findViewById(R.id.remaining_tv);
        }
    }

    private class FooterHolder extends RecyclerView.ViewHolder {
        private TextView hintView;

        private FooterHolder(@NonNull View itemView) {
            super(itemView);
            hintView = itemView.findViewById(R.id.hint_tv);
            // Gives the footer hint 16 dp of horizontal padding.
            int px16 = DensityUtils.dpToPx(getApplicationContext(), 16);
            hintView.setPadding(px16, 0, px16, 0);
        }
    }
}
