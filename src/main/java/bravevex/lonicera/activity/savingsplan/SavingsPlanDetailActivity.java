/*
 * Shows the detail screen for one savings plan, loaded by the id passed in the intent. onCreate
 * reads that id and builds the views; each time onPageRefresh runs it reloads the plan from the
 * backup database and refreshView redraws the header texts, the note card, three record cards and
 * the settings list from that single object. Edits made through the settings rows, the remark
 * listener and the delete dialog change the shared savingsPlan field, write it back through a DAO
 * and then trigger a refresh. The savingsPlan field stays null until a refresh finds the plan,
 * which is why click handlers check it before use.
 */
package bravevex.lonicera.activity.savingsplan;


import bravevex.lonicera.R;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.ActivityResultDispatcher;
import bravevex.lonicera.widget.GroupingView;
import bravevex.lonicera.widget.LinearCardView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.util.KeyboardUtils;
import bravevex.lonicera.model.SavingsPlan;
import bravevex.lonicera.data.dao.SavingsPlanDao;
import bravevex.lonicera.model.FundRecord;
import bravevex.lonicera.data.dao.FundRecordDao;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.data.dao.RemarkDao;
import bravevex.lonicera.model.RemarkSource;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.CompareUtils;

public class SavingsPlanDetailActivity extends TitleActivity {

    /**
     * Read once from the intent extra "id", with -1 when the extra is absent; onPageRefresh uses
     * it to look the plan up.
     */
    public long planId;
    /**
     * Null until onPageRefresh finds the plan, then replaced on every refresh; handlers change
     * this object in place and then persist it with SavingsPlanDao.update.
     */
    public SavingsPlan savingsPlan;

    public TextView typeTV;
    public TextView amountTV;
    public TextView targetAmountTV;
    public TextView actionTV;

    public TextView statusTV;
    public TextView dateTV;
    public TextView labelTV;
    public TextView valueTV;
    public TextView progressTV;
    public TextView countTV;
    public TextView summaryTV;

    public LinearCardView noteCard;
    public LinearCardView planInCard;
    public LinearCardView wishOutCard;
    public LinearCardView manualOutCard;

    public GroupingView groupingView;

    /**
     * The delete confirmation currently open, if any; showDeleteDialog replaces it and onDestroy
     * dismisses it.
     */
    public ConfirmDialog dialog;

    /**
     * Receives forwarded activity and permission results; remark edits come back through the
     * listener set in onCreate.
     */
    public ActivityResultDispatcher accountHelper;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.f4);

        accountHelper = new ActivityResultDispatcher(this);
        accountHelper.setRemoveVisible(false);
        // Stores the new remark under the SAVINGS_PLAN source, keyed by the plan id as a string,
        // then redraws; it reads savingsPlan without a null check, so it relies on a plan having
        // been loaded.
        accountHelper.setOnRemarkChangeListener(new ActivityResultDispatcher.OnRemarkChangeListener() {
            @Override
            public void onRemarkChange(String remark) {
                savingsPlan.remark = remark;
                RemarkDao.saveRemark(LoniceraApplication.getInstance(), getBackupDatabase(), RemarkSource.Type.SAVINGS_PLAN, String.valueOf(savingsPlan.id), savingsPlan.remark);
                refreshView();
            }
        });

        // Both calls must run before the first refresh: readIntentId sets planId for the lookup,
        // and initViews binds the views and cards that refreshView writes into.
        readIntentId();
        initViews();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps an open dialog from outliving its window, and clearing the field
        // drops the reference to it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry data reach the helper; cancelled or empty results are
        // ignored.
        if (resultCode == RESULT_OK && data != null) {
            accountHelper.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        accountHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onPageRefresh() {
        super.onPageRefresh();
        // Reloading from the database on every refresh picks up changes saved by other screens. If
        // no row matches, for example when planId is -1, a toast appears and the views keep
        // whatever they last showed.
        savingsPlan = SavingsPlanDao.findById(getBackupDatabase(), planId);
        if (savingsPlan == null) {
            showToast(formatText(R.string.Lg, R.string.Jp));
            return;
        }

        refreshView();
    }


    /**
     * Record lists are read once per refresh and split per card by bindCard. The plan icon is
     * loaded only after render because the row's image view is taken from the rendered grouping
     * view, and it may be null.
     */
    private void refreshView() {
        setTitle(savingsPlan.name);

        updateTexts();
        updateNoteCard();

        List<FundRecord> allItems = FundRecordDao.listAll(getBackupDatabase(), savingsPlan.id);
        bindCard(planInCard, allItems, FundRecord.Type.PLAN_IN);
        bindCard(wishOutCard, allItems, FundRecord.Type.WISH_OUT);
        bindCard(manualOutCard, allItems, FundRecord.Type.MANUAL_OUT);

        updateGroupingItems();
        groupingView.render();
        ImageView itemImageView = groupingView.getItemImageView(1, 2);
        if (itemImageView != null) {
            savingsPlan.loadIcon(this, itemImageView);
        }
    }


    private void readIntentId() {
        Intent intent = getIntent();
        planId = intent.getLongExtra("id", -1);
    }


    private void initViews() {
        getTitleView().setBackEnabled(false);
        // The delete action in the title bar gets 16dp of horizontal padding on each side and a
        // tint color.
        ImageView deleteIV = addIconAction(R.drawable.l, 0, null, getString(R.string.g5));
        deleteIV.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        deleteIV.setColorFilter(getResources().getColor(R.color.k));
        deleteIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        typeTV = findViewById(R.id.Ed);
        typeTV.setBackground(DrawableFactory.createRoundedDrawable(this, getResources().getColor(R.color.h), 16));
        amountTV = findViewById(R.id.q0);
        targetAmountTV = findViewById(R.id.p0);
        actionTV = findViewById(R.id.p);

        statusTV = findViewById(R.id.M2);
        dateTV = findViewById(R.id.N2);
        labelTV = findViewById(R.id.r9);
        valueTV = findViewById(R.id.s9);
        progressTV = findViewById(R.id.Gc);
        countTV = findViewById(R.id.Hc);
        summaryTV = findViewById(R.id.l0);

        // Adds a MANUAL_IN record for this plan; updateTexts disables this button once the plan is
        // completed.
        actionTV.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openAddFundRecord(SavingsPlanDetailActivity.this, savingsPlan.id, FundRecord.Type.MANUAL_IN);
            }
        });

        initNoteCard();

        planInCard = findViewById(R.id.Sa);
        wishOutCard = findViewById(R.id.je);
        manualOutCard = findViewById(R.id.q8);
        initCard(planInCard, FundRecord.Type.PLAN_IN);
        initCard(wishOutCard, FundRecord.Type.WISH_OUT);
        initCard(manualOutCard, FundRecord.Type.MANUAL_OUT);

        groupingView = findViewById(R.id.r4);
        groupingView.setActivity(this);
        groupingView.setShowHelp(true);
        groupingView.setSwitchNotChanged(true);
        initGroupingItems();
        // The guard covers clicks that arrive while no plan has been loaded, such as after a
        // failed lookup.
        groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
            @Override
            public void onItemClick(GroupingView.Item item) {
                if (savingsPlan == null) {
                    return;
                }
                handleGroupingItem(item);
            }
        });

    }


    /**
     * The note card lists either the plan's PLAN_IN records or a single completion row built in
     * updateNoteCard. Its more link opens the full PLAN_IN list.
     */
    private void initNoteCard() {
        noteCard = findViewById(R.id.Z8);
        noteCard.setTitle(R.string.Jp);
        noteCard.initDivider();
        noteCard.setShowMoreWhenNotNull(true);
        TextView noteTV = noteCard.getNoteTV();
        noteTV.setPadding(noteTV.getPaddingLeft(), noteTV.getPaddingTop(), noteTV.getPaddingRight() + DensityUtils.dpToPx(this, 2.0F), noteTV.getPaddingBottom());
        noteCard.setItemView(new LinearCardView.ItemViewFactory() {
            @Override
            public View getView(Object instance, int index, View convertView, ViewGroup viewGroup) {
                // convertView is ignored, so a new row is inflated on every call.
                View itemView = LayoutInflater.from(SavingsPlanDetailActivity.this).inflate(R.layout.i3, null);

                TextView titleTV = itemView.findViewById(R.id.z7);
                TextView descTV = itemView.findViewById(R.id.K7);
                TextView planBtnTV = itemView.findViewById(R.id.Xb);
                TextView moreTV = itemView.findViewById(R.id.n);

                int padding = DensityUtils.dpToPx(getApplicationContext(), 16.0F);
                int paddingVertical = DensityUtils.dpToPx(getApplicationContext(), 12.0F);
                itemView.setPadding(padding, paddingVertical, padding, paddingVertical);
                descTV.setVisibility(View.VISIBLE);
                planBtnTV.setVisibility(View.VISIBLE);
                moreTV.setVisibility(View.GONE);

                final FundRecord item = (FundRecord) instance;
                // A positive id marks a stored record; the completion row built in updateNoteCard
                // uses id -1. For a stored record the button opens a clone with affectsPlan set to
                // true, so the record shown in the card keeps its own flag.
                if (item.id > 0) {
                    titleTV.setText(getResources().getString(R.string.im, item.period) + " - " + item.getName(SavingsPlanDetailActivity.this));
                    descTV.setText(StringUtils.join(MoneyFormatter.formatDateTime(getApplicationContext(), item.time), item.note));

                    planBtnTV.setText(R.string.pp);
                    planBtnTV.setBackground(DrawableFactory.createGreenButtonBackground());
                    planBtnTV.setTextColor(getResources().getColor(R.color.A));
                    planBtnTV.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            FundRecord clone = item.clone();
                            clone.affectsPlan = true;
                            ActivityNavigator.openFundRecord(SavingsPlanDetailActivity.this, clone);
                        }
                    });
                } else {
                    // The completion row has no record to open, so its button leads to the PLAN_IN
                    // list instead.
                    titleTV.setText(item.name);
                    descTV.setText(item.note);

                    planBtnTV.setText(R.string.ki);
                    planBtnTV.setBackground(DrawableFactory.createGreenButtonBackground());
                    planBtnTV.setTextColor(getResources().getColor(R.color.A));
                    planBtnTV.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            ActivityNavigator.openFundRecordList(SavingsPlanDetailActivity.this, savingsPlan.id, FundRecord.Type.PLAN_IN, false);
                        }
                    });
                }

                // Only the button reacts to taps; the row itself has no click action.
                itemView.setOnClickListener(null);
                return itemView;
            }
        });

        noteCard.setMoreOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openFundRecordList(SavingsPlanDetailActivity.this, savingsPlan.id, FundRecord.Type.PLAN_IN, false);
            }
        });
    }

    /**
     * The card is hidden when the plan has no count. A completed plan shows one row whose note
     * depends on the status; any other completed status leaves that note null. A plan that is not
     * completed shows its PLAN_IN records after future days are trimmed.
     */
    public final void updateNoteCard() {
        if (!savingsPlan.hasCount()) {
            noteCard.setVisibility(View.GONE);
            return;
        }
        noteCard.setVisibility(View.VISIBLE);

        List<FundRecord> items = new ArrayList<>();
        if (savingsPlan.isCompleted()) {
            FundRecord item = new FundRecord();
            item.id = -1;
            item.name = getString(R.string.Pp);
            if (savingsPlan.status == SavingsPlan.Status.TARGET_ACHIEVED) {
                item.note = getString(R.string.Mp, MoneyFormatter.formatNumber(savingsPlan.targetAmount, 2));
            } else if (savingsPlan.status == SavingsPlan.Status.CHALLENGE_COMPLETED) {
                item.note = getString(R.string.Op, savingsPlan.count);
            } else if (savingsPlan.status == SavingsPlan.Status.MANUALLY_COMPLETED) {
                item.note = getString(R.string.Np);
            }
            items.add(item);
        } else {
            List<FundRecord> planInItems = FundRecordDao.listByPlan(getBackupDatabase(), savingsPlan.id, FundRecord.Type.PLAN_IN);
            if (planInItems != null && !planInItems.isEmpty()) {
                long now = System.currentTimeMillis();
                // Keep the first entry; drop later entries that lie beyond today
                for (int i = 0; i < planInItems.size(); i++) {
                    FundRecord item = planInItems.get(i);
                    // Example: records dated yesterday, today, tomorrow and next week at indexes 0
                    // to 3. Index 0 is always kept. Yesterday is not in the future, and today
                    // counts as the same day even at a later hour, so both stay; tomorrow and next
                    // week are removed. The i-- step keeps the loop from skipping the element that
                    // slides into the removed index. This edits the list returned by the DAO in
                    // place.
                    if (i >= 1 && item.time > now && !DateUtils.isSameDay(now, item.time)) {
                        planInItems.remove(i);
                        i--;
                    }
                }
                items.addAll(planInItems);
            }
        }
        // Setting the maximum to the list size lets every remaining row show, and the plan's
        // remark text becomes the card note.
        noteCard.setItemMaxCount(items.size());
        noteCard.setNote(savingsPlan.getRemarkText(this));
        noteCard.setData(items);
    }

    /**
     * Each card takes its title from its type, shows the empty view only for planned types and
     * displays at most three rows. Only the WISH_OUT card gets a footer. Its more link opens the
     * record list for that type and passes isPlanned as the last argument.
     */
    public final void initCard(LinearCardView card, FundRecord.Type type) {
        card.setTitle(type.getTitle(this));
        card.setShowEmptyView(type.isPlanned());
        card.setEmpty(R.string.Jg);
        card.setItemMaxCount(3);
        if (type == FundRecord.Type.WISH_OUT) {
            card.setFooter(getString(R.string.jq));
        }
        card.setItemView(new LinearCardView.ItemViewFactory() {
            @Override
            public View getView(Object instance, int index, View convertView, ViewGroup viewGroup) {
                // Each row gets its own newly created pressable background.
                Drawable pressedColor = DrawableFactory.createPlainPressableBackground(SavingsPlanDetailActivity.this);
                return createItemView(SavingsPlanDetailActivity.this, null, savingsPlan, (FundRecord) instance, pressedColor);
            }
        });
        card.setMoreOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openFundRecordList(SavingsPlanDetailActivity.this, savingsPlan.id, type, type.isPlanned());
            }
        });
    }

    /**
     * Cards are always made visible, even with no matching records. Only types that are not
     * planned get an add action; planned types have it cleared with null.
     */
    public final void bindCard(LinearCardView card, List<FundRecord> items, FundRecord.Type type) {
        List<FundRecord> filterItems = filterItems(items, type);
        card.setVisibility(View.VISIBLE);
        card.setData(filterItems);
        if (type.isPlanned()) {
            card.setAddOnClickListener(null);
        } else {
            card.setAddOnClickListener(new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    ActivityNavigator.openAddFundRecord(SavingsPlanDetailActivity.this, savingsPlan.id, type);
                }
            });
        }
    }

    /**
     * A record of a planned type is added to any card of a planned type, but only when affectsPlan
     * is set; planned records without that flag go into no card. A record of a type that is not
     * planned is added only to the card of its own type. Null or empty input yields an empty list.
     */
    public final List<FundRecord> filterItems(List<FundRecord> items, FundRecord.Type type) {
        List<FundRecord> result = new ArrayList<>();
        if (items != null && !items.isEmpty()) {
            for (FundRecord item : items) {
                if (item.type.isPlanned() && type.isPlanned() && item.affectsPlan) {
                    result.add(item);
                } else if (!item.type.isPlanned() && item.type == type) {
                    result.add(item);
                }
            }
        }
        // For WISH_OUT, records with affectsPlan come first (key 0 before 1), then records are
        // ordered by time. Other cards order by time alone, in the direction CompareUtils uses for
        // the false flag.
        Collections.sort(result, new Comparator<FundRecord>() {
            @Override
            public int compare(FundRecord o1, FundRecord o2) {
                if (type == FundRecord.Type.WISH_OUT) {
                    return CompareUtils.compareChained(false, o1.affectsPlan ? 0 : 1, o1.time, o2.affectsPlan ? 0 : 1, o2.time);
                }
                return CompareUtils.compare(false, o1.time, o2.time);
            }
        });
        return result;
    }


    /**
     * A savings challenge shows its own type text; every other category shows the category title.
     */
    public final void updateTexts() {
        SavingsPlan.PlanCategory type = savingsPlan.category;
        if (type == SavingsPlan.PlanCategory.SAVINGS_CHALLENGE) {
            typeTV.setText(savingsPlan.type.getText(this));
        } else {
            typeTV.setText(type.getTitle(this));
        }

        amountTV.setText(formatMoney(savingsPlan.amount, getCurrentCurrencyCode()));
        amountTV.setTextColor(getAmountColor(savingsPlan.amount));

        if (savingsPlan.hasTarget()) {
            targetAmountTV.setVisibility(View.VISIBLE);
            targetAmountTV.setText(getString(R.string.Zh) + " " + MoneyFormatter.formatNumber(savingsPlan.targetAmount, 2));
        } else {
            targetAmountTV.setVisibility(View.GONE);
        }

        // A completed plan shows its status name on a disabled action button; otherwise the button
        // offers a deposit and stays enabled.
        if (savingsPlan.isCompleted()) {
            actionTV.setText(savingsPlan.status.getName(this));
            actionTV.setBackgroundResource(R.drawable.o1);
            actionTV.setTextColor(getResources().getColor(R.color.g));
            actionTV.setEnabled(false);
        } else {
            actionTV.setText(R.string.pp);
            actionTV.setBackground(DrawableFactory.createGreenButtonBackground());
            actionTV.setTextColor(getResources().getColor(R.color.A));
            actionTV.setEnabled(true);
        }

        if (savingsPlan.isDateBased()) {
            statusTV.setText(R.string.Bp);
        } else {
            statusTV.setText(R.string.op);
        }

        // Completed plans show the status name, date-based plans show the deadline or a fallback
        // text when the deadline is not positive, and all others show the days left.
        if (savingsPlan.isCompleted()) {
            dateTV.setText(savingsPlan.status.getName(this));
        } else if (savingsPlan.isDateBased()) {
            long deadline = savingsPlan.getDeadline();
            if (deadline > 0) {
                String timeText = new DateTime(deadline).format("/", true);
                // Texts of eight or more characters lose their first two characters, so a
                // ten-character text becomes eight.
                if (timeText.length() >= 8) {
                    timeText = timeText.substring(2);
                }
                dateTV.setText(timeText);
            } else {
                dateTV.setText(R.string.vp);
            }
        } else {
            int daysLeft = savingsPlan.getDaysLeft();
            dateTV.setText(getString(R.string.c5, daysLeft));
        }

        // Date-based plans show a daily amount formatted with zero decimals; other plans show the
        // remaining amount with two decimals.
        if (savingsPlan.isDateBased()) {
            labelTV.setText(R.string.mp);
            valueTV.setText(MoneyFormatter.format(savingsPlan.getDailyAmount(), 0, false));
        } else {
            labelTV.setText(R.string.np);
            valueTV.setText(MoneyFormatter.formatNumber(savingsPlan.getRemainingAmount(), 2));
        }

        // With a count the view shows progress such as 4/12; without one it shows only the total
        // count.
        if (savingsPlan.hasCount()) {
            countTV.setText(savingsPlan.doneCount + "/" + savingsPlan.count);
        } else {
            countTV.setText(String.valueOf(savingsPlan.getTotalCount()));
        }

        summaryTV.setText(getString(
                R.string.fq,
                MoneyFormatter.formatNumber(savingsPlan.amount, 2),
                MoneyFormatter.formatNumber(savingsPlan.getTotalAmount(), 2),
                MoneyFormatter.formatNumber(savingsPlan.planInAmount, 2),
                MoneyFormatter.formatNumber(savingsPlan.wishOutAmount, 2)
        ));

        // The usable width is the screen width minus 48dp, split into three columns. For example,
        // a 1080px screen at density 3 loses 144px, leaving 936px and 312px per column. Each row
        // of three views is fitted to that width, using the action size for the status row and the
        // amount size for the value row.
        int screenWidth = KeyboardUtils.getScreenWidth(this) - DensityUtils.dpToPx(this, 48.0F);
        float segmentWidth = screenWidth / 3.0F;
        float statusAmountTextSize = getResources().getDimension(R.dimen.d);
        float statusActionTextSize = getResources().getDimension(R.dimen.j);
        float statusLabelTextSize = getResources().getDimension(R.dimen.l);
        ViewUtils.fitTextSize(segmentWidth, statusActionTextSize, statusLabelTextSize, false, statusTV, labelTV, progressTV);
        ViewUtils.fitTextSize(segmentWidth, statusAmountTextSize, statusLabelTextSize, false, dateTV, valueTV, countTV);
    }

    /**
     * Zero counts as non-negative and takes the same color as positive amounts.
     */
    private int getAmountColor(double amount) {
        if (amount >= 0) {
            return getResources().getColor(R.color.b);
        }
        return getResources().getColor(R.color.c);
    }

    /**
     * This method is static and public, so any BaseActivity can build a record row with it. It
     * reuses convertView when one is given, and a null pressedColor gets a new pressable
     * background. WISH_OUT rows show the record icon and name; other rows show a dot, colored by
     * whether the type is planned, and the date. Tapping a row opens the record.
     */
    public static View createItemView(final BaseActivity context, View convertView, SavingsPlan plan, final FundRecord item, Drawable pressedColor) {
        View itemView = null;
        if (convertView != null) {
            itemView = convertView;
        } else {
            itemView = LayoutInflater.from(context).inflate(R.layout.i4, null);
        }
        itemView.setBackground(pressedColor == null ? DrawableFactory.createPlainPressableBackground(context) : pressedColor);

        ImageView imageIV = itemView.findViewById(R.id.V4);
        ImageView dotIV = itemView.findViewById(R.id.q3);
        TextView titleTV = itemView.findViewById(R.id.z7);
        TextView subtitleTV = itemView.findViewById(R.id.E);
        TextView statusTV = itemView.findViewById(R.id.d6);
        TextView dateTV = itemView.findViewById(R.id.K7);
        if (item.type == FundRecord.Type.WISH_OUT) {
            imageIV.setVisibility(View.VISIBLE);
            item.loadIcon(context, imageIV);
            dotIV.setVisibility(View.GONE);
            titleTV.setText(item.name);
        } else {
            imageIV.setVisibility(View.GONE);
            dotIV.setVisibility(View.VISIBLE);
            dotIV.setImageDrawable(DrawableFactory.createOvalDrawable(context.getResources().getColor(item.type.isPlanned() ? R.color.b : R.color.c)));
            titleTV.setText(MoneyFormatter.formatDate(context, item.time));
        }

        // MANUAL_IN rows, PLAN_IN rows and WISH_OUT rows get a colored badge. Every other type
        // hides the badge.
        if (item.type == FundRecord.Type.MANUAL_IN) {
            statusTV.setVisibility(View.VISIBLE);
            statusTV.setText(item.type.getTypeName(context));
            int color = context.getResources().getColor(R.color.h);
            statusTV.setTextColor(color);
            statusTV.setBackground(DrawableFactory.createRoundedDrawable(context, color, 16));
        } else if (item.type == FundRecord.Type.PLAN_IN) {
            statusTV.setVisibility(View.VISIBLE);
            int color;
            if (item.affectsPlan) {
                color = context.getResources().getColor(R.color.b);
                statusTV.setText(R.string.bq);
            } else {
                color = context.getResources().getColor(R.color.B);
                statusTV.setText(R.string.Ip);
            }
            statusTV.setTextColor(color);
            statusTV.setBackground(DrawableFactory.createRoundedDrawable(context, color, 16));
        } else if (item.type == FundRecord.Type.WISH_OUT) {
            statusTV.setVisibility(View.VISIBLE);
            int color;
            if (item.affectsPlan) {
                color = context.getResources().getColor(R.color.b);
                statusTV.setText(R.string.ke);
            } else if (plan.amount >= item.amount) {
                color = context.getResources().getColor(R.color.B);
                statusTV.setText(R.string.je);
            } else {
                color = context.getResources().getColor(R.color.h);
                statusTV.setText(context.getString(R.string.Cg, MoneyFormatter.formatNumber(item.amount - plan.amount, 2)));
            }
            statusTV.setTextColor(color);
            statusTV.setBackground(DrawableFactory.createRoundedDrawable(context, color, 16));
        } else {
            statusTV.setVisibility(View.GONE);
        }

        subtitleTV.setText(item.getName(context));

        dateTV.setVisibility(View.VISIBLE);
        // WISH_OUT rows show the time joined with the note, and PLAN_IN rows show the period
        // joined with the note. Other rows show the note alone and hide this line when the note is
        // empty.
        if (item.type == FundRecord.Type.WISH_OUT) {
            dateTV.setText(StringUtils.join(MoneyFormatter.formatDateTime(context, item.time), item.note));
        } else if (item.type == FundRecord.Type.PLAN_IN) {
            dateTV.setText(StringUtils.join(context.getResources().getString(R.string.im, item.period), item.note));
        } else if (!TextUtils.isEmpty(item.note)) {
            dateTV.setText(item.note);
        } else {
            dateTV.setVisibility(View.GONE);
        }

        itemView.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                ActivityNavigator.openFundRecord(context, item);
            }
        });

        return itemView;
    }

    /**
     * Group 1 holds four rows: name, icon, note and a completion switch. The same group and item
     * ids are used by updateGroupingItems, handleGroupingItem and the icon lookup in refreshView.
     */
    private void initGroupingItems() {
        groupingView.addItem(1, 1, R.string.Bg, 0, null, 0);
        groupingView.addItem(1, 2, R.string.Tf, null, null, null);
        groupingView.addItem(1, 3, R.string.b7, null, null, null);
        groupingView.addItem(1, 4, R.string.Ke, null, null, null);
    }

    private void updateGroupingItems() {
        groupingView.setItemValue(1, 1, savingsPlan.name);

        // Row 2 first gets a fixed drawable, and refreshView then loads the plan's own icon into
        // that row's image view.
        groupingView.setItemValue(1, 2, getDrawable(R.drawable.g));
        groupingView.setItemValue(1, 3, TextUtils.isEmpty(savingsPlan.note) ? getString(R.string.Ng) : savingsPlan.note);
        // The completion switch is hidden for challenge-completed and target-achieved plans. In
        // every other case it is shown and is on only when the plan was completed manually.
        if (savingsPlan.status == SavingsPlan.Status.CHALLENGE_COMPLETED ||
                savingsPlan.status == SavingsPlan.Status.TARGET_ACHIEVED) {
            groupingView.hideItem(1, 4);
        } else {
            groupingView.showItem(1, 4);
            groupingView.setItemValue(1, 4, savingsPlan.status == SavingsPlan.Status.MANUALLY_COMPLETED);
        }
    }

    /**
     * The name is limited to 64 characters, and empty input is ignored. The note is limited to
     * 1024 characters, and empty input is saved, which clears the note. The icon row hands off to
     * accountHelper using the plan name.
     */
    private void handleGroupingItem(GroupingView.Item item) {
        if (item.groupId == 1 && item.itemId == 1) {
            showTextInputDialog(item.title, 64, savingsPlan.name, null, new EditDialog.TextInputListener() {
                @Override
                public void onInput(String text) {
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }

                    savingsPlan.name = text;
                    SavingsPlanDao.update(getBackupDatabase(), savingsPlan);
                    refreshAll(true);
                }
            });
        } else if (item.groupId == 1 && item.itemId == 2) {
            accountHelper.show(savingsPlan.name);
        } else if (item.groupId == 1 && item.itemId == 3) {
            showTextInputDialog(item.title, 1024, savingsPlan.note, null, new EditDialog.TextInputListener() {
                @Override
                public void onInput(String text) {
                    savingsPlan.note = text;
                    SavingsPlanDao.update(getBackupDatabase(), savingsPlan);
                    refreshAll(true);
                }
            });
        } else if (item.groupId == 1 && item.itemId == 4) {
            // Marking the plan complete asks for confirmation first. Reopening a completed plan
            // sets it back to IN_PROGRESS straight away, without a prompt.
            if (!savingsPlan.isCompleted()) {
                showConfirm(getString(R.string.lg), getString(R.string.Tp), getString(R.string.Tg), true, new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        dismissConfirmDialog();
                        savingsPlan.status = SavingsPlan.Status.MANUALLY_COMPLETED;
                        SavingsPlanDao.update(getBackupDatabase(), savingsPlan);
                        refreshAll(true);
                    }
                });
            } else {
                savingsPlan.status = SavingsPlan.Status.IN_PROGRESS;
                SavingsPlanDao.update(getBackupDatabase(), savingsPlan);
                refreshAll(true);
            }
        }
    }

    /**
     * Any earlier dialog is dismissed before a new one replaces it. Confirming hides the plan by
     * setting its visibility to INVISIBLE rather than removing its row. Transactions linked to the
     * plan are deleted only when the dialog's checkbox is ticked. The screen then refreshes,
     * closes and shows a toast.
     */
    private void showDeleteDialog() {
        if (savingsPlan == null) {
            return;
        }

        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new ConfirmDialog(this);
        dialog.setTitle(savingsPlan.name);
        dialog.setMessage(getString(R.string.Ye, savingsPlan.name));
        dialog.setCancelButton(R.string.b4);
        dialog.getNegativeButton().setTextColor(getResources().getColor(R.color.c));
        dialog.setDoneButton(R.string.g5, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                savingsPlan.visibility = Visibility.INVISIBLE;
                SavingsPlanDao.update(getBackupDatabase(), savingsPlan);

                if (dialog.isChecked()) {
                    TransactionDao.deleteByIds(getBackupDatabase(), SavingsPlanDao.linkedTransactionIds(getBackupDatabase(), savingsPlan.id));
                }
                refreshAll(true);
                finish();
                showToastRes(R.string.af);
            }
        });
        dialog.show();
    }
}
