/*
 * Picks one line a day from a bundled asset. On first use, manswer.txt is read as UTF-8, passed
 * through Bravevex.bravevex, split on newlines and cached in a static array. getAnswer then
 * chooses a line from the day of the year.
 */
package bravevex.lonicera.utils;

import android.content.Context;

import java.io.IOException;
import java.util.Calendar;

import bravevex.lonicera.data.bean.Bravevex;
import bravevex.lonicera.util.FileIoUtils;

/**
 * 答案
 */
public class AnswerUtils {

    private static String[] answers;

    private static void initAnswers(Context context) throws IOException {
        String fc = FileIoUtils.readText(context.getAssets().open("manswer.txt"), "utf-8");
        fc = new Bravevex().bravevex(fc);
        answers = fc.split("\\n");
    }

    /**
     * A milliseconds value of zero or less means now; a read failure returns null and leaves the
     * cache empty, so the next call tries to load again.
     */
    public static String getAnswer(Context context, long milliseconds) {
        if (answers == null || answers.length <= 0) {
            try {
                initAnswers(context);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        Calendar c = Calendar.getInstance();
        if (milliseconds > 0) {
            c.setTimeInMillis(milliseconds);
        }
        int day = c.get(Calendar.DAY_OF_YEAR);
        // Remainders above zero step down one and a remainder of 0 picks the last line; day 45 with 10
        // lines picks index 4.
        int pos = day % answers.length;
        if (pos > 0) {
            pos--;
        } else {
            pos = answers.length - 1;
        }
        String answer = answers[pos];
        // Splitting on \n alone can leave a trailing \r on each line; trim removes it along with
        // other edge whitespace.
        return answer.trim();
    }

}
