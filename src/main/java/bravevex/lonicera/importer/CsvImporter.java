/*
 * Reads a CSV file into ImportRecord objects using the column mapping and type policy of an
 * ImportTemplate. readRecords first copies the file to a UTF-8 temporary file with line breaks
 * normalized, then walks it with CsvReader. Each row is read into a string array, and buildRecord
 * maps template columns onto record fields. A row whose amount, mapped date or transaction type
 * cannot be resolved is dropped by returning null. The temporary file is deleted in the finally
 * block whether or not reading succeeds.
 */
package bravevex.lonicera.importer;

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

import bravevex.android.sdk.csv.CsvReader;
import bravevex.lonicera.model.TransactionType;
import bravevex.lonicera.utils.CharsetUtils;

/**
 * 从csv文件中导入流水记录
 */
public class CsvImporter {
    private Context context;
    private File file;
    /**
     * The template's column numbers are 1-based. A value of 0 or less means the column is not
     * mapped, and getColumnValue then returns null.
     */
    private ImportTemplate settings;

    public CsvImporter(Context context, File file, ImportTemplate profile) {
        this.context = context;
        this.file = file;
        this.settings = profile;
    }

    /**
     * Keeps only digits, '.', '+', '-', 'E' and 'e', dropping commas and currency marks, so
     * "$1,234.50" parses as 1234.5. Text with none of these characters, such as a header "Amount",
     * becomes "" and fails with AmountFormatException.
     */
    private double parseAmount(String str) throws AmountFormatException {
        if (TextUtils.isEmpty(str)) {
            throw new AmountFormatException();
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            if (Character.isDigit(c)
                    || c == '.'
                    || c == '+'
                    || c == '-'
                    || c == 'E'
                    || c == 'e') {
                builder.append(c);
            }
        }
        String amountText = builder.toString();
        try {
            return Double.valueOf(amountText);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            throw new AmountFormatException();
        }
    }

    /**
     * 将csv文件内容以utf-8编码复制到一个临时文件，连续的回车换行符合并为一个换行符，
     * 逗号前的换行符只在引号内保留
     */
    private File normalizeCsvFile(Context context, File file) throws IOException {
        InputStreamReader reader = null;
        OutputStreamWriter writer = null;

        try {
            String charsetName = CharsetUtils.detect(file, 1024, "utf-8");

            File normalizedFile = File.createTempFile(file.getName(), null);
            // Reads in the detected charset and always writes UTF-8. The copy's charset is
            // detected again when it is opened.
            reader = new InputStreamReader(new FileInputStream(file), Charset.forName(charsetName));
            writer = new OutputStreamWriter(new FileOutputStream(normalizedFile), "utf-8");

            // This flag is true only right after '\r' or '\n', because a comma resets it.
            // lastCharOfReturnBreak holds the single pending '\n'.
            boolean isLastCharCommaOrReturnBreak = false;
            boolean hasEnclosure = false;
            int lastCharOfReturnBreak = -1;//待输出的换行符
            int number;
            while ((number = reader.read()) != -1) {
                char c = (char) number;

                if (c == ',') {//遇到逗号
                    if (isLastCharCommaOrReturnBreak && hasEnclosure) {//前面有待输出的换行符，并且处于引号内
                        writer.write(lastCharOfReturnBreak);//输出换行符
                    }
                    isLastCharCommaOrReturnBreak = false;
                    lastCharOfReturnBreak = -1;
                    writer.write(c);
                } else if (c == '\r' || c == '\n') {//连续的回车或换行合并为一个换行符
                    if (!isLastCharCommaOrReturnBreak) {
                        lastCharOfReturnBreak = '\n';
                    }
                    isLastCharCommaOrReturnBreak = true;
                } else {
                    if (isLastCharCommaOrReturnBreak) {//先输出待输出的换行符
                        writer.write(lastCharOfReturnBreak);
                    }
                    lastCharOfReturnBreak = -1;
                    isLastCharCommaOrReturnBreak = false;
                    writer.write(c);

                    // Quotes are tracked by toggling, so a doubled quote toggles twice and leaves
                    // the state unchanged.
                    if (c == '"') {
                        hasEnclosure = !hasEnclosure;
                    }
                }
            }
            // Output is flushed before returning. The finally block closes both streams and prints
            // close errors without rethrowing them.
            writer.flush();

            return normalizedFile;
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
     * Returns null for an empty row, an unmapped column or a column past the row's end. Otherwise
     * it returns the trimmed value, so column 3 reads rowValues[2].
     */
    private String getColumnValue(long rowPosition, String[] rowValues, int columnNumber) {
        if (rowValues == null || rowValues.length <= 0) {
            return null;
        }

        if (columnNumber <= 0) {
            return null;
        }

        if (columnNumber > rowValues.length) {
            return null;
        }

        String value = rowValues[columnNumber - 1];
        if (!TextUtils.isEmpty(value)) {
            value = value.trim();
        }

        return value;
    }

    /**
     * 将记录的列字符串列表转换成ImportRecord对象
     */
    private ImportRecord buildRecord(Context context, long rowPosition, String[] rowValues) {
        ImportRecord record = new ImportRecord();

        try {
            // A row whose amount cannot be parsed is skipped entirely, so no other field of it is
            // read.
            record.amount = parseAmount(getColumnValue(rowPosition, rowValues, settings.amountColumn));
        } catch (AmountFormatException e) {
            e.printStackTrace();
            return null;
        }
        record.category = getColumnValue(rowPosition, rowValues, settings.categoryColumn);
        record.parentCategory = getColumnValue(rowPosition, rowValues, settings.parentCategoryColumn);
        // A parent "Food" with an empty category becomes category "Food" with a null parent.
        if (!TextUtils.isEmpty(record.parentCategory) && TextUtils.isEmpty(record.category)) {//如果有一级分类没有二级分类，则使用一级分类
            record.category = record.parentCategory;
            record.parentCategory = null;
        }
        // A fixed account name from the template overrides any account column.
        if (!TextUtils.isEmpty(settings.fixedAccountName)) {
            record.account = settings.fixedAccountName;
        } else {
            record.account = getColumnValue(rowPosition, rowValues, settings.accountColumn);
        }
        record.note = getColumnValue(rowPosition, rowValues, settings.noteColumn);
        // An unmapped date column yields null, which DateParser rejects. That case falls back to
        // the current time, while an unparsable value in a mapped column drops the row.
        try {
            record.datePosted = parseTimestamp(getColumnValue(rowPosition, rowValues, settings.datePostedColumn));
        } catch (DateFormatException e) {
            e.printStackTrace();
            if (settings.datePostedColumn > 0) {//如果用户选了日期列而不能获取日期，那么就返回null
                return null;
            }
            // The current time is stored in seconds, the same unit parseTimestamp returns.
            record.datePosted = (int) (System.currentTimeMillis() / 1000);//否则就用当前时间作为流水交易时间
        }
        record.project = getColumnValue(rowPosition, rowValues, settings.projectColumn);
        record.merchant = getColumnValue(rowPosition, rowValues, settings.merchantColumn);

        TransactionType type;
        // COLUMN_LABEL requires an exact, case-sensitive match with the template's expense or
        // income label. FOLLOW_AMOUNT treats zero and negative amounts as expenses, so -25.0 is an
        // expense, and it keeps the amount's sign.
        switch (settings.parsePolicy) {
            case COLUMN_LABEL:
                String typeText = getColumnValue(rowPosition, rowValues, settings.typeColumn);
                if (TextUtils.isEmpty(typeText)) {
                    return null;
                }
                if (typeText.equals(settings.expenseLabel)) {
                    type = TransactionType.EXPENSE;
                } else if (typeText.equals(settings.incomeLabel)) {
                    type = TransactionType.INCOME;
                } else {
                    return null;
                }
                break;
            case ONLY_INCOME:
                type = TransactionType.INCOME;
                break;
            case ONLY_EXPENSE:
                type = TransactionType.EXPENSE;
                break;
            case FOLLOW_AMOUNT:
                if (record.amount <= 0) {
                    type = TransactionType.EXPENSE;
                } else {
                    type = TransactionType.INCOME;
                }
                break;
            default:
                return null;
        }
        record.type = type;

        return record;
    }

    /**
     * 读取文件的一行内容（对应记录的多个字段）
     */
    private String[] readRow(CsvReader csvReader) throws IOException {
        // A record with no columns returns null. buildRecord then gets null for the amount column
        // and drops the row.
        int columnCount = csvReader.getColumnCount();
        String[] row = new String[columnCount];
        if (columnCount <= 0) {
            return null;
        }

        for (int i = 0; i < columnCount; ++i) {
            String value = csvReader.get(i);
            row[i] = value;
        }
        return row;
    }

    /**
     * 将多种格式的交易时间字符串转换成UNIX时间
     *
     * @return UNIX时间（秒）
     * @throws DateFormatException 日期格式化出错了
     */
    private int parseTimestamp(String str) throws DateFormatException {
        // Converts milliseconds to whole seconds and narrows the result to int.
        return (int) (DateParser.parseDate(str) / 1000);
    }

    /**
     * 从文件中构建流水记录列表
     */
    public List<ImportRecord> readRecords() throws IOException {
        CsvReader csvReader = null;
        File tempFile = null;
        try {
            tempFile = normalizeCsvFile(context, file);
            // Opens the normalized copy with a comma delimiter.
            csvReader = new CsvReader(tempFile.getAbsolutePath(), ',', Charset.forName(CharsetUtils.detect(tempFile, 100, "utf-8")));
            List<ImportRecord> records = new ArrayList<>();
            int index = 0;
            while (csvReader.readRecord()) {
                String[] rowValues = readRow(csvReader);
                ImportRecord record = buildRecord(context, index, rowValues);
                if (record != null) {
                    records.add(record);
                }
                // The index counts every row read, including dropped ones.
                ++index;
            }
            return records;
        } finally {
            if (csvReader != null) {
                try {
                    csvReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (tempFile != null) {
                // The temporary copy is removed even when reading or parsing throws.
                tempFile.delete();
            }
        }
    }

}
