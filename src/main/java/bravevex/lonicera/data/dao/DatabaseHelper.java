/*
 * Builds and migrates the SQLite schema of one account-book file. onCreate writes every table at
 * its full current width. onUpgrade instead runs a chain of version steps from v2 to v21, and each
 * step runs only when the stored version is below its number and the target version reaches it.
 * Many tables therefore have two creation helpers: a full one for new files, and a narrower one
 * used mid-upgrade that later ALTER TABLE ADD steps widen, so both paths must end with the same
 * columns. Both paths finish in createLaterTables, which hands the newer feature tables to their
 * own DAO classes.
 */
package bravevex.lonicera.data.dao;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.Calendar;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.ai.asst.AsstMessageDao;
import bravevex.lonicera.ai.asst.AsstSessionDao;
import bravevex.lonicera.model.Visibility;
import bravevex.lonicera.util.DateUtils;
import bravevex.lonicera.util.VersionedDatabaseHelper;
import bravevex.lonicera.data.DatabaseUtils;

/**
 * Holds no fields of its own beyond the log tag. All schema knowledge lives in the create helpers
 * and the guarded upgrade steps, so a schema change usually touches both a full-width create
 * helper and a new upgrade step.
 */
public class DatabaseHelper extends VersionedDatabaseHelper {

    /**
     * Used only as the log tag of the upgrade warning in onUpgrade.
     */
    private static final String TAG = "x";

    /**
     * The version 21 passed to the superclass must move with the newest upgrade step,
     * upgradeAccountIcon, whose guard checks for 21. If this number is raised without a matching
     * step, an upgrade runs no step at all and only repeats createLaterTables. The second
     * superclass argument is passed as null.
     */
    public DatabaseHelper(File file, DatabaseErrorHandler errorHandler) {
        super(file, null, 21, errorHandler);
    }

    /**
     * A new file gets every table in its full form, so none of the ALTER steps in onUpgrade are
     * needed for it. createTables runs first, then createLaterTables adds the DAO-owned tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Uses the full-width helpers, whose columns equal each narrower helper plus every column
        // that later upgrade steps add.
        createTables(db);
        createLaterTables(db);
    }

    /**
     * The synced tables of the later screens (savings plans, groups, fund records, the assistant),
     * made with the others so that the sync finds them in every book before those screens are used.
     */
    private static void createLaterTables(SQLiteDatabase db) {
        SavingsPlanDao.createTables(db);
        GroupDao.createTable(db);
        FundRecordDao.createTable(db);
        AsstSessionDao.createTable(db);
        AsstMessageDao.createTable(db);
    }

    /**
     * For Repayment, Saving, AccountBookConfig and CycleTransaction this picks the variants that
     * already hold the upgrade-added columns (nAccessTime, savingTime, tableName, and the budget
     * and charge columns). Editing one of those tables means keeping its narrow helper, its full
     * helper and the ALTER steps in agreement.
     */
    private void createTables(SQLiteDatabase db) {
        createCategoryTable(db);
        createTagTable(db);
        createTransactionTagTable(db);
        createBillTable(db);
        createProjectTable(db);
        createMerchantTable(db);
        createRepaymentTableWithAccessTime(db);
        createBlenderTable(db);
        createUserTransactionTable(db);
        createSavingTableWithTime(db);
        createAccountTable(db);
        createAccountBookConfigTableWithName(db);
        // Budget's column defaults are computed from the current date and the current book's month
        // start at the moment this runs.
        createBudgetTable(db);

        // TransactionLink and the three installment tables have a single definition, shared with
        // the v10 and v11 upgrade steps.
        createTransactionLinkTable(db);
        createCycleTransactionTableFull(db);
        createInstallmentTable(db);
        createInstallmentPeriodTable(db);
        createInstallmentTransactionTable(db);

        // AttachFile likewise uses the same helper as the v15 step.
        createAttachFileTable(db);
    }

    /**
     * Calls every step in ascending version order; each step decides from its own guard whether to
     * act. For example, upgrading from 12 to 21 makes the v2 to v12 steps return at once, then
     * runs v13 through v21 in turn. The order matters because later steps alter tables that
     * earlier steps create, such as Repayment from v4 being widened by v16.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int previousVersion, int newVersion) {
        // Logs the version pair once, before any step runs.
        Log.w(TAG, "Upgrading database from version " + previousVersion + " to " + newVersion);

        // v2
        upgradeFrom1(sqLiteDatabase, previousVersion, newVersion);

        // v3
        upgradeBudgetColumns(sqLiteDatabase, previousVersion, newVersion);

        // v4
        upgradeRepaymentAndAccount(sqLiteDatabase, previousVersion, newVersion);

        // v5
        upgradeSavingTime(sqLiteDatabase, previousVersion, newVersion);

        // v6
        upgradeAccountOrder(sqLiteDatabase, previousVersion, newVersion);

        // v8
        upgradeBudgetVisibility(sqLiteDatabase, previousVersion, newVersion);

        // v9
        upgradeAccountLimit(sqLiteDatabase, previousVersion, newVersion);

        // v10
        upgradeCycleCharge(sqLiteDatabase, previousVersion, newVersion);

        // v11
        upgradeCycleFromOut(sqLiteDatabase, previousVersion, newVersion);

        // v12
        upgradeUserTransactionBalance(sqLiteDatabase, previousVersion, newVersion);

        // v13
        upgradeAccountNotShown(sqLiteDatabase, previousVersion, newVersion);

        // v14
        upgradeCategoryLastAmount(sqLiteDatabase, previousVersion, newVersion);

        // v15
        upgradeAttachFileTable(sqLiteDatabase, previousVersion, newVersion);

        // v16
        upgradeAccessTimes(sqLiteDatabase, previousVersion, newVersion);

        // v17
        upgradeWeekFields(sqLiteDatabase, previousVersion, newVersion);

        // v18
        upgradeAccountBookConfigTableName(sqLiteDatabase, previousVersion, newVersion);

        // v19
        upgradeStatQuarter(sqLiteDatabase, previousVersion, newVersion);

        // v20
        upgradeRecorded(sqLiteDatabase, previousVersion, newVersion);

        // v21
        upgradeAccountIcon(sqLiteDatabase, previousVersion, newVersion);

        // Runs outside all version guards, so every upgrade, whatever its versions, also reaches
        // the DAO-owned tables that onCreate makes for new files.
        createLaterTables(sqLiteDatabase);
    }

    // ========== v21 ==========
    private void upgradeAccountIcon(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs only for files stored at version 20 or lower being opened at 21 or higher. From 20
        // to 21 it adds iconId; from 21 to 22 it returns early.
        if (previousVersion > 20 || newVersion < 21) {
            return;
        }

        //  Account: 账户表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Account ADD iconId text default ''");
    }

    /**
     * Full Account table for new files. Its columns include the ones added by the v4 (billingDay,
     * repaymentDay, note), v6 (orderNumber), v9 (limitAmount), v11 (isBillingDayInCurrent), v13
     * (isNotShown), v16 (nAccessTime) and v21 (iconId) steps. In SQLite a column declared as long
     * primary key is not the rowid alias, so an insert that leaves out id stores NULL rather than
     * a generated number. The tab characters inside the column strings are plain whitespace to
     * SQLite.
     */
    private void createAccountTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Account(" +
                "id                   long   primary  key," +
                "name                 text," +
                "type      \t        integer," +
                "createTime           integer," +
                "balanceTime          integer," +
                "updateTime           integer," +
                "accessTime           integer," +
                "isHidden      \t    integer," +
                "balance              double," +
                "limitAmount          double    default 0," +
                "currencyCode         text," +
                "visibility           integer," +
                "nRealBalance         double," +
                "nFlowin              double," +
                "nFlowout             double," +
                "nBaseRealBalance     double," +
                "nNumTransactions     integer," +
                "nNumForeignTransactions     integer," +
                "nAccessTime          long," +
                "billingDay           integer    default -1," +
                "repaymentDay         integer    default -1," +
                "note                 text       default ''," +
                "orderNumber          integer    default -1," +
                "isBillingDayInCurrent    integer    default 1," +
                "isNotShown      \t    integer default 0," +
                "iconId      \t        text    default ''" +
                ");");
    }

    // ========== v20 ==========
    private void upgradeRecorded(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Only files stored at 19 or below reach this; from 19 to 21 it runs, while from 20 to 21
        // it returns early.
        if (previousVersion > 19 || newVersion < 20) {
            return;
        }

        //  UserTransaction: 交易表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD recorded     long default 1");
    }

    // ========== v19 ==========
    private void upgradeStatQuarter(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 18 or below with a target of at least 19.
        if (previousVersion > 18 || newVersion < 19) {
            return;
        }

        //  UserTransaction: 交易表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD nStatQuarter integer default -1");
    }

    // ========== v18 ==========
    private void upgradeAccountBookConfigTableName(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 17 or below with a target of at least 18.
        if (previousVersion > 17 || newVersion < 18) {
            return;
        }

        //  AccountBookConfig: 账本配置表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE AccountBookConfig ADD tableName text");
    }

    // ========== v17 ==========
    private void upgradeWeekFields(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 16 or below with a target of at least 17. All five
        // statements share one guard, so they are added together.
        if (previousVersion > 16 || newVersion < 17) {
            return;
        }

        //  UserTransaction: 交易表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD nWeekday integer default -1");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD nStatMonth integer default -1");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD nStatYear integer default -1");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD nWeekYear integer default -1");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD nWeekNumber integer default -1");
    }

    // ========== v16 ==========
    private void upgradeAccessTimes(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 15 or below with a target of at least 16. It adds
        // nAccessTime to four tables at once.
        if (previousVersion > 15 || newVersion < 16) {
            return;
        }

        //  Account: 账户表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Account ADD nAccessTime long");

        // Category: 分类表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Category ADD nAccessTime long");

        // Repayment: 还款表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Repayment ADD nAccessTime long");

        // Merchant: 交易商户表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Merchant ADD nAccessTime long");
    }

    // ========== v15 ==========
    private void upgradeAttachFileTable(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 14 or below with a target of at least 15.
        if (previousVersion > 14 || newVersion < 15) {
            return;
        }

        // Uses the same helper as onCreate. Because of CREATE TABLE IF NOT EXISTS, a file that
        // already holds AttachFile is left unchanged.
        createAttachFileTable(sqliteDatabase);
    }

    // ========== v14 ==========
    private void upgradeCategoryLastAmount(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 13 or below with a target of at least 14.
        if (previousVersion > 13 || newVersion < 14) {
            return;
        }

        // Category: 分类表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Category ADD nLastTransactionAmount double default 0");
    }

    // ========== v13 ==========
    private void upgradeAccountNotShown(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 12 or below with a target of at least 13.
        if (previousVersion > 12 || newVersion < 13) {
            return;
        }

        //  Account: 账户表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Account ADD isNotShown integer default 0");
    }


    // ========== v12 ==========
    private void upgradeUserTransactionBalance(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 11 or below with a target of at least 12.
        if (previousVersion > 11 || newVersion < 12) {
            return;
        }

        //  UserTransaction: 交易表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD nAccountBalance double default 0");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD nInBalance      double default 0");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD nOutBalance     double default 0");
    }

    // ========== v11 ==========
    private void upgradeCycleFromOut(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 10 or below with a target of at least 11. It creates the
        // three installment tables before widening CycleTransaction and Account.
        if (previousVersion > 10 || newVersion < 11) {
            return;
        }

        // 分期相关信息表
        createInstallmentTable(sqliteDatabase);

        // 分期期数信息表
        createInstallmentPeriodTable(sqliteDatabase);

        // 分期期数与交易记录的对应关系表
        createInstallmentTransactionTable(sqliteDatabase);

        // CycleTransaction：周期性交易表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE CycleTransaction ADD chargeFromOut integer default 1");

        // Account: 账户表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Account ADD isBillingDayInCurrent integer  default 1");
    }

    /**
     * Shared by createTables and the v11 step. No later step alters the three installment tables,
     * so a column added here also needs a new guarded ALTER step, or files already past v11 will
     * lack it.
     */
    private void createInstallmentTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Installment(" +
                "id                         long  primary key," +
                "totalPrincipalAmount       double," +
                "totalChargeAmount          double," +
                "periodCount      \t      integer," +
                "recordCount      \t      integer," +
                "chargeCollectMethod        integer," +
                "roundingPrecision          integer," +
                "remainderCollectMethod     integer," +
                "firstTime                  long," +
                "isStopped                  integer," +
                "isFinished                 integer," +
                "accountId                  long," +
                "installmentAccountId       long," +
                "createTime                 long," +
                "orderNumber                integer" +
                ");");
    }

    /**
     * Also shared by createTables and the v11 step, so its columns are the same on both paths.
     */
    private void createInstallmentPeriodTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS InstallmentPeriod(" +
                "id                         long  primary key," +
                "installmentId              long," +
                "accountId                  long," +
                "principalAmount            double," +
                "chargeAmount               double," +
                "periodNumber               integer," +
                "isStopped                  integer," +
                "isFinished                 integer," +
                "datePosted                 long," +
                "createTime                 long" +
                ");");
    }

    /**
     * Also shared by createTables and the v11 step, so its columns are the same on both paths.
     */
    private void createInstallmentTransactionTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS InstallmentTransaction(" +
                "id                         long  primary key," +
                "installmentId              long," +
                "periodId                   long," +
                "transactionId              long," +
                "recordType                 integer," +
                "createTime                 long" +
                ");");
    }

    // ========== v10 ==========
    private void upgradeCycleCharge(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 9 or below with a target of at least 10. It creates
        // TransactionLink and adds two charge columns to CycleTransaction.
        if (previousVersion > 9 || newVersion < 10) {
            return;
        }

        // 交易关系表
        createTransactionLinkTable(sqliteDatabase);

        // CycleTransaction：周期性交易表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE CycleTransaction ADD hasCharge integer default 0");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE CycleTransaction ADD chargeAmount double default 0");
    }

    /**
     * Used by both createTables and the v10 step. Nothing alters it afterwards, so its single
     * definition fixes its columns for every file.
     */
    private void createTransactionLinkTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS TransactionLink(" +
                "id                 long primary key," +
                "transactionId      long," +
                "linkId             long," +
                "type      \t      integer," +
                "createTime         long" +
                ");");
    }

    /**
     * Full CycleTransaction for new files. It holds the columns of createCycleTransactionTable
     * plus notIncludedInBudget from v3, hasCharge and chargeAmount from v10, and chargeFromOut
     * from v11.
     */
    private void createCycleTransactionTableFull(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS CycleTransaction(" +
                "id                     long     primary key," +
                "type                   integer," +
                "projectId              long," +
                "accountId              long," +
                "outAccountId           long," +
                "inAccountId            long," +
                "categoryId      \t      long," +
                "merchantId             long," +
                "amount                 double," +
                "currencyCode           text   default 'CNY'," +
                "baseCurrencyCode       text," +
                "baseRate               double," +
                "accountCurrencyCode    text," +
                "accountRate            double," +
                "outCurrencyCode        text," +
                "outRate                double," +
                "inCurrencyCode         text," +
                "inRate                 double," +
                "note                   text," +
                "datePosted             integer," +
                "createTime             integer," +
                "latitude               double," +
                "longitude              double," +
                "address                text," +
                "cycleName              text," +
                "cycle                  integer," +
                "totalTimes             integer," +
                "nextTime               integer," +
                "children               text," +
                "notIncludedInBudget    integer default 0," +
                "hasCharge              integer default 0," +
                "chargeAmount           double  default 0," +
                "chargeFromOut          integer default 1" +
                ");");
    }

    // ========== v9 ==========
    private void upgradeAccountLimit(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 8 or below with a target of at least 9.
        if (previousVersion > 8 || newVersion < 9) {
            return;
        }

        //  Account: 账户表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Account ADD limitAmount double default 0");
    }

    // ========== v8 ==========
    private void upgradeBudgetVisibility(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 7 or below with a target of at least 8.
        if (previousVersion > 7 || newVersion < 8) {
            return;
        }

        //  Budget: 交易预算表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Budget ADD visibility integer default " + Visibility.VISIBLE.code);
    }

    // ========== v6 ==========
    private void upgradeAccountOrder(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 5 or below with a target of at least 6. Upgrading from 5
        // adds two columns and creates the narrow AccountBookConfig; upgrading from 6 skips all
        // three.
        if (previousVersion > 5 || newVersion < 6) {
            return;
        }

        //  Account: 账户表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Account ADD orderNumber integer default -1");

        // Budget：交易预算
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Budget  ADD autoTransferToNext  integer  default 0");

        // AccountBookConfig：账簿相关配置表
        createAccountBookConfigTable(sqliteDatabase);
    }

    /**
     * Narrow form used only by the v6 step. The v18 step then adds tableName, which makes it match
     * createAccountBookConfigTableWithName.
     */
    private void createAccountBookConfigTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS AccountBookConfig(" +
                "id                         long   primary  key," +
                "configName                 text," +
                "configValue                text," +
                "updateTime                 long" +
                ");");
    }

    // ========== v5 ==========
    private void upgradeSavingTime(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 4 or below with a target of at least 5.
        if (previousVersion > 4 || newVersion < 5) {
            return;
        }

        // Saving：每日储蓄金额表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Saving ADD savingTime  long   default 0");
    }

    // ========== v4 ==========
    private void upgradeRepaymentAndAccount(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 3 or below with a target of at least 4. It creates
        // Repayment and Blender, then links transactions and accounts to them through new columns.
        if (previousVersion > 3 || newVersion < 4) {
            return;
        }

        // Repayment：还款表
        createRepaymentTable(sqliteDatabase);

        // Blender has a single definition, shared with createTables.
        createBlenderTable(sqliteDatabase);

        //  UserTransaction: 交易表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD subtype                integer default 0");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD repaymentTime          long    default -1");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD repaymentId            long    default -1");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD blenderId              long    default -1");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD nRepaymentName         text    default ''");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD nBlenderName           text    default ''");

        //  Account: 账户表
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Account ADD billingDay            integer    default -1");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Account ADD repaymentDay          integer    default -1");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Account ADD note                  text       default ''");
    }

    // ========== v3 ==========
    private void upgradeBudgetColumns(SQLiteDatabase sqliteDatabase, int previousVersion, int newVersion) {
        // Runs for a stored version of 2 or below with a target of at least 3. Besides the Budget
        // columns, it creates Saving and adds budget-related columns to UserTransaction and
        // CycleTransaction.
        if (previousVersion > 2 || newVersion < 3) {
            return;
        }

        // Budget：交易预算
        int statStartDayOfMonth = 1;
        // Any Throwable from reaching the application or its current account book is printed and
        // ignored, so the upgrade goes on with the fallback start day.
        try {
            statStartDayOfMonth = LoniceraApplication.getInstance().getCurrentAccountBook().getMonthStart();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Uses the current time, moved by DateUtils according to the start day, to choose the year
        // and month whose bounds become the column defaults.
        Calendar calendar = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(calendar, statStartDayOfMonth);
        int year = DateUtils.getYear(calendar.getTimeInMillis());
        int month = DateUtils.getMonth(calendar.getTimeInMillis());
        // Both bounds are derived from the same year, month and start day, so nStartTime and
        // nEndTime describe one period.
        long startTime = DateUtils.getDayOfMonthStartMillis(year, month, statStartDayOfMonth);
        long endTime = DateUtils.getDayOfMonthEndMillis(year, month, statStartDayOfMonth);
        // The defaults are number literals fixed into the schema at this moment. Existing budgets,
        // and any later row inserted without these columns, take the period and createTime of the
        // upgrade, not of their own insertion.
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Budget ADD year         integer default " + year);
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Budget ADD month        integer default " + month);
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Budget ADD nStartTime   long    default " + startTime);
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Budget ADD nEndTime     long    default " + endTime);
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE Budget ADD createTime   long    default " + System.currentTimeMillis());

        // Saving：每日储蓄金额
        createSavingTable(sqliteDatabase);

        // UserTransaction
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD cycleId                    long     default -1");
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE UserTransaction ADD notIncludedInBudget        integer  default 0");

        // CycleTransaction
        DatabaseUtils.execSqlQuietly(sqliteDatabase, "ALTER TABLE CycleTransaction ADD notIncludedInBudget       integer  default 0");
    }

    /**
     * Full form for new files: the v6 table plus the tableName column that v18 adds.
     */
    private void createAccountBookConfigTableWithName(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS AccountBookConfig(" +
                "id                         long   primary  key," +
                "configName                 text," +
                "configValue                text," +
                "updateTime                 long," +
                "tableName                  text" +
                ");");
    }

    /**
     * Full form for new files: the columns of createRepaymentTable plus the nAccessTime column
     * that v16 adds.
     */
    private void createRepaymentTableWithAccessTime(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Repayment(" +
                "id                         long   primary  key," +
                "name                       text," +
                "createTime                 long," +
                "orderNumber                integer," +
                "visibility                 integer," +
                "type             \t\t  integer," +
                "isFinal                    integer," +
                "blenderId                  long," +
                "nBlenderName               text," +
                "nTotalAmount               double," +
                "nLeftAmount                double," +
                "nAccessTime                long" +
                ");");
    }

    /**
     * Shared by createTables and the v4 step, and no later step changes it.
     */
    private void createBlenderTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Blender(" +
                "id                         long   primary  key," +
                "name                       text," +
                "createTime                 long," +
                "orderNumber                integer," +
                "visibility                 integer," +
                "nReceivableAmount          double," +
                "nPayableAmount             double," +
                "nSettlementAmount          double" +
                ");");
    }

    /**
     * Narrow form used only by the v4 step, which v16 widens later in the chain.
     */
    private void createRepaymentTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Repayment(" +
                "id                         long   primary  key," +
                "name                       text," +
                "createTime                 long," +
                "orderNumber                integer," +
                "visibility                 integer," +
                "type             \t\t  integer," +
                "isFinal                    integer," +
                "blenderId                  long," +
                "nBlenderName               text," +
                "nTotalAmount               double," +
                "nLeftAmount                double" +
                ");");
    }

    /**
     * Only createTables makes this table, so changes to it reach only new files unless a guarded
     * ALTER step is added too. The v14 and v16 steps are the ones that widen it for upgraded
     * files.
     */
    private void createCategoryTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Category(" +
                "id                         long primary key," +
                "parentId                   long," +
                "name                       text," +
                "type                       integer," +
                "visibility                 integer," +
                "isDeprecated      \t      integer," +
                "orderNumber                integer," +
                "createTime                 integer," +
                "updateTime                 integer," +
                "accessTime                 integer," +
                "nParentName                text," +
                "nParentVisibility          integer," +
                "nChildCount                integer," +
                "nTransactionCount          integer," +
                "nLastTransactionAmount     long," +
                "nAccessTime                double" +
                ");");
    }

    /**
     * Only createTables makes Tag. No upgrade step creates or alters it, so edits here affect new
     * files only.
     */
    private void createTagTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Tag(" +
                "id                   long primary key," +
                "name                 text," +
                "isDeprecated         integer," +
                "orderNumber          integer," +
                "deleted              integer," +
                "createTime           long," +
                "updateTime           long," +
                "accessTime           long," +
                "nTransactionCount    integer" +
                ");");
    }

    /**
     * Only createTables makes TransactionTag. Each row pairs a transaction id with a tag id and
     * stores a copy of the tag name in nTagName.
     */
    private void createTransactionTagTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS TransactionTag(" +
                "id                 long primary key," +
                "transactionId      long," +
                "tagId              long," +
                "nTagName           text" +
                ");");
    }

    /**
     * Only createTables makes Bill, and no upgrade step touches it.
     */
    private void createBillTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Bill(" +
                "id                      long   primary  key," +
                "name                    text," +
                "amount      \t           double," +
                "startTime               integer," +
                "repeatType              integer" +
                ");");
    }

    /**
     * Only createTables makes Merchant. The v16 step adds nAccessTime for files that had it before
     * that version.
     */
    private void createMerchantTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Merchant(" +
                "id                         long   primary  key," +
                "name                       text," +
                "deleted                    integer," +
                "createTime                 long," +
                "updateTime                 long," +
                "accessTime                 long," +
                "nTransactionCount          integer," +
                "nAccessTime                long" +
                ");");
    }

    /**
     * Only createTables makes Project, and no upgrade step touches it.
     */
    private void createProjectTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Project(" +
                "id                         long   primary  key," +
                "name                       text," +
                "visibility                 integer," +
                "nType             \t\t  integer," +
                "nCategoryId                long," +
                "nAccountId          \t\t  long," +
                "nOutAccountId              long," +
                "nInAccountId               long," +
                "nCategoryName              text," +
                "nAccountName               text," +
                "nOutAccountName            text," +
                "nInAccountName             text," +
                "nTransactions              text," +
                "nTransactionCount          integer" +
                ");");
    }

    /**
     * Full Budget for new files. Like the v3 step, it fixes the year, month, period bounds and
     * createTime of the moment it runs as column defaults.
     */
    private void createBudgetTable(SQLiteDatabase sqliteDatabase) {
        // Budget：交易预算
        int statStartDayOfMonth = 1;
        // Same fallback as the v3 step: any Throwable leaves the start day at 1.
        try {
            statStartDayOfMonth = LoniceraApplication.getInstance().getCurrentAccountBook().getMonthStart();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        DateUtils.setDayOfMonthStart(calendar, statStartDayOfMonth);
        int year = DateUtils.getYear(calendar.getTimeInMillis());
        int month = DateUtils.getMonth(calendar.getTimeInMillis());

        // Start and end millis are computed inline from the same year, month and start day as the
        // v3 step, so new and upgraded files use equal formulas.
        sqliteDatabase.execSQL("CREATE TABLE IF NOT EXISTS Budget(" +
                "id                      long   primary  key," +
                "categoryId              long," +
                "amount      \t           double," +
                "nParentCategoryId       long," +
                "nCategoryName           text," +
                "nParentCategoryName     text," +
                "nOrderNumber            integer," +
                "nUsedAmount             double," +
                "nLeftAmount             double," +
                "nUsedRatio              double," +
                "nHasParentBudget        integer," +
                "nCategoryIsDeprecated   integer," +
                "nCategoryVisibility     integer," +
                "year                    integer default " + year + "," +
                "month                   integer default " + month + "," +
                "nStartTime              long default " + DateUtils.getDayOfMonthStartMillis(year, month, statStartDayOfMonth) + "," +
                "nEndTime                long default " + DateUtils.getDayOfMonthEndMillis(year, month, statStartDayOfMonth) + "," +
                "createTime              long default " + System.currentTimeMillis() + "," +
                "autoTransferToNext      integer default 0," +
                "visibility              integer default " + Visibility.VISIBLE.code +
                ");");
    }

    /**
     * Narrow form used only by the v3 step. The v5 step adds savingTime later in the chain.
     */
    private void createSavingTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Saving(" +
                "id                      long   primary  key," +
                "year                    integer," +
                "month                   integer," +
                "day                     integer," +
                "budgetAmount      \t   double," +
                "usedAmount              double," +
                "savingAmount            double" +
                ");");
    }

    /**
     * Full form for new files: the columns of createSavingTable plus savingTime.
     */
    private void createSavingTableWithTime(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS Saving(" +
                "id                      long   primary  key," +
                "year                    integer," +
                "month                   integer," +
                "day                     integer," +
                "budgetAmount      \t   double," +
                "usedAmount              double," +
                "savingAmount            double," +
                "savingTime              long" +
                ");");
    }

    /**
     * Full UserTransaction for new files. It holds the columns added by the v3 (cycleId,
     * notIncludedInBudget), v4 (subtype, repayment and blender links), v12 (balances), v17 (week
     * and stat fields), v19 (nStatQuarter) and v20 (recorded) steps. UserTransaction is never
     * created in onUpgrade, so every upgrade step assumes it already exists.
     */
    private void createUserTransactionTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS UserTransaction(" +
                "id                     long     primary key," +
                "type                   integer," +
                "projectId              long," +
                "accountId              long," +
                "outAccountId           long," +
                "inAccountId            long," +
                "categoryId      \t      long," +
                "merchantId             long," +
                "amount                 double," +
                "currencyCode           text   default 'CNY'," +
                "baseCurrencyCode       text," +
                "baseRate               double," +
                "accountCurrencyCode    text," +
                "accountRate            double," +
                "outCurrencyCode        text," +
                "outRate                double," +
                "inCurrencyCode         text," +
                "inRate                 double," +
                "note                   text," +
                "datePosted             integer," +
                "createTime             integer," +
                "latitude               double," +
                "longitude              double," +
                "address                text," +
                "nBaseAmount            double," +
                "nAccountAmount         double," +
                "nOutAmount             double," +
                "nInAmount              double," +
                "nYear                  integer," +
                "nMonth                 integer," +
                "nDay                   integer," +
                "nIsHidden              integer," +
                "nParentCategoryId      long," +
                "nCategoryName          text," +
                "nParentCategoryName    text," +
                "nProjectName           text," +
                "nAccountName           text," +
                "nOutAccountName        text," +
                "nInAccountName         text," +
                "nMerchant              text," +
                "cycleId                long    default -1," +
                "notIncludedInBudget    integer default 0," +
                "subtype                integer default 0," +
                "repaymentTime          long    default -1," +
                "repaymentId            long    default -1," +
                "blenderId              long    default -1," +
                "nRepaymentName         text    default ''," +
                "nBlenderName           text    default ''," +
                "nAccountBalance        double," +
                "nInBalance             double," +
                "nOutBalance            double," +
                "nWeekday               integer  default -1," +
                "nStatMonth             integer  default -1," +
                "nStatYear              integer  default -1," +
                "nWeekYear              integer  default -1," +
                "nWeekNumber            integer  default -1," +
                "nStatQuarter           integer  default -1," +
                "recorded               integer default 1" +
                ");");
    }

    /**
     * Narrow form used only by upgradeFrom1. The v3, v10 and v11 steps then add the columns that
     * createCycleTransactionTableFull already has.
     */
    private void createCycleTransactionTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS CycleTransaction(" +
                "id                     long     primary key," +
                "type                   integer," +
                "projectId              long," +
                "accountId              long," +
                "outAccountId           long," +
                "inAccountId            long," +
                "categoryId      \t      long," +
                "merchantId             long," +
                "amount                 double," +
                "currencyCode           text   default 'CNY'," +
                "baseCurrencyCode       text," +
                "baseRate               double," +
                "accountCurrencyCode    text," +
                "accountRate            double," +
                "outCurrencyCode        text," +
                "outRate                double," +
                "inCurrencyCode         text," +
                "inRate                 double," +
                "note                   text," +
                "datePosted             integer," +
                "createTime             integer," +
                "latitude               double," +
                "longitude              double," +
                "address                text," +
                "cycleName              text," +
                "cycle                  integer," +
                "totalTimes             integer," +
                "nextTime               integer," +
                "children               text" +
                ");");
    }

    /**
     * Shared by createTables and the v15 step, with no later changes.
     */
    private void createAttachFileTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS AttachFile(" +
                "id                 long primary key," +
                "targetId           text," +
                "targetType      \t  integer," +
                "fileId             text," +
                "fileType      \t  integer," +
                "refId              long," +
                "visibility      \t  integer," +
                "createTime         long," +
                "nLocalPath         text" +
                ");");
    }

    /**
     * Unlike the other steps, this one checks for a stored version of exactly 1. Upgrading from 1
     * to any version of 2 or more creates the narrow CycleTransaction before the v3 step widens
     * it; from any other stored version it returns early.
     */
    private void upgradeFrom1(SQLiteDatabase sqLiteDatabase, int previousVersion, int newVersion) {
        if (previousVersion != 1 || newVersion < 2) {
            return;
        }
        // CycleTransaction：周期性交易表
        createCycleTransactionTable(sqLiteDatabase);
    }

}
