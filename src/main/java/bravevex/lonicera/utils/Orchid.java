package bravevex.lonicera.utils;

import android.content.Context;

/**
 * A startup check hook. release must close any UI that check left open.
 */
public interface Orchid {

	/**
	 * 检查安全信息
	 * @param context
	 */
	void check(Context context);

	/**
	 * 释放资源
	 */
	void release();
}
