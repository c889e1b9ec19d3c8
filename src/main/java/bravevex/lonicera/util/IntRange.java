/*
 * Holds an immutable non-negative integer range in which a negative end means open-ended upward.
 * Example: new IntRange(7, 3) stores 3 to 7 and prints "3-7", new IntRange(5, -1) prints "5+", and
 * the no-argument constructor gives "0+".
 */
package bravevex.lonicera.util;

public class IntRange {

    private final int start;
    private final int end;

    public IntRange() {
        this.start = 0;
        this.end = -1;
    }

    public IntRange(int start, int end) {
        if (start < 0) {
            throw new IllegalArgumentException("start must >=0");
        }
        // Only a closed range is reordered. With a negative end the start is kept as given, since
        // min and max would otherwise swap the negative end into start.
        if (end >= 0) {
            this.start = Math.min(start, end);
            this.end = Math.max(start, end);
        } else {
            this.start = start;
            this.end = end;
        }
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IntRange intRange = (IntRange) o;

        if (start != intRange.start) return false;
        return end == intRange.end;

    }

    @Override
    public int hashCode() {
        // Consistent with equals because both use only start and end.
        return CommonUtils.hash(new Object[]{start, end});
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(start);
        if (end >= 0) {
            sb.append("-");
            sb.append(end);
        } else {
            sb.append("+");
        }
        return sb.toString();
    }
}
