/*
 * Stores a ledger's category sort type through ConfigStore, under one config key, as the integer
 * value of a SortType.
 */
package bravevex.lonicera.data.dao;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import bravevex.lonicera.model.SortType;

/**
 * 账本的分类排列方式，保存在账本的设置表中
 */
public class OrderPrefs {
    private static final String NAME = "category_sort_type";

    public static SortType getOrderType(SQLiteDatabase db) {
        String value = ConfigStore.getLatestConfigValue(db, NAME);
        // A missing or empty value means CUSTOM; any other text must parse as an integer, or
        // Integer.parseInt throws NumberFormatException.
        return TextUtils.isEmpty(value) ? SortType.CUSTOM : SortType.fromValue(Integer.parseInt(value));
    }

    public static void setOrderType(SQLiteDatabase db, SortType type) {
        ConfigStore.putConfig(db, NAME, String.valueOf(type.value));
    }
}
