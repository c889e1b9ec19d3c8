/*
 * Plain holder for one account type's accounts and their totals in an expandable list; the totals
 * and flags are filled by whatever code builds it.
 */
package bravevex.lonicera.model;

import java.util.ArrayList;
import java.util.List;

import bravevex.lonicera.bean.AccountType;

/**
 * 同一账户类型的账户分组
 *
 */
public class AccountTypeGroup {
    public AccountType type;
    //分组的排序号
    public int sequence;
    public List<Account> accounts = new ArrayList<>();
    //未隐藏账户的余额合计（本位币）
    public double total;
    //隐藏账户的余额合计（本位币）
    public double hiddenBalance;
    public boolean hasVisible;
    public boolean hasHidden;
    //列表中是否展开
    public boolean expanded;
}
