/*
 * Lets the user pick a shortcut action and, for some actions, a parameter, then asks the launcher
 * to pin a home-screen shortcut that opens the matching screen. onCreate restores the chosen
 * action and parameter, wires the rows and the done icon, and then renders the current state.
 * Choosing an action through the action dialog resets the parameter, and the parameter dialog is
 * filled per action from the inherited backup database. The done icon builds an intent, icon and
 * label, each by switching on the same action field. The casts of paramValue in those builders
 * rely on the parameter having been chosen for the current action. Below API level 25 a legacy
 * launcher broadcast is sent instead.
 */
package bravevex.lonicera.appwidget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.R;
import bravevex.lonicera.activity.TitleActivity;
import bravevex.lonicera.activity.account.AccountDetailActivity;
import bravevex.lonicera.activity.budget.BudgetActivity;
import bravevex.lonicera.activity.budget.BudgetDetailActivity;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.currency.ExchangeRateActivity;
import bravevex.lonicera.activity.cycle.CycleTransactionActivity;
import bravevex.lonicera.activity.filter.FilterActivity;
import bravevex.lonicera.activity.installment.InstallmentDetailActivity;
import bravevex.lonicera.activity.installment.InstallmentListActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.repayment.AddRepaymentTransactionActivity;
import bravevex.lonicera.activity.repayment.BlenderListActivity;
import bravevex.lonicera.activity.repayment.RepaymentDetailActivity;
import bravevex.lonicera.activity.repayment.RepaymentListActivity;
import bravevex.lonicera.activity.search.BoHeSearchActivity;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.BlenderDao;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.data.dao.InstallmentDao;
import bravevex.lonicera.data.dao.RepaymentDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.Blender;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.DateRange;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.SavingPeriod;
import bravevex.lonicera.model.StatType;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.DensityUtils;
import bravevex.lonicera.util.IdGenerator;
import bravevex.lonicera.util.ImageUtils;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.ThrottledClickListener;

public class ConfigShortcutActivity extends TitleActivity {

    private LinearLayout actionLayout;
    private TextView actionText;

    private LinearLayout paramLayout;
    private TextView paramNameText;
    private TextView paramValueText;

    /**
     * Starts as ADD_TRANSACTION, whose intent and label ignore paramValue, so the initial null
     * parameter fits it.
     */
    private ShortcutAction action = ShortcutAction.ADD_TRANSACTION;
    /**
     * Its runtime type follows the action: DateRange for VIEW_TRANSACTION, StatType for
     * VIEW_STATISTICS, and Account, Category, Transfer, Installment or Blender for the others.
     * Null stands for the "all" entry, which opens the list screen. It is Serializable so that
     * onSaveInstanceState can store it as is.
     */
    private Serializable paramValue = null;


    /**
     * Built once and reused, because its rows read the action field only when clicked.
     */
    private ListDialog actionDialog;
    /**
     * Rebuilt on every open, because its rows depend on the current action and on database
     * contents.
     */
    private ListDialog paramDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appwidget_config_shortcut);

        // Must run before refreshViews so the first render shows the restored action and parameter
        // rather than the defaults.
        restoreState(savedInstanceState);
        initViews();
        // Needs the view fields that initViews assigns, so it cannot move above it.
        refreshViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissed here so that no dialog window outlives the activity; the fields are cleared so
        // the dialogs are not reused.
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }

        if (paramDialog != null) {
            paramDialog.dismiss();
            paramDialog = null;
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The action is stored by its code. The keys "action" and "paramValue" must match the ones
        // that restoreState reads.
        outState.putInt("action", action.code);
        outState.putSerializable("paramValue", paramValue);
    }

    @Override
    public boolean shouldCheckAccount() {
        return false;
    }

    private void initViews() {
        setMoreEnabled(false);
        setSwipeBackEnabled(false);
        setTitle(R.string.appwidget_shortcut_config);

        // The done icon pins and then finishes unconditionally, so the screen also closes when
        // pinning is unsupported or the request goes nowhere.
        ImageView doneIcon = addIconAction(R.drawable.ic_done_white_24dp, 0, null, getString(R.string.com_done));
        doneIcon.setPadding(DensityUtils.dpToPx(this, 16.0F), 0, DensityUtils.dpToPx(this, 16.0F), 0);
        doneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinShortcut();
                finish();
            }
        });
        doneIcon.setVisibility(View.VISIBLE);

        actionLayout = (LinearLayout) findViewById(R.id.action_ll);
        actionText = (TextView) findViewById(R.id.action_tv);
        actionLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showActionDialog();
            }
        });

        paramLayout = (LinearLayout) findViewById(R.id.param_ll);
        paramNameText = (TextView) findViewById(R.id.param_name_tv);
        paramValueText = (TextView) findViewById(R.id.param_value_tv);
        paramLayout.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                showParamDialog();
            }
        });
    }

    /**
     * Reuses the cached dialog when present. Each row's listener compares against the action field
     * at click time, so a stale dialog still behaves correctly.
     */
    private void showActionDialog() {
        if (actionDialog != null) {
            actionDialog.show();
            return;
        }

        actionDialog = new ListDialog(this);
        actionDialog.setTitle(R.string.appwidget_shortcut_action);
        final ShortcutAction[] actions = ShortcutAction.values();
        for (int i = 0; i < actions.length; i++) {
            final int index = i;
            actionDialog.add(actions[i].getLabel(this), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking the action that is already selected keeps the current parameter.
                    // Only a real change resets and redraws.
                    if (action != actions[index]) {
                        action = actions[index];
                        // Needed because the old parameter's type belongs to the previous action.
                        // Without the reset, createIntent or getShortcutLabel would cast it to the
                        // wrong class.
                        resetParamValue();
                        refreshViews();
                    }
                }
            });
        }
        actionDialog.setCancelable(true);
        actionDialog.setCanceledOnTouchOutside(true);
        actionDialog.show();
    }

    private void showParamDialog() {
        // Any earlier instance is dismissed before a fresh one replaces it, so only one parameter
        // dialog is ever attached.
        if (paramDialog != null) {
            paramDialog.dismiss();
        }

        paramDialog = new ListDialog(this);
        paramDialog.setTitle(action.getDescription(this));
        List<Serializable> values = new ArrayList<>();
        // VIEW_TRANSACTION and VIEW_STATISTICS replace the list with their fixed value lists and
        // add no null entry. Every other branch starts with null as the "all" row and appends
        // database rows. A null or empty query result leaves only that row.
        if (action == ShortcutAction.VIEW_TRANSACTION) {
            values = DateRange.toList();
        } else if (action == ShortcutAction.VIEW_STATISTICS) {
            values = StatType.all();
        } else if (action == ShortcutAction.VIEW_ACCOUNT) {
            values.add(null);
            List<Account> accountList = AccountDao.listShownByOrder(getBackupDatabase());
            if (accountList != null && !accountList.isEmpty()) {
                values.addAll(accountList);
            }
        } else if (action == ShortcutAction.VIEW_BUDGET) {
            values.add(null);
            // 总预算
            values.add(new Category());
            // Expense categories only; whether subcategories are included follows the synced
            // secondary-category setting.
            List<Category> categoryList = CategoryDao.listGroupedByParent(getBackupDatabase(), TransactionType.EXPENSE, getSyncSettings().isSecondaryCategoryOpen());
            if (categoryList != null && !categoryList.isEmpty()) {
                values.addAll(categoryList);
            }
        } else if (action == ShortcutAction.VIEW_REIMBURSEMENT) {
            values.add(null);
            List<Transfer> repaymentList = RepaymentDao.listVisibleByType(getBackupDatabase(), Transfer.TransferType.REIMBURSEMENT);
            if (repaymentList != null && !repaymentList.isEmpty()) {
                values.addAll(repaymentList);
            }
        } else if (action == ShortcutAction.VIEW_BORROWING) {
            values.add(null);
            List<Transfer> repaymentList = RepaymentDao.listVisibleByType(getBackupDatabase(), Transfer.TransferType.BORROWING);
            if (repaymentList != null && !repaymentList.isEmpty()) {
                values.addAll(repaymentList);
            }
        } else if (action == ShortcutAction.VIEW_LENDING) {
            values.add(null);
            List<Transfer> repaymentList = RepaymentDao.listVisibleByType(getBackupDatabase(), Transfer.TransferType.LENDING);
            if (repaymentList != null && !repaymentList.isEmpty()) {
                values.addAll(repaymentList);
            }
        } else if (action == ShortcutAction.FINANCIAL_CONTACT) {
            values.add(null);
            List<Blender> blenderList = BlenderDao.listAll(getBackupDatabase());
            if (blenderList != null && !blenderList.isEmpty()) {
                values.addAll(blenderList);
            }
        } else if (action == ShortcutAction.VIEW_INSTALLMENT) {
            values.add(null);
            // Integer.MAX_VALUE as the limit means the recent list is effectively uncapped.
            List<Installment> installmentList = InstallmentDao.listRecent(getBackupDatabase(), Integer.MAX_VALUE);
            if (installmentList != null && !installmentList.isEmpty()) {
                values.addAll(installmentList);
            }
        } else {
            // Reached for any action not handled above. The row that opens this dialog is hidden
            // only when the action's description is empty.
            throw new IllegalStateException("current action can not set value:" + action.getLabel(this));
        }

        for (int i = 0; i < values.size(); i++) {
            // Each row captures its own value. Clicking stores it as the parameter and redraws,
            // without checking it against the action.
            final Serializable item = values.get(i);
            paramDialog.add(getParamText(item), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    paramValue = item;
                    refreshViews();
                }
            });
        }
        paramDialog.setCancelable(true);
        paramDialog.setCanceledOnTouchOutside(true);
        paramDialog.show();
    }


    /**
     * Dispatches on the runtime type to produce the row text for both the dialog and the parameter
     * row. Null gives the shared "all" string. For example, an Account named "Cash" shows as
     * "Cash", and a Category with id 0 shows the total-budget string. Any unlisted type throws
     * IllegalArgumentException.
     */
    private String getParamText(Serializable item) {
        if (item == null) {
            return getResources().getString(R.string.com_all);
        }

        if (item instanceof DateRange) {
            return getString(R.string.app_transaction_of, ((DateRange) item).getLabel(this));
        }

        if (item instanceof Account) {
            return ((Account) item).name;
        }

        if (item instanceof Category) {
            Category category = (Category) item;
            // An id of zero or below marks the total-budget entry added by showParamDialog rather
            // than a stored category.
            if (category.id <= 0) {
                return getString(R.string.budget_total);
            }

            return category.getDisplayName();
        }

        if (item instanceof StatType) {
            return ((StatType) item).getLabel(this);
        }

        if (item instanceof SavingPeriod) {
            return ((SavingPeriod) item).getLabel(this);
        }

        if (item instanceof Transfer) {
            return ((Transfer) item).name;
        }

        if (item instanceof Installment) {
            // Installments are labelled with their account, looked up through the backup database.
            return ((Installment) item).formatWithAccount(this, getBackupDatabase());
        }

        if (item instanceof Blender) {
            return ((Blender) item).name;
        }

        throw new IllegalArgumentException("value:" + item.toString());
    }

    /**
     * A null bundle on first launch keeps the field defaults. A missing "action" key falls back to
     * ADD_TRANSACTION's code.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            action = ShortcutAction.fromCode(savedInstanceState.getInt("action", ShortcutAction.ADD_TRANSACTION.code));
            paramValue = savedInstanceState.getSerializable("paramValue");
        }
    }

    /**
     * An action with an empty description hides the parameter row entirely. Otherwise the
     * description names the parameter and getParamText renders the current value.
     */
    private void refreshViews() {
        actionText.setText(action.getLabel(this));
        String paramTitle = action.getDescription(this);
        if (TextUtils.isEmpty(paramTitle)) {
            paramLayout.setVisibility(View.GONE);
        } else {
            paramLayout.setVisibility(View.VISIBLE);
            paramNameText.setText(paramTitle);
            paramValueText.setText(getParamText(paramValue));
        }
    }


    /**
     * VIEW_TRANSACTION and VIEW_STATISTICS get non-null defaults because createIntent and
     * getShortcutLabel dereference paramValue for them. Every other action starts from null,
     * meaning the "all" entry.
     */
    private void resetParamValue() {
        Serializable newValue = null;
        switch (action) {
            case VIEW_TRANSACTION:
                newValue = DateRange.ALL;
                break;
            case VIEW_STATISTICS:
                newValue = StatType.DAY_TREND;
                break;
            default:
                newValue = null;
        }
        paramValue = newValue;
    }

    /**
     * Maps the action and parameter to the intent the shortcut will launch. For parameterised
     * actions, null opens the list or overview screen, and a chosen value opens a detail screen
     * keyed by that value's id. The final throw is reached only for an action with no case here.
     */
    private Intent createIntent() {
        switch (action) {
            case VIEW_TRANSACTION: {
                DateRange dateRange = (DateRange) paramValue;
                // DateRange builds its own intent, so the target screen and extras for
                // transactions are decided there.
                return dateRange.createIntent(this);
            }

            case VIEW_STATISTICS: {
                StatType statType = (StatType) paramValue;
                return statType.getIntent(this);
            }

            case ADD_TRANSACTION: {
                Intent intent = new Intent(this, CalculatorActivity.class);
                intent.putExtra("hasNextStep", true);
                intent.putExtra("isNeedGuard", false);
                // NEW_TASK together with CLEAR_TASK clears any existing task for the app, so
                // launching from the home screen starts with the calculator as the root.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                return intent;
            }

            case ADD_REIMBURSEMENT: {
                Intent intent = new Intent(this, AddRepaymentTransactionActivity.class);
                // Adds the reimbursement subtype through its code.
                intent.putExtra("subtype", TransactionSubtype.TRANSFER_REIMBURSEMENT_LENDING.code);
                intent.putExtra("isNeedGuard", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                return intent;
            }

            case SEARCH_TRANSACTION: {
                return new Intent(this, BoHeSearchActivity.class);
            }

            case FILTER_TRANSACTION: {
                return new Intent(this, FilterActivity.class);
            }

            case VIEW_ACCOUNT: {
                Intent intent = null;
                if (paramValue == null) {
                    intent = new Intent(this, MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity below other
                    // activities, clearing those above it, instead of stacking a second copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("initFragment", 1);
                } else {
                    Account account = (Account) paramValue;
                    intent = new Intent(this, AccountDetailActivity.class);
                    intent.putExtra("id", account.id);
                }
                return intent;
            }

            case VIEW_BUDGET: {
                Intent intent = null;
                if (paramValue == null) {
                    intent = new Intent(this, BudgetActivity.class);
                } else {
                    Category category = (Category) paramValue;
                    intent = new Intent(this, BudgetDetailActivity.class);
                    // For the total-budget entry this passes the placeholder's id, which is zero
                    // or below.
                    intent.putExtra("categoryId", category.id);
                }
                return intent;
            }

            case VIEW_INSTALLMENT: {
                Intent intent = null;
                if (paramValue == null) {
                    intent = new Intent(this, InstallmentListActivity.class);
                } else {
                    Installment installment = (Installment) paramValue;
                    intent = new Intent(this, InstallmentDetailActivity.class);
                    intent.putExtra("id", installment.installmentId);
                }
                return intent;
            }
            case VIEW_REIMBURSEMENT: {
                Intent intent = null;
                if (paramValue == null) {
                    intent = new Intent(this, RepaymentListActivity.class);
                    // One list activity serves reimbursement, borrowing and lending, told apart by
                    // the type code. The detail branch passes the transfer's id as "repaymentId".
                    intent.putExtra("type", Transfer.TransferType.REIMBURSEMENT.code);
                } else {
                    Transfer repayment = (Transfer) paramValue;
                    intent = new Intent(this, RepaymentDetailActivity.class);
                    intent.putExtra("repaymentId", repayment.transferId);
                }
                return intent;
            }

            case VIEW_BORROWING: {
                Intent intent = null;
                if (paramValue == null) {
                    intent = new Intent(this, RepaymentListActivity.class);
                    intent.putExtra("type", Transfer.TransferType.BORROWING.code);
                } else {
                    Transfer repayment = (Transfer) paramValue;
                    intent = new Intent(this, RepaymentDetailActivity.class);
                    intent.putExtra("repaymentId", repayment.transferId);
                }
                return intent;
            }

            case VIEW_LENDING: {
                Intent intent = null;
                if (paramValue == null) {
                    intent = new Intent(this, RepaymentListActivity.class);
                    intent.putExtra("type", Transfer.TransferType.LENDING.code);
                } else {
                    Transfer repayment = (Transfer) paramValue;
                    intent = new Intent(this, RepaymentDetailActivity.class);
                    intent.putExtra("repaymentId", repayment.transferId);
                }
                return intent;
            }

            case CYCLE_TRANSACTION: {
                return new Intent(this, CycleTransactionActivity.class);
            }

            case FINANCIAL_CONTACT: {
                Intent intent = null;
                if (paramValue == null) {
                    intent = new Intent(this, BlenderListActivity.class);
                } else {
                    Blender blender = (Blender) paramValue;
                    intent = new Intent(this, RepaymentListActivity.class);
                    // A chosen contact opens the repayment list filtered by "blenderId", not a
                    // contact detail screen.
                    intent.putExtra("blenderId", blender.id);
                }
                return intent;
            }

            case VIEW_EXCHANGE_RATE: {
                return new Intent(this, ExchangeRateActivity.class);
            }
        }

        throw new IllegalArgumentException("unknown value:" + action);
    }

    private void pinShortcut() {
        // API levels below 25 lack ShortcutManager, so the legacy broadcast is used and the code
        // below is skipped.
        if (Build.VERSION.SDK_INT < 25) {
            installLegacyShortcut();
            return;
        }

        boolean canPinShortcut = ShortcutManagerCompat.isRequestPinShortcutSupported(this);
        // When pinning is unsupported nothing happens and nothing is shown, yet the caller still
        // finishes the activity.
        if (canPinShortcut) {
            Intent intent = createIntent();
            // Shortcut intents must carry an action, so ACTION_VIEW is set on the intent that
            // createIntent returns.
            intent.setAction(Intent.ACTION_VIEW);
            // A freshly generated id is used for each request, so pinning the same configuration
            // twice yields separate shortcut requests rather than an update.
            ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(this, IdGenerator.generate())
                    .setIcon(IconCompat.createWithBitmap(createShortcutIcon()))
                    .setShortLabel(getShortcutLabel())
                    .setIntent(intent).build();

            // A null callback means the app is not told whether the user accepted the pin.
            ShortcutManagerCompat.requestPinShortcut(this, shortcut, null);
        }
    }


    /**
     * Draws a circular icon whose glyph or letter depends on the action. Both resource bitmaps are
     * decoded only to read their sizes and are recycled right away.
     */
    private Bitmap createShortcutIcon() {
        Bitmap appIconBm = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon);
        int appIconSize = Math.max(appIconBm.getHeight(), appIconBm.getWidth());

        Bitmap moneyIconBm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_attach_money_black_24dp);
        int moneyIconSize = Math.max(moneyIconBm.getHeight(), moneyIconBm.getWidth());

        appIconBm.recycle();
        moneyIconBm.recycle();

        // 图标尺寸取应用图标的尺寸，不大于小图标时取小图标的两倍
        int shortcutIconSize = appIconSize > moneyIconSize ? appIconSize : moneyIconSize * 2;
        // With a 192 px app icon and a 48 px money icon, the size is 192 and the padding is (192 -
        // 48) / 2 = 72. With a 48 px app icon, the size is 96 and the padding is 24.
        int shortcutIconPadding = (shortcutIconSize - moneyIconSize) / 2;

        switch (action) {
            case VIEW_TRANSACTION:
                return ImageUtils.createCircleImage(this, shortcutIconSize, shortcutIconPadding, R.drawable.ic_format_list_bulleted_black_24dp);
            case VIEW_STATISTICS:
                // Subtracting 4 or 8 from the padding draws that glyph larger inside the same
                // circle. For example, the padding drops from 72 to 68 in the first case above.
                return ImageUtils.createCircleImage(this, shortcutIconSize, shortcutIconPadding - 4, R.drawable.ic_nav_trends_black);
            case ADD_TRANSACTION:
                return ImageUtils.createCircleImage(this, shortcutIconSize, shortcutIconPadding - 4, R.drawable.ic_add_black_24dp);
            case ADD_REIMBURSEMENT:
                return ImageUtils.createCircleImage(this, shortcutIconSize, shortcutIconPadding - 4, R.drawable.ic_note_add_black_24dp);
            case SEARCH_TRANSACTION:
                return ImageUtils.createCircleImage(this, shortcutIconSize, shortcutIconPadding - 4, R.drawable.ic_search_black_24dp);
            case FILTER_TRANSACTION:
                return ImageUtils.createCircleImage(this, shortcutIconSize, shortcutIconPadding, R.drawable.ic_filter_24dp);
            case VIEW_ACCOUNT:
                return ImageUtils.createCircleImage(this, shortcutIconSize, shortcutIconPadding, R.drawable.ic_nav_accounts_black);
            case VIEW_BUDGET:
                return ImageUtils.createCircleImage(this, shortcutIconSize, shortcutIconPadding, R.drawable.ic_nav_budgets_black);
            case VIEW_INSTALLMENT:
                return ImageUtils.createCircleImage(this, shortcutIconSize, shortcutIconPadding - 4, R.drawable.ic_schedule_black_24dp);
            case VIEW_REIMBURSEMENT:
                // These three actions draw a single letter instead of a drawable.
                return ImageUtils.createCircleText(this, shortcutIconSize, shortcutIconPadding, "R");
            case VIEW_BORROWING:
                return ImageUtils.createCircleText(this, shortcutIconSize, shortcutIconPadding, "B");
            case VIEW_LENDING:
                return ImageUtils.createCircleText(this, shortcutIconSize, shortcutIconPadding, "L");
            case CYCLE_TRANSACTION:
                return ImageUtils.createCircleImage(this, shortcutIconSize, shortcutIconPadding - 4, R.drawable.ic_schedule_black_24dp);
            case FINANCIAL_CONTACT:
                return ImageUtils.createCircleImage(this, shortcutIconSize, shortcutIconPadding - 8, R.drawable.ic_person_black_24dp);
            case VIEW_EXCHANGE_RATE:
                return ImageUtils.createCircleImage(this, shortcutIconSize, shortcutIconPadding - 8, R.drawable.ic_attach_money_black_24dp);
        }

        // Reached only for an action with no case above.
        throw new IllegalArgumentException("unknown value:" + action);
    }

    /**
     * Mirrors getParamText, but a null parameter yields the section's own name instead of "all".
     * Budgets use the category's name inside the budget_of format rather than its display name.
     * Adding actions are prefixed with "+", so ADD_TRANSACTION reads "+" followed by the
     * transaction string.
     */
    private String getShortcutLabel() {
        switch (action) {
            case VIEW_TRANSACTION:
                // Safe to cast only because resetParamValue and the parameter dialog keep a
                // DateRange here for this action.
                return getString(R.string.app_transaction_of, ((DateRange) paramValue).getLabel(this));
            case VIEW_STATISTICS:
                return ((StatType) paramValue).getLabel(this);
            case ADD_TRANSACTION:
                return "+" + getString(R.string.app_transaction);
            case ADD_REIMBURSEMENT:
                return "+" + getString(R.string.app_transfer_reimbursement);
            case SEARCH_TRANSACTION:
                return getString(R.string.com_search);
            case FILTER_TRANSACTION:
                return getString(R.string.com_filter);
            case VIEW_ACCOUNT:
                return paramValue == null ? getString(R.string.app_account)
                        : ((Account) paramValue).name;
            case VIEW_BUDGET:
                if (paramValue == null) {
                    return getString(R.string.app_budget);
                }

                Category category = (Category) paramValue;
                // Same id <= 0 placeholder test as getParamText, giving the total-budget label.
                if (category.id <= 0) {
                    return getString(R.string.budget_total);
                }

                return getString(R.string.budget_of, category.name);
            case VIEW_INSTALLMENT:
                return paramValue == null ? getString(R.string.installment)
                        : ((Installment) paramValue).formatWithAccount(this, getBackupDatabase());
            case VIEW_REIMBURSEMENT:
                return paramValue == null ? getString(R.string.app_transfer_reimbursement)
                        : ((Transfer) paramValue).name;
            case VIEW_BORROWING:
                return paramValue == null ? getString(R.string.app_transfer_borrowing)
                        : ((Transfer) paramValue).name;
            case VIEW_LENDING:
                return paramValue == null ? getString(R.string.app_transfer_lending)
                        : ((Transfer) paramValue).name;
            case CYCLE_TRANSACTION:
                return getString(R.string.app_cycle);
            case FINANCIAL_CONTACT:
                return paramValue == null ? getString(R.string.app_blender)
                        : ((Blender) paramValue).name;
            case VIEW_EXCHANGE_RATE:
                return getString(R.string.currency_exchange_rate);

        }
        // Reached only for an action with no case above.
        throw new IllegalArgumentException("unknown value:" + action);
    }

    /**
     * Pre-API-25 path: the launcher is asked by broadcast to add the shortcut. The icon is the
     * plain app icon resource rather than the bitmap from createShortcutIcon. The intent from
     * createIntent is sent without ACTION_VIEW being set.
     */
    public void installLegacyShortcut() {
        Intent shortCutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortCutIntent.putExtra("duplicate", false); // 不允许重复创建
        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getShortcutLabel());
        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.app_icon));
        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, createIntent());
        sendBroadcast(shortCutIntent);
    }
}
