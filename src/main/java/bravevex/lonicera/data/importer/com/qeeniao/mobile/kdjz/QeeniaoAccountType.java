/*
 * Maps the account-type labels of an imported spreadsheet to eight constants, each holding an
 * integer code from 1 to 8. valueOfName picks a constant by its label, and toYouBoheAccountType
 * passes that code to AccountType.valueOf, so these codes must match the codes that method
 * expects.
 */
package bravevex.lonicera.data.importer.com.qeeniao.mobile.kdjz;

import bravevex.lonicera.data.bean.AccountType;

public enum QeeniaoAccountType {
	/** 现金 */
	CASH(1),
	/** 储蓄卡 */
	DEBIT(2),
	/** 信用卡 */
	CREDIT(3),
	/** 网络账户 */
	ONLINE(4),
	/** 储值卡 */
	PREPAID(5),
	/** 投资账户 */
	INVEST(6),
	/** 应收账 */
	RECEIVABLE(7),
	/** 应付账 */
	PAYABLE(8);

	public final int nativeInt;

	QeeniaoAccountType(int nativeInt) {
		this.nativeInt = nativeInt;
	}

	/**
	 * Compares against the Chinese label named in each constant's doc comment; a null or unmatched
	 * label throws IllegalArgumentException.
	 */
	public static QeeniaoAccountType valueOfName(String name) {
		if ("现金".equalsIgnoreCase(name)) {
			return CASH;
		} else if ("储蓄卡".equalsIgnoreCase(name)) {
			return DEBIT;
		} else if ("信用卡".equalsIgnoreCase(name)) {
			return CREDIT;
		} else if ("网络账户".equalsIgnoreCase(name)) {
			return ONLINE;
		} else if ("储值卡".equalsIgnoreCase(name)) {
			return PREPAID;
		} else if ("投资账户".equalsIgnoreCase(name)) {
			return INVEST;
		} else if ("应收账".equalsIgnoreCase(name)) {
			return RECEIVABLE;
		} else if ("应付账".equalsIgnoreCase(name)) {
			return PAYABLE;
		} else {
			throw new IllegalArgumentException("unknown name:" +name);
		}
	}

	/**
	 * 转为有鹄账户类型
	 */
	public AccountType toYouBoheAccountType() {
		return AccountType.valueOf(nativeInt);
	}

}
