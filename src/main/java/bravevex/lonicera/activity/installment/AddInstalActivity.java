/*
 * Collects the fields of an installment plan on a grouped form and hands the result to a
 * repayment-plan screen. One Installment draft is the shared state. It is restored from saved
 * state or the launching intent and changed in place by the callbacks of choice, amount, date,
 * text and picker dialogs. After each change, fillGroupingItems rewrites the GroupingView rows and
 * shows or hides them according to the draft's kind. The confirm action runs validateInput and
 * navigates only when it passes, while a bus listener registered in onCreate and removed in
 * onDestroy closes the screen when "instal.add.finish" is posted.
 */
package bravevex.lonicera.activity.installment;


import bravevex.lonicera.R;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.AccountPickerDialog;
import bravevex.lonicera.activity.transactions.CategoryPickerDialog;
import bravevex.lonicera.widget.AmountDialog;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.GroupingView;

import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.Account;
import unnamed.AccountNavigator;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.util.MoneyFormatter;
import unnamed.DateFormatter;
import bravevex.lonicera.model.DateTime;
import bravevex.lonicera.util.DensityUtils;
import bravevex.android.sdk.eventbus.Event;
import bravevex.android.sdk.eventbus.EventBus;
import unnamed.Installment;
import bravevex.lonicera.util.LocaleUtils2;
import bravevex.android.sdk.eventbus.EventListener;
import bravevex.lonicera.widget.EditDialog;
import unnamed.TransactionCategory;
import bravevex.lonicera.model.TransactionType;

/**
 * Keeps the draft and every picker dialog in fields, so a dialog can be dismissed before it is
 * replaced and again when the activity is destroyed.
 */
public class AddInstalActivity extends TitleActivity {

    /**
     * The draft being edited. initInstallment guarantees it is non-null, and every dialog callback
     * below writes into it directly, so it must exist before initGroupingView runs.
     */
    public Installment installment;

    /**
     * Rows are addressed by (group, item) pairs. The pairs added in initGroupingView, matched in
     * the click listener and updated in fillGroupingItems must stay in step.
     */
    public GroupingView groupingView;

    /**
     * Each dialog field holds at most one live instance. The matching show method dismisses the
     * old one before creating a new one, and onDestroy dismisses and clears it.
     */
    public InterestRateDialog interestRateDialog;

    /**
     * Picks the account stored in installment.accountId. It also receives onActivityResult calls
     * while it exists.
     */
    public AccountPickerDialog creditAccountDialog;

    public CategoryPickerDialog categoryDialog;

    /**
     * Picks the account stored in installment.repayAccountId. It also receives onActivityResult
     * calls while it exists.
     */
    public AccountPickerDialog accountDialog;

    /**
     * Non-null exactly while the listener is registered on the bus; registerFinishListener uses
     * this to avoid registering twice.
     */
    public EventListener finishListener;

    /**
     * Static helpers take the activity as an argument. The anonymous listeners in this class call
     * them with AddInstalActivity.this to reach the draft, the view and the private methods.
     */
    public static GroupingView getGroupingView(AddInstalActivity activity) {
        return activity.groupingView;
    }

    public static Installment getInstallment(AddInstalActivity activity) {
        return activity.installment;
    }

    public static void performOpenRepayPlan(AddInstalActivity activity) {
        activity.openRepayPlan();
    }

    /**
     * Redraws every row from the draft. Each edit callback ends with this call, so the form always
     * shows the latest values and visibility.
     */
    public static void refreshItems(AddInstalActivity activity) {
        activity.fillGroupingItems();
    }

    public static void performShowCreditAccountDialog(AddInstalActivity activity) {
        activity.showCreditAccountDialog();
    }

    public static void performShowCategoryDialog(AddInstalActivity activity) {
        activity.showCategoryDialog();
    }

    public static void performShowInterestRateDialog(AddInstalActivity activity) {
        activity.showInterestRateDialog();
    }

    public static void performShowAccountDialog(AddInstalActivity activity) {
        activity.showAccountDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The draft must be loaded before the form is built, because initGroupingView reads its id
        // and labels and ends by filling the rows from it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_installment);

        initInstallment(savedInstanceState);
        initGroupingView();
        registerFinishListener();
    }

    @Override
    public void onDestroy() {
        // Removes the bus listener first. Then it dismisses each dialog that is still open and
        // nulls its field, so no dialog window outlives the activity.
        super.onDestroy();

        unregisterFinishListener();

        if (interestRateDialog != null) {
            interestRateDialog.dismiss();
            interestRateDialog = null;
        }

        if (creditAccountDialog != null) {
            creditAccountDialog.dismiss();
            creditAccountDialog = null;
        }

        if (categoryDialog != null) {
            categoryDialog.dismiss();
            categoryDialog = null;
        }

        if (accountDialog != null) {
            accountDialog.dismiss();
            accountDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the draft under "instal", the key initInstallment reads first, so edits survive a
        // recreation such as a rotation. Nothing is written while the draft is null.
        super.onSaveInstanceState(outState);
        if (outState != null && installment != null) {
            outState.putSerializable("instal", installment);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes every result to whichever account pickers currently exist, with identical
        // arguments. Telling the requests apart is left to handleActivityResult, and super is not
        // called here.
        if (creditAccountDialog != null) {
            creditAccountDialog.handleActivityResult(requestCode, resultCode, data);
        }
        if (accountDialog != null) {
            accountDialog.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Loads the draft by precedence: saved state wins, then the intent's "instal" extra, then a
     * new Installment bound to the backup database. So after a rotation the edited copy replaces
     * the one the screen was opened with.
     */
    public void initInstallment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            installment = (Installment) savedInstanceState.getSerializable("instal");
        } else {
            installment = (Installment) getIntent().getSerializableExtra("instal");
        }
        if (installment == null) {
            installment = new Installment(getBackupDatabase());
        }
        // The step is reset to 1 whichever source supplied the draft.
        installment.step = 1;
    }

    private void initGroupingView() {
        setCloseable(false);
        // The title text is chosen by whether the draft already has a positive id.
        if (installment.id <= 0) {
            setTitleText(joinText(R.string.EDIT_INSTALLMENT, R.string.INSTALLMENT_TITLE));
        } else {
            setTitleText(joinText(R.string.ADD_INSTALLMENT, R.string.INSTALLMENT_TITLE));
        }

        // The confirm action is an icon with 16 dp horizontal padding, tinted with the accent
        // color. Tapping it runs the same validate-then-navigate path as openRepayPlan.
        ImageView nextButton = addIconAction(R.drawable.ic_help,
                0,
                null, getString(R.string.CONFIRM));
        nextButton.setPadding(DensityUtils.dpToPx(this, 16.0F),
                0,
                DensityUtils.dpToPx(this, 16.0F),
                0);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRepayPlan();
            }
        });
        nextButton.setColorFilter(getResources().getColor(R.color.accent));

        groupingView = findViewById(R.id.group_view);
        // setActivity is called before any rows are added.
        groupingView.setActivity(this);

        // Group 1 holds the basic rows. They are created here without values, and
        // fillGroupingItems later sets their values and visibility.
        groupingView.addItem(1, 1, R.string.TYPE, 0, null, 0);
        groupingView.addItem(1, 2,
                R.string.PRINCIPAL, 0, null,
                joinText(R.string.ERROR_PREFIX, R.string.NOT_SET));
        groupingView.addItem(1, 3, R.string.PERIOD_COUNT, 0, null, 0);
        groupingView.addItem(1, 4,
                R.string.INTEREST_RATE, 0, null,
                joinText(R.string.ERROR_PREFIX, R.string.NOT_FILLED));
        groupingView.addItem(1, 5, R.string.NOTE, 0, null, R.string.NOTE_HINT);

        // Row (2, 1) is added again on every fill with the draft's account label and note, so its
        // title follows the installment kind.
        groupingView.addItem(2, 1, R.string.CATEGORY, 0, null, 0);
        groupingView.addItem(2, 2,
                R.string.DUE_DATE, 0, null,
                joinText(R.string.PERIOD_ERROR, R.string.DUE_DATE_HINT));

        // Group 3 holds the repayment rows. For credit-card drafts, fillGroupingItems hides the
        // first three and gives (3, 4) a different title.
        groupingView.addItem(3, 1,
                R.string.ACCOUNT, R.string.ACCOUNT_HINT, null,
                joinText(R.string.PERIOD_ERROR, R.string.REPAY_ACCOUNT));
        groupingView.addItem(3, 2, R.string.REPAY_MODE, 0, null, 0);
        groupingView.addItem(3, 3, R.string.START_DATE, R.string.START_DATE_HINT, null, 0);
        groupingView.addItem(3, 4, R.string.END_DATE, R.string.END_DATE_HINT, null, 0);

        // Group 4 holds the amount rows. The titles of (4, 2), (4, 3) and (4, 5) are taken from
        // the draft when the form is built, and their dialogs later read the shown title back with
        // getItemTitle.
        groupingView.addItem(4, 1,
                R.string.CREDIT_ACCOUNT, 0, null,
                joinText(R.string.ERROR_PREFIX, R.string.NOT_SET));
        groupingView.addItem(4, 2, installment.getAmount2Label(this), 0, null,
                joinText(R.string.ERROR_PREFIX, R.string.NOT_SET));
        groupingView.addItem(4, 3, installment.getAmount3Label(this), 0, null,
                joinText(R.string.ERROR_PREFIX, R.string.NOT_SET));
        groupingView.addItem(4, 4,
                R.string.FEE, 0, null,
                joinText(R.string.ERROR_PREFIX, R.string.NOT_SET));
        groupingView.addItem(4, 5, installment.getAmount5Label(this), 0, null,
                joinText(R.string.ERROR_PREFIX, R.string.NOT_SET));

        // Group 3 gets no title here; fillGroupingItems sets or clears it depending on the draft's
        // kind.
        groupingView.setGroupTitle(1, R.string.BASIC_INFO);
        groupingView.setGroupTitle(2, R.string.CATEGORY_INFO);
        groupingView.setGroupFooter(4, R.string.INTEREST_FOOTER);
        groupingView.setGroupTitle(4, R.string.FEE_INFO);

        // Each branch matches one (group, item) pair added above. It opens a dialog whose callback
        // writes exactly one draft field, or a derived pair, and then calls refreshItems. A pair
        // with no branch does nothing.
        groupingView.setOnGroupingItemClickListener(new GroupingView.OnGroupingItemClickListener() {
            @Override
            public void onItemClick(GroupingView.Item item) {
                if (item.groupId == 1 && item.itemId == 1) {
                    showChoiceDialog(true, getString(R.string.TYPE),
                            getResources().getStringArray(R.array.period_types),
                            getResources().getStringArray(R.array.period_type_values),
                            new BaseActivity.ChoiceListener() {
                                @Override
                                public void onChoice(String text, int resId) {
                                    // PeriodType.of gets the callback's index plus one, so the
                                    // first entry maps to code 1.
                                    getInstallment(AddInstalActivity.this).periodType = Installment.PeriodType.of(resId + 1);
                                    refreshItems(AddInstalActivity.this);
                                }
                            });
                } else if (item.groupId == 1 && item.itemId == 2) {
                    // A zero principal is passed as null so the dialog opens empty. Math.abs
                    // stores a negative entry as positive, so -1500 becomes 1500.
                    showAmountDialog(R.string.PRINCIPAL, 0, 0,
                            getString(R.string.BASIC_INFO),
                            getInstallment(AddInstalActivity.this).principal == 0 ? null : getInstallment(AddInstalActivity.this).principal,
                            new AmountDialog.AmountListener() {
                                @Override
                                public void onAmount(double amount) {
                                    getInstallment(AddInstalActivity.this).principal = Math.abs(amount);
                                    refreshItems(AddInstalActivity.this);
                                }
                            });
                } else if (item.groupId == 1 && item.itemId == 3) {
                    // Passes 12 for year periods and 1 otherwise, together with 500 and the
                    // current count. The result is cast to int, so 3.9 would be stored as 3.
                    showNumberDialog(R.string.PERIOD_COUNT,
                            getInstallment(AddInstalActivity.this).isYearPeriod() ? 12 : 1,
                            500,
                            getInstallment(AddInstalActivity.this).periodCount,
                            new AmountDialog.AmountListener() {
                                @Override
                                public void onAmount(double amount) {
                                    getInstallment(AddInstalActivity.this).periodCount = (int) amount;
                                    refreshItems(AddInstalActivity.this);
                                }
                            });
                } else if (item.groupId == 1 && item.itemId == 4) {
                    showInterestRateDialog();
                } else if (item.groupId == 1 && item.itemId == 5) {
                    // The note text goes into installment.name. The value 64 is passed with the
                    // current name, and fillGroupingItems shows the name in row (1, 5).
                    showTextInputDialog(R.string.NOTE,
                            64,
                            getInstallment(AddInstalActivity.this).name,
                            new EditDialog.TextInputListener() {
                                @Override
                                public void onInput(String text) {
                                    getInstallment(AddInstalActivity.this).name = text;
                                    refreshItems(AddInstalActivity.this);
                                }
                            });
                } else if (item.groupId == 2 && item.itemId == 1) {
                    // This row edits installment.accountId through the account picker; it does not
                    // open a category dialog.
                    showCreditAccountDialog();
                } else if (item.groupId == 2 && item.itemId == 2) {
                    showCategoryDialog();
                } else if (item.groupId == 3 && item.itemId == 1) {
                    showAccountDialog();
                } else if (item.groupId == 3 && item.itemId == 2) {
                    showChoiceDialog(true, getString(R.string.REPAY_MODE),
                            getResources().getStringArray(R.array.repay_modes),
                            getResources().getStringArray(R.array.repay_mode_values),
                            new BaseActivity.ChoiceListener() {
                                @Override
                                public void onChoice(String text, int resId) {
                                    // Uses the same plus-one mapping as the period type: index 0
                                    // becomes RepayMode code 1.
                                    getInstallment(AddInstalActivity.this).repayMode = Installments.RepayMode.of(resId + 1);
                                    refreshItems(AddInstalActivity.this);
                                }
                            });
                } else if (item.groupId == 3 && item.itemId == 3) {
                    showDateDialog(R.string.START_DATE,
                            getInstallment(AddInstalActivity.this).startDate,
                            new SingleDateDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(SingleDateDialog dialog, int year, int month, int day) {
                                    // Choosing a start date also resets the end date to one month
                                    // later. For example, a start on the 10th gives an end on the
                                    // 10th of the next month, which keeps the pair valid for the
                                    // end-after-start check.
                                    getInstallment(AddInstalActivity.this).startDate = new DateTime(year, month, day);
                                    getInstallment(AddInstalActivity.this).endDate = getInstallment(AddInstalActivity.this).startDate.addMonths(1);
                                    refreshItems(AddInstalActivity.this);
                                }
                            });
                } else if (item.groupId == 3 && item.itemId == 4) {
                    showDateDialog(R.string.END_DATE,
                            getInstallment(AddInstalActivity.this).endDate,
                            new SingleDateDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(SingleDateDialog dialog, int year, int month, int day) {
                                    // For credit-card drafts the start date is derived as one
                                    // month before the chosen end date. For other kinds the start
                                    // date is kept, and validateInput rejects an end date that is
                                    // not after it.
                                    getInstallment(AddInstalActivity.this).endDate = new DateTime(year, month, day);
                                    if (getInstallment(AddInstalActivity.this).isCreditCard()) {
                                        getInstallment(AddInstalActivity.this).startDate = getInstallment(AddInstalActivity.this).endDate.addMonths(-1);
                                    }
                                    refreshItems(AddInstalActivity.this);
                                }
                            });
                } else if (item.groupId == 4 && item.itemId == 1) {
                    // The current value may be null, which leaves the dialog empty. The stored
                    // value is always non-negative, because Math.abs is applied, and it is never
                    // null after a successful entry.
                    showAmountDialog(R.string.CREDIT_ACCOUNT, 0, 0, null,
                            getInstallment(AddInstalActivity.this).creditAmount,
                            new AmountDialog.AmountListener() {
                                @Override
                                public void onAmount(double amount) {
                                    getInstallment(AddInstalActivity.this).creditAmount = Math.abs(amount);
                                    refreshItems(AddInstalActivity.this);
                                }
                            });
                } else if (item.groupId == 4 && item.itemId == 2) {
                    // The title comes from the row itself, so the dialog shows the same label that
                    // was built from getAmount2Label.
                    showAmountDialog(groupingView.getItemTitle(4, 2),
                            0, 0, null, getInstallment(AddInstalActivity.this).amount2,
                            new AmountDialog.AmountListener() {
                                @Override
                                public void onAmount(double amount) {
                                    getInstallment(AddInstalActivity.this).amount2 = Math.abs(amount);
                                    refreshItems(AddInstalActivity.this);
                                }
                            });
                } else if (item.groupId == 4 && item.itemId == 3) {
                    showAmountDialog(groupingView.getItemTitle(4, 3),
                            0, 0, null, getInstallment(AddInstalActivity.this).amount3,
                            new AmountDialog.AmountListener() {
                                @Override
                                public void onAmount(double amount) {
                                    getInstallment(AddInstalActivity.this).amount3 = Math.abs(amount);
                                    refreshItems(AddInstalActivity.this);
                                }
                            });
                } else if (item.groupId == 4 && item.itemId == 4) {
                    // amount4 holds the fee. Its row and its validation apply only when hasFee()
                    // is true.
                    showAmountDialog(R.string.FEE, 0, 0, null,
                            getInstallment(AddInstalActivity.this).amount4,
                            new AmountDialog.AmountListener() {
                                @Override
                                public void onAmount(double amount) {
                                    getInstallment(AddInstalActivity.this).amount4 = Math.abs(amount);
                                    refreshItems(AddInstalActivity.this);
                                }
                            });
                } else if (item.groupId == 4 && item.itemId == 5) {
                    showAmountDialog(groupingView.getItemTitle(4, 5),
                            0, 0, null, getInstallment(AddInstalActivity.this).amount5,
                            new AmountDialog.AmountListener() {
                                @Override
                                public void onAmount(double amount) {
                                    getInstallment(AddInstalActivity.this).amount5 = Math.abs(amount);
                                    refreshItems(AddInstalActivity.this);
                                }
                            });
                }
            }
        });
        fillGroupingItems();
    }

    /**
     * Rebuilds every value and visibility from the draft, then renders once at the end. A null
     * amount shows as an empty value; a non-null one is formatted with two decimals, so 1234.5
     * appears as formatNumber(1234.5, 2).
     */
    private void fillGroupingItems() {
        groupingView.setItemValue(1, 1, installment.periodType.getDisplayName(this));
        // A principal of 0 counts as not set and is shown as empty.
        if (installment.principal == 0) {
            groupingView.setItemValue(1, 2, null);
        } else {
            groupingView.setItemValue(1, 2, MoneyFormatter.formatNumber(installment.principal, 2));
        }
        groupingView.setItemValue(1, 3,
                getString(R.string.PERIOD_SUMMARY, installment.periodCount));
        // Credit-card drafts hide the interest rate row. Other kinds show it, and a rate of
        // exactly 0 is displayed as empty.
        if (installment.isCreditCard()) {
            groupingView.hideItem(1, 4);
        } else {
            groupingView.showItem(1, 4);
            if (installment.interestRate == 0) {
                groupingView.setItemValue(1, 4, null);
            } else {
                groupingView.setItemValue(1, 4, installment.getInterestRateText(this));
            }
        }
        groupingView.setItemValue(1, 5, installment.name);

        // The title, hint, account name and note are re-added on every fill. The account name is
        // looked up in the database by accountId each time, so a renamed account shows its current
        // name.
        groupingView.addItem(2, 1, installment.getAccountLabel(this), R.string.ACCOUNT_SELECT_TITLE,
                AccountDao.findNameById(getBackupDatabase(), installment.accountId),
                installment.getAccountNote(this));

        // The due-date row is visible only while hasDueDate() is true. Its value is formatted from
        // installment.categoryId.
        if (!installment.hasDueDate()) {
            groupingView.hideItem(2, 2);
        } else {
            groupingView.showItem(2, 2);
            groupingView.setItemValue(2, 2, DateFormatter.format(getBackupDatabase(), installment.categoryId));
        }

        // Credit-card layout: the repay account, repay mode and start date rows are hidden, (3, 4)
        // is re-added with the credit end-date title, the group gets a title, and the row note
        // summarizes the selected account.
        if (installment.isCreditCard()) {
            groupingView.hideItem(3, 1);
            groupingView.hideItem(3, 2);
            groupingView.hideItem(3, 3);
            groupingView.addItem(3, 4, R.string.CREDIT_END_DATE, 0, installment.endDate.format(), 0);
            groupingView.setGroupTitle(3, R.string.REPAY_PLAN_TITLE);
            groupingView.setItemNote(3, 4, getAccountSummary());
        } else {
            // Other kinds restore the three hidden rows and the normal end-date title and hint.
            // They also clear the group title (0) and the note, undoing the credit-card layout
            // after a type change.
            groupingView.showItem(3, 1);
            groupingView.showItem(3, 2);
            groupingView.showItem(3, 3);
            groupingView.setItemValue(3, 1,
                    AccountDao.findNameById(getBackupDatabase(), installment.repayAccountId));
            groupingView.setItemValue(3, 2, installment.repayMode.getDisplayName(this));
            groupingView.setItemValue(3, 3, installment.startDate.format());
            groupingView.addItem(3, 4, R.string.END_DATE,
                    R.string.END_DATE_HINT,
                    installment.endDate.format(), 0);
            groupingView.setGroupTitle(3, 0);
            groupingView.setItemNote(3, 4, null);
        }

        // Amount rows depend on the period kind. (4, 1) shows only for non-year periods, (4, 3)
        // and (4, 5) only for year periods, and (4, 4) only when hasFee() is true. The
        // validateInput checks follow the same rules.
        if (installment.isYearPeriod()) {
            groupingView.hideItem(4, 1);
        } else {
            groupingView.showItem(4, 1);
            groupingView.setItemValue(4, 1, installment.creditAmount == null ? null : MoneyFormatter.formatNumber(installment.creditAmount, 2));
        }
        groupingView.setItemValue(4, 2, installment.amount2 == null ? null : MoneyFormatter.formatNumber(installment.amount2, 2));

        if (!installment.isYearPeriod()) {
            groupingView.hideItem(4, 3);
        } else {
            groupingView.showItem(4, 3);
            groupingView.setItemValue(4, 3, installment.amount3 == null ? null : MoneyFormatter.formatNumber(installment.amount3, 2));
        }

        if (!installment.hasFee()) {
            groupingView.hideItem(4, 4);
        } else {
            groupingView.showItem(4, 4);
            groupingView.setItemValue(4, 4, installment.amount4 == null ? null : MoneyFormatter.formatNumber(installment.amount4, 2));
        }

        if (!installment.isYearPeriod()) {
            groupingView.hideItem(4, 5);
        } else {
            groupingView.showItem(4, 5);
            groupingView.setItemValue(4, 5, installment.amount5 == null ? null : MoneyFormatter.formatNumber(installment.amount5, 2));
        }

        // render is called once, after all values and visibility changes, rather than once per
        // row.
        groupingView.render();
    }

    /**
     * Returns true when the input is invalid, after it has shown an alert. Checks run in a fixed
     * order and only the first failure is reported. For example, a zero principal together with an
     * end date before the start date produces only the principal message.
     */
    private boolean validateInput() {
        String errorMessage = null;
        if (installment.principal <= 0) {
            errorMessage = joinText(R.string.ERROR_PREFIX, R.string.PRINCIPAL);
        } else if (installment.hasDueDate() && installment.categoryId <= 0) {
            errorMessage = joinText(R.string.PERIOD_ERROR, R.string.DUE_DATE);
        } else if (installment.endDate.compareDate(installment.startDate) <= 0) {
            errorMessage = getString(R.string.END_DATE_INVALID);
        } else if (!installment.isYearPeriod() && installment.creditAmount == null) {
            errorMessage = joinText(R.string.ERROR_PREFIX, R.string.CREDIT_ACCOUNT);
        } else if (installment.hasFee() && installment.amount4 == null) {
            errorMessage = joinText(R.string.ERROR_PREFIX, R.string.FEE);
        } else if (installment.amount2 == null) {
            errorMessage = joinText(R.string.ERROR_PREFIX,
                    installment.getAmount2Label(this));
        } else if (installment.isYearPeriod() && installment.amount3 == null) {
            errorMessage = joinText(R.string.ERROR_PREFIX,
                    installment.getAmount3Label(this));
        } else if (installment.isYearPeriod() && installment.amount5 == null) {
            errorMessage = joinText(R.string.ERROR_PREFIX,
                    installment.getAmount5Label(this));
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            // Terminate the message with the full stop that fits the locale.
            if (!errorMessage.endsWith(".") && !errorMessage.endsWith("。")) {
                // A message already ending in either mark is left unchanged. Otherwise "。" is
                // appended when isRtl returns true, and "." in every other case.
                if (LocaleUtils2.isRtl(this)) {
                    errorMessage = errorMessage + "。";
                } else {
                    errorMessage = errorMessage + ".";
                }
            }
            showAlertDialog(getString(R.string.TIP), errorMessage);
            // Returning true tells openRepayPlan to stop before navigating.
            return true;
        }
        return false;
    }

    /**
     * Builds the note under the credit end-date row. It returns an empty string when no account is
     * chosen (id of 0 or less) or the id is not found. A bill day of 0 or less gives the name-only
     * text; otherwise the name is combined with the formatted bill day.
     */
    public final String getAccountSummary() {
        if (installment.accountId <= 0) {
            return "";
        }

        Account account = AccountDao.findById(getBackupDatabase(), installment.accountId);
        if (account == null) {
            return "";
        }

        int billDay = account.billDay;
        String name = account.name;
        if (billDay <= 0) {
            return getString(R.string.ACCOUNT_NAME_ONLY, name);
        }

        return getString(R.string.ACCOUNT_WITH_CREDIT, name,
                MoneyFormatter.formatDay(this, billDay));
    }

    /**
     * Replaces any open picker. Credit-card drafts are limited to AccountType.CREDIT accounts,
     * while other kinds get the unrestricted picker. The title follows the draft's account label.
     */
    private void showCreditAccountDialog() {
        if (creditAccountDialog != null) {
            creditAccountDialog.dismiss();
        }
        if (installment.isCreditCard()) {
            creditAccountDialog = new AccountPickerDialog(this, getBackupDatabase(),
                    AccountType.CREDIT);
        } else {
            creditAccountDialog = new AccountPickerDialog(this, getBackupDatabase());
        }
        creditAccountDialog.setTitle(installment.getAccountLabel(this));
        creditAccountDialog.setOnAccountSelectListener(new AccountPickerDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account account) {
                if (account == null) {
                    // Clearing the selection stores -1, which getAccountSummary treats as no
                    // account.
                    getInstallment(AddInstalActivity.this).accountId = -1;
                } else {
                    getInstallment(AddInstalActivity.this).accountId = account.id;
                    if (getInstallment(AddInstalActivity.this).isCreditCard() && account.billDay > 0) {
                        // For credit-card drafts whose account has a bill day, the end date is
                        // derived from today. The day is replaced with the bill day, one month is
                        // added, and toMonthEnd() is applied. The start date is left unchanged
                        // here.
                        DateTime billDate = new DateTime(System.currentTimeMillis());
                        billDate.day = account.billDay;
                        getInstallment(AddInstalActivity.this).endDate = billDate.addMonths(1).toMonthEnd();
                    }
                }
                refreshItems(AddInstalActivity.this);
            }
        });
        creditAccountDialog.show();
    }

    /**
     * Nothing happens when validation fails. Otherwise a null creditAmount, which can only remain
     * for year periods because validation requires it for the others, becomes 0 before the draft
     * is passed on in SELECT mode.
     */
    public final void openRepayPlan() {
        if (validateInput()) {
            return;
        }
        if (installment.creditAmount == null) {
            installment.creditAmount = 0d;
        }

        AccountNavigator.toRepayPlan(this, installment, RepayPlanActivity.Mode.SELECT);
    }

    /**
     * Does nothing when already registered. Any event posted on "instal.add.finish" closes this
     * activity, whatever its content.
     */
    public final void registerFinishListener() {
        if (finishListener != null) {
            return;
        }

        finishListener = new EventListener() {
            @Override
            public void onEvent(Event event) {
                AddInstalActivity.this.finish();
            }
        };
        EventBus.getInstance().register("instal.add.finish", finishListener);
    }

    /**
     * Nulls the field after unregistering, so a later registerFinishListener call can register
     * again.
     */
    public final void unregisterFinishListener() {
        if (finishListener != null) {
            EventBus.getInstance().unregister("instal.add.finish", finishListener);
            finishListener = null;
        }
    }

    /**
     * Lists expense categories, passing the default account id from the preference manager. The
     * chosen category's id becomes categoryId, which validateInput requires to be positive
     * whenever hasDueDate() is true.
     */
    public final void showCategoryDialog() {
        if (categoryDialog != null) {
            categoryDialog.dismiss();
        }
        categoryDialog = new CategoryPickerDialog(this, getBackupDatabase(),
                TransactionType.EXPENSE, getPreferenceManager().getDefaultAccountId());
        categoryDialog.setOnCategorySelectListener(new CategoryPickerDialog.OnCategorySelectListener() {
            @Override
            public void onCategorySelected(TransactionCategory category) {
                getInstallment(AddInstalActivity.this).categoryId = category.id;
                refreshItems(AddInstalActivity.this);
            }
        });
        categoryDialog.show();
    }

    /**
     * Sets repayAccountId, storing -1 when the selection is cleared. Row (3, 1) then shows the
     * name looked up for that id.
     */
    public final void showAccountDialog() {
        if (accountDialog != null) {
            accountDialog.dismiss();
        }
        accountDialog = new AccountPickerDialog(this, getBackupDatabase());
        accountDialog.setTitle(R.string.ACCOUNT);
        accountDialog.setOnAccountSelectListener(new AccountPickerDialog.OnAccountSelectListener() {
            @Override
            public void onAccountSelected(Account account) {
                if (account == null) {
                    getInstallment(AddInstalActivity.this).repayAccountId = -1;
                } else {
                    getInstallment(AddInstalActivity.this).repayAccountId = account.id;
                }
                refreshItems(AddInstalActivity.this);
            }
        });
        accountDialog.show();
    }

    /**
     * The draft stores the rate as a fraction while the dialog works in percent. A stored 0.045
     * opens as 4.5, and an entry of 6 is stored back as 0.06. The interest mode is saved together
     * with the rate.
     */
    public final void showInterestRateDialog() {
        if (interestRateDialog != null) {
            interestRateDialog.dismiss();
        }

        interestRateDialog = new InterestRateDialog(this);
        interestRateDialog.setRate(installment.interestMode, installment.interestRate * 100d);
        interestRateDialog.setOnRateSelectedListener(new InterestRateDialog.RateSelectedListener() {
            @Override
            public void onRateSelected(Installments.InterestMode interestMode,
                                       double rate) {
                getInstallment(AddInstalActivity.this).interestMode = interestMode;

                getInstallment(AddInstalActivity.this).interestRate = rate / 100d;
                refreshItems(AddInstalActivity.this);
            }
        });
        interestRateDialog.show();
    }

}
