/*
 * Lists the four kinds of row in the imported file with codes 1 to 4. A kind can be looked up by
 * code through valueOf or by Chinese label through valueOfName, and both throw
 * IllegalArgumentException on any other input.
 */
package bravevex.lonicera.data.importer.com.qeeniao.mobile.kdjz;

public enum QeeniaoTransactionType {
	/** 支出 */
	EXPENSE(1),
	/** 收入 */
	INCOME(2),
	/** 转账 */
	TRANSFER(3),

	/** 平账 */
	SMOOTH(4);

	public final int nativeInt;


	QeeniaoTransactionType(int nativeInt) {
		this.nativeInt = nativeInt;
	}

	public static QeeniaoTransactionType valueOf(int nativeInt) {

		switch (nativeInt) {
			case 1:
				return EXPENSE;
			case 2:
				return INCOME;
			case 3:
				return TRANSFER;
			case 4:
				return SMOOTH;
		}
		throw new IllegalArgumentException("unknown value:" + nativeInt);
	}

	/**
	 * A null name matches no label, so it throws.
	 */
	public static QeeniaoTransactionType valueOfName(String name) {
		if ("支出".equalsIgnoreCase(name)) {
			return EXPENSE;
		} else if ("收入".equalsIgnoreCase(name)) {
			return INCOME;
		} else if ("转账".equalsIgnoreCase(name)) {
			return TRANSFER;
		} else if ("平账".equalsIgnoreCase(name)) {
			return SMOOTH;
		} else {
			throw new IllegalArgumentException("unknown name:" + name);
		}
	}

}
