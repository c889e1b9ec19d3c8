/*
 * Static helpers that each open one screen: they build an explicit Intent for the target activity
 * class, attach the caller's arguments as named extras, and start it from the given context. No
 * state is kept between calls, so the helpers can be called in any order and from any screen. The
 * ForResult variants use startActivityForResult, so the outcome comes back to the calling
 * activity's onActivityResult under the requestCode the caller supplied. The calculator helpers
 * override the transition animation right after starting. The home, login and passcode-guard
 * routes set flags that affect whether a new instance of the target screen is created. The extra
 * key strings used here must match the keys the target screens read, since a mismatch silently
 * yields default values rather than an error.
 */
package bravevex.lonicera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import bravevex.lonicera.activity.account.AccountActivity;
import bravevex.lonicera.activity.account.AccountDetailActivity;
import bravevex.lonicera.activity.account.AddAccountActivity;
import bravevex.lonicera.activity.alert.AlertActivity;
import bravevex.lonicera.activity.billreminder.BrActivity;
import bravevex.lonicera.activity.billreminder.BrEditActivity;
import bravevex.lonicera.activity.book.ChangeBaseCurrencyActivity;
import bravevex.lonicera.activity.budget.BudgetActivity;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.cashflow.CashFlowActivity;
import bravevex.lonicera.activity.category.CategoryManageActivity;
import bravevex.lonicera.activity.currency.CurrencyChooserActivity;
import bravevex.lonicera.activity.currency.CurrencyConverterActivity;
import bravevex.lonicera.activity.currency.ExchangeRateActivity;
import bravevex.lonicera.activity.fs.FileChooserActivity;
import bravevex.lonicera.activity.fs.FileType;
import bravevex.lonicera.activity.help.HelpArticleListActivity;
import bravevex.lonicera.activity.help.QuestionDetailActivity;
import bravevex.lonicera.activity.home.HomeActivity;
import bravevex.lonicera.activity.importdata.ChooseImportAppActivity;
import bravevex.lonicera.activity.importdata.ImportActivity;
import bravevex.lonicera.activity.launch.LaunchActivity;
import bravevex.lonicera.activity.login.LoginActivity;
import bravevex.lonicera.activity.login.ResetPasswordStep1Activity;
import bravevex.lonicera.activity.login.ResetPasswordStep2Activity;
import bravevex.lonicera.activity.login.ResetPasswordStep3Activity;
import bravevex.lonicera.activity.login.ResetPasswordStep4Activity;
import bravevex.lonicera.activity.login.SignupActivity;
import bravevex.lonicera.activity.search.BoHeSearchActivity;
import bravevex.lonicera.activity.security.NumericPasswordGuardActivity;
import bravevex.lonicera.activity.security.NumericPasswordManagerActivity;
import bravevex.lonicera.activity.security.SecurityActivity;
import bravevex.lonicera.activity.setting.AboutActivity;
import bravevex.lonicera.activity.setting.AdvancedActivity;
import bravevex.lonicera.activity.setting.DataActivity;
import bravevex.lonicera.activity.setting.MainDefaultShowActivity;
import bravevex.lonicera.activity.setting.OptionActivity;
import bravevex.lonicera.activity.setting.OverviewAccountTypeActivity;
import bravevex.lonicera.activity.setting.PrivacyActivity;
import bravevex.lonicera.activity.setting.ReminderTypeActivity;
import bravevex.lonicera.activity.setting.SettingActivity;
import bravevex.lonicera.activity.setting.ToolActivity;
import bravevex.lonicera.activity.setting.TransactionAttrsActivity;
import bravevex.lonicera.activity.setting.UseTermsActivity;
import bravevex.lonicera.activity.summary.SummaryActivity;
import bravevex.lonicera.activity.summary.WeekCategoryActivity;
import bravevex.lonicera.activity.summary.WeekDayActivity;
import bravevex.lonicera.activity.transactions.add.AddTransactionActivity;
import bravevex.lonicera.activity.transactions.EditTransactionActivity;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.activity.trends.CategoryActivity;
import bravevex.lonicera.activity.trends.MonthActivity;
import bravevex.lonicera.activity.trends.NetIncomeActivity;
import bravevex.lonicera.activity.trends.TrendsActivity;
import bravevex.lonicera.bean.Question;
import bravevex.lonicera.data.bean.Account;
import bravevex.lonicera.data.bean.Currencies;
import bravevex.lonicera.data.bean.Currency;
import bravevex.lonicera.data.bean.TransactionType;
import bravevex.lonicera.data.bean.TransactionView;
import bravevex.lonicera.data.importer.ImportApp;

/**
 * 页面路由，集中处理页面之间的跳转、参数传递、跳转后动画等问题
 */
public class PageRouter {

    /**
     * Takes a plain Context rather than an Activity so it can be called from non-activity code;
     * FLAG_ACTIVITY_NEW_TASK is required there, because Android refuses to start an activity from
     * a non-activity context without it.
     */
    public static void jumpToLaunch(Context context) {
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Passes the selection mode, the minimum number of currencies that must be picked and the
     * initial list. An ArrayList resolves to the Serializable overload of putExtra, so every
     * Currency element must be serializable when the intent is marshalled. The picked result
     * returns to the caller's onActivityResult under requestCode.
     */
    public static void jumpToCurrencyChooserForResult(Activity activity, int requestCode, boolean isMultiselect, int minSelectCount,
                                                      ArrayList<Currency> currencies) {
        Intent intent = new Intent(activity, CurrencyChooserActivity.class);
        intent.putExtra("isMultiselect", isMultiselect);
        intent.putExtra("minSelectCount", minSelectCount);
        intent.putExtra("currencies", currencies);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void jumpToCurrencyConverter(Activity activity) {
        Intent intent = new Intent(activity, CurrencyConverterActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToExchangeRate(Activity activity) {
        Intent intent = new Intent(activity, ExchangeRateActivity.class);
        activity.startActivity(intent);
    }

    /**
     * This overload sends no "type" extra, so the chooser receives only a title and a starting
     * path and gets the default value when it asks for a type.
     */
    public static void jumpToFileChooserForResult(Activity activity, String title, String path, int requestCode) {
        Intent intent = new Intent(activity, FileChooserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("path", path);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the overload above, plus a FileType under "type" for the chooser to read.
     */
    public static void jumpToFileChooserForResult(Activity activity, String title, FileType type, String path, int requestCode) {
        Intent intent = new Intent(activity, FileChooserActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        intent.putExtra("path", path);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void jumpToChooseImportApp(Activity activity) {
        Intent intent = new Intent(activity, ChooseImportAppActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Hands the chosen ImportApp to the import screen under "app".
     */
    public static void jumpToImportApp(Activity activity, ImportApp app) {
        Intent intent = new Intent(activity, ImportActivity.class);
        intent.putExtra("app", app);
        activity.startActivity(intent);
    }

    /**
     * title is an int, not text, so the help list must read it with an int getter; stat is also a
     * plain int passed through unchanged.
     */
    public static void jumpToHelp(Activity activity, int title, String content, int stat) {
        Intent intent = new Intent(activity, HelpArticleListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("stat", stat);
        activity.startActivity(intent);
    }

    /**
     * The whole Question object travels in the intent, so the detail screen needs no further
     * lookup to find it.
     */
    public static void jumpToQuestionDetail(Activity activity, Question question) {
        Intent intent = new Intent(activity, QuestionDetailActivity.class);
        intent.putExtra("question", question);
        activity.startActivity(intent);
    }

    /**
     * SINGLE_TOP together with CLEAR_TOP means that if HomeActivity is already in the task, every
     * activity above it is finished and the existing instance receives the intent through
     * onNewIntent rather than being recreated. The "refresh" flag therefore has to be handled on
     * that path as well as at creation. With noAnimation true the switch happens without a
     * transition.
     */
    public static void jumpToHome(Activity activity, boolean noAnimation, boolean refresh) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("refresh", refresh);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (noAnimation) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        activity.startActivity(intent);
    }

    /**
     * overridePendingTransition must come after startActivityForResult to take effect; it makes
     * the calculator slide in from the bottom like a sheet instead of using the default
     * transition.
     */
    public static void jumpToCalculatorForResult(Activity activity, int requestCode, double vaule) {
        Intent intent = new Intent(activity, CalculatorActivity.class);
        intent.putExtra("value", vaule);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.design_bottom_sheet_slide_in, R.anim.activity_close_enter);
    }

    /**
     * Adds a preselected Currency and the isMultiCurrency switch to the plain calculator result
     * route; the result still returns under requestCode.
     */
    public static void jumpToCalculatorForResult(Activity activity, int requestCode, double vaule, Currency currency, boolean isMultiCurrency) {
        Intent intent = new Intent(activity, CalculatorActivity.class);
        intent.putExtra("value", vaule);
        intent.putExtra("currency", currency);
        intent.putExtra("isMultiCurrency", isMultiCurrency);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.design_bottom_sheet_slide_in, R.anim.activity_close_enter);
    }

    /**
     * Unlike the ForResult variants, nothing is returned to the caller here. type and hasNextStep
     * are passed so the calculator can continue the flow on its own. The same slide-in animation
     * is applied.
     */
    public static void jumpToCalculator(Activity activity, TransactionType type, double vaule, boolean hasNextStep) {
        Intent intent = new Intent(activity, CalculatorActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("value", vaule);
        intent.putExtra("hasNextStep", hasNextStep);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.design_bottom_sheet_slide_in, R.anim.activity_close_enter);
    }

    /**
     * Always opens the calculator in TRANSFER mode, with hasNextStep and isMultiCurrency fixed to
     * true. The "outAccount" extra is put even when null. Only a non-null account leads to a
     * currency lookup from its currencyCode: for example an account holding a dollar code yields
     * that Currency under "currency". With a null account no "currency" extra is sent at all. No
     * transition override follows the start, so the default animation is used.
     */
    public static void jumpToTransfer(Activity activity, Account outAccount, double vaule) {
        Intent intent = new Intent(activity, CalculatorActivity.class);
        intent.putExtra("type", TransactionType.TRANSFER);
        intent.putExtra("outAccount", outAccount);
        intent.putExtra("value", vaule);
        intent.putExtra("hasNextStep", true);
        intent.putExtra("isMultiCurrency", true);
        if (outAccount != null) {
            Currency currency = Currencies.getCurrency(activity, outAccount.currencyCode);
            intent.putExtra("currency", currency);
        }
        activity.startActivity(intent);
    }

    /**
     * The currency travels as a code string here, not as a Currency object as in the calculator
     * routes, so the add screen must resolve the code itself.
     */
    public static void jumpToAddTransaction(Activity activity, TransactionType type, double value, String currencyCode) {
        Intent intent = new Intent(activity, AddTransactionActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("value", value);
        intent.putExtra("currencyCode", currencyCode);
        activity.startActivity(intent);
    }

    /**
     * Same as the overload above, plus a source account under "outAccount".
     */
    public static void jumpToAddTransaction(Activity activity, TransactionType type, Account outAccount, double value, String currencyCode) {
        Intent intent = new Intent(activity, AddTransactionActivity.class);
        intent.putExtra("outAccount", outAccount);
        intent.putExtra("type", type);
        intent.putExtra("value", value);
        intent.putExtra("currencyCode", currencyCode);
        activity.startActivity(intent);
    }

    /**
     * id is put as a long, so the edit screen must read it with a long getter; reading it as an
     * int would return the default instead.
     */
    public static void jumpToTransactionEdit(Activity activity, long id) {
        Intent intent = new Intent(activity, EditTransactionActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    /**
     * The TransactionView object decides which transactions the list shows; nothing else is
     * passed.
     */
    public static void jumpToTransactions(Activity activity, TransactionView transactionView) {
        Intent intent = new Intent(activity, TransactionsActivity.class);
        intent.putExtra("transactionView", transactionView);
        activity.startActivity(intent);
    }

    public static void jumpToTrendsCategory(Activity activity) {
        Intent intent = new Intent(activity, CategoryActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToTrendsMonth(Activity activity) {
        Intent intent = new Intent(activity, MonthActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToTrendsNetIncome(Activity activity) {
        Intent intent = new Intent(activity, NetIncomeActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToTrends(Activity activity) {
        Intent intent = new Intent(activity, TrendsActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToBudget(Activity activity) {
        Intent intent = new Intent(activity, BudgetActivity.class);
        activity.startActivity(intent);
    }

    /**
     * year and month are forwarded as raw ints with no range check here, so whatever numbering the
     * caller uses is what the cash-flow screen receives.
     */
    public static void jumpToCashFlow(Activity activity, int year, int month) {
        Intent intent = new Intent(activity, CashFlowActivity.class);
        intent.putExtra("year", year);
        intent.putExtra("month", month);
        activity.startActivity(intent);
    }

    public static void jumpToBr(Activity activity) {
        Intent intent = new Intent(activity, BrActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Reuses the key "id" as a long, as in the transaction and account detail routes.
     */
    public static void jumpToBrEdit(Activity activity, long id) {
        Intent intent = new Intent(activity, BrEditActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    public static void jumpToSetting(Activity activity) {
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToSettingData(Activity activity) {
        Intent intent = new Intent(activity, DataActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The method name speaks of a standard currency, but it opens ChangeBaseCurrencyActivity with
     * no arguments.
     */
    public static void jumpToBookChangeStandardCurrency(Activity activity) {
        Intent intent = new Intent(activity, ChangeBaseCurrencyActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToSettingAdvanced(Activity activity) {
        Intent intent = new Intent(activity, AdvancedActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToSettingOption(Activity activity) {
        Intent intent = new Intent(activity, OptionActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToSettingMainDefaultShow(Activity activity) {
        Intent intent = new Intent(activity, MainDefaultShowActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToSettingOverviewAccountType(Activity activity) {
        Intent intent = new Intent(activity, OverviewAccountTypeActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToSettingTransactionAttrs(Activity activity) {
        Intent intent = new Intent(activity, TransactionAttrsActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToSettingReminderType(Activity activity) {
        Intent intent = new Intent(activity, ReminderTypeActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToSettingSecurity(Activity activity) {
        Intent intent = new Intent(activity, SecurityActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Opens the passcode manager with the SET action only; no other extra is added to the intent.
     */
    public static void jumpToSettingPasscodeSet(Activity activity, String message) {
        Intent intent = new Intent(activity, NumericPasswordManagerActivity.class);
        intent.putExtra("action", NumericPasswordManagerActivity.PasswordAction.SET);
        activity.startActivity(intent);
    }

    /**
     * Same intent as jumpToSettingPasscodeSet, but started for a result, so the caller learns
     * through requestCode whether a passcode was set.
     */
    public static void jumpToSettingPasscodeSetForResult(Activity activity, String message, int requestCode) {
        Intent intent = new Intent(activity, NumericPasswordManagerActivity.class);
        intent.putExtra("action", NumericPasswordManagerActivity.PasswordAction.SET);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Sends the same SET action as the set routes, plus the first entry under "passcode" so the
     * manager can compare it with the second entry.
     */
    public static void jumpToSettingPasscodeConfirm(Activity activity, String passcode) {
        Intent intent = new Intent(activity, NumericPasswordManagerActivity.class);
        intent.putExtra("action", NumericPasswordManagerActivity.PasswordAction.SET);
        intent.putExtra("passcode", passcode);
        activity.startActivity(intent);
    }

    /**
     * Goes to the guard activity rather than the manager. SINGLE_TOP stops a second guard being
     * stacked when one is already on top; the enterAction int is then delivered to it through
     * onNewIntent.
     */
    public static void jumpToSettingPasscodeEnter(Activity activity, int enterAction) {
        Intent intent = new Intent(activity, NumericPasswordGuardActivity.class);
        intent.putExtra("enterAction", enterAction);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Unlike jumpToSettingPasscodeEnter, this opens the manager activity with the AUTH action, and
     * the outcome of the check returns under requestCode.
     */
    public static void jumpToSettingPasscodeEnterForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, NumericPasswordManagerActivity.class);
        intent.putExtra("action", NumericPasswordManagerActivity.PasswordAction.AUTH);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void jumpToSettingAbout(Activity activity) {
        Intent intent = new Intent(activity, AboutActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToSettingTool(Activity activity) {
        Intent intent = new Intent(activity, ToolActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToSettingPrivacy(Activity activity) {
        Intent intent = new Intent(activity, PrivacyActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToSettingUseTerms(Activity activity) {
        Intent intent = new Intent(activity, UseTermsActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToSummary(Activity activity) {
        Intent intent = new Intent(activity, SummaryActivity.class);
        activity.startActivity(intent);
    }

    /**
     * weekStart and weekEnd are longs forwarded unchanged, bounding the week whose spending is
     * grouped by category.
     */
    public static void jumpToWeekCategory(Activity activity, long weekStart, long weekEnd) {
        Intent intent = new Intent(activity, WeekCategoryActivity.class);
        intent.putExtra("weekStart", weekStart);
        intent.putExtra("weekEnd", weekEnd);
        activity.startActivity(intent);
    }

    /**
     * Takes the same two longs under the same keys as jumpToWeekCategory, so a caller can offer
     * both views for one week.
     */
    public static void jumpToWeekDaySpending(Activity activity, long weekStart, long weekEnd) {
        Intent intent = new Intent(activity, WeekDayActivity.class);
        intent.putExtra("weekStart", weekStart);
        intent.putExtra("weekEnd", weekEnd);
        activity.startActivity(intent);
    }

    public static void jumpToAlert(Activity activity) {
        Intent intent = new Intent(activity, AlertActivity.class);
        activity.startActivity(intent);
    }

    /**
     * SINGLE_TOP reuses a login screen already on top; in that case defaultEmail arrives through
     * onNewIntent and not at creation.
     */
    public static void jumpToLogin(Activity activity, String defaultEmail) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("defaultEmail", defaultEmail);
        activity.startActivity(intent);
    }

    /**
     * The sign-up screen gets the same "defaultEmail" key as login, so the address typed on one
     * screen can be carried to the other.
     */
    public static void jumpToLoginSignup(Activity activity, String defaultEmail) {
        Intent intent = new Intent(activity, SignupActivity.class);
        intent.putExtra("defaultEmail", defaultEmail);
        activity.startActivity(intent);
    }

    /**
     * The first reset step takes no arguments; each later step receives the email under "email" so
     * it can be carried through all four steps.
     */
    public static void jumpToLoginResetPasswordStep1(Activity activity) {
        Intent intent = new Intent(activity, ResetPasswordStep1Activity.class);
        activity.startActivity(intent);
    }

    public static void jumpToLoginResetPasswordStep2(Activity activity, String email) {
        Intent intent = new Intent(activity, ResetPasswordStep2Activity.class);
        intent.putExtra("email", email);
        activity.startActivity(intent);
    }

    public static void jumpToLoginResetPasswordStep3(Activity activity, String email) {
        Intent intent = new Intent(activity, ResetPasswordStep3Activity.class);
        intent.putExtra("email", email);
        activity.startActivity(intent);
    }

    public static void jumpToLoginResetPasswordStep4(Activity activity, String email) {
        Intent intent = new Intent(activity, ResetPasswordStep4Activity.class);
        intent.putExtra("email", email);
        activity.startActivity(intent);
    }

    public static void jumpToAccountAdd(Activity activity) {
        Intent intent = new Intent(activity, AddAccountActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The result returns under requestCode, so the caller can react once the new account is saved.
     */
    public static void jumpToAccountAddForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, AddAccountActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The account id is put as a long under "id".
     */
    public static void jumpToAccountDetail(Activity activity, long id) {
        Intent intent = new Intent(activity, AccountDetailActivity.class);
        intent.putExtra("id", id);
        activity.startActivity(intent);
    }

    public static void jumpToAccount(Activity activity) {
        Intent intent = new Intent(activity, AccountActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToSearch(Activity activity) {
        Intent intent = new Intent(activity, BoHeSearchActivity.class);
        activity.startActivity(intent);
    }

    public static void jumpToCategory(Activity activity) {
        Intent intent = new Intent(activity, CategoryManageActivity.class);
        activity.startActivity(intent);
    }

}
