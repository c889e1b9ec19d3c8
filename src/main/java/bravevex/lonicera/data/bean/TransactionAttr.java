/*
 * Transaction attributes with fixed integer codes 1 to 9. valueOf(int) maps a code back and throws
 * IllegalArgumentException for any other value. getName reads the string array at code minus one,
 * so that array must hold nine names in code order.
 */
package bravevex.lonicera.data.bean;

import android.content.Context;

import bravevex.lonicera.R;

public enum TransactionAttr {
	AMOUNT(1),
	TYPE(2),
	CATEGORY(3),
	PROJECT(4),
	ACCOUNT(5),
	DATE(6),
	TIME(7),
	NOTE(8),
	MERCHANT(9);

	public final int nativeInt;

	TransactionAttr(int nativeInt) {
		this.nativeInt = nativeInt;
	}

	public static TransactionAttr valueOf(int nativeInt) {
		switch (nativeInt) {
			case 1:
				return AMOUNT;
			case 2:
				return TYPE;
			case 3:
				return CATEGORY;
			case 4:
				return PROJECT;
			case 5:
				return ACCOUNT;
			case 6:
				return DATE;
			case 7:
				return TIME;
			case 8:
				return NOTE;
			case 9:
				return MERCHANT;
			default:
				throw new IllegalArgumentException("unknown value:" + nativeInt);
		}
	}

	public String getName(Context context) {
		String[] names = context.getResources().getStringArray(R.array.setting_option_use_transaction_attributes_values);
		return names[nativeInt - 1];
	}
}
