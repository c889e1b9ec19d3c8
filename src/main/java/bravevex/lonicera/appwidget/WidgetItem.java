/*
 * Represents one value a home-screen widget can show: a kind from AppWidgetType, plus an account
 * type or an account for the two kinds that need one. loadAll builds every pickable entry, and
 * toString and parseList carry entries through the widget's stored JSON. loadText fills the title
 * and amount text through getTitle and getFormattedAmount, which calls computeAmount against the
 * application's database and current account book. createIntent picks the screen a tap opens, and
 * createPendingIntent wraps it for the widget. name, amountText and amount are cached on the item
 * until loadText or getFormattedAmount runs again.
 */
package bravevex.lonicera.appwidget;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.activity.account.AccountDetailActivity;
import bravevex.lonicera.activity.budget.BudgetActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.activity.stat.CategoryStatActivity;
import bravevex.lonicera.activity.stat.WeekExpenseStatActivity;
import bravevex.lonicera.activity.transactions.TransactionsActivity;
import bravevex.lonicera.config.AccountBook;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.data.dao.BudgetDao;
import bravevex.lonicera.data.dao.TransactionDao;
import bravevex.lonicera.model.Account;
import bravevex.lonicera.model.AccountBase;
import bravevex.lonicera.bean.AccountType;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;
import bravevex.lonicera.model.TransactionFilter;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.util.CommonUtils;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.MoneyFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 控件中的单条数据
 */
public class WidgetItem extends AccountBase {

    /**
     * 类型，必填
     */
    public AppWidgetType type;

    /**
     * 账户类型（在type=AppWidgetType.ACCOUNT_CATEGORY_TOTAL时有用）
     */
    public AccountType extraAccountType;

    /**
     * 账户（在type=AppWidgetType.ACCOUNT时有用）
     */
    public Account extraAccount;


    /**
     * 最近一次格式化时计算出的金额
     */
    public double amount;

    /**
     * 标题和金额文本，由 loadText 填入
     */
    private String name;
    private String amountText;

    /**
     * Skips the null checks of the public constructors. Only parseList uses it, and parseList
     * drops the item if reading its type fails.
     */
    private WidgetItem() {

    }

    /**
     * Nothing here stops ACCOUNT or ACCOUNT_CATEGORY_TOTAL from being passed without their extra;
     * isValid then reports such an item as invalid.
     */
    public WidgetItem(AppWidgetType type) {
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }
        this.type = type;
    }

    public WidgetItem(AppWidgetType type, Account extraAccount) {
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }
        if (extraAccount == null) {
            throw new IllegalArgumentException("extraAccount is null.");
        }
        this.type = type;
        this.extraAccount = extraAccount;
    }

    public WidgetItem(AppWidgetType type, AccountType extraAccountType) {
        if (type == null) {
            throw new IllegalArgumentException("type is null.");
        }
        if (extraAccountType == null) {
            throw new IllegalArgumentException("extraAccountType is null.");
        }
        this.type = type;
        this.extraAccountType = extraAccountType;
    }

    /**
     * Builds the pick list in a fixed order. First comes every kind that needs no extra, in enum
     * order. Then, for each account type, comes its total entry followed by one entry per visible
     * account of that type.
     */
    public static List<WidgetItem> loadAll(SQLiteDatabase db) {
        List<WidgetItem> result = new ArrayList<>();
        for (AppWidgetType type : AppWidgetType.values()) {
            if (type == AppWidgetType.ACCOUNT || type == AppWidgetType.ACCOUNT_CATEGORY_TOTAL) {
                continue;
            }
            result.add(new WidgetItem(type));
        }
        for (AccountType accountType : AccountType.values()) {
            result.add(new WidgetItem(AppWidgetType.ACCOUNT_CATEGORY_TOTAL, accountType));
            List<Account> accounts = AccountDao.listVisibleByType(db, accountType);
            // An account type with no visible accounts still keeps the total entry added just
            // above.
            if (accounts == null || accounts.isEmpty()) {
                continue;
            }
            for (int i = 0; i < accounts.size(); i++) {
                result.add(new WidgetItem(AppWidgetType.ACCOUNT, accounts.get(i)));
            }
        }

        return result;
    }

    /**
     * 同 loadAll(SQLiteDatabase)，并填入每项的标题和金额文本
     */
    public static List<WidgetItem> loadAll(Context context) {
        // Each loadText call runs its own database queries, so the cost grows with the number of
        // accounts listed.
        List<WidgetItem> items = loadAll(LoniceraApplication.from(context).getDatabase());
        for (WidgetItem item : items) {
            item.loadText(context);
        }
        return items;
    }

    /**
     * 算出标题和金额文本，之后由 getName 和 getAmountText 取得
     */
    public void loadText(Context context) {
        // getName and getAmountText return null until this has run, and they keep the old text
        // after data changes until it is called again.
        name = getTitle(context);
        amountText = getFormattedAmount(context);
    }

    /**
     * 账户项需要账户，账户类型合计项需要账户类型
     */
    public boolean isValid() {
        // For example, an ACCOUNT item with no account, or an ACCOUNT_CATEGORY_TOTAL item with no
        // account type, is invalid. Any other kind is valid once its type is set.
        return type != null && (type != AppWidgetType.ACCOUNT || extraAccount != null)
                && (type != AppWidgetType.ACCOUNT_CATEGORY_TOTAL || extraAccountType != null);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getAmountText() {
        return amountText;
    }

    /**
     * Rebuilds items from the array that toJsonArray produced. A null array gives null, while an
     * array whose entries all fail gives an empty list.
     */
    public static List<WidgetItem> parseList(SQLiteDatabase db, JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return null;
        }
        List<WidgetItem> result = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // Reads each element as a string and parses it, matching toJsonArray, whose elements
            // render as each item's toString JSON. Malformed text throws JSONException here,
            // outside the try, and aborts the whole list.
            JSONObject json = new JSONObject(jsonArray.getString(i));
            WidgetItem item = new WidgetItem();
            try {
                // Any exception while reading this entry is caught below and only this entry is
                // skipped, so one bad entry does not lose the others.
                item.type = AppWidgetType.fromCode(json.getInt("type"));
                if (json.has("extraAccountType")) {
                    item.extraAccountType = AccountType.valueOf(json.getInt("extraAccountType"));
                }
                if (json.has("extraAccountId")) {
                    // Reloads the account from the database by id, so its balance is current as of
                    // parsing. An id with no matching row drops the entry.
                    item.extraAccount = AccountDao.findById(db, json.getLong("extraAccountId"));
                    if (item.extraAccount == null) {
                        continue;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                continue;
            }

            result.add(item);
        }
        return result;
    }

    public static JSONArray toJsonArray(List<WidgetItem> items) {
        // Returns null instead of an empty array when there are no items; getConfigJson checks for
        // emptiness first and so never writes that null.
        if (items == null || items.isEmpty()) {
            return null;
        }
        JSONArray result = new JSONArray();
        for (int i = 0; i < items.size(); i++) {
            // Stores the item object itself. The array's text form uses each item's toString,
            // which is the JSON that parseList reads back.
            result.put(items.get(i));
        }
        return result;
    }

    @Override
    public String getDisplayName(Context context) {
        // Gives the same text as getTitle, computed fresh each time, whereas getName returns the
        // value cached by loadText.
        return getTitle(context);
    }

    /**
     * 获取标题
     */
    public String getTitle(Context context) {
        // ACCOUNT_CATEGORY_TOTAL and ACCOUNT read their extra, so an item that fails isValid
        // throws NullPointerException here. Every other kind maps to a fixed string resource.
        switch (type) {
            case TODAY_EXPENSE:
                return context.getResources().getString(R.string.appwidget_today_expense);
            case TODAY_INCOME:
                return context.getResources().getString(R.string.appwidget_today_income);
            case TODAY_TRANSFER:
                return context.getResources().getString(R.string.appwidget_today_transfer);
            case TODAY_SURPLUS:
                return context.getResources().getString(R.string.appwidget_today_surplus);
            case WEEK_EXPENSE:
                return context.getResources().getString(R.string.appwidget_week_expense);
            case WEEK_INCOME:
                return context.getResources().getString(R.string.appwidget_week_income);
            case WEEK_TRANSFER:
                return context.getResources().getString(R.string.appwidget_week_transfer);
            case WEEK_SURPLUS:
                return context.getResources().getString(R.string.appwidget_week_surplus);
            case MONTH_EXPENSE:
                return context.getResources().getString(R.string.appwidget_month_expense);
            case MONTH_INCOME:
                return context.getResources().getString(R.string.appwidget_month_income);
            case MONTH_TRANSFER:
                return context.getResources().getString(R.string.appwidget_month_transfer);
            case MONTH_SURPLUS:
                return context.getResources().getString(R.string.appwidget_month_surplus);
            case BUDGET_BALANCE:
                return context.getResources().getString(R.string.appwidget_budget_balance);
            case ASSETS_NET:
                return context.getResources().getString(R.string.appwidget_assets_net);
            case ASSETS_TOTAL:
                return context.getResources().getString(R.string.appwidget_assets_total);
            case ASSETS_DEBT:
                return context.getResources().getString(R.string.appwidget_assets_debt);
            case ACCOUNT_CATEGORY_TOTAL:
                return context.getResources().getString(R.string.app_total_amount, extraAccountType.getName(context));
            case ACCOUNT:
                return extraAccount.name;
            default:
                throw new IllegalArgumentException("unknown value:" + type);
        }
    }

    /**
     * 创建点击该小部件时触发的Intent
     *
     * @param context 当次更新上下文
     */
    public PendingIntent createPendingIntent(Context context) {
        Intent intent = createIntent(context);

        // A random request code keeps each PendingIntent distinct. Android matches PendingIntents
        // by intent and request code, not by extras, so with one shared code, FLAG_UPDATE_CURRENT
        // would overwrite the extras of other items.
        return PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 点击该项时打开的界面
     */
    public Intent createIntent(Context context) {
        LoniceraApplication app = LoniceraApplication.from(context);
        AccountBook accountBook = app.getCurrentAccountBook();
        int weekStartDay = accountBook.getDefaultWeekStart(context);
        int monthStartDay = accountBook.getMonthStart();
        int yearStartMonth = accountBook.getYearStart();
        Calendar calendar = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(calendar, accountBook.getMonthStart());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        Intent intent;
        TransactionFilter transactionFilter;
        switch (type) {
            case TODAY_EXPENSE:
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter = new TransactionFilter();
                transactionFilter.name = getTitle(context);
                transactionFilter.type = TransactionType.EXPENSE;
                // These bounds are in milliseconds; computeAmount divides the same bounds by 1000
                // before querying.
                transactionFilter.minDate = DateUtils.getStartOfToday();
                transactionFilter.maxDate = DateUtils.getEndOfToday();
                intent.putExtra("transactionView", transactionFilter);
                break;
            case TODAY_INCOME:
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter = new TransactionFilter();
                transactionFilter.name = getTitle(context);
                transactionFilter.type = TransactionType.INCOME;
                transactionFilter.minDate = DateUtils.getStartOfToday();
                transactionFilter.maxDate = DateUtils.getEndOfToday();
                intent.putExtra("transactionView", transactionFilter);
                break;
            case TODAY_TRANSFER:
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter = new TransactionFilter();
                transactionFilter.name = getTitle(context);
                transactionFilter.type = TransactionType.TRANSFER;
                transactionFilter.minDate = DateUtils.getStartOfToday();
                transactionFilter.maxDate = DateUtils.getEndOfToday();
                intent.putExtra("transactionView", transactionFilter);
                break;
            case TODAY_SURPLUS:
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter = new TransactionFilter();
                transactionFilter.name = getTitle(context);
                // Excludes only transfers, so the list holds both income and expense, the same
                // rows that sumNonTransferAmount totals for this kind.
                transactionFilter.rawWhere = "type!=" + String.valueOf(TransactionType.TRANSFER.code);
                transactionFilter.minDate = DateUtils.getStartOfToday();
                transactionFilter.maxDate = DateUtils.getEndOfToday();
                intent.putExtra("transactionView", transactionFilter);
                break;
            case WEEK_EXPENSE:
                // Week expense opens its own stat screen with no filter, unlike the other week
                // kinds, which open a filtered transaction list.
                intent = new Intent(context, WeekExpenseStatActivity.class);
                break;
            case WEEK_INCOME:
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter = new TransactionFilter();
                transactionFilter.name = getTitle(context);
                transactionFilter.type = TransactionType.INCOME;
                transactionFilter.minDate = DateUtils.getStartOfWeekDay(weekStartDay);
                transactionFilter.maxDate = DateUtils.getWeekDayEndMillis(weekStartDay);
                intent.putExtra("transactionView", transactionFilter);
                break;
            case WEEK_TRANSFER:
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter = new TransactionFilter();
                transactionFilter.name = getTitle(context);
                transactionFilter.type = TransactionType.TRANSFER;
                transactionFilter.minDate = DateUtils.getStartOfWeekDay(weekStartDay);
                transactionFilter.maxDate = DateUtils.getWeekDayEndMillis(weekStartDay);
                intent.putExtra("transactionView", transactionFilter);
                break;
            case WEEK_SURPLUS:
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter = new TransactionFilter();
                transactionFilter.name = getTitle(context);
                transactionFilter.rawWhere = "type!=" + String.valueOf(TransactionType.TRANSFER.code);
                transactionFilter.minDate = DateUtils.getStartOfWeekDay(weekStartDay);
                transactionFilter.maxDate = DateUtils.getWeekDayEndMillis(weekStartDay);
                intent.putExtra("transactionView", transactionFilter);
                break;
            case MONTH_EXPENSE:
                // The monthly expense, income and transfer kinds open the category stat screen,
                // passing the transaction type by its code in the type extra.
                intent = new Intent(context, CategoryStatActivity.class);
                intent.putExtra("type", TransactionType.EXPENSE.code);
                break;
            case MONTH_INCOME:
                intent = new Intent(context, CategoryStatActivity.class);
                intent.putExtra("type", TransactionType.INCOME.code);
                break;
            case MONTH_TRANSFER:
                intent = new Intent(context, CategoryStatActivity.class);
                intent.putExtra("type", TransactionType.TRANSFER.code);
                break;
            case MONTH_SURPLUS:
                intent = new Intent(context, TransactionsActivity.class);
                transactionFilter = new TransactionFilter();
                transactionFilter.name = getTitle(context);
                transactionFilter.rawWhere = "type!=" + String.valueOf(TransactionType.TRANSFER.code);
                // The month runs from the account book's month start day, the same bounds
                // computeAmount uses for the MONTH_ kinds.
                transactionFilter.minDate = DateUtils.getDayStartMillis(monthStartDay);
                transactionFilter.maxDate = DateUtils.getDayEndMillis(monthStartDay);
                intent.putExtra("transactionView", transactionFilter);
                break;
            case BUDGET_BALANCE:
                intent = new Intent(context, BudgetActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing BudgetActivity to the front and
                // removes the activities above it, instead of stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            case ASSETS_NET:
            case ASSETS_TOTAL:
            case ASSETS_DEBT:
            case ACCOUNT_CATEGORY_TOTAL:
                intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // All asset kinds, including per-type totals, open the main screen with
                // initFragment 1 rather than a filtered view.
                intent.putExtra("initFragment", 1);
                break;
            case ACCOUNT:
                intent = new Intent(context, AccountDetailActivity.class);
                // Opens the account's detail screen by id; extraAccount must be set, as isValid
                // requires.
                intent.putExtra("id", extraAccount.id);
                break;
            default:
                throw new IllegalArgumentException("unknown value:" + type);
        }
        return intent;
    }

    /**
     * 格式化金额值（会读取数据库数值，详见{@link #computeAmount(Context)}）
     */
    public String getFormattedAmount(Context context) {
        LoniceraApplication app = LoniceraApplication.from(context);
        String unit;
        // An account item takes its currency code from the account's remark field. Every other
        // kind, including an ACCOUNT item missing its account, uses the current account book's
        // currencyCode.
        if (type == AppWidgetType.ACCOUNT && extraAccount != null) {
            unit = extraAccount.remark;
        } else {
            unit = app.getCurrentAccountBook().currencyCode;
        }
        Currency currency = CurrencyRepository.getByCode(context, unit);
        double amount = computeAmount(context);
        // Caches the raw value on the item as a side effect of formatting.
        this.amount = amount;
        // Formats with two decimal places and the resolved currency's symbol.
        return MoneyFormatter.format(context, amount, 2, currency.symbol);
    }

    /**
     * 计算当前items的对应的金额
     * <p>
     * 数据来自 {@link LoniceraApplication#getDatabase()}和{@link LoniceraApplication#getAccountBook()}
     */
    public double computeAmount(Context context) {
        LoniceraApplication app = LoniceraApplication.from(context);
        SQLiteDatabase db = app.getDatabase();
        AccountBook accountBook = app.getCurrentAccountBook();
        int weekStartDay = accountBook.getDefaultWeekStart(context);
        int monthStartDay = accountBook.getMonthStart();
        int yearStartMonth = accountBook.getYearStart();
        Calendar calendar = Calendar.getInstance();
        // year and month are read after the calendar is set from the month start day; only the
        // BUDGET_BALANCE case uses them.
        DateUtils.setDayOfMonthStart(calendar, accountBook.getMonthStart());
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        double number = 0;
        switch (type) {
            case TODAY_EXPENSE:
                // Converts the bounds from milliseconds to whole seconds for the query. For
                // example, 1,700,000,000,500 ms becomes 1,700,000,000 s, because integer division
                // drops the remainder.
                number = TransactionDao.sumAmountByTypeInRange(db, TransactionType.EXPENSE, (int) (DateUtils.getStartOfToday() / 1000), (int) (DateUtils.getEndOfToday() / 1000));
                break;
            case TODAY_INCOME:
                number = TransactionDao.sumAmountByTypeInRange(db, TransactionType.INCOME, (int) (DateUtils.getStartOfToday() / 1000), (int) (DateUtils.getEndOfToday() / 1000));
                break;
            case TODAY_TRANSFER:
                number = TransactionDao.sumAmountByTypeInRange(db, TransactionType.TRANSFER, (int) (DateUtils.getStartOfToday() / 1000), (int) (DateUtils.getEndOfToday() / 1000));
                break;
            case TODAY_SURPLUS:
                // Surplus kinds sum every transaction that is not a transfer over the range,
                // instead of summing a single type.
                number = TransactionDao.sumNonTransferAmount(db, (int) (DateUtils.getStartOfToday() / 1000), (int) (DateUtils.getEndOfToday() / 1000));
                break;
            case WEEK_EXPENSE:
                number = TransactionDao.sumAmountByTypeInRange(db, TransactionType.EXPENSE, (int) (DateUtils.getStartOfWeekDay(weekStartDay) / 1000), (int) (DateUtils.getWeekDayEndMillis(weekStartDay) / 1000));
                break;
            case WEEK_INCOME:
                number = TransactionDao.sumAmountByTypeInRange(db, TransactionType.INCOME, (int) (DateUtils.getStartOfWeekDay(weekStartDay) / 1000), (int) (DateUtils.getWeekDayEndMillis(weekStartDay) / 1000));
                break;
            case WEEK_TRANSFER:
                number = TransactionDao.sumAmountByTypeInRange(db, TransactionType.TRANSFER, (int) (DateUtils.getStartOfWeekDay(weekStartDay) / 1000), (int) (DateUtils.getWeekDayEndMillis(weekStartDay) / 1000));
                break;
            case WEEK_SURPLUS:
                number = TransactionDao.sumNonTransferAmount(db, (int) (DateUtils.getStartOfWeekDay(weekStartDay) / 1000), (int) (DateUtils.getWeekDayEndMillis(weekStartDay) / 1000));
                break;
            case MONTH_EXPENSE:
                number = TransactionDao.sumAmountByTypeInRange(db, TransactionType.EXPENSE, (int) (DateUtils.getDayStartMillis(monthStartDay) / 1000), (int) (DateUtils.getDayEndMillis(monthStartDay) / 1000));
                break;
            case MONTH_INCOME:
                number = TransactionDao.sumAmountByTypeInRange(db, TransactionType.INCOME, (int) (DateUtils.getDayStartMillis(monthStartDay) / 1000), (int) (DateUtils.getDayEndMillis(monthStartDay) / 1000));
                break;
            case MONTH_TRANSFER:
                number = TransactionDao.sumAmountByTypeInRange(db, TransactionType.TRANSFER, (int) (DateUtils.getDayStartMillis(monthStartDay) / 1000), (int) (DateUtils.getDayEndMillis(monthStartDay) / 1000));
                break;
            case MONTH_SURPLUS:
                number = TransactionDao.sumNonTransferAmount(db, (int) (DateUtils.getDayStartMillis(monthStartDay) / 1000), (int) (DateUtils.getDayEndMillis(monthStartDay) / 1000));
                break;
            case BUDGET_BALANCE:
                // Sums the budget left for the year and month read above. The secondary-category
                // setting from the sync settings is passed through to the query.
                number = BudgetDao.sumLeftAmount(db, year, month, app.getSyncSettings().isSecondaryCategoryOpen());
                break;
            case ASSETS_NET:
                number = AccountDao.totalVisibleBalance(db);
                break;
            case ASSETS_TOTAL:
                number = AccountDao.totalPositiveBalance(db);
                break;
            case ASSETS_DEBT:
                number = AccountDao.totalNegativeBalance(db);
                break;
            case ACCOUNT_CATEGORY_TOTAL:
                number = AccountDao.totalBalanceByType(db, extraAccountType);
                break;
            case ACCOUNT:
                // Uses the balance held on the Account object, not a fresh query, so the value
                // dates from when parseList or loadAll loaded the account.
                number = extraAccount.balance;
                break;
            default:
                throw new IllegalArgumentException("unknown value:" + type);
        }

        return number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        WidgetItem item = (WidgetItem) o;
        // Identity is the kind plus its extras. amount and the cached texts are ignored, so an
        // entry still matches itself after its numbers change.
        return type == item.type && extraAccountType == item.extraAccountType && CommonUtils.equal(extraAccount, item.extraAccount);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping the two consistent.
        return CommonUtils.hash(type, extraAccountType, extraAccount);
    }

    @Override
    public String toString() {
        try {
            JSONObject json = new JSONObject();
            // Writes only the kind code and any extras. parseList reads exactly these keys, and
            // the account is stored by id and reloaded on parse.
            json.put("type", this.type.code);
            if (this.extraAccountType != null) {
                json.put("extraAccountType", this.extraAccountType.nativeInt);
            }
            if (this.extraAccount != null) {
                json.put("extraAccountId", this.extraAccount.id);
            }
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
