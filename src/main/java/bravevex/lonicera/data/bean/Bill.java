/*
 * Holds a bill that recurs on a schedule; repeatType is a plain int meant to hold one of the
 * REPEAT_ codes and is never range-checked. The JSON constructor fills only the FromServer fields,
 * so mReminderTime stays 0 there.
 */
package bravevex.lonicera.data.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class Bill {

    public static final int REPEAT_ONE_TIME = 1;
    public static final int REPEAT_TWO_WEEKS = 2;
    public static final int REPEAT_ONE_MONTH = 3;
    public static final int REPEAT_TWO_MONTHS = 4;
    public static final int REPEAT_THREE_MONTHS = 5;
    public static final int REPEAT_SIX_MONTHS = 6;
    public static final int REPEAT_ONE_YEAR = 7;

    @FromServer
    public long id;
    @FromServer
    public String name;
    @FromServer
    public double amount;
    @FromServer
    public int startTime;
    @FromServer
    public int repeatType;

    public long mReminderTime;

    public Bill() {

    }

    /**
     * Takes repeatType as a byte, which widens to int on assignment; every REPEAT_ code fits in a
     * byte.
     */
    public Bill(long id, String name, double amount, int startTime, byte repeatType) {
        super();
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.startTime = startTime;
        this.repeatType = repeatType;
    }

    /**
     * Each key is required, and a missing or mistyped one throws JSONException.
     */
    public Bill(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getLong("id");
        this.name = jsonObject.getString("name");
        this.amount = jsonObject.getDouble("amount");
        this.startTime = jsonObject.getInt("startTime");
        this.repeatType = jsonObject.getInt("repeatType");
    }

}
