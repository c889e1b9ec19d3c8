package bravevex.lonicera.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.Serializable;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.data.dao.AccountDao;
import bravevex.lonicera.bean.AccountType;

/**
 * 账户
 *
 */
public class Account implements Serializable {
    //编号
    public long id;
    //名称
    public String name;
    //账户类型
    public AccountType accountType;
    //期初余额
    public double initialBalance;
    public double totalIncome = 0;
    //可见性
    public Visibility visibility = Visibility.VISIBLE;
    public boolean hidden;
    //账户备注
    public String remark;
    //账户排序号
    public int sequence;
    public int groupId = -1;
    public int parentId = -1;
    public boolean archived = false;
    public boolean exclude;
    public String note = "";
    public boolean defaultAccount = false;

    public Account() {
    }

    /**
     * Creation, modification and sync times are epoch seconds stored in an int, while modifiedAt
     * is in milliseconds. The new account sorts after all existing ones: a stored maximum of 4
     * gives sequence 5.
     */
    public Account(SQLiteDatabase db, long id, String name, AccountType accountType, double initialBalance,
                   Visibility visibility, String remark) {
        this.id = id;
        this.name = name;
        this.accountType = accountType;
        this.initialBalance = initialBalance;
        this.totalIncome = 0;
        int now = (int) (System.currentTimeMillis() / 1000);
        this.createTime = now;
        this.modifyTime = now;
        this.version = 1;
        this.syncTime = now;
        this.visibility = visibility;
        this.remark = remark;
        this.sequence = AccountDao.maxOrderNumber(db) + 1;
        this.modifiedAt = System.currentTimeMillis();
        // This must run last because the icon is chosen from name and accountType.
        resolveIconKey();
    }

    /**
     * 获取默认的账户
     *
     * @param context android.content.Context
     * @return 默认的账户
     */
    public static Account createDefault(Context context) {
        Account account = new Account();
        // The id -1 marks this placeholder, which never matches a stored account.
        account.id = -1;
        account.name = context.getResources().getString(R.string.app_no_account);
        return account;
    }

    public int orderNum;
    public double income;
    public double expense;
    public double transferIn;
    public double transferOut;
    public int createTime;
    public int modifyTime;
    public int version;
    public int syncTime;
    public long modifiedAt;
    public boolean enabled;
    public boolean selected;
    public int color;
    //图标加载名称
    public String iconKey;
    public InstallmentSummary cardInfo;
    //当前余额（nRealBalance）
    public double balance;
    //流入（nFlowin）
    public double limit;
    //流出（nFlowout）
    public double interestRate;
    //交易数量（nNumTransactions）
    public int position;
    //按本位币计的当前余额（nBaseRealBalance）
    public double dueAmount;

    /**
     * 保存前补全图标和余额：新账户还没有交易，当前余额就是期初余额
     */
    public void prepareForSave() {
        resolveIconKey();
        if (position == 0) {
            balance = initialBalance;
        }
        modifyTime = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * substring(7) drops the 7-character "system:" prefix that resolveIconKey writes. The result
     * is 0 when no drawable has that name.
     */
    public int getIconResId() {
        resolveIconKey();
        // 去掉 "system:" 前缀得到资源名
        return LoniceraApplication.getInstance().getResources().getIdentifier(iconKey.substring(7), "drawable", "bravevex.lonicera");
    }

    /**
     * Lookup order: keep an existing key, then try the name with the credit or debit card word
     * removed, then the full name, then the account type name, then the default icon.
     */
    public void resolveIconKey() {
        if (!TextUtils.isEmpty(iconKey)) {
            return;
        }
        AccountIcons.AccountIcon accountIcon = null;
        // Both sides are lowercased, so the card words match regardless of case.
        String creditCardStr = LoniceraApplication.getInstance().getResources().getString(R.string.app_credit_card).toLowerCase();
        String debitCardStr = LoniceraApplication.getInstance().getResources().getString(R.string.app_debit_card).toLowerCase();
        if (!TextUtils.isEmpty(name)) {
            String lowercaseName = name.toLowerCase();
            if (lowercaseName.contains(creditCardStr)) {
                lowercaseName = lowercaseName.replaceAll(creditCardStr, "");
                accountIcon = AccountIcons.findByName(lowercaseName);
            } else if (lowercaseName.contains(debitCardStr)) {
                lowercaseName = lowercaseName.replaceAll(debitCardStr, "");
                accountIcon = AccountIcons.findByName(lowercaseName);
            }
        }
        if (accountIcon == null) {
            accountIcon = AccountIcons.findByName(name);
        }
        if (accountIcon == null && accountType != null) {
            accountIcon = AccountIcons.findByName(accountType.getName(LoniceraApplication.getInstance()));
        }
        if (accountIcon == null) {
            accountIcon = AccountIcons.getDefault();
        }
        iconKey = "system:" + accountIcon.iconName;
    }

    /**
     * Identity is the id only: two accounts with the same id are equal even if every other field
     * differs.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        Account other = (Account) o;
        return id == other.id;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }


    @Override
    public String toString() {
        return name;
    }
}
