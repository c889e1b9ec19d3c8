/*
 * Converts a comma-separated export into a list of EverydayTransaction objects. The public parser
 * first calls pretreatment to write a UTF-8 temp copy with reshaped line breaks. It then reads
 * that copy with CsvReader, skips the header row and passes each remaining row, taken out by
 * getRecord, to the row-level parser. That parser fills each field through adjustField,
 * adjustAmount and getTime, and maps category keys through system_categories. A failing row aborts
 * the whole parse, and once pretreatment has returned the copy it is deleted whether parsing
 * returns or throws.
 */
package bravevex.lonicera.data.importer.com.sevendosoft.tools.everydayaccount;

import android.content.Context;
import android.text.TextUtils;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import bravevex.android.sdk.csv.CsvReader;
import bravevex.lonicera.utils.CharsetUtils;
import bravevex.lonicera.util.StringUtils;

public class EverydayParser {

    /**
     * Maps the export's built-in category keys to the names stored on import; a key missing here
     * leaves the transaction without a category. It is filled once in the static block and only
     * read afterwards.
     */
    private static final Map<String, String> system_categories = new HashMap<>();

    static {
        system_categories.put("general", "一般");
        system_categories.put("personal", "个人");
        system_categories.put("groceries", "零食");
        system_categories.put("food", "餐饮");
        system_categories.put("drinks", "饮料");
        system_categories.put("entertain", "娱乐");
        system_categories.put("shopping", "购物");
        system_categories.put("movies", "电影");
        system_categories.put("social", "社交");
        system_categories.put("transport", "交通");
        system_categories.put("appstore", "应用市场");
        system_categories.put("mobile", "手机通讯");
        system_categories.put("computer", "电脑");
        system_categories.put("gifts", "礼品");
        system_categories.put("housing", "居家");
        system_categories.put("travel", "旅行");
        system_categories.put("tickets", "门票");
        system_categories.put("book", "书籍");
        system_categories.put("medical", "医疗");
        system_categories.put("transfer", "转账");
        system_categories.put("e_general", "一般");
    	system_categories.put("e_salary", "工资");
		system_categories.put("e_living", "生活费");
	    system_categories.put("e_rad_package", "红包");
		system_categories.put("e_interest", "利息");
	    system_categories.put("e_sale", "卖出");
		system_categories.put("e_part_time", "兼职");
		system_categories.put("e_win", "赢钱");
		system_categories.put("e_transfer", "转账");
		system_categories.put("e_reimbursement", "报销");
		system_categories.put("e_stock", "股票");
		system_categories.put("e_investment", "投资");
		system_categories.put("e_lottery", "彩票");
		system_categories.put("e_rent", "房租");
    }

    /**
     * Returns the data rows in file order; a file with only a header gives an empty list. A
     * rejected row is not skipped: its exception is rethrown wrapped in a plain Exception, so
     * callers receive all rows or none.
     */
    public static List<EverydayTransaction> parser(Context context, File file) throws Exception {
        File utf8Copy = null;
        CsvReader reader = null;
        try {
            utf8Copy = pretreatment(context, file);
            // The copy's charset is detected again, with the same sample size and fallback as in
            // pretreatment.
            reader = new CsvReader(utf8Copy.getAbsolutePath(), ',', Charset.forName(CharsetUtils.detect(utf8Copy, 100, "utf-8")));
            // Discards the first record as the header row.
            reader.readRecord();
            List<EverydayTransaction> datas = new ArrayList<>();
            while (reader.readRecord()) {
                try {
                    EverydayTransaction record = parser(context, getRecord(reader));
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
            // Closing errors are only logged so they cannot hide the exception being thrown; the
            // temp copy is removed after the reader is closed.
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
     * Decodes the file with the charset detected from a 100-unit sample and writes it to a new
     * temp file as UTF-8, reshaping line breaks on the way. Each run of CR and LF becomes one
     * pending newline, written only before a quote, an ordinary character or a comma inside
     * quotes; before a comma outside quotes, or at end of file, it is dropped, so a,b CR LF CR LF
     * c becomes a,b LF c. File.createTempFile needs the file name as a prefix of at least three
     * characters, otherwise it throws IllegalArgumentException.
     */
    private static File pretreatment(Context context, File file) throws IOException {
        InputStreamReader reader = null;
        OutputStreamWriter writer = null;
        try {
            File result = File.createTempFile(file.getName(), null);
            reader = new InputStreamReader(new FileInputStream(file),
                    Charset.forName(CharsetUtils.detect(file, 100, "utf-8")));
            writer = new OutputStreamWriter(new FileOutputStream(result), "utf-8");
            // quote flips on each double quote, so a doubled quote inside a field flips it twice;
            // it only decides whether a pending newline before a comma is kept.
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
                        // Inside quotes the pending newline stays part of the field; outside
                        // quotes it is dropped and the comma joins the previous line.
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
     * Copies the current record's columns into an array sized by its column count; a record with
     * no columns gives null, which the row parser rejects with DataFormatException.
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
     *  "amount": "25.00",
     "category": "general",
     "note": "one note",
     "occurredAt": "2015-11-12",
     "type": "支出"
     * @param context
     * @param data
     * @return
     * @throws DataFormatException
     */
    private static EverydayTransaction parser(Context context, String[] data) throws DataFormatException {
        // Reads amount, category, note, date and type from indexes 0 to 4; fewer than five columns
        // is an error and extra columns are ignored.
        if (data == null || data.length <= 0 || data.length < 5) {
            throw new DataFormatException("error data");
        }

        EverydayTransaction transaction = new EverydayTransaction();
        transaction.amount = adjustAmount(data[0]);
        transaction.datePosted = getTime(adjustField(data[3]));
        transaction.note = adjustField(data[2]);

        String transactionType = adjustField(data[4]);
        // Only this exact literal after trimming means income; any other value, including empty,
        // means expense. The sign then follows the type, so 25.00 or -25.00 becomes 25.0 for
        // income and -25.0 for expense.
        if ("收入".equals(transactionType)) {
            transaction.transactionType = EverydayTransactionType.INCOME;
            transaction.amount = Math.abs(transaction.amount);
        } else {
            transaction.transactionType = EverydayTransactionType.EXPENSE;
            transaction.amount = -Math.abs(transaction.amount);
        }

        String category = adjustField(data[1]);

        // Unknown or empty keys leave categoryName null, which EverydayTranslator skips.
        if (!TextUtils.isEmpty(category) && system_categories.containsKey(category)) {
            category = system_categories.get(category);
        } else {
            category = null;
        }
        transaction.categoryName = category;
        return transaction;
    }

    /**
     * Parses yyyy-MM-dd as midnight in the default time zone and returns epoch milliseconds; an
     * unparseable date is only logged and gives 0.
     */
    private static long getTime(String timestampString) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Long timestamp = 0l;
        try {
            timestamp = df.parse(timestampString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    /**
     * Keeps only digits, dot, plus, minus and exponent letters before parsing, so a currency sign
     * and thousands separators vanish: 1,234.50 becomes 1234.5, and 12,50 becomes 1250. Empty
     * input, or a remainder Double cannot parse, gives 0.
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
