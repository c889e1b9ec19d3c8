/*
 * Holds a recurring bill reminder: a name, a planned amount, a start time and a repeat code from
 * the REPEAT_* constants. It can also be built from JSON with the keys id, name, amount, startTime
 * and repeatType. The two field constructors differ only in whether repeatType arrives as an int
 * or a byte; the byte is widened to int.
 */
package bravevex.lonicera.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账单，定期提醒
 *
 */
public class Bill {
    public long id;
    //标题
    public String name;
    //计划金额
    public double amount;
    //起始时间
    public int startTime;
    //重复类型
    public int repeatType;

    /**
     * No constructor here sets this field, so it starts at 0.
     */
    public long mReminderTime;

    //一次性
    public static final int REPEAT_ONE_TIME = 1;
    //两周一次
    public static final int REPEAT_TWO_WEEKS = 2;
    //每月一次
    public static final int REPEAT_ONE_MONTH = 3;
    //两月一次
    public static final int REPEAT_TWO_MONTHS = 4;
    //三个月一次
    public static final int REPEAT_THREE_MONTHS = 5;
    //六个月一次
    public static final int REPEAT_SIX_MONTHS = 6;
    //一年一次
    public static final int REPEAT_ONE_YEAR = 7;

    public Bill() {

    }

    public Bill(long id, String name, double amount, int fromDate, int repeatType) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.startTime = fromDate;
        this.repeatType = repeatType;
    }

    /**
     * A byte code such as 3 is stored as the int 3, so it compares equal to REPEAT_ONE_MONTH.
     */
    public Bill(long id, String name, double amount, int fromDate, byte repeatType) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.startTime = fromDate;
        this.repeatType = repeatType;
    }

    /**
     * repeatType is copied as given and not checked against the REPEAT_* range 1 to 7. Any missing
     * key throws JSONException.
     */
    public Bill(JSONObject json) throws JSONException {
        this.id = json.getLong("id");
        this.name = json.getString("name");
        this.amount = json.getDouble("amount");
        this.startTime = json.getInt("startTime");
        this.repeatType = json.getInt("repeatType");
    }

}
