/*
 * Lets the user create a budget, create the next budget that continues a previous one, or edit an
 * existing budget, then saves it to the backup database. initData resolves the Budget from saved
 * state, the launching intent or a fresh instance, loads the previous budget it builds on, and
 * wires a BudgetDataManager. initViews then builds a three-group GroupingView whose (group, item)
 * ids are matched again by the click and value listeners and by updateViews. Every edit writes
 * straight into the shared budget field and then calls refreshViews, or updateViews(true) when the
 * data manager must also reload. saveBudget runs the checks, persists the budget, notifies
 * listeners and closes the screen.
 */
package bravevex.lonicera.activity.budget;


import bravevex.lonicera.R;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.GroupingView;
import bravevex.lonicera.widget.RangeDialog;

import bravevex.lonicera.ActivityNavigator;
import unnamed.AccountRepository;
import bravevex.lonicera.util.MoneyFormatter;
import unnamed.AuthorRepository;
import unnamed.Budget;
import unnamed.BudgetQuery;
import unnamed.BudgetRepository;
import unnamed.CategoryRepository;
import bravevex.lonicera.widget.ThrottledClickListener;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.widget.ListDialog;
import unnamed.MerchantRepository;
import bravevex.lonicera.util.StringUtils;
import bravevex.lonicera.widget.OptionDialog;
import unnamed.ProjectRepository;
import unnamed.TagRepository;
import bravevex.lonicera.widget.EditDialog;
import unnamed.ValueRange;

public class AddBudgetActivity extends TitleActivity {

    /**
     * The budget being edited; every dialog and listener mutates it in place, and it is what
     * onSaveInstanceState stores, so unsaved edits survive recreation.
     */
    public Budget budget;
    /**
     * The budget this one continues from, loaded only when budget.previousId is positive and
     * otherwise null; its presence switches the applies-to description, the amount summary branch
     * and the group-3 visibility rule.
     */
    public Budget previousBudget;
    public AccountBook accountBook;
    public GroupingView groupingView;
    public ListDialog typeDialog;
    public ListDialog targetDialog;
    public OptionDialog carryOverDialog;
    /**
     * Created in initData with both budgets; it shows the target picker, reloads on demand and
     * reports picked targets back through its listener.
     */
    public BudgetDataManager dataManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_budget);
        // initData must run first: initViews reads budget and previousBudget, and its click
        // handlers call dataManager.
        initData(savedInstanceState);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each dialog is dismissed here so none stays attached to the destroyed window, and the
        // data manager is released afterwards.
        if (typeDialog != null) {
            typeDialog.dismiss();
        }
        if (targetDialog != null) {
            targetDialog.dismiss();
        }
        if (carryOverDialog != null) {
            carryOverDialog.dismiss();
        }

        if (dataManager != null) {
            dataManager.release();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The budget is stored under the same "budget" key that initData reads back.
        if (outState != null && budget != null) {
            outState.putSerializable("budget", budget);
        }
    }

    public void initData(Bundle savedInstanceState) {
        accountBook = getCurrentAccountBook();

        // Saved state takes priority over the intent extra, so after recreation the user's unsaved
        // edits are restored instead of the budget passed in at launch.
        if (savedInstanceState != null) {
            budget = (Budget) savedInstanceState.getSerializable("budget");
        } else {
            budget = (Budget) getIntent().getSerializableExtra("budget");
        }

        // No budget from either source means a new one, scoped to the current account book.
        if (budget == null) {
            //新建预算
            budget = new Budget(getBackupDatabase(), new BudgetQuery(getCurrentAccountBook()));
        }

        if (budget.previousId > 0) {
            previousBudget = BudgetRepository.getById(getBackupDatabase(), budget.previousId);
        }

        // A missing carry-over mode defaults to CARRY_FORWARD for both budgets, because
        // updateViews calls getName on it and compares it against SAME and CARRY_FORWARD.
        if (budget.carryOver == null) {
            budget.carryOver = Budget.CarryOver.CARRY_FORWARD;
        }
        if (previousBudget != null && previousBudget.carryOver == null) {
            previousBudget.carryOver = Budget.CarryOver.CARRY_FORWARD;
        }

        dataManager = new BudgetDataManager(this, budget, previousBudget);
        // When targets are picked, they replace budget.targetIds and the views refresh without a
        // reload.
        dataManager.setOnTargetsSelectedListener(new BudgetDataManager.DataListener() {
            @Override
            public void onTargetsSelected(List targetIds) {
                budget.targetIds = targetIds;
                refreshViews();
            }
        });
    }


    private void initViews() {
        setMoreEnabled(false);
        // Title choice: an unsaved budget (id 0 or less) is either a next budget when previousId
        // is positive or a plain new one; any positive id means editing.
        if (budget.id <= 0) {
            if (budget.previousId > 0) {
                setTitle(R.string.title_add_next_budget);
            } else {
                setTitle(R.string.title_add_budget);
            }

        } else {
            setTitle(R.string.title_edit_budget);
        }

        ImageView saveButton = addIconAction(R.drawable.ic_save, 0, null, getString(R.string.save));
        saveButton.setPadding(DensityUtils.dpToPx(this, 16), 0, DensityUtils.dpToPx(this, 16), 0);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBudget();
            }
        });
        saveButton.setColorFilter(getResources().getColor(R.color.title_icon));

        groupingView = (GroupingView) findViewById(R.id.grouping_view);
        groupingView.setActivity(this);
        if (budget.previousId > 0) {
            groupingView.setFooter(getString(R.string.budget_footer_next));
        } else {
            groupingView.setFooter(getString(R.string.budget_footer));
        }
        // Items are addressed by (group, item) pairs, and these same pairs are matched in both
        // listeners and in updateViews, so renumbering here must be mirrored there. Group 1 holds
        // period, type and target; group 2 holds applies-to, amount, note and range; group 3 holds
        // the cycle options.
        groupingView.addItem(1, 1, R.string.budget_period, 0, budget.period, 0);
        groupingView.addItem(1, 2, R.string.budget_type, R.string.budget_type_hint, null, 0);
        groupingView.addItem(1, 3, R.string.budget_target, R.string.budget_target_hint, null, 0);

        groupingView.addItem(2, 1, 0, 0, null, 0);
        groupingView.addItem(2, 2, R.string.budget_amount, 0, null, R.string.amount_hint);
        groupingView.addItem(2, 3, R.string.note, 0, null, R.string.note_hint);
        groupingView.addItem(2, 4, R.string.budget_range, R.string.budget_range_hint, null, 0);

        // The toggle starts false here, and updateViews overwrites it with budget.cycleEnabled.
        groupingView.addItem(3, 1, R.string.budget_cycle, R.string.budget_cycle_hint, false, 0);
        groupingView.addItem(3, 2, R.string.budget_carry_over, 0, null, 0);
        groupingView.addItem(3, 3, R.string.budget_cycle_length, 0, null, 0);
        groupingView.addItem(3, 4, R.string.budget_carry_ratio, R.string.budget_carry_ratio_hint, null, 0);
        groupingView.addItem(3, 5, R.string.budget_cap_ratio, R.string.budget_ratio_hint, null, 0);
        groupingView.addItem(3, 6, R.string.budget_warning_amount, R.string.budget_ratio_hint, null, 0);
        groupingView.addItem(3, 7, R.string.budget_start, R.string.budget_start_hint, null, 0);

        groupingView.setOnItemValueChangedListener(new GroupingView.OnItemValueChangedListener() {
            @Override
            public void onItemValueChanged(GroupingView.Item item) {
                if (item.groupId == 1 && item.itemId == 1) {
                    //周期日期发生变化
                    DateFilter dateFields = (DateFilter) item.value;
                    // Only a period that differs from the current one reloads data; an equal value
                    // falls through to the plain refresh at the end.
                    if (!dateFields.equals(budget.period)) {
                        budget.period = dateFields;
                        updateViews(true);
                        return;
                    }
                } else if (item.groupId == 3 && item.itemId == 1) {
                    //循环结转发生变化
                    budget.cycleEnabled = (Boolean) item.value;
                    // Turning the cycle on reloads data, while turning it off only refreshes.
                    if (budget.cycleEnabled) {
                        //开启多期循环结转时，需重载数据
                        updateViews(true);
                        return;
                    }
                }
                refreshViews();
            }
        });

        groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
            @Override
            public void onItemClick(GroupingView.Item item) {
                if (item.groupId == 1 && item.itemId == 2) {
                    //预算类型
                    showTypeDialog();
                } else if (item.groupId == 1 && item.itemId == 3) {
                    //预算目标
                    showTargetDialog();
                } else if (item.groupId == 2 && item.itemId == 1) {
                    //适用对象
                    dataManager.showPicker();
                } else if (item.groupId == 2 && item.itemId == 2) {
                    //预算额度
                    showAmountDialog(R.string.budget_amount, 0, 0, buildAmountSummary(), budget.amount == 0 ? null : budget.amount, new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double value) {
                            // The dialog opens empty when amount is 0, because null is passed as
                            // the preset, and it shows buildAmountSummary as context; the chosen
                            // value is stored unchanged and the views only refresh.
                            budget.amount = value;
                            refreshViews();
                        }
                    });
                } else if (item.groupId == 2 && item.itemId == 3) {
                    //备注
                    showTextDialog(R.string.note, 32, budget.note, new EditDialog.TextInputListener() {
                        @Override
                        public void onInput(String text) {
                            budget.note = text;
                            refreshViews();
                        }
                    });
                } else if (item.groupId == 3 && item.itemId == 2) {
                    //结转方式
                    showCarryOverDialog();
                } else if (item.groupId == 3 && item.itemId == 3) {
                    //循环长度
                    showNumberDialog(R.string.budget_cycle_length, 2, 366, budget.cycleLength, new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double value) {
                            // The dialog limits the length to 2 through 366; the double is
                            // truncated to int, and a reload follows because the cycle length
                            // changes the loaded data.
                            budget.cycleLength = (int) value;
                            updateViews(true);
                        }
                    });
                } else if (item.groupId == 3 && item.itemId == 4) {
                    //比率
                    showNumberDialog(R.string.budget_carry_ratio, 0, budget.carryRatio * 100, new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double value) {
                            // Ratios are edited as percentages but stored as fractions: the dialog
                            // is preset with carryRatio * 100, and entering 50 stores 0.5.
                            budget.carryRatio = value / 100;
                            refreshViews();
                        }
                    });
                } else if (item.groupId == 3 && item.itemId == 5) {
                    //上限比率
                    showNumberDialog(R.string.budget_cap_ratio, 0, budget.capRatio * 100, new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double value) {
                            // Same percent-to-fraction conversion as the carry ratio: entering 120
                            // stores 1.2.
                            budget.capRatio = value / 100;
                            refreshViews();
                        }
                    });
                } else if (item.groupId == 3 && item.itemId == 6) {
                    //超出提醒值
                    showNumberDialog(R.string.budget_warning_amount, 0, budget.warningAmount, new AmountDialog.AmountListener() {
                        @Override
                        public void onAmount(double value) {
                            // The warning amount is a plain number with no percentage scaling,
                            // unlike the two ratios above.
                            budget.warningAmount = value;
                            refreshViews();
                        }
                    });
                } else if (item.groupId == 2 && item.itemId == 4) {
                    //适用范围
                    showRangeDialog(R.string.budget_range, budget.getRange(), new RangeDialog.RangeListener() {
                        @Override
                        public void onRangeSet(Integer min, Integer max) {
                            // Both bounds are stored as returned; updateViews wraps rangeStart and
                            // rangeEnd in a ValueRange to display them.
                            budget.rangeStart = min;
                            budget.rangeEnd = max;

                            refreshViews();
                        }
                    });
                } else if (item.groupId == 3 && item.itemId == 7) {
                    //起始范围
                    showStartRangeDialog(R.string.budget_start, budget.getStartRange(), new RangeDialog.RangeListener() {
                        @Override
                        public void onRangeSet(Integer min, Integer max) {
                            // These fields are read back through budget.getStartRange, both for
                            // the dialog preset and for the text of item (3, 7).
                            budget.startRangeFrom = min;
                            budget.startRangeTo = max;

                            refreshViews();
                        }
                    });
                }
            }
        });

        // The first pass fills every item from the budget; it needs no reload.
        refreshViews();
    }

    private void refreshViews() {
        // A refresh redraws values from the budget without asking the data manager to reload.
        updateViews(false);
    }

    public final void updateViews(boolean reloadData) {
        // The budget is normalized before any field is read, so every displayed value reflects the
        // normalized state.
        budget.normalize();

        // Callers pass true only after changes that affect loaded data: period, cycle toggle on,
        // cycle length and target.
        if (reloadData) {
            dataManager.reload();
        }

        // A budget continuing a previous one cannot change its period, type or target, so the
        // whole group is hidden rather than made read-only.
        if (budget.previousId > 0) {
            //对于添加基于上期的预算，不允许修改预算日期和预算类型等
            groupingView.hideGroup(1);
        } else {
            groupingView.showGroup(1);

            //预算周期
            groupingView.setValue(1, 1, budget.period);
            //预算类型
            groupingView.setValue(1, 2, budget.type.getName(this));
            //预算目标
            groupingView.setValue(1, 3, budget.target.getName(this, budget.type == Budget.Type.ACCOUNT));
        }


        //预算适用于
        groupingView.setItemTitle(2, 1, buildTitleText());

        // The description uses a different string when a previous budget exists; both embed the
        // lower-cased display name.
        if (previousBudget == null) {
            groupingView.setItemDescription(2, 1, getString(R.string.budget_targets_desc, budget.getDisplayName(this).toLowerCase()));
        } else {
            groupingView.setItemDescription(2, 1, getString(R.string.budget_targets_desc_previous, budget.getDisplayName(this).toLowerCase()));
        }
        // A total budget shows no value on the applies-to row; otherwise the target names are
        // joined with " , ".
        if (budget.isTotal()) {
            groupingView.setValue(2, 1, null);
        } else {
            groupingView.setValue(2, 1, buildSelectedNames(" , "));
        }

        //额度
        if (budget.amount == 0) {
            groupingView.setValue(2, 2, null);
        } else {
            groupingView.setValue(2, 2, MoneyFormatter.formatNumber(budget.amount, 2));
        }

        //备注
        groupingView.setValue(2, 3, budget.note);

        // All-time periods and budgets continuing a previous one hide the cycle options. The
        // exception is a previous budget with cycleEnabled, cycleLength above 1 and a carry-over
        // other than SAME, where only the start-range item stays. For example, a previous budget
        // with cycleLength 3 and CARRY_FORWARD keeps item 7, while cycleLength 1 hides the whole
        // group.
        if (budget.period.type == DateFilter.DateType.ALL || budget.previousId > 0) {
            //“所有时间”和“基于之前预算”时不显示循环结转选项
            if (previousBudget != null && previousBudget.cycleEnabled && previousBudget.cycleLength > 1 && previousBudget.carryOver != Budget.CarryOver.SAME) {
                groupingView.hideItems(3, 1, 6);
                groupingView.showItem(3, 7);
                groupingView.setValue(3, 7, budget.getStartRange().toString());
            } else {
                groupingView.hideGroup(3);
            }
        } else {
            //显示循环选项
            groupingView.showGroup(3);

            //循环结转
            groupingView.setValue(3, 1, budget.cycleEnabled);
            // The inline cycle settings are shown only while the cycle toggle is on.
            if (budget.cycleEnabled) {
                //仅开启了循环结转，才显示其他内联设置
                groupingView.showItems(3, 2, 7);

                //结转方式
                groupingView.setValue(3, 2, budget.carryOver.getName(this));

                //循环长度
                groupingView.setValue(3, 3, getResources().getString(R.string.budget_cycle_length_format, budget.cycleLength));

                // The carry-over mode decides which ratio rows appear: SAME hides the ratio rows,
                // CARRY_FORWARD keeps only the carry ratio, and any other mode shows carry ratio,
                // cap ratio and warning amount.
                if (budget.carryOver == Budget.CarryOver.SAME) {
                    //不结转的情况
                    //不显示周期比率、超出上期时上限比率、超出提醒值
                    groupingView.hideItems(3, 4, 7);
                } else if (budget.carryOver == Budget.CarryOver.CARRY_FORWARD) {
                    //上期结转
                    //显示周期比率
                    groupingView.hideItems(3, 5, 6);

                    // formatPercent receives the stored fraction, so 0.5 appears as a percentage
                    // with two decimals.
                    groupingView.setValue(3, 4, MoneyFormatter.formatPercent(budget.carryRatio, 2, false));
                } else {
                    //超支、节余
                    //显示周期比率、超出上期时上限比率、超出提醒值
                    groupingView.showItemsFrom(3, 4);

                    groupingView.setValue(3, 4, MoneyFormatter.formatPercent(budget.carryRatio, 2, false));

                    groupingView.setValue(3, 5, MoneyFormatter.formatPercent(budget.capRatio, 2, false));

                    groupingView.setValue(3, 6, MoneyFormatter.formatNumber(budget.warningAmount, 2));
                }

                //起始范围
                groupingView.setValue(3, 7, budget.getStartRange().toString());
            } else {
                groupingView.hideItems(3, 2, 7);
            }

        }

        // Both bounds go into a ValueRange; when it reports itself unbounded the row reads "all",
        // otherwise the range's own text.
        ValueRange range = new ValueRange(budget.rangeStart, budget.rangeEnd);
        if (range.isUnbounded()) {
            groupingView.setValue(2, 4, getString(R.string.all));
        } else {
            groupingView.setValue(2, 4, range.toString());
        }

        // Notified once after every setValue, show and hide, so the view redraws with the full set
        // of changes.
        groupingView.notifyDataChanged();
    }

    /**
     * 获取金额细节描述
     */
    public final String buildAmountSummary() {
        // The query is built from the budget and then pinned to the budget's current period, which
        // may differ from the saved one.
        BudgetQuery budgetQuery = new BudgetQuery(accountBook, budget);
        budgetQuery.period = budget.period;

        StringBuilder result = new StringBuilder();

        // Three cases: a total budget with no previous budget shows spending; a budget continuing
        // a previous one shows the previous surplus; any other budget shows remaining spending and
        // carry-over.
        if (budget.isTotal() && budget.previousId <= 0) {
            //总预算
            Double expenses = BudgetRepository.getAmount(getBackupDatabase(), budgetQuery, false, -1L);
            // A null figure means nothing is available, so nothing is appended.
            if (expenses != null) {
                result.append(getString(R.string.budget_summary_total, MoneyFormatter.formatNumber(expenses, 2)));
            }
        } else if (budget.isTotal() || budget.previousId > 0) {
            //结转预算
            if (budget.previousId <= 0) {
                return null;
            }

            // This branch is reached only when previousId is positive, because the
            // total-without-previous case is handled above; without a loaded previous budget there
            // is nothing to summarise.
            if (previousBudget == null) {
                return null;
            }

            // Surplus is the previous budget's amount minus what getPreviousUsed reports; for
            // example, 1000 with 350 used gives 650, and a null usage leaves the full 1000.
            double surplus = previousBudget.amount;
            Double expenses = BudgetRepository.getPreviousUsed(getBackupDatabase(), previousBudget.id, budget.id);
            if (expenses != null) {
                surplus -= expenses;
            }
            result.append(getString(R.string.budget_summary_previous, MoneyFormatter.formatNumber(surplus, 2)));
        } else {
            //非总预算
            Double currentExpenses = BudgetRepository.getAmount(getBackupDatabase(), budgetQuery, true, -1L);
            // Remaining is the call with true and -1 minus the call with false and budget.id; for
            // example, 800 and 300 give 500, and a null second value leaves 800. Nothing is
            // appended when the first value is null.
            Double exculdeCurrentPeriodExpenses = BudgetRepository.getAmount(getBackupDatabase(), budgetQuery, false, budget.id);
            if (currentExpenses != null) {
                double surplus = currentExpenses;
                if (exculdeCurrentPeriodExpenses != null) {
                    surplus -= exculdeCurrentPeriodExpenses;
                }
                result.append(getString(R.string.budget_summary_remaining, MoneyFormatter.formatNumber(surplus, 2)));
            }

            // The carry-over figure is appended after a " , " separator only when remaining text
            // already exists.
            Double expenses = BudgetRepository.getCarryOver(getBackupDatabase(), budget.id);
            if (expenses != null) {
                if (result.length() > 0) {
                    result.append(" , ");
                }
                result.append(getString(R.string.budget_summary_carry_over, MoneyFormatter.formatNumber(expenses, 2)));
            }
        }

        // An empty summary becomes null so the amount dialog shows none; otherwise the suffix
        // string is appended.
        if (result.length() <= 0) {
            return null;
        }

        return result.append(getString(R.string.budget_summary_suffix)).toString();
    }

    public final String buildTitleText() {
        // The title text is also used as the heading of the error dialogs raised in
        // checkBeforeSave.
        return getString(R.string.budget_title_format, getString(R.string.budget_applies_to), budget.getDisplayName(this).toLowerCase());
    }

    /**
     * 构建已选择的实体名称
     *
     * @param splitter 名称分隔符
     */
    public final String buildSelectedNames(String splitter) {
        String entityNames = null;
        // A total budget has no individual targets, so the "all" label is returned directly.
        if (budget.isTotal()) {
            //未选择，则适用于总预算
            return getString(R.string.all);
        } else if (budget.previousId > 0 || budget.type == Budget.Type.CATEGORY) {
            // A budget continuing a previous one always resolves its targets as category names,
            // whatever budget.type says.
            entityNames = CategoryRepository.getNames(getBackupDatabase(), budget.targetIds, splitter);
        } else {
            switch (budget.type) {
                case ACCOUNT:
                    entityNames = AccountRepository.getNames(getBackupDatabase(), budget.targetIds, splitter);
                    break;
                case PROJECT:
                    entityNames = ProjectRepository.getNames(getBackupDatabase(), budget.targetIds, splitter);
                    break;
                case TAG:
                    entityNames = TagRepository.getNames(getBackupDatabase(), budget.targetIds, splitter);
                    break;
                case MERCHANT:
                    entityNames = MerchantRepository.getNames(getBackupDatabase(), budget.targetIds, splitter);
                    break;
                case AUTHOR:
                    // Author names are read from getAccountDatabase, while every other type reads
                    // from the backup database.
                    entityNames = AuthorRepository.getNames(getAccountDatabase(), budget.targetIds, splitter);
                    break;
                default:
                    break;
            }
        }
        // When no names load, a count label is built from the type name and the number of target
        // ids; for example, three project ids give a three-item project label.
        if (!TextUtils.isEmpty(entityNames)) {
            return entityNames;
        }

        //无法加载实体名称，则显示名称如：xxx项目
        return StringUtils.formatCount(budget.type.getName(this), budget.targetIds.size());
    }

    /**
     * 保存预算
     */
    public final void saveBudget() {
        // Any failed check has already shown its own dialog, so the save simply stops here.
        if (checkBeforeSave()) {
            return;
        }

        // A new budget takes the next id before saving, which makes it positive so later checks
        // treat it as an existing budget.
        if (budget.id <= 0) {
            budget.id = BudgetRepository.nextId(getBackupDatabase());
        }
        BudgetRepository.save(getBackupDatabase(), budget);

        // Listeners are notified with a query for the saved budget before the toast, the global
        // refresh and the close.
        getEventBus().notifyBudgetChanged(new BudgetQuery(getCurrentAccountBook(), budget));

        showToastRes(R.string.saved);
        refreshAll(true);
        finish();
    }

    /**
     * 保存预算前的检查工作
     *
     * @return 存在问题，则返回true
     */
    private boolean checkBeforeSave() {
        // Checks run in order: continuation of a total budget, then a conflicting budget, then
        // premium eligibility; the first failure shows its dialog and returns true.
        if (budget.previousId > 0) {
            if (budget.isTotal()) {
                showMessageDialog(buildTitleText(), getString(R.string.budget_error_previous_total));
                return true;
            }
        }

        // The conflict message names the clashing budget's period type, period, query description
        // and display name.
        Budget conflict = BudgetRepository.findConflict(getBackupDatabase(), budget);
        if (conflict != null) {
            showMessageDialog(buildTitleText(), getString(R.string.budget_error_conflict,
                    conflict.getPeriodType().getName(this),
                    conflict.getPeriod(accountBook).getName(this),
                    new BudgetQuery(null, conflict).getDescription(this),
                    conflict.getDisplayName(this)));
            return true;
        }

        // A budget that is not free needs a premium account; the confirm action closes the dialog
        // and opens the membership screen.
        if (!budget.isFree() && !getAccount().isPremium()) {
            showConfirmDialog(getString(R.string.premium_title),
                    getString(R.string.budget_premium_message),
                    getString(R.string.premium_upgrade),
                    new ThrottledClickListener() {
                        @Override
                        public void onThrottledClick(View view) {
                            dismissDialog();
                            ActivityNavigator.openVipMember(AddBudgetActivity.this);
                        }
                    });
            return true;
        }

        return false;
    }

    /**
     * 显示类型对话框
     */
    public final void showTypeDialog() {
        // The old dialog is dismissed before its reference is replaced, so at most one type dialog
        // is attached at a time.
        if (typeDialog != null) {
            typeDialog.dismiss();
        }

        typeDialog = new ListDialog(this);
        typeDialog.setCancelable(true);
        typeDialog.setCanceledOnTouchOutside(true);
        typeDialog.setTitle(R.string.budget_type);

        for (final Budget.Type type : Budget.Type.values()) {
            typeDialog.add(type.getName(this), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // Picking the current type does nothing. Any other type clears targetIds,
                    // because the stored ids belong to the old type's entities, and then the views
                    // only refresh.
                    if (budget.type != type) {
                        budget.type = type;
                        budget.targetIds = null;
                        refreshViews();
                    }
                }
            });
        }

        typeDialog.show();
    }

    /**
     * 显示预算目标对话框
     */
    private void showTargetDialog() {
        if (targetDialog != null) {
            targetDialog.dismiss();
        }

        targetDialog = new ListDialog(this);
        targetDialog.setCancelable(true);
        targetDialog.setCanceledOnTouchOutside(true);
        targetDialog.setTitle(R.string.budget_target);
        for (final Budget.Target target : Budget.Target.values()) {
            // Target names depend on whether the budget type is ACCOUNT, matching the label
            // updateViews puts on item (1, 3).
            targetDialog.add(target.getName(this, budget.type == Budget.Type.ACCOUNT), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // Unlike a type change, a target change reloads data through
                    // updateViews(true).
                    if (budget.target != target) {
                        budget.target = target;
                        updateViews(true);
                    }
                }
            });
        }
        targetDialog.show();
    }

    /**
     * 显示结转对话框
     */
    public final void showCarryOverDialog() {
        if (carryOverDialog != null) {
            carryOverDialog.dismiss();
        }

        carryOverDialog = new OptionDialog(this);
        // Each carry-over option is listed with its description text, so the modes can be told
        // apart before one is picked.
        carryOverDialog.setShowDescription(true);
        carryOverDialog.setCancelable(true);
        carryOverDialog.setCanceledOnTouchOutside(true);
        carryOverDialog.setTitle(R.string.budget_carry_over);
        for (final Budget.CarryOver carryOver : Budget.CarryOver.values()) {
            carryOverDialog.addOption(carryOver.getName(this), carryOver.getDescription(this), new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View view) {
                    // A new carry-over mode only refreshes; updateViews then shows or hides the
                    // ratio rows to match it.
                    if (budget.carryOver != carryOver) {
                        budget.carryOver = carryOver;
                        refreshViews();
                    }
                }
            });
        }
        carryOverDialog.show();
    }
}
