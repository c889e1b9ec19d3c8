/*
 * Holds an amount and transaction count for one calendar day. Equality and hashing use only the
 * year, month and day fields.
 */
package bravevex.lonicera.data.bean;

import java.io.Serializable;
import java.util.Calendar;

public class DayStat implements Serializable {
    private static final long serialVersionUID = -4024295463023339840L;

    public int day;
    public int month;
    public int year;

    public double amount;

    public int numTransactions;

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + day;
        result = prime * result + month;
        result = prime * result + year;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DayStat other = (DayStat) obj;
        if (day != other.day)
            return false;
        else if (month != other.month)
            return false;
        else if (year != other.year)
            return false;
        return true;
    }

    /**
     * Compares against Calendar fields in the default time zone, so month must use Calendar's
     * 0-based numbering, where March is 2. A 1-based value of 3 would match April instead.
     */
    public boolean isToday() {
        Calendar nowCal = Calendar.getInstance();
        if (year == nowCal.get(Calendar.YEAR) && month == nowCal.get(Calendar.MONTH)
                && day == nowCal.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        return false;
    }

}
