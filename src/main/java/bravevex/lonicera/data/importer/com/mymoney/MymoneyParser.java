/*
 * Reads a MyMoney spreadsheet, through the jxl Workbook API, into a list of MymoneyTransaction
 * records. Each sheet is handled separately. Its first row supplies the column titles, and every
 * later row is turned into a title-to-text map that the private parser reads by exact header name.
 * The private parser trims the fields, picks the type, converts the date and amount, and sets the
 * amount's sign by type. The workbook is closed in finally, and an exception from any row aborts
 * the whole parse.
 */
package bravevex.lonicera.data.importer.com.mymoney;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import bravevex.lonicera.R;
import bravevex.lonicera.util.StringUtils;

/**
 * MyMoney账本文件解析器
 */
public class MymoneyParser {
    /**
     * 从MyMoney账本文件中解析数据
     *
     * @param context：上下文对象
     * @param mymoneyFile：MyMoney账本文件
     * @return
     */
    public static List<MymoneyTransaction> parser(Context context, File mymoneyFile) throws Exception {
        Workbook workbook = null;
        try {
            // Getting the workbook throws if the file cannot be read as a workbook, and the
            // exception propagates to the caller.
            workbook = Workbook.getWorkbook(mymoneyFile);
            int count = workbook.getNumberOfSheets();//sheet的数量
            if (count <= 0) {
                // A workbook with no sheets gives null rather than an empty list.
                // MymoneyTranslator treats both the same way.
                return null;
            }

            List<MymoneyTransaction> transactions = new ArrayList<MymoneyTransaction>();
            // One map is shared by all rows and cleared at the start of each. This works because
            // the private parser copies every value into a new MymoneyTransaction before the next
            // row is read.
            Map<String, String> recordMap = new HashMap<String, String>();
            for (int i = 0; i < count; i++) {
                Sheet sheet = workbook.getSheet(i);
                if (sheet == null) {
                    continue;
                }
                int rowCount = sheet.getRows();//行数
                int columnCount = sheet.getColumns();//列数
                // The titles are rebuilt for each sheet, so sheets may order their columns
                // differently.
                String[] title = new String[columnCount];//表头，就是第一行的所有单元格内容
                if (rowCount <= 1 || columnCount <= 0) {//只有表头而无数据，或者一个单元格都没有
                    continue;
                }
                //遍历所有的行
                for (int j = 0; j < rowCount; j++) {
                    recordMap.clear();
                    //遍历一行中的所有单元格
                    for (int k = 0; k < columnCount; k++) {
                        // jxl's getCell takes the column first and the row second.
                        Cell cell = sheet.getCell(k, j);
                        if (j == 0) {//第一行，那么存入表头
                            title[k] = cell.getContents();
                        } else {//否则，存入键为表头，值为单元格内容的记录集合中
                            // If two columns share a title, the later one wins. A title that is
                            // absent from the sheet makes the lookup below return null.
                            recordMap.put(title[k], cell.getContents());
                        }
                    }
                    if (j > 0) {//表头之后就是具体的数据
                        MymoneyTransaction mymoneyTransaction = parser(context, recordMap);
                        if (mymoneyTransaction != null) {
                            transactions.add(mymoneyTransaction);
                        }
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
     * 解析原始数据
     *
     * @param context   上下文对象
     * @param recordMap 原始数据
     * @return
     * @throws DataFormatException
     */
    private static MymoneyTransaction parser(Context context, Map<String, String> recordMap) throws DataFormatException {
        if (recordMap == null || recordMap.isEmpty()) {
            return null;
        }
        MymoneyTransaction transaction = new MymoneyTransaction();
        // valueOfName throws on a missing or unrecognised type cell. Nothing here catches that, so
        // a single such row ends the whole parse.
        transaction.transactionType = MymoneyTransactionType.valueOfName(adjustField(recordMap.get("交易类型")));
        transaction.datePosted = getTime(adjustField(recordMap.get("日期")));
        transaction.categoryName = adjustField(recordMap.get("分类"));
        transaction.accountName1 = adjustField(recordMap.get("账户1"));
        transaction.accountName2 = adjustField(recordMap.get("账户2"));
        transaction.amount = adjustAmount(recordMap.get("金额"));
        transaction.merchant = adjustField(recordMap.get("商家"));
        transaction.projectName = adjustField(recordMap.get("项目"));
        transaction.note = adjustField(recordMap.get("备注"));

        // Expenses are forced negative, while income and transfers are forced positive. A balance
        // change keeps the sign from the file, so "-30.00" stays -30.0.
        if (transaction.transactionType == MymoneyTransactionType.EXPENSE) {
            transaction.amount = -Math.abs(transaction.amount);
        } else if (transaction.transactionType == MymoneyTransactionType.INCOME) {
            transaction.amount = Math.abs(transaction.amount);
        } else if (transaction.transactionType == MymoneyTransactionType.TRANSFER) {
            transaction.amount = Math.abs(transaction.amount);
        } else {//多半是自平衡
            // Any project given in the file is replaced by the localised balance-change project
            // name.
            transaction.projectName = context.getString(R.string.import_project_balance_change);
        }
        return transaction;
    }

    /**
     * 把表示时间的字符串转成时间戳；
     *
     * @param time：字符串，格式如yyyy-MM-dd HH:mm:ss;
     * @return
     */
    private static long getTime(String time) {
        // The seconds are required, so a value like "HH:mm" alone fails to parse and the timestamp
        // becomes 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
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
     *
     * @param rawAmount：原始格式的金额字符串
     * @return
     */
    private static double adjustAmount(String rawAmount) {
        // The same filtering as elsewhere applies: only digits, '.', signs and 'E'/'e' survive,
        // and an empty or malformed result gives 0.0.
        rawAmount = adjustField(rawAmount);
        double result = 0.0;
        if (!TextUtils.isEmpty(rawAmount)) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < rawAmount.length(); i++) {
                char c = rawAmount.charAt(i);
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
                result = Double.valueOf(finalAmount);
            } catch (NumberFormatException ignored) {
                ignored.printStackTrace();
            }
        }
        return result;
    }


    /**
     * 调整账本中的记录字段
     *
     * @param rawField：原始字段
     * @return
     */
    private static String adjustField(String rawField) {
        String result = rawField;
        if (!TextUtils.isEmpty(result)) {
            result = rawField.trim();
        }
        result = StringUtils.filterEmoji(result);
        return result;
    }
}
