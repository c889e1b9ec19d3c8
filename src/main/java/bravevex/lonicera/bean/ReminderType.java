/*
 * Maps the reminder modes to integer codes 1 to 3 and back, and looks up each mode's display name.
 */
package bravevex.lonicera.bean;

import android.content.Context;

import bravevex.lonicera.R;

public enum ReminderType {
	SUPERVISE(1),

	FRIENDLY(2),

	NONE(3);

	public final int nativeInt;

	private ReminderType(int nativeInt) {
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
			// Unknown codes throw rather than falling back to a default.
			throw new IllegalArgumentException("unknown value:" + nativeInt);
		}
	}


	/**
	 * 获取该提醒方式的名称（与nativeInt一一对应）
	 */
	public String getName(Context context) {
		String[] names = context.getResources().getStringArray(
				R.array.setting_option_reminder_values);
		// Relies on the array listing names in code order: SUPERVISE at index 0, FRIENDLY at 1 and
		// NONE at 2.
		return names[nativeInt - 1];
	}
}
