/*
 * Converts a comma-separated export into TimiTransaction objects. pretreatment writes a UTF-8 temp
 * copy with reshaped line breaks, CsvReader reads it, the header row is skipped and each row goes
 * through getRecord to the row-level parser. The category column is kept as written, the type
 * column is numeric, and dates include a time of day. A failing row aborts the whole parse, and
 * once the copy is returned it is deleted whether parsing returns or throws.
 */
package bravevex.lonicera.data.importer.com.talicai.timiclient;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import bravevex.android.sdk.csv.CsvReader;
import bravevex.lonicera.utils.CharsetUtils;
import bravevex.lonicera.util.StringUtils;

public class TimiParser {

    /**
     * Returns the data rows in file order; an exception from any row is rethrown wrapped, so
     * callers get all rows or none.
     */
    public static List<TimiTransaction> parser(Context context, File file) throws Exception {
        File utf8Copy = null;
        CsvReader reader = null;
        try {
            utf8Copy = pretreatment(context, file);
            // The copy's charset is detected from 100 units here, while pretreatment sampled 1024
            // units of the source.
            reader = new CsvReader(utf8Copy.getAbsolutePath(), ',', Charset.forName(CharsetUtils.detect(utf8Copy, 100, "utf-8")));
            // Discards the header row.
            reader.readRecord();
            List<TimiTransaction> datas = new ArrayList<>();
            while (reader.readRecord()) {
                try {
                    TimiTransaction record = parser(context, getRecord(reader));
                    if (record != null) {
                        datas.add(record);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new Exception(e);
                }
            }
            return datas;
        } finally {
            // Closing errors are only logged; the copy is removed after the reader is closed.
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (utf8Copy != null) {
                utf8Copy.delete();
            }
        }
    }

    /**
     * Decodes the file with a charset detected from a 1024-unit sample, logged under the tag TAG,
     * and writes it as UTF-8 to a temp file prefixed with the source name, which
     * File.createTempFile requires to be at least three characters long. Each run of CR and LF
     * becomes one newline, emitted only before a quote, an ordinary character or a comma inside
     * quotes, so a,b CR LF CR LF c becomes a,b LF c and a break at end of file is dropped.
     */
    private static File pretreatment(Context context, File file) throws IOException {
        InputStreamReader reader = null;
        OutputStreamWriter writer = null;
        try {
            String charset = CharsetUtils.detect(file, 1024, "utf-8");
            Log.i("TAG", "charset:" + charset);
            File result = File.createTempFile(file.getName(), null);
            reader = new InputStreamReader(new FileInputStream(file),
                    Charset.forName(charset));
            writer = new OutputStreamWriter(new FileOutputStream(result), "utf-8");
            // quote flips on every double quote and only decides whether a pending newline before
            // a comma is kept.
            boolean quote = false;
            boolean CR = false;
            int lastChar = -1;
            while (true) {
                int cha = reader.read();
                if (cha == -1) {
                    break;
                }
                switch (cha) {
                    case '"':
                        if (CR) {
                            writer.write(lastChar);
                            CR = false;
                        }
                        writer.write(cha);
                        if (quote) {
                            quote = false;
                            break;
                        } else {
                            quote = true;
                            break;
                        }
                    case ',':
                        // Outside quotes the pending newline is dropped and the comma continues
                        // the previous line.
                        if (CR && quote) {
                            writer.write(lastChar);
                        }
                        CR = false;
                        writer.write(cha);
                        break;
                    case '\n':
                    case '\r':
                        // consecutive line breaks collapse into one pending '\n'
                        if (!CR) {
                            CR = true;
                            lastChar = '\n';
                        }
                        break;
                    default:
                        if (CR) {
                            writer.write(lastChar);
                            CR = false;
                        }
                        writer.write(cha);
                        break;
                }
            }
            writer.flush();

            return result;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * A record with no columns gives null, which the row parser rejects with DataFormatException.
     */
    private static String[] getRecord(CsvReader reader) throws IOException {
        String[] result = new String[reader.getColumnCount()];
        if (result == null || result.length <= 0) {
            result = null;
        } else {
            for (int i = 0; i < result.length; i++) {
                result[i] = reader.get(i);
            }
        }
        return result;
    }

    /**
     * 账户	0
     分类	1
     金额	2
     备注	3
     图片	4
     时间	5
     类型	6
     * @param context
     * @param data
     * @return
     * @throws DataFormatException
     */
    private static TimiTransaction parser(Context context, String[] data) throws DataFormatException {
        // Reads category, amount, note, time and type from indexes 1, 2, 3, 5 and 6; indexes 0 and
        // 4 are not read, and fewer than seven columns is an error.
        if (data == null || data.length <= 0 || data.length < 7) {
            throw new DataFormatException("error data");
        }

        TimiTransaction transaction = new TimiTransaction();
        // The category text is stored as written, with no lookup table.
        transaction.categoryName= adjustField(data[1]);
        transaction.amount = adjustAmount(data[2]);
        transaction.note = adjustField(data[3]);
        transaction.datePosted = getTime(adjustField(data[5]));

        // Integer.valueOf throws NumberFormatException on non-numeric text, which aborts the whole
        // import. Zero or negative means income and anything positive means expense, so 0 gives
        // income and 1 gives expense.
        int transactionType = Integer.valueOf(adjustField(data[6]));
        if (transactionType <= 0) {
            transaction.transactionType = TimiTransactionType.INCOME;
        } else {
            transaction.transactionType = TimiTransactionType. EXPENSE;
        }
        // The sign follows the type: 12.5 or -12.5 becomes 12.5 for income and -12.5 for expense.
        if (transaction.transactionType == TimiTransactionType.INCOME) {
            transaction.amount = Math.abs(transaction.amount);
        } else {
            transaction.amount = -Math.abs(transaction.amount);
        }
        return transaction;
    }

    /**
     * Parses yyyy-MM-dd HH:mm:ss in the default time zone to epoch milliseconds; a date without
     * the time part fails to parse, is logged and gives 0.
     */
    private static long getTime(String timestampString) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Long timestamp = 0l;
        try {
            timestamp = df.parse(timestampString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Strips everything but digits, dot, plus, minus and exponent letters before parsing, so
     * ¥1,234.50 gives 1234.5; empty or unparseable text gives 0.
     */
    private static double adjustAmount(String s) {
        double money = 0;
        s = adjustField(s);
        if (!TextUtils.isEmpty(s)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                if (Character.isDigit(ch) || ch == '.' || ch == '+' || ch == '-' || ch == 'E' || ch == 'e') {
                    sb.append(ch);
                }
            }
            String money_str = sb.toString();
            try {
                money = Double.valueOf(money_str);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return money;
    }

    /**
     * Trims non-empty text before StringUtils.filterEmoji; null or empty input reaches it
     * untrimmed.
     */
    private static String adjustField(String s) {
        return StringUtils.filterEmoji(!TextUtils.isEmpty(s) ? s.trim() : s);
    }

}
