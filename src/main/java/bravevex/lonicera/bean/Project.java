/*
 * Keeps a project's id, name and visibility, turns them to and from JSON, stores a short history
 * of past transaction amounts and times, and scores how well a new transaction fits that history.
 * addAll replaces the history with the newest transactions, up to MAX_COUNT of them, and add
 * appends one entry. evaluate then multiplies an amount factor by a timing factor, and both
 * factors come from MathUtils.probability or a simple formula. With an empty history both factors
 * stay 0, so isEvaluable tells whether a score can be above zero. The nested ProjctFilter sends
 * transactions to one TypeFilter per type, and each TypeFilter tallies categories and accounts and
 * keeps the most frequent ones.
 */
package bravevex.lonicera.bean;

import androidx.collection.LongSparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import android.util.Log;
import bravevex.lonicera.utils.MathUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目
 */
public class Project implements Serializable {

    private static final long serialVersionUID = 5459651047282446866L;

    private static final String TAG = Project.class.getSimpleName();

    /**
     * Upper bound on how many entries addAll keeps; add does not check it, so the history can grow
     * past this.
     */
    private static final int MAX_COUNT = 7;
    public long id;
    public String name;
    public Visibility visibility = Visibility.VISIBLE;
    public boolean mSelected;//是否已经被选中
    public TransactionType nType;//来源数据类型

    public long  nCategoryId;//分类id
    public String   nCategoryName;//分类名称

    public long  nAccountId;//帐户id
    public String   nAccountName;//帐户名

    public long  nOutAccountId;//流出账户id
    public String   nOutAccountName;//流出账户名

    public long  nInAccountId;//流入账户id
    public String   nInAccountName;//流入账户名

    public int nTransactionCount;//所有交易数量
    /**
     * Transient, so it is not serialized and is null on a deserialized Project until it is set
     * again.
     */
    public transient ProjctFilter mProjctFilter;

    /**
     * 交易记录，addAll 最多保留 MAX_COUNT个交易
     */
    public List<TransactionAmount> nTransactions = new ArrayList<>();

    /**
     * 匹配系数，越高越匹配，0最低
     */
    public double mScore;

    public Project() {
    }

    /**
     * Sets visibility explicitly, which gives the same result as the field initializer.
     */
    public Project(long id, String name) {
        this.id = id;
        this.name = name;
        this.visibility = Visibility.VISIBLE;
    }

    public Project(long id, String name, Visibility visibility) {
        this.id = id;
        this.name = name;
        this.visibility = visibility;
    }

    /**
     * id stays 0 here and visibility keeps its VISIBLE default.
     */
    public Project(String name) {
        this.name = name;
    }

    /**
     * Reverses toJSONObject: visibility is stored as its int code and mapped back through
     * Visibility.valueOf(int). A missing key makes the getters throw JSONException.
     */
    public Project(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getLong("id");
        this.name = jsonObject.getString("name");
        this.visibility = Visibility.valueOf(jsonObject.getInt("visibility"));
    }

    /**
     * Joins the entries in list order as "amount:time" pairs separated by "|", e.g. 12.5 at 1000
     * and 8.0 at 2000 give "12.5:1000|8.0:2000". Returns null, not an empty string, when there is
     * no history.
     */
    public String getTransactionsText() {
        if(nTransactions == null || nTransactions.isEmpty()){
            return null;
        }
        StringBuilder buf = new StringBuilder();
        int count = nTransactions.size();
        for(int i = 0 ; i < count; i++){
            TransactionAmount t = nTransactions.get(i);
            buf.append(t.amount + ":" + t.time);
            if(i < count-1){
                buf.append("|");
            }
        }
        return buf.toString();
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        jsonObject.put("visibility", visibility.nativeInt);
        return jsonObject;
    }

    /**
     * 根据交易，设置交易相关属性
     */
    public void addAll(List<Transaction> transactions){

        // A null or empty list returns early and leaves the current history untouched; any other
        // input replaces the history completely.
        if(transactions == null || transactions.isEmpty()){
            return;
        }
        //清空
        nTransactions.clear();
        //排序
        Collections.sort(transactions, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction lhs, Transaction rhs) {
                // Sorts the caller's own list in place, newest createTime first, so the first
                // count entries are the most recent ones.
                return lhs.createTime > rhs.createTime ? -1 : (lhs.createTime < rhs.createTime) ? 1 : 0;
            }
        });

        // For example, 10 transactions keep the 7 newest, and 3 transactions keep all 3.
        int count = Math.min(MAX_COUNT , transactions.size());
        for(int i = 0 ; i < count; i++){
            Transaction t = transactions.get(i);
            // The amount is made positive, and createTime is multiplied by 1000 to get the
            // millisecond time that TransactionAmount.time holds.
            nTransactions.add(new TransactionAmount(Math.abs(t.amount),  t.createTime * 1000l));
        }
    }

    /**
     * 记录某次交易
     */
    public void add(double amount, long time){
       // Not sorted and not capped. The time must be in milliseconds to be comparable with the
       // entries from addAll, because evaluate turns differences into hours by dividing by 3.6E6.
       nTransactions.add(new TransactionAmount(amount, time));
    }

    /**
     * 是否有可用于评估的交易记录
     */
    public boolean isEvaluable(){
        return nTransactions != null && !nTransactions.isEmpty();
    }

    /**
     * 根据以往的交易，评估
     * @param amount 待评估的交易金额
     * @param time   待评估的交易时间
     */
    public double evaluate(double amount, long time){
        //1. 金额
        amount = Math.abs(amount);
        // Copies the history into parallel arrays. times is sorted later on its own, so the index
        // pairing between amounts and times does not last.
        double[] amounts = new double[nTransactions.size()];
        double[] times   = new double[nTransactions.size()];

        for(int i = 0; i < nTransactions.size(); i++){
            TransactionAmount t = nTransactions.get(i);
            amounts[i] = t.amount;
            times[i]   = t.time;
        }

        double ap = 0;
        // With one sample, an exact amount match scores 1. Otherwise the amount is tested against
        // a three-point set around the sample; a sample of 100 gives {50, 100, 150}.
        if(amounts.length == 1){
            double amountSmaple = amounts[0];
            if(amountSmaple == amount){
                ap = 1;
            }else{
                double[] amountIntervals = new double[3];
                amountIntervals[0] = 0.5 * amountSmaple;
                amountIntervals[1] = amountSmaple;
                amountIntervals[2] = 1.5 * amountSmaple;
                ap = MathUtils.probability(amountIntervals, amount);
            }
        }else if(amounts.length > 1){
            // With several samples, the raw past amounts are passed to probability as they are.
            ap = MathUtils.probability(amounts, amount);
        }


        //2.  时间
        double tp = 0;

        // Ascending order puts the earliest time at index 0 and the latest at the end, which the
        // gap calculations below depend on.
        Arrays.sort(times);
        if(times.length == 1){
            //如果以往的一条交易
            //时间间隔
            double hours = Math.abs(time - times[0]) / 3.6E6;
            // hours is non-negative, so it is 0 only on an exact time match; -1 + 2 then gives tp
            // = 1. Otherwise tp = 1/(hours+2): 2 hours apart gives 0.25, and 30 minutes apart
            // gives 0.4.
            if(hours <= 0){
                hours = -1f;
            }
            hours += 2;
            tp = 1f / (hours);
        }else if(times.length == 2){
            //如果只有两个交易
            double durationSmaple = times[1] - times[0];//两个交易的间隔
            double durationNow    = time - times[1];//待评估交易与最后一条交易间隔
            if(durationSmaple == durationNow){
                tp = 1f;
            }else{
                if(durationNow < 0){
                    tp = 0;
                }else{
                    double[] durationIntervals = new double[3];
                    durationIntervals[0] = 0.5 * durationSmaple;
                    durationIntervals[1] = durationSmaple;
                    durationIntervals[2] = 1.5 * durationSmaple;
                    tp = MathUtils.probability(durationIntervals, durationNow);
                }
            }
        }else if(times.length > 2){
            // Consecutive gaps between sorted times; times 0, 10 and 30 give the gaps {10, 20}. A
            // new time of 45 gives durationNow 15.
            double[] durationSmaples = new double[times.length-1];
            for(int i = 0; i < times.length-1; i++){
                durationSmaples[i] = times[i+1] - times[i];
            }
            double durationNow = time - times[times.length - 1];
            // A new time earlier than the latest past entry scores 0.
            if(durationNow < 0){
                tp = 0;
            }else{
                tp = MathUtils.probability(durationSmaples, durationNow);
            }
        }
        // The score is the product of the two factors, so either factor being 0 makes the whole
        // result 0.
        Log.d(TAG, name + "=" + "(amount:" + ap + " , " + "time:" + tp + ")");
        //3. 结果
        return ap * tp;
    }

    /**
     * One history entry. compareTo orders entries by time, oldest first.
     */
    public static class TransactionAmount implements Comparable<TransactionAmount>, Serializable{
        private static final long serialVersionUID = 3047636190432030313L;
        /**
         * 金额
         */
        public double amount;

        /**
         * 时间，毫秒
         */
        public long   time;

        public TransactionAmount(double amount, long time) {
            // Stores the absolute value, so add(-50, t) records 50.
            this.amount = Math.abs(amount);
            this.time   = time;
        }

        @Override
        public int compareTo(TransactionAmount another) {
            return this.time > another.time ? 1 : (this.time < another.time) ? -1 : 0;
        }
    }

    /**
     * Per-category tally that TypeFilter creates with count 0 and then increments in place.
     */
    public static class CategoryCount {
        public long categoryId;
        public String categoryName;
        public int count;

        public CategoryCount(long categoryId, String categoryName, int count){
            this.categoryId = categoryId;
            this.categoryName = categoryName;
            this.count = count;
        }
    }

    /**
     * Per-account tally, used for plain accounts and for transfer out and in accounts alike.
     */
    public static class AccountCount {
        public long accountId;
        public String accountName;
        public int count;

        public AccountCount(long accountId, String accountName, int count){
            this.accountId = accountId;
            this.accountName = accountName;
            this.count = count;
        }
    }

    /**
     * Holds one TypeFilter each for EXPENSE, INCOME and TRANSFER. maxFilter points at whichever
     * has taken the most transactions so far.
     */
    public static class ProjctFilter {
        private TypeFilter expenseFilter = new TypeFilter(TransactionType.EXPENSE);
        private TypeFilter incomeFilter  = new TypeFilter(TransactionType.INCOME);
        private TypeFilter transferFilter = new TypeFilter(TransactionType.TRANSFER);

        /**
         * Null until the first accepted transaction, and null again after reset.
         */
        private TypeFilter maxFilter = null;

        public TypeFilter getMaxFilter() {
            return maxFilter;
        }

        /**
         * Replaces all three filters with new ones, which drops every tally collected so far.
         */
        public void reset(){
            expenseFilter = new TypeFilter(TransactionType.EXPENSE);
            incomeFilter  = new TypeFilter(TransactionType.INCOME);
            transferFilter = new TypeFilter(TransactionType.TRANSFER);
            maxFilter = null;
        }

        public void add(Transaction transaction){
            // Null and PUBLIC transactions are ignored. A type not named in the switch also
            // changes nothing.
            if(transaction == null || transaction.type == TransactionType.PUBLIC){
                return;
            }
            switch (transaction.type) {
                case EXPENSE:
                    expenseFilter.add(transaction);
                    // The strict less-than keeps the earlier leader on a tie. If expense reaches 2
                    // first and income then reaches 2, maxFilter stays expense until income
                    // reaches 3.
                    if(maxFilter == null || (maxFilter.getNumTransactions() < expenseFilter.getNumTransactions()))
                        maxFilter = expenseFilter;
                    break;
                case INCOME:
                    incomeFilter.add(transaction);
                    if(maxFilter == null || (maxFilter.getNumTransactions() < incomeFilter.getNumTransactions()))
                        maxFilter = incomeFilter;
                    break;
                case TRANSFER:
                    transferFilter.add(transaction);
                    if(maxFilter == null || (maxFilter.getNumTransactions() < transferFilter.getNumTransactions()))
                        maxFilter = transferFilter;
                    break;
            }
        }
    }

    /**
     * Tallies one transaction type: the total count, the accepted list, and per-id counts of
     * categories and accounts with the leader of each.
     */
    public static class TypeFilter {
        private TransactionType type;
        private LongSparseArray<CategoryCount> categoryCountMap = new LongSparseArray<>();
        private LongSparseArray<AccountCount> accountCountMap = new LongSparseArray<>();

        private LongSparseArray<AccountCount> outAccountCountMap = new LongSparseArray<>();
        private LongSparseArray<AccountCount> inAccountCountMap = new LongSparseArray<>();

        /**
         * Grows together with transactions, so it always equals transactions.size().
         */
        private int numTransactions;

        private List<Transaction> transactions = new ArrayList<>();

        private CategoryCount maxCategoryCount;
        private AccountCount  maxAccountCount;

        private AccountCount  maxOutAccountCount;
        private AccountCount  maxInAccountCount;


        public TypeFilter(TransactionType type) {
            this.type = type;
        }

        public TransactionType getType() {
            return type;
        }

        public CategoryCount getMaxCategoryCount() {
            return maxCategoryCount;
        }

        public AccountCount getMaxAccountCount() {
            return maxAccountCount;
        }

        public AccountCount getMaxOutAccountCount() {
            return maxOutAccountCount;
        }

        public AccountCount getMaxInAccountCount() {
            return maxInAccountCount;
        }

        public int getNumTransactions() {
            return numTransactions;
        }

        public List<Transaction> getTransactions() {
            return transactions;
        }

        public void add(Transaction transaction){
            // Transactions of another type are skipped, so calling add directly with mixed types
            // is harmless.
            if(transaction == null || transaction.type != type){
                return;
            }
            numTransactions++;
            transactions.add(transaction);

            // A categoryId of 0 or less still counts toward numTransactions but is not added to
            // any category tally.
            if(transaction.categoryId > 0){
                CategoryCount categoryCount = categoryCountMap.get(transaction.categoryId);
                if(categoryCount == null){
                    categoryCount = new CategoryCount(transaction.categoryId, transaction.nCategoryName, 0);
                    categoryCountMap.put(transaction.categoryId, categoryCount);
                }
                categoryCount.count++;
                // Ties keep the current leader. If A reaches 2 and then B reaches 2, A stays, and
                // B takes over only at 3.
                if(maxCategoryCount == null || (maxCategoryCount.count < categoryCount.count))
                    maxCategoryCount = categoryCount;
            }

            // Expense and income count accountId, while transfers count their out and in accounts
            // in separate maps and ignore accountId.
            switch (type) {
                case EXPENSE:
                case INCOME:
                    if(transaction.accountId > 0) {
                        AccountCount accountCount = accountCountMap.get(transaction.accountId);
                        if (accountCount == null) {
                            accountCount = new AccountCount(transaction.accountId, transaction.nAccountName, 0);
                            accountCountMap.put(transaction.accountId, accountCount);
                        }
                        accountCount.count++;

                        if(maxAccountCount == null || (maxAccountCount.count < accountCount.count))
                            maxAccountCount = accountCount;
                    }
                    break;
                case TRANSFER:
                    // The out and in sides are tallied on their own, so one transfer can update
                    // both maps.
                    if(transaction.outAccountId > 0) {
                        AccountCount outAccountCount = outAccountCountMap.get(transaction.outAccountId);
                        if (outAccountCount == null) {
                            outAccountCount = new AccountCount(transaction.outAccountId, transaction.nOutAccountName, 0);
                            outAccountCountMap.put(transaction.outAccountId, outAccountCount);
                        }
                        outAccountCount.count++;
                        if(maxOutAccountCount == null || (maxOutAccountCount.count < outAccountCount.count))
                            maxOutAccountCount = outAccountCount;
                    }
                    if(transaction.inAccountId > 0) {
                        AccountCount inAccountCount = inAccountCountMap.get(transaction.inAccountId);
                        if (inAccountCount == null) {
                            inAccountCount = new AccountCount(transaction.inAccountId, transaction.nInAccountName, 0);
                            inAccountCountMap.put(transaction.inAccountId, inAccountCount);
                        }
                        inAccountCount.count++;

                        if(maxInAccountCount == null || (maxInAccountCount.count < inAccountCount.count))
                            maxInAccountCount = inAccountCount;
                    }
                    break;
            }
        }
    }
}
