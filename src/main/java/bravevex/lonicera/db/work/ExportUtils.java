/*
 * Writes every transaction to a CSV file. The output starts with a UTF-8 byte order mark, then a
 * header row taken from a string-array resource, then one record per transaction. Field order in
 * each record must stay in step with that header array. The file stream is closed in a finally
 * block even when writing fails.
 */
package bravevex.lonicera.db.work;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import bravevex.android.sdk.csv.CsvWriter;
import bravevex.lonicera.R;
import bravevex.lonicera.bean.Transaction;
import bravevex.lonicera.utils.FormatUtils;

/**
 * 数据导出工具集
 *
 */
public class ExportUtils {

    /**
     * 将记账数据导出为CSV表格，数据表中所有数据将被导出
     *
     * @param context  上下文
     * @param db       可读数据库实例
     * @param fullPath 导出文件的全路径
     * @throws IOException 当导出过程中出现IO异常时，抛出
     */
    public static void exportCSV(Context context, SQLiteDatabase db, String fullPath)
            throws IOException {
        // Overwrites any existing file at fullPath.
        OutputStream out = new FileOutputStream(fullPath);
        try {
        // These three bytes are the UTF-8 byte order mark, written straight to the stream before
        // the CSV writer wraps it.
        out.write(0xef);
        out.write(0xbb);
        out.write(0xbf);
        final CsvWriter writer = new CsvWriter(out, ',', Charset.forName("utf-8"));

        // write csv header
        String[] headers = context.getResources().getStringArray(R.array.export_headers);
        writer.writeValues(headers);
        writer.endRecord();

        // write csv records
        List<Transaction> list = TransactionDao.getAll(db);
        if (list != null && !list.isEmpty()) {
            final int size = list.size();
            for (int i = 0; i < size; i++) {
                Transaction t = list.get(i);
                // The first column is the 0-based position in the list, not the transaction id.
                writer.write(String.valueOf(i));
                writer.write(t.type.getName(context));
                writer.write(String.valueOf(t.amount));
                writer.write(t.nProjectName);
                writer.write(t.nCategoryName);
                writer.write(t.nParentCategoryName);
                writer.write(t.nAccountName);
                writer.write(t.nOutAccountName);
                writer.write(t.nInAccountName);
                writer.write(t.nMerchant);
                writer.write(t.address);
                // datePosted is stored in seconds; multiplying by 1000L gives milliseconds as a
                // long so large values do not overflow int.
                writer.write(FormatUtils.formatDateTime(t.datePosted * 1000L));
                writer.write(t.note);
                writer.endRecord();
            }
        }

        // Closing the writer flushes the buffered records before the finally block closes the
        // stream.
        writer.close();
        } finally {
            out.close();
        }
    }

}
