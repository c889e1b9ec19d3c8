/*
 * Runs a form screen that builds one new savings plan and stores it with its generated period
 * records. A single SavingsPlan instance holds all form state: each dialog callback writes a field
 * on it and then calls refresh, which rebuilds all four item groups from the plan and re-renders
 * the grouped list. Group 1 holds category, name and target amount. Groups 2 and 3 hold period
 * timing and the amount rule, and collapse when the category has no period setting. Group 4 holds
 * auto-attach and a note. Saving validates the plan, then writes the plan, its remark and one
 * FundRecord per period inside one transaction before closing the screen.
 */
package bravevex.lonicera.activity.savingsplan;


import bravevex.lonicera.R;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.Map;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.ActivityResultDispatcher;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.GroupingView;

import bravevex.lonicera.ActivityNavigator;
import bravevex.lonicera.util.MoneyFormatter;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.util.IdGenerator;
import bravevex.lonicera.util.DecimalUtils;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.OptionDialog;
import bravevex.lonicera.model.SavingsPlan.PayDay;
import bravevex.lonicera.data.dao.SavingsPlanDao;
import bravevex.lonicera.model.FundRecord;
import bravevex.lonicera.data.dao.FundRecordDao;
import bravevex.lonicera.data.dao.RemarkDao;
import bravevex.lonicera.model.RemarkSource;
import bravevex.lonicera.model.SavingsPlan;
import bravevex.lonicera.widget.EditDialog;

public class AddSavingsPlanActivity extends TitleActivity {
    /**
     * Grouped item list; items are addressed by (group, item) id pairs registered in the
     * setupGroup methods and filled in the updateGroup methods.
     */
    public GroupingView groupingView;
    /**
     * The option dialog currently shown, if any; kept so it can be dismissed before a new one
     * replaces it and when the screen is destroyed.
     */
    public OptionDialog dialog;
    /**
     * Forwards activity results and permission results, and reports remark edits back into
     * plan.remark through the listener set in onCreate.
     */
    public ActivityResultDispatcher accountHelper;
    /**
     * Account book passed to the plan's amount, interest and period calculations; set in
     * restorePlan.
     */
    public AccountBook book;
    /**
     * Form state being edited; never null once restorePlan has run, because a fresh SavingsPlan is
     * created when none is restored.
     */
    public SavingsPlan plan;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_savings_plan);

        // Must run before initViews, because the setup and refresh steps read plan and book
        // directly.
        restorePlan(savedInstanceState);

        accountHelper = new ActivityResultDispatcher(this);
        // A plan that is still being created has nothing to remove, so the remove action is
        // hidden.
        accountHelper.setRemoveVisible(false);
        accountHelper.setOnRemarkChangeListener(new ActivityResultDispatcher.OnRemarkChangeListener() {
            @Override
            public void onRemarkChange(String remark) {
                plan.remark = remark;
                refresh();
            }
        });
        initViews();
        // The category picker opens on every creation, including re-creation from saved state, so
        // the user chooses a category first.
        showPlanTypeDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The plan is serialized whole under "plan", which restorePlan reads back when the
        // activity is re-created.
        if (outState != null && plan != null) {
            outState.putSerializable("plan", plan);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without data are dropped here and never reach the
        // dispatcher.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        accountHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        accountHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initViews() {
        // The back arrow is disabled, so the title bar offers only the save icon.
        getTitleView().setBackEnabled(false);
        setTitleText(formatText(R.string.dt__add_savings_plan, R.string.dt__add_d_field));
        ImageView saveBtn = addIconAction(R.drawable.ic_save,
                0, null, getString(R.string.dt__save));
        saveBtn.setPadding(DensityUtils.dpToPx(this, 16.0F),
                0, DensityUtils.dpToPx(this, 16.0F), 0);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePlan();
            }
        });
        saveBtn.setColorFilter(getResources().getColor(R.color.title_icon_color));

        groupingView = (GroupingView) findViewById(R.id.grouping_view);
        groupingView.setActivity(this);
        groupingView.setShowHelp(true);
        groupingView.setSwitchNotChanged(true);

        setupGroup1();
        setupGroup2();
        setupGroup3();
        setupGroup4();

        // All four handlers receive every click; each one checks the item's groupId itself, so
        // only the matching group reacts.
        groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
            @Override
            public void onItemClick(GroupingView.Item item) {
                handleGroup1Item(item);
                handleGroup2Item(item);
                handleGroup3Item(item);
                handleGroup4Item(item);
            }
        });
        // The first refresh fills every item from the plan, which may be one restored from saved
        // state.
        refresh();
    }

    public void restorePlan(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            plan = (SavingsPlan) savedInstanceState.getSerializable("plan");
        }
        // Covers both a first launch and a saved bundle that has no "plan" entry.
        if (plan == null) {
            plan = new SavingsPlan();
        }
        book = getCurrentAccountBook();
    }

    private void refresh() {
        updateGroup1();
        updateGroup2();
        updateGroup3();
        updateGroup4();

        // Render runs only after all four groups are updated, so shown and hidden items are
        // applied in one pass.
        groupingView.render();

        // The guide is bound to the image of item (4, 1), the auto-attach row; if that view is not
        // available, binding is skipped.
        ImageView iv = groupingView.getItemImageView(4, 1);

        if (iv != null) {
            plan.bindGuide(this, iv);
        }
    }

    private void showPlanTypeDialog() {
        // Dismisses any earlier picker so that only one is open when the user taps the category
        // row again.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new OptionDialog(this);
        dialog.setHeaderVisible(false);
        dialog.setFullWidth(true);
        dialog.setTitle(getString(R.string.dt__savings_plan_category));
        // One option per PlanCategory constant, in declaration order; choosing one replaces the
        // plan's category through setCategory and redraws the form.
        for (final SavingsPlan.PlanCategory category : SavingsPlan.PlanCategory.values()) {
            dialog.addOption(category.getTitle(this), category.getSubtitle(this),
                    getDrawable(category.getIconRes()), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            plan.setCategory(category);
                            refresh();
                        }
                    });
        }
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void setupGroup1() {
        groupingView.addItem(1, 1, R.string.dt__savings_plan_category,
                0, null, 0);
        groupingView.addItem(1, 2, R.string.dt__savings_plan_name,
                0, null, getTipText(R.string.dt__savings_plan_name_tip));
        groupingView.addItem(1, 3, R.string.dt__savings_plan_amount,
                0, null, R.string.dt__savings_plan_amount_tip);
        groupingView.setGroupFooter(1, R.string.dt__savings_plan);
    }

    private void updateGroup1() {
        groupingView.setItemValue(1, 1, plan.category.getTitle(this));
        groupingView.setItemValue(1, 2, plan.name);

        // The amount row appears only for categories that have an amount field; a target of 0.0 is
        // shown as an empty value instead of "0.00".
        if (plan.category.hasAmountField()) {
            groupingView.showItem(1, 3);
            groupingView.setItemValue(1, 3, plan.targetAmount == 0.0 ? null
                    : MoneyFormatter.formatNumber(plan.targetAmount, 2));
        } else {
            groupingView.hideItem(1, 3);
        }
    }

    private void handleGroup1Item(GroupingView.Item item) {
        if (item.groupId == 1 && item.itemId == 1) {
            showPlanTypeDialog();
        } else if (item.groupId == 1 && item.itemId == 2) {
            // Name input is limited to 64 characters.
            showTextInputDialog(item.title, 64, plan.name, new EditDialog.TextInputListener() {
                @Override
                public void onInput(String text) {
                    plan.name = text;
                    refresh();
                }
            });
        } else if (item.groupId == 1 && item.itemId == 3) {
            showAmountDialog(item.title, 0, 0, null,
                    plan.targetAmount == 0.0 ? null : plan.targetAmount,
                    new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double amount) {
                            // Rounded to two decimals and made non-negative, so entering -12.345
                            // stores 12.35 if roundScale rounds half up.
                            plan.targetAmount = Math.abs(DecimalUtils.roundScale(amount, 2));
                            refresh();
                        }
                    });
        }
    }

    public final void setupGroup2() {
        groupingView.addItem(2, 1, R.string.dt__savings_plan_start_date,
                0, null, 0);
        groupingView.addItem(2, 2, R.string.dt__savings_plan_frequency,
                0, null, 0);
        groupingView.addItem(2, 3, R.string.dt__savings_plan_day,
                0, null, 0);
        groupingView.addItem(2, 4, R.string.dt__savings_plan_count,
                0, null, 0);
    }

    public final void updateGroup2() {
        // Categories without a period setting collapse the whole group and skip the value updates,
        // so the stale values are never shown.
        if (!plan.category.hasPeriodSetting()) {
            groupingView.collapseGroup(2);
            return;
        }

        groupingView.expandGroup(2);

        groupingView.setItemValue(2, 1, MoneyFormatter.formatDate(this, plan.startDate));

        // The frequency row appears only for SAVINGS_CHALLENGE.
        if (plan.category == SavingsPlan.PlanCategory.SAVINGS_CHALLENGE) {
            groupingView.showItem(2, 2);
            groupingView.setItemValue(2, 2, plan.periodUnit.getText(this));
        } else {
            groupingView.hideItem(2, 2);
        }
        // Pay day and period count are editable for DREAM_PLAN, or whenever the period unit is
        // CUSTOM.
        if (plan.category == SavingsPlan.PlanCategory.DREAM_PLAN ||
                plan.periodUnit == SavingsPlan.PeriodUnit.CUSTOM) {
            groupingView.showItems(2, 3, 4);

            groupingView.setItemValue(2, 3, plan.payDay.getText(this));

            groupingView.setItemValue(2, 4,
                    getString(R.string.dt__periods_of_num, plan.periodCount));
        } else {
            groupingView.hideItems(2, 3, 4);
        }
        // The end date comes from pay-day stepping with an offset of periodCount - 1 from the
        // start date, so a plan with 12 periods uses offset 11. The footer is set even when rows 3
        // and 4 are hidden.
        long endDate = plan.payDay.getDate(plan.startDate, plan.periodCount - 1);
        String footer = getString(R.string.dt__savings_plan_end_date, MoneyFormatter.formatDate(this, endDate));
        groupingView.setGroupFooter(2, footer);
    }

    public final void handleGroup2Item(GroupingView.Item item) {
        if (item.groupId == 2 && item.itemId == 1) {
            showDateDialog(null, new DateTime(plan.startDate),
                    new SingleDateDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(SingleDateDialog dialog, int year, int month, int day) {
                            // The picked date is converted to epoch milliseconds, the form in
                            // which startDate is stored.
                            plan.startDate = new DateTime(year, month, day).toMillis();
                            refresh();
                        }
                    });
        } else if (item.groupId == 2 && item.itemId == 2) {
            showChoiceDialog(true, item.title,
                    getResources().getStringArray(R.array.dt__period_units),
                    getResources().getStringArray(R.array.dt__period_unit_descs),
                    new BaseActivity.ChoiceListener() {
                        @Override
                        public void onChoice(String text, int index) {
                            // Choice indexes start at 0 and unit codes at 1, so the first entry in
                            // dt__period_units maps to code 1.
                            plan.setPeriodUnit(SavingsPlan.PeriodUnit.fromCode(index + 1));
                            refresh();
                        }
                    });
        } else if (item.groupId == 2 && item.itemId == 3) {
            showChoiceDialog(item.title,
                    getResources().getStringArray(R.array.dt__pay_days),
                    new BaseActivity.ChoiceListener() {
                        @Override
                        public void onChoice(String text, int index) {
                            // Pay days are numbered from 1 in the same way, so list index 0
                            // becomes PayDay number 1.
                            plan.payDay = PayDay.fromNumber(index + 1);
                            refresh();
                        }
                    });
        } else if (item.groupId == 2 && item.itemId == 4) {
            // The count is limited to 1 to 366 in the dialog; the cast drops any fraction, so 12.9
            // becomes 12.
            showNumberDialog(item.title, 1, 366, plan.periodCount,
                    new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double amount) {
                            plan.periodCount = (int) Math.abs(amount);
                            refresh();
                        }
                    });
        }
    }

    public final void setupGroup3() {
        groupingView.addItem(3, 1, R.string.dt__savings_plan_type,
                0, null, 0);
        groupingView.addItem(3, 2, R.string.dt__savings_plan_savings,
                0, null, R.string.dt__savings_plan_amount_tip);
        groupingView.addItem(3, 3, R.string.dt__savings_plan_increase,
                0, null, R.string.dt__savings_plan_amount_tip);
        groupingView.addItem(3, 4, R.string.dt__savings_plan_increase_target,
                0, null, R.string.dt__savings_plan_amount_tip);
        groupingView.addItem(3, 5, R.string.dt__saving_percent,
                0, null, getTipText(R.string.dt__saving_percent_tip));
    }

    public final void updateGroup3() {
        // Group 3 follows the same rule as group 2: it collapses when the category has no period
        // setting.
        if (!plan.category.hasPeriodSetting()) {
            groupingView.collapseGroup(3);
            return;
        }

        groupingView.expandGroup(3);

        groupingView.setItemValue(3, 1, plan.type.getText(this));

        // Each row below is shown only for the plan types, and in some cases the category, that
        // use it. The fixed amount per period applies only to FIXED_AMOUNT savings challenges.
        if (plan.type == SavingsPlan.PlanType.FIXED_AMOUNT &&
                plan.category == SavingsPlan.PlanCategory.SAVINGS_CHALLENGE) {
            groupingView.showItem(3, 2);
            groupingView.setItemValue(3, 2, plan.savingsAmount == 0.0 ? null
                    : MoneyFormatter.formatNumber(plan.savingsAmount, 2));
        } else {
            groupingView.hideItem(3, 2);
        }

        // The increment row appears for INCREASING_AMOUNT under any category that has periods.
        if (plan.type == SavingsPlan.PlanType.INCREASING_AMOUNT) {
            groupingView.showItem(3, 3);
            groupingView.setItemValue(3, 3, plan.increaseAmount == 0.0 ? null
                    : MoneyFormatter.formatNumber(plan.increaseAmount, 2));
        } else {
            groupingView.hideItem(3, 3);
        }

        // The increment target row is limited to SAVINGS_CHALLENGE, in addition to the increasing
        // type.
        if (plan.type == SavingsPlan.PlanType.INCREASING_AMOUNT &&
                plan.category == SavingsPlan.PlanCategory.SAVINGS_CHALLENGE) {
            groupingView.showItem(3, 4);
            groupingView.setItemValue(3, 4, plan.targetIncreaseAmount == 0.0 ? null
                    : MoneyFormatter.formatNumber(plan.targetIncreaseAmount, 2));
        } else {
            groupingView.hideItem(3, 4);
        }

        // The three rate-based types share one percentage row; rate is stored as a fraction and
        // formatted as a percent with two decimals.
        if (plan.type == SavingsPlan.PlanType.INCOME_BASED ||
                plan.type == SavingsPlan.PlanType.SURPLUS_BASED ||
                plan.type == SavingsPlan.PlanType.BUDGET_BASED) {
            groupingView.showItem(3, 5);
            groupingView.setItemValue(3, 5, plan.rate == 0.0 ? null
                    : MoneyFormatter.formatPercent(plan.rate, 2, false));
        } else {
            groupingView.hideItem(3, 5);
        }

        // The footer holds the computed summary, and is cleared when buildSummary returns null.
        groupingView.setGroupFooter(3, buildSummary());
    }

    public final void handleGroup3Item(GroupingView.Item item) {
        if (item.groupId == 3 && item.itemId == 1) {
            String[] array = getResources().getStringArray(R.array.dt__plan_types);

            // mark the VIP-only plan types for non-VIP users
            if (!getPreferenceManager().isPremium()) {
                // Entries at indexes 2 to 4 get the suffix; this changes only the labels, and a
                // pick still maps through fromCode(index + 1).
                for (int i = 2; i <= 4; i++) {
                    array[i] = array[i] + "(VIP)";
                }
            }

            showChoiceDialog(true, item.title,
                    array,
                    getResources().getStringArray(R.array.dt__plan_type_descs),
                    new BaseActivity.ChoiceListener() {
                        @Override
                        public void onChoice(String text, int index) {
                            // Index to code mapping as for period units: index 0 becomes PlanType
                            // code 1.
                            plan.type = SavingsPlan.PlanType.fromCode(index + 1);
                            refresh();
                        }
                    });
        } else if (item.groupId == 3 && item.itemId == 2) {
            showAmountDialog(item.title, 0, 0, null,
                    plan.savingsAmount == 0.0 ? null : plan.savingsAmount,
                    new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double amount) {
                            plan.savingsAmount = Math.abs(DecimalUtils.roundScale(amount, 2));
                            refresh();
                        }
                    });
        } else if (item.groupId == 3 && item.itemId == 3) {
            showAmountDialog(item.title, 0, 0, null,
                    plan.increaseAmount == 0.0 ? null : plan.increaseAmount,
                    new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double amount) {
                            plan.increaseAmount = Math.abs(amount);
                            refresh();
                        }
                    });
        } else if (item.groupId == 3 && item.itemId == 4) {
            showAmountDialog(item.title, 0, 0, R.string.dt__savings_plan_amount_hint,
                    plan.targetIncreaseAmount == 0.0 ? null : plan.targetIncreaseAmount,
                    new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double amount) {
                            plan.targetIncreaseAmount = DecimalUtils.roundScale(amount, 2);
                            refresh();
                        }
                    });
        } else if (item.groupId == 3 && item.itemId == 5) {
            showAmountDialog(item.title, 0, 0, R.string.dt__income_rate_hint,
                    plan.rate == 0.0 ? null : plan.rate * 100.0,
                    new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double amount) {
                            // Converted back to a fraction: entering 15 or -15 stores 0.15.
                            plan.rate = Math.abs(amount) / 100.0;
                            refresh();
                        }
                    });
        } else if (item.groupId == 3 && item.itemId == 6) {
            showNumberDialog(item.title, 1, 366, plan.periodCount,
                    new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double amount) {
                            plan.periodCount = (int) Math.abs(amount);
                            refresh();
                        }
                    });
        }
    }

    private void setupGroup4() {
        groupingView.addItem(4, 1, R.string.dt__auto_attach, 0, null, 0);
        groupingView.addItem(4, 2, R.string.dt__savings_plan_to_d_account,
                0, null, R.string.dt__savings_plan_to_d_account_tip);
    }

    private void updateGroup4() {
        // The auto-attach row shows the plan's icon drawable rather than text.
        groupingView.setItemValue(4, 1, getDrawable(plan.getIconRes()));
        groupingView.setItemValue(4, 2, plan.note);
    }

    private void handleGroup4Item(GroupingView.Item item) {
        if (item.groupId == 4 && item.itemId == 1) {
            // The dispatcher receives the plan name; any remark it produces comes back through the
            // listener set in onCreate.
            accountHelper.show(plan.name);
        } else if (item.groupId == 4 && item.itemId == 2) {
            // The note is limited to 1024 characters.
            showTextInputDialog(item.title, 1024, plan.note, null, new EditDialog.TextInputListener() {
                @Override
                public void onInput(String text) {
                    plan.note = text;
                    refresh();
                }
            });
        }
    }

    public final String buildSummary() {
        // Returns null for plans without periods, which leaves the group 3 footer empty.
        if (!plan.hasPeriods()) {
            return null;
        }

        // Plans that need no target amount get return-oriented summaries: FIXED_AMOUNT and
        // INCREASING_AMOUNT show only the interest, and the other types show frequency, total,
        // principal and interest.
        if (!plan.isAmountRequired()) {
            if (plan.type == SavingsPlan.PlanType.FIXED_AMOUNT ||
                    plan.type == SavingsPlan.PlanType.INCREASING_AMOUNT) {
                return getString(R.string.dt__savings_plan_summary_return,
                        MoneyFormatter.formatNumber(plan.getInterest(book), 2));
            } else {
                String frequency = plan.getFrequency(book).getLabel(this);
                String freqStr = plan.getFrequencyText(this);
                String total = MoneyFormatter.formatNumber(plan.getTotalAmount(book), 2);
                String principal = MoneyFormatter.formatNumber(plan.getPrincipal(book), 2);
                String interest = MoneyFormatter.formatNumber(plan.getInterest(book), 2);
                return getString(R.string.dt__savings_plan_summary, frequency, freqStr,
                        total, principal, interest);
            }
        }

        // Plans that do need a target amount get challenge summaries: total and remainder for a
        // fixed amount, principal with the largest and smallest increments for an increasing
        // amount, and otherwise the frequency, totals and the period count worked out from the
        // book.
        if (plan.type == SavingsPlan.PlanType.FIXED_AMOUNT) {
            return getString(R.string.dt__savings_plan_challenge_summary,
                    MoneyFormatter.formatNumber(plan.getFixedTotal(), 2),
                    MoneyFormatter.formatNumber(plan.getFixedRemainder(), 2));
        } else if (plan.type == SavingsPlan.PlanType.INCREASING_AMOUNT) {
            return getString(R.string.dt__savings_plan_challenge_summary_2,
                    MoneyFormatter.formatNumber(plan.getPrincipal(book), 2),
                    MoneyFormatter.formatNumber(plan.getMaxIncrease(), 2),
                    MoneyFormatter.formatNumber(plan.getMinIncrease(), 2));
        } else {
            String frequency = plan.getFrequency(book).getLabel(this);
            String freqStr = plan.getFrequencyText(this);
            String total = MoneyFormatter.formatNumber(plan.getTotalAmount(book), 2);
            String principal = MoneyFormatter.formatNumber(plan.getPrincipal(book), 2);
            return getString(R.string.dt__savings_plan_summary_2, frequency, freqStr,
                    total, principal, plan.getPeriodCount(book));
        }
    }

    private void savePlan() {
        // validatePlan returns true when saving must stop, so a true result aborts the save here.
        if (validatePlan()) {
            return;
        }

        // Id and serial number are read before the transaction begins, so they are taken from the
        // state the database is in at that moment.
        plan.id = SavingsPlanDao.nextId(getBackupDatabase());
        plan.serialNo = SavingsPlanDao.nextSerial(getBackupDatabase());
        // Plan, remark and period records are written as one unit; the success mark is set only
        // after every write has completed, and endTransaction runs in finally whether or not an
        // exception was thrown.
        getBackupDatabase().beginTransaction();
        try {
            SavingsPlanDao.save(getBackupDatabase(), plan);

            // A remark row is written only when the remark is non-empty; it is keyed by the new
            // plan id as a string.
            if (!TextUtils.isEmpty(plan.remark)) {
                RemarkDao.saveRemark(LoniceraApplication.getInstance(),
                        getBackupDatabase(), RemarkSource.Type.SAVINGS_PLAN,
                        String.valueOf(plan.id), plan.remark);
            }

            createPlanRecords();
            getBackupDatabase().setTransactionSuccessful();
        } finally {
            getBackupDatabase().endTransaction();
        }
        // Toast, global refresh and finish run only after the transaction block completes without
        // throwing.
        showToastRes(R.string.dt__saved);
        refreshAll(true);
        finish();
    }

    public final void createPlanRecords() {
        // Nothing is written for plans without periods or with a count of zero or less.
        if (plan.hasPeriods() && plan.periodCount > 0) {
            Map<Long, Boolean> usedIds = new HashMap<>();
            // Sort keys continue from the database's next key and rise by one per record: a next
            // key of 40 with 3 periods gives 40, 41 and 42.
            long order = FundRecordDao.nextSortKey(getBackupDatabase());
            // Periods are numbered from 1 to periodCount inclusive, and each one gets its own
            // PLAN_IN record.
            for (int i = 1; i <= plan.periodCount; i++) {
                FundRecord record = new FundRecord();
                // pick an id that is unused both in this batch and in the database
                long id = IdGenerator.nextId();
                // Records from this batch are not yet visible in the database lookup until they
                // are saved, so the map also guards against a duplicate id inside the batch.
                while (usedIds.containsKey(id) || FundRecordDao.findById(getBackupDatabase(), id) != null) {
                    id = IdGenerator.nextId();
                }
                usedIds.put(id, Boolean.TRUE);
                record.id = id;
                record.sortOrder = order;
                order += 1;
                record.planId = plan.id;
                record.period = i;
                record.type = FundRecord.Type.PLAN_IN;
                record.time = plan.getPeriodDate(i);
                record.amount = plan.getPeriodAmount(book, i);
                // A per-period note is appended only for cumulative plans, and only when the
                // period amount is not the -1.0 value.
                if (record.amount != -1.0 && plan.hasPeriods() && plan.isCumulative()) {
                    record.note = StringUtils.join(record.note,
                            plan.getPeriodNote(this, book, record.period));
                }
                FundRecordDao.save(getBackupDatabase(), record);
            }
        }
    }

    private boolean validatePlan() {
        String validate = null;
        // The name is checked first; at most one message is shown, and the amount check runs only
        // when the name is present.
        if (TextUtils.isEmpty(plan.name)) {
            validate = getTipText(R.string.dt__savings_plan_name_tip);
        } else if (plan.isAmountRequired() && plan.targetAmount == 0.0) {
            validate = getTipText(R.string.dt__savings_plan_amount);
        }
        if (!TextUtils.isEmpty(validate)) {
            showMessageDialog(getString(R.string.dt__save_failed),
                    StringUtils.fromHtml(validate));
            return true;
        }

        // A cumulative plan needs premium status. The confirm button closes the dialog and opens
        // account management, and the save is still aborted.
        if (plan.isCumulative() && !getPreferenceManager().isPremium()) {
            showConfirm(getString(R.string.dt__vip_required), getString(R.string.dt__vip_cumulative_desc),
                    getString(R.string.dt__upgrade_vip), new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View v) {
                            dismissConfirmDialog();
                            ActivityNavigator.openAccountManagement(AddSavingsPlanActivity.this);
                        }
                    });
            return true;
        }
        return false;
    }

    /**
     * Wraps the given message resource in the dt__attention template, for both field hints and
     * validation messages.
     */
    private String getTipText(int resId) {
        return formatText(R.string.dt__attention, resId);
    }

}
