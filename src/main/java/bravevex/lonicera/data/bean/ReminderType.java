/*
 * Reminder modes with fixed integer codes 1 to 3. valueOf(int) rejects other codes with
 * IllegalArgumentException, and getName reads the string array at code minus one, so that array
 * must list names in code order.
 */
package bravevex.lonicera.data.bean;

import android.content.Context;

import bravevex.lonicera.R;

public enum ReminderType {
	SUPERVISE(1),

	FRIENDLY(2),

	NONE(3);

	public final int nativeInt;

	ReminderType(int nativeInt) {
		this.nativeInt = nativeInt;
	}

	public static ReminderType valueOf(int nativeInt) {
		switch (nativeInt) {
			case 1:
				return SUPERVISE;
			case 2:
				return FRIENDLY;
			case 3:
				return NONE;
			default:
				throw new IllegalArgumentException("unknown value:" + nativeInt);
		}
	}

	public String getName(Context context) {
		String[] names = context.getResources().getStringArray(R.array.setting_option_reminder_values);
		return names[nativeInt - 1];
	}
}
