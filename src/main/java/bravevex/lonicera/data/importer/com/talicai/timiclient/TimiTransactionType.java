/*
 * Marks a parsed row as expense or income, each with an integer code of 1 or 2; valueOf(int) maps
 * a code back and throws IllegalArgumentException otherwise.
 */
package bravevex.lonicera.data.importer.com.talicai.timiclient;

/**
 * transaction type
 *
 */
public enum TimiTransactionType {

	EXPENSE(1),
	
	INCOME(2);
	
	TimiTransactionType(int nativeInt) {
		this.nativeInt = nativeInt;
	}
	
	public final int nativeInt;
	
	public static TimiTransactionType valueOf(int nativeInt) {
		TimiTransactionType result;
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
