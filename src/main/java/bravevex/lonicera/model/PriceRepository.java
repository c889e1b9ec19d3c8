/*
 * A stateless singleton that computes trade and arrival dates by stepping a Calendar past
 * weekends. Only Saturday and Sunday are skipped, and the 15:00 close decides whether a trade
 * counts for the same day.
 */
package bravevex.lonicera.model;

import java.util.Calendar;

/**
 * 交易日历：周一到周五为交易日，15:00 收盘
 */
public class PriceRepository {
    private static final PriceRepository INSTANCE = new PriceRepository();
    public static final int CLOSE_HOUR = 15;

    public static PriceRepository getInstance() {
        return INSTANCE;
    }

    private static boolean isTradeDay(DateTime date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getDateMillis());
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);
        return weekday != Calendar.SATURDAY && weekday != Calendar.SUNDAY;
    }

    /**
     * 下一个交易日(只有日期)
     */
    public DateTime nextTradeDay(DateTime date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getDateMillis());
        // The do-while always moves forward at least one day, so a trading-day input still returns
        // the following one; Friday gives Monday.
        do {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } while (!isTradeDay(new DateTime(calendar.getTimeInMillis(), false)));
        return new DateTime(calendar.getTimeInMillis(), false);
    }

    /**
     * 成交的交易日：交易日收盘前为当天，收盘后或非交易日为下一个交易日
     */
    public DateTime getTradeDay(DateTime tradeTime) {
        DateTime day = new DateTime(tradeTime.getDateMillis(), false);
        // Example: Friday at 14:59 gives Friday, Friday at 15:00 gives Monday, and Saturday at any
        // hour gives Monday.
        if (isTradeDay(day) && tradeTime.hour < CLOSE_HOUR) {
            return day;
        }
        return nextTradeDay(day);
    }

    /**
     * 普通赎回的到账日期：成交的交易日之后的下一个交易日(T+1)
     */
    public DateTime getArrivalDate(DateTime tradeTime) {
        // Example: a trade on Friday at 16:00 has Monday as its trade day and Tuesday as its
        // arrival.
        return nextTradeDay(getTradeDay(tradeTime));
    }
}
