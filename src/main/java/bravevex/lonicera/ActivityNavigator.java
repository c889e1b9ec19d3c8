/*
 * Launches the app's screens through static helpers that take the caller's Activity or Fragment,
 * so callers never build an Intent themselves. Most helpers create an explicit Intent for one
 * target screen class. They pack their arguments as extras under fixed string keys, which the
 * target must read back under the same names and types. They then start it with startActivity,
 * startActivityForResult or ActivityCompat.startActivity. The class keeps no state of its own;
 * openStatDetailByType and openCategoryStat read the LoniceraApplication singleton's resources and
 * current account book to build a TransactionStat before launching. Calculator launches call
 * overridePendingTransition right after the start call, and a few helpers only delegate to another
 * one here.
 */
package bravevex.lonicera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import bravevex.android.sdk.imagepicker.ImagePickOptions;
import bravevex.lonicera.activity.account.AccountDetailActivity;
import bravevex.lonicera.activity.account.AccountIconActivity;
import bravevex.lonicera.activity.account.AccountTrendActivity;
import bravevex.lonicera.activity.account.AddAccountActivity;
import bravevex.lonicera.activity.account.HiddenAccountListActivity;
import bravevex.lonicera.activity.account.HistoricalBillActivity;
import bravevex.lonicera.activity.accountbook.AccountBookAddActivity;
import bravevex.lonicera.activity.accountbook.AccountBookDetailActivity;
import bravevex.lonicera.activity.accountbook.AccountBookListActivity;
import bravevex.lonicera.activity.accountbook.ChooseTemplateActivity;
import bravevex.lonicera.activity.accountbook.InviteMemberActivity;
import bravevex.lonicera.activity.accountmanagement.AccountManagementActivity;
import bravevex.lonicera.activity.accountmanagement.BindEmailActivity;
import bravevex.lonicera.activity.accountmanagement.LoginSessionActivity;
import bravevex.lonicera.activity.accountmanagement.ModifyPasswordActivity;
import bravevex.lonicera.activity.accountmanagement.UpdateEmailActivity;
import bravevex.lonicera.activity.alert.AlertActivity;
import bravevex.lonicera.activity.backup.AddWebDavActivity;
import bravevex.lonicera.activity.backup.BackupActivity;
import bravevex.lonicera.activity.backup.BackupFileActivity;
import bravevex.lonicera.activity.backup.BackupGroupActivity;
import bravevex.lonicera.activity.backup.BackupSettingActivity;
import bravevex.lonicera.activity.backup.webdav.WebDavBackupFileActivity;
import bravevex.lonicera.activity.backup.webdav.WebDavBackupGroupActivity;
import bravevex.lonicera.activity.backup.webdav.WebDavBackupSettingActivity;
import bravevex.lonicera.activity.budget.BudgetActivity;
import bravevex.lonicera.activity.budget.BudgetAdviceActivity;
import bravevex.lonicera.activity.budget.BudgetDetailActivity;
import bravevex.lonicera.activity.budget.BudgetSelectActivity;
import bravevex.lonicera.activity.budget.BudgetTransferActivity;
import bravevex.lonicera.activity.budget.EditBudgetActivity;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.category.CategoryManageActivity;
import bravevex.lonicera.activity.category.CategoryMoveActivity;
import bravevex.lonicera.activity.crop.CropImageActivity;
import bravevex.lonicera.activity.currency.CurrencyChooserActivity;
import bravevex.lonicera.activity.currency.CurrencyConverterActivity;
import bravevex.lonicera.activity.currency.ExchangeRateActivity;
import bravevex.lonicera.activity.currency.SearchStockActivity;
import bravevex.lonicera.activity.customstat.CashFlowCompDetailActivity;
import bravevex.lonicera.activity.customstat.EditStatActivity;
import bravevex.lonicera.activity.customstat.StatConfigActivity;
import bravevex.lonicera.activity.customstat.StatDetailActivity;
import bravevex.lonicera.activity.cycle.AddCycleTransactionActivity;
import bravevex.lonicera.activity.cycle.CycleTransactionActivity;
import bravevex.lonicera.activity.filter.FilterActivity;
import bravevex.lonicera.activity.fs.FileChooserActivity;
import bravevex.lonicera.activity.fs.FileType;
import bravevex.lonicera.activity.help.AddHelpArticleActivity;
import bravevex.lonicera.activity.help.HelpArticleDetailActivity;
import bravevex.lonicera.activity.help.HelpArticleListActivity;
import bravevex.lonicera.activity.image.ImagePreviewActivity;
import bravevex.lonicera.activity.imp.ImportTemplateActivity;
import bravevex.lonicera.activity.imp.ImportedManageActivity;
import bravevex.lonicera.activity.imp.SelectExcelFileActivity;
import bravevex.lonicera.activity.init.InitActivity;
import bravevex.lonicera.activity.installment.AddInstallmentActivity;
import bravevex.lonicera.activity.installment.InstallmentDetailActivity;
import bravevex.lonicera.activity.installment.InstallmentListActivity;
import bravevex.lonicera.activity.installment.InstallmentPreviewActivity;
import bravevex.lonicera.activity.log.LogDetailActivity;
import bravevex.lonicera.activity.login.LoginActivity;
import bravevex.lonicera.activity.main.HomeConfigActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.merchant.MerchantActivity;
import bravevex.lonicera.activity.message.BookMessageActivity;
import bravevex.lonicera.activity.message.InviteMessageActivity;
import bravevex.lonicera.activity.message.SessionActivity;
import bravevex.lonicera.activity.project.ProjectActivity;
import bravevex.lonicera.activity.repayment.AddRepaymentTransactionActivity;
import bravevex.lonicera.activity.repayment.BlenderListActivity;
import bravevex.lonicera.activity.repayment.RepaymentDetailActivity;
import bravevex.lonicera.activity.repayment.RepaymentListActivity;
import bravevex.lonicera.activity.resetpassword.ResetPasswordConfirmCheckCodeActivity;
import bravevex.lonicera.activity.resetpassword.ResetPasswordCreatePasswordActivity;
import bravevex.lonicera.activity.resetpassword.ResetPasswordGetCheckCodeActivity;
import bravevex.lonicera.activity.resetpassword.ResetPasswordSuccessActivity;
import bravevex.lonicera.activity.saving.DaySavingActivity;
import bravevex.lonicera.activity.saving.MonthSavingActivity;
import bravevex.lonicera.activity.search.BoHeSearchActivity;
import bravevex.lonicera.activity.security.AccountPasswordGuardActivity;
import bravevex.lonicera.activity.security.GesturePasswordGuardActivity;
import bravevex.lonicera.activity.security.GesturePasswordManagerActivity;
import bravevex.lonicera.activity.security.NumericPasswordGuardActivity;
import bravevex.lonicera.activity.security.NumericPasswordManagerActivity;
import bravevex.lonicera.activity.security.SecurityActivity;
import bravevex.lonicera.activity.setting.AboutActivity;
import bravevex.lonicera.activity.setting.BookkeepingReminderActivity;
import bravevex.lonicera.activity.setting.DisplayOptionActivity;
import bravevex.lonicera.activity.setting.OptionActivity;
import bravevex.lonicera.activity.setting.PrivacyActivity;
import bravevex.lonicera.activity.setting.SettingActivity;
import bravevex.lonicera.activity.setting.SyncActivity;
import bravevex.lonicera.activity.setting.UseTermsActivity;
import bravevex.lonicera.activity.setting.VipTermsActivity;
import bravevex.lonicera.activity.signup.SignupGreetActivity;
import bravevex.lonicera.activity.signup.SignupInputEmailActivity;
import bravevex.lonicera.activity.signup.SignupInputPasswordActivity;
import bravevex.lonicera.activity.signup.SignupSubmitActivity;
import bravevex.lonicera.activity.tag.TagActivity;
import bravevex.lonicera.activity.transactions.EditTransactionActivity;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.activity.user.UserProfileActivity;
import bravevex.lonicera.activity.vip.GoogleOrderActivity;
import bravevex.lonicera.activity.vip.OrderActivity;
import bravevex.lonicera.activity.vip.VipMemberActivity;
import bravevex.lonicera.activity.welcome.WelcomeActivity;
import bravevex.lonicera.appwidget.ConfigShortcutActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.sync.ChangeTracker;
import bravevex.lonicera.data.dao.CategoryDao;
import bravevex.lonicera.model.AccountGroup;
import bravevex.lonicera.model.Category;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.HelpArticle;
import bravevex.lonicera.model.Installment;
import bravevex.lonicera.model.PeriodType;
import bravevex.lonicera.model.RecurringTransaction;
import bravevex.lonicera.model.Transaction;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionSubtype;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.model.Transfer;
import bravevex.lonicera.datefilter.ReportConfig;
import bravevex.lonicera.datefilter.range.DateFilter;
import bravevex.lonicera.f.stat.FlowType;
import bravevex.lonicera.f.stat.TransactionStat;
import bravevex.lonicera.assets.AccountBookTemplate;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.TransitionUtils;
import java.io.Serializable;
import bravevex.lonicera.ai.asst.AsstSessionActivity;
import bravevex.lonicera.appactivity.AppActivityDetailActivity;
import bravevex.lonicera.appactivity.AppActivityItem;
import bravevex.lonicera.appactivity.AppActivityRecordListActivity;
import android.content.ComponentName;
import bravevex.lonicera.smallwidget.ColorActivity;
import bravevex.lonicera.smallwidget.WidgetConfigActivity;
import bravevex.lonicera.autoaccounting.PermissionItem;
import bravevex.lonicera.autoaccounting.RequestPermissionActivity;

import java.io.Serializable;
import bravevex.lonicera.activity.archive.ArchivedActivity;
import bravevex.lonicera.activity.savingsplan.AddSavingsPlanActivity;
import bravevex.lonicera.activity.savingsplan.EditFundRecordActivity;
import bravevex.lonicera.activity.savingsplan.FundRecordListActivity;
import bravevex.lonicera.activity.savingsplan.SavingsPlanDetailActivity;
import bravevex.lonicera.model.FundRecord;

/**
 * 转跳页面导航
 */
public class ActivityNavigator {


    /**
     * 打开设置页面
     *
     * @param activity activity
     */
    public static void openSetting(Activity activity) {
        // Carries no extras and no flags, so the settings screen is pushed on top of the caller in
        // the caller's task and Back returns to the caller.
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Like openDisplayOption, this passes nothing, so whatever the options screen shows comes from
     * its own state rather than from this call.
     */
    public static void openOption(Activity activity) {
        Intent intent = new Intent(activity, OptionActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开显示相关设置页面
     *
     * @param activity activity
     */
    public static void openDisplayOption(Activity activity) {
        Intent intent = new Intent(activity, DisplayOptionActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开记账提醒页面
     *
     * @param activity activity
     */
    public static void openBookkeepingReminder(Activity activity) {
        Intent intent = new Intent(activity, BookkeepingReminderActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开备份页面
     *
     * @param activity activity
     */
    public static void openBackup(Activity activity) {
        Intent intent = new Intent(activity, BackupActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开备份分组页面
     *
     * @param activity activity
     */
    public static void openBackupGroup(Activity activity) {
        Intent intent = new Intent(activity, BackupGroupActivity.class);
        activity.startActivity(intent);
    }

    public static void openBackupFile(Activity activity, String id, String name) {
        Intent intent = new Intent(activity, BackupFileActivity.class);
        // The backup group id is a String under the key "id", while many other helpers here put a
        // long under that same key, so the backup file screen must read it with getStringExtra;
        // reading it as a long would return the default.
        intent.putExtra("id", id);
        // The name is forwarded as given; a null name is stored as a null String extra, and
        // getStringExtra on the receiving side then returns null.
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    /**
     * 打开备份设置页面
     *
     * @param activity activity
     */
    public static void openBackupSetting(Activity activity) {
        Intent intent = new Intent(activity, BackupSettingActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开安全设置页面
     *
     * @param activity activity
     */
    public static void openSecurity(Activity activity) {
        Intent intent = new Intent(activity, SecurityActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开关于页面
     *
     * @param activity activity
     */
    public static void openAbout(Activity activity) {
        Intent intent = new Intent(activity, AboutActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开隐私政策页面
     *
     * @param activity activity
     */
    public static void openPrivacy(Activity activity) {
        Intent intent = new Intent(activity, PrivacyActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开使用条款页面
     *
     * @param activity activity
     */
    public static void openUseTerms(Activity activity) {
        Intent intent = new Intent(activity, UseTermsActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开Vip条款页面
     *
     * @param activity activity
     */
    public static void openVipTerms(Activity activity) {
        Intent intent = new Intent(activity, VipTermsActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开同步管理页面
     *
     * @param activity activity
     */
    public static void openSync(Activity activity) {
        Intent intent = new Intent(activity, SyncActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开修改邮箱页面
     *
     * @param activity activity
     */
    public static void openUpdateEmail(Activity activity) {
        Intent intent = new Intent(activity, UpdateEmailActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开绑定邮箱页面
     *
     * @param activity activity
     */
    public static void openBindEmail(Activity activity) {
        Intent intent = new Intent(activity, BindEmailActivity.class);
        activity.startActivity(intent);
    }


    /**
     * 打开修改密码页面
     *
     * @param activity activity
     */
    public static void openModifyPassword(Activity activity) {
        Intent intent = new Intent(activity, ModifyPasswordActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开预警设置页面
     *
     * @param activity activity
     */
    public static void openAlert(Activity activity) {
        Intent intent = new Intent(activity, AlertActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开添加账户页面
     *
     * @param activity activity
     */
    public static void openAddAccount(Activity activity) {
        Intent intent = new Intent(activity, AddAccountActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开选择Excel文件页面
     *
     * @param activity activity
     */
    public static void openSelectExcelFile(Activity activity) {
        Intent intent = new Intent(activity, SelectExcelFileActivity.class);
        activity.startActivity(intent);
    }


    /**
     * 打开添加交易页面
     *
     * @param activity         activity
     * @param value            预填入的金额
     * @param currencyCode     币种code
     * @param isNeedVerifyPswd 是否需要验证密码
     * @param accountId        预填入的交易账户id
     */
    public static void openAddTransactionForAccount(Activity activity, double value, String currencyCode, boolean isNeedVerifyPswd, long accountId) {
        Intent intent = new Intent(activity, AddTransactionActivity.class);
        intent.putExtra("value", value);
        // The currency is passed as its code string here, unlike the calculator helpers, which
        // pass a whole Currency object under the key "currency".
        intent.putExtra("currencyCode", currencyCode);
        // The password flag is stored under "isNeedGuard", not under its parameter name; the
        // calculator result helper uses the same key, so both screens must agree on it.
        intent.putExtra("isNeedGuard", isNeedVerifyPswd);
        // The account id is a long extra, so the receiver must read it with getLongExtra;
        // getIntExtra would not find it and would return its default.
        intent.putExtra("accountId", accountId);
        activity.startActivity(intent);
    }

    /**
     * 打开添加交易页面
     *
     * @param activity         activity
     * @param value            预填入的金额
     * @param currencyCode     币种code
     * @param isNeedVerifyPswd 是否需要验证密码
     * @param copy             带入的拷贝模板交易
     */
    public static void openAddTransactionCopy(Activity activity, double value, String currencyCode, boolean isNeedVerifyPswd, Transaction copy) {
        Intent intent = new Intent(activity, AddTransactionActivity.class);
        intent.putExtra("value", value);
        intent.putExtra("currencyCode", currencyCode);
        intent.putExtra("isNeedGuard", isNeedVerifyPswd);
        // The template transaction goes under "copy"; this is the only difference from
        // openAddTransactionForAccount, which puts "accountId" instead, so the add screen can tell
        // the two launches apart by which key is present.
        intent.putExtra("copy", copy);
        activity.startActivity(intent);
    }

    /**
     * 打开计算器页面
     *
     * @param activity    activity
     * @param value       预填入的金额
     * @param hasNextStep 是否有下一步动作
     */
    public static void openCalculator(Activity activity, double value, boolean hasNextStep) {
        Intent intent = new Intent(activity, CalculatorActivity.class);
        intent.putExtra("value", value);
        // hasNextStep is forwarded unchanged; openAddTransactionForAccount and
        // openAddTransactionCopy carry no such key, so only calculator launches carry it.
        intent.putExtra("hasNextStep", hasNextStep);
        activity.startActivity(intent);
        // overridePendingTransition must run right after startActivity to replace the default
        // animation for this launch; moved before the start call, it would not apply to it. The
        // new screen enters with the bottom-sheet slide-in and the caller leaves with
        // activity_close_enter.
        activity.overridePendingTransition(R.anim.design_bottom_sheet_slide_in, R.anim.activity_close_enter);
    }

    /**
     * 打开计算器页面
     *
     * @param activity    activity
     * @param value       预填入的金额
     * @param hasNextStep 是否有下一步动作
     * @param accountId   预填入的交易账户id
     */
    public static void openCalculatorForAccount(Activity activity, double value, boolean hasNextStep, long accountId) {
        Intent intent = new Intent(activity, CalculatorActivity.class);
        intent.putExtra("value", value);
        intent.putExtra("hasNextStep", hasNextStep);
        // The same extras as openCalculator plus "accountId", so the calculator can tell an
        // account-bound launch from a plain one by whether this key is present.
        intent.putExtra("accountId", accountId);
        activity.startActivity(intent);
        // Same animation pair as openCalculator, kept directly after the start call for the same
        // reason.
        activity.overridePendingTransition(R.anim.design_bottom_sheet_slide_in, R.anim.activity_close_enter);
    }

    /**
     * 打开计算器页面并等待结果
     *
     * @param activity         activity
     * @param requestCode      请求码
     * @param value            预填入的金额
     * @param currency         币种
     * @param isMultiCurrency  是否支持多币种
     * @param isNeedVerifyAuth 是否需要验证密码
     */
    public static void startCalculatorForResult(Activity activity, int requestCode, double value,
                                                Currency currency, boolean isMultiCurrency, boolean isNeedVerifyAuth) {
        Intent intent = new Intent(activity, CalculatorActivity.class);
        intent.putExtra("value", value);
        // A whole Currency object travels here, unlike openAddTransactionForAccount, which passes
        // only a currency code string.
        intent.putExtra("currency", currency);
        // The isNeedVerifyAuth parameter is stored under "isNeedGuard", the same key
        // openAddTransactionForAccount uses, so one reading of that key serves both launch paths.
        intent.putExtra("isNeedGuard", isNeedVerifyAuth);
        intent.putExtra("isMultiCurrency", isMultiCurrency);
        // The result comes back to the caller's onActivityResult tagged with requestCode, so each
        // caller must pick a code it does not use for another request. No "hasNextStep" extra is
        // put, so the calculator sees that key as absent.
        activity.startActivityForResult(intent, requestCode);
        // The animation is applied after startActivityForResult for the same reason as after
        // startActivity; the requestCode flow is not affected by it.
        activity.overridePendingTransition(R.anim.design_bottom_sheet_slide_in, R.anim.activity_close_enter);
    }

    /**
     * 打开复刻创建交易的计算器页面
     *
     * @param activity    activity
     * @param value       金额
     * @param hasNextStep 是否有下一步动作
     * @param copy        复刻模板交易
     */
    public static void openCalculatorCopy(Activity activity, double value, boolean hasNextStep, Transaction copy) {
        Intent intent = new Intent(activity, CalculatorActivity.class);
        intent.putExtra("value", value);
        intent.putExtra("hasNextStep", hasNextStep);
        // Unlike openAddTransactionCopy, this does not pass a currency code or the "isNeedGuard"
        // flag; only value, hasNextStep and the template transaction reach the calculator.
        intent.putExtra("copy", copy);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.design_bottom_sheet_slide_in, R.anim.activity_close_enter);
    }

    /**
     * 打开账户图标选择器
     *
     * @param activity    activity
     * @param requestCode 请求码
     */
    public static void openAccountIconForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AccountIconActivity.class);
        // No extras are sent; the chosen icon returns through onActivityResult under the given
        // requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开计算器页面，需要验证密码
     *
     * @param activity        Activity
     * @param requestCode     请求码
     * @param value           金额
     * @param currency        货币
     * @param isMultiCurrency 是否支持多币种
     */
    public static void openCalculatorMultiCurrencyForResult(Activity activity,
                                                            int requestCode,
                                                            double value,
                                                            Currency currency,
                                                            boolean isMultiCurrency) {
        // Fixes isNeedVerifyAuth to true and forwards the rest. For example, calling it with
        // requestCode 7, value 12.5 and isMultiCurrency true has the same effect as
        // startCalculatorForResult(activity, 7, 12.5, currency, true, true).
        startCalculatorForResult(activity, requestCode, value, currency, isMultiCurrency, true);
    }

    /**
     * 打开分类统计明细页面
     *
     * @param activity       activity
     * @param type           交易类型
     * @param categoryId     类别id
     * @param bookStartYear  年份
     */
    public static void openStatDetailByType(Activity activity,
                                            TransactionType type,
                                            long categoryId,
                                            int bookStartYear) {
        // Builds a statistics config in code and hands it to StatDetailActivity, instead of taking
        // a ready ReportConfig from the caller as openStatDetail does.
        Intent intent = new Intent(activity, StatDetailActivity.class);

        // Reads the default stat names from resources through the application singleton rather
        // than the passed activity, so the strings come from the application's resources.
        String[] array = LoniceraApplication.getInstance().getResources().getStringArray(R.array.stat_config_default_names);
        String[] descArray = LoniceraApplication.getInstance().getResources().getStringArray(R.array.stat_config_default_descs);
        // Index 3 is used for both the name and the description, so both string arrays must hold
        // at least four entries or this line throws ArrayIndexOutOfBoundsException. The remaining
        // constructor arguments are passed unchanged.
        TransactionStat config = new TransactionStat(array[3], descArray[3], 1003, false,
                TransactionStat.DATE_RANGE, TransactionStat.DATE_PERIOD, TransactionStat.CATEGORY);
        // The current account book is dereferenced without a null check, so this helper may only
        // be called once an account book is set.
        AccountBook accountBook = LoniceraApplication.getInstance().getCurrentAccountBook();
        // The start of the range is derived from the requested year together with the book's own
        // year start and month start, so a book whose year does not begin in January gets a range
        // shifted to its own fiscal year.
        long startTime = DateUtils.getFutureMonthOfYearMillis(bookStartYear, accountBook.getYearStart(),
                accountBook.getMonthStart());
        // The end of the range is derived from the same three inputs, so the start and end both
        // follow the same book settings.
        long endTime = DateUtils.getPreviousMonthDayMillisFrom(bookStartYear, accountBook.getYearStart(),
                accountBook.getMonthStart());
        // The two instants are wrapped in a BY_YEAR filter, so the stat screen receives a yearly
        // period rather than a monthly one.
        config.setDatePeriod(new DateFilter(DateFilter.DateType.BY_YEAR, startTime, endTime));
        // The requested category id is written into the config before any child categories are
        // looked up.
        config.setCategoryId(categoryId);

        // 查找当前分类下所有子分类
        List<Category> categories = CategoryDao.listVisibleChildren(LoniceraApplication.getInstance().getDatabase(), categoryId);
        if (categories != null && !categories.isEmpty()) {
            for (int i = 0; i < categories.size(); i++) {
                config.setCategoryId(categories.get(i).id);
            }
        }


        // Only EXPENSE, INCOME and TRANSFER set a flow type here. Any other type, including
        // null, leaves the config's own default in place. openCategoryStat instead falls back to
        // SURPLUS.
        if (type == TransactionType.EXPENSE) {
            config.setFlowType(FlowType.EXPENSE);
        } else if (type == TransactionType.INCOME) {
            config.setFlowType(FlowType.INCOME);
        } else if (type == TransactionType.TRANSFER) {
            config.setFlowType(FlowType.TRANSFER);
        }

        // The config is put under "config", the same key openStatDetail uses, so
        // StatDetailActivity reads a generated config and a caller-supplied one the same way.
        intent.putExtra("config", config);
        // needUpdateConfig is false because this config is built on the spot for one view;
        // openStatDetailDefault instead passes true.
        intent.putExtra("needUpdateConfig", false);
        activity.startActivity(intent);
    }

    /**
     * 打开月度存钱管理页面
     *
     * @param activity Activity
     * @param year     年
     * @param month    月
     */
    public static void openMonthSaving(Activity activity, int year, int month) {
        Intent intent = new Intent(activity, MonthSavingActivity.class);
        // Year and month are forwarded as raw ints with no range check; the receiving screen
        // decides how to interpret them.
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        activity.startActivity(intent);
    }

    /**
     * 打开单日存钱详情页面
     *
     * @param activity Activity
     * @param year     年
     * @param month    月
     * @param day      日
     */
    public static void openDaySaving(Activity activity, int year, int month, int day) {
        Intent intent = new Intent(activity, DaySavingActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        // Adds a "day" key to the same year and month keys that openMonthSaving uses.
        intent.putExtra("day", day);
        activity.startActivity(intent);
    }

    /**
     * 打开预算选择页面
     *
     * @param activity      Activity
     * @param requestCode   请求码
     * @param year          年
     * @param month         月
     * @param otherBudgetId 另一个预算id
     */
    public static void openBudgetSelectForResult(Activity activity, int requestCode, int year, int month, long otherBudgetId) {
        Intent intent = new Intent(activity, BudgetSelectActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        // otherBudgetId is forwarded unchanged as a long; the budget the user picks returns
        // through onActivityResult under requestCode.
        intent.putExtra("otherBudgetId", otherBudgetId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开预算转账页面
     *
     * @param activity Activity
     * @param year     年
     * @param month    月
     * @param fromId   转出预算id
     */
    public static void openBudgetTransfer(Activity activity, int year, int month, long fromId) {
        Intent intent = new Intent(activity, BudgetTransferActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        // The source budget id goes under "fromId"; the year and month keys match those of
        // openBudgetSelectForResult, so both screens can share the same period.
        intent.putExtra("fromId", fromId);
        activity.startActivity(intent);
    }

    /**
     * 打开预算建议页面
     *
     * @param activity    Activity
     * @param requestCode 请求码
     * @param categoryId  分类id
     * @param year        年
     * @param month       月
     */
    public static void openBudgetAdviceForResult(Activity activity, int requestCode, long categoryId, int year, int month) {
        Intent intent = new Intent(activity, BudgetAdviceActivity.class);
        // The category id precedes the period keys, but extras are looked up by key, so the order
        // of these putExtra calls does not matter to the receiver.
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开图像剪切页面
     *
     * @param activity    activity
     * @param requestCode 请求码
     * @param imageUri    图片uri
     * @param cropParams  裁剪参数
     */
    public static void openCropImageForResult(Activity activity, int requestCode, Uri imageUri, ImagePickOptions.CropOptions cropParams) {
        Intent intent = new Intent(activity, CropImageActivity.class);
        // A Uri is Parcelable, so it travels as a Parcelable extra under "imageUri"; the cropped
        // result comes back under requestCode.
        intent.putExtra("imageUri", imageUri);
        // The crop options object is forwarded as given under "cropParams".
        intent.putExtra("cropParams", cropParams);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开币种选择页面
     *
     * @param activity          activity
     * @param requestCode       请求码
     * @param isMultiselect     是否多选
     * @param minSelectCount    最少选择数量
     * @param selectedCurrencys 已选币种列表
     */
    public static void openCurrencyChooserForResult(Activity activity, int requestCode,
                                                    boolean isMultiselect, int minSelectCount, ArrayList<Currency> selectedCurrencys) {
        Intent intent = new Intent(activity, CurrencyChooserActivity.class);
        // The multiselect flag and the minimum count are forwarded as they are; nothing here
        // checks that minSelectCount fits the list already selected.
        intent.putExtra("isMultiselect", isMultiselect);
        intent.putExtra("minSelectCount", minSelectCount);
        // The list goes under "currencies", not under its parameter name, so the chooser must read
        // that key; a null list is stored as a null extra.
        intent.putExtra("currencies", selectedCurrencys);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开币种转换器页面
     *
     * @param activity activity
     */
    public static void openCurrencyConverter(Activity activity) {
        Intent intent = new Intent(activity, CurrencyConverterActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开汇率页面
     *
     * @param activity activity
     */
    public static void openExchangeRate(Activity activity) {
        Intent intent = new Intent(activity, ExchangeRateActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开股票搜索页面，选中的股票在结果的 "stock" 中
     *
     * @param keyword 打开时就搜索的关键字，可以为 null
     */
    public static void selectStock(Activity activity, int requestCode, String keyword) {
        Intent intent = new Intent(activity, SearchStockActivity.class);
        // A null keyword is stored as a null String extra, so the search screen's getStringExtra
        // returns null and it can skip the initial search.
        intent.putExtra("keyword", keyword);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开添加分期页面
     *
     * @param activity  activity
     * @param accountId 账户id
     */
    public static void openAddInstallment(Activity activity, long accountId) {
        Intent intent = new Intent(activity, AddInstallmentActivity.class);
        // The account id is a long under "accountId", the same key the add-transaction and
        // calculator helpers use.
        intent.putExtra("accountId", accountId);
        activity.startActivity(intent);
    }

    /**
     * 打开历史账单页面
     *
     * @param activity  activity
     * @param accountId 账户id
     * @param year      年
     */
    public static void openHistoricalBill(Activity activity, long accountId, int year) {
        Intent intent = new Intent(activity, HistoricalBillActivity.class);
        // The account id is stored under the generic key "id", not "accountId", unlike
        // openAddInstallment and openInstallmentList.
        intent.putExtra("id", accountId);
        intent.putExtra("year", year);
        activity.startActivity(intent);
    }

    /**
     * 打开预算编辑页面
     *
     * @param activity Activity
     * @param budgetId 预算id
     * @param year     年
     * @param month    月
     */
    public static void openEditBudget(Activity activity, long budgetId, int year, int month) {
        Intent intent = new Intent(activity, EditBudgetActivity.class);
        // The budget id also goes under "id", next to the same "year" and "month" keys the other
        // budget screens use.
        intent.putExtra("id", budgetId);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        activity.startActivity(intent);
    }

    /**
     * 打开WebDav备份设置页面
     *
     * @param activity Activity
     * @param id       备份id
     */
    public static void openWebDavBackupSetting(Activity activity, String id) {
        Intent intent = new Intent(activity, WebDavBackupSettingActivity.class);
        // A String id under "id", in contrast to the long ids other helpers put under the same
        // key.
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * 打开WebDav备份文件页面
     *
     * @param activity  Activity
     * @param settingId 设置id
     * @param bookId    帐套id
     * @param name      帐套名称
     */
    public static void openWebDavBackupFile(Activity activity, String settingId, String bookId, String name) {
        Intent intent = new Intent(activity, WebDavBackupFileActivity.class);
        // Three String keys carry the setting id, the book id and the book name; the file screen
        // needs all three to locate the files.
        intent.putExtra("settingId", settingId);
        intent.putExtra("bookId", bookId);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    /**
     * 打开文件选择器
     *
     * @param activity    Activity
     * @param title       标题
     * @param type        类型
     * @param basePath    基础路径
     * @param requestCode 回调请求码
     */
    public static void openFileChooserForResult(Activity activity, String title, FileType type, String basePath, int requestCode) {
        Intent intent = new Intent(activity, FileChooserActivity.class);
        intent.putExtra("title", title);
        // The file type object goes under "type" and the base path under "path", and the chosen
        // file comes back under requestCode.
        intent.putExtra("type", type);
        intent.putExtra("path", basePath);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开WebDav备份管理页面
     *
     * @param activity      Activity
     * @param stid          备份设置id
     * @param isNeedRefresh 是否需要刷新
     */
    public static void openWebDavBackupGroup(Activity activity, String stid, boolean isNeedRefresh) {
        Intent intent = new Intent(activity, WebDavBackupGroupActivity.class);
        // stid is stored under "id", the same key openWebDavBackupGroupById uses, so both helpers
        // open the same screen the same way.
        intent.putExtra("id", stid);
        // Only this helper sends "isNeedRefresh"; openWebDavBackupGroupById leaves it out, so the
        // group screen sees that key as absent there.
        intent.putExtra("isNeedRefresh", isNeedRefresh);
        activity.startActivity(intent);
    }

    /**
     * 打开图片预览页面
     *
     * @param activity         Activity
     * @param paths            图片路径列表
     * @param currentIndex     当前图片下标
     * @param deleteEventName  删除事件名
     * @param transitionView   转场view
     */
    public static void openImagePreview(Activity activity, ArrayList<String> paths, int currentIndex,
                                        String deleteEventName, View transitionView) {
        Intent intent = new Intent(activity, ImagePreviewActivity.class);
        intent.putExtra("paths", paths);
        intent.putExtra("currentIndex", currentIndex);
        // The deletion event name is forwarded as a plain string; this helper does nothing with it
        // besides passing it on.
        intent.putExtra("deleteEventName", deleteEventName);
        // With no view to animate from, the preview opens with a plain startActivity and no
        // shared-element transition.
        if (transitionView == null) {
            activity.startActivity(intent);
        } else {
            // The enter callback is registered before the launch so it is already in place when
            // the transition starts. It links the view's own transition name to the fixed name
            // "shared.element.preview.image".
            TransitionUtils.setEnterCallback(activity, ViewCompat.getTransitionName(transitionView), "shared.element.preview.image");
            // The view's transition name is read here a second time and used as the shared-element
            // key, so the view must carry a transition name for the animation to find its
            // counterpart.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                    activity, transitionView, ViewCompat.getTransitionName(transitionView));
            // ActivityCompat.startActivity is used so the options bundle from
            // makeSceneTransitionAnimation is passed along with the Intent.
            ActivityCompat.startActivity(activity, intent, options.toBundle());
        }
    }

    /**
     * 使用模板方式打开添加页面
     *
     * @param activity Activity
     * @param template 模板
     */
    public static void openAccountBookAddWithTemplate(Activity activity, AccountBookTemplate template) {
        Intent intent = new Intent(activity, AccountBookAddActivity.class);
        // The template is forwarded under "template"; openAccountBookEdit opens the same screen
        // with an "id" extra instead.
        intent.putExtra("template", template);
        activity.startActivity(intent);
    }

    /**
     * 打开添加定时记账页面
     *
     * @param activity Activity
     * @param old      编辑的定时记账
     */
    public static void openAddCycleTransaction(Activity activity, RecurringTransaction old) {
        Intent intent = new Intent(activity, AddCycleTransactionActivity.class);
        // The "old" extra is put only for a non-null record, so hasExtra("old") is false when the
        // caller passes null and true when it passes a record to edit.
        if (old != null) {
            intent.putExtra("old", old);
        }
        activity.startActivity(intent);
    }

    /**
     * 打开帮助文档详情页面
     *
     * @param activity Activity
     * @param old      文档
     */
    public static void openHelpArticleDetail(Activity activity, HelpArticle old) {
        Intent intent = new Intent(activity, HelpArticleDetailActivity.class);
        // With a null article nothing is put, and the detail screen receives no "article" extra at
        // all.
        if (old != null) {
            intent.putExtra("article", old);
        }
        activity.startActivity(intent);
    }

    /**
     * 打开编辑帮助文档页面
     *
     * @param activity     Activity
     * @param old          要编辑的文档
     * @param orderNumber  排序号
     */
    public static void openAddHelpArticle(Activity activity, HelpArticle old, int orderNumber) {
        Intent intent = new Intent(activity, AddHelpArticleActivity.class);
        if (old != null) {
            intent.putExtra("article", old);
        }
        // Unlike the article, the order number is put in every case, even when old is null.
        intent.putExtra("orderNumber", orderNumber);
        activity.startActivity(intent);
    }

    /**
     * 打开分期预览页面
     *
     * @param activity Activity
     * @param in       分期
     */
    public static void openInstallmentPreview(Activity activity, Installment in) {
        Intent intent = new Intent(activity, InstallmentPreviewActivity.class);
        // The installment is put under the key "in" only when it is non-null.
        if (in != null) {
            intent.putExtra("in", in);
        }
        activity.startActivity(intent);
    }

    /**
     * 打开借贷列表页面
     *
     * @param activity Activity
     * @param type     类型
     * @param lid      借贷人id
     */
    public static void openRepaymentList(Activity activity, Transfer.TransferType type, long lid) {
        Intent intent = new Intent(activity, RepaymentListActivity.class);
        if (type != null) {
            // The enum's code field is sent, not the enum itself, so the receiver reads it as the
            // code's type; a null type leaves the key out.
            intent.putExtra("type", type.code);
        }
        // Zero or a negative lid leaves "blenderId" out. For example, lid 0 sends no key, while
        // lid 15 sends blenderId 15.
        if (lid > 0) {
            intent.putExtra("blenderId", lid);
        }
        activity.startActivity(intent);
    }

    /**
     * 打开添加借贷交易页面
     *
     * @param activity Activity
     * @param op       借贷交易类型
     * @param lid      借贷人id
     * @param id       借贷id
     */
    public static void openAddRepaymentTransaction(Activity activity, TransactionSubtype op, long lid, long id) {
        Intent intent = new Intent(activity, AddRepaymentTransactionActivity.class);
        if (op != null) {
            // Only the subtype's code is sent, and only when op is non-null.
            intent.putExtra("subtype", op.code);
        }
        // Both ids are put unconditionally, unlike openRepaymentList, so a 0 here reaches the
        // screen as a real extra with value 0.
        intent.putExtra("blenderId", lid);
        intent.putExtra("repaymentId", id);
        activity.startActivity(intent);
    }

    /**
     * 打开分类管理页面
     *
     * @param activity       Activity
     * @param type           交易类型
     * @param parentCategory 父分类
     */
    public static void openCategoryManageForParent(Activity activity, TransactionType type, long parentCategory) {
        Intent intent = new Intent(activity, CategoryManageActivity.class);
        // Maps the type to a starting page: INCOME gives 1, TRANSFER gives 2, and anything else,
        // including EXPENSE and null, gives 0.
        intent.putExtra("initPage", type == TransactionType.INCOME ? 1 : type == TransactionType.TRANSFER ? 2 : 0);
        // The parent category id is put even when it is 0 or negative; no check is made here.
        intent.putExtra("initParentCategoryId", parentCategory);
        activity.startActivity(intent);
    }

    /**
     * 打开账户统计详情页面
     *
     * @param activity  Activity
     * @param type      类型
     * @param accountId 账户id，大于0时才按账户统计
     * @param year      年
     */
    public static void openCategoryStat(Activity activity, TransactionType type, long accountId, int year) {
        Intent intent = new Intent(activity, StatDetailActivity.class);

        String[] array = LoniceraApplication.getInstance().getResources().getStringArray(R.array.stat_config_default_names);
        String[] descArray = LoniceraApplication.getInstance().getResources().getStringArray(R.array.stat_config_default_descs);
        // Uses index 2 of both string arrays, so they must hold at least three entries. The last
        // argument differs from openStatDetailByType: ACCOUNT here, CATEGORY there.
        TransactionStat config = new TransactionStat(array[2], descArray[2], 1002,
                true, TransactionStat.DATE_RANGE, TransactionStat.DATE_PERIOD, TransactionStat.ACCOUNT);
        // As in openStatDetailByType, the current account book must be set, since it is
        // dereferenced without a check.
        AccountBook accountBook = LoniceraApplication.getInstance().getCurrentAccountBook();
        long startTime = DateUtils.getFutureMonthOfYearMillis(year, accountBook.getYearStart(),
                accountBook.getMonthStart());
        long endTime = DateUtils.getPreviousMonthDayMillisFrom(year, accountBook.getYearStart(),
                accountBook.getMonthStart());
        // The same yearly filter is built from the year and the book's year start and month start
        // as in openStatDetailByType.
        config.setDatePeriod(new DateFilter(DateFilter.DateType.BY_YEAR, startTime, endTime));

        // Zero or a negative id leaves setAccountId uncalled, so the config keeps whatever account
        // setting the TransactionStat constructor gave it.
        if (accountId > 0) {
            config.setAccountId(accountId);
        }

        if (type == TransactionType.EXPENSE) {
            config.setFlowType(FlowType.EXPENSE);
        } else if (type == TransactionType.INCOME) {
            config.setFlowType(FlowType.INCOME);
        } else if (type == TransactionType.TRANSFER) {
            config.setFlowType(FlowType.TRANSFER);
        } else {
            // Every other type, including null, maps to SURPLUS, so this branch always sets some
            // flow type.
            config.setFlowType(FlowType.SURPLUS);
        }

        intent.putExtra("config", config);
        // Passed as false, like openStatDetailByType, because the config exists only for this
        // launch.
        intent.putExtra("needUpdateConfig", false);
        activity.startActivity(intent);
    }

    /**
     * 打开分类转移页面
     *
     * @param activity Activity
     * @param type     类型
     * @param moved    要移动的分类
     * @param parent   父分类
     */
    public static void openCategoryMove(Activity activity, TransactionType type, ArrayList<Category> moved, Category parent) {
        Intent intent = new Intent(activity, CategoryMoveActivity.class);
        // All three values are put without null checks; a null moved list or null parent becomes a
        // null extra under its key.
        intent.putExtra("type", type);
        intent.putExtra("moved", moved);
        intent.putExtra("parent", parent);
        activity.startActivity(intent);
    }

    /**
     * 打开筛选页面
     *
     * @param activity Activity
     * @param old      当前筛选条件
     */
    public static void openFilter(Activity activity, TransactionFilter old) {
        Intent intent = new Intent(activity, FilterActivity.class);
        if (old != null) {
            // The filter goes under the short key "tv", unlike openTransactions and
            // openBoHeSearch, which use "transactionView"; each receiving screen must read its own
            // key.
            intent.putExtra("tv", old);
        }
        activity.startActivity(intent);
    }

    /**
     * 打开账户趋势页
     *
     * @param activity     Activity
     * @param type         账户类型
     * @param mode         年月模式
     * @param startYear    起始年
     * @param startMonth   起始月
     */
    public static void openAccountTrend(Activity activity, AccountGroup type, PeriodType mode, int startYear, int startMonth) {
        Intent intent = new Intent(activity, AccountTrendActivity.class);
        // The account group is passed as the object itself.
        intent.putExtra("accountGroup", type);
        // Only mode.value is sent, not the enum, and mode is dereferenced without a check, so a
        // null mode throws NullPointerException before the screen starts.
        intent.putExtra("dateMode", mode.value);
        intent.putExtra("year", startYear);
        intent.putExtra("month", startMonth);
        activity.startActivity(intent);
    }

    /**
     * 打开统计方案编辑页面
     *
     * @param activity Activity
     * @param old      旧配置
     */
    public static void openEditStat(Activity activity, ReportConfig old) {
        Intent intent = new Intent(activity, EditStatActivity.class);
        // The config is put even when null; the edit screen gets a null extra under "config" in
        // that case.
        intent.putExtra("config", old);
        activity.startActivity(intent);
    }

    /**
     * 打开收支明细页面
     *
     * @param activity             Activity
     * @param incomeConfig         收入配置
     * @param expenseConfig        支出配置
     * @param isNeedUpdateOldStat  是否需要修改旧配置
     */
    public static void openCashFlowCompDetail(Activity activity, ReportConfig incomeConfig, ReportConfig expenseConfig, boolean isNeedUpdateOldStat) {
        Intent intent = new Intent(activity, CashFlowCompDetailActivity.class);
        // The income and expense configs travel under "income" and "expense", and the update flag
        // under the same "needUpdateConfig" key the other stat screens use.
        intent.putExtra("income", incomeConfig);
        intent.putExtra("expense", expenseConfig);
        intent.putExtra("needUpdateConfig", isNeedUpdateOldStat);
        activity.startActivity(intent);
    }

    /**
     * 打开统计详情页面
     *
     * @param activity             Activity
     * @param config               配置参数
     * @param isNeedUpdateOldStat  是否需要更新配置
     * @param localStatName        本地预设统计名称
     */
    public static void openStatDetail(Activity activity, ReportConfig config, boolean isNeedUpdateOldStat, String localStatName) {
        Intent intent = new Intent(activity, StatDetailActivity.class);
        intent.putExtra("config", config);
        // The caller decides whether the detail screen may update the stored config; the two stat
        // builders above send false, and openStatDetailDefault sends true.
        intent.putExtra("needUpdateConfig", isNeedUpdateOldStat);
        // localStatName may be null; openStatDetailDefault passes null, which puts a null String
        // extra.
        intent.putExtra("localStatName", localStatName);
        activity.startActivity(intent);
    }

    /**
     * 打开统计详情页面
     *
     * @param activity Activity
     * @param config   配置参数
     */
    public static void openStatDetailDefault(Activity activity, ReportConfig config) {
        // Delegates with needUpdateConfig true and no local stat name, for configs that already
        // exist and may be updated.
        openStatDetail(activity, config, true, null);
    }

    /**
     * 打开初始化页面
     *
     * @param needLegacy 旧版初始化
     */
    public static void openInit(Activity activity, boolean needLegacy) {
        Intent intent = new Intent(activity, InitActivity.class);
        // The needLegacy flag is forwarded unchanged; the init screen decides which path to run.
        intent.putExtra("needLegacy", needLegacy);
        activity.startActivity(intent);
    }

    /**
     * 打开指定fragment的添加账户页面
     *
     * @param fragment     Fragment
     * @param requestCode  请求码
     */
    public static void openAddAccountForFragmentResult(Fragment fragment, int requestCode) {
        // The fragment must be attached to an activity, because getActivity() is used as the
        // Intent's context and a null context makes the Intent constructor throw.
        Intent intent = new Intent(fragment.getActivity(), AddAccountActivity.class);
        // Started through the fragment, so the result comes back to the fragment's
        // onActivityResult rather than only to the host activity.
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开指定fragment的计算器页面
     *
     * @param fragment        Fragment
     * @param requestCode     请求码
     * @param value           金额
     * @param currency        币种
     * @param isMultiCurrency 是否支持多币种
     */
    public static void openCalculatorForFragment(Fragment fragment, int requestCode, double value,
                                                 Currency currency, boolean isMultiCurrency) {
        Intent intent = new Intent(fragment.getActivity(), CalculatorActivity.class);
        // Unlike startCalculatorForResult, no "isNeedGuard" extra is put, so the calculator sees
        // that key as absent on this path.
        intent.putExtra("value", value);
        intent.putExtra("currency", currency);
        intent.putExtra("isMultiCurrency", isMultiCurrency);
        fragment.startActivityForResult(intent, requestCode);
        // The animation is set on the host activity, because overridePendingTransition belongs to
        // Activity; getActivity() is called again here and must still return the same host.
        fragment.getActivity().overridePendingTransition(R.anim.design_bottom_sheet_slide_in, R.anim.activity_close_enter);
    }

    /**
     * 打开文件选择器
     *
     * @param fragment    Fragment
     * @param title       标题
     * @param type        类型
     * @param basePath    基础路径
     * @param requestCode 回调请求码
     */
    public static void openFileChooserFromFragment(Fragment fragment, String title, FileType type, String basePath, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), FileChooserActivity.class);
        intent.putExtra("title", title);
        // Same extras as openFileChooserForResult; only the caller that receives the result
        // differs.
        intent.putExtra("type", type);
        intent.putExtra("path", basePath);
        // The chosen file comes back to the fragment under requestCode.
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开分类管理页面
     *
     * @param activity Activity
     */
    public static void openCategoryManage(Activity activity) {
        Intent intent = new Intent(activity, CategoryManageActivity.class);
        // No "initPage" extra is put, unlike openCategoryManageForParent, so the screen uses its
        // own starting page.
        activity.startActivity(intent);
    }

    /**
     * 打开商家管理页面
     *
     * @param activity Activity
     */
    public static void openMerchant(Activity activity) {
        Intent intent = new Intent(activity, MerchantActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开项目管理页面
     *
     * @param activity Activity
     */
    public static void openProject(Activity activity) {
        Intent intent = new Intent(activity, ProjectActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开标签管理页面
     *
     * @param activity Activity
     */
    public static void openTag(Activity activity) {
        Intent intent = new Intent(activity, TagActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开账本模板选择页面
     *
     * @param activity Activity
     */
    public static void openChooseTemplate(Activity activity) {
        Intent intent = new Intent(activity, ChooseTemplateActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开账本列表页面
     *
     * @param activity Activity
     */
    public static void openAccountBookList(Activity activity) {
        Intent intent = new Intent(activity, AccountBookListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开用户中心页面
     *
     * @param activity Activity
     */
    public static void openUserProfile(Activity activity) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开导入管理页面
     *
     * @param activity Activity
     */
    public static void openImportedManage(Activity activity) {
        Intent intent = new Intent(activity, ImportedManageActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开数字密码授权页面
     *
     * @param activity    Activity
     * @param requestCode 请求码
     */
    public static void openNumericPasswordManagerForAuth(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, NumericPasswordManagerActivity.class);
        // The AUTH action is sent, and the result returns under requestCode;
        // openNumericPasswordManagerSet opens the same screen with SET and no result.
        intent.putExtra("action", NumericPasswordManagerActivity.PasswordAction.AUTH);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开分期详情页面
     *
     * @param activity Activity
     * @param id       分期id
     */
    public static void openInstallmentDetail(Activity activity, long id) {
        Intent intent = new Intent(activity, InstallmentDetailActivity.class);
        // The installment id is a long under "id".
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * 打开WebDav备份管理页面
     *
     * @param activity 活动页面
     * @param id       备份id
     */
    public static void openWebDavBackupGroupById(Activity activity, String id) {
        Intent intent = new Intent(activity, WebDavBackupGroupActivity.class);
        // Identical to openWebDavBackupGroup except that "isNeedRefresh" is not put.
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * 打开注册欢迎页面
     *
     * @param activity 活动页面
     * @param email    登录邮箱
     * @param password 登录密码
     */
    public static void openSignupGreet(Activity activity, String email, String password) {
        Intent intent = new Intent(activity, SignupGreetActivity.class);
        // Email and password are forwarded as String extras for the next screen to read.
        intent.putExtra("email", email);
        intent.putExtra("password", password);
        activity.startActivity(intent);
    }

    /**
     * 打开注册输入密码页面
     *
     * @param activity 活动页面
     */
    public static void openSignupInputPassword(Activity activity) {
        Intent intent = new Intent(activity, SignupInputPasswordActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开注册提交页面
     *
     * @param activity 活动页面
     */
    public static void openSignupSubmit(Activity activity) {
        Intent intent = new Intent(activity, SignupSubmitActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开重置密码验证验证码页面
     *
     * @param activity 活动页面
     */
    public static void openResetPasswordConfirmCheckCode(Activity activity) {
        Intent intent = new Intent(activity, ResetPasswordConfirmCheckCodeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开重置密码创建新密码页面
     *
     * @param activity 活动页面
     */
    public static void openResetPasswordCreatePassword(Activity activity) {
        Intent intent = new Intent(activity, ResetPasswordCreatePasswordActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开重置密码成功页面
     *
     * @param activity 活动页面
     */
    public static void openResetPasswordSuccess(Activity activity) {
        Intent intent = new Intent(activity, ResetPasswordSuccessActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开交易列表页面
     *
     * @param activity 活动页面
     */
    public static void openTransactions(Activity activity, TransactionFilter tv) {
        Intent intent = new Intent(activity, TransactionsActivity.class);
        // The filter is put even when null; openBoHeSearch skips the key for null instead.
        intent.putExtra("transactionView", tv);
        activity.startActivity(intent);
    }

    /**
     * 打开主页设置页面
     *
     * @param activity 活动页面
     */
    public static void openHomeConfig(Activity activity) {
        Intent intent = new Intent(activity, HomeConfigActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开帮助文档列表页面
     *
     * @param activity 活动页面
     */
    public static void openHelpArticleList(Activity activity) {
        Intent intent = new Intent(activity, HelpArticleListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 回到主页（MainActivity），关闭其上的页面
     *
     * @param activity 活动页面
     */
    public static void openMainClearingTask(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP finishes every activity above an existing MainActivity in the task, and
        // SINGLE_TOP makes that instance receive the Intent in onNewIntent instead of being
        // destroyed and recreated. If no MainActivity is in the task, a new one is started.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * 打开定时记账页面
     *
     * @param activity 活动页面
     */
    public static void openCycleTransaction(Activity activity) {
        Intent intent = new Intent(activity, CycleTransactionActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开邀请成员页面
     *
     * @param activity 活动页面
     * @param bookId   账本id
     */
    public static void openInviteMember(Activity activity, String bookId) {
        Intent intent = new Intent(activity, InviteMemberActivity.class);
        // The book id is a String here, unlike the numeric ids most other screens receive.
        intent.putExtra("bookId", bookId);
        activity.startActivity(intent);
    }

    /**
     * 打开账户管理页面
     *
     * @param activity 活动页面
     */
    public static void openAccountManagement(Activity activity) {
        Intent intent = new Intent(activity, AccountManagementActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开搜索页面
     *
     * @param activity 活动页面
     */
    public static void openBoHeSearch(Activity activity, TransactionFilter tv) {
        Intent intent = new Intent(activity, BoHeSearchActivity.class);
        // The "transactionView" key is put only for a non-null filter, so a plain search opens
        // with no key at all.
        if (tv != null) {
            intent.putExtra("transactionView", tv);
        }
        activity.startActivity(intent);
    }

    /**
     * 打开手势密码授权页面
     *
     * @param activity    活动页面
     * @param requestCode 请求码
     */
    public static void openGesturePasswordManagerForAuth(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, GesturePasswordManagerActivity.class);
        // Same pattern as openNumericPasswordManagerForAuth: the AUTH action with a result
        // returned under requestCode.
        intent.putExtra("action", GesturePasswordManagerActivity.PasswordAction.AUTH);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开分期列表页面
     *
     * @param activity  活动页面
     * @param accountId 账户id
     */
    public static void openInstallmentList(Activity activity, long accountId) {
        Intent intent = new Intent(activity, InstallmentListActivity.class);
        // Reuses the "accountId" key, as openAddInstallment does.
        intent.putExtra("accountId", accountId);
        activity.startActivity(intent);
    }

    /**
     * 打开统计方案管理页面
     *
     * @param activity 活动页面
     */
    public static void openStatConfig(Activity activity) {
        Intent intent = new Intent(activity, StatConfigActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开登录页面
     *
     * @param activity 活动页面
     * @param email    登录邮箱
     */
    public static void openLogin(Activity activity, String email) {
        Intent intent = new Intent(activity, LoginActivity.class);
        // SINGLE_TOP means that if a login screen is already at the top of the task, it receives
        // this Intent in onNewIntent instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The email is put after the flags are set; both end up on the same Intent, so the order
        // of these calls does not matter.
        intent.putExtra("email", email);
        activity.startActivity(intent);
    }

    /**
     * 打开添加账户页面并等待结果
     *
     * @param activity    活动页面
     * @param requestCode 打开页面请求码(startActivityForResult)
     */
    public static void startAddAccountForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AddAccountActivity.class);
        // The same plain launch as openAddAccount, but the new account is reported back under
        // requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开借贷详情页面
     *
     * @param activity     活动页面
     * @param repaymentId  借贷id
     */
    public static void openRepaymentDetail(Activity activity, long repaymentId) {
        Intent intent = new Intent(activity, RepaymentDetailActivity.class);
        // The repayment id is a long under "repaymentId", the same key openAddRepaymentTransaction
        // uses.
        intent.putExtra("repaymentId", repaymentId);
        activity.startActivity(intent);
    }

    /**
     * 打开配置桌面快捷方式页面
     *
     * @param activity     活动页面
     */
    public static void openConfigShortcut(Activity activity) {
        Intent intent = new Intent(activity, ConfigShortcutActivity.class);
        // Plain launch with no extras.
        activity.startActivity(intent);
    }

    /**
     * 打开添加非应收应付账户页面
     *
     * @param activity     活动页面
     */
    public static void openAddNonPayableAccountForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AddAccountActivity.class);
        // The only difference from startAddAccountForResult is this true flag; without it the
        // add-account screen sees the key as absent.
        intent.putExtra("isNotPayableAndReceivable", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开邀请消息页面
     *
     * @param activity     活动页面
     * @param sessionId    对话id
     */
    public static void openInviteMessage(Activity activity, long sessionId) {
        Intent intent = new Intent(activity, InviteMessageActivity.class);
        // The session id is a long under "sessionId", the same key openBookMessage uses.
        intent.putExtra("sessionId", sessionId);
        activity.startActivity(intent);
    }

    /**
     * 打开重置密码获取验证码页面
     *
     * @param activity     活动页面
     * @param email        登录邮箱
     */
    public static void openResetPasswordGetCheckCode(Activity activity, String email) {
        Intent intent = new Intent(activity, ResetPasswordGetCheckCodeActivity.class);
        // The email is forwarded so the reset flow can start with it; a null email becomes a null
        // extra.
        intent.putExtra("email", email);
        activity.startActivity(intent);
    }

    /**
     * 打开隐藏账户列表页面
     *
     * @param activity     活动页面
     */
    public static void openHiddenAccountList(Activity activity) {
        Intent intent = new Intent(activity, HiddenAccountListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开帐本消息页面
     *
     * @param activity     活动页面
     * @param sessionId    对话id
     */
    public static void openBookMessage(Activity activity, long sessionId) {
        Intent intent = new Intent(activity, BookMessageActivity.class);
        // Same key and type as openInviteMessage, but the Intent targets the book message screen.
        intent.putExtra("sessionId", sessionId);
        activity.startActivity(intent);
    }

    /**
     * 打开帐本信息编辑页面
     *
     * @param activity     活动页面
     * @param id           账本id
     */
    public static void openAccountBookEdit(Activity activity, String id) {
        Intent intent = new Intent(activity, AccountBookAddActivity.class);
        // Opens the same AccountBookAddActivity as openAccountBookAddWithTemplate; the presence of
        // the String "id" extra instead of "template" is what separates editing from creating.
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * 打开预算页面
     *
     * @param activity     活动页面
     */
    public static void openBudget(Activity activity) {
        Intent intent = new Intent(activity, BudgetActivity.class);
        activity.startActivity(intent);
    }


    /**
     * 打开编辑交易页面
     *
     * @param activity     活动页面
     * @param id           交易id
     */
    public static void openEditTransaction(Activity activity, long id) {
        Intent intent = new Intent(activity, EditTransactionActivity.class);
        // The transaction id is a long under "id".
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * 打开登录会话页面
     *
     * @param activity     活动页面
     */
    public static void openLoginSession(Activity activity) {
        Intent intent = new Intent(activity, LoginSessionActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开预算详情页面
     *
     * @param activity 活动页面
     * @param id       预算id
     */
    public static void openBudgetDetail(Activity activity, long id) {
        Intent intent = new Intent(activity, BudgetDetailActivity.class);
        // The budget id is a long under "id", the same key openEditBudget uses for the same kind
        // of value.
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * 打开变更日志中一条提交的详情页面
     */
    public static void openLogEdit(Activity activity, int requestCode, ChangeTracker.Commit commit) {
        Intent intent = new Intent(activity, LogDetailActivity.class);
        // The commit object is forwarded under "commit", and the detail screen reports back under
        // requestCode.
        intent.putExtra("commit", commit);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开导入模板页面
     *
     * @param activity 活动页面
     */
    public static void openImportTemplate(Activity activity) {
        Intent intent = new Intent(activity, ImportTemplateActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开交易账户详情页面
     *
     * @param activity 活动页面
     * @param id       交易账户id
     */
    public static void openAccountDetail(Activity activity, long id) {
        Intent intent = new Intent(activity, AccountDetailActivity.class);
        // The account id goes under "id" here, matching openHistoricalBill.
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * 打开谷歌订单页面
     *
     * @param activity 活动页面
     */
    public static void openGoogleOrder(Activity activity) {
        Intent intent = new Intent(activity, GoogleOrderActivity.class);
        // Plain launch with no extras.
        activity.startActivity(intent);
    }

    /**
     * 打开订单页面
     *
     * @param activity 活动页面
     */
    public static void openOrder(Activity activity) {
        Intent intent = new Intent(activity, OrderActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开会员中心页面
     *
     * @param activity 活动页面
     */
    public static void openVipMember(Activity activity) {
        Intent intent = new Intent(activity, VipMemberActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开账号密码授权页面
     *
     * @param activity 活动页面
     */
    public static void openAccountPasswordGuard(Activity activity) {
        Intent intent = new Intent(activity, AccountPasswordGuardActivity.class);
        // SINGLE_TOP keeps a repeated call from stacking a second guard screen on top of one that
        // is already showing.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * 打开数字密码设置页面
     *
     * @param activity 活动页面
     */
    public static void openNumericPasswordManagerSet(Activity activity) {
        Intent intent = new Intent(activity, NumericPasswordManagerActivity.class);
        // The SET action is sent with a plain startActivity, so no result comes back, unlike the
        // AUTH launch of the same screen.
        intent.putExtra("action", NumericPasswordManagerActivity.PasswordAction.SET);
        activity.startActivity(intent);
    }

    /**
     * 打开数字密码授权页面
     *
     * @param activity 活动页面
     */
    public static void openNumericPasswordGuard(Activity activity) {
        Intent intent = new Intent(activity, NumericPasswordGuardActivity.class);
        // Same single-top rule as openAccountPasswordGuard, applied to the numeric guard.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * 打开手势密码设置页面
     *
     * @param activity 活动页面
     */
    public static void openGesturePasswordManagerSet(Activity activity) {
        Intent intent = new Intent(activity, GesturePasswordManagerActivity.class);
        // Same pattern as openNumericPasswordManagerSet, for the gesture manager.
        intent.putExtra("action", GesturePasswordManagerActivity.PasswordAction.SET);
        activity.startActivity(intent);
    }

    /**
     * 打开手势密码授权页面
     *
     * @param activity 活动页面
     */
    public static void openGesturePasswordGuard(Activity activity) {
        Intent intent = new Intent(activity, GesturePasswordGuardActivity.class);
        // Same single-top rule for the gesture guard screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * 打开添加WebDav页面
     *
     * @param activity 活动页面
     */
    public static void openAddWebDav(Activity activity) {
        Intent intent = new Intent(activity, AddWebDavActivity.class);
        // Plain launch with no extras.
        activity.startActivity(intent);
    }

    /**
     * 打开借贷人列表页面
     *
     * @param activity 活动页面
     */
    public static void openBlenderList(Activity activity) {
        Intent intent = new Intent(activity, BlenderListActivity.class);
        // Plain launch with no extras.
        activity.startActivity(intent);
    }

    /**
     * 打开消息会话页面
     *
     * @param activity 活动页面
     */
    public static void openSession(Activity activity) {
        Intent intent = new Intent(activity, SessionActivity.class);
        // Plain launch; openInviteMessage and openBookMessage are the helpers that pass a
        // "sessionId".
        activity.startActivity(intent);
    }

    /**
     * 打开帐本详情页面
     *
     * @param activity 活动页面
     */
    public static void openAccountBookDetail(Activity activity) {
        Intent intent = new Intent(activity, AccountBookDetailActivity.class);
        // No book id is passed, so the detail screen does not get a book from this call.
        activity.startActivity(intent);
    }

    /**
     * 打开欢迎页面
     *
     * @param activity 活动页面
     */
    public static void openWelcome(Activity activity) {
        Intent intent = new Intent(activity, WelcomeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开注册输入邮箱页面
     *
     * @param activity 活动页面
     */
    public static void openSignupInputEmail(Activity activity) {
        Intent intent = new Intent(activity, SignupInputEmailActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开助手会话列表并等待选择的会话
     */
    public static void openSessionSelector(Activity activity, Serializable sessionType, int requestCode) {
        Intent intent = new Intent(activity, AsstSessionActivity.class);
        // sessionType is typed only as Serializable, so any serializable value compiles here; the
        // session screen must cast it back to the type it expects.
        intent.putExtra("sessionType", sessionType);
        // The chosen session returns to the caller under requestCode.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开权限请求页面
     */
    public static void openPermissionRequest(Activity activity, String function, List<PermissionItem> permissions) {
        Intent intent = new Intent(activity, RequestPermissionActivity.class);
        intent.putExtra("function", function);
        // The list is copied into a new ArrayList because putExtra takes a Serializable and the
        // List interface is not one; a null list makes the ArrayList constructor throw
        // NullPointerException.
        intent.putExtra("permissions", new ArrayList<>(permissions));
        activity.startActivity(intent);
    }

    /**
     * 打开颜色选择页面并等待结果，结果是颜色文本 "color"
     */
    public static void openColorPicker(Activity activity, int requestCode, boolean isForBackground, String selectedColor,
                                       int width, int height, int desiredWidth, int desiredHeight) {
        Intent intent = new Intent(activity, ColorActivity.class);
        intent.putExtra("isForBackground", isForBackground);
        // The current color string is forwarded as given; the picked color returns as text under
        // "color", as the method's own comment states.
        intent.putExtra("selectedColor", selectedColor);
        // The four size values are forwarded unchanged as ints, without any check that they are
        // positive.
        intent.putExtra("width", width);
        intent.putExtra("height", height);
        intent.putExtra("desiredWidth", desiredWidth);
        intent.putExtra("desiredHeight", desiredHeight);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开小部件设置页面并等待结果
     */
    public static void openWidgetSettingForResult(Activity activity, int requestCode, ComponentName component) {
        Intent intent = new Intent(activity, WidgetConfigActivity.class);
        // ComponentName is Parcelable, so it travels as a Parcelable extra under "componentName".
        intent.putExtra("componentName", component);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 打开活动详情页面
     */
    public static void openAppActivityDetail(Activity activity, AppActivityItem item) {
        Intent intent = new Intent(activity, AppActivityDetailActivity.class);
        // The item goes under the key "activity", which names the app activity being shown, not an
        // Android Activity.
        intent.putExtra("activity", item);
        activity.startActivity(intent);
    }

    /**
     * 打开已参加的活动记录页面
     */
    public static void openAppActivityRecords(Activity activity) {
        Intent intent = new Intent(activity, AppActivityRecordListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开归档页面
     */
    public static void openArchive(Activity activity, Serializable type) {
        Intent intent = new Intent(activity, ArchivedActivity.class);
        // Like sessionType above, type is only Serializable, so the archive screen must cast it to
        // the kind it expects.
        intent.putExtra("type", type);
        activity.startActivity(intent);
    }

    /**
     * 打开新建存钱计划页面
     */
    public static void openCreateSavingsPlan(Activity activity) {
        Intent intent = new Intent(activity, AddSavingsPlanActivity.class);
        // Plain launch with no extras.
        activity.startActivity(intent);
    }

    /**
     * 打开存钱计划详情
     */
    public static void openSavingsPlanDetail(Activity activity, long id) {
        Intent intent = new Intent(activity, SavingsPlanDetailActivity.class);
        // The plan id is a long under "id".
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * 打开存钱计划某种记录的列表；isAllIn 时列出全部存入记录
     */
    public static void openFundRecordList(Activity activity, long planId, FundRecord.Type type, boolean isAllIn) {
        Intent intent = new Intent(activity, FundRecordListActivity.class);
        intent.putExtra("planId", planId);
        intent.putExtra("type", type);
        // The record type and the isAllIn flag are both sent, so the list screen decides which one
        // takes precedence.
        intent.putExtra("isAllIn", isAllIn);
        activity.startActivity(intent);
    }

    /**
     * 打开存钱记录的编辑页面
     */
    public static void openFundRecord(Activity activity, FundRecord record) {
        Intent intent = new Intent(activity, EditFundRecordActivity.class);
        // One screen serves both editing and adding; openAddFundRecord reaches it through this
        // method with a freshly built record.
        intent.putExtra("record", record);
        activity.startActivity(intent);
    }

    /**
     * 为计划新建一条某种记录
     */
    public static void openAddFundRecord(Activity activity, long planId, FundRecord.Type type) {
        // A new FundRecord is built here; any field not set below keeps whatever the no-argument
        // constructor gives it.
        FundRecord record = new FundRecord();
        record.planId = planId;
        record.type = type;
        // The time is set to the current wall-clock time in milliseconds since the Unix epoch, so
        // the new record is stamped with the moment this method runs.
        record.time = System.currentTimeMillis();
        // Delegates to openFundRecord, so a new record and an existing one reach the edit screen
        // under the same "record" key.
        openFundRecord(activity, record);
    }
}
