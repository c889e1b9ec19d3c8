package bravevex.lonicera.data.member;

import android.content.Context;

import bravevex.lonicera.R;

/**
 * 账本成员的角色；level越高权限越多，level也是服务器上的角色值
 */
public enum MemberRole {
    OBSERVER(1), MEMBER(2), MANAGER(3);

    public final int level;

    MemberRole(int level) {
        this.level = level;
    }

    /**
     * Inverse of level; any other value throws.
     */
    public static MemberRole fromValue(int level) {
        for (MemberRole role : values()) {
            if (role.level == level) {
                return role;
            }
        }
        throw new IllegalArgumentException("unknown value:" + level);
    }

    public String getName(Context context) {
        return context.getResources().getStringArray(R.array.member_role_names)[level - 1];
    }
}
