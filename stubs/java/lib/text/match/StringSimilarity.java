/*
 * Stand-in for the string matching library that model.AccountIcons calls; the library itself is
 * not available. Only the called member is here: score(a, b) is the length of the longest common
 * subsequence of the two strings, ignoring case, so a higher score means more alike and 0 means
 * nothing in common.
 */
package lib.text.match;

public class StringSimilarity {

    public static int score(String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) {
            return 0;
        }
        String x = a.toLowerCase();
        String y = b.toLowerCase();
        int[] previous = new int[y.length() + 1];
        int[] current = new int[y.length() + 1];
        for (int i = 1; i <= x.length(); i++) {
            for (int j = 1; j <= y.length(); j++) {
                if (x.charAt(i - 1) == y.charAt(j - 1)) {
                    current[j] = previous[j - 1] + 1;
                } else {
                    current[j] = Math.max(previous[j], current[j - 1]);
                }
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return previous[y.length()];
    }
}
