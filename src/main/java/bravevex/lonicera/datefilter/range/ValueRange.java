/*
 * Stores a non-negative integer range in which an end of -1 means no upper bound. Every
 * constructor and setRange pass through normalize, which orders the bounds and clamps the start to
 * at least 0. The text form is "a-b" or "a+", and parse reads either one back. Ordering uses the
 * start only.
 */
package bravevex.lonicera.datefilter.range;

import java.io.Serializable;

import bravevex.lonicera.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数值取值区间
 */
public class ValueRange implements Serializable, Cloneable, Comparable {

    private int start;
    private int end;


    public ValueRange(int start, int end) {
        normalize(start, end);
    }

    public ValueRange(JSONObject json) {
        // Missing keys default to -1, which normalize then turns into a start of 0 or an open end.
        normalize(json.optInt("start", -1), json.optInt("end", -1));
    }

    /**
     * "100+" gives start 100 with an open end. "10-20" is split on '-' into start 10 and end 20.
     */
    public static ValueRange parse(String str) {
        if (str.endsWith("+")) {
            return new ValueRange(Integer.valueOf(str.substring(0, str.length() - 1)), -1);
        }

        String[] ss = str.split("-");
        return new ValueRange(Integer.valueOf(ss[0]), Integer.valueOf(ss[1]));
    }

    /**
     * Traces: (10,5) gives start 5, end 10. (5,0) clamps the end to -1, giving "5+". (0,7) gives
     * start -1 and end 7, sorted, then the start is raised to 0, giving "0-7". (0,0) gives start 0
     * and end -1.
     */
    private void normalize(int start, int end) {
        if (start <= 0) {
            start = -1;
        }
        if (end <= 0) {
            end = -1;
        }
        // When the end is open, max/min keep the start unchanged and the end at -1. Sorting both
        // here would move -1 into the start.
        if (end == -1) {
            this.start = Math.max(start, end);
            this.end = Math.min(start, end);
        } else {
            this.start = Math.min(start, end);
            this.end = Math.max(start, end);
        }
        if (this.start < 0) {
            this.start = 0;
        }
    }

    public int getStart() {
        return start;
    }

    /**
     * Only the start is compared, so ranges with the same start but different ends compare as 0
     * even though equals says they differ.
     */
    public int compareByStart(ValueRange o) {
        return Integer.compare(start, o.start);
    }

    public void setRange(int start, int end) {
        normalize(start, end);
    }

    public int getEnd() {
        return end;
    }

    public boolean isEmpty() {
        // A normalized start is never below 0, so this is true exactly when the start is 0 and the
        // end is open, as produced by (0,0).
        return start <= 0 && end <= 0;
    }

    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public int compareTo(Object o) {
        return compareByStart((ValueRange) o);
    }

    public ValueRange copy() {
        try {
            return (ValueRange) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("start", start);
        json.put("end", end);
        return json;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        ValueRange that = (ValueRange) obj;

        if (start != that.start) {
            return false;
        }
        return end == that.end;
    }

    @Override
    public int hashCode() {
        return CommonUtils.hash(start, end);
    }

    @Override
    public String toString() {
        // An open end of -1 prints as "start+", which parse reads back to the same range.
        if (end <= 0) {
            return start + "+";
        }
        return start + "-" + end;
    }
}
