/*
 * Creates and upgrades the app's SQLite database file lonicera.db through SQLiteOpenHelper, which
 * calls onCreate when the file is new and onUpgrade when the stored version is below
 * DATABASE_VERSION. onCreate builds twelve tables, each through its own create method, and every
 * statement uses CREATE TABLE IF NOT EXISTS, so running it against an existing table does nothing.
 * onUpgrade does not migrate rows: it drops and recreates nine tables, so their data is lost on
 * each version bump. CalculatorHistory and SearchKeyword are created or rebuilt during an upgrade
 * only when the old version is low enough.
 */
package bravevex.lonicera.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 数据库打开的辅助类
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    /**
     * Tag under which the upgrade message is logged.
     */
    private static final String TAG = "LoniceraDB";

    public static final String DATABASE_NAME = "lonicera.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs the next time
     * the database is opened.
     */
    public static final int DATABASE_VERSION = 8;


    /**
     * A null factory selects the default cursor factory; the file is opened and onCreate or
     * onUpgrade runs only when getWritableDatabase or getReadableDatabase is first called.
     */
    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // None of the tables declares foreign keys, so the order of these calls does not matter.
        createBook(db);
        createAccount(db);
        createBudget(db);
        createUserTransaction(db);
        createCategory(db);
        createTag(db);
        createTransactionTag(db);
        createBill(db);
        createProject(db);
        createMerchant(db);
        createSearchKeyword(db);
        createCalculatorHistory(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        // 重新创建表
        db.execSQL("DROP TABLE IF EXISTS Book");
        db.execSQL("DROP TABLE IF EXISTS Account");
        db.execSQL("DROP TABLE IF EXISTS Budget");
        db.execSQL("DROP TABLE IF EXISTS UserTransaction");
        db.execSQL("DROP TABLE IF EXISTS Category");
        db.execSQL("DROP TABLE IF EXISTS Tag");
        db.execSQL("DROP TABLE IF EXISTS TransactionTag");
        db.execSQL("DROP TABLE IF EXISTS Bill");
        db.execSQL("DROP TABLE IF EXISTS Project");

        // Recreating the nine tables right after dropping them leaves them empty with the current
        // column layout.
        createBook(db);
        createAccount(db);
        createBudget(db);
        createUserTransaction(db);
        createCategory(db);
        createTag(db);
        createTransactionTag(db);
        createBill(db);
        createProject(db);

        // An upgrade from version 3 or later keeps CalculatorHistory and its rows; from older
        // versions it is created here, e.g. 2 to 8 creates it while 4 to 8 leaves it alone.
        if (oldVersion < 3) {
            createCalculatorHistory(db);
        }

        // Runs for any upgrade that reaches or passes through version 5 from an older version.
        if (oldVersion < 5 && newVersion >= 5) {
            // Dropping first discards the old layout and rows; e.g. 4 to 8 rebuilds SearchKeyword
            // while 6 to 8 keeps it.
            db.execSQL("DROP TABLE IF EXISTS SearchKeyword");
            createSearchKeyword(db);
        }
    }

    /**
     * 创建账本表
     */
    private void createBook(SQLiteDatabase db) {
        // In SQLite a column declared "long" gets NUMERIC affinity, and only "INTEGER PRIMARY KEY"
        // aliases the rowid, so these ids are not generated automatically and callers supply them,
        // as CategoryDao does by writing id. The tab characters inside the spacing are plain
        // whitespace to the SQL parser.
        String CREATE_BOOK = "CREATE TABLE IF NOT EXISTS Book("
                + "id                   long   primary  key,"
                + "currencyCode         text,"
                + "type      \t        integer,"
                + "createTime           integer,"
                + "updateTime           integer,"
                + "accessTime           integer"
                + ");";

        db.execSQL(CREATE_BOOK);
    }

    /**
     * 创建账户表
     */
    private void createAccount(SQLiteDatabase db) {
        // Same id rule as Book; flags such as isHidden and visibility are plain integers, and
        // money columns such as balance are stored as floating-point values.
        String CREATE_ACCOUNT = "CREATE TABLE IF NOT EXISTS Account("
                + "id                   long   primary  key,"
                + "name                 text,"
                + "type      \t        integer,"
                + "createTime           integer,"
                + "balanceTime          integer,"
                + "updateTime           integer,"
                + "accessTime           integer,"
                + "isHidden      \t    integer,"
                + "balance              double,"
                + "currencyCode         text,"
                + "visibility           integer,"
                + "nRealBalance         double,"
                + "nFlowin              double,"
                + "nFlowout             double,"
                + "nBaseRealBalance             double,"
                + "nNumTransactions     integer,"
                + "nNumForeignTransactions     integer"
                + ");";

        db.execSQL(CREATE_ACCOUNT);
    }

    /**
     * 创建预算表
     */
    private void createBudget(SQLiteDatabase db) {
        // categoryId and nParentCategoryId refer to Category ids by value only; no constraint ties
        // them to existing rows.
        String CREATE_BUDGET = "CREATE TABLE IF NOT EXISTS Budget("
                + "id                      long   primary  key,"
                + "categoryId              long,"
                + "amount      \t           double,"
                + "nParentCategoryId       long,"
                + "nCategoryName           text,"
                + "nParentCategoryName     text,"
                + "nOrderNumber            integer,"
                + "nUsedAmount             double,"
                + "nLeftAmount             double,"
                + "nUsedRatio              double,"
                + "nHasParentBudget        integer,"
                + "nCategoryIsDeprecated   integer,"
                + "nCategoryVisibility     integer"
                + ");";

        db.execSQL(CREATE_BUDGET);
    }

    /**
     * 创建交易表
     */
    private void createUserTransaction(SQLiteDatabase db) {
        // Defaults apply only when an insert omits the column: bookId becomes -1 and currencyCode
        // 'CNY'; other omitted columns are NULL.
        String CREATE_USERTRANSACTION = "CREATE TABLE IF NOT EXISTS UserTransaction("
                + "id                     long     primary key,"
                + "bookId                 long   default -1,"
                + "type                   integer,"
                + "projectId              long,"
                + "accountId              long,"
                + "outAccountId           long,"
                + "inAccountId            long,"
                + "categoryId      \t      long,"
                + "amount                 double,"
                + "currencyCode           text   default 'CNY',"
                + "baseCurrencyCode       text,"
                + "baseRate               double,"
                + "accountCurrencyCode    text,"
                + "accountRate            double,"
                + "outCurrencyCode        text,"
                + "outRate                double,"
                + "inCurrencyCode         text,"
                + "inRate                 double,"
                + "merchant               text,"
                + "note                   text,"
                + "datePosted             integer,"
                + "createTime             integer,"
                + "latitude               double,"
                + "longitude              double,"
                + "address                text,"
                + "nBaseAmount            double,"
                + "nAccountAmount         double,"
                + "nOutAmount             double,"
                + "nInAmount              double,"
                + "nYear                  integer,"
                + "nMonth                 integer,"
                + "nDay                   integer,"
                + "nIsHidden              integer,"
                + "nParentCategoryId      long,"
                + "nCategoryName          text,"
                + "nParentCategoryName    text,"
                + "nProjectName           text,"
                + "nAccountName           text,"
                + "nOutAccountName        text,"
                + "nInAccountName         text"
                + ");";

        db.execSQL(CREATE_USERTRANSACTION);
    }

    /**
     * 创建类别表
     */
    private void createCategory(SQLiteDatabase db) {
        // This layout must stay in step with CategoryDao.translate, which reads and writes all
        // fourteen columns by name; a column missing here makes getColumnIndex return -1 for that
        // read.
        String CATEGORYTABLE = "CREATE TABLE IF NOT EXISTS Category("
                + "id                         long primary key,"
                + "parentId                   long,"
                + "name                       text,"
                + "type                       integer,"
                + "visibility                 integer,"
                + "isDeprecated      \t      integer,"
                + "orderNumber                integer,"
                + "createTime                 integer,"
                + "updateTime                 integer,"
                + "accessTime                 integer,"
                + "nParentName                text,"
                + "nParentVisibility          integer,"
                + "nChildCount                integer,"
                + "nTransactionCount          integer"
                + ");";
        db.execSQL(CATEGORYTABLE);
    }

    /**
     * 创建标签表
     */
    private void createTag(SQLiteDatabase db) {
        // Four columns only; the id again uses the long declaration, so callers provide it.
        String CREATE_TAG = "CREATE TABLE IF NOT EXISTS Tag("
                + "id                   long primary key,"
                + "name                 text,"
                + "isDeprecated         integer,"
                + "orderNumber          integer"
                + ");";
        db.execSQL(CREATE_TAG);
    }

    /**
     * 创建交易标签表
     */
    private void createTransactionTag(SQLiteDatabase db) {
        // AUTOINCREMENT on an integer primary key makes SQLite assign increasing ids that are
        // never reused after deletion, so rows can be inserted without an id; transactionId and
        // tagId hold linked ids by value.
        String TRANSACTIONTAG = "CREATE TABLE IF NOT EXISTS TransactionTag("
                + "id                 integer primary key autoincrement,"
                + "transactionId      long,"
                + "tagId              long,"
                + "nTagName           text"
                + ");";

        db.execSQL(TRANSACTIONTAG);
    }

    /**
     * 创建账单表
     */
    private void createBill(SQLiteDatabase db) {

        // Same id rule as Book; startTime and repeatType are plain integers.
        String BILLTABLE = "CREATE TABLE IF NOT EXISTS Bill("
                + "id                      long   primary  key,"
                + "name                    text,"
                + "amount      \t           double,"
                + "startTime               integer,"
                + "repeatType              integer"
                + ");";

        db.execSQL(BILLTABLE);
    }

    /**
     * 创建商家表
     */
    private void createMerchant(SQLiteDatabase db) {
        // "integer primary key" makes id an alias of the rowid, so an insert without an id gets
        // the next rowid; MerchantDao relies on this by never writing id.
        String sql = "CREATE TABLE IF NOT EXISTS Merchant("
                + "id integer primary key,"
                + "name               text,"
                + "amount             double,"
                + "accountId          long,"
                + "categoryId         long,"
                + "transactionType    integer,"
                + "timeHeat           text,"
                + "weekDayHeat        text,"
                + "dayHeat            text,"
                + "lastHitTime        long"
                + ");";

        db.execSQL(sql);
    }

    /**
     * 创建项目表
     */
    private void createProject(SQLiteDatabase db) {
        // Same id rule as Book; the remaining columns, including nTransactions as text, are stored
        // as given.
        String PROJECT = "CREATE TABLE IF NOT EXISTS Project("
                + "id                         long   primary  key,"
                + "name                       text,"
                + "visibility                 integer,"
                + "nType             \t\t  integer,"
                + "nCategoryId                long,"
                + "nAccountId          \t\t  long,"
                + "nOutAccountId              long,"
                + "nInAccountId               long,"
                + "nCategoryName              text,"
                + "nAccountName               text,"
                + "nOutAccountName            text,"
                + "nInAccountName             text,"
                + "nTransactions              text"
                + ");";

        db.execSQL(PROJECT);
    }

    /**
     * 创建搜索关键词表
     */
    private void createSearchKeyword(SQLiteDatabase db) {
        // Autoincrement id, so keywords are inserted without one and ids are not reused.
        final String sql = "CREATE TABLE IF NOT EXISTS SearchKeyword(" +
                "id integer primary key autoincrement," +
                "name               text," +
                "updateTime         long" +
                ");";

        db.execSQL(sql);

    }

    /**
     * 创建历史计算表
     */
    private void createCalculatorHistory(SQLiteDatabase db) {

        // Autoincrement id; both exp and expValue are stored as text.
        final String sql = "CREATE TABLE IF NOT EXISTS CalculatorHistory(" +
                "id integer primary key autoincrement," +
                "exp                text," +
                "expValue           text," +
                "createTime         long" +
                ");";

        db.execSQL(sql);
    }

}
