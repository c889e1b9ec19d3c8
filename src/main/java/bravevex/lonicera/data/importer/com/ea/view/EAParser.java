/*
 * Turns an EA ledger CSV export into a list of EATransaction records. The public parser first
 * calls pretreatment to copy the file into a UTF-8 temp file whose line breaks are normalised. It
 * then reads that copy with CsvReader, skips the header record, and passes each remaining row
 * through getRecord to the private parser. The private parser trims the fields and sets the amount
 * sign, timestamp and type. Whatever happens in the loop, the reader is closed and the temp copy
 * deleted in finally, and an exception from any row aborts the whole import.
 */
package bravevex.lonicera.data.importer.com.ea.view;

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
import java.util.List;
import java.util.zip.DataFormatException;

import bravevex.android.sdk.csv.CsvReader;
import bravevex.lonicera.utils.CharsetUtils;
import bravevex.lonicera.util.StringUtils;

/**
 * EA账本解析器
 */
public class EAParser {
    /**
     * 从EA账本数据文件中解析数据
     *
     * @param context：上下文对象
     * @param eaFile：EA账本数据文件
     * @return
     */
    public static List<EATransaction> parser(Context context, File eaFile) throws Exception {
        File formattedFile = null;
        CsvReader reader = null;
        try {
            // Must run before the CsvReader is built, because the reader opens the rewritten copy
            // and never touches eaFile.
            formattedFile = pretreatment(context, eaFile);

            // The charset is detected again on the copy, which pretreatment always writes as
            // UTF-8.
            reader = new CsvReader(formattedFile.getAbsolutePath(), ',',
                    Charset.forName(CharsetUtils.detect(formattedFile,100, "utf-8")));
            // The first record is read and never parsed, since it is the header row. If the file
            // has nothing after it, the loop does not run and an empty list is returned.
            reader.readRecord();
            List<EATransaction> transactions = new ArrayList<EATransaction>();
            while (reader.readRecord()) {
                try {
                    EATransaction transaction = parser(context, getRecord(reader));
                    if (transaction != null) {
                        transactions.add(transaction);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Wrapping and rethrowing means that one bad row ends the import with no
                    // partial list. A type column of "3" or a row with fewer than six fields is
                    // enough.
                    throw new Exception(e);
                }
            }
            return transactions;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // This runs once pretreatment has returned, whether the loop finished or threw.
            if (formattedFile != null) {
                formattedFile.delete();
            }
        }
    }

    /**
     * 对账本文件进行预处理
     * 主要是对双引号内的回车的处理。某些字段的值如果包含回车，那么就会把该值放在双引号内；
     * 而CsvReader在处理回车时是直接把当前的值作为一行记录，而不去考虑是不是位于双引号内，这样就导致返回的数据是不完整的，因为它本质上是一行记录；
     * 故这里简单处理，把连续的回车合并，统一用“\n”代替;
     *
     * @param context：上下文对象
     * @param eaFile：账本文件
     * @return
     */
    private static File pretreatment(Context context, File eaFile) throws IOException {
        InputStreamReader reader = null;
        OutputStreamWriter writer = null;
        try {
            // The original file name is used as the prefix, with the default suffix, in the
            // default temp directory. File.createTempFile rejects a prefix shorter than three
            // characters with IllegalArgumentException.
            File newFile = File.createTempFile(eaFile.getName(), null);
            reader = new InputStreamReader(new FileInputStream(eaFile),
                    Charset.forName(CharsetUtils.detect(eaFile,100, "utf-8")));
            writer = new OutputStreamWriter(new FileOutputStream(newFile), "utf-8");
            // The flag is toggled by every double quote written. An escaped quote ("") toggles it
            // twice, so the state is left unchanged.
            boolean inQuotationMark = false;//是否位于双引号内
            int r;
            boolean readReturn = false;//是否读过回车
            // lastR is only ever set to '\n', so '\r', '\r\n' and '\n' all come out as a single
            // '\n'.
            int lastR = -1;//最后一个读过的回车
            while ((r = reader.read()) != -1) {
                if (r == ',') {
                    // A pending line break is written ahead of the comma only inside quotes.
                    // Outside quotes it is discarded, and the comma joins the previous text.
                    if (readReturn && inQuotationMark) {
                        writer.write(lastR);
                    }
                    readReturn = false;
                    writer.write(r);
                    continue;
                }
                // Only the first break of a run is recorded. For example, "a\r\n\r\nb" becomes
                // "a\nb", so blank lines collapse as well.
                if (r == '\n' || r == '\r') {//如果是回车，那么
                    if (!readReturn) {
                        readReturn = true;
                        lastR = '\n';
                    }
                    continue;
                }
                //下面处理非','和非回车的字符;
                if (readReturn) {//如果前面读过回车，那么
                    writer.write(lastR);
                    readReturn = false;
                }
                writer.write(r);
                if (r == '\"') {
                    inQuotationMark = !inQuotationMark;
                }
            }
            writer.flush();
            return newFile;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 从记录对象中获得原始的数据
     *
     * @param reader：记录对象
     * @return
     */
    private static String[] getRecord(CsvReader reader) throws IOException {
        // Copies every column of the current record into a new array, in column order, so the
        // parser works on plain strings.
        String[] rawData = new String[reader.getColumnCount()];
        if (rawData != null && rawData.length > 0) {
            for (int i = 0; i < rawData.length; i++) {
                rawData[i] = reader.get(i);
            }
        } else {
            rawData = null;
        }
        return rawData;
    }

    /**
     * 解析原始数据
     *
     * @param context：上下文对象
     * @param rawData：原始数据
     * @return
     * @throws DataFormatException 当原始数据为错误的账本记录时抛出；
     */
    private static EATransaction parser(Context context, String[] rawData) throws DataFormatException {
        if (rawData == null || rawData.length <= 0) {
            throw new DataFormatException("error data");
        }

        // A row needs at least six columns. Column 0 is never read, and columns 1 to 5 hold
        // amount, time, note, type code and tag.
        if (rawData.length < 6) {
            throw new DataFormatException("error data");
        }
        EATransaction transaction = new EATransaction();
        transaction.amount = adjustAmount(rawData[1]);
        transaction.datePosted = getTime(adjustField(rawData[2]));
        transaction.note = adjustField(rawData[3]);
        // A non-numeric type column makes Integer.valueOf throw NumberFormatException, and a code
        // other than 1 or 2 throws IllegalArgumentException. Both propagate to the loop in the
        // public parser.
        transaction.transactionType = EATransactionType.valueOf(Integer.valueOf(adjustField(rawData[4])));
        transaction.tag = adjustField(rawData[5]);

        // The file's own sign is discarded in favour of the type. For example, "-12.5" with type 2
        // gives 12.5, and "12.5" with type 1 gives -12.5.
        if (transaction.transactionType == EATransactionType.INCOME) {
            transaction.amount = Math.abs(transaction.amount);
        } else {
            transaction.amount = -Math.abs(transaction.amount);
        }
        return transaction;
    }

    /**
     * 把表示时间的字符串转成时间戳；
     *
     * @param time：字符串，格式如yyyy-MM-dd HH:mm;
     * @return
     */
    private static long getTime(String time) {
        // The time is parsed in the default time zone. A string that does not match yields 0, and
        // because parse reads only a leading match, extra trailing text such as seconds is
        // ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        long millis = 0;
        try {
            millis = sdf.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    /**
     * 调整账本中的金额字符串的格式；
     * 即只保留数字、'.'、正负号和指数符号'E'/'e'；
     * @param rawAmount：原始格式的金额字符串
     * @return
     */
    private static double adjustAmount(String rawAmount) {
        rawAmount = adjustField(rawAmount);
        double result = 0.0;
        if (!TextUtils.isEmpty(rawAmount)) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < rawAmount.length(); i++) {
                char c = rawAmount.charAt(i);
                // Every other character is dropped before parsing, so "¥1,234.50" becomes
                // "1234.50", which gives 1234.5.
                if (Character.isDigit(c) || c == '.'
                        || c == '+'
                        || c == '-'
                        || c == 'E'
                        || c == 'e') {
                    builder.append(c);
                }
            }
            try {
                String finalAmount = builder.toString();
                // If nothing survives the filter, or the result is malformed like "1.2.3",
                // Double.valueOf throws and the amount stays 0.0.
                result = Double.valueOf(finalAmount);
            } catch (NumberFormatException ignored) {
                ignored.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 调整账本中的记录字段
     * @param rawField：原始字段
     * @return
     */
    private static String adjustField(String rawField) {
        String result = rawField;
        // Only non-empty values are trimmed, and the result then passes through
        // StringUtils.filterEmoji.
        if (!TextUtils.isEmpty(result)) {
            result = rawField.trim();
        }
        result = StringUtils.filterEmoji(result);
        return result;
    }
}
