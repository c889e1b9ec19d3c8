/*
 * Stand-in for the PatternLockView library's utilities (com.andrognito.patternlockview), which no
 * registry serves. Written for this project from its callers.
 */
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    /**
     * The pattern as the numbers of its dots in drawing order, each row * dot count + column; for
     * example the top row drawn left to right is "012".
     */
    public static String patternToString(PatternLockView patternLockView, List<PatternLockView.Dot> pattern) {
        StringBuilder builder = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            builder.append(dot.getRow() * PatternLockView.DOT_COUNT + dot.getColumn());
        }
        return builder.toString();
    }
}
