package bravevex.lonicera.appwidget;

/**
 * 小部件数据项的类型，code 保存在小部件配置的 JSON 中
 */
public enum AppWidgetType {
    TODAY_EXPENSE(1),
    TODAY_INCOME(2),
    TODAY_TRANSFER(3),
    TODAY_SURPLUS(4),
    WEEK_EXPENSE(5),
    WEEK_INCOME(6),
    WEEK_TRANSFER(7),
    WEEK_SURPLUS(8),
    MONTH_EXPENSE(9),
    MONTH_INCOME(10),
    MONTH_TRANSFER(11),
    MONTH_SURPLUS(12),
    BUDGET_BALANCE(13),
    ASSETS_NET(14),
    ASSETS_TOTAL(15),
    ASSETS_DEBT(16),
    ACCOUNT_CATEGORY_TOTAL(17),
    ACCOUNT(18);

    public final int code;

    AppWidgetType(int code) {
        this.code = code;
    }

    /**
     * An unknown code throws, so parseList drops that entry.
     */
    public static AppWidgetType fromCode(int code) {
        for (AppWidgetType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown code:" + code);
    }
}
