package bravevex.lonicera.data.member;

import android.content.Context;

import bravevex.lonicera.LoniceraApplication;
import bravevex.lonicera.R;
import bravevex.lonicera.config.AccountBook;

/**
 * 账本成员的角色；level越高权限越多，level也是服务器上的角色值。
 * 用在变更日志上时，是能看到该条日志的最低角色，INVISIBLE 表示日志已删除，只有管理员还能看到
 */
public enum MemberRole {
    INVISIBLE(0), OBSERVER(1), MEMBER(2), MANAGER(3);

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
        return context.getResources().getStringArray(R.array.member_role_names)[level];
    }

    /**
     * The current user's level in the book: the owner is a manager, a member has the member row's
     * role, and a user of the book without a stored member row is taken as an observer.
     */
    private static int userLevel(AccountBook book) {
        LoniceraApplication app = LoniceraApplication.getInstance();
        long userId = app.getPreferences().getUserId();
        if (book == null || book.userId == userId) {
            return MANAGER.level;
        }
        AccountBookMember member = AccountBookMemberDao.getMember(app.getUserDatabase(), book.id, userId);
        return member == null ? OBSERVER.level : member.role.level;
    }

    /**
     * Whether a log entry with this role is shown to the current user of the book.
     */
    public boolean isVisible(AccountBook book) {
        return userLevel(book) >= (this == INVISIBLE ? MANAGER.level : level);
    }

    /**
     * Only managers open a log entry to change the roles of its changes.
     */
    public boolean canEdit(AccountBook book) {
        return userLevel(book) >= MANAGER.level;
    }

    /**
     * The data of a deleted log entry is not offered.
     */
    public boolean canOpenData(AccountBook book) {
        return this != INVISIBLE && isVisible(book);
    }
}
