/*
 * Creates the tables of one work database: Account, Budget, UserTransaction, Category, Tag,
 * TransactionTag, Bill, Project and Merchant. onCreate calls nine create methods in turn, each
 * issuing a single CREATE TABLE IF NOT EXISTS, so a table that already exists is left as it is.
 * onUpgrade only logs the version change and alters no table. The weekly summary queries filter,
 * group and sum on UserTransaction columns defined here, such as type, datePosted, nBaseAmount,
 * nYear, nMonth, nDay, categoryId and projectId.
 */
package bravevex.lonicera.db.work;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

import bravevex.lonicera.util.VersionedDatabaseHelper;

/**
 * Schema of one work database file, opened through VersionedDatabaseHelper on an explicit file.
 */
public class WorkDataBaseHelper extends VersionedDatabaseHelper {

    /**
     * Version used by the one-argument constructor; onCreate builds the same tables whatever
     * version is passed.
     */
    public static final int DATABASE_VERSION = 1;

    private static final String TAG = "LoniceraDB";

    public WorkDataBaseHelper(File file) {
        super(file, null, DATABASE_VERSION);
    }

    /**
     * Opens the file at a version chosen by the caller instead of DATABASE_VERSION; the schema
     * that onCreate builds is the same either way.
     */
    public WorkDataBaseHelper(File file, int version) {
        super(file, null, version);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The order of these calls carries no dependency, since no table declares a foreign key.
        createAccount(db);
        createBudget(db);
        createUserTransaction(db);
        createCategory(db);
        createTag(db);
        createTransactionTag(db);
        createBill(db);
        createProject(db);
        createMerchant(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing tables keep their columns, because nothing here runs any SQL.
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
    }

    /**
     * 创建数据库表：账户
     */
    private void createAccount(SQLiteDatabase db) {
        // Column types follow SQLite affinity rules: long contains none of the recognised type
        // words and gets NUMERIC affinity, while double gets REAL. Because id is declared long
        // rather than INTEGER, it is an ordinary unique primary key and not an alias of the rowid.
        // Tab characters inside the string are plain whitespace to SQLite.
        final String sql = "CREATE TABLE IF NOT EXISTS Account(" +
                "id                   long   primary  key," +
                "name                 text," +
                "type      \t        integer," +
                "createTime           integer," +
                "balanceTime          integer," +
                "updateTime           integer," +
                "accessTime           integer," +
                "isHidden      \t    integer," +
                "balance              double," +
                "currencyCode         text," +
                "visibility           integer," +
                "nRealBalance         double," +
                "nFlowin              double," +
                "nFlowout             double," +
                "nBaseRealBalance     double," +
                "nNumTransactions     integer," +
                "nNumForeignTransactions     integer);";
        db.execSQL(sql);
    }

    /**
     * 创建数据库表：预算
     */
    private void createBudget(SQLiteDatabase db) {
        // amount and the used, left and ratio columns take REAL affinity through the double type.
        // The category and parent ids take NUMERIC affinity through long.
        final String sql = "CREATE TABLE IF NOT EXISTS Budget(" +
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
                "nCategoryVisibility     integer);";
        db.execSQL(sql);
    }

    /**
     * 创建数据库表：交易
     */
    private void createUserTransaction(SQLiteDatabase db) {
        // currencyCode is the only column in the schema with a default, so an insert that leaves
        // it out stores 'CNY'. The summary queries compare datePosted in seconds and filter type
        // against TransactionType's nativeInt.
        final String sql = "CREATE TABLE IF NOT EXISTS UserTransaction(" +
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
                "nMerchant              text);";
        db.execSQL(sql);
    }

    /**
     * 创建数据库表：分类
     */
    private void createCategory(SQLiteDatabase db) {
        // parentId points at another row of this same table, but the schema does not check that
        // the parent exists.
        final String sql = "CREATE TABLE IF NOT EXISTS Category(" +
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
                "nTransactionCount          integer);";
        db.execSQL(sql);
    }

    /**
     * 创建数据库表：标签
     */
    private void createTag(SQLiteDatabase db) {
        // These timestamps are declared long and so get NUMERIC affinity, while Account and
        // Category declare theirs integer. In both cases SQLite stores whole numbers as integers.
        final String sql = "CREATE TABLE IF NOT EXISTS Tag(" +
                "id                   long primary key," +
                "name                 text," +
                "isDeprecated         integer," +
                "orderNumber          integer," +
                "deleted              integer," +
                "createTime           long," +
                "updateTime           long," +
                "accessTime           long," +
                "nTransactionCount    integer);";
        db.execSQL(sql);
    }

    /**
     * 创建数据库表：交易-标签
     */
    private void createTransactionTag(SQLiteDatabase db) {
        // Links UserTransaction to Tag, one transactionId and one tagId per row. No unique
        // constraint covers the pair, so a repeated pair is stored as a second row.
        final String sql = "CREATE TABLE IF NOT EXISTS TransactionTag(" +
                "id                 long primary key," +
                "transactionId      long," +
                "tagId              long," +
                "nTagName           text);";
        db.execSQL(sql);
    }

    /**
     * 创建数据库表：账单
     */
    private void createBill(SQLiteDatabase db) {
        // amount takes REAL affinity through double, while startTime and repeatType take INTEGER
        // affinity.
        final String sql = "CREATE TABLE IF NOT EXISTS Bill(" +
                "id                      long   primary  key," +
                "name                    text," +
                "amount      \t           double," +
                "startTime               integer," +
                "repeatType              integer);";
        db.execSQL(sql);
    }

    /**
     * 创建数据库表：商家
     */
    private void createMerchant(SQLiteDatabase db) {
        // Follows Tag's layout without isDeprecated and orderNumber: deleted is an integer column,
        // the timestamps are long, and a transaction count is kept.
        final String sql = "CREATE TABLE IF NOT EXISTS Merchant(" +
                "id                         long   primary  key," +
                "name                       text," +
                "deleted                    integer," +
                "createTime                 long," +
                "updateTime                 long," +
                "accessTime                 long," +
                "nTransactionCount          integer);";
        db.execSQL(sql);
    }

    /**
     * 创建数据库表：项目
     */
    private void createProject(SQLiteDatabase db) {
        // nTransactions is declared text while nTransactionCount is integer. The tab characters
        // after nType and nAccountId are plain whitespace to SQLite.
        final String sql = "CREATE TABLE IF NOT EXISTS Project(" +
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
                "nTransactionCount          integer);";
        db.execSQL(sql);
    }

}
