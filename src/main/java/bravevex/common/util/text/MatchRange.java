/*
 * Immutable pair of match positions; a one-character match at index 5 has start and end both 5.
 */
package bravevex.common.util.text;

/**
 * 文本中一次匹配的位置，start 与 end 都包含在匹配内
 */
public class MatchRange {

    public final int start;
    public final int end;

    public MatchRange(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
