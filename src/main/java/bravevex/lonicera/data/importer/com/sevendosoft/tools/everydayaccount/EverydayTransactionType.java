/*
 * Distinguishes expense from income for parsed rows; each constant carries an integer code, 1 or
 * 2, and valueOf(int) maps a code back, throwing IllegalArgumentException for any other value.
 */
package bravevex.lonicera.data.importer.com.sevendosoft.tools.everydayaccount;

/**
 * transaction type
 *
 */
public enum EverydayTransactionType {

	/**
	 * expense
	 */
	EXPENSE(1),
	
	/**
	 * income
	 */
	INCOME(2);
	
	EverydayTransactionType(int nativeInt) {
		this.nativeInt = nativeInt;
	}
	
	public final int nativeInt;
	
	public static EverydayTransactionType valueOf(int nativeInt) {
		EverydayTransactionType result;
		switch (nativeInt) {
		case 1:
			result = EXPENSE;
			break;
			
		case 2:
			result = INCOME;
			break;
			
		default:
			throw new IllegalArgumentException("unknown value:" + nativeInt);
		}
		return result;
	}

}
