/*
 * Screen for recording one expense, income or transfer, seeded from the intent with an amount, a
 * currency, an optional type and an optional out account. point() picks a project per type, and
 * the adjust* methods fill its account, transfer accounts and category from the project, then
 * last-used preferences, then defaults. adjustCurrencyAndRate() then works out the exchange rates.
 * Dialogs and sub-screens edit the shared state, and each edit follows the same order: change
 * pointer or the amount, revalidate, recompute rates, then call refreshView(). Saving checks
 * transfers, sends an AddTransactionRequest, stores the last-used ids on success and closes the
 * screen.
 */
package bravevex.lonicera.activity.transactions;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bravevex.android.sdk.http.Transport;
import bravevex.lonicera.PageRouter;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.BaseActivity;
import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.bean.Category;
import bravevex.lonicera.data.bean.Currencies;
import bravevex.lonicera.data.bean.ExchangeRate;
import bravevex.lonicera.data.bean.Merchant;
import bravevex.lonicera.data.bean.Project;
import bravevex.lonicera.data.bean.Transaction;
import bravevex.lonicera.data.bean.TransactionAttr;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.Visibility;
import bravevex.lonicera.data.db.AccountDao;
import bravevex.lonicera.data.db.CategoryDao;
import bravevex.lonicera.data.db.ProjectDao;
import bravevex.lonicera.data.request.transaction.AddTransactionRequest;
import bravevex.lonicera.stat.StatManager;
import bravevex.lonicera.utils.AnswerUtils;
import bravevex.lonicera.utils.FormatUtils;
import bravevex.lonicera.util.ToastUtils;
import bravevex.lonicera.widget.SingleDateDialog;
import bravevex.lonicera.widget.EditDialog;
import bravevex.lonicera.widget.EditValueDialog;
import bravevex.lonicera.widget.EmojiFilter;
import bravevex.lonicera.widget.ListDialog;
import bravevex.lonicera.widget.LocationView;
import bravevex.lonicera.widget.OnIntervalClickListener;
import bravevex.lonicera.widget.TimePickerDialog;

import net.simonvt.datepicker.DatePicker;
import net.simonvt.timepicker.TimePicker;

/**
 * 记一笔
 */
public class AddTransactionActivity extends BaseActivity {

    /**
     * Tells showAccountDialog which slot a picked account fills: the single account of an expense
     * or income, or the out or in side of a transfer. The same value also chooses which
     * add-account request code is used.
     */
    private static final int ACCOUNT_DIALOG_ACCOUNT = 1;
    private static final int ACCOUNT_DIALOG_OUT = 2;
    private static final int ACCOUNT_DIALOG_IN = 3;

    /**
     * Request codes matched in onActivityResult. The calculator code returns a new amount and
     * currency, and each add-account code returns a new account for the matching slot.
     */
    private static final int ARC_CALCULATOR = 101;
    private static final int ARC_ADD_ACCOUNT = 201;
    private static final int ARC_ADD_ACCOUNT_OUT = 202;
    private static final int ARC_ADD_ACCOUNT_IN = 203;

    private LocationView locationView;

    private Button saveBtn;

    private LinearLayout typeLL;
    private TextView typeTV;

    private LinearLayout projectLL;
    private TextView projectTV;

    private LinearLayout amountLL;
    private TextView amountTV;

    private LinearLayout baseRateLL;
    private TextView baseRateTV;
    private View baseRateDivider;

    private LinearLayout accountLL;
    private TextView accountTV;
    private View accountDivider;

    private LinearLayout accountRateLL;
    private TextView accountRateTV;
    private View accountRateDivider;

    private LinearLayout categoryLL;
    private TextView categoryTV;

    private LinearLayout dateLL;
    private TextView dateTV;

    private LinearLayout timeLL;
    private TextView timeTV;

    private LinearLayout notesLL;
    private TextView notesTV;

    private LinearLayout merchantLL;
    private TextView merchantTV;

    private LinearLayout outAccountLL;
    private TextView outAccountTV;
    private View outAccountDivider;

    private LinearLayout outRateLL;
    private TextView outRateTV;
    private View outRateDivider;

    private LinearLayout inAccountLL;
    private TextView inAccountTV;
    private View inAccountDivider;

    private LinearLayout inRateLL;
    private TextView inRateTV;
    private View inRateDivider;

    /**
     * Dialog handles are kept so a new dialog can replace an open one and so onDestroy can dismiss
     * any that are still showing.
     */
    private ListDialog typesDialog;
    private AccountListDialog accountListDialog;
    private CategoryDialog categoryDialog;
    private SingleDateDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private ProjectDialog projectDialog;
    private EditDialog notesDialog;
    private MerchantDialog merchantDialog;
    private EditValueDialog editRateDialog;

    /**
     * Signed amount in currencyCode. adjustAmount makes it negative for expenses and positive for
     * income and transfers. The calculator only ever receives its absolute value.
     */
    private double amount;
    private String currencyCode;
    /**
     * Currency seen by the previous adjustCurrencyAndRate call. When it differs from currencyCode,
     * every rate is looked up again.
     */
    private String oldCurrencyCode;

    /**
     * Posting time in epoch milliseconds. The date and time dialogs each replace only their own
     * fields, and addTransaction sends it as whole seconds.
     */
    private long datePosted;

    /**
     * Accounts resolved from pointer's ids by the adjust methods. adjustCurrencyAndRate reads
     * their currency codes, and null means the slot has no usable account.
     */
    private Account account, outAccount, inAccount;

    /**
     * Type requested by the caller, possibly null; in that case the project's own type or expense
     * is used.
     */
    private TransactionType paramType;

    /**
     * Out account passed in by the caller. adjustTransferOutAccount applies it once to a transfer
     * and then clears it.
     */
    private Account parmOutAccount;

    // 当前项目
    private Project pointer;

    // 汇率
    private double baseRate = -1.0d;
    /**
     * Like baseRate, each rate converts one unit of currencyCode into its target currency. A
     * negative value means no rate is known yet or the lookup failed, and refreshView shows that
     * as a failure text.
     */
    private double accountRate = -1.0d;
    private double outRate = -1.0d;
    private double inRate = -1.0d;

    /**
     * Local exchange-rate table loaded in onCreate; every rate lookup in this screen goes through
     * it.
     */
    private ExchangeRate er;
    /**
     * Target currency of each rate. An empty string marks a rate with no account behind it, and
     * the show*View methods hide that row.
     */
    private String baseCurrencyCode;
    private String accountCurrencyCode;
    private String outCurrencyCode;
    private String inCurrencyCode;

    // 实际显示的属性
    private List<TransactionAttr> attrs;

    /**
     * One adjusted project per transaction type, keyed by the type's native int. Switching type
     * and back restores the earlier choices instead of picking a project again.
     */
    private Map<Integer, Project> projectMap = new HashMap<>();

    /**
     * Id of the project chosen automatically when the screen first opened, -1 before that. After a
     * save it is compared with the saved transaction's project to report a hit or miss statistic.
     */
    private long hitProjectId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSwipeBackEnabled(false);
        setContentView(R.layout.transaction_add);

        // A failed read is only printed. The table is loaded before initData because initData ends
        // in rate lookups. initView binds views and applies attrs, so refreshView must run last.
        try {
            er = ExchangeRate.getLocalExchangeRate(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        initData(savedInstanceState);
        initView();
        refreshView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the scalar inputs, the caller's parameters, the current project and hitProjectId
        // are saved. Resolved accounts, rates and projectMap are not kept.
        outState.putLong("datePosted", datePosted);
        outState.putDouble("amount", amount);
        outState.putString("currencyCode", currencyCode);
        outState.putString("oldCurrencyCode", oldCurrencyCode);

        // paramType is stored as its native int and left out when null.
        if (paramType != null) {
            outState.putInt("paramType", paramType.nativeInt);
        }
        if (parmOutAccount != null) {
            outState.putSerializable("parmOutAccount", parmOutAccount);
        }
        if (pointer != null) {
            outState.putSerializable("pointer", pointer);
        }
        outState.putLong("hitProjectId", hitProjectId);
    }

    private void initData(Bundle savedInstanceState) {
        // A saved state takes precedence over the intent so recreation keeps the user's edits. The
        // intent path only runs on first creation.
        if (savedInstanceState != null) {
            datePosted = savedInstanceState.getLong("datePosted");
            amount = savedInstanceState.getDouble("amount");
            currencyCode = savedInstanceState.getString("currencyCode");
            oldCurrencyCode = savedInstanceState.getString("oldCurrencyCode");

            // A missing key reads as 0, so only a positive value is turned back into a type.
            int restoreparamType = savedInstanceState.getInt("paramType");
            if (restoreparamType > 0) {
                paramType = TransactionType.valueOf(restoreparamType);
            }
            parmOutAccount = (Account) savedInstanceState.getSerializable("parmOutAccount");
            pointer = (Project) savedInstanceState.getSerializable("pointer");

            // After recreation baseCurrencyCode starts empty, so this call fetches the base rate
            // again even though oldCurrencyCode equals currencyCode.
            adjustCurrencyAndRate();

            hitProjectId = savedInstanceState.getLong("hitProjectId");

        } else {
            Intent intent = getIntent();
            // The amount and currency come in through the value and currencyCode extras. A missing
            // amount reads as 0, and a missing currency is filled in later by adjustAmount.
            amount = intent.getDoubleExtra("value", 0);
            currencyCode = intent.getStringExtra("currencyCode");
            // Making oldCurrencyCode equal to currencyCode means the first adjustCurrencyAndRate
            // call only looks up rates that are still unset.
            oldCurrencyCode = currencyCode;
            datePosted = System.currentTimeMillis();

            paramType = (TransactionType) intent.getSerializableExtra("type");
            parmOutAccount = (Account) intent.getSerializableExtra("outAccount");

            // point picks and adjusts a project for the requested type and sets pointer. pointer
            // must be non-null afterwards because its id is read next.
            point(paramType);

            hitProjectId = pointer.id;
        }

        // attrs lists which optional rows the user wants; both adjustAttrViews and addTransaction
        // consult it.
        attrs = getPersonalizedPrefs().getAddTransactionAttrs();
    }

    /**
     * 调整货币和汇率
     */
    private void adjustCurrencyAndRate() {
        // Each rate converts currencyCode into its target. A rate is looked up again when the
        // transaction currency changed since the last call or the target currency changed.
        // Otherwise an existing non-negative rate, possibly typed by the user, is kept and only a
        // negative one is looked up. Example: a CNY expense whose USD account is swapped for
        // another USD account keeps its edited accountRate, while switching to a EUR account
        // fetches a new one.
        if (oldCurrencyCode == null) {
            oldCurrencyCode = currencyCode;
        }
        // The base currency is also refreshed while baseCurrencyCode is still empty, which is the
        // case on the first call.
        if (!oldCurrencyCode.equalsIgnoreCase(currencyCode) || TextUtils.isEmpty(baseCurrencyCode)) {
            baseCurrencyCode = getCurrentCurrencyCode();
            baseRate = er.getRate(currencyCode, baseCurrencyCode);
        } else {
            if (baseRate < 0) {
                baseRate = er.getRate(currencyCode, baseCurrencyCode);
            }
        }

        // Without an account, the code is cleared and the rate set to -1, which hides the account
        // rate row and skips updating its text.
        if (account != null) {
            if (!oldCurrencyCode.equalsIgnoreCase(currencyCode) || !account.currencyCode.equalsIgnoreCase(accountCurrencyCode)) {
                accountCurrencyCode = account.currencyCode;
                accountRate = er.getRate(currencyCode, accountCurrencyCode);
            } else {
                if (accountRate < 0) {
                    accountRate = er.getRate(currencyCode, accountCurrencyCode);
                }
            }
        } else {
            accountCurrencyCode = "";
            accountRate = -1;
        }

        if (outAccount != null) {
            if (!oldCurrencyCode.equalsIgnoreCase(currencyCode) || !outAccount.currencyCode.equalsIgnoreCase(outCurrencyCode)) {
                outCurrencyCode = outAccount.currencyCode;
                outRate = er.getRate(currencyCode, outCurrencyCode);
            } else {
                if (outRate < 0) {
                    outRate = er.getRate(currencyCode, outCurrencyCode);
                }
            }
        } else {
            outCurrencyCode = "";
            outRate = -1;
        }

        if (inAccount != null) {
            if (!oldCurrencyCode.equalsIgnoreCase(currencyCode) || !inAccount.currencyCode.equalsIgnoreCase(inCurrencyCode)) {
                inCurrencyCode = inAccount.currencyCode;
                inRate = er.getRate(currencyCode, inCurrencyCode);
            } else {
                if (inRate < 0) {
                    inRate = er.getRate(currencyCode, inCurrencyCode);
                }
            }
        } else {
            inCurrencyCode = "";
            inRate = -1;
        }
        // Recorded last so the next call can tell whether the transaction currency changed. A
        // caller that changes currencyCode must first copy the previous value into
        // oldCurrencyCode, as the calculator result handler does.
        oldCurrencyCode = currencyCode;

    }

    /**
     * Fills the gaps in a project so it can drive the form: a null project becomes a blank one,
     * and a missing type takes the requested type and then expense. Each adjust step resolves an
     * account or the category against the database and sets the matching shared field. The
     * amount's sign and currency are then fixed for the final type.
     */
    private Project adjustProject(Project project, TransactionType type) {
        if (project == null) {
            project = new Project();
        }
        if (project.nType == null) {
            project.nType = type;
        }
        if (project.nType == null) {
            project.nType = TransactionType.EXPENSE;
        }

        adjustAccount(project);
        adjustTransferOutAccount(project);
        adjustTransferInAccount(project);
        adjustCategory(project);

        adjustAmount(project);
        return project;
    }

    private void adjustAmount(Project project) {
        // Example: an amount of 25 becomes -25 for an expense, and switching the same form to
        // income turns -25 back into 25.
        if (project.nType == TransactionType.EXPENSE) {
            amount = -Math.abs(amount);
        } else if (project.nType == TransactionType.INCOME) {
            amount = Math.abs(amount);
        } else if (project.nType == TransactionType.TRANSFER) {
            amount = Math.abs(amount);
        }

        // The currency falls back to the current one only when none was given.
        if (TextUtils.isEmpty(currencyCode)) {
            currencyCode = getCurrentCurrencyCode();
        }
    }

    /**
     * Works in three stages. First, the project's category is kept if it still exists, is visible
     * and is not deprecated. Otherwise the last-used category for this type is tried, or the
     * type's default when none was recorded. Finally, if secondary categories are off, a child
     * category is replaced by its parent. Any failed lookup leaves the id at -1 and the name null.
     */
    private void adjustCategory(Project project) {
        if (project.nCategoryId > 0) {
            Category category = CategoryDao.find(getBackupDatabase(), project.nCategoryId);
            if (category == null || category.visibility != Visibility.VISIBLE || category.isDeprecated) {
                project.nCategoryId = -1;
                project.nCategoryName = null;
            } else {
                project.nCategoryId = category.id;
                project.nCategoryName = category.name;
            }
        }

        // This stage also runs when the first stage has just cleared the id, so a stale category
        // falls through to the last-used one.
        if (project.nCategoryId <= 0) {
            long lastUseCategoryId = -1;
            if (project.nType == TransactionType.EXPENSE) {
                lastUseCategoryId = getPrefs().getLastUseExpenseCategoryId();
            } else if (project.nType == TransactionType.INCOME) {
                lastUseCategoryId = getPrefs().getLastUseIncomeCategoryId();
            } else if (project.nType == TransactionType.TRANSFER) {
                lastUseCategoryId = getPrefs().getLastUseTransferCategoryId();
            }

            Category category = null;
            // A recorded last-used id that no longer resolves does not fall back to the default;
            // the category stays empty.
            if (lastUseCategoryId > 0) {
                category = CategoryDao.find(getBackupDatabase(), lastUseCategoryId);
            } else {
                category = CategoryDao.getDefault(getBackupDatabase(), project.nType);
            }

            if (category == null || category.visibility != Visibility.VISIBLE || category.isDeprecated) {
                project.nCategoryId = -1;
                project.nCategoryName = null;
            } else {
                project.nCategoryId = category.id;
                project.nCategoryName = category.name;
            }
        }

        // With secondary categories off, a child category is lifted to its parent; for example, a
        // child with parentId 7 becomes category 7. A missing parent leaves the child as it is.
        if (!getPersonalizedPrefs().isUseSecondaryCategory()) {
            if (project.nCategoryId > 0L) {
                Category category = CategoryDao.find(getBackupDatabase(), project.nCategoryId);
                if (category != null && category.parentId > 0L) {
                    Category parentCategory = CategoryDao.find(getBackupDatabase(), category.parentId);
                    if (parentCategory != null) {
                        project.nCategoryId = parentCategory.id;
                        project.nCategoryName = parentCategory.name;
                    }
                }
            }
        }
    }

    /**
     * 调整转出账户
     */
    private void adjustTransferOutAccount(Project project) {
        // Only transfers use an out account, and other types clear the slot. parmOutAccount is
        // left untouched for them, so it still applies the first time the user switches to
        // transfer.
        if (project.nType == TransactionType.TRANSFER) {

            // The caller's account overrides the project's and is cleared afterwards. Later calls,
            // such as after picking another account, therefore do not override the choice with it
            // again.
            if (parmOutAccount != null) {
                // 如果外部传进来了转出账户
                project.nOutAccountId = parmOutAccount.id;
                project.nOutAccountName = parmOutAccount.name;
                outAccount = parmOutAccount;
                parmOutAccount = null;
            }

            // The id is looked up again so a hidden or deleted account is dropped even if the
            // project still names it.
            if (project.nOutAccountId > 0) {
                // 根据项目里的转出账户标记，查询当前的转出账户
                Account account = AccountDao.find(getBackupDatabase(), project.nOutAccountId);
                if (account == null || account.visibility != Visibility.VISIBLE) {
                    project.nOutAccountId = -1;
                    project.nOutAccountName = null;
                    outAccount = null;
                } else {
                    project.nOutAccountId = account.id;
                    project.nOutAccountName = account.name;
                    outAccount = account;
                }
            }
            if (project.nOutAccountId <= 0) {
                // 转出账户没有，尝试获取最后使用过的，
                Account account = null;
                if (parmOutAccount != null && parmOutAccount.visibility == Visibility.VISIBLE) {
                    account = parmOutAccount;
                    outAccount = account;
                }

                // The last-used out account is tried only when no usable id remains. There is no
                // default account for transfers, so the slot may stay empty, and checkAddEnabled
                // then blocks the save.
                if (account == null) {
                    long lastUseOutAccountId = getPrefs().getLastUseOutAccountId();
                    if (lastUseOutAccountId > 0) {
                        account = AccountDao.find(getBackupDatabase(), lastUseOutAccountId);
                    }
                }

                if (account == null || account.visibility != Visibility.VISIBLE) {
                    project.nOutAccountId = -1;
                    project.nOutAccountName = null;
                    outAccount = null;
                } else {
                    project.nOutAccountId = account.id;
                    project.nOutAccountName = account.name;
                    outAccount = account;
                }
            }

        } else {
            project.nOutAccountId = -1;
            project.nOutAccountName = null;
            outAccount = null;

        }
    }

    /**
     * 调整转入账户
     */
    private void adjustTransferInAccount(Project project) {
        // Mirrors the out side without a caller-supplied account. It keeps the project's in
        // account if it is still visible, otherwise uses the last-used in account, otherwise
        // leaves the slot empty. An in account equal to the out account is only rejected at save
        // time by checkAddEnabled.
        if (project.nType == TransactionType.TRANSFER) {

            if (project.nInAccountId > 0) {
                // 根据项目里的转入账户标记，查询当前的转入账户
                Account account = AccountDao.find(getBackupDatabase(), project.nInAccountId);
                if (account == null || account.visibility != Visibility.VISIBLE) {
                    project.nInAccountId = -1;
                    project.nInAccountName = null;
                    inAccount = null;
                } else {
                    project.nInAccountId = account.id;
                    project.nInAccountName = account.name;
                    inAccount = account;
                }
            }
            if (project.nInAccountId <= 0) {
                // 转入账户没有，尝试获取最后使用过的，
                long lastUseInAccountId = getPrefs().getLastUseInAccountId();
                Account account = null;
                if (lastUseInAccountId > 0) {
                    account = AccountDao.find(getBackupDatabase(), lastUseInAccountId);
                }
                if (account == null || account.visibility != Visibility.VISIBLE) {
                    project.nInAccountId = -1;
                    project.nInAccountName = null;
                    inAccount = null;
                } else {
                    project.nInAccountId = account.id;
                    project.nInAccountName = account.name;
                    inAccount = account;
                }
            }

        } else {
            project.nInAccountId = -1;
            project.nInAccountName = null;
            inAccount = null;
        }
    }

    /**
     * 调整账户
     */
    private void adjustAccount(Project project) {
        // Expenses and income use the single account slot, and transfers clear it. A visible
        // project account is kept; otherwise the last-used account for the type is tried. Only
        // when no last-used id was recorded is the default account used.
        if (project.nType == TransactionType.EXPENSE || project.nType == TransactionType.INCOME) {
            if (project.nAccountId > 0) {
                // 根据项目里的账户标记，查询当前的账户
                Account account = AccountDao.find(getBackupDatabase(), project.nAccountId);
                if (account == null || account.visibility != Visibility.VISIBLE) {
                    project.nAccountId = -1;
                    project.nAccountName = null;
                    this.account = null;
                } else {
                    project.nAccountId = account.id;
                    project.nAccountName = account.name;
                    this.account = account;
                }
            }

            if (project.nAccountId <= 0) {
                // 账户没有，尝试获取最后使用过的，如果没有，则取默认账户
                long lastUseAccountId = -1;
                if (project.nType == TransactionType.EXPENSE) {
                    lastUseAccountId = getPrefs().getLastUseExpenseAccountId();
                } else if (project.nType == TransactionType.INCOME) {
                    lastUseAccountId = getPrefs().getLastUseIncomeAccountId();
                }

                Account account = null;
                if (lastUseAccountId > 0) {
                    account = AccountDao.find(getBackupDatabase(), lastUseAccountId);
                } else {
                    account = AccountDao.getDefault(getBackupDatabase());
                }
                if (account == null || account.visibility != Visibility.VISIBLE) {
                    project.nAccountId = -1;
                    project.nAccountName = null;
                    this.account = null;
                } else {
                    project.nAccountId = account.id;
                    project.nAccountName = account.name;
                    this.account = account;
                }
            }

        } else {
            // Clearing the field matters because adjustCurrencyAndRate drops the account currency
            // and rate only when account is null.
            project.nAccountId = -1;
            project.nAccountName = null;
            account = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results and results without data are ignored, leaving the form unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ARC_CALCULATOR:
                    if (data != null) {
                        amount = data.getDoubleExtra("value", 0);
                        String currencyCode = data.getStringExtra("currencyCode");
                        // The previous currency is saved before replacing it so
                        // adjustCurrencyAndRate sees the change and looks up every rate again.
                        // adjustAmount then reapplies the type's sign to the returned value.
                        oldCurrencyCode = this.currencyCode;
                        this.currencyCode = currencyCode;
                        adjustAmount(pointer);
                        adjustCurrencyAndRate();
                        refreshView();
                    }
                    break;
                case ARC_ADD_ACCOUNT:
                    if (data != null) {
                        Account account = (Account) data.getSerializableExtra("account");
                        if (account != null) {
                            // The new account is written into the project and then validated by
                            // adjustAccount, which looks it up again and rejects it if it is not
                            // visible.
                            pointer.nAccountId = account.id;
                            pointer.nAccountName = account.name;
                            // balanceTime is in seconds. The posting time is set 10 seconds past
                            // it and converted to milliseconds; for example, 1000 becomes 1010000.
                            datePosted = (account.balanceTime + 10) * 1000L;
                            adjustAccount(pointer);
                            adjustCurrencyAndRate();
                            refreshView();
                        }
                    }
                    break;
                case ARC_ADD_ACCOUNT_OUT:
                    if (data != null) {
                        Account outAccount = (Account) data.getSerializableExtra("account");
                        if (outAccount != null) {
                            pointer.nOutAccountId = outAccount.id;
                            pointer.nOutAccountName = outAccount.name;
                            // Same rule as for the single account: the new out account's balance
                            // time plus 10 seconds, in milliseconds, becomes the posting time.
                            datePosted = (outAccount.balanceTime + 10) * 1000L;
                            adjustTransferOutAccount(pointer);
                            adjustCurrencyAndRate();
                            refreshView();
                        }
                    }
                    break;
                case ARC_ADD_ACCOUNT_IN:
                    if (data != null) {
                        Account inAccount = (Account) data.getSerializableExtra("account");
                        if (inAccount != null) {
                            pointer.nInAccountId = inAccount.id;
                            pointer.nInAccountName = inAccount.name;
                            // Same rule for the in account, so the latest account created here
                            // decides the posting time.
                            datePosted = (inAccount.balanceTime + 10) * 1000L;
                            adjustTransferInAccount(pointer);
                            adjustCurrencyAndRate();
                            refreshView();
                        }
                    }
                    break;
            }
        }

    }

    private void initView() {
        // Location is requested once automatically, and the location view only becomes visible
        // after a fix arrives. addTransaction later reads whatever coordinates and address the
        // view holds.
        locationView = (LocationView) findViewById(R.id.locationView);
        locationView.setContinuous(false);
        locationView.setAutoLocation(true);
        locationView.setOnLocationListener(new LocationView.OnLocationListener() {
            @Override
            public void onLocation(BDLocation location) {
                locationView.setVisibility(View.VISIBLE);
            }
        });

        saveBtn = (Button) findViewById(R.id.save_btn);

        typeLL = (LinearLayout) findViewById(R.id.type_ll);
        typeTV = (TextView) findViewById(R.id.type_tv);
        projectLL = (LinearLayout) findViewById(R.id.project_ll);
        projectTV = (TextView) findViewById(R.id.project_tv);
        amountLL = (LinearLayout) findViewById(R.id.amount_ll);
        amountTV = (TextView) findViewById(R.id.amount_tv);
        baseRateLL = (LinearLayout) findViewById(R.id.base_rate_ll);
        baseRateTV = (TextView) findViewById(R.id.base_rate_tv);
        baseRateDivider = findViewById(R.id.base_rate_divider);
        accountLL = (LinearLayout) findViewById(R.id.account_ll);
        accountTV = (TextView) findViewById(R.id.account_tv);
        accountDivider = findViewById(R.id.account_divider);
        accountRateLL = (LinearLayout) findViewById(R.id.account_rate_ll);
        accountRateTV = (TextView) findViewById(R.id.account_rate_tv);
        accountRateDivider = findViewById(R.id.account_rate_divider);
        categoryLL = (LinearLayout) findViewById(R.id.category_ll);
        dateTV = (TextView) findViewById(R.id.date_tv);
        timeTV = (TextView) findViewById(R.id.time_tv);
        dateLL = (LinearLayout) findViewById(R.id.date_ll);
        timeLL = (LinearLayout) findViewById(R.id.time_ll);

        outAccountLL = (LinearLayout) findViewById(R.id.out_account_ll);
        outAccountTV = (TextView) findViewById(R.id.out_account_tv);
        outAccountDivider = findViewById(R.id.out_account_divider);
        outRateLL = (LinearLayout) findViewById(R.id.out_rate_ll);
        outRateTV = (TextView) findViewById(R.id.out_rate_tv);
        outRateDivider = findViewById(R.id.out_rate_divider);

        inAccountLL = (LinearLayout) findViewById(R.id.in_account_ll);
        inAccountTV = (TextView) findViewById(R.id.in_account_tv);
        inAccountDivider = findViewById(R.id.in_account_divider);
        inRateLL = (LinearLayout) findViewById(R.id.in_rate_ll);
        inRateTV = (TextView) findViewById(R.id.in_rate_tv);
        inRateDivider = findViewById(R.id.in_rate_divider);

        notesLL = (LinearLayout) findViewById(R.id.notes_ll);
        notesTV = (TextView) findViewById(R.id.notes_tv);
        merchantLL = (LinearLayout) findViewById(R.id.merchant_ll);
        merchantTV = (TextView) findViewById(R.id.merchant_tv);


        // Each rate row opens the same editor, labelled source/target currency. Only positive
        // values are stored, so 0 or a negative entry shows a toast and keeps the old rate. A
        // stored value survives account reselection as long as neither currency changes.
        baseRateLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditRateDialog(getResources().getString(R.string.trans_rate_to_base),
                        currencyCode + "/" + baseCurrencyCode, baseRate, new EditValueDialog.OnSetValueLisenter() {
                            @Override
                            public void onSetValue(double value) {
                                if (value > 0) {
                                    baseRate = value;
                                    refreshView();
                                } else {
                                    showToastRes(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });

        accountRateLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditRateDialog(getResources().getString(R.string.trans_rate_to_account),
                        currencyCode + "/" + accountCurrencyCode, accountRate, new EditValueDialog.OnSetValueLisenter() {
                            @Override
                            public void onSetValue(double value) {
                                if (value > 0) {
                                    accountRate = value;
                                    refreshView();
                                } else {
                                    showToastRes(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });

        outRateLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditRateDialog(getResources().getString(R.string.trans_rate_to_out),
                        currencyCode + "/" + outCurrencyCode, outRate, new EditValueDialog.OnSetValueLisenter() {
                            @Override
                            public void onSetValue(double value) {
                                if (value > 0) {
                                    outRate = value;
                                    refreshView();
                                } else {
                                    showToastRes(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });

        inRateLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditRateDialog(getResources().getString(R.string.trans_rate_to_in),
                        currencyCode + "/" + inCurrencyCode, inRate, new EditValueDialog.OnSetValueLisenter() {
                            @Override
                            public void onSetValue(double value) {
                                if (value > 0) {
                                    inRate = value;
                                    refreshView();
                                } else {
                                    showToastRes(R.string.trans_rate_must_more_zero);
                                }
                            }
                        });
            }
        });

        merchantLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMerchantDialog();
            }
        });

        notesLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotesDialog();
            }
        });

        amountLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calculator is started with the absolute amount and the current currency, and
                // its result arrives in onActivityResult under ARC_CALCULATOR.
                PageRouter.jumpToCalculatorForResult(AddTransactionActivity.this, ARC_CALCULATOR,
                        Math.abs(amount), Currencies.getCurrency(getApplicationContext(), currencyCode), true);
            }
        });

        typeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTypesDialog();
            }
        });
        accountLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountDialog(ACCOUNT_DIALOG_ACCOUNT);
            }
        });
        outAccountLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountDialog(ACCOUNT_DIALOG_OUT);
            }
        });
        inAccountLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAccountDialog(ACCOUNT_DIALOG_IN);
            }
        });

        projectLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProjectDialog();
            }
        });
        dateLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });

        // The click is bound to the time text rather than timeLL, whose visibility also covers the
        // date part toggled in adjustAttrViews.
        timeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimeDialog();
            }
        });

        // Saving proceeds only when checkAddEnabled passes. addTransaction disables this button
        // until the response handler enables it again.
        saveBtn.setOnClickListener(new OnIntervalClickListener() {
            @Override
            public void onIntervalClick(View v) {
                if (checkAddEnabled()) {
                    addTransaction();
                }
            }
        });

        categoryLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCategoryDialog();
            }
        });
        // categoryTV is bound here, before refreshView first writes to it.
        categoryTV = (TextView) findViewById(R.id.category_tv);

        // Row visibility is applied once here from attrs. Afterwards, the type-dependent account
        // rows are set again by switchView on every refresh.
        adjustAttrViews();
    }

    private void adjustAttrViews() {
        // 分类
        if (attrs.contains(TransactionAttr.CATEGORY)) {
            categoryLL.setVisibility(View.VISIBLE);
            findViewById(R.id.category_divider).setVisibility(View.VISIBLE);
        } else {
            categoryLL.setVisibility(View.GONE);
            findViewById(R.id.category_divider).setVisibility(View.GONE);
        }

        // 项目
        if (attrs.contains(TransactionAttr.PROJECT)) {
            projectLL.setVisibility(View.VISIBLE);
            findViewById(R.id.project_divider).setVisibility(View.VISIBLE);
        } else {
            projectLL.setVisibility(View.GONE);
            findViewById(R.id.project_divider).setVisibility(View.GONE);
        }

        // 账户
        if (attrs.contains(TransactionAttr.ACCOUNT)) {
            // show*View overrides this account row on every refresh: expense and income apply the
            // same ACCOUNT rule, and transfers hide the row.
            accountLL.setVisibility(View.VISIBLE);
            findViewById(R.id.account_divider).setVisibility(View.VISIBLE);
        } else {
            accountLL.setVisibility(View.GONE);
            findViewById(R.id.account_divider).setVisibility(View.GONE);
        }

        // 时间
        if (attrs.contains(TransactionAttr.TIME) || attrs.contains(TransactionAttr.DATE)) {
            // Date and time share one row. The row shows if either attribute is on, and inside it
            // the date part and the time text toggle separately, so a user may keep only the date.
            timeLL.setVisibility(View.VISIBLE);
            findViewById(R.id.time_divider).setVisibility(View.VISIBLE);

            if (attrs.contains(TransactionAttr.DATE)) {
                dateLL.setVisibility(View.VISIBLE);
            } else {
                dateLL.setVisibility(View.GONE);
            }
            if (attrs.contains(TransactionAttr.TIME)) {
                timeTV.setVisibility(View.VISIBLE);
            } else {
                timeTV.setVisibility(View.GONE);
            }
        } else {
            timeLL.setVisibility(View.GONE);
            findViewById(R.id.time_divider).setVisibility(View.GONE);
        }

        // 备注
        if (attrs.contains(TransactionAttr.NOTE)) {
            notesLL.setVisibility(View.VISIBLE);
            findViewById(R.id.notes_divider).setVisibility(View.VISIBLE);
        } else {
            notesLL.setVisibility(View.GONE);
            findViewById(R.id.notes_divider).setVisibility(View.GONE);
        }

        // 商家
        if (attrs.contains(TransactionAttr.MERCHANT)) {
            merchantLL.setVisibility(View.VISIBLE);
            findViewById(R.id.merchant_divider).setVisibility(View.VISIBLE);
        } else {
            merchantLL.setVisibility(View.GONE);
            findViewById(R.id.merchant_divider).setVisibility(View.GONE);
        }

    }

    /**
     * 是否能添加交易
     */
    private boolean checkAddEnabled() {
        // Only transfers are checked: both ids must be positive and different, so an out id of 3
        // with an in id of 3 is rejected. Expenses and income may be saved without an account or
        // category.
        if (pointer.nType == TransactionType.TRANSFER) {
            if (pointer.nOutAccountId <= 0) {
                showToastRes(R.string.trans_transfer_out_account_not_null);
                return false;
            }
            if (pointer.nInAccountId <= 0) {
                showToastRes(R.string.trans_transfer_in_account_not_null);
                return false;
            }

            if (pointer.nOutAccountId == pointer.nInAccountId) {
                showToastRes(R.string.trans_transfer_can_not_same_account);
                return false;
            }
        }
        return true;
    }

    private void refreshView() {
        // Redraws every field from pointer, amount, datePosted and the rate fields, and must run
        // after any of them changes. It ends with switchView, which decides which account rows are
        // shown.
        amountTV.setText(FormatUtils.formatCurrency(this, amount, 2,
                Currencies.getCurrency(getApplicationContext(), currencyCode).symbol));
        // Income is green, transfers use their own colour, and everything else, including
        // expenses, is black.
        if (pointer.nType == TransactionType.INCOME) {
            amountTV.setTextColor(getResources().getColor(R.color.green));
        } else if (pointer.nType == TransactionType.TRANSFER) {
            amountTV.setTextColor(getResources().getColor(R.color.transaction_transfer_color));
        } else {
            amountTV.setTextColor(getResources().getColor(R.color.black));
        }
        typeTV.setText(pointer.nType.getName(getApplicationContext()));

        if (TextUtils.isEmpty(pointer.nAccountName)) {
            accountTV.setText(R.string.trans_no_accounts);
        } else {
            accountTV.setText(pointer.nAccountName);
        }

        if (TextUtils.isEmpty(pointer.nOutAccountName)) {
            outAccountTV.setText(R.string.trans_no_accounts);
        } else {
            outAccountTV.setText(pointer.nOutAccountName);
        }
        if (TextUtils.isEmpty(pointer.nInAccountName)) {
            inAccountTV.setText(R.string.trans_no_accounts);
        } else {
            inAccountTV.setText(pointer.nInAccountName);
        }

        if (TextUtils.isEmpty(pointer.name)) {
            projectTV.setText(R.string.trans_no_projects);
        } else {
            projectTV.setText(pointer.name);
        }
        if (TextUtils.isEmpty(pointer.nCategoryName)) {
            categoryTV.setText(R.string.trans_no_categories);
        } else {
            categoryTV.setText(pointer.nCategoryName);
        }
        dateTV.setText(FormatUtils.formatYearWeekPost(datePosted, true));
        timeTV.setText(FormatUtils.formatHourMinute(datePosted));

        // The base row is hidden when no base currency is known or it matches the transaction
        // currency. A negative rate shows the failure text instead of a number.
        if (TextUtils.isEmpty(baseCurrencyCode) || currencyCode.equalsIgnoreCase(baseCurrencyCode)) {
            baseRateLL.setVisibility(View.GONE);
            baseRateDivider.setVisibility(View.GONE);
        } else {
            baseRateLL.setVisibility(View.VISIBLE);
            baseRateDivider.setVisibility(View.VISIBLE);
            if (baseRate >= 0) {
                baseRateTV.setText(getRateText(baseCurrencyCode, baseRate));
            } else {
                baseRateTV.setText(R.string.trans_get_rate_failed);
            }

        }

        // These rate texts are only written here; whether their rows are visible is decided in the
        // show*View methods.
        if (!TextUtils.isEmpty(accountCurrencyCode)) {
            if (accountRate >= 0) {
                accountRateTV.setText(getRateText(accountCurrencyCode, accountRate));
            } else {
                accountRateTV.setText(R.string.trans_get_rate_failed);
            }
        }

        if (!TextUtils.isEmpty(outCurrencyCode)) {
            if (outRate >= 0) {
                outRateTV.setText(getRateText(outCurrencyCode, outRate));
            } else {
                outRateTV.setText(R.string.trans_get_rate_failed);
            }
        }

        if (!TextUtils.isEmpty(inCurrencyCode)) {
            if (inRate >= 0) {
                inRateTV.setText(getRateText(inCurrencyCode, inRate));
            } else {
                inRateTV.setText(R.string.trans_get_rate_failed);
            }
        }

        switchView(pointer.nType);
    }

    /**
     * Shows the rate followed by the amount converted at that rate, with the target currency's
     * symbol. For example, an amount of -20 at rate 0.14 also shows -2.8 in the target currency.
     */
    private String getRateText(String currencyCode, double rate) {
        return FormatUtils.formatNumber(rate, 4, 10) + " (" + getResources().getString(R.string.trans_amount_to,
                FormatUtils.formatCurrency(this, amount * rate, 4, 10,
                        Currencies.getCurrency(getApplicationContext(), currencyCode).symbol)) + ")";
    }

    /**
     * Reuses the cached project for this type if there is one; otherwise it asks the DAO for the
     * best match by type, amount and current time. The result is adjusted, cached under its final
     * type and made current. Rates are then recomputed for the accounts it resolved.
     */
    private void point(TransactionType type) {
        Project project = null;
        if (type != null) {
            project = projectMap.get(type.nativeInt);
        }
        if (project == null) {
            project = ProjectDao.getBestMatchProject(getBackupDatabase(), type, amount, System.currentTimeMillis());
        }
        project = adjustProject(project, type);
        // The key comes from the adjusted type, which can differ from the request: with a null
        // type it is the project's own type or expense.
        projectMap.put(project.nType.nativeInt, project);
        pointer = project;

        adjustCurrencyAndRate();
    }

    private void switchView(TransactionType type) {
        // PUBLIC and unknown types throw, so pointer.nType must be expense, income or transfer
        // whenever refreshView runs.
        switch (type) {
            case PUBLIC:
                throw new UnsupportedOperationException("public type is deprecated.");
            case EXPENSE:
                showExpenseView();
                break;
            case INCOME:
                showIncomeView();
                break;
            case TRANSFER:
                showTransferView();
                break;
            default:
                throw new IllegalStateException("unknown type:" + type);
        }
    }

    /**
     * Transfers never show the single account. The out and in rate rows each appear only when that
     * account's currency differs from the transaction currency; for example, a CNY transfer from a
     * USD account shows the out rate.
     */
    private void showTransferView() {
        accountLL.setVisibility(View.GONE);
        accountDivider.setVisibility(View.GONE);

        accountRateLL.setVisibility(View.GONE);
        accountRateDivider.setVisibility(View.GONE);

        outAccountLL.setVisibility(View.VISIBLE);
        outAccountDivider.setVisibility(View.VISIBLE);

        outRateLL.setVisibility(View.VISIBLE);
        outRateDivider.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(outCurrencyCode) || currencyCode.equalsIgnoreCase(outCurrencyCode)) {
            outRateLL.setVisibility(View.GONE);
            outRateDivider.setVisibility(View.GONE);
        }

        inAccountLL.setVisibility(View.VISIBLE);
        inAccountDivider.setVisibility(View.VISIBLE);
        inRateLL.setVisibility(View.VISIBLE);
        inRateDivider.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(inCurrencyCode) || currencyCode.equalsIgnoreCase(inCurrencyCode)) {
            inRateLL.setVisibility(View.GONE);
            inRateDivider.setVisibility(View.GONE);
        }
    }

    /**
     * The account row follows the ACCOUNT attribute, and its rate row also needs an account
     * currency that differs from the transaction currency. All transfer rows are hidden.
     */
    private void showExpenseView() {
        if (attrs.contains(TransactionAttr.ACCOUNT)) {
            accountLL.setVisibility(View.VISIBLE);
            accountDivider.setVisibility(View.VISIBLE);
            accountRateLL.setVisibility(View.VISIBLE);
            accountRateDivider.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(accountCurrencyCode) || currencyCode.equalsIgnoreCase(accountCurrencyCode)) {
                accountRateLL.setVisibility(View.GONE);
                accountRateDivider.setVisibility(View.GONE);
            }
        } else {
            accountLL.setVisibility(View.GONE);
            accountDivider.setVisibility(View.GONE);
            accountRateLL.setVisibility(View.GONE);
            accountRateDivider.setVisibility(View.GONE);
        }
        outAccountLL.setVisibility(View.GONE);
        outAccountDivider.setVisibility(View.GONE);
        outRateLL.setVisibility(View.GONE);
        outRateDivider.setVisibility(View.GONE);

        inAccountLL.setVisibility(View.GONE);
        inAccountDivider.setVisibility(View.GONE);
        inRateLL.setVisibility(View.GONE);
        inRateDivider.setVisibility(View.GONE);
    }

    /**
     * Same visibility rules as the expense view: the single account row follows ACCOUNT and the
     * transfer rows are hidden.
     */
    private void showIncomeView() {
        if (attrs.contains(TransactionAttr.ACCOUNT)) {
            accountLL.setVisibility(View.VISIBLE);
            accountDivider.setVisibility(View.VISIBLE);
            accountRateLL.setVisibility(View.VISIBLE);
            accountRateDivider.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(accountCurrencyCode) || currencyCode.equalsIgnoreCase(accountCurrencyCode)) {
                accountRateLL.setVisibility(View.GONE);
                accountRateDivider.setVisibility(View.GONE);
            }
        } else {
            accountLL.setVisibility(View.GONE);
            accountDivider.setVisibility(View.GONE);

            accountRateLL.setVisibility(View.GONE);
            accountRateDivider.setVisibility(View.GONE);
        }
        outAccountLL.setVisibility(View.GONE);
        outAccountDivider.setVisibility(View.GONE);
        outRateLL.setVisibility(View.GONE);
        outRateDivider.setVisibility(View.GONE);

        inAccountLL.setVisibility(View.GONE);
        inAccountDivider.setVisibility(View.GONE);
        inRateLL.setVisibility(View.GONE);
        inRateDivider.setVisibility(View.GONE);
    }

    /**
     * Builds the request from pointer and the shared fields, sends it, and handles the reply on a
     * UI listener. Attributes the user turned off are sent as -1 or null rather than their hidden
     * values.
     */
    private void addTransaction() {
        AddTransactionRequest req = new AddTransactionRequest(this, getBackupDatabase());
        req.setUserId(getPrefs().getUserId());
        req.setToken(getPrefs().getUserToken());
        req.setAmount(amount);
        req.setCurrencyCode(currencyCode);

        req.setBaseCurrencyCode(baseCurrencyCode);
        req.setBaseRate(baseRate);

        // The project id is taken from pointer even when the project was only renamed or given
        // another project's id through the project dialog.
        if (attrs.contains(TransactionAttr.PROJECT)) {
            req.setProjectId(pointer.id);
        } else {
            req.setProjectId(-1);
        }
        req.setType(pointer.nType);
        if (attrs.contains(TransactionAttr.CATEGORY)) {
            req.setCategoryId(pointer.nCategoryId);
        } else {
            req.setCategoryId(-1);
        }

        // The account rate and currency go with the account only when the account row is enabled;
        // otherwise only the id -1 is set.
        if (attrs.contains(TransactionAttr.ACCOUNT)) {
            req.setAccountId(pointer.nAccountId);

            req.setAccountCurrencyCode(accountCurrencyCode);
            req.setAccountRate(accountRate);
        } else {
            req.setAccountId(-1);
        }

        // Out and in ids, currencies and rates are set only for transfers.
        if (pointer.nType == TransactionType.TRANSFER) {
            req.setOutAccountId(pointer.nOutAccountId);
            req.setInAccountId(pointer.nInAccountId);

            req.setOutCurrencyCode(outCurrencyCode);
            req.setOutRate(outRate);
            req.setInCurrencyCode(inCurrencyCode);
            req.setInRate(inRate);
        }
        // Milliseconds become whole seconds; for example, 1010999 ms is sent as 1010.
        req.setDatePosted((int) (datePosted / 1000));

        req.setLatitude(locationView.getLatitude());
        req.setLongitude(locationView.getLongitude());
        req.setAddress(locationView.getAddress());

        if (attrs.contains(TransactionAttr.NOTE)) {
            req.setNote(notesTV.getText().toString().trim());
        } else {
            req.setNote(null);
        }

        if (attrs.contains(TransactionAttr.MERCHANT)) {
            req.setMerchant(merchantTV.getText().toString().trim());
        } else {
            req.setMerchant(null);
        }

        req.setResponseListener(req.new UIBravevexResponseListener(this) {
            @Override
            protected void onResponse(int resultCode, Transaction result) {
                // Code 200 means success, and 3003 means the user reached their transaction limit,
                // shown with the limit from prefs. Any other code shows an unknown-error toast.
                if (resultCode == 200) {
                    getPersonalizedPrefs().setLastAddTransactionTime(result.createTime * 1000L);
                    StatManager.onEvent(getApplicationContext(), "2001", getString(R.string.stat_event_save_trans));
                    // Statistics count a hit when the saved project matches the one picked at
                    // start, and a miss when it differs and the current project is evaluable. A
                    // hitProjectId of 0 or less skips both.
                    if (hitProjectId > 0) {
                        if (hitProjectId == result.projectId) {
                            StatManager.onEvent(getApplicationContext(), "2003", getString(R.string.stat_event_project_hit_success));
                        } else if (pointer != null && pointer.isEvaluable() && hitProjectId != result.projectId) {
                            StatManager.onEvent(getApplicationContext(), "2002", getString(R.string.stat_event_project_hit_failed));
                        }
                    }
                    // Last-used ids are stored per type only when positive; the adjust methods
                    // read them to prefill the next form.
                    if (pointer.nType == TransactionType.EXPENSE) {
                        if (pointer.nAccountId > 0) {
                            getPrefs().setLastUseExpenseAccountId(pointer.nAccountId);
                        }
                        if (pointer.nCategoryId > 0) {
                            getPrefs().setLastUseExpenseCategoryId(pointer.nCategoryId);
                        }
                    } else if (pointer.nType == TransactionType.INCOME) {
                        if (pointer.nAccountId > 0) {
                            getPrefs().setLastUseIncomeAccountId(pointer.nAccountId);
                        }
                        if (pointer.nCategoryId > 0) {
                            getPrefs().setLastUseIncomeCategoryId(pointer.nCategoryId);
                        }
                    } else if (pointer.nType == TransactionType.TRANSFER) {
                        if (pointer.nOutAccountId > 0) {
                            getPrefs().setLastUseOutAccountId(pointer.nOutAccountId);
                        }
                        if (pointer.nInAccountId > 0) {
                            getPrefs().setLastUseInAccountId(pointer.nInAccountId);
                        }
                        if (pointer.nCategoryId > 0) {
                            getPrefs().setLastUseTransferCategoryId(pointer.nCategoryId);
                        }
                    }

                    CategoryDao.hit(getBackupDatabase(), pointer.nCategoryId);

                    // Either a generated answer based on the creation time or a plain saved toast
                    // is shown, and then the screen closes.
                    if (getPersonalizedPrefs().isOpenBoheEcho()) {
                        ToastUtils.showToast(getApplicationContext(), AnswerUtils.getAnswer(getApplicationContext(), result.createTime * 1000L));
                    } else {
                        showToastRes(R.string.trans_saved);
                    }
                    finish();
                } else if (resultCode == 3003) {
                    showToast(getString(R.string.trans_over_limit, getPrefs().getUserMaxTransactionCount()));
                } else {
                    showToastRes(R.string.app_unkonwn_error);
                }
            }

            @Override
            protected void finallyResponse() {
                // Runs after the response is handled, closing the wait dialog and enabling the
                // button again, which undoes the two calls made just before sending.
                dismissWaitDialog();
                saveBtn.setEnabled(true);
            }
        });

        // The wait dialog and disabled button are set before Transport.send, so the button cannot
        // be tapped again until finallyResponse runs.
        showWaitDialog();
        saveBtn.setEnabled(false);
        Transport.send(req);
    }

    /**
     * A new dialog replaces any previous one. Input is capped at 64 characters and passed through
     * EmojiFilter. The current note prefills it with the cursor at its end, and Done copies the
     * text back into notesTV, which addTransaction reads.
     */
    private void showNotesDialog() {
        if (notesDialog != null) {
            notesDialog.dismiss();
        }
        notesDialog = new EditDialog(this);
        notesDialog.setTitle(R.string.app_notes);
        notesDialog.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64), new EmojiFilter()});
        notesDialog.setText(notesTV.getText());
        notesDialog.setDoneButton(R.string.app_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notesDialog.dismiss();
                notesTV.setText(notesDialog.getInputText());
            }
        });
        String note = notesTV.getText().toString().trim();
        if (!TextUtils.isEmpty(note)) {
            notesDialog.setSelection(notesTV.getText().length());
        }
        notesDialog.show();
    }

    /**
     * 显示商家选择框
     */
    private void showMerchantDialog() {
        // A new dialog is built only when none is showing, so repeated taps do not stack dialogs.
        // The picked merchant's name goes into merchantTV, which addTransaction sends when
        // MERCHANT is enabled.
        if (merchantDialog == null || !merchantDialog.isShowing()) {
            merchantDialog = new MerchantDialog(this, getBackupDatabase());
            merchantDialog.setOnMerchantSelectedListener(new MerchantDialog.OnMerchantSelectedListener() {
                @Override
                public void onMerchantSelected(Merchant merchant) {
                    merchantTV.setText(merchant.name);
                }
            });
            merchantDialog.show();
        }
    }

    /**
     * 显示账户列表框
     *
     * @param dialogType 所属账户操作类型
     */
    private void showAccountDialog(final int dialogType) {
        if (accountListDialog != null) {
            accountListDialog.dismiss();
        }
        accountListDialog = new AccountListDialog(this);
        accountListDialog.setCancelable(true);
        accountListDialog.setCanceledOnTouchOutside(true);
        accountListDialog.setTitle(R.string.app_account);

        // Lists the visible accounts, then an add-account entry last. With no accounts, that
        // entry's text changes to the no-accounts message, but it still opens the add screen.
        List<Account> accounts = AccountDao.getVisibleAccounts(getBackupDatabase());
        AccountListDialog.AccountMenu create = new AccountListDialog.AccountMenu(getString(R.string.app_add_account), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dialogType chooses the request code so onActivityResult knows which slot the new
                // account fills.
                if (dialogType == ACCOUNT_DIALOG_ACCOUNT) {
                    PageRouter.jumpToAccountAddForResult(AddTransactionActivity.this, ARC_ADD_ACCOUNT);
                } else if (dialogType == ACCOUNT_DIALOG_OUT) {
                    PageRouter.jumpToAccountAddForResult(AddTransactionActivity.this, ARC_ADD_ACCOUNT_OUT);
                } else if (dialogType == ACCOUNT_DIALOG_IN) {
                    PageRouter.jumpToAccountAddForResult(AddTransactionActivity.this, ARC_ADD_ACCOUNT_IN);
                }

                accountListDialog.dismiss();
            }
        });
        create.isCreate = true;
        if (accounts == null || accounts.isEmpty()) {
            create.name = getString(R.string.account_no_accounts);
        } else {
            for (int i = 0; i < accounts.size(); ++i) {
                final Account account = accounts.get(i);

                accountListDialog.add(new AccountListDialog.AccountMenu(account.name, account, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id and name are written into pointer and then checked again by the
                        // matching adjust method, which also sets the shared account field. Rates
                        // and the view are then updated.
                        if (dialogType == ACCOUNT_DIALOG_ACCOUNT) {
                            pointer.nAccountId = account.id;
                            pointer.nAccountName = account.name;
                            adjustAccount(pointer);
                        } else if (dialogType == ACCOUNT_DIALOG_OUT) {
                            pointer.nOutAccountId = account.id;
                            pointer.nOutAccountName = account.name;
                            adjustTransferOutAccount(pointer);
                        } else if (dialogType == ACCOUNT_DIALOG_IN) {
                            pointer.nInAccountId = account.id;
                            pointer.nInAccountName = account.name;
                            adjustTransferInAccount(pointer);
                        }
                        adjustCurrencyAndRate();
                        refreshView();
                    }
                }));
            }
        }
        accountListDialog.add(create);

        accountListDialog.show();
    }

    private void showTypesDialog() {
        // Built once and reused. Each choice calls point, which restores the cached project for
        // that type or picks a new one, and then redraws.
        if (typesDialog == null) {
            typesDialog = new ListDialog(this);
            typesDialog.setCanceledOnTouchOutside(true);
            typesDialog.setTitle(R.string.trans_type);
            typesDialog.add(getString(R.string.app_expense), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    point(TransactionType.EXPENSE);
                    refreshView();
                }
            });
            typesDialog.add(getString(R.string.app_income), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    point(TransactionType.INCOME);
                    refreshView();
                }
            });
            typesDialog.add(getString(R.string.app_transfer), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    point(TransactionType.TRANSFER);
                    refreshView();
                }
            });
        }

        typesDialog.show();
    }

    /**
     * 显示日期选择框
     */
    private void showDateDialog() {
        // The calendar starts from datePosted, so picking a date keeps the hour and minute; for
        // example, 14:30 stays 14:30 on the new day. Month numbers follow Calendar, counting from
        // 0, in both directions.
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
        }
        datePickerDialog = new SingleDateDialog(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(datePosted);
        datePickerDialog.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setOnDateSetListener(new SingleDateDialog.OnDateSetListener() {
            @Override
            public void onDateSet(SingleDateDialog view, int year, int monthOfYear, int dayOfMonth) {
                datePickerDialog.dismiss();

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(datePosted);
                calendar.set(year, monthOfYear, dayOfMonth);
                datePosted = calendar.getTimeInMillis();
                dateTV.setText(FormatUtils.formatYearWeekPost(datePosted, true));
            }
        });
        datePickerDialog.show();
    }

    /**
     * 显示时间选择框
     */
    private void showTimeDialog() {
        // Only the hour and minute are replaced, so the chosen date and the existing seconds stay.
        // Only the time text is refreshed, not the whole view.
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
        }

        timePickerDialog = new TimePickerDialog(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(datePosted);
        timePickerDialog.initTime(true, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        timePickerDialog.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                timePickerDialog.dismiss();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(datePosted);
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                datePosted = calendar.getTimeInMillis();
                timeTV.setText(FormatUtils.formatHourMinute(datePosted));
            }
        });
        timePickerDialog.show();
    }

    /**
     * 显示编辑汇率框
     */
    private void showEditRateDialog(String title, String label, double value, EditValueDialog.OnSetValueLisenter lisenter) {

        // A negative value means no rate is known, so the field starts empty instead of showing
        // -1. The listener passed in decides whether the entry is stored.
        if (editRateDialog != null) {
            editRateDialog.dismiss();
        }
        editRateDialog = new EditValueDialog(this);
        editRateDialog.setTitle(title);
        editRateDialog.setLabel(label);
        if (value >= 0) {
            editRateDialog.setValue(value, 4);
        } else {
            editRateDialog.setValue(null);
        }
        editRateDialog.setOnSetValueLisenter(lisenter);
        editRateDialog.show();

    }

    private void showProjectDialog() {
        // Built and loaded once with the amount and current time; later taps only show it again.
        if (projectDialog == null) {
            projectDialog = new ProjectDialog(this, getBackupDatabase());
            projectDialog.setProjectSelectedListener(new ProjectDialog.ProjectListener() {
                @Override
                public void onProjectCreated(Project project) {
                    // A new project only gives its id and name to the current one; the current
                    // accounts and category stay as they are.
                    if (project != null) {
                        pointer.id = project.id;
                        pointer.name = project.name;
                        refreshView();
                    }
                }

                @Override
                public void onProjectSelected(Project project) {
                    if (project != null) {
                        // A project without a type, or of another type, only lends its id and
                        // name, keeping the current type's accounts and category. One of the same
                        // type is cached and passed through point, so its own accounts and
                        // category are validated and applied.
                        if (project.nType == null || project.nType != pointer.nType) {
                            pointer.name = project.name;
                            pointer.id = project.id;
                        } else {
                            projectMap.put(project.nType.nativeInt, project);
                            point(pointer.nType);
                        }
                        refreshView();
                    }
                }

                @Override
                public void onProjectDeleted(Project project) {
                    // When the current project is deleted, its cache entry is dropped and point
                    // picks a new best match for the same type.
                    if (project != null && pointer.id == project.id) {
                        projectMap.remove(pointer.nType.nativeInt);
                        point(pointer.nType);
                        refreshView();
                    }
                }

                @Override
                public void onProjectRename(Project project) {
                    // A rename only matters when it hits the current project, and only its name
                    // changes.
                    if (project != null && pointer.id == project.id) {
                        pointer.name = project.name;
                        refreshView();
                    }
                }
            });
            projectDialog.refresh(amount, System.currentTimeMillis());
        } else {
            projectDialog.show();
        }
    }

    /**
     * 显示选择分类弹出框
     */
    private void showCategoryDialog() {
        if (categoryDialog != null) {
            categoryDialog.dismiss();
        }

        // A new dialog lists categories for the current type and preselects the current category.
        // A pick is written into pointer directly, without the visibility and parent checks of
        // adjustCategory.
        categoryDialog = new CategoryDialog(this, getBackupDatabase(), pointer.nType);
        categoryDialog.setOnCategorySelectedListener(new CategoryDialog.OnCategorySelectedListener() {
            @Override
            public void onCategorySelected(Category category) {
                pointer.nCategoryId = category.id;
                pointer.nCategoryName = category.name;
                refreshView();
            }
        });
        if (pointer.nCategoryId > 0L) {
            categoryDialog.setSelected(pointer.nCategoryId);
        }
        categoryDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Page statistics and location updates start here and stop in onPause, following the
        // screen's visible lifetime.
        StatManager.onPageStart(this, getString(R.string.stat_transaction_step2));
        locationView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatManager.onPageEnd(this, getString(R.string.stat_transaction_step2));
        locationView.onPause();
    }

    @Override
    protected void onDestroy() {
        // The location view is released first. Then each dialog still attached to this activity is
        // dismissed before super.onDestroy, so none outlives its window.
        locationView.onDestroy();
        if (typesDialog != null) {
            typesDialog.dismiss();
        }
        if (accountListDialog != null) {
            accountListDialog.dismiss();
        }
        if (categoryDialog != null) {
            categoryDialog.dismiss();
        }
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
        }
        if (timePickerDialog != null) {
            timePickerDialog.dismiss();
        }
        if (projectDialog != null) {
            projectDialog.dismiss();
        }
        if (notesDialog != null) {
            notesDialog.dismiss();
        }
        if (merchantDialog != null) {
            merchantDialog.dismiss();
        }
        if (editRateDialog != null) {
            editRateDialog.dismiss();
        }
        super.onDestroy();
    }
}
