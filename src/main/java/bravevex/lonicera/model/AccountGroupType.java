/*
 * Lists the kinds of account group. Each has a fixed integer code, which AccountGroup writes into
 * JSON and reads back through fromCode, and a display name from resources.
 */
package bravevex.lonicera.model;

import android.content.Context;
import android.content.res.Resources;

import bravevex.lonicera.R;

/**
 * 账户组类型
 *
 */
public enum AccountGroupType {
    NET_ASSETS(1),
    ASSETS(2),
    DEBT(3),
    SOME_TYPE(4),
    SOME_ACCOUNT(5);

    /**
     * Stored in saved group JSON, so existing codes must keep their values.
     */
    public final int code;

    AccountGroupType(int code) {
        this.code = code;
    }

    /**
     * 根据value返回枚举类型
     */
    public static AccountGroupType fromCode(int value) {
        // Any code outside 1 to 5 throws, so a new constant needs a case here and in getName.
        switch (value) {
            case 1:
                return NET_ASSETS;
            case 2:
                return ASSETS;
            case 3:
                return DEBT;
            case 4:
                return SOME_TYPE;
            case 5:
                return SOME_ACCOUNT;
            default:
                throw new IllegalArgumentException("unknown value:" + value);
        }
    }

    /**
     * 获取对应的名称
     */
    public String getName(Context context) {
        // SOME_TYPE and SOME_ACCOUNT return generic labels; AccountGroup shows the type or account
        // name for those instead.
        switch (this.code) {
            case 1:
                return context.getResources().getString(R.string.app_net_assets);
            case 2:
                return context.getResources().getString(R.string.app_assets);
            case 3:
                return context.getResources().getString(R.string.app_debt);
            case 4:
                return context.getResources().getString(R.string.account_type);
            case 5:
                return context.getResources().getString(R.string.app_account);
            default:
                throw new IllegalArgumentException("unknown value:" + this.code);
        }
    }
}
