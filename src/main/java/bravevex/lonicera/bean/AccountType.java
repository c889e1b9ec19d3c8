/*
 * Lists the account kinds, each with a fixed integer code used for storage. Each kind maps to a
 * localized name, note and balance hint, and an icon, through Android resources. valueOf(int) is
 * the inverse of nativeInt for codes 1 to 8.
 */
package bravevex.lonicera.bean;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 账户类型
 * 
 *
 */
public enum AccountType {

	/**
	 * 现金
	 */
	CASH(1),

	/**
	 * 借记卡
	 */
	DEBIT(2),

	/**
	 * 信用卡
	 */
	CREDIT(3),

	/**
	 * 网络账户
	 */
	ONLINE(4),

	/**
	 * 充值卡
	 */
	PREPAID(5),


	/**
	 * 投资账户
	 */
	INVEST(6),

    /**
     * 应收账户
     */
    RECEIVABLE(7),

    /**
     * 应付账户
     */
    PAYABLE(8),

	;

	/**
	 * 该类型的本地化字符串
	 */
	public String getName(Context context){
		switch(this){
			case CASH:
				return context.getResources().getString(R.string.app_cash);
			case DEBIT:
				return context.getResources().getString(R.string.app_debit_card);
			case CREDIT:
				return context.getResources().getString(R.string.app_credit_card);
			case ONLINE:
				return context.getResources().getString(R.string.app_online);
			case PREPAID:
				return context.getResources().getString(R.string.app_prepaid);
			case INVEST:
				return context.getResources().getString(R.string.app_invest);
			case RECEIVABLE:
				return context.getResources().getString(R.string.app_receivable);
			case PAYABLE:
				return context.getResources().getString(R.string.app_payable);
			default:
				throw new IllegalArgumentException("unknown value:" + nativeInt);
		}
	}

	/**
	 * 类型的图标
	 */
	public int getIconResId() {
		// Every type returns the same icon.
		return R.drawable.ic_account;
	}

	/**
	 * 类型的说明，见arrays_data.xml中的account_type_notes，按声明顺序排列
	 */
	public String getNote(Context context) {
		// The note is chosen by ordinal(), not nativeInt. The account_type_notes array must
		// therefore follow the declaration order, and reordering the constants changes which note
		// each type shows.
		return context.getResources().getStringArray(R.array.account_type_notes)[ordinal()];
	}

	/**
	 * 输入余额时的提示：信用卡和应付账户输入欠款
	 */
	public String getBalanceHint(Context context) {
		// Credit and payable accounts ask for the amount owed rather than a balance.
		if (this == CREDIT || this == PAYABLE) {
			return context.getResources().getString(R.string.account_input_debt_hint);
		}
		return context.getResources().getString(R.string.account_input_balance_hint);
	}

	/**
	 * 本地数值
	 */
	public final int nativeInt;

	AccountType(int nativeInt) {
		this.nativeInt = nativeInt;
	}

	/**
	 * This int overload sits beside the enum's built-in valueOf(String). For example, valueOf(3)
	 * returns CREDIT, while 0 or 9 throws IllegalArgumentException.
	 */
	public static AccountType valueOf(int value) {
		switch (value) {
			case 1:
				return CASH;
			case 2:
				return DEBIT;
			case 3:
				return CREDIT;
			case 4:
				return ONLINE;
			case 5:
				return PREPAID;
			case 6:
				return INVEST;
			case 7:
				return RECEIVABLE;
			case 8:
				return PAYABLE;
			default:
				throw new IllegalArgumentException("unknown value:" + value);
		}
	}

}
