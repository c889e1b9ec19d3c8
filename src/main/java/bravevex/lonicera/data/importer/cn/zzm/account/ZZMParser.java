/*
 * Turns an exported CSV file into ZZMTransaction objects. pretreatment first rewrites the file as
 * a UTF-8 temporary copy with its line breaks normalised. The CSV reader then walks that copy,
 * skipping the header row, and each row's fields are trimmed and converted by position. Any bad
 * row aborts the whole parse, and the temporary copy is deleted whether parsing succeeds or fails.
 */
package bravevex.lonicera.data.importer.cn.zzm.account;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import bravevex.android.sdk.csv.CsvReader;
import bravevex.lonicera.utils.CharsetUtils;
import bravevex.lonicera.util.StringUtils;

/**
 * ZZM 交易数据解析器
 *
 */
public class ZZMParser {

    public static List<ZZMTransaction> parser(Context context, File file) throws Exception {
        File tmpFile = null;
        CsvReader reader = null;
        try {
            tmpFile = pretreatment(context, file);
            reader = new CsvReader(tmpFile.getAbsolutePath(), ',',
                    Charset.forName(CharsetUtils.detect(tmpFile, 100, "utf-8")));
            // Skips the header row.
            reader.readRecord();
            List<ZZMTransaction> transactions = new ArrayList<ZZMTransaction>();
            while (reader.readRecord()) {
                try {
                    ZZMTransaction zzmTransaction = parser(context, getRecord(reader));
                    // Rows whose delete column reads true are left out.
                    if (zzmTransaction != null && !zzmTransaction.delete) {
                        transactions.add(zzmTransaction);
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                    // A failing row, such as one with a non-numeric timestamp, aborts the whole
                    // import instead of being skipped.
                    throw new Exception(error);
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

            if (tmpFile != null) {
                // The copy belongs to this method, because pretreatment keeps it on success.
                tmpFile.delete();
            }
        }
    }


    /**
     * Copies the file character by character into a UTF-8 temp file. A run of CR and LF characters
     * becomes one pending '\n', which is written only before the next ordinary character or before
     * a comma inside quotes. The pending '\n' is dropped before a comma outside quotes and at end
     * of file. For example, a\r\n\r\nb becomes a\nb, and x\r\n,y outside quotes becomes x,y.
     */
    private static File pretreatment(Context context, File file) throws IOException {
        File tmpFile = null;
        InputStreamReader isr = null;
        OutputStreamWriter osw = null;
        // Stays false on any exception, so the finally block removes the half-written temp file.
        boolean completed = false;
        try {
            tmpFile = File.createTempFile(file.getName(), null);
            isr = new InputStreamReader(new FileInputStream(file), Charset.forName(CharsetUtils.detect(file, 100, "utf-8")));
            osw = new OutputStreamWriter(new FileOutputStream(tmpFile), "utf-8");

            boolean hasR = false;
            boolean insideQuotes = false;
            char lastR = 0;
            while (true) {
                int cInt = isr.read();
                if (cInt == -1) {
                    osw.flush();
                    break;
                }
                char c = (char) cInt;

                if (c == ',') {
                    if (hasR && insideQuotes) {
                        osw.write(lastR);
                    }
                    hasR = false;
                    osw.write(c);
                    continue;
                }

                // 连续的换行符合并为一个 '\n'，待下一个字符时再决定是否写出
                if (c == '\n' || c == '\r') {
                    if (!hasR) {
                        hasR = true;
                        lastR = '\n';
                    }
                    continue;
                }

                if (hasR) {
                    osw.write(lastR);
                    hasR = false;
                }
                osw.write(c);

                if (c == '"') {
                    // Quote state flips on every double quote, so an escaped pair "" leaves it
                    // unchanged.
                    insideQuotes = !insideQuotes;
                }
            }

            completed = true;
            return tmpFile;
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (osw != null) {
                try {
                    osw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!completed && tmpFile != null) {
                tmpFile.delete();
            }
        }
    }

    private static String[] getRecord(CsvReader reader) throws IOException {
        String[] record = new String[reader.getColumnCount()];
        if (record == null || record.length <= 0) {
            return null;
        }
        for (int i = 0; i < record.length; i++) {
            record[i] = reader.get(i);
        }
        return record;
    }

    /**
     * Reads fixed positions: columns 1 to 3 hold the create, update and posting timestamps, 5 the
     * amount, 6 the type name, 7 the account name, 8 the note and 9 the delete flag; columns 0 and
     * 4 are ignored. A row with fewer than ten columns, or with an empty or non-numeric timestamp,
     * throws.
     */
    private static ZZMTransaction parser(Context context, String[] recordInfo) throws DataFormatException {
        if (recordInfo == null || recordInfo.length <= 0) {
            throw new DataFormatException("error data");
        }

        ZZMTransaction zzmTransaction = new ZZMTransaction();

        zzmTransaction.createTime = Long.valueOf(adjustField(recordInfo[1]));
        zzmTransaction.updateTime = Long.valueOf(adjustField(recordInfo[2]));
        zzmTransaction.datePosted = Long.valueOf(adjustField(recordInfo[3]));
        zzmTransaction.amount = adjustAmount(recordInfo[5]);
        zzmTransaction.typeName = adjustField(recordInfo[6]);
        zzmTransaction.accountName = adjustField(recordInfo[7]);
        zzmTransaction.note = adjustField(recordInfo[8]);
        // Boolean.valueOf is true only for "true" in any letter case, so any other text, including
        // empty, means not deleted.
        zzmTransaction.delete = Boolean.valueOf(adjustField(recordInfo[9]));
        return zzmTransaction;
    }

    /**
     * Keeps only digits, '.', '+', '-', 'E' and 'e' before parsing, so "¥-1,234.50" becomes
     * -1234.5. An empty field, or a leftover that is not a number such as "1-2", gives 0.
     */
    private static double adjustAmount(String info) {
        info = adjustField(info);
        if (TextUtils.isEmpty(info)) {
            return 0;
        }

        StringBuilder amountInfo = new StringBuilder();
        for (int i = 0; i < info.length(); i++) {
            char c = info.charAt(i);
            if (Character.isDigit(c) || c == '.' || c == '+' || c == '-' || c == 'E' || c == 'e') {
                amountInfo.append(c);
            }
        }

        try {
            String amount = amountInfo.toString();
            return Double.valueOf(amount);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Trims non-empty text, then passes it through StringUtils.filterEmoji.
     */
    private static String adjustField(String infoField) {
        if (!TextUtils.isEmpty(infoField)) {
            infoField = infoField.trim();
        }
        return StringUtils.filterEmoji(infoField);
    }
}
