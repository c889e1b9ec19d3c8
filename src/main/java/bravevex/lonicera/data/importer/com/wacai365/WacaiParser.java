/*
 * Reads an Excel workbook with jxl and turns each data row into a WacaiTransaction. The public
 * parser walks every sheet and skips its header row. It copies each row's cell text into a string
 * array and passes it, with the sheet name, to the private parser, which chooses column positions
 * by sheet name. adjustField, adjustAmount and getTime turn the raw text into names, numbers and
 * epoch milliseconds. The workbook is closed in the finally block whether parsing succeeds or
 * throws.
 */
package bravevex.lonicera.data.importer.com.wacai365;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import bravevex.lonicera.util.StringUtils;

public class WacaiParser {
    /**
     * Returns null when the workbook has no sheets, but an empty list when sheets exist yet hold
     * no data rows; WacaiTranslator treats both as nothing to import.
     */
    public static List<WacaiTransaction> parser(Context context, File file) throws Exception {
        Workbook workbook = null;
        try {
            workbook = Workbook.getWorkbook(file);

            int sheetCount = workbook.getNumberOfSheets();
            if (sheetCount <= 0) {
                return null;
            }
            List<WacaiTransaction> transactions = new ArrayList<>();
            for (int i = 0; i < sheetCount; i++) {
                Sheet sheet = workbook.getSheet(i);
                if (sheet == null) {
                    continue;
                }
                String sheetName = sheet.getName();
                int rowCount = sheet.getRows();
                int columnCount = sheet.getColumns();
                // A sheet needs at least one row beyond the header, so sheets with a single row or
                // no columns are skipped.
                if (rowCount <= 1 || columnCount <= 0) {
                    continue;
                }

                // Starts at row 1 because row 0 holds the column headings.
                for (int j = 1; j < rowCount; j++) {
                    String[] fields = new String[(columnCount)];
                    for (int k = 0; k < columnCount; k++) {
                        // jxl's getCell takes (column, row), so k is the column index and j the
                        // row.
                        Cell cell = sheet.getCell(k, j);
                        fields[k] = cell.getContents();
                    }
                    WacaiTransaction t = parser(context, sheetName, fields);
                    if (t != null) {
                        transactions.add(t);

                    }
                }
            }
            return transactions;
        } finally {
            if (workbook != null) {
                workbook.close();
            }
        }
    }

    /**
     * Each branch reads fixed column indices for its sheet. For example, an expense row takes
     * category from column 0, account from 2, project from 4, merchant from 5, date from 7, amount
     * from 8 and note from 10. valueOfName throws IllegalArgumentException for any sheet name
     * outside the five it knows, and that aborts the whole import.
     */
    private static WacaiTransaction parser(Context context, String sheetName, String[] fields) throws DataFormatException {
        if (fields == null || fields.length <= 0) {
            return null;
        }
        WacaiTransaction t = new WacaiTransaction();
        t.transactionType = WacaiTransactionType.valueOfName(sheetName);
        if ("支出".equalsIgnoreCase(sheetName)) {
            t.categoryName = adjustField(fields[0]);
            t.accountName1 = adjustField(fields[2]);
            t.projectName = adjustField(fields[4]);
            t.merchant = adjustField(fields[5]);
            t.datePosted = getTime(adjustField(fields[7]));
            t.amount = adjustAmount(fields[8]);
            t.note = adjustField(fields[10]);

            // Expense amounts are stored as negative whatever sign the cell had; every other
            // branch forces a positive value.
            t.amount = -Math.abs(t.amount);
        } else if ("收入".equalsIgnoreCase(sheetName)) {
            t.categoryName = adjustField(fields[0]);
            t.accountName1 = adjustField(fields[1]);
            t.projectName = adjustField(fields[3]);
            t.merchant = adjustField(fields[4]);
            t.datePosted = getTime(adjustField(fields[5]));
            t.amount = adjustAmount(fields[6]);
            t.note = adjustField(fields[8]);

            t.amount = Math.abs(t.amount);
        } else if ("转账".equalsIgnoreCase(sheetName)) {
            t.accountName1 = adjustField(fields[0]);
            t.amount = adjustAmount(fields[2]);
            t.accountName2 = adjustField(fields[3]);
            t.datePosted = getTime(adjustField(fields[6]));
            t.note = adjustField(fields[7]);

            t.amount = Math.abs(t.amount);
        } else if ("借入借出".equalsIgnoreCase(sheetName)) {
            t.categoryName = adjustField(fields[0]);
            t.datePosted = getTime(adjustField(fields[1]));
            // The first column decides direction: when the category equals the literal tested
            // here, column 2 becomes accountName1 (the outgoing side) and column 3 accountName2;
            // otherwise the two columns swap.
            if ("借入".equalsIgnoreCase(t.categoryName)) {
                t.accountName1 = adjustField(fields[2]);
                t.accountName2 = adjustField(fields[3]);
            } else {
                t.accountName2 = adjustField(fields[2]);
                t.accountName1 = adjustField(fields[3]);
            }
            t.amount = adjustAmount(fields[4]);
            t.note = adjustField(fields[5]);

            t.amount = Math.abs(t.amount);
        } else if ("收款还款".equalsIgnoreCase(sheetName)) {
            t.categoryName = adjustField(fields[0]);
            t.datePosted = getTime(adjustField(fields[1]));
            if ("收款".equalsIgnoreCase(t.categoryName)) {
                t.accountName1 = adjustField(fields[2]);
                t.accountName2 = adjustField(fields[3]);
            } else {
                t.accountName2 = adjustField(fields[2]);
                t.accountName1 = adjustField(fields[3]);
            }
            // The amount on this sheet is spread over two columns and their sum is used; a blank
            // column counts as 0 through adjustAmount.
            t.amount = adjustAmount(fields[4]) + adjustAmount(fields[5]);
            t.note = adjustField(fields[6]);

            t.amount = Math.abs(t.amount);
        }
        return t;
    }


    /**
     * Parses 'yyyy-MM-dd HH:mm:ss' text in the device's default time zone into epoch milliseconds.
     * Text that does not parse prints the stack trace and yields 0, so the row still imports with
     * a zero date.
     */
    private static long getTime(String timeText) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long time = 0;
        try {
            time = format.parse(timeText).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Keeps only digits, '.', '+', '-', 'E' and 'e' before parsing, so '¥1,234.50' becomes
     * '1234.50' and then 1234.5. Blank input, or text left empty or malformed after filtering,
     * returns 0.
     */
    private static double adjustAmount(String s) {
        double amount = 0d;
        s = adjustField(s);
        if (!TextUtils.isEmpty(s)) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (Character.isDigit(c) || c == '.' || c == '+' || c == '-' || c == 'E' || c == 'e') {
                    sb.append(c);
                }
            }
            s = sb.toString();
            try {
                amount = Double.valueOf(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return amount;
    }

    /**
     * Trims non-empty text, then passes the result through StringUtils.filterEmoji; null and empty
     * values skip the trim.
     */
    private static String adjustField(String s) {
        if (!TextUtils.isEmpty(s)) {
            s = s.trim();
        }
        return StringUtils.filterEmoji(s);
    }
}
