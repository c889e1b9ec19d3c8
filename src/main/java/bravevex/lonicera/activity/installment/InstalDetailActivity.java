/*
 * Shows one instalment plan, chosen by the "id" intent extra, and lets the user edit, repay,
 * settle or remove it. onCreate reads the id and builds the views and listeners. loadData reloads
 * the plan from the backup database and redraws the amount header, the current-period card, four
 * transaction cards and the auto-repay switch. Edit handlers write through PlanRepository or the
 * plan's own methods, then call refreshAll or loadData to redraw. The plan field and linkedIds are
 * shared state that the handlers read; linkedIds is filled by refreshCard and read by the card
 * "more" buttons.
 */
package bravevex.lonicera.activity.installment;


import bravevex.lonicera.R;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.AccountPickerDialog;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.LinearCardView;

import unnamed.AccountNavigator;
import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.util.CollectionUtils;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.widget.ConfirmDialog;
import bravevex.lonicera.model.DateTime;
import unnamed.Delayer;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.widget.DrawableFactory;
import unnamed.InstalmentPlan;
import unnamed.InstalmentPlan.PlanRef;
import unnamed.InstalmentPlan.PlanType;
import unnamed.PlanRepository;
import bravevex.lonicera.utils.ViewUtils;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.data.dao.TransactionDao;
import unnamed.TransactionQuery;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.activity.transactions.TransactionItemView;
import bravevex.lonicera.model.Transaction;
import unnamed.VisibilityState;

public class InstalDetailActivity extends TitleActivity {
    /**
     * Account ids collected by refreshCard for a settled, prepayment or instalment card. Each such
     * pass clears it first, so after loadData it holds only the ids from the last of those cards
     * that was non-empty.
     */
    public final List linkedIds = new ArrayList();
    /**
     * Becomes -1 when the intent has no "id" extra; loadData loads a plan only for positive ids.
     */
    public long planId;
    /**
     * Null until loadData finds the plan, and null again if a later load finds nothing; the menu
     * and delete handlers return early while it is null.
     */
    public InstalmentPlan plan;

    public LinearLayout switchLayout;
    public SwitchCompat repaySwitch;
    public LinearCardView periodCard;
    public LinearCardView settledCard;
    public LinearCardView borrowedCard;
    public LinearCardView prepaymentCard;
    public LinearCardView installmentCard;
    public TextView typeTV;
    public TextView amountTV;
    public TextView principalTV;
    public TextView interestTV;
    public TextView totalTV;
    public TextView settleBtn;

    /**
     * Each dialog is kept so that opening a new one dismisses the previous one, and so onDestroy
     * can dismiss whatever is still open.
     */
    public EditPeriodDialog periodDialog;
    public AccountPickerDialog accountDialog;
    public ConfirmDialog deleteDialog;

    private void readIdFromIntent() {
        this.planId = getIntent().getLongExtra("id", -1);
    }

    private void initView() {
        setLeftIconVisible(false);

        // Menu icon: it builds a choice list whose entries depend on the plan's state.
        ImageView rightIcon = this.addRightIcon(R.drawable.a, 0, null, this.getString(R.string.rh));
        rightIcon.setPadding(DensityUtils.dpToPx(this, 12), 0, DensityUtils.dpToPx(this, 12), 0);
        rightIcon.setColorFilter(this.getResources().getColor(R.color.k));
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (plan == null) {
                    return;
                }

                // Labels and descriptions are parallel arrays. Both are filtered with the same
                // index list so each label keeps its description.
                final String[] actions = getResources().getStringArray(R.array.H);
                final String[] descriptions = getResources().getStringArray(R.array.I);
                // Example: a finished plan gets [0,1,2,3,4,5]; an unfinished, non-repayable plan
                // with an account gets [0,2,4,5]; any other plan gets [4,5].
                List indexList = new ArrayList();

                // Finished or repayable plans offer entries 0 to 3. Plans that have an account but
                // are neither offer 0 and 2. Every plan also offers 4 and 5.
                if (plan.isFinished || plan.isRepayable()) {
                    indexList.add(0);
                    indexList.add(1);
                    indexList.add(2);
                    indexList.add(3);
                }

                // This condition excludes the first block's case, so no index is added twice.
                if (plan.hasAccount() && !plan.isFinished && !plan.isRepayable()) {
                    indexList.add(0);
                    indexList.add(2);
                }

                indexList.add(4);
                indexList.add(5);

                String[] choiceActions = CollectionUtils.filter(actions, indexList);
                String[] choiceDescriptions = CollectionUtils.filter(descriptions, indexList);

                showChoiceDialog(true, plan.name, choiceActions, choiceDescriptions, new BaseActivity.ChoiceListener() {
                    @Override
                    public void onChoice(String choiceAction, int index) {
                        // Choices are matched by label text, not by index, because the index
                        // refers to the filtered array. The labels in R.array.H must stay
                        // distinct for this to work.
                        if (choiceAction.equals(actions[4])) {
                            editPlanName();
                            return;
                        }

                        if (choiceAction.equals(actions[5])) {
                            confirmDelete(choiceAction);
                            return;
                        }

                        if (choiceAction.equals(actions[3])) {
                            editRepayDay();
                            return;
                        }

                        if (choiceAction.equals(actions[1])) {
                            showPeriodEditor(choiceAction);
                            return;
                        }

                        if (choiceAction.equals(actions[0])) {
                            // Both reset entries open the same screen; only the mode differs
                            // (PARTIAL here, RESET below).
                            AccountNavigator.openResetPlan(InstalDetailActivity.this, plan, ResetPlanActivity.Mode.PARTIAL);
                            return;
                        }

                        if (choiceAction.equals(actions[2])) {
                            AccountNavigator.openResetPlan(InstalDetailActivity.this, plan, ResetPlanActivity.Mode.RESET);
                            return;
                        }
                    }
                });
            }
        });

        // Second icon: it hides the plan through showDeleteDialog, unlike the menu's delete entry,
        // which goes through confirmDelete.
        rightIcon = this.addRightIcon(R.drawable.l, 0, null, this.getString(R.string.g5));
        rightIcon.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        rightIcon.setColorFilter(this.getResources().getColor(R.color.k));
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });

        switchLayout = (LinearLayout) findViewById(R.id.b8);
        repaySwitch = (SwitchCompat) findViewById(R.id.c8);
        repaySwitch.setThumbDrawable(DrawableFactory.createSwitchThumb(this));
        repaySwitch.setTrackDrawable(DrawableFactory.createSwitchTrack(this));

        periodCard = (LinearCardView) findViewById(R.id.Z8);
        settledCard = (LinearCardView) findViewById(R.id.tb);
        borrowedCard = (LinearCardView) findViewById(R.id.U0);
        prepaymentCard = (LinearCardView) findViewById(R.id.c9);
        installmentCard = (LinearCardView) findViewById(R.id.I5);

        // The period card is set up on its own because its items are a Period and an account id,
        // not transactions.
        initPeriodCard();
        setupCard(settledCard, PlanType.SETTLED);
        setupCard(borrowedCard, PlanType.BORROWED);
        setupCard(prepaymentCard, PlanType.PREPAYMENT);
        setupCard(installmentCard, PlanType.INSTALLMENT);

        amountTV = (TextView) findViewById(R.id.f9);
        typeTV = (TextView) findViewById(R.id.Ed);
        // Rounded background tinted with R.color.h, with radius argument 16.
        typeTV.setBackground(DrawableFactory.createRoundedDrawable(this, getResources().getColor(R.color.h), 16));

        principalTV = (TextView) findViewById(R.id.g9);
        interestTV = (TextView) findViewById(R.id.R5);
        totalTV = (TextView) findViewById(R.id.Q5);

        settleBtn = (TextView) findViewById(R.id.sb);
        // Settling is offered only for a loaded plan that is not finished. refreshAmountViews
        // disables the button once the plan is finished.
        settleBtn.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                if (plan != null && !plan.isFinished) {
                    showConfirm(getString(R.string.Co), getString(R.string.Yl), getString(R.string.Co), true, new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            // Open dialogs are closed before settling so the redraw from
                            // refreshAll happens with nothing on top.
                            dismissAllDialogs();
                            plan.settle(InstalDetailActivity.this, getBackupDatabase(), getCurrentAccountBook());
                            refreshAll(true);
                            Delayer.runDelayed(InstalDetailActivity.this, 3000L);
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the confirmation dialog for hiding the plan. If its option checkbox is ticked, it also
     * deletes the plan's transactions.
     */
    private void showDeleteDialog() {
        if (plan == null) {
            return;
        }

        // Only one delete dialog exists at a time; a stale one is dismissed before a new one is
        // built.
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }

        deleteDialog = new ConfirmDialog(this);
        deleteDialog.setTitle(plan.name);
        deleteDialog.setMessage(this.getString(R.string.Ye, plan.name));
        deleteDialog.setDetail(this.getString(R.string.Xe, plan.name));
        // The option starts unticked, so transactions are kept unless the user opts in.
        deleteDialog.setOptionChecked(false);
        deleteDialog.getMessageView().setTextColor(getResources().getColor(R.color.c));
        deleteDialog.setDoneButton(R.string.g5, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDialog.dismiss();

                // The plan is hidden by saving it with INVISIBLE visibility, not by removing its
                // record.
                plan.visibility = VisibilityState.INVISIBLE;
                PlanRepository.save(getBackupDatabase(), plan);

                // The checkbox state is still read from the dialog object after it is dismissed.
                if (deleteDialog.isOptionChecked()) {
                    TransactionQuery query = new TransactionQuery();
                    // PlanType.NULL with 0 is the same reference loadData uses to fetch every
                    // transaction of the plan. The delete therefore covers what all four cards
                    // show.
                    query.planRef = new PlanRef(plan.id, PlanType.NULL, 0);
                    TransactionDao.deleteTransactions(getBackupDatabase(), query);
                }

                // The screen redraws and then finishes, and the toast confirms the removal.
                refreshAll();
                finish();
                showToastRes(R.string.af);
            }
        });
        deleteDialog.show();
    }

    /**
     * Lets the user attach an account to the plan. After saving, only the period card is redrawn,
     * because the account row lives there.
     */
    private void showAccountDialog() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new AccountPickerDialog(this, getBackupDatabase());
        accountDialog.setTitle(R.string.k8);
        accountDialog.setOnAccountSelectListener(new AccountPickerDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account account) {
                if (account == null) {
                    // Clearing the selection stores -1 as the account id.
                    plan.accountId = -1;
                } else {
                    plan.accountId = account.id;
                }
                PlanRepository.save(getBackupDatabase(), plan);
                refreshPeriodCard();
            }
        });
        accountDialog.show();
    }

    /**
     * Returns a new list holding, in their original order, the transactions whose planRef.type
     * equals targetType. Null or empty input gives an empty list, never null.
     */
    public final List filterByType(List transactions, PlanType targetType) {
        List result = new ArrayList();
        if (transactions != null && !transactions.isEmpty()) {
            for (Iterator it = transactions.iterator(); it.hasNext(); ) {
                Transaction transaction = (Transaction) it.next();
                if (transaction.planRef.type == targetType) {
                    result.add(transaction);
                }
            }
        }
        return result;
    }

    /**
     * Sets up one transaction card for a plan type. It shows at most four rows, with R.string.X6
     * when empty. Each row is built fresh, ignoring convertView, with an empty TransactionQuery
     * and a pressed-state background.
     */
    public final void setupCard(LinearCardView card, final PlanType type) {
        card.setTitle(type.getLabel(this));
        card.setItemMaxCount(4);
        card.setEmpty(R.string.X6);
        card.setItemView(new LinearCardView.ItemViewFactory() {
            @Override
            public View getItemView(Object item, int position, View convertView, ViewGroup parent) {
                Transaction transaction = (Transaction) item;
                TransactionQuery query = new TransactionQuery();
                Drawable background = DrawableFactory.createPressedRoundedBackground(InstalDetailActivity.this);
                return TransactionItemView.createItemView(InstalDetailActivity.this, null, transaction, background, query);
            }
        });
        // "More" opens the full transaction list for this plan and type, newest first. Borrowed
        // and settled lists are narrowed to the plan's borrowIds or settleIds. The other types use
        // linkedIds when refreshCard collected any.
        card.setMoreOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                TransactionQuery query = new TransactionQuery();
                query.planRef = new PlanRef(planId, type, 0);
                query.sortOrder = TransactionQuery.Order.DATE_DESC;
                if (type == PlanType.BORROWED) {
                    query.setAccountIds(plan.borrowIds);
                } else if (type == PlanType.SETTLED) {
                    query.setAccountIds(plan.settleIds);
                } else if (!linkedIds.isEmpty()) {
                    query.linkedIds = linkedIds;
                }
                ActivityNavigator.openTransactions(InstalDetailActivity.this, query);
            }
        });
    }

    /**
     * The period card shows two kinds of rows. A Period row gives the current instalment with a
     * pay button; a Long row gives the account id and opens the account picker. The note view gets
     * 2 dp of extra right padding.
     */
    public final void initPeriodCard() {
        this.periodCard.setTitle(R.string.i8);
        this.periodCard.initDivider();
        this.periodCard.setShowMoreWhenNotNull(true);
        TextView notesView = this.periodCard.getNoteTV();
        notesView.setPadding(notesView.getPaddingLeft(), notesView.getPaddingTop(), notesView.getPaddingRight() + DensityUtils.dpToPx(this, 2), notesView.getPaddingBottom());
        this.periodCard.setItemView(new LinearCardView.ItemViewFactory() {
            @Override
            public View getItemView(final Object item, int position, View convertView, ViewGroup parent) {
                View view = LayoutInflater.from(InstalDetailActivity.this).inflate(R.layout.i3, null);
                TextView titleTV = (TextView) view.findViewById(R.id.z7);
                TextView detailTV = (TextView) view.findViewById(R.id.K7);
                TextView actionTV = (TextView) view.findViewById(R.id.Xb);
                TextView textValueTV = (TextView) view.findViewById(R.id.n);

                // The 16 dp value is used as the left padding (and the right padding for period
                // rows); the 12 dp value is used for top and bottom.
                int paddingEnd = DensityUtils.dpToPx(getApplicationContext(), 18);
                int paddingTop = DensityUtils.dpToPx(getApplicationContext(), 16);
                int paddingBottom = DensityUtils.dpToPx(getApplicationContext(), 12);

                if (item instanceof InstalmentPlan.Period) {
                    final InstalmentPlan.Period period = (InstalmentPlan.Period) item;
                    view.setPadding(paddingTop, paddingBottom, paddingTop, paddingBottom);
                    detailTV.setVisibility(View.VISIBLE);
                    actionTV.setVisibility(View.VISIBLE);
                    textValueTV.setVisibility(View.GONE);
                    // Title example: the R.string.im label for period 3, then " - ", then the
                    // total with 2 decimals. The detail line below is date • principal • interest.
                    String totalText = InstalDetailActivity.this.getResources().getString(R.string.im, period.index) + " - " + MoneyFormatter.formatNumber(period.total, 2);
                    titleTV.setText(totalText);
                    String principalText = MoneyFormatter.formatNumber(period.principal, 2);
                    String interestText = MoneyFormatter.formatNumber(period.interest, 2);
                    String detailText = MoneyFormatter.formatDate(getApplicationContext(), period.date.toMillis()) + " • " + principalText + " • " + interestText;
                    detailTV.setText(detailText);
                    actionTV.setText(R.string.jm);
                    actionTV.setBackground(DrawableFactory.createGreenButtonBackground());
                    actionTV.setTextColor(InstalDetailActivity.this.getResources().getColor(R.color.A));
                    actionTV.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            showPeriodDialog(period);
                        }
                    });
                    // The row itself is not clickable; only the action button opens the period
                    // editor.
                    view.setOnClickListener(null);
                    return view;
                }

                // The item is the plan's account id, boxed by refreshPeriodCard. An empty or
                // missing account name falls back to R.string.P6.
                if (item instanceof Long) {
                    view.setPadding(paddingTop, paddingBottom, paddingEnd, paddingBottom);
                    detailTV.setVisibility(View.GONE);
                    actionTV.setVisibility(View.GONE);
                    textValueTV.setVisibility(View.VISIBLE);
                    long accountId = (Long) item;
                    String accountName = AccountDao.findNameById(getBackupDatabase(), accountId);
                    String displayName = TextUtils.isEmpty(accountName) ? InstalDetailActivity.this.getString(R.string.P6) : accountName;
                    titleTV.setText(R.string.k8);
                    textValueTV.setText(displayName);
                    view.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            showAccountDialog();
                        }
                    });
                }

                return view;
            }
        });
        this.periodCard.setMoreOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                // The card's "more" link opens the repayment schedule in EDIT mode.
                AccountNavigator.openRepayPlan(InstalDetailActivity.this, plan, RepayPlanActivity.Mode.EDIT);
            }
        });
    }

    /**
     * After the user confirms, opens a period dialog in PI mode, prefilled with the plan's
     * remaining principal, interest, total and period count. The confirmed amounts then go to
     * showPaymentDialog to pick a date.
     */
    public final void showPeriodEditor(final String title) {
        showConfirm(title, getString(R.string.Jl), getString(R.string.Tg), true, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(final View v) {
                dismissAllDialogs();

                if (periodDialog != null) {
                    periodDialog.dismiss();
                }

                periodDialog = new EditPeriodDialog(InstalDetailActivity.this);
                periodDialog.setTitle(title);
                periodDialog.fillValues(plan.periodCount, plan.principalLeft(), plan.interestLeft(), plan.totalLeft());
                periodDialog.getConfirmView().setText(R.string.D7);
                periodDialog.setMode(EditPeriodDialog.PeriodMode.PI);
                periodDialog.setResultListener(new EditPeriodDialog.ResultListener() {
                    @Override
                    public void onRangeConfirmed(double principal, double interest) {
                        // Example: principal 900 and interest 100 pass a total of 1000.
                        showPaymentDialog(principal, interest, principal + interest);
                    }

                    @Override
                    public void onTotalConfirmed(double total) {
                        // A total-only entry passes 0 for both principal and interest.
                        showPaymentDialog(0, 0, total);
                    }
                });
                periodDialog.show();
            }
        });
    }

    /**
     * Asks for a payment date, records the payment on the plan with that date in milliseconds and
     * the given amounts, then shows a toast and redraws.
     */
    public final void showPaymentDialog(final double principal, final double interest, final double total) {
        showDateDialog(R.string.m8, null, new SingleDateDialog.OnDateSetListener() {
            @Override
            public void onDateSet(SingleDateDialog dialog, int year, int month, int day) {
                plan.recordPayment(InstalDetailActivity.this, getBackupDatabase(), getCurrentAccountBook(), new DateTime(year, month, day).toMillis(), principal, interest, total);
                showToastRes(R.string.zu);
                refreshAll(true);
            }
        });
    }

    /**
     * Edits the amounts of one scheduled period. The dialog opens in TOTAL mode when the period's
     * principal and interest are both 0, which is how savePeriodAmounts stores a total-only entry;
     * otherwise it opens in PI mode.
     */
    public final void showPeriodDialog(final InstalmentPlan.Period period) {
        if (periodDialog != null) {
            periodDialog.dismiss();
        }

        periodDialog = new EditPeriodDialog(this);
        periodDialog.setTitle(getString(R.string.im, period.index));
        periodDialog.fillValues(plan.periodCount, period.principal, period.interest, period.total);
        periodDialog.getConfirmView().setText(R.string.jm);
        if (period.principal == 0 && period.interest == 0) {
            periodDialog.setMode(EditPeriodDialog.PeriodMode.TOTAL);
        } else {
            periodDialog.setMode(EditPeriodDialog.PeriodMode.PI);
        }
        periodDialog.setResultListener(new EditPeriodDialog.ResultListener() {
            @Override
            public void onRangeConfirmed(double principal, double interest) {
                // The total is derived as principal plus interest, so the three stored values stay
                // consistent.
                savePeriodAmounts(period.index, principal, interest, principal + interest);
            }

            @Override
            public void onTotalConfirmed(double total) {
                savePeriodAmounts(period.index, 0, 0, total);
            }
        });
        periodDialog.show();
    }

    /**
     * Writes total, principal and interest for the given index into the schedule, then persists it
     * with saveSchedule. Principal and interest of 0 mark a total-only entry for showPeriodDialog.
     */
    public final void savePeriodAmounts(int periodIndex, double principal, double interest, double total) {
        plan.schedule.setTotal(periodIndex, total);
        plan.schedule.setPrincipal(periodIndex, principal);
        plan.schedule.setInterest(periodIndex, interest);
        plan.saveSchedule(this, getBackupDatabase(), getCurrentAccountBook());
        showToastRes(R.string.zu);
        refreshAll(true);
    }

    /**
     * Asks for a repayment day between 1 and 31, starting at the current one. The amount is
     * truncated to an int, and an unchanged day saves nothing. A new day is saved, and then
     * loadData reloads the whole screen.
     */
    public final void editRepayDay() {
        showAmountDialog(R.string.n1, 1, 31, plan.repayConfig.day, new AmountDialog.AmountListener() {
            @Override
            public void onAmount(double amount) {
                int newDay = (int) amount;
                if (newDay == plan.repayConfig.day) {
                    return;
                }
                plan.setRepayDay(newDay);
                PlanRepository.save(getBackupDatabase(), plan);
                showToastRes(R.string.Eh);
                loadData();
            }
        });
    }

    /**
     * Builds the period card's list: the current period, if any, followed by the account row when
     * the plan has no account. With no current period the list is empty and only the empty text
     * shows. The empty text differs for finished and unfinished plans.
     */
    public final void refreshPeriodCard() {
        if (plan.isFinished) {
            this.periodCard.setEmpty(R.string.Zl);
        } else {
            this.periodCard.setEmpty(R.string.Rl);
        }
        List dataList = new ArrayList();
        InstalmentPlan.Period currentPeriod = plan.currentPeriod();
        if (currentPeriod != null) {
            dataList.add(currentPeriod);
            if (!plan.hasAccount()) {
                // The account id is autoboxed to Long here, which is the type the row factory
                // checks for.
                dataList.add(plan.accountId);
            }
        }
        boolean hasAccount = plan.hasAccount();
        // The maximum row count matches the list built above: one row with an account, up to two
        // without.
        if (hasAccount) {
            this.periodCard.setItemMaxCount(1);
        } else {
            this.periodCard.setItemMaxCount(2);
        }
        this.periodCard.setNote(plan.getNote(this));
        this.periodCard.setData(dataList);
    }

    /**
     * Shows the transactions of one plan type, or hides the card when there are none. Cards other
     * than the borrowed one also get a note with two signed totals over transactions that are
     * neither excluded nor deleted.
     */
    public final void refreshCard(LinearCardView card, List transactions, PlanType type) {
        List filtered = filterByType(transactions, type);
        if (filtered.isEmpty()) {
            card.setVisibility(View.GONE);
            return;
        }

        card.setVisibility(View.VISIBLE);
        card.setData(filtered);

        // Borrowed cards get an empty note and leave linkedIds untouched.
        if (filtered.isEmpty() || type == PlanType.BORROWED) {
            card.setNote("");
            return;
        }

        this.linkedIds.clear();
        double transferTotal = 0;
        double expenseTotal = 0;

        // Transfers collect toAccountId, subtract outgoing amounts and add incoming ones. Other
        // transactions collect accountId and subtract their amount. Example: outgoing transfer
        // 300, incoming 50, expense 20 give -250 and -20.
        for (Iterator it = filtered.iterator(); it.hasNext(); ) {
            Transaction transaction = (Transaction) it.next();
            if (!transaction.excluded && !transaction.deleted) {
                if (transaction.type == TransactionType.TRANSFER) {
                    // The contains check keeps each account id in the list once.
                    if (!linkedIds.contains(transaction.toAccountId)) {
                        linkedIds.add(transaction.toAccountId);
                    }
                    if (transaction.isOutgoing) {
                        transferTotal -= transaction.amount;
                    } else {
                        transferTotal += transaction.amount;
                    }
                } else {
                    if (!linkedIds.contains(transaction.accountId)) {
                        linkedIds.add(transaction.accountId);
                    }
                    expenseTotal -= transaction.amount;
                }
            }
        }

        // A zero total is left out, and two spaces separate the totals when both are present. When
        // both are zero the note is empty.
        StringBuilder noteBuilder = new StringBuilder();
        if (transferTotal != 0) {
            noteBuilder.append(MoneyFormatter.formatNumber(Double.valueOf(transferTotal), 2));
        }
        if (expenseTotal != 0) {
            if (noteBuilder.length() > 0) {
                noteBuilder.append("  ");
            }
            noteBuilder.append(MoneyFormatter.formatNumber(Double.valueOf(expenseTotal), 2));
        }
        card.setNote(noteBuilder.toString());
    }

    /**
     * Redraws the header. The large amount is the remaining principal in the book's currency; the
     * three smaller fields show the original principal, the interest and their sum with 2
     * decimals.
     */
    public final void refreshAmountViews() {
        this.typeTV.setText(plan.type.getLabel(this));
        this.amountTV = (TextView) findViewById(R.id.f9);
        this.principalTV = (TextView) findViewById(R.id.g9);
        this.interestTV = (TextView) findViewById(R.id.R5);
        this.totalTV = (TextView) findViewById(R.id.Q5);

        this.amountTV.setText(formatMoney(plan.principalLeft(), getCurrencyCode()));
        this.principalTV.setText(MoneyFormatter.formatNumber(Double.valueOf(plan.principal), 2));
        this.interestTV.setText(MoneyFormatter.formatNumber(Double.valueOf(plan.interest), 2));
        this.totalTV.setText(MoneyFormatter.formatNumber(Double.valueOf(plan.principal + plan.interest), 2));

        // Fits the three fields into the screen width minus 128 dp, with the text size bounded by
        // the two dimension resources.
        ViewUtils.fitTextSize(getResources().getDisplayMetrics().widthPixels - DensityUtils.dpToPx(this.getApplicationContext(), 128), getResources().getDimension(R.dimen.d), getResources().getDimension(R.dimen.l), false, true, this.principalTV, this.interestTV, this.totalTV);

        // A finished plan shows a disabled button with the R.string.Jo label.
        if (plan.isFinished) {
            settleBtn.setText(R.string.Jo);
            settleBtn.setBackgroundResource(R.drawable.o1);
            settleBtn.setTextColor(getResources().getColor(R.color.g));
            settleBtn.setEnabled(false);
        } else {
            settleBtn.setText(R.string.Co);
            settleBtn.setBackground(DrawableFactory.createGreenButtonBackground());
            settleBtn.setTextColor(getResources().getColor(R.color.A));
            settleBtn.setEnabled(true);
        }
    }

    /**
     * Renames the plan through a text input limited to 64 characters. Empty or unchanged input is
     * ignored; otherwise the plan is saved and loadData updates the title.
     */
    public final void editPlanName() {
        this.showTextInput(R.string.Hl, 64, plan.name, new EditDialog.TextInputListener() {
            @Override
            public void onInput(String text) {
                if (TextUtils.isEmpty(text)) {
                    return;
                }

                if (text.equals(plan.name)) {
                    return;
                }

                plan.name = text;
                PlanRepository.save(getBackupDatabase(), plan);
                loadData();
            }
        });
    }

    /**
     * The menu's delete entry, which hands the plan to AccountNavigator.deletePlan after
     * confirmation.
     */
    public final void confirmDelete(String action) {
        this.showConfirm(action, getString(R.string.Ul), getString(R.string.uh), true, new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                dismissAllDialogs();
                AccountNavigator.deletePlan(InstalDetailActivity.this, plan);
            }
        });
    }

    @Override
    public void loadData() {
        super.loadData();

        if (planId > 0) {
            plan = PlanRepository.load(getBackupDatabase(), planId);
        } else {
            plan = null;
        }

        if (plan == null) {
            return;
        }

        this.setTitleText(plan.name);

        refreshAmountViews();
        refreshPeriodCard();

        // One query fetches every transaction of the plan, and refreshCard splits it by type. The
        // card order decides which card's ids remain in linkedIds.
        TransactionQuery query = new TransactionQuery();
        query.planRef = new PlanRef(planId, PlanType.NULL, 0);
        List transactions = TransactionDao.queryTransactions(getBackupDatabase(), query);

        refreshCard(settledCard, transactions, PlanType.SETTLED);
        refreshCard(borrowedCard, transactions, PlanType.BORROWED);
        refreshCard(prepaymentCard, transactions, PlanType.PREPAYMENT);
        refreshCard(installmentCard, transactions, PlanType.INSTALLMENT);

        boolean hasAccount = plan.hasAccount();
        // The auto-repay switch applies only to plans with an account.
        if (!hasAccount) {
            switchLayout.setVisibility(View.GONE);
            return;
        }

        switchLayout.setVisibility(View.VISIBLE);
        // The listener is removed before setChecked so that restoring the saved state does not
        // trigger a save and refresh. It is then reattached for user changes.
        repaySwitch.setOnCheckedChangeListener(null);
        repaySwitch.setChecked(plan.autoRepay);
        repaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                plan.autoRepay = isChecked;
                PlanRepository.save(getBackupDatabase(), plan);
                refreshAll(true);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.h3);
        readIdFromIntent();
        initView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go to the account picker when one exists and are otherwise ignored.
        if (accountDialog != null) {
            accountDialog.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Closes any of the three dialogs still open and drops the references.
        super.onDestroy();
        if (periodDialog != null) {
            periodDialog.dismiss();
            periodDialog = null;
        }
        if (accountDialog != null) {
            accountDialog.dismiss();
            accountDialog = null;
        }
        if (deleteDialog != null) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
    }
}
